/*
 * Data holder pairing a host string with a zip string.
 */
package com.lorriria.hsjx.preload;

public class PreloadBean {

    public String host;
    public String zip;
}
