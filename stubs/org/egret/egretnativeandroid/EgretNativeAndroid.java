// Stand-in for the Egret native engine (a host program, not rebuilt here): it renders nothing,
// keeps what the app configures, records the engine state and the messages exchanged with the game.
package org.egret.egretnativeandroid;

import android.app.ActivityManager;
import android.content.Context;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EgretNativeAndroid {

    public static class Config {
        public boolean useCutout;
        public boolean immersiveMode;
        public boolean showFPS;
        public boolean disableNativeRender;
        public boolean clearCache;
        public int fpsLogTime;
        public int loadingTimeout;
        public String preloadPath;
    }

    private static volatile EgretNativeAndroid sLastInstance;

    public final Config config = new Config();

    private final Context mContext;
    private final Map<String, INativePlayer.INativeInterface> mInterfaces = new HashMap<>();
    private final Map<String, List<String>> mReceived = new HashMap<>();
    private FrameLayout mRootLayout;
    private String mUrl;
    private String mState = "created";

    public EgretNativeAndroid(Context context) {
        mContext = context;
        sLastInstance = this;
    }

    public static EgretNativeAndroid getLastInstance() {
        return sLastInstance;
    }

    public boolean checkGlEsVersion() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    public synchronized void setExternalInterface(String name, INativePlayer.INativeInterface callback) {
        mInterfaces.put(name, callback);
    }

    /**
     * Loads and renders nothing and always returns true. The Egret engine starts the game at this
     * url here instead.
     */
    public boolean initialize(String url) {
        mUrl = url;
        mState = "running";
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        if (mRootLayout == null) {
            mRootLayout = new FrameLayout(mContext);
        }
        return mRootLayout;
    }

    public void pause() {
        mState = "paused";
    }

    public void resume() {
        mState = "running";
    }

    public void exitGame() {
        mState = "exited";
    }

    /**
     * Only stores the message, listed by interface name, for getReceived. In the Egret engine this
     * call delivers the message to the game's script side.
     */
    public synchronized void callExternalInterface(String name, String message) {
        List<String> list = mReceived.get(name);
        if (list == null) {
            list = new ArrayList<>();
            mReceived.put(name, list);
        }
        list.add(message);
    }

    public String getUrl() {
        return mUrl;
    }

    public String getState() {
        return mState;
    }

    public synchronized List<String> getReceived(String name) {
        List<String> list = mReceived.get(name);
        return list == null ? Collections.<String>emptyList() : new ArrayList<>(list);
    }

    public boolean callNative(String name, String message) {
        INativePlayer.INativeInterface callback;
        synchronized (this) {
            callback = mInterfaces.get(name);
        }
        if (callback == null) {
            return false;
        }
        callback.callback(message);
        return true;
    }
}
