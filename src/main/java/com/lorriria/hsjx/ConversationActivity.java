/*
 * Customer-service page that reuses WebviewActivity's loading; open differs only by targeting this
 * subclass with the inherited URL key.
 */
package com.lorriria.hsjx;

import android.app.Activity;
import android.content.Intent;

/**
 * 客服页面，和普通网页一样打开
 */
public class ConversationActivity extends WebviewActivity {

    public static void open(Activity activity, String url) {
        Intent intent = new Intent(activity, ConversationActivity.class);
        intent.putExtra(URL, url);
        activity.startActivity(intent);
    }
}
