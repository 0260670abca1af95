package com.lorriria.hsjx.jsAndNativeConnection;

/**
 * @Desc H5与Android交互
 */

public class JsAndNativeConnectionUtil {

}
