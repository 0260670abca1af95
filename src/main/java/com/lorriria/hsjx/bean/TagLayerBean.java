/*
 * Holds an array of layer names, which stays null until it is set.
 */
package com.lorriria.hsjx.bean;

public class TagLayerBean {

    public String[] layerList;
}
