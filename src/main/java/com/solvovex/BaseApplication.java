/*
 * Wipes the app's caches, databases, shared preferences and files the first time it starts, and
 * again on any later start while the "onepointthree" flag is not "1". It also keeps the
 * application context in a static field so other code can reach it.
 */
package com.solvovex;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.solvovex.sixxcx.Util.DataCleanManager;

public class BaseApplication extends Application {
    public static Context mContext;
    public static int cameraStyle=-1;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored in a static so code without its own Context can use the application context,
        // which lives as long as the process.
        mContext = getApplicationContext();
        //清空数据
        if(!"1".equals(getSharedPreferences("darewayconfig",Context.MODE_PRIVATE).getString("onepointthree",""))){
            cleanAllData();
        }
    }

    /**
     * 清空所有数据
     */
    private void cleanAllData(){
        DataCleanManager.cleanInternalCache(this);
        DataCleanManager.cleanExternalCache(this);
        DataCleanManager.cleanDatabases(this);
        DataCleanManager.cleanSharedPreference(this);
        DataCleanManager.cleanFiles(this);
        // The flag is written only after cleanSharedPreference has run, so the wipe cannot erase
        // it and later starts skip the cleanup.
        SharedPreferences prefs=getSharedPreferences("darewayconfig",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();
        editor.putString("onepointthree","1");
        editor.apply();
    }
}
