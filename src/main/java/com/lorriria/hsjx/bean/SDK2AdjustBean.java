/*
 * Holds an event id string, the same kind of value that AdjustUtil.sdk2Adjust takes.
 */
package com.lorriria.hsjx.bean;

public class SDK2AdjustBean {
    public String eventId;
}
