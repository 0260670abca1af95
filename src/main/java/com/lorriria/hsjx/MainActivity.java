/*
 * Runs a game inside the Egret native engine and handles what surrounds it: policy consent,
 * runtime permissions, a startup config fetched from a server, loading the game from a downloaded
 * zip or straight from a URL, and a simulated loading bar. onCreate calls requestProtocol, which
 * leads to permissionCheck and then init; init calls requestSdkData, whose response either starts
 * startZipModel and downloadZip or calls initEgret directly. The game calls the app through the
 * J2N interface and gets answers through N2J, both carrying ConnectionBean JSON, with the shared
 * field mConnectionBean holding the message being handled. The loading bar is moved by
 * self-rescheduling messages on mHandler, and each stage cancels the previous stage's pending
 * tick. Purchase results arrive over EventBus and are passed on to the game the same way.
 */
package com.lorriria.hsjx;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.lorriria.hsjx.adjust.AdjustUtil;
import com.lorriria.hsjx.bean.AgreeBean;
import com.lorriria.hsjx.bean.ConsoleBean;
import com.lorriria.hsjx.bean.CopyContent;
import com.lorriria.hsjx.bean.FirebaseBean;
import com.lorriria.hsjx.bean.LoadingBean;
import com.lorriria.hsjx.bean.ModoEquipmentInfoBean;
import com.lorriria.hsjx.bean.NativeConfig;
import com.lorriria.hsjx.bean.TagLayerBean;
import com.lorriria.hsjx.bean.TagModuleBean;
import com.lorriria.hsjx.checkNetwork.CheckInitHttp;
import com.lorriria.hsjx.googleOAuth.GoogleOAuthUtil;
import com.lorriria.hsjx.googlePay.GooglePayUtil;
import com.lorriria.hsjx.googlePay.PayBean;
import com.lorriria.hsjx.googlePay.PurchaseBean;
import com.lorriria.hsjx.init.InitBean;
import com.lorriria.hsjx.init.InitHttp;
import com.lorriria.hsjx.jsAndNativeConnection.ConnectionBean;
import com.lorriria.hsjx.postLog.PostLogHttp;
import com.lorriria.hsjx.preload.PreloadUtil;
import com.lorriria.hsjx.receiver.NetRequest;
import com.lorriria.hsjx.update2.AppUpdateBean;
import com.lorriria.hsjx.util.CommonUtil;
import com.lorriria.hsjx.util.ConsoleLogUtil;
import com.lorriria.hsjx.util.DipUtils;
import com.lorriria.hsjx.util.LogBean;
import com.lorriria.hsjx.util.LogUtil;
import com.lorriria.hsjx.util.ParseJsonUtil;
import com.lorriria.hsjx.util.SPUtil;
import com.lorriria.hsjx.util.ToastUtil;
import com.lorriria.hsjx.widget.MyAlertDialog;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The base class CheckPermissionsActivity supplies checkPermission, requestPermissions,
 * setPremissionsCallback and the callback type that permissionCheck uses.
 */
public class MainActivity extends CheckPermissionsActivity {

    private final String TAG = "MainActivity";
    /**
     * Replaced by each initEgret call and null until the first one, so onPause, onResume, N2J and
     * onKeyDown check it before use.
     */
    private EgretNativeAndroid nativeAndroid;
    /**
     * 调试控制台按钮
     */
    private Button mConsoleBtn;
    /**
     * Covers the game while it loads; the LOAIDNG_FINISH message hides it.
     */
    private RelativeLayout mLoadingView;
    private TextView mProgressTv;
    private ProgressBar mProgressBar;
    /**
     * Set just before the engine is initialized; the doJsReady and runProgress logs report the
     * milliseconds elapsed since then.
     */
    private long startTime;

    /**
     * Google 内购util
     */
    private GooglePayUtil mGooglePayUtil;

    /**
     * Google OAuth
     */
    private GoogleOAuthUtil mGoogleOAuthUtil;


    private TextView tv_memory, tips_tv;
    /**
     * Available memory when debug mode was last turned on; each sample reports how far
     * availability has dropped from this value.
     */
    private long initialMemory;
    /**
     * Background sampler started by showDebug; it loops until interrupted, so every path that
     * hides the overlay or destroys the activity interrupts it.
     */
    private Thread mMemoryThread;

    /**
     * Interval in milliseconds between ticks of each self-rescheduling loading message; the
     * back-key exit window is twice this, 2000 ms.
     */
    private final int DELAY_TIME_STEP = 1000;
    //连接Network
    private final int LOAIDNG_CONNECT_NETWORK = 3;
    //下载资源
    private final int LOAIDNG_DOWNLOADING_RESOURCE = 7;
    //执行完成
    private final int LOAIDNG_FINISH = 8;
    //登录
    private final int LOAIDNG_LOGIN = 9;
    //游戏初始化,JS-READY
    private final int LOAIDNG_JS_FINISH = 16;

    /**
     * Ceilings for the loading stages: the network ticker stops once it passes 25, the JS-ready
     * ticker once it passes 50, and resource progress once it passes 100; the login ticker uses a
     * literal 99 instead.
     */
    private final int MAX_CONNECT_PROGRESS = 25;
    private final int MAX_JS_READY = 50;
    private final int MAX_LOAD_RESOURCE_PROGRESS = 100;

    /**
     * Also handled by mHandler's single switch, so these values must stay distinct from the
     * loading codes 3, 7, 8, 9 and 16.
     */
    private final int FINISH_APP = 4;
    private final int REFRESH_MEMORY = 5;
    private final int DELAY_TIME = 6;
    /**
     * True during the two-second window after the first back press; the FINISH_APP message clears
     * it.
     */
    private boolean isExit;
    /**
     * Current loading percentage shared by every stage; findView starts it at 1, and later stages
     * set it to 25, 50, 91 or 100 before ticking upward.
     */
    private int mProgress;
    /**
     * Startup config from the last requestSdkData response; the login, agreement and fallback
     * paths read it later.
     */
    private InitBean mInitBean;
    private AdjustUtil mAdjustUtil;
    private RelativeLayout loading_pb, rl_content;
    /**
     * Counts requestSdkData callbacks, successes and failures alike; further requests are made
     * only while it is below MAX_RELOAD_INIT_TIMES.
     */
    private int mReloadInitTimes = 0;
    /**
     * Compared with < for config requests, which allows four requests, but with <= for JSON and
     * zip retries, which allows five attempts each.
     */
    private final int MAX_RELOAD_INIT_TIMES = 4; //最多重新加载次数
    /**
     * Failures of the JSON step and of the zip download; this class never resets them.
     */
    private int mReloadJsonTimes = 0;
    private int mReloadZipTimes = 0;
    /**
     * Last message parsed by J2N. Replies built later, such as Google sign-in results, go out on
     * whatever message it holds when they arrive.
     */
    ConnectionBean mConnectionBean;
    ConnectionBean mPayConnetionBean;

    private List<String> mSkuList;
    private String base64EncodedPublicKey;

    /**
     * The pay message awaiting a result; EventBus code 5 replies on it, and a GooglePayUtil error
     * clears it.
     */
    private ConnectionBean mPayConnectionBean;
    /**
     * Game URL from the config, returned to the game by the init event.
     */
    private String mUrl;
    /**
     * Context tags set by the tagModule and tagLayerList events and prefixed to JS error logs.
     */
    private TagModuleBean mTagModuleBean;
    private TagLayerBean mTagLayerBean;
    private Gson mGson;
    /**
     * Language code for config requests; it stays 1 until init reads the system locale, so a retry
     * made by the network ticker before init sends 1.
     */
    int locale = 1;
    PreloadUtil mPreloadUtil;
    /**
     * Set by the storage permission results; zip mode needs it to be true, otherwise the game
     * loads from the URL.
     */
    private boolean isHaveWriteExtPermisson = true; //是否获取到扩展磁盘读写权限，默认:有权限
    /**
     * Set by init; the network ticker makes its own config request only while this is still false.
     */
    private boolean isInit = false; //是否调用过初始化

