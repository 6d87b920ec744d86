/*
 * Shows the text from the intent extra "message" in the info TextView of activity_info, so whoever
 * starts it must put that extra.
 */
package com.solvovex.rsmc;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * 显示轮询到的消息
 */
public class InfoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        TextView info = findViewById(R.id.info);
        info.setText(getIntent().getStringExtra("message"));
    }
}
