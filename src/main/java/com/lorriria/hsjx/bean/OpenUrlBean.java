/*
 * Holds one url string, and this class does not validate it.
 */
package com.lorriria.hsjx.bean;

public class OpenUrlBean {

    public String url;
}
