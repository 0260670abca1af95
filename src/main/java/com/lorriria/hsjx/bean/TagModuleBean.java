/*
 * Wraps one ModuleViewBean, which adds a level of nesting around its name and subs.
 */
package com.lorriria.hsjx.bean;

public class TagModuleBean {

    public ModuleViewBean moduleView;

}
