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

import androidx.core.content.FileProvider;

import com.adjust.sdk.Adjust;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Path;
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
    private static final Path SDCARD = new File(System.getProperty("java.io.tmpdir"), "hsjx-sdcard-" + ProcessHandle.current().pid()).toPath();
    /** The status of the last System.exit the app called, trapped; null when none. */
    public static volatile Integer exitStatus;

    /**
     * Android grants the normal permissions at install, before the application starts. A new
     * device also means a new process, which SPUtil's and Adjust's singletons would outlive.
     */
    public static class HostApplication extends MyApplication {
        @Override
        public void onCreate() {
            ReflectionHelpers.setStaticField(SPUtil.class, "sInstance", null);
            ReflectionHelpers.setStaticField(Adjust.class, "defaultInstance", null);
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
    /** The sign-in answer: null backs out (RESULT_CANCELED), else RESULT_OK with this intent. */
    public Intent signInResult;
    /** The activities started so far, in order. */
    public final List<Intent> started = new ArrayList<>();
    private final int mFirstRequest;
    private int mSeenN2J, mSeenToasts, mSeenDialogs, mSeenStarted;

    /** A fresh device pointed at the server stand-in serving dataDir, with OpenGL ES 2.0. */
    public GameHost(String dataDir) throws Exception {
        String key = new File(dataDir).getCanonicalPath();
        if (!SERVERS.containsKey(key)) {
            SERVERS.put(key, new GameServer(new File(key)));
        }
        server = SERVERS.get(key);
        mFirstRequest = server.getRequests().size();
        InitHttp.BASE_URL = server.getBaseUrl();
        ReflectionHelpers.setStaticField(PostLogHttp.class, "BASE_URL", server.getBaseUrl());
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        // A device keeps one external storage, with the public folders on it, while the app's
        // classes live (AppUpdateDialog keeps its apk path in a static). FileProvider has already
        // read its roots, and keeps them for good, when the application started.
        ShadowEnvironment.setExternalStorageDirectory(SDCARD);
        ShadowEnvironment.setExternalStoragePublicDirectory(SDCARD);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        trapExit();
    }

    public GameHost grantRuntimePermissions() {
        shadowOf(app).grantPermissions(RUNTIME_PERMISSIONS);
        return this;
    }

    /**
     * Starts MainActivity and runs until the engine has the game url, a dialog shows or the
     * runtime permissions are asked for.
     */
    public GameHost launch() {
        ReflectionHelpers.setStaticField(EgretNativeAndroid.class, "sLastInstance", null);
        int dialogs = ShadowDialog.getShownDialogs().size();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        runUntil(() -> engine() != null && engine().getUrl() != null || ShadowDialog.getShownDialogs().size() > dialogs
                || shadowOf(activity).getLastRequestedPermission() != null, 10000);
        return this;
    }

    /** The requests the server stand-in answered since this host began. */
    public List<String> requests() {
        List<String> requests = server.getRequests();
        return requests.subList(mFirstRequest, requests.size());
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
                shadowOf(activity).receiveResult(forResult.intent, signInResult == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, signInResult);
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

    /** The texts of the dialog shown last. */
    public static String dialogText() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Taps the visible view showing text, in the dialog shown last when root is null. */
    public static void click(View root, String text) {
        View view = find(root != null ? root : ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("nothing shows " + text);
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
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
