/*
 * Holds an event code, a platform string and an untyped Object param.
 */
package com.lorriria.hsjx.bean;

public class FirebaseBean {
    public String evenCode;
    public String platform;

    public Object param;
}
