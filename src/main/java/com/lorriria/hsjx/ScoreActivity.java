/*
 * Rating prompt. One button opens the game's store page through an ACTION_VIEW intent and then
 * closes the prompt; the other button only closes it. It keeps no state and reports nothing back
 * to the activity that opened it.
 */
package com.lorriria.hsjx;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

/**
 * 请玩家去 Google Play 给游戏评分
 */
public class ScoreActivity extends Activity {

    private static final String GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=com.lorriria.hsjx";

    public static void open(Activity activity) {
        activity.startActivity(new Intent(activity, ScoreActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score);
        findViewById(R.id.btn_score_go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store app or a browser handles the view intent; finish runs right after, so
                // returning from the store does not show the prompt again.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_URL)));
                finish();
            }
        });
        findViewById(R.id.btn_score_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
