/*
 * Holds one device id value; it has a setter but no getter.
 */
package com.lorriria.hsjx.bean;

/**
 * 发给游戏的设备信息：{"deviceId":...}。
 */
public class ModoEquipmentInfoBean {

    private String deviceId;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
