/*
 * Checks the app's side work one piece at a time, mostly without launching MainActivity: creating
 * a GameHost starts its server over a data folder, then a test calls a class directly
 * (ConsoleLogUtil, the crash handler, VersionUpdate, AppUpdateDialog, GoogleBillingManager,
 * InitHttp, PreloadUtil, ParseJsonUtil, CommonUtil) and waits with host.runUntil for the expected
 * request, toast, dialog or started intent. Downloads that finish show up as intents with the APK
 * MIME type in host.started, which the two helpers at the top search.
 */
package com.lorriria.hsjx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.lorriria.hsjx.crash.CrashHandler;
import com.lorriria.hsjx.googlePay.GoogleBillingManager;
import com.lorriria.hsjx.init.InitHttp;
import com.lorriria.hsjx.postLog.PostLogHttp;
import com.lorriria.hsjx.preload.PreloadUtil;
import com.lorriria.hsjx.update.VersionUpdate;
import com.lorriria.hsjx.update2.AppUpdateBean;
import com.lorriria.hsjx.update2.AppUpdateDialog;
import com.lorriria.hsjx.util.CommonUtil;
import com.lorriria.hsjx.util.ConsoleLogUtil;
import com.lorriria.hsjx.util.ParseJsonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** The app's work outside the game's calls: logs, crashes, network, updates, billing, login POST. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private static boolean installerStarted(GameHost host) {
        return host.started.stream().anyMatch(i -> "application/vnd.android.package-archive".equals(i.getType()));
    }

    /**
     * Returns the first started APK intent; get fails the test when none was started.
     */
    private static Intent installer(GameHost host) {
        return host.started.stream().filter(i -> "application/vnd.android.package-archive".equals(i.getType())).findFirst().get();
    }

    @Test
    public void consoleLinesWithATypeArePostedWithTheDeviceId() throws Exception {
        GameHost host = new GameHost(LaunchTest.HTML);
        // Logs an error with type pay and order 5; the report request must start with the device
        // id and carry level, empty extra, gameId, type and order in exactly this order.
        ConsoleLogUtil.logE("disk full", "pay", 5);
        String deviceId = "deviceId=" + PostLogHttp.getDeviceId(host.app) + "&";
        assertTrue(host.runUntil(() -> host.requests().stream().anyMatch(r -> r.startsWith("GET /log/report?" + deviceId)
                && r.contains("disk") && r.contains("&level=error&extra=&gameId=27&logType=pay&logOrder=5")), 3000));
    }

    @Test
    public void anUncaughtExceptionSchedulesMainActivityAndEndsTheProcess() throws Exception {
        GameHost host = new GameHost(LaunchTest.HTML);
        // Calls the default handler directly; it kills the process, leaves an alarm whose pending
        // intent restarts MainActivity, and logs the throwable under CrashHandler.TAG.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
        assertTrue(host.runUntil(() -> ShadowProcess.wasKilled(Process.myPid()), 3000));
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("boom", ShadowLog.getLogsForTag(CrashHandler.TAG).get(0).throwable.getMessage());
    }

    @Test
    public void aLostNetworkShowsTheCheckNetworkToast() throws Exception {
        GameHost host = new GameHost(LaunchTest.HTML).grantRuntimePermissions().launch();
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every registered network callback is told the network was lost, after which the
        // check-network toast appears.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(null);
        }
        host.run(100);
        assertEquals(host.app.getString(R.string.tips_check_net), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void versionCheckOffersANewerVersionThenDownloadsAndOpensTheInstaller() throws Exception {
        GameHost host = new GameHost(LaunchTest.HTML).grantRuntimePermissions();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No dialog for version code 18 but one for 17, so the server's version is above 17 and
        // not above 18: only an older installed code is offered the update.
        new VersionUpdate(activity, 18).getVersion("c189", "hsjx");
        host.run(500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        new VersionUpdate(activity, 17).getVersion("c189", "hsjx");
        assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本，是否要更新?", shadowOf(dialog).getMessage().toString());
        // Confirming downloads the APK into Downloads and opens it through the app's FileProvider
        // content URI.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> installerStarted(host), 5000));
        assertEquals("content://com.lorriria.hsjx.fileprovider/external/Download/hsjx.apk", installer(host).getDataString());
    }

    private static AppUpdateDialog updateDialog(GameHost host, String md5, int isForceUpdate) {
        AppUpdateBean bean = new AppUpdateBean();
        bean.isForceUpdate = isForceUpdate;
        bean.versionInfo = "1.新介面";
        bean.apkUrl = host.server.getBaseUrl() + "hsjx.apk";
        bean.md5 = md5;
        AppUpdateDialog dialog = new AppUpdateDialog(Robolectric.buildActivity(CheckPermissionsActivity.class).setup().get(), bean);
        dialog.show();
        return dialog;
    }

    @Test
    public void theUpdateDialogDownloadsWithProgressAndInstallsTheApk() throws Exception {
        GameHost host = new GameHost(LaunchTest.HTML).grantRuntimePermissions();
        byte[] apk = Files.readAllBytes(new File(LaunchTest.HTML, "hsjx.apk").toPath());
        // The MD5 is formatted as 32 hex digits with leading zeros, then uppercased, so the
        // dialog's check must ignore case to accept it.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
        // isForceUpdate 0 leaves the cancel icon gone; the cancel test below passes 1 to tap it.
        AppUpdateDialog dialog = updateDialog(host, md5.toUpperCase(), 0);
        assertEquals("1.新介面", ((TextView) dialog.findViewById(R.id.tv_update_content)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.iv_cancel).getVisibility());

        // Tapping update shows the progress row, which reads 100% once the installer starts with a
        // content URI.
        dialog.findViewById(R.id.sbtn_update).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_download_pro).getVisibility());
        assertTrue(host.runUntil(() -> installerStarted(host), 5000));
        assertEquals("100%", ((TextView) dialog.findViewById(R.id.tv_update_progress)).getText().toString());
        assertEquals("content", installer(host).getData().getScheme());
    }

    @Test
    public void cancellingTheUpdateStopsItsDownloadAndNotification() throws Exception {
        GameHost host = new GameHost(LaunchTest.HTML).grantRuntimePermissions();
        // Cancelling right after starting leaves no installer and no notification even 1.5 seconds
        // later.
        AppUpdateDialog dialog = updateDialog(host, "", 1);
        dialog.findViewById(R.id.sbtn_update).performClick();
        dialog.findViewById(R.id.iv_cancel).performClick();
        host.run(1500);
        assertFalse(installerStarted(host));
        assertEquals(0, shadowOf(host.app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void onlyAnApkMatchingAGivenMd5IsInstalled() throws Exception {
        GameHost host = new GameHost(LaunchTest.HTML).grantRuntimePermissions();
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "hsjx.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        // A wrong MD5 deletes the file and shows the checksum-failure toast without installing;
        // with an empty MD5 the same three bytes are installed.
        ReflectionHelpers.callInstanceMethod(updateDialog(host, "0123", 0), "installAPK", ClassParameter.from(File.class, apk));
        assertFalse(apk.exists());
        assertEquals("安装包校验失败，请重新下载", ShadowToast.getTextOfLatestToast());
        assertFalse(installerStarted(host));

        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        ReflectionHelpers.callInstanceMethod(updateDialog(host, "", 0), "installAPK", ClassParameter.from(File.class, apk));
        host.run(50);
        assertTrue(installerStarted(host));
    }

    @Test
    public void billingManagerCallsAnswerWithoutAPlayStore() throws Exception {
        GameHost host = new GameHost(LaunchTest.HTML);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric has no Play Store, so setup answers BILLING_UNAVAILABLE.
        GoogleBillingManager manager = new GoogleBillingManager();
        List<BillingResult> setup = new CopyOnWriteArrayList<>();
        manager.initialize(activity, setup::add);
        assertTrue(host.runUntil(() -> !setup.isEmpty(), 3000));
        assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, setup.get(0).getResponseCode());

        // Each later call answers without a connection: null purchases with the not-installed
        // toast, code 10000 from consumeAllAsync, no subscription support, and the init-failure
        // toast for purchase history.
        assertNull(manager.queryAllPurchases(null, true));
        assertEquals(activity.getString(R.string.google_not_install), ShadowToast.getTextOfLatestToast());
        assertEquals(10000, manager.consumeAllAsync(null, false).getResponseCode());
        assertNotEquals(BillingClient.BillingResponseCode.OK, manager.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode());
        manager.queryPurchaseHistoryAsync();
        assertEquals(activity.getString(R.string.google_init_failure), ShadowToast.getTextOfLatestToast());

        // The store settings prompt's button opens the details settings of package
        // com.android.vending.
        GoogleBillingManager.openGoogleStoreSetting(activity);
        assertEquals("提示 | " + activity.getString(R.string.google_tip_setting) + " | 前往設定", GameHost.dialogText());
        GameHost.click(null, "前往設定");
        assertEquals("package:com.android.vending", shadowOf(activity).getNextStartedActivity().getDataString());

        // getSku gives an empty string both for null and for a purchase without product ids.
        assertEquals("", GoogleBillingManager.getSku(null));
        assertEquals("", GoogleBillingManager.getSku(new Purchase("{\"productIds\":[],\"purchaseToken\":\"t\"}", "")));
    }

    @Test
    public void loginPostReachesTheServerAndItsCallback() throws Exception {
        GameHost host = new GameHost(LaunchTest.HTML);
        List<Response<?>> answers = new CopyOnWriteArrayList<>();
        InitHttp.login(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                answers.add(response);
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                throw new AssertionError(t);
            }
        });
        // The login POST answers a JSON object whose parsed map holds numbers as Double, so code 0
        // compares as 0.0; exactly one POST is recorded.
        assertTrue(host.runUntil(() -> !answers.isEmpty(), 3000));
        assertEquals(0.0, ((Map<?, ?>) answers.get(0).body()).get("code"));
        assertEquals(1, LaunchTest.count(host, "POST /game/login/mdcl/c273/mdgid/27/"));
    }

    @Test
    public void preloadRefusesAZipEntryOutsideItsFolder() throws Exception {
        // Builds a zip whose only entry climbs out of its folder with ../; preloadGame must report
        // that entry as invalid and write nothing beside the preload folder.
        Path data = Files.createTempDirectory("evil");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(data.resolve("evil.zip")))) {
            zip.putNextEntry(new ZipEntry("../escaped.html"));
            zip.write(1);
            zip.closeEntry();
        }
        GameHost host = new GameHost(data.toString());
        String base = host.server.getBaseUrl();
        List<String> results = new CopyOnWriteArrayList<>();
        new PreloadUtil(host.app).preloadGame(base + "evil.zip", base, (success, msg, index) -> results.add(success + " " + msg));
        assertTrue(host.runUntil(() -> !results.isEmpty(), 3000));
        assertEquals("false Invalid zip entry: ../escaped.html", results.get(0));
        assertFalse(new File(PreloadUtil.preloadPath, "http/escaped.html").exists());
    }

    @Test
    public void theZipHostEndsAtTheLastSlashAndOnlyMainlandChinaIsType0() {
        // parseHost keeps everything up to and including the last slash, and gives an empty string
        // when there is no slash.
        assertEquals("http://h/a/", new ParseJsonUtil().parseHost("http://h/a/game.json"));
        assertEquals("", new ParseJsonUtil().parseHost("game.json"));
        // getLocale gives 0 for zh-CN and 1 for zh-TW.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        assertEquals(0, CommonUtil.getLocale(RuntimeEnvironment.getApplication()));
        RuntimeEnvironment.setQualifiers("zh-rTW");
        assertEquals(1, CommonUtil.getLocale(RuntimeEnvironment.getApplication()));
    }
}
