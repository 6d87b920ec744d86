/*
 * Shows the activity_fail_time_limit layout and has no other behavior.
 */
package com.solvovex.rsmc;

import android.app.Activity;
import android.os.Bundle;

public class FailTimeLimitActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fail_time_limit);
    }
}