    private boolean mIsZipModel = false; //是否采用加载zip模式加载

    /**
     * Created with the looper of the thread that constructs the activity, the main thread, so its
     * cases may touch views directly.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Each loading stage removes the previous stage's pending tick, so only one
            // self-rescheduling loop runs at a time; the return value plays no part, and returning
            // early only stops the rescheduling.
            switch (msg.what) {
                case FINISH_APP:
                    isExit = false;
                    break;
                case REFRESH_MEMORY:
                    if (msg.obj != null) {
                        tv_memory.setText(msg.obj.toString());
                    }
                    break;
                // Also drops the login ticker so it stops raising the now hidden bar.
                case LOAIDNG_FINISH:
                    mHandler.removeMessages(LOAIDNG_LOGIN);
                    mLoadingView.setVisibility(View.GONE);
                    break;

                // Posted 20 seconds after init; requestSdkData removes it on the first response or
                // on the final failure, so it only logs a request that is slow.
                case DELAY_TIME:
                    ConsoleLogUtil.logE("请求SDK20秒了，还没有返回", "login", 0);
                    break;

                // requestSdkData starts this with mProgress at 25, so the first tick shows 26%; it
                // climbs one point per second, and the tick that would reach 51 stops the loop.
                case LOAIDNG_JS_FINISH:
                    mHandler.removeMessages(LOAIDNG_CONNECT_NETWORK);
                    mProgress += 1;
                    if (mProgress > MAX_JS_READY) {
                        return false;
                    }
                    setLoadingProgress(mProgress, R.string.loaidng_js_finish);
                    mHandler.sendEmptyMessageDelayed(LOAIDNG_JS_FINISH, DELAY_TIME_STEP);
                    break;
                // Not self-rescheduling: each runProgress event from the game adds one point, up
                // to 100.
                case LOAIDNG_DOWNLOADING_RESOURCE:
                    mHandler.removeMessages(LOAIDNG_JS_FINISH);
                    mProgress += 1;
                    if (mProgress > MAX_LOAD_RESOURCE_PROGRESS) {
                        return false;
                    }
                    setLoadingProgress(mProgress, R.string.loaidng_downloading_resource);
                    break;
                // mLogin starts this with mProgress at 91, so ticks show 92 to 99 one second
                // apart, and the tick that reaches 100 stops the loop.
                case LOAIDNG_LOGIN:
                    mHandler.removeMessages(LOAIDNG_DOWNLOADING_RESOURCE);
                    mProgress += 1;

                    if (mProgress > 99) {
                        return false;
                    }
                    setLoadingProgress(mProgress, R.string.loaidng_login);
                    mHandler.sendEmptyMessageDelayed(LOAIDNG_LOGIN, DELAY_TIME_STEP);
                    break;
                // requestProtocol starts this with mProgress at 1: the first tick shows 2%, and
                // about 24 seconds later the tick that makes 26 stops the loop.
                case LOAIDNG_CONNECT_NETWORK:
                    ++mProgress;

                    // Passing 25 means no config has arrived. A new request is made only if init
                    // has not yet run and fewer than four callbacks have come in.
                    if (mProgress > MAX_CONNECT_PROGRESS) {
                        ConsoleLogUtil.logE("连接SDK错误，连接不上", "login", 0);
                        //SDK没有请求到数据
                        if (mReloadInitTimes < MAX_RELOAD_INIT_TIMES && !isInit) {
                            //连接不上服务器，重新连接
                            if (!isInit) {
                                ConsoleLogUtil.logI("重新请求SDK了");
                                requestSdkData(locale);
                                mHandler.removeMessages(LOAIDNG_CONNECT_NETWORK);
                            }
                        }
                        return false;
                    }
                    setLoadingProgress(mProgress, R.string.loaidng_connect_network);
                    mHandler.sendEmptyMessageDelayed(LOAIDNG_CONNECT_NETWORK, DELAY_TIME_STEP);

                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy; onEvenMainThread receives purchase
        // results only while registered.
        EventBus.getDefault().register(this);
        mGson = new Gson();
        setContentView(R.layout.activity_main);
        // Constructing NetRequest is all registerNetReceiver does.
        registerNetReceiver();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // findView must run before requestProtocol, because requestProtocol may post the network
        // tick that writes to the progress views.
        initAdjust();
        findView();
        requestProtocol();
    }


    /**
     * 请求用户协议
     */
    private void requestProtocol() {
        // Consent comes from the stored isAgreePolicy flag. Without it, the config request
        // supplies the policy text to show first.
        SPUtil spUtil = SPUtil.getInstance(getApplicationContext());
        boolean isAgreePolicy = spUtil.getBoolean("isAgreePolicy");
        // The network tick is posted before the permission check, so the bar moves while
        // permission prompts are on screen.
        if (isAgreePolicy) {
            //已经同意过协议了
            mHandler.sendEmptyMessage(LOAIDNG_CONNECT_NETWORK);
            permissionCheck();
        } else {
            // A local variable, so the field locale keeps its default until init.
            int locale = CommonUtil.getLocale(this);
            InitHttp.getInitConfig(locale, new Callback<InitBean>() {
                @Override
                public void onResponse(Call<InitBean> call, Response<InitBean> response) {
                    InitBean initBean = response.body();
                    // Without a body or its agreement config there is no policy text to show, so
                    // loading continues without asking.
                    if (initBean != null && initBean.agreementConfig != null) {
                        PolicyActivity.open(getApplicationContext(), initBean.agreementConfig.privacy, initBean.agreementConfig.protocol, new PolicyActivity.PolicyCallBack() {
                            @Override
                            public void comfirm(boolean isAgreePolicy) {
                                //同意了
                                mHandler.sendEmptyMessage(LOAIDNG_CONNECT_NETWORK);
                                permissionCheck();
                            }

                            @Override
                            public void cancel(boolean isAgreePolicy) {
                                //退出game
                                finish();
                                // finish alone ends only the activity; System.exit then stops the
                                // whole process.
                                System.exit(0);
                            }
                        });
                    } else {
                        //initBean为空，继续
                        mHandler.sendEmptyMessage(LOAIDNG_CONNECT_NETWORK);
                        permissionCheck();
                    }
                }

                // A failed fetch does not block the game; startup goes on as if no consent were
                // needed.
                @Override
                public void onFailure(Call<InitBean> call, Throwable t) {
                    //请求失败，继续
                    mHandler.sendEmptyMessage(LOAIDNG_CONNECT_NETWORK);
                    permissionCheck();
                }
            });
        }
    }

    private void registerNetReceiver() {
        new NetRequest();
    }


