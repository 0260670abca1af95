/*
 * Full-screen web page. open puts a URL in the Intent. onCreate builds a WebView in code, enables
 * JavaScript and DOM storage, and loads that URL. Subclasses such as ConversationActivity reuse
 * the screen by passing their URL under the same key.
 */
package com.lorriria.hsjx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 打开网页
 */
public class WebviewActivity extends Activity {

    /**
     * Protected so subclass open methods write the same extra key that onCreate reads.
     */
    protected static final String URL = "url";

    public static void open(Activity activity, String url) {
        Intent intent = new Intent(activity, WebviewActivity.class);
        intent.putExtra(URL, url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // DOM storage lets pages use localStorage and sessionStorage, which stay off in a WebView
        // unless enabled.
        settings.setDomStorageEnabled(true);
        //在本页面内打开链接
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(URL));
    }
}
