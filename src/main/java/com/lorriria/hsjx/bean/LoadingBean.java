/*
 * Holds the progress counts total and cur, plus progress and tip strings.
 */
package com.lorriria.hsjx.bean;

public class LoadingBean {
    public int total;
    public int cur;
    public String proText;
    public String tipText;
}
