/*
 * Shows the activity_success layout and has no other behavior.
 */
package com.solvovex.rsmc;

import android.app.Activity;
import android.os.Bundle;

public class SuccessActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success);
    }
}
