/*
 * Consent screen for the user agreement and the privacy policy. open stores the caller's callback
 * in a static field and passes both page URLs through the Intent. The two text links show those
 * pages in WebviewActivity. Agreeing writes isAgreePolicy = true to SPUtil preferences, finishes
 * and calls comfirm(true); disagreeing writes nothing, finishes and calls cancel(false). Because
 * the callback is static, a second open replaces the first caller's callback, and nothing here
 * clears it after use.
 */
package com.lorriria.hsjx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorriria.hsjx.util.SPUtil;

/**
 * 用户协议与隐私政策：同意后记录 isAgreePolicy，不同意交给调用方处理
 */
public class PolicyActivity extends Activity {

    private static final String PRIVACY = "privacy";
    private static final String PROTOCOL = "protocol";

    /**
     * 回调不能放进 Intent，只保留最后一次 open 的
     */
    private static PolicyCallBack sPolicyCallBack;

    public static void open(Context context, String privacy, String protocol, PolicyCallBack policyCallBack) {
        sPolicyCallBack = policyCallBack;
        Intent intent = new Intent(context, PolicyActivity.class);
        intent.putExtra(PRIVACY, privacy);
        intent.putExtra(PROTOCOL, protocol);
        // Starting an activity from a non-Activity context such as the Application requires
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        // Either extra is null if the caller passed null; it is handed to WebviewActivity
        // unchanged.
        final String privacy = getIntent().getStringExtra(PRIVACY);
        final String protocol = getIntent().getStringExtra(PROTOCOL);

        findViewById(R.id.tv_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebviewActivity.open(PolicyActivity.this, privacy);
            }
        });
        findViewById(R.id.tv_protocol).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebviewActivity.open(PolicyActivity.this, protocol);
            }
        });
        findViewById(R.id.btn_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is written before the callback runs, so a callback that reads
                // isAgreePolicy already sees true.
                SPUtil.getInstance(getApplicationContext()).putBoolean("isAgreePolicy", true);
                finish();
                if (sPolicyCallBack != null) {
                    sPolicyCallBack.comfirm(true);
                }
            }
        });
        findViewById(R.id.btn_disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                if (sPolicyCallBack != null) {
                    sPolicyCallBack.cancel(false);
                }
            }
        });
    }

    public interface PolicyCallBack {
        void comfirm(boolean isAgreePolicy);

        void cancel(boolean isAgreePolicy);
    }
}
