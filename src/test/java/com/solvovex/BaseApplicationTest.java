/*
 * A Robolectric test of BaseApplication start-up. When the "onepointthree" flag in the
 * "darewayconfig" preferences is absent, onCreate must delete leftover data in the database,
 * shared_prefs, cache and files areas. It must also set the flag, so that a second onCreate leaves
 * new data in place.
 */
package com.solvovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solvovex.rsmc.MyDatabaseHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    /**
     * Creates one item in each area: the sixxcx.db3 database, an "old" preferences file, and empty
     * files in the cache and files directories. It returns their paths.
     */
    private File[] leaveData(Context app) throws Exception {
        MyDatabaseHelper helper = new MyDatabaseHelper(app, "sixxcx.db3", 1);
        helper.getWritableDatabase();
        helper.close();
        // commit writes synchronously, so old.xml exists before the existence checks.
        app.getSharedPreferences("old", 0).edit().putString("k", "v").commit();
        File cache = new File(app.getCacheDir(), "page.tmp");
        File file = new File(app.getFilesDir(), "old.txt");
        assertTrue(cache.createNewFile() && file.createNewFile());
        return new File[] { cache, file, app.getDatabasePath("sixxcx.db3"),
                new File(app.getFilesDir().getParentFile(), "shared_prefs/old.xml") };
    }

    @Test
    public void firstStartEmptiesOldDataOnce() throws Exception {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        // Robolectric already ran onCreate when it built the application, so the flag is "1" on
        // entry.
        assertEquals("1", app.getSharedPreferences("darewayconfig", 0).getString("onepointthree", ""));
        // Clearing the flag makes the next onCreate behave like a first start.
        app.getSharedPreferences("darewayconfig", 0).edit().clear().commit();
        File[] data = leaveData(app);
        for (File f : data) {
            assertTrue(f.getPath(), f.exists());
        }
        // Calling onCreate directly reruns the start-up logic on the same application object.
        app.onCreate();
        for (File f : data) {
            assertFalse(f.getPath(), f.exists());
        }

        // The previous onCreate set the flag again, so this run must keep every item.
        data = leaveData(app);
        app.onCreate();
        for (File f : data) {
            assertTrue(f.getPath(), f.exists());
        }
    }
}
