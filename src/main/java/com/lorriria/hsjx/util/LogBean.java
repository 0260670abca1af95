package com.lorriria.hsjx.util;

/**
 * 一行日志：H5 通过 LOG 接口传来的 JSON（{"logLvl":..., "text":...}），
 * 也是 ConsoleLogUtil 为调试控制台保存的行（logLvl 为 "I" 或 "E"）。
 */
public class LogBean {

    public String logLvl;
    public String text;
}
