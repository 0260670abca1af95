/*
 * Data holder for a mode string and JSON URL, nested in InitBean.
 */
package com.lorriria.hsjx.init;

public class ConfigUrl {
    public String mode;
    public String jsonUrl;
}