    /**
     * Hides the navigation and status bars without the layout and sticky flags that
     * hideNavigationBar adds.
     */
    private void hideVirtualBtn() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private void findView() {
        boolean hasNotch = CommonUtil.hasNotchScreen(this);

        rl_content = findViewById(R.id.content);
        mLoadingView = findViewById(R.id.loading_view);
        mProgressBar = findViewById(R.id.progress_pb);
        mProgressTv = findViewById(R.id.progress_tv);
        loading_pb = findViewById(R.id.loading_pb);
        // The bar shows 1 before the first tick adds to it.
        mProgress = 1;
        Integer screenH = CommonUtil.getScreenH(this);
        Integer barH = CommonUtil.getRectSize(this);
        Integer screenW = CommonUtil.getScreenW(this);
        // Placement scales from a 640-pixel-wide design: rate is the screen width divided by 640.
        double rate = screenW.doubleValue() / 640;

        //必须父类设置为相对布局的，子类设置静布局无效
        int marginTop = 0;
        int margin = 0;
        RelativeLayout.LayoutParams pbParams = null;
        tips_tv = findViewById(R.id.tips_tv);
        // Example without a notch: a 1080 by 1920 screen gives rate 1.6875 and marginTop = 960 +
        // 548.4375, which the cast truncates to 1508 pixels from the top.
        if (hasNotch) {
            margin = 325;
            marginTop = (int) (screenH * 0.5 + (margin * rate));
            //再添加刘海高度
            marginTop += DipUtils.px2dip(this, 120);
        } else {
            margin = 325;
            marginTop = (int) (screenH * 0.5 + (margin * rate));
        }

        // When barH is larger than screenH, the excess is added to the offset.
        if (barH > screenH) {
            marginTop = marginTop + (barH - screenH);
        }
        pbParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pbParams.setMargins(DipUtils.dip2px(this, 42), marginTop, DipUtils.dip2px(this, 42), 0);
        loading_pb.setLayoutParams(pbParams);
        // From here marginTop marks the point 75 dip below the top of the progress block, where
        // the space for the slogo image begins.
        marginTop = marginTop + DipUtils.dip2px(this, 75);

        ImageView slogo = findViewById(R.id.slogo);

        // The slogo image is shown only if the space left below is at least 79 design pixels
        // scaled by rate; with rate 1.6875 that is about 133 pixels.
        if (screenH - marginTop >= 79 * rate) {
            slogo.setVisibility(View.VISIBLE);
        } else {
            slogo.setVisibility(View.GONE);
        }

    }

    /**
     * 初始化Adjust及记录下载数
     */
    private void initAdjust() {
        SPUtil spUtil = SPUtil.getInstance(this);
        // A persisted launch counter: the stored value, 0 if absent, is increased by one, logged
        // and written back, so the first launch logs 1.
        int install = spUtil.getInt("install", 0);
        ++install;

        String adId = MyApplication.getAdId();
        // Falls back to Adjust's own ad id when the application's ad id is empty.
        String adjustId = TextUtils.isEmpty(adId) ? Adjust.getAdid() : adId;
        String deviceId = PostLogHttp.getDeviceId(this);
        ConsoleLogUtil.logInstall(install, adjustId, deviceId);
        spUtil.putInt("install", install);

        mAdjustUtil = new AdjustUtil();
    }


    private void setLoadingProgress(int progress, int tips) {
        mProgressTv.setText(Integer.toString(progress) + "%");
        mProgressBar.setProgress(progress);
        if (tips != 0) {
            tips_tv.setText(getString(tips));
        }
    }


    public void checkPointEnable() {
        new CheckInitHttp(mAdjustUtil);
    }


    /**
     * Called only from permissionCheck, once all permissions are granted or every requested one
     * has answered.
     */
    private void init() {
        isInit = true;
        locale = CommonUtil.getLocale(this);
        ConsoleLogUtil.logI("系统语言：" + locale, "login", 10000);
        LogUtil.e(TAG, "系统语言：" + locale);
        //20秒后仍未返回则记录超时日志
        mHandler.sendEmptyMessageDelayed(DELAY_TIME, 20000);

        requestSdkData(locale);

    }

    private void requestSdkData(Integer locale) {
        InitHttp.getInitConfig(locale, new Callback<InitBean>() {
            @Override
            public void onResponse(Call<InitBean> call, Response<InitBean> response) {
                ConsoleLogUtil.logI("请求到SDK的init数据", "login", 1);
                // Any response, even one with an empty body, moves the bar to 25 and hands over to
                // the JS-ready ticker, whose first tick also stops the network ticker.
                mProgress = MAX_CONNECT_PROGRESS;
                //当连接SDK服务器之后，就用JS-Ready的种子继续循环
                mHandler.removeMessages(LOAIDNG_JS_FINISH);
                mHandler.sendEmptyMessage(LOAIDNG_JS_FINISH);
                // Counted on every response, so retries after empty bodies also end after four
                // callbacks in total.
                mReloadInitTimes++;
                mHandler.removeMessages(DELAY_TIME);
                mInitBean = response.body();
                // Example: three empty bodies cause three retries; the fourth callback raises the
                // count to 4 and shows the error dialog, whose only button exits.
                if (mInitBean == null) {
                    ConsoleLogUtil.logE("服务器发生错误,initBean返回为空", "login", 0);
                    if (mReloadInitTimes < MAX_RELOAD_INIT_TIMES) {
                        LogUtil.e("TAG", "重新加載的次數;" + mReloadInitTimes);
                        requestSdkData(locale);
                    } else {
                        showNetFailDialog("遊戲SDK初始化失敗，請重啟或者聯繫客服！錯誤碼101");
                    }
                    return;
                }

                mUrl = mInitBean.url;

                // The version check runs before the game loads; the code below still runs while
                // the update dialog is showing.
                update(mInitBean.update);

                //sku 获取
                mSkuList = mInitBean.skuList;

                base64EncodedPublicKey = mInitBean.rsa;


                // Zip mode needs the config's mode to be exactly zip and storage permission to be
                // held; otherwise the game loads from the config URL.
                if ("zip".equals(mInitBean.configUrl.mode) && isHaveWriteExtPermisson) {
                    mIsZipModel = true;
                    startZipModel();
                } else {
                    mIsZipModel = false;
                    ConsoleLogUtil.logI("启动model html model");
                    initEgret(mInitBean.nativeConfig, mInitBean.url);
                }


            }

            @Override
            public void onFailure(Call<InitBean> call, Throwable t) {
                // Failures share the counter with responses: after four straight failures, three
                // retries have been made, and the fourth failure shows the dialog.
                mReloadInitTimes++;
                if (mReloadInitTimes < MAX_RELOAD_INIT_TIMES) {
                    LogUtil.e("TAG", "重新加載的次數;" + mReloadInitTimes);
                    requestSdkData(locale);
                } else {
                    mHandler.removeMessages(DELAY_TIME);
                    ConsoleLogUtil.logE("服务器发生错误：" + t.getMessage(), "login", 0);
                    showNetFailDialog("遊戲SDK初始化失敗，請重啟或者聯繫客服！錯誤碼101");
                }
            }
        });
    }


