package com.solvovex;

import android.app.Activity;
import android.widget.Toast;

/**
 * Base of the app's activities: what its subclasses use.
 */
public class BaseActivity extends Activity {

    public void toastStr(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }
}
