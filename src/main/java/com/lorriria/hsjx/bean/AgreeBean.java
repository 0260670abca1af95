/*
 * Holds one agree value as an Integer, so it can be null when unset.
 */
package com.lorriria.hsjx.bean;

public class AgreeBean {

    /**
     * agree : 0
     */

    private Integer agree;

    public Integer getAgree() {
        return agree;
    }

    public void setAgree(Integer agree) {
        this.agree = agree;
    }
}
