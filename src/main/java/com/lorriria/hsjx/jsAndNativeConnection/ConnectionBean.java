package com.lorriria.hsjx.jsAndNativeConnection;

/**
 * JS 与原生之间的消息：{"event":..., "data":..., "err":...}。
 */
public class ConnectionBean<T> {

    public String event;
    public T data;
    public String err;
}
