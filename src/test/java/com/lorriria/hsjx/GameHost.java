package com.lorriria.hsjx;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorriria.hsjx.init.InitHttp;
import com.lorriria.hsjx.postLog.PostLogHttp;
import com.lorriria.hsjx.util.SPUtil;

import gameserver.GameServer;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part, shared by the launcher and the tests: Android's (grants, OpenGL ES, starting
 * the activities, the main looper) and the game's (calls into J2N, reading N2J). Robolectric gives
 * every test a new device, but the app's static singletons live as long as their classes.
 */
public class GameHost {

    public static final String[] RUNTIME_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.POST_NOTIFICATIONS};
    private static final long STEP_MS = 10;
    private static final Map<String, GameServer> SERVERS = new HashMap<>();
    /** The status of the last System.exit the app called, trapped; null when none. */
    public static volatile Integer exitStatus;

    /** Android grants the normal permissions at install, before the application starts. */
    public static class HostApplication extends MyApplication {
        @Override
        public void onCreate() {
            shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
            super.onCreate();
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final GameServer server;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    /** How the user answers the agreement screen: true agree, false disagree, null leave it open. */
    public Boolean agreePolicy = true;
    /** The activities started so far, in order. */
    public final List<Intent> started = new ArrayList<>();
    private int mSeenN2J, mSeenToasts, mSeenDialogs, mSeenStarted;

    /** A fresh device pointed at the server stand-in serving dataDir, with OpenGL ES 2.0. */
    public GameHost(String dataDir) throws Exception {
        String key = new File(dataDir).getCanonicalPath();
        if (!SERVERS.containsKey(key)) {
            SERVERS.put(key, new GameServer(new File(key)));
        }
        server = SERVERS.get(key);
        InitHttp.BASE_URL = server.getBaseUrl();
        ReflectionHelpers.setStaticField(PostLogHttp.class, "BASE_URL", server.getBaseUrl());
        ReflectionHelpers.setStaticField(SPUtil.class, "sInstance", null);
        ReflectionHelpers.setStaticField(EgretNativeAndroid.class, "sLastInstance", null);
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        trapExit();
    }

    public GameHost grantRuntimePermissions() {
        shadowOf(app).grantPermissions(RUNTIME_PERMISSIONS);
        return this;
    }

    /** Starts MainActivity and runs until the engine has the game url or a dialog shows. */
    public GameHost launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        runUntil(() -> engine() != null && engine().getUrl() != null || !ShadowDialog.getShownDialogs().isEmpty(), 10000);
        return this;
    }

    public EgretNativeAndroid engine() {
        return EgretNativeAndroid.getLastInstance();
    }

    /** The game's call: sends message through J2N and lets the app answer for a moment. */
    public List<String> j2n(String message) {
        int before = engine().getReceived("N2J").size();
        engine().callNative("J2N", message);
        run(300);
        List<String> replies = engine().getReceived("N2J");
        return replies.subList(before, replies.size());
    }

    public void run(long ms) {
        runUntil(() -> false, ms);
    }

    /**
     * Runs the main looper with real time, answering the screens a user answers, until done or
     * the timeout. Returns whether done became true.
     */
    public boolean runUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            answerScreens();
        }
        return true;
    }

    private void answerScreens() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            started.add(intent);
            if (agreePolicy != null && intent.getComponent() != null
                    && PolicyActivity.class.getName().equals(intent.getComponent().getClassName())) {
                PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class, intent).setup().get();
                policy.findViewById(agreePolicy ? R.id.btn_agree : R.id.btn_disagree).performClick();
            }
        }
        // An activity started for a result (Google sign-in) is backed out of, as a user would.
        if (activity != null) {
            ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
            if (forResult != null) {
                shadowOf(activity).receiveResult(forResult.intent, Activity.RESULT_CANCELED, null);
            }
        }
    }

    /** What reached the user since the last call: N2J replies, toasts, dialogs, activities. */
    public List<String> news() {
        List<String> lines = new ArrayList<>();
        List<String> replies = engine() == null ? new ArrayList<>() : engine().getReceived("N2J");
        for (String reply : replies.subList(Math.min(mSeenN2J, replies.size()), replies.size())) {
            lines.add("N2J: " + reply);
        }
        mSeenN2J = replies.size();
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (Toast toast : toasts.subList(mSeenToasts, toasts.size())) {
            lines.add("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        mSeenToasts = toasts.size();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (Dialog dialog : dialogs.subList(mSeenDialogs, dialogs.size())) {
            lines.add("dialog: " + texts(dialog.getWindow().getDecorView()));
        }
        mSeenDialogs = dialogs.size();
        for (Intent intent : started.subList(mSeenStarted, started.size())) {
            lines.add("activity: " + (intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction())
                    + " " + (intent.getData() != null ? intent.getData() : intent.getExtras() != null ? intent.getExtras().toString() : ""));
        }
        mSeenStarted = started.size();
        return lines;
    }

    /** The loading screen as the user sees it: percent and tips, or "hidden". */
    public String loading() {
        if (activity.findViewById(R.id.loading_view).getVisibility() != View.VISIBLE) {
            return "hidden";
        }
        return ((TextView) activity.findViewById(R.id.progress_tv)).getText() + " "
                + ((TextView) activity.findViewById(R.id.tips_tv)).getText();
    }

    /** The texts shown in a view tree, visible views only, joined with " | ". */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            builder.append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) {
                    builder.append(builder.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return builder.toString();
    }

    /** The app's System.exit calls are trapped (recorded in exitStatus) so the JVM goes on. */
    private static void trapExit() {
        exitStatus = null;
        if (System.getSecurityManager() != null) {
            return;
        }
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                for (StackTraceElement element : new Throwable().getStackTrace()) {
                    if (element.getClassName().startsWith("com.lorriria.hsjx.")
                            && !element.getClassName().startsWith(GameHost.class.getName())) {
                        exitStatus = status;
                        throw new SecurityException("System.exit(" + status + ") trapped");
                    }
                }
            }
        });
    }
}