    private void startZipModel() {
        ConsoleLogUtil.logI("启动model zip model");
        final String jsonUrl = mInitBean.configUrl.jsonUrl;
        ParseJsonUtil jsonUtil = new ParseJsonUtil();
        // The host is read from the JSON URL before any request; the zip file and the game page
        // are later fetched from it.
        final String baseHost = jsonUtil.parseHost(jsonUrl);
        // An empty host ends startup here: neither the JSON request nor the URL fallback is made.
        if (TextUtils.isEmpty(baseHost)) {
            return;
        }
        jsonUtil.parseFileJsonOnLine(jsonUrl, new ParseJsonUtil.ParseCallback() {
            @Override
            public void parseSuccess(String zipFileName, String host) {
                LogUtil.e(TAG, "JSON解析成功：");

                downloadZip(baseHost, zipFileName);
            }

            @Override
            public void parseFail(final String error) {
                // Work goes to the main thread because the retry may lead to initEgret, which
                // creates and attaches views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mReloadJsonTimes++;
                        ConsoleLogUtil.logE("JSON解析失败：" + error + "次数：" + mReloadJsonTimes, "login", 10003);
                        // Compared with <=, so five parses are tried: the fifth failure makes the
                        // count 5 and switches to the URL.
                        if (mReloadJsonTimes <= MAX_RELOAD_INIT_TIMES) {
                            startZipModel();
                        } else {
                            mIsZipModel = false;
                            ConsoleLogUtil.logI("json解析失败了，进入备用HTML模式");
                            initEgret(mInitBean.nativeConfig, mInitBean.url);
                        }

                    }
                });

            }
        });
    }

    private void downloadZip(final String baseHost, final String zipFileName) {
        // A new PreloadUtil is created for every attempt, retries included.
        mPreloadUtil = new PreloadUtil(this);
        // preloadGame is given the archive URL, made of baseHost plus the file name, and baseHost
        // itself; initEgret later sets the engine's preload path to PreloadUtil.preloadPath.
        mPreloadUtil.preloadGame(baseHost + zipFileName, baseHost, new PreloadUtil.PreloadCallback() {
            @Override
            public void downloadFinish(final boolean isSuccess, final String msg, final String indexName) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isSuccess) {
                            if (TextUtils.isEmpty(msg)) {
                                ConsoleLogUtil.logI("zip下载完成");
                            } else {
                                ConsoleLogUtil.logI(msg);
                            }

                            // The game page is resolved against the same host with the config's
                            // params as its query. Example: baseHost H/, indexName index.html and
                            // params a=1 give H/index.html?a=1.
                            String egretUrl = baseHost + indexName + "?" + mInitBean.params;
                            initEgret(mInitBean.nativeConfig, egretUrl);
                        } else {
                            mReloadZipTimes++;
                            ConsoleLogUtil.logE("zip下载失败，重载次数：" + mReloadZipTimes, "login", 10004);
                            if (TextUtils.isEmpty(msg)) {
                                ConsoleLogUtil.logI("ZIP下载失败");
                            } else {
                                ConsoleLogUtil.logI(msg);
                            }
                            // Same limit as the JSON step: at most five downloads before falling
                            // back to the URL.
                            if (mReloadZipTimes <= MAX_RELOAD_INIT_TIMES) {
                                downloadZip(baseHost, zipFileName);
                            } else {
                                mIsZipModel = false;
                                ConsoleLogUtil.logI("zip解析失败了，进入备用HTML模式");
                                initEgret(mInitBean.nativeConfig, mInitBean.url);
                            }

                        }
                    }
                });

            }
        });

    }


    private void showNetFailDialog(String msg) {
        // Stops the network ticker so it cannot start another config request behind the dialog.
        mHandler.removeMessages(LOAIDNG_CONNECT_NETWORK);
        MyAlertDialog dialog = new MyAlertDialog(this).builder();
        dialog.setTitle("提示")
                .setMsg(msg)
                .setNegativeButton("確定", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The only button ends the activity and the process; no retry is offered.
                        finish();
                        System.exit(0);
                    }
                });

        dialog.show();
    }


    /**
     * 启动Egret
     *
     * @param nativeConfig
     * @param url
     */
    private void initEgret(NativeConfig nativeConfig, String url) {
        // Each call builds a new engine instance; @onError relies on this when it switches from
        // the zip to the URL.
        nativeAndroid = new EgretNativeAndroid(this);
        // Without OpenGL ES 2.0 support the engine view is never attached, and the loading screen
        // stays in place.
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }

        // The config fields are copied only when the server sent nativeConfig; otherwise the
        // engine keeps its defaults, including its preload path.
        if (nativeConfig != null) {
            nativeAndroid.config.useCutout = true;
            nativeAndroid.config.immersiveMode = true;
            nativeAndroid.config.showFPS = nativeConfig.showFPS;
            nativeAndroid.config.fpsLogTime = nativeConfig.fpsLogTime;
            nativeAndroid.config.disableNativeRender = nativeConfig.disableNativeRender;
            nativeAndroid.config.clearCache = nativeConfig.clearCache;
            nativeAndroid.config.loadingTimeout = nativeConfig.loadingTimeout;
            nativeAndroid.config.preloadPath = PreloadUtil.preloadPath;//设置正确的预加载目录
        }

        // The interfaces are set on the new instance before initialize, since every call creates a
        // fresh engine that has none of them.
        setExternalInterfaces();
        ConsoleLogUtil.logI("加载的地址：" + url, "login", 2);
        startTime = System.currentTimeMillis();
        try {
            // A false result returns before the view is attached; an exception is only logged, and
            // the view is still added.
            if (!nativeAndroid.initialize(url)) {
                ConsoleLogUtil.logE("原生引擎加载失败：" + url, "login", 2);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("egret", "引擎加载失败： " + e.toString());
        }

        // Index 0 places the engine view behind the other children of rl_content.
        rl_content.addView(nativeAndroid.getRootFrameLayout(), 0);

    }


    private void update(AppUpdateBean appUpdateBean) {
        if (appUpdateBean != null) {

            // Example: installed version code 10 and versionNo 11 shows the dialog; a versionNo of
            // 10 or below shows nothing.
            boolean needUpdate = CommonUtil.getVersionCode(this) < appUpdateBean.versionNo;
            if (needUpdate) {
                MyAlertDialog dialog = new MyAlertDialog(this).builder();
                dialog.setTitle("發現新版本")
                        .setMsg("請前往谷歌商店升級")
                        .setNegativeButton("确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openGooglePlay();
                            }

                        });
                //isForceUpdate为0时不可取消
                if (appUpdateBean.isForceUpdate == 0) {
                    dialog.setCancelable(false);
                } else {
                    dialog.setCancelable(true);
                    dialog.setPositiveButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
                }
                dialog.show();
            }
        }

    }

    /**
     * Opens this package's store page through an ACTION_VIEW intent.
     */
    private void openGooglePlay() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.lorriria.hsjx"));
        startActivity(intent);
    }

    private void showDebug(boolean enable) {
        // Console logging is turned on or off together with the overlay.
        ConsoleLogUtil.setEnable(enable);
        if (enable) {
            ConsoleLogUtil.logI("包的版本号：1.7.5", "login", 10002);
            tv_memory = findViewById(R.id.tv_memory);
            tv_memory.setVisibility(View.VISIBLE);
            // The button opens ConsoleActivity with mode 1.
            mConsoleBtn = findViewById(R.id.console_btn);
            mConsoleBtn.setVisibility(View.VISIBLE);
            mConsoleBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConsoleActivity.open(MainActivity.this, 1);
                }
            });

            // 记录初始可用内存
            initialMemory = CommonUtil.getAvailMemory(this);
            // The thread samples every 10 seconds and posts through mHandler, because tv_memory is
            // a view. Example: 2000 MB available at start and 1800 MB now shows 200 MB. It ends
            // when interrupted: on the next enable, on disable and at destroy.
            if (mMemoryThread != null) {
                mMemoryThread.interrupt();
            }
            mMemoryThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            Thread.sleep(10000);
                            long memorySize = CommonUtil.getAvailMemory(MainActivity.this);
                            // 内存已用空间 = 初始可用内存 - 现在可用内存
                            String availableRam = "内存：" + CommonUtil.formatMemory(MainActivity.this, initialMemory - memorySize);
                            Message message = Message.obtain();
                            message.obj = availableRam;
                            message.what = REFRESH_MEMORY;
                            mHandler.sendMessage(message);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            });
            mMemoryThread.start();
        } else {
            // The views are looked up again because this branch can run before any enable has set
            // the fields.
            mConsoleBtn = findViewById(R.id.console_btn);
            mConsoleBtn.setVisibility(View.GONE);
            tv_memory = findViewById(R.id.tv_memory);
            tv_memory.setVisibility(View.GONE);
            if (mMemoryThread != null) {
                mMemoryThread.interrupt();
            }
            // Drops a sample already queued, so the hidden text view is not written after disable.
            mHandler.removeMessages(REFRESH_MEMORY);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The engine exists only after initEgret, so lifecycle calls before that do nothing.
        if (nativeAndroid != null) {
            nativeAndroid.pause();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nativeAndroid != null) {
            nativeAndroid.resume();
        }
    }

    /**
     * Called for the game's login event once consent is settled: it moves the bar to 91, creates
     * the pay helper and starts Google sign-in.
     */
    private void mLogin() {
        mProgress = 91;
        setLoadingProgress(mProgress, R.string.loaidng_login);

        mHandler.sendEmptyMessage(LOAIDNG_LOGIN);

        // A new pay helper is made on each login; its error callback clears the pending pay
        // message.
        mGooglePayUtil = new GooglePayUtil(this, new GooglePayUtil.GooglePayCallBack() {

            @Override
            public void onError(int responseCode, String msg) {
                if (mPayConnectionBean != null) {
                    mPayConnectionBean = null;
                }
            }

        });


        googleOAuth(new GoogleOAuthUtil.LoginCallback() {
            @Override
            public void loginSuccess(GoogleSignInAccount account) {
                // The reply counts as success only with a non-empty id token; otherwise err is set
                // and data is left as it was.
                Map<String, String> dataMap = new HashMap<>();
                if (account != null && account.getIdToken() != null &&
                        !TextUtils.isEmpty(account.getIdToken())) {
                    dataMap.put("status", "success");
                    dataMap.put("idToken", account.getIdToken());
                    mConnectionBean.data = dataMap;
                } else {
                    ConsoleLogUtil.logE(mConnectionBean.event + "," + "客户端没有获取到谷歌登录的idToken", "login", 6);
                    dataMap.put("status", "error");
                    mConnectionBean.err = "谷歌登录异常";
                }
                // The reply goes out on mConnectionBean as it stands now, the last message J2N
                // parsed, and keeps its event name.
                N2J(mConnectionBean);

                ConsoleLogUtil.logI("谷歌登录成功", "login", 6);
            }

            @Override
            public void loginFailed(String msg) {
                Map<String, String> dataMap = new HashMap<>();

                ConsoleLogUtil.logE(mConnectionBean.event + "," + "客户端没有获取到谷歌登录的idToken", "login", 6);
                dataMap.put("status", "error");
                mConnectionBean.err = "谷歌登录异常";

                N2J(mConnectionBean);
                // The failure text is shown to the player only when the config's isShowLoginLog
                // flag is set.
                if (mInitBean.nativeConfig != null && mInitBean.nativeConfig.isShowLoginLog) {
                    ToastUtil.showMsg(MainActivity.this, msg);
                }

            }
        });
    }

    private void setExternalInterfaces() {
        /*
         * State of the game.
         * 游戏的状态。
         */
        nativeAndroid.setExternalInterface("@onState", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                String msg = "Native:@onState,message:" + message;
                ConsoleLogUtil.logI(msg, "login", 10010);
                LogUtil.i(TAG, msg);
            }
        });
        /*
         * An error occurred while loading the game.
         * 游戏加载时发生错误了。
         */
        nativeAndroid.setExternalInterface("@onError", new INativePlayer.INativeInterface() {
            // In zip mode any engine error restarts from the config URL with a new engine;
            // clearing the flag sends a later error to the other branch.
            @Override
            public void callback(String message) {
                //原生加载失败，就需要启动备用的地址了
                if (mIsZipModel) {
                    initEgret(mInitBean.nativeConfig, mInitBean.url);
                    mIsZipModel = false;
                } else {
                    // In URL mode only the exact message {"error":"load"} is fatal: the bar is set
                    // to 100, the JS-ready ticker is stopped and the error dialog is shown; other
                    // messages are only logged.
                    if ("{\"error\":\"load\"}".equals(message)) {
                        setLoadingProgress(MAX_LOAD_RESOURCE_PROGRESS, 0);
                        mHandler.removeMessages(LOAIDNG_JS_FINISH);
                        showNetFailDialog("遊戲引擎初始化失敗，請重啟或者聯繫客服！錯誤碼102");
                    }
                }

                String msg = "Native:@onError,message: " + message;
                ConsoleLogUtil.logE(msg, "error", 10020);
                LogUtil.e(TAG, msg);
            }
        });
        /*
         * A javascript execution error occurs in the game. Get the error information in the message.
         * 游戏发生了一个javascript执行错误。错误信息在message中返回。
         */
        nativeAndroid.setExternalInterface("@onJSError", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                String msg = "Native:@onJSError,message: " + message;
                ConsoleLogUtil.logE(msg, "jsError", 10030);

                // The error is also sent to the game as an onJSError event whose data holds the
                // raw message.
                ConnectionBean<Map<String, String>> connectionBean = new ConnectionBean<>();
                connectionBean.event = "onJSError";
                Map<String, String> data = new HashMap<>();
                data.put("msg", message);
                connectionBean.data = data;
                N2J(connectionBean);

                // The log line is prefixed with the last module and layer tags, as JSON, when the
                // game has sent them.
                String logTag = "";
                if (mTagModuleBean != null) {
                    logTag = "tagModule:" + mGson.toJson(mTagModuleBean);
                }
                if (mTagLayerBean != null) {
                    logTag = logTag + "tagLayerList:" + mGson.toJson(mTagLayerBean);
                }
                msg = logTag + "onJsError:" + message;
                ConsoleLogUtil.logE(msg, "tag", 10050);
            }
        });

        nativeAndroid.setExternalInterface("J2N", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Every message overwrites the shared mConnectionBean; replies reuse the same
                // object, so a reply keeps the request's event name and has its data or err
                // replaced.
                mConnectionBean = mGson.fromJson(message, ConnectionBean.class);

                //登录
                if ("login".equals(mConnectionBean.event)) {
                    // Login waits for consent: stored consent and confirming the policy screen
                    // both lead to mLogin, and a missing policy config skips the screen.
                    SPUtil spUtil = SPUtil.getInstance(getApplicationContext());
                    boolean isAgreePolicy = spUtil.getBoolean("isAgreePolicy");
                    if (isAgreePolicy) {
                        //已经同意过协议了
                        mLogin();
                    } else {
                        if (mInitBean != null && mInitBean.agreementConfig != null) {
                            PolicyActivity.open(getApplicationContext(), mInitBean.agreementConfig.privacy, mInitBean.agreementConfig.protocol, new PolicyActivity.PolicyCallBack() {
                                @Override
                                public void comfirm(boolean isAgreePolicy) {
                                    //同意了，进入登录界面
                                    mLogin();
                                }

                                @Override
                                public void cancel(boolean isAgreePolicy) {
                                    //退出game
                                    finish();
                                    System.exit(0);
                                }
                            });
                        } else {
                            //协议拉取失败的，可以继续不拿协议继续下去
                            mLogin();
                        }

                    }
                }
                //支付
                else if ("pay".equals(mConnectionBean.event)) {
                    // A pay message without data gets only a toast and no reply.
                    if (mConnectionBean.data == null) {
                        ToastUtil.showMsg(MainActivity.this, "支付參數錯誤，請聯繫客服");
                        return;
                    }

                    if (mConnectionBean.data == null) {
                        ConsoleLogUtil.logE(mConnectionBean.event + "," + "支付参数错误,data为空", "pay", 1);
                        LogUtil.e(TAG, "支付参数错误,data为空");
                        return;
                    }
                    // PayBean is parsed from the string form of data; both orderId and sku must be
                    // non-empty, or a toast is shown and nothing is bought.
                    String payBeanStr = mConnectionBean.data.toString();
                    PayBean payBean = mGson.fromJson(payBeanStr, PayBean.class);
                    if (TextUtils.isEmpty(payBean.orderId) || TextUtils.isEmpty(payBean.sku)) {
                        ConsoleLogUtil.logE(mConnectionBean.event + "," + "支付参数错误，orderId或者sku为空", "pay", 1);
                        ToastUtil.showMsg(MainActivity.this, "支付參數錯誤，請聯繫客服");
                        return;
                    }
                    if (mGooglePayUtil != null) {
                        // The current time in milliseconds is passed as the purchase payload.
                        String payload = String.valueOf(System.currentTimeMillis());
                        mGooglePayUtil.querySkuDetailsAndPurchaseAsync(payBean.sku, payBean.orderId, payload);
                    }
                    // Stored even when the pay helper is missing, so a later failure event replies
                    // to this message.
                    mPayConnectionBean = mConnectionBean;
                    if (mGooglePayUtil == null) {
                        ConsoleLogUtil.logE(mConnectionBean.event + "," + "mGooglePlayUtil没有初始化", "pay", 1);
                    }
                } else if ("init".equals(mConnectionBean.event)) {
                    // Answers with the game URL from the config and status success.
                    Map<String, String> initDataMap = new HashMap<>();
                    initDataMap.put("url", mUrl);
                    initDataMap.put("status", "success");
                    mConnectionBean.data = initDataMap;
                    N2J(mConnectionBean);
                    ConsoleLogUtil.logI("调用init", "login", 3);
                } else if ("costPay".equals(mConnectionBean.event)) {
                    if (mGooglePayUtil != null) {
                        mGooglePayUtil.consumeAsync(MainActivity.this, true);
                    }
                } else if ("doJsReady".equals(mConnectionBean.event)) {
                    // Sets 50 and replies with functionParameters ["evaluate"] and this device's
                    // id; the JS-ready ticker then stops on its next tick, since 51 exceeds its
                    // cap.
                    mProgress = MAX_JS_READY;
                    setLoadingProgress(mProgress, R.string.loaidng_js_finish);
                    ConsoleLogUtil.logI("調用到doJsReady()" + (System.currentTimeMillis() - startTime), "login", 4);
                    List<String> functionParameters = Arrays.asList("evaluate");
                    ModoEquipmentInfoBean modoEquipmentInfo = new ModoEquipmentInfoBean();
                    modoEquipmentInfo.setDeviceId(PostLogHttp.getDeviceId(MainActivity.this));
                    modoDoJsReadyCallback(mConnectionBean, functionParameters, modoEquipmentInfo);
                } else if ("runProgress".equals(mConnectionBean.event)) {
                    // Each runProgress event adds one point through the handler; once cur reaches
                    // total, the bar jumps to 100. Example: cur 40 of 40 shows 100%.
                    mHandler.sendEmptyMessage(LOAIDNG_DOWNLOADING_RESOURCE);
                    LoadingBean loadingBean = mGson.fromJson(mConnectionBean.data.toString(), LoadingBean.class);
                    if (loadingBean.total <= loadingBean.cur) {
                        ConsoleLogUtil.logI("調用到runProgress(" + loadingBean.cur + "/" + loadingBean.total + ")" + (System.currentTimeMillis() - startTime), "login", 5);
                        mProgress = MAX_LOAD_RESOURCE_PROGRESS;
                        setLoadingProgress(mProgress, R.string.loaidng_downloading_resource);
                    }
                } else if ("closeLoading".equals(mConnectionBean.event)) {
                    ConsoleLogUtil.logI("調用到closeLoading()", "login", 7);
                    // Shows 99 with the finish text; the FINISH message then hides the loading
                    // view and stops the login ticker.
                    setLoadingProgress(99, R.string.loaidng_finish);
                    mHandler.sendEmptyMessage(LOAIDNG_FINISH);
                } else if ("reloadGame".equals(mConnectionBean.event)) {
                    //关闭当前页面并重新打开
                    finish();
                    // The new instance repeats the whole startup, including the consent check and
                    // the config request.
                    startActivity(new Intent(MainActivity.this, MainActivity.class));
                } else if ("exitGame".equals(mConnectionBean.event)) {
                    finish();
                    System.exit(0);
                } else if ("openUrl".equals(mConnectionBean.event)) {
                    try {
                        // Only the text between the first and second equals signs is used, with
                        // closing braces removed: data {url=X} splits into {url and X}, giving X;
                        // a message with no equals sign lands in the catch.
                        String[] urlArr = mConnectionBean.data.toString().split("=");
                        String webUrl = urlArr[1].replace("}", "");
                        //打开网页
                        WebviewActivity.open(MainActivity.this, webUrl);
                    } catch (Exception e) {
                        ConsoleLogUtil.logE(mConnectionBean.event + "数据格式异常", "normal", 3);
                    }
                } else if ("openDebug".equals(mConnectionBean.event)) {
                    // The enabled flag in data turns the debug overlay on or off.
                    ConsoleBean consoleBean = mGson.fromJson(mConnectionBean.data.toString(), ConsoleBean.class);
                    showDebug(consoleBean.enabled);
                } else if ("loginFailed".equals(mConnectionBean.event)) {
                    //登录失败的情况处理
                    ConsoleLogUtil.logE("loginFailed:" + mConnectionBean.data.toString(), "login", 10000);
                    // Any loginFailed event is fatal: the dialog's only button closes the app.
                    showNetFailDialog("谷歌賬號登錄失敗，請重啟或者聯繫客服！錯誤碼104");
                } else if ("showConversation".equals(mConnectionBean.event)) {
                    ConsoleLogUtil.logI("调用到客服", "normal", 10000);
                    try {
                        // The raw message is parsed again with org.json; a missing data object
                        // throws, and the exception is only printed.
                        JSONObject jsonObj = new JSONObject(message);
                        JSONObject data = jsonObj.getJSONObject("data");
                        if (data != null) {
                            String dataStr = "";
                            try {
                                // data is turned into a JSON string literal by Gson and then
                                // URL-encoded as UTF-8 before being sent as the data query
                                // parameter.
                                dataStr = URLEncoder.encode(new Gson().toJson(data.toString()), "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            String url = "https://service.example/customer/to/page?data=" + dataStr;

                            ConversationActivity.open(MainActivity.this, url);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if ("accountCreate".equals(mConnectionBean.event)) {
                    //注册
                    if (mAdjustUtil != null) {
                        mAdjustUtil.register();
                    }
                } else if ("roleCreate".equals(mConnectionBean.event)) {
                    //创建角色
                    if (mAdjustUtil != null) {
                        mAdjustUtil.createRole();
                    }
                } else if ("roleLogin".equals(mConnectionBean.event)) {
                    //角色登录，不做处理
                } else if ("sdk2Adjust".equals(mConnectionBean.event)) {
                    if (mAdjustUtil != null) {
                        ConsoleLogUtil.logI("测试调用Adjust的方法：" + mConnectionBean.data.toString());
                        mAdjustUtil.sdk2Adjust(mConnectionBean.data.toString());
                    }
                } else if ("tagModule".equals(mConnectionBean.event)) {
                    // Messages without data leave the previous tag in place.
                    if (mConnectionBean.data == null) {
                        return;
                    }
                    //作为JS错误日志上传的tag模块名
                    mTagModuleBean = mGson.fromJson(mConnectionBean.data.toString(), TagModuleBean.class);
                } else if ("tagLayerList".equals(mConnectionBean.event)) {
                    if (mConnectionBean.data == null) {
                        return;
                    }
                    //作为JS错误日志上传的tag层级列表
                    mTagLayerBean = mGson.fromJson(mConnectionBean.data.toString(), TagLayerBean.class);
                } else if ("modoQueryAppAgreement".equals(mConnectionBean.event)) {
                    // Replies with status 1 when consent is stored and -1 otherwise, with the
                    // policy_check string as title.
                    SPUtil spUtil = SPUtil.getInstance(MainActivity.this);
                    boolean isAgreePolicy = spUtil.getBoolean("isAgreePolicy");
                    if (isAgreePolicy) {
                        //已经同意过协议了
                        modoQueryCallback(mConnectionBean, "1", getResources().getString(R.string.policy_check));
                    } else {
                        modoQueryCallback(mConnectionBean, "-1", getResources().getString(R.string.policy_check));
                    }
                } else if ("modoShowAppAgreement".equals(mConnectionBean.event)) {
                    // Without a policy config no reply is sent.
                    if (mInitBean.agreementConfig == null) {
                        return;
                    }
                    //显示协议
                    PolicyActivity.open(getApplicationContext(), mInitBean.agreementConfig.privacy, mInitBean.agreementConfig.protocol, new PolicyActivity.PolicyCallBack() {
                        @Override
                        public void comfirm(boolean isAgreePolicy) {
                            //同意了
                            modoShowCallback(mConnectionBean, "1");
                        }

                        @Override
                        public void cancel(boolean isAgreePolicy) {
                            //拒绝了
                            modoShowCallback(mConnectionBean, "-1");
                        }
                    });
                } else if ("modoAgreeAppAgreement".equals(mConnectionBean.event)) {
                    //格式：{"data":{"agree":1},"event":"modoAgreeAppAgreement"}
                    Type typeConnectionBean =
                            new TypeToken<ConnectionBean<AgreeBean>>() {
                            }.getType();
                    // The raw message is parsed again with a typed token, so data arrives as an
                    // AgreeBean rather than in Gson's untyped form.
                    ConnectionBean<AgreeBean> connectionBean =
                            mGson.fromJson(message, typeConnectionBean);
                    AgreeBean agreeBean = connectionBean.data;
                    // agree 1 stores consent, agree 0 stores refusal, and any other value leaves
                    // the setting as it was; the reply, status 1, is sent whenever data is
                    // present.
                    if (agreeBean != null && agreeBean.getAgree() == 1) {
                        //同意了
                        SPUtil spUtil = SPUtil.getInstance(MainActivity.this);
                        spUtil.putBoolean("isAgreePolicy", true);
                    } else if (agreeBean != null && agreeBean.getAgree() == 0) {
                        //拒绝
                        SPUtil spUtil = SPUtil.getInstance(MainActivity.this);
                        spUtil.putBoolean("isAgreePolicy", false);

                    }
                    if (agreeBean != null) {
                        // The reply uses the shared untyped bean, not the typed copy, so its data
                        // is replaced by the status map.
                        modoAgreeCallback(mConnectionBean, "1");
                    }
                } else if (TextUtils.equals("modoScore", mConnectionBean.event)) {
                    // Status 1 is sent right after ScoreActivity opens, without waiting for what
                    // happens there.
                    ScoreActivity.open(MainActivity.this);
                    modoScoreCallback(mConnectionBean, "1");
                } else if ("sdk2Firebase".equals(mConnectionBean.event)) {
                    Type typeConnectionBean =
                            new TypeToken<ConnectionBean<FirebaseBean>>() {
                            }.getType();
                    ConnectionBean<FirebaseBean> connectionBean =
                            mGson.fromJson(message, typeConnectionBean);
                    FirebaseBean firebaseBean = connectionBean.data;
                    sdk2Firebase(firebaseBean);

                } else if ("setClipboardData".equals(mConnectionBean.event)) {
                    Type typeConnectionBean =
                            new TypeToken<ConnectionBean<CopyContent>>() {
                            }.getType();
                    ConnectionBean<CopyContent> connectionBean =
                            mGson.fromJson(message, typeConnectionBean);
                    CopyContent copyContent = connectionBean.data;

                    // The reply with status 1 is sent only when there is content to copy;
                    // otherwise the game gets no answer.
                    if (copyContent != null && copyContent.content != null) {
                        ClipboardManager manager = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        manager.setText(copyContent.content);
                        Map<String, Object> dataMap = new HashMap<>();
                        dataMap.put("status", 1);
                        mConnectionBean.data = dataMap;
                        N2J(mConnectionBean);
                    }
                } else {
                    // Unknown events are echoed back with err naming the event.
                    mConnectionBean.err = "调用方法不存在，方法名：" + mConnectionBean.event;
                    N2J(mConnectionBean);
                    ConsoleLogUtil.logE("调用方法不存在，方法名：" + mConnectionBean.event, "normal", 10000);
                }
            }

        });

        nativeAndroid.setExternalInterface("LOG", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                try {
                    // Both the parse and the log line are inside the try, so a malformed message
                    // only produces an error log.
                    LogBean logBean = mGson.fromJson(message, LogBean.class);
                    message = logBean.logLvl + "：" + message;
                    ConsoleLogUtil.logI("H5日志输出：" + logBean.logLvl + ":" + logBean.text, "normal", 10001);
                    Log.e(TAG, message);
                } catch (Exception e) {
                    ConsoleLogUtil.logE("服务器打印log发生错误", "normal", 10000);
                }
            }
        });
    }

    /**
     * Logs a Firebase Analytics event only when evenCode is non-empty and platform is exactly
     * Android.
     */
    private void sdk2Firebase(FirebaseBean firebaseBean) {
        if (!TextUtils.isEmpty(firebaseBean.evenCode)) {
            if ("Android".equals(firebaseBean.platform)) {
                // A JSON object in param arrives as Gson's LinkedTreeMap; anything else logs the
                // event without parameters.
                if (firebaseBean.param instanceof LinkedTreeMap) {
                    Bundle params = new Bundle();
                    for (Object key : ((LinkedTreeMap) firebaseBean.param).keySet()) {
                        if (key instanceof String) {
                            Object meg = ((LinkedTreeMap) firebaseBean.param).get(key);
                            // Only String, Integer, Double and Boolean values are copied. Gson
                            // reads JSON numbers in an untyped field as Double, so numbers
                            // normally take the putDouble branch; nested objects, arrays and nulls
                            // are dropped.
                            if (meg instanceof String) {
                                params.putString((String) key, (String) meg);
                            } else if (meg instanceof Integer) {
                                params.putInt((String) key, (Integer) meg);
                            } else if (meg instanceof Double) {
                                params.putDouble((String) key, (Double) meg);
                            } else if (meg instanceof Boolean) {
                                params.putBoolean((String) key, (Boolean) meg);
                            }
                        }
                    }
                    FirebaseAnalytics.getInstance(getApplicationContext()).logEvent(firebaseBean.evenCode, params);
                    Log.d("egret", "firebase" + firebaseBean.evenCode);
                } else {
                    FirebaseAnalytics.getInstance(getApplicationContext()).logEvent(firebaseBean.evenCode, null);
                    Log.d("egret", "firebase" + firebaseBean.evenCode);
                }
            }
        }
    }

    /**
     * Replaces data on the given bean with status and title and sends it back under the same event
     * name.
     */
    public void modoQueryCallback(ConnectionBean connectionBean, String status, String title) {
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("status", status);
        dataMap.put("title", title);
        connectionBean.data = dataMap;
        N2J(connectionBean);
    }

    /**
     * Sends back the given bean with data replaced by a status map, for the policy screen's
     * result.
     */
    public void modoShowCallback(ConnectionBean connectionBean, String status) {
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("status", status);

        connectionBean.data = dataMap;
        N2J(connectionBean);
    }

    /**
     * Same shape as modoShowCallback, used to confirm a consent change.
     */
    public void modoAgreeCallback(ConnectionBean connectionBean, String status) {
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("status", status);

        connectionBean.data = dataMap;
        N2J(connectionBean);
    }

    /**
     * Gson serializes the device-info bean as a nested object under equipmentInfo.
     */
    public void modoDoJsReadyCallback(ConnectionBean connectionBean, List<String> functionParameters, ModoEquipmentInfoBean modoEquipmentInfo) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("functionParameters", functionParameters);
        dataMap.put("equipmentInfo", modoEquipmentInfo);
        connectionBean.data = dataMap;
        N2J(connectionBean);

    }

    /**
     * Status is always sent as a string here, though the map type allows other values.
     */
    public void modoScoreCallback(ConnectionBean connectionBean, String status) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("status", status);
        connectionBean.data = dataMap;
        N2J(connectionBean);
    }

    /**
     * google 登录系列方法
     *
     * @param callback
     */
    private void googleOAuth(GoogleOAuthUtil.LoginCallback callback) {
        // The helper is built once from the config's OAuth settings and the first callback; later
        // calls only call start again, so their callback argument is not passed on.
        if (mGoogleOAuthUtil == null) {
            mGoogleOAuthUtil = new GoogleOAuthUtil(this, mInitBean.oAuth.googleOAuthClientId, mInitBean.oAuth.isUseClientId, callback);
            mGoogleOAuthUtil.create();
        }
        mGoogleOAuthUtil.start();
    }


    /**
     * Receives Messages posted through EventBus on the main thread; codes 3, 4 and 5 here are not
     * mHandler's codes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvenMainThread(Message msg) {
        switch (msg.what) {
            case 3:
                //支付成功，通知JS
                ConnectionBean<PurchaseBean> connectionBean = new ConnectionBean<>();
                PurchaseBean purchaseBean = (PurchaseBean) msg.obj;
                // Success is sent as a new notifyPay event carrying the purchase, the Google ad id
                // and status success.
                purchaseBean.adid = MyApplication.getGoogleAdId();
                purchaseBean.status = "success";
                connectionBean.data = purchaseBean;
                connectionBean.event = "notifyPay";
                ConsoleLogUtil.logI("调用到notifyPay", "pay", 2);
                N2J(connectionBean);
                break;
            case 4:
                finish();
                System.exit(0);
                break;
            // Failure reuses the stored pay message, so it depends on an earlier pay event having
            // set mPayConnectionBean.
            case 5:
                //支付失败，通知JS
                PurchaseBean purchaseBean1 = new PurchaseBean();
                purchaseBean1.status = "fail";
                mPayConnectionBean.data = purchaseBean1;
                N2J(mPayConnectionBean);
                ConsoleLogUtil.logE("支付失败，给SDK回调了:" + mGson.toJson(mPayConnectionBean), "pay", -4);
                break;
        }
    }


    /**
     * Serializes the bean with Gson and calls the game's N2J function; before initEgret the
     * message is dropped.
     */
    private void N2J(ConnectionBean connectionBean) {
        if (nativeAndroid != null) {
            nativeAndroid.callExternalInterface("N2J", mGson.toJson(connectionBean));
        }
    }

    /**
     * Below Android 6.0, init runs at once without asking.
     */
    private void permissionCheck() {
        //6.0及以上才检测权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final String[] needPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.POST_NOTIFICATIONS};
            // When all four permissions are already granted, init runs directly; otherwise each
            // per-permission result counts once, and init runs when the count reaches four.
            if (checkPermission(needPermissions)) {
                init();
            } else {

                ConsoleLogUtil.logI("验证授权：checkPermission");
                setPremissionsCallback(new PremissionsCallback() {
                    @Override
                    public void premissionSuccess(String permisson) {
                        requestPermissionCount++;
                        ConsoleLogUtil.logI("授权成功：" + permisson + ",requestPermissionCount:" + requestPermissionCount + ",needPermissionsLength:" + needPermissions.length);
                        // The storage flag follows whichever storage result arrives last.
                        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permisson) || Manifest.permission.READ_EXTERNAL_STORAGE.equals(permisson)) {
                            isHaveWriteExtPermisson = true;
                        }
                        // Example: three grants and one denial make four results, and init runs on
                        // the fourth.
                        if (requestPermissionCount >= needPermissions.length) {
                            init();
                        }
                    }

                    @Override
                    public void premissionFailed(String permisson) {
                        requestPermissionCount++;
                        ConsoleLogUtil.logI("授权失败：" + permisson + ",requestPermissionCount:" + requestPermissionCount + ",needPermissionsLength:" + needPermissions.length);
                        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permisson) || Manifest.permission.READ_EXTERNAL_STORAGE.equals(permisson)) {
                            isHaveWriteExtPermisson = false;
                        }
                        if (requestPermissionCount >= needPermissions.length) {
                            init();
                        }
                    }
                });
                requestPermissions("读取手机存储权限", needPermissions);
            }
        } else {
            init();
        }
    }

    /**
     * Counts permission results for both callbacks; this class does not reset it.
     */
    int requestPermissionCount;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Only the sign-in request code is handled, and only once the OAuth helper exists.
        if (requestCode == GoogleOAuthUtil.RC_SIGN_IN && mGoogleOAuthUtil != null) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            mGoogleOAuthUtil.handleSignInResult(task);
            return;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses are consumed, and repeats from holding the key are ignored; a second press
        // within 2000 ms stops the engine and exits the process.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (!isExit) {
                isExit = true;
                ToastUtil.showMsg(getApplicationContext(), "再按一次退出程序");
                // FINISH_APP ends the window by clearing isExit after 2 * 1000 ms.
                mHandler.sendEmptyMessageDelayed(FINISH_APP, 2 * DELAY_TIME_STEP);
            } else {
                if (nativeAndroid != null) {
                    nativeAndroid.exitGame();
                }
                mHandler.removeMessages(FINISH_APP);
                finish();
                System.exit(0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here releases EventBus's reference to this activity.
        EventBus.getDefault().unregister(this);
        if (mMemoryThread != null) {
            mMemoryThread.interrupt();
        }
        if (mGooglePayUtil != null) {
            mGooglePayUtil.destroy();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Full screen is reapplied on every gain of focus.
        super.onWindowFocusChanged(hasFocus);
        //获得焦点时重新设置全屏
        if (hasFocus)
            hideNavigationBar();
    }

    private void hideNavigationBar() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION //隐藏导航栏
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                // 全屏
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // 沉浸式
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // 监听系统栏变化，如果显示出来了就再隐藏
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // When the system shows the bars, the FULLSCREEN bit in visibility is clear, so
                // the flags are set again.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION //隐藏导航栏
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            }
        });
    }

    private void showConversation(String userId, String userName, String extra) {

    }
}
