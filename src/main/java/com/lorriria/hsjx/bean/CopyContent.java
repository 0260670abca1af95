/*
 * Holds one public string, content, and has no other state or logic.
 */
package com.lorriria.hsjx.bean;

public class CopyContent {

    /**
     * content : 1111
     */

    public String content;

}
