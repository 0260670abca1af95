/*
 * Carries a single enabled flag, which is false until it is set.
 */
package com.lorriria.hsjx.bean;

public class ConsoleBean {

    public boolean enabled;

}
