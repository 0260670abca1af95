/*
 * Pairs a module name with an array of sub-entries, and TagModuleBean nests it.
 */
package com.lorriria.hsjx.bean;

public class ModuleViewBean {
    public String name;
    public String[] subs;
}
