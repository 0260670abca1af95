/*
 * Generic wrapper whose only field is the response's data object, typed by T.
 */
package com.lorriria.hsjx.bean;

/**
 * 接口外层：{"code":0,"data":{...}}，只取 data。
 */
public class BaseJson<T> {

    private T data;

    public T getData() {
        return data;
    }
}
