/*
 * Checks start-up and loading of the app by building a GameHost over one data folder, launching
 * it, and asserting on what it records: request lines from its server, started intents, the
 * engine's URL and state, dialog text and the loading label. The folder sets the server's answers:
 * html leads to the plain game/index.html URL, zip to a game archive to unpack, update to a newer
 * version, and empty makes init fail. Ending the app surfaces as a SecurityException with
 * GameHost.exitStatus set, so exit paths use assertThrows. Waits use host.run, host.runUntil or
 * idling the main looper for a fixed time.
 */
package com.lorriria.hsjx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adjust.sdk.Adjust;
import com.lorriria.hsjx.crash.CrashHandler;
import com.lorriria.hsjx.http.BaseHttp;
import com.lorriria.hsjx.init.InitHttp;
import com.lorriria.hsjx.postLog.PostLogHttp;
import com.lorriria.hsjx.preload.PreloadUtil;
import com.lorriria.hsjx.update2.AppUpdateBean;
import com.lorriria.hsjx.util.CommonUtil;
import com.lorriria.hsjx.util.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import okhttp3.Call;
import okhttp3.Dispatcher;

/** Start and loading: MyApplication and MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Data folder whose answers lead to the plain game/index.html URL; ServicesTest uses it too.
     */
    static final String HTML = "stubs/data/html";
    /**
     * Prefix of the init request; callers append the query they expect, or nothing to count every
     * init call.
     */
    static final String INIT = "GET /game/init/mdcl/c273/mdgid/27/";

    /**
     * Counts recorded request lines starting with the given text, each line being method, space,
     * then path and query, so a prefix without a query matches every query variant.
     */
    static long count(GameHost host, String request) {
        return host.requests().stream().filter(r -> r.startsWith(request)).count();
    }

    @Test
    public void firstLaunchAsksForTheAgreementThenHandsTheGameUrlToTheEngineBehindTheLoadingView() throws Exception {
        GameHost host = new GameHost(HTML).grantRuntimePermissions().launch();

        // Launch has installed the crash handler and enabled Adjust before anything else is
        // checked.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertTrue(Adjust.isEnabled());
        SPUtil sp = SPUtil.getInstance(host.app);
        // The install flag is stored as 1, and the install log request carries the same device id
        // that PostLogHttp reports.
        assertEquals(1, sp.getInt("install", 0));
        String deviceId = PostLogHttp.getDeviceId(host.app);
        assertTrue(host.requests().stream().anyMatch(r -> r.contains("deviceId=" + deviceId) && r.contains("logType=install")));
        // With no stored agreement the policy screen is the first intent started, given the
        // privacy page on the same server; afterwards the agreement is stored and init is sent
        // twice with this exact query.
        assertEquals(PolicyActivity.class.getName(), host.started.get(0).getComponent().getClassName());
        assertEquals(host.server.getBaseUrl() + "policy/privacy.html", host.started.get(0).getStringExtra("privacy"));
        assertTrue(sp.getBoolean("isAgreePolicy"));
        assertEquals(2, count(host, INIT + "?type=1&groupVersion=1007005"));

        // The engine gets the game URL with fpsLogTime 30, and its root view sits at index 0 of
        // the content, so the loading views added after it draw above it.
        assertEquals(host.server.getBaseUrl() + "game/index.html", host.engine().getUrl());
        assertEquals(30, host.engine().config.fpsLogTime);
        ViewGroup content = host.activity.findViewById(R.id.content);
        assertEquals(0, content.indexOfChild(host.engine().getRootFrameLayout()));
        // Without a login event the loading label ends on the finished-script stage.
        assertTrue(host.loading(), host.loading().endsWith(host.activity.getString(R.string.loaidng_js_finish)));
    }

    @Test
    public void theBarIsPlacedForTheScreenAndTheLogoShowsOnlyWithRoom() throws Exception {
        GameHost host = new GameHost(HTML).grantRuntimePermissions().launch();
        int screenH = CommonUtil.getScreenH(host.activity);
        // Bar top is half the screen height plus 325 scaled by width over 640: a 640 by 1136
        // screen gives 568 + 325 = 893, while a 1280 wide screen turns the 325 into 650.
        int top = (int) (screenH * 0.5 + 325 * (CommonUtil.getScreenW(host.activity) / 640.0));
        // Only when getRectSize exceeds the screen height is the difference added; otherwise
        // nothing is.
        top += Math.max(0, CommonUtil.getRectSize(host.activity) - screenH);
        View bar = host.activity.findViewById(R.id.loading_pb);
        assertEquals(top, ((RelativeLayout.LayoutParams) bar.getLayoutParams()).topMargin);
        assertEquals(View.GONE, host.activity.findViewById(R.id.slogo).getVisibility());

        // Qualifiers take effect on the next launch, so the activity is launched again on a
        // narrow, tall 320 by 1200 dp screen, where the logo has room to show.
        RuntimeEnvironment.setQualifiers("w320dp-h1200dp");
        host.launch();
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.slogo).getVisibility());
    }

    @Test
    public void aStoredAgreementSkipsTheScreenAndDisagreeingExits() throws Exception {
        GameHost host = new GameHost(HTML).grantRuntimePermissions();
        // With the agreement already stored, no activity is started and init runs straight through
        // to the engine.
        SPUtil.getInstance(host.app).putBoolean("isAgreePolicy", true);
        host.launch();
        assertTrue(host.started.isEmpty());
        assertTrue(host.engine().getUrl() != null);

        // This host grants no permissions and refuses the agreement; the stored flag is cleared
        // first so the screen shows again, and refusing ends the app with status 0.
        GameHost refusing = new GameHost(HTML);
        SPUtil.getInstance(host.app).putBoolean("isAgreePolicy", false);
        refusing.agreePolicy = false;
        assertThrows(SecurityException.class, refusing::launch);
        assertEquals(Integer.valueOf(0), GameHost.exitStatus);
    }

    @Test
    public void initRunsOnceEveryPermissionHasAnsweredAndAStorageRefusalTurnsZipModeOff() throws Exception {
        // Without granted permissions, launch asks for all of GameHost.RUNTIME_PERMISSIONS in one
        // request and waits, so there is no engine yet.
        GameHost host = new GameHost("stubs/data/zip").launch();
        String[] asked = shadowOf(host.activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(GameHost.RUNTIME_PERMISSIONS.length, asked.length);
        assertNull(host.engine());

        int[] results = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // One answer out of four is not enough: after 300 ms there is still no engine.
        host.activity.onRequestPermissionsResult(0, new String[]{asked[0]}, new int[]{results[0]});
        host.run(300);
        assertNull(host.engine());
        // Once all four have answered, init runs; the refusals turn zip mode off even with zip
        // data, so the HTML URL loads, game.json is never fetched, and a toast names the phone
        // storage permission.
        host.activity.onRequestPermissionsResult(0, new String[]{asked[1], asked[2], asked[3]}, new int[]{results[1], results[2], results[3]});
        host.runUntil(() -> host.engine() != null && host.engine().getUrl() != null, 5000);

        assertEquals(host.server.getBaseUrl() + "game/index.html", host.engine().getUrl());
        assertEquals(0, count(host, "GET /game.json"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("读取手机存储权限"));
    }

    @Test
    public void initFailuresAreRetriedUpToFourRequestsThenError101ExitsOnItsButton() throws Exception {
        // No init answer means a first request plus four retries, no activity started, and an
        // error dialog with code 101 whose confirm button exits with status 0.
        GameHost empty = new GameHost("stubs/data/empty").grantRuntimePermissions().launch();
        assertTrue(empty.started.isEmpty());
        assertEquals(1 + 4, count(empty, INIT));
        assertTrue(GameHost.dialogText().contains("錯誤碼101"));
        assertThrows(SecurityException.class, () -> GameHost.click(null, "確定"));
        assertEquals(Integer.valueOf(0), GameHost.exitStatus);

        // Binding port 0 takes a free port and closing the socket leaves it without a listener, so
        // the relaunch meets a refused connection rather than a bad answer and still ends at error
        // 101.
        ServerSocket closed = new ServerSocket(0);
        InitHttp.BASE_URL = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        closed.close();
        empty.launch();
        assertTrue(GameHost.dialogText().contains("錯誤碼101"));
    }

    @Test
    public void aNewerServerVersionOffersGooglePlayAndOnlyAnUnforcedUpdateCanBeCancelled() throws Exception {
        // The reported version is newer, so the first dialog points to Google Play and cannot be
        // cancelled.
        GameHost host = new GameHost("stubs/data/update").grantRuntimePermissions().launch();
        String text = texts(ShadowDialog.getShownDialogs().get(0));
        assertEquals("發現新版本 | 請前往谷歌商店升級 | 确定", text);
        assertFalse(shadowOf(ShadowDialog.getShownDialogs().get(0)).isCancelable());

        // A bean equal to the installed version code opens no dialog; one version higher with
        // isForceUpdate 1 opens a cancellable one whose confirm button opens the app's Play Store
        // page.
        AppUpdateBean bean = new AppUpdateBean();
        bean.versionNo = CommonUtil.getVersionCode(host.app);
        update(host, bean);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        bean.versionNo++;
        bean.isForceUpdate = 1;
        update(host, bean);
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        GameHost.click(null, "确定");
        assertEquals("https://play.google.com/store/apps/details?id=com.lorriria.hsjx",
                shadowOf(host.activity).getNextStartedActivity().getDataString());
    }

    /**
     * Joins the dialog's view texts through GameHost.texts into the " | " separated form the
     * assertions compare.
     */
    private static String texts(android.app.Dialog dialog) {
        return GameHost.texts(dialog.getWindow().getDecorView());
    }

    /**
     * update is reached by reflection with a bean the test builds, so versions can be tried
     * without the server.
     */
    private static void update(GameHost host, AppUpdateBean bean) {
        ReflectionHelpers.callInstanceMethod(host.activity, "update", ClassParameter.from(AppUpdateBean.class, bean));
    }

    @Test
    public void zipModeUnpacksTheNamedZipReusesItAndFallsBackToHtmlOnAnEngineError() throws Exception {
        GameHost host = new GameHost("stubs/data/zip").grantRuntimePermissions().launch();
        String base = host.server.getBaseUrl();
        assertEquals(base + "index.html?channel=c273&gameId=27", host.engine().getUrl());
        assertEquals(PreloadUtil.preloadPath, host.engine().config.preloadPath);
        assertTrue(new File(PreloadUtil.preloadPath + "http/127.0.0.1#0A" + base.substring(17) + "index.html").isFile());

        // A relaunch reuses the unpacked files, so game.zip is fetched once; after deleteCache the
        // next launch downloads it again.
        host.launch();
        assertEquals(base + "index.html?channel=c273&gameId=27", host.engine().getUrl());
        assertEquals(1, count(host, "GET /game.zip"));
        new PreloadUtil(host.app).deleteCache();
        host.launch();
        assertEquals(base + "index.html?channel=c273&gameId=27", host.engine().getUrl());
        assertEquals(2, count(host, "GET /game.zip"));

        // An engine error event switches the engine to the HTML URL without any dialog.
        host.engine().callNative("@onError", "{\"error\":\"load\"}");
        assertEquals(base + "game/index.html", host.engine().getUrl());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void zipJsonAndZipFailuresAreRetriedFourTimesThenTheHtmlUrlLoads() throws Exception {
        // Runs once without game.json and once without the game entry, so both retry paths are
        // checked.
        for (String missing : new String[]{"game.json", "game"}) {
            Path data = Files.createTempDirectory("zipdata");
            List<Path> files;
            try (Stream<Path> walk = Files.walk(new File("stubs/data/zip").toPath())) {
                files = walk.collect(Collectors.toList());
            }
            for (Path file : files) {
                String name = new File("stubs/data/zip").toPath().relativize(file).toString();
                Path copy = data.resolve(name);
                // The root relativizes to an empty name that already exists, so the exists check
                // skips it; an excluded folder's contents are skipped by the prefix test.
                if (!name.equals(missing) && !name.startsWith(missing + "/") && !Files.exists(copy)) {
                    Files.copy(file, copy);
                }
            }
            GameHost host = new GameHost(data.toString()).grantRuntimePermissions().launch();
            host.runUntil(() -> host.engine().getUrl().endsWith("game/index.html"), 5000);
            assertEquals(host.server.getBaseUrl() + "game/index.html", host.engine().getUrl());
            // MAX_RELOAD_INIT_TIMES is 4 and the check is <=: a first try and 4 retries
            assertEquals(missing, 5, count(host, "GET /" + (missing.equals("game") ? "game.zip" : missing)));
        }
    }

    @Test
    public void loadingMovesThroughItsStagesAndHoldsAtEachCap() throws Exception {
        GameHost host = new GameHost(HTML).grantRuntimePermissions().launch();
        // Sixty idle seconds show the label holding at 50% on the script stage until the game
        // sends a login event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("50% " + host.activity.getString(R.string.loaidng_js_finish), host.loading());
        // Login moves the label into the 90s, and it then holds at 99% on the login stage however
        // long the looper idles.
        host.j2n("{\"event\":\"login\"}");
        assertTrue(host.loading().startsWith("9"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("99% " + host.activity.getString(R.string.loaidng_login), host.loading());
    }

    @Test
    public void pauseAndResumeReachTheEngineAndFocusHidesTheBars() throws Exception {
        GameHost host = new GameHost(HTML).grantRuntimePermissions().launch();
        // Pause and resume reach the engine's state; regaining window focus sets the
        // hide-navigation flag on the decor view.
        host.controller.pause();
        assertEquals("paused", host.engine().getState());
        host.controller.resume();
        assertEquals("running", host.engine().getState());
        host.activity.onWindowFocusChanged(true);
        assertTrue((host.activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
    }

    @Test
    public void backTwiceWithinTwoSecondsEndsTheApp() throws Exception {
        GameHost host = new GameHost(HTML).grantRuntimePermissions().launch();
        // The first Back press is consumed and shows the exit hint; after 2100 ms, past the
        // two-second window, the next press counts as a first press again and shows a second
        // toast.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(2, ShadowToast.shownToastCount());
        // A third press within two seconds of the second ends the app and marks the engine exited.
        assertThrows(SecurityException.class, () -> host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("exited", host.engine().getState());
    }

    @Test
    public void checkPointEnableSendsTheThreeChecks() throws Exception {
        GameHost host = new GameHost(HTML).grantRuntimePermissions().launch();
        Dispatcher dispatcher = BaseHttp.getOkHttpClient().dispatcher();
        List<String> urls = new ArrayList<>();
        // OkHttp's Dispatcher synchronizes on itself, so holding its lock keeps other threads from
        // finishing or promoting calls while running plus queued calls are counted before and
        // after; the difference must be exactly 3.
        synchronized (dispatcher) {
            int before = dispatcher.runningCallsCount() + dispatcher.queuedCallsCount();
            host.activity.checkPointEnable();
            for (Call call : dispatcher.runningCalls()) {
                urls.add(call.request().url().toString());
            }
            assertEquals(before + 3, dispatcher.runningCallsCount() + dispatcher.queuedCallsCount());
        }
        // One check goes to the init base URL and two to fixed pages.
        assertTrue(urls.contains(InitHttp.BASE_URL));
        assertTrue(urls.contains("https://sdk.example/index.html"));
        assertTrue(urls.contains("https://game-hk.example/index-google.html"));
    }
}
