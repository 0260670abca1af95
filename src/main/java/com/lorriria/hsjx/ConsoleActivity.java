/*
 * Debug screen that, for the log type (also the default), joins every line kept by ConsoleLogUtil
 * as level, a full-width colon, and text into one scrollable TextView built in code. The list is
 * read once in onCreate, so lines added later show only after the screen is reopened.
 */
package com.lorriria.hsjx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorriria.hsjx.util.ConsoleLogUtil;
import com.lorriria.hsjx.util.LogBean;

/**
 * 调试控制台
 */
public class ConsoleActivity extends Activity {

    private static final String TYPE = "type";
    /**
     * 日志列表
     */
    private static final int TYPE_LOG = 1;

    public static void open(Activity activity, int type) {
        Intent intent = new Intent(activity, ConsoleActivity.class);
        intent.putExtra(TYPE, type);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView logTv = new TextView(this);
        // A missing extra falls back to TYPE_LOG; any other type leaves the text view empty inside
        // the scroll view.
        if (getIntent().getIntExtra(TYPE, TYPE_LOG) == TYPE_LOG) {
            StringBuilder builder = new StringBuilder();
            for (LogBean logBean : ConsoleLogUtil.getLogList()) {
                builder.append(logBean.logLvl).append("：").append(logBean.text).append("\n");
            }
            logTv.setText(builder.toString());
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(logTv);
        setContentView(scrollView);
    }
}
