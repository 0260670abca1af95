/*
 * Groups native-side switches: FPS display and log interval, loading timeout, login logging, and
 * the render and cache flags.
 */
package com.lorriria.hsjx.bean;

public class NativeConfig {
    public boolean showFPS;
    public int fpsLogTime;
    public int loadingTimeout;

    public boolean isShowLoginLog;

    public boolean disableNativeRender;
    public boolean clearCache;
}
