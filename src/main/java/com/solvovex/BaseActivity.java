package com.solvovex;

import android.app.Activity;
import android.widget.Toast;

/**
 * Stand-in: base of the app's activities (only what its callers use).
 */
public class BaseActivity extends Activity {

    public void toastStr(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }
}
