/*
 * Drives the launched game through its J2N channel and checks what comes back on N2J. It also
 * checks what a user would notice: toasts, dialogs, started activities, the loading bar, stored
 * preferences, the clipboard and requests sent to the game server. Each test launches a fresh
 * host. Other results arrive outside J2N, as billing Messages posted on EventBus or as engine
 * callbacks made with callNative. reply() demands exactly one N2J answer, while a bare j2n() call
 * accepts none or many.
 */
package com.lorriria.hsjx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.gson.Gson;
import com.lorriria.hsjx.googlePay.GoogleBillingManager;
import com.lorriria.hsjx.postLog.PostLogHttp;
import com.lorriria.hsjx.util.SPUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The game's J2N calls and the engine's calls, made through the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameCallsTest {

    /**
     * Runtime permissions are granted before launch, so the app does not stop to ask for them and
     * launch() runs until the engine has the game url or a dialog shows.
     */
    private static GameHost game() throws Exception {
        return new GameHost(LaunchTest.HTML).grantRuntimePermissions().launch();
    }

    /**
     * Fails with the received list as its message unless exactly one reply came, so a missing or
     * doubled answer shows what arrived.
     */
    private static String reply(GameHost host, String message) {
        List<String> replies = host.j2n(message);
        assertEquals(replies.toString(), 1, replies.size());
        return replies.get(0);
    }

    /**
     * The class of the newest start the host recorded; throws if nothing has started yet.
     */
    private static String lastStarted(GameHost host) {
        return host.started.get(host.started.size() - 1).getComponent().getClassName();
    }

    @Test
    public void initRepliesTheGameUrl() throws Exception {
        GameHost host = game();
        // Compared as an exact string, so the field order matters: url comes before status, and
        // the url is the server base followed by game/index.html.
        assertEquals("{\"event\":\"init\",\"data\":{\"url\":\"" + host.server.getBaseUrl() + "game/index.html\",\"status\":\"success\"}}",
                reply(host, "{\"event\":\"init\"}"));
    }

    @Test
    public void loginShowsTheAgreementFirstThenRepliesTheIdTokenOrAnError() throws Exception {
        GameHost host = game();
        // Clearing the stored agreement makes login open PolicyActivity first; the host then taps
        // agree, because agreePolicy defaults to true.
        SPUtil.getInstance(host.app).putBoolean("isAgreePolicy", false);
        int before = host.started.size();
        // With signInResult still null, the host backs out of sign-in with RESULT_CANCELED. Login
        // then replies the error and shows a toast containing "code=".
        assertEquals("{\"event\":\"login\",\"err\":\"谷歌登录异常\"}", reply(host, "{\"event\":\"login\"}"));
        // The policy screen is the first start after the call and the sign-in hub the last, which
        // proves the order.
        assertEquals(PolicyActivity.class.getName(), host.started.get(before).getComponent().getClassName());
        assertTrue(lastStarted(host).endsWith("SignInHubActivity"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("code="));

        // A success status plus an account carrying an id token is returned with RESULT_OK. The
        // token then appears in the reply.
        host.signInResult = new Intent().putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
                .putExtra("googleSignInAccount", GoogleSignInAccount.zaa("1", "id-token-1", "p@example.com",
                        null, null, null, null, 4102444800L, "1", new HashSet<>()));
        assertTrue(reply(host, "{\"event\":\"login\"}").contains("\"idToken\":\"id-token-1\""));
        // Swapping in the default account brings the error back, so a success status alone does
        // not produce an idToken reply.
        host.signInResult.putExtra("googleSignInAccount", GoogleSignInAccount.createDefault());
        assertEquals("{\"event\":\"login\",\"err\":\"谷歌登录异常\"}", reply(host, "{\"event\":\"login\"}"));
    }

    @Test
    public void payChecksItsDataThenStartsBillingAndAFailureRepliesFail() throws Exception {
        GameHost host = game();
        host.j2n("{\"event\":\"login\"}");
        // The three rejected payloads are: no data at all, data without orderId, and data without
        // sku. Each gets no reply and exactly one toast.
        for (String bad : new String[]{"", ",\"data\":{\"sku\":\"hsjx_gem_60\"}", ",\"data\":{\"orderId\":\"o1\"}"}) {
            int toasts = ShadowToast.shownToastCount();
            assertTrue(host.j2n("{\"event\":\"pay\"" + bad + "}").isEmpty());
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals("支付參數錯誤，請聯繫客服", ShadowToast.getTextOfLatestToast());
        }
        // A payload with both orderId and sku passes the check and reaches billing; on this device
        // billing then toasts google_not_install.
        host.j2n("{\"event\":\"pay\",\"data\":{\"orderId\":\"o1\",\"sku\":\"hsjx_gem_60\"}}");
        assertEquals(host.activity.getString(R.string.google_not_install), ShadowToast.getTextOfLatestToast());

        // Posting a Message with what 5 on EventBus makes the app reply a pay event with status
        // fail. The last N2J message is read because the earlier calls may also have replied.
        Message failed = Message.obtain();
        failed.what = 5;
        EventBus.getDefault().post(failed);
        List<String> replies = host.engine().getReceived("N2J");
        String last = replies.get(replies.size() - 1);
        assertTrue(last, last.startsWith("{\"event\":\"pay\",\"data\":{") && last.contains("\"status\":\"fail\""));
    }

    @Test
    public void aPurchaseRepliesNotifyPayWithTheBillingPurchase() throws Exception {
        GameHost host = game();
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.lorriria.hsjx\",\"productId\":\"hsjx_gem_60\","
                + "\"purchaseTime\":5,\"purchaseState\":0,\"purchaseToken\":\"tok\",\"obfuscatedAccountId\":\"o1\"}", "sig");
        Message paid = Message.obtain();
        paid.what = 3;
        paid.obj = new GoogleBillingManager().billPurchaseToBean(purchase, null);
        EventBus.getDefault().post(paid);
        // get(0) assumes launch sent nothing on N2J, so this notifyPay reply is the first message.
        String reply = host.engine().getReceived("N2J").get(0);
        assertTrue(reply, reply.startsWith("{\"event\":\"notifyPay\""));
        for (String field : new String[]{"\"orderId\":\"GPA.1\"", "\"sku\":\"hsjx_gem_60\"", "\"purchaseToken\":\"tok\"",
                "\"payload\":\"o1\"", "\"adid\":\"\"", "\"status\":\"success\"", "\"purchaseTime\":5"}) {
            assertTrue(field, reply.contains(field));
        }
    }

    @Test
    public void costPayConsumesThroughBilling() throws Exception {
        GameHost host = game();
        host.j2n("{\"event\":\"login\"}");
        int toasts = ShadowToast.shownToastCount();
        // costPay's outcome is judged by toasts alone: exactly one new toast, the same
        // google_not_install text that pay shows.
        host.j2n("{\"event\":\"costPay\"}");
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(host.activity.getString(R.string.google_not_install), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doJsReadyMovesTheBarTo50AndRepliesTheFunctionsAndDeviceId() throws Exception {
        GameHost host = game();
        // The reply carries the callable function list and the device id from
        // PostLogHttp.getDeviceId, and the bar moves to 50%.
        String reply = reply(host, "{\"event\":\"doJsReady\"}");
        assertTrue(reply.contains("\"functionParameters\":[\"evaluate\"]"));
        assertTrue(reply.contains("\"equipmentInfo\":{\"deviceId\":\"" + PostLogHttp.getDeviceId(host.app) + "\"}"));
        assertTrue(host.loading().startsWith("50% "));
    }

    @Test
    public void runProgressStepsOnceAndJumpsTo100WhenDone() throws Exception {
        GameHost host = game();
        host.j2n("{\"event\":\"doJsReady\"}");
        // Worked example: cur 3 of total 10 would be 30%, but the bar goes from 50% to 51%. Each
        // call moves one step instead of following cur/total, until cur reaches total and the bar
        // jumps to 100%.
        host.j2n("{\"event\":\"runProgress\",\"data\":{\"total\":10,\"cur\":3}}");
        assertEquals("51% " + host.activity.getString(R.string.loaidng_downloading_resource), host.loading());
        host.j2n("{\"event\":\"runProgress\",\"data\":{\"total\":10,\"cur\":10}}");
        assertTrue(host.loading().startsWith("100% "));
    }

    @Test
    public void closeLoadingHidesTheLoadingView() throws Exception {
        GameHost host = game();
        // The view is hidden, but its progress text is left reading 99%.
        host.j2n("{\"event\":\"closeLoading\"}");
        assertEquals("hidden", host.loading());
        assertEquals("99%", ((TextView) host.activity.findViewById(R.id.progress_tv)).getText().toString());
    }

    @Test
    public void reloadGameRestartsTheActivityAndExitGameEndsTheApp() throws Exception {
        GameHost host = game();
        // reloadGame finishes this activity and starts a new MainActivity.
        host.j2n("{\"event\":\"reloadGame\"}");
        assertTrue(host.activity.isFinishing());
        assertEquals(MainActivity.class.getName(), lastStarted(host));
        // Destroying the activity unregisters it from EventBus, so later posts no longer reach it.
        host.controller.destroy();
        assertFalse(EventBus.getDefault().isRegistered(host.activity));
        // exitGame calls System.exit. GameHost's trap turns the call into a SecurityException and
        // records status 0.
        assertThrows(SecurityException.class, () -> host.j2n("{\"event\":\"exitGame\"}"));
        assertEquals(Integer.valueOf(0), GameHost.exitStatus);
    }

    @Test
    public void openUrlOpensTheWebPageAndDataWithoutAnEqualsSignOpensNothing() throws Exception {
        GameHost host = game();
        int before = host.started.size();
        // Data that is a plain string with no '=' starts nothing.
        host.j2n("{\"event\":\"openUrl\",\"data\":\"no url\"}");
        assertEquals(before, host.started.size());
        host.j2n("{\"event\":\"openUrl\",\"data\":{\"url\":\"https://example.com/news\"}}");
        assertEquals(WebviewActivity.class.getName(), lastStarted(host));
        Intent intent = host.started.get(host.started.size() - 1);
        assertEquals("https://example.com/news", intent.getStringExtra("url"));
        // The page built from the recorded intent loads the url into the WebView, which sits as
        // the first child of the content view.
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.com/news", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void openDebugShowsTheConsoleWithTheKeptLogLines() throws Exception {
        GameHost host = game();
        // Enabling debug shows the memory label and the console button. A tap opens
        // ConsoleActivity, whose screen lists kept log lines such as the package version line.
        host.j2n("{\"event\":\"openDebug\",\"data\":{\"enabled\":true}}");
        View button = host.activity.findViewById(R.id.console_btn);
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.tv_memory).getVisibility());
        button.performClick();
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(ConsoleActivity.class.getName(), intent.getComponent().getClassName());
        ConsoleActivity console = Robolectric.buildActivity(ConsoleActivity.class, intent).setup().get();
        assertTrue(GameHost.texts(console.getWindow().getDecorView()).contains("包的版本号：1.7.5"));

        // Disabling hides the button with GONE, so it takes no space in the layout.
        host.j2n("{\"event\":\"openDebug\",\"data\":{\"enabled\":false}}");
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void loginFailedShowsError104() throws Exception {
        GameHost host = game();
        // The expected text is title, message and button label, joined with " | " by
        // GameHost.texts.
        host.j2n("{\"event\":\"loginFailed\",\"data\":{\"code\":1}}");
        assertEquals("提示 | 谷歌賬號登錄失敗，請重啟或者聯繫客服！錯誤碼104 | 確定", GameHost.dialogText());
    }

    @Test
    public void showConversationOpensCustomerServiceWithTheEncodedData() throws Exception {
        GameHost host = game();
        host.j2n("{\"event\":\"showConversation\",\"data\":{\"playerUid\":\"u1\",\"serverId\":2}}");
        // Gson encodes the JSON text as a JSON string literal, quoting it and escaping its quotes,
        // before URL encoding in UTF-8. For example, {"playerUid":"u1"...} becomes
        // "{\"playerUid\":\"u1\"...}" first, so the quotes are escaped twice.
        String data = URLEncoder.encode(new Gson().toJson("{\"playerUid\":\"u1\",\"serverId\":2}"), "UTF-8");
        assertEquals(ConversationActivity.class.getName(), lastStarted(host));
        assertEquals("https://service.example/customer/to/page?data=" + data, host.started.get(host.started.size() - 1).getStringExtra("url"));
    }

    @Test
    public void accountRoleAndSdk2AdjustTrackTheirAdjustEvents() throws Exception {
        GameHost host = game();
        host.j2n("{\"event\":\"accountCreate\"}");
        host.j2n("{\"event\":\"roleCreate\"}");
        host.j2n("{\"event\":\"sdk2Adjust\",\"data\":\"abc123\"}");
        // Adjust keeps its queued packages in this file. The test polls for up to 5 s until the
        // two event tokens and the sdk2Adjust data all show up. Reading the bytes as ISO_8859_1
        // maps each byte to one char, so contains() works on binary content.
        File queue = new File(host.app.getFilesDir(), "AdjustIoPackageQueue");
        assertTrue(host.runUntil(() -> {
            try {
                String tracked = new String(Files.readAllBytes(queue.toPath()), StandardCharsets.ISO_8859_1);
                return tracked.contains("6rvms5") && tracked.contains("l9haa2") && tracked.contains("abc123");
            } catch (Exception e) {
                return false;
            }
        }, 5000));
    }

    @Test
    public void theTagsGoWithTheNextJsErrorWhichIsRepliedAndLogged() throws Exception {
        GameHost host = game();
        // tagModule and tagLayerList only store their tags. The next @onJSError callback replies
        // onJSError with the message and, within 3 s, sends one tag log request carrying the
        // module name, the layer list and the error text.
        host.j2n("{\"event\":\"tagModule\",\"data\":{\"moduleView\":{\"name\":\"bagView\"}}}");
        host.j2n("{\"event\":\"tagLayerList\",\"data\":{\"layerList\":[\"mainLayer\"]}}");
        host.engine().callNative("@onJSError", "boom");
        assertEquals(Collections.singletonList("{\"event\":\"onJSError\",\"data\":{\"msg\":\"boom\"}}"), host.engine().getReceived("N2J"));
        assertTrue(host.runUntil(() -> host.requests().stream().anyMatch(r -> r.contains("logType=tag&logOrder=10050")
                && r.contains("bagView") && r.contains("mainLayer") && r.contains("onJsError") && r.contains("boom")), 3000));
    }

    @Test
    public void modoQueryAppAgreementRepliesTheStoredAgreement() throws Exception {
        GameHost host = game();
        // status is "1" because launch answered agree. After the stored flag is set to false, the
        // same call replies "-1".
        String title = host.activity.getString(R.string.policy_check);
        assertEquals("{\"event\":\"modoQueryAppAgreement\",\"data\":{\"title\":\"" + title + "\",\"status\":\"1\"}}",
                reply(host, "{\"event\":\"modoQueryAppAgreement\"}"));
        SPUtil.getInstance(host.app).putBoolean("isAgreePolicy", false);
        assertTrue(reply(host, "{\"event\":\"modoQueryAppAgreement\"}").contains("\"status\":\"-1\""));
    }

    @Test
    public void modoShowAppAgreementRepliesTheUsersAnswer() throws Exception {
        GameHost host = game();
        // agreePolicy decides which button the host taps: agree replies "1" and disagree replies
        // "-1". Disagreeing does not exit the app, so exitStatus stays null.
        assertEquals("{\"event\":\"modoShowAppAgreement\",\"data\":{\"status\":\"1\"}}", reply(host, "{\"event\":\"modoShowAppAgreement\"}"));
        host.agreePolicy = false;
        assertEquals("{\"event\":\"modoShowAppAgreement\",\"data\":{\"status\":\"-1\"}}", reply(host, "{\"event\":\"modoShowAppAgreement\"}"));
        assertNull(GameHost.exitStatus);
    }

    @Test
    public void withoutNativeOrAgreementConfigTheGameLoadsAndLoginAndAgreementCallsGoOn() throws Exception {
        // With the bare data directory the game still loads its url. Login goes straight to
        // sign-in without a policy screen, and modoShowAppAgreement gets no reply.
        GameHost host = new GameHost("stubs/data/bare").grantRuntimePermissions().launch();
        assertEquals(host.server.getBaseUrl() + "game/index.html", host.engine().getUrl());
        assertEquals("{\"event\":\"login\",\"err\":\"谷歌登录异常\"}", reply(host, "{\"event\":\"login\"}"));
        assertTrue(host.j2n("{\"event\":\"modoShowAppAgreement\"}").isEmpty());
        assertTrue(host.started.stream().noneMatch(i -> PolicyActivity.class.getName().equals(i.getComponent().getClassName())));
    }

    @Test
    public void modoAgreeAppAgreementStoresOneAndZeroAndKeepsOtherValues() throws Exception {
        GameHost host = game();
        SPUtil sp = SPUtil.getInstance(host.app);
        String ok = "{\"event\":\"modoAgreeAppAgreement\",\"data\":{\"status\":\"1\"}}";
        // agree 0 stores false and agree 1 stores true. agree 2 leaves the stored true unchanged,
        // and every case replies status "1". A call with no data gets no reply.
        assertEquals(ok, reply(host, "{\"event\":\"modoAgreeAppAgreement\",\"data\":{\"agree\":0}}"));
        assertFalse(sp.getBoolean("isAgreePolicy"));
        assertEquals(ok, reply(host, "{\"event\":\"modoAgreeAppAgreement\",\"data\":{\"agree\":1}}"));
        assertTrue(sp.getBoolean("isAgreePolicy"));
        assertEquals(ok, reply(host, "{\"event\":\"modoAgreeAppAgreement\",\"data\":{\"agree\":2}}"));
        assertTrue(sp.getBoolean("isAgreePolicy"));
        assertTrue(host.j2n("{\"event\":\"modoAgreeAppAgreement\"}").isEmpty());
    }

    @Test
    public void modoScoreOpensTheRatingScreenWhoseButtonOpensTheStorePage() throws Exception {
        GameHost host = game();
        // modoScore replies at once and starts ScoreActivity. The button on that screen opens the
        // store page for this package and finishes the screen.
        assertEquals("{\"event\":\"modoScore\",\"data\":{\"status\":\"1\"}}", reply(host, "{\"event\":\"modoScore\"}"));
        assertEquals(ScoreActivity.class.getName(), lastStarted(host));
        ScoreActivity score = Robolectric.buildActivity(ScoreActivity.class).setup().get();
        score.findViewById(R.id.btn_score_go).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.lorriria.hsjx", shadowOf(score).getNextStartedActivity().getDataString());
        assertTrue(score.isFinishing());
    }

    @Test
    public void sdk2FirebaseLogsOnlyAndroidEventsWithACode() throws Exception {
        GameHost host = game();
        // The template fills evenCode and platform. The iOS call and the call with an empty code
        // are both dropped, so exactly one "firebase"-prefixed line is logged under the egret tag,
        // and nothing else was logged under that tag.
        String event = "{\"event\":\"sdk2Firebase\",\"data\":{\"evenCode\":\"%s\",\"platform\":\"%s\",\"param\":{\"lv\":3,\"name\":\"x\",\"ok\":true}}}";
        host.j2n(String.format(event, "level_ios", "iOS"));
        host.j2n(String.format(event, "", "Android"));
        host.j2n(String.format(event, "level_up", "Android"));
        StringBuilder logged = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("egret")) {
            logged.append(item.msg).append(";");
        }
        assertEquals("firebaselevel_up;", logged.toString());
    }

    @Test
    public void setClipboardDataCopiesTheTextAndNoContentGetsNoReply() throws Exception {
        GameHost host = game();
        // Here status is the number 1, while the agreement replies use the string "1".
        assertEquals("{\"event\":\"setClipboardData\",\"data\":{\"status\":1}}", reply(host, "{\"event\":\"setClipboardData\",\"data\":{\"content\":\"hello\"}}"));
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clipboard.getText().toString());
        // Data without content gets no reply.
        assertTrue(host.j2n("{\"event\":\"setClipboardData\",\"data\":{}}").isEmpty());
    }

    @Test
    public void anUnknownEventIsEchoedWithAnError() throws Exception {
        GameHost host = game();
        // Any event without a handler is echoed back with an err naming it.
        assertEquals("{\"event\":\"dance\",\"err\":\"调用方法不存在，方法名：dance\"}", reply(host, "{\"event\":\"dance\"}"));
    }

    @Test
    public void theEnginesStateLogAndLoadErrorAreHandled() throws Exception {
        GameHost host = game();
        // The state callback, a log line and any error other than "load" show no dialog.
        host.engine().callNative("@onState", "{\"state\":\"running\"}");
        host.engine().callNative("LOG", "{\"logLvl\":\"warn\",\"text\":\"hi\"}");
        host.engine().callNative("@onError", "{\"error\":\"other\"}");
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // A "load" error shows a dialog with error code 102 and moves the bar to 100%. Within 3 s
        // the server receives a request with logOrder 10010 and a normal log request carrying the
        // warn line sent above.
        host.engine().callNative("@onError", "{\"error\":\"load\"}");
        assertTrue(GameHost.dialogText().contains("錯誤碼102"));
        assertTrue(host.loading().startsWith("100% "));
        assertTrue(host.runUntil(() -> host.requests().stream().anyMatch(r -> r.contains("logOrder=10010"))
                && host.requests().stream().anyMatch(r -> r.contains("logType=normal&logOrder=10001") && r.contains("warn")), 3000));
    }
}
