/*
 * Tests ShowFacePictureActivity's upload against the stub portal. setUp writes a 48x64 JPEG into
 * the app's files directory and points PubInfo.URL at the server. upload inserts a fresh userinfo
 * row for the given identity, launches the screen with the picture path, presses upload, waits for
 * the screen to finish and returns the class of the screen it opened. The calls in the first test
 * must run in order, because the outcome for a repeated unknown identity changes after its third
 * failure.
 */
package com.solvovex.rsmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.solvovex.sixxcx.Util.PubInfo;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShowFacePictureActivityTest {
    private StubServer server;
    private String path;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        PubInfo.URL = server.url();
        // Robolectric gives the application a real files directory, so the JPEG exists on disk for
        // the activity to read.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "face.jpg");
        Bitmap face = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.rgb(210, 160, 130));
        try (FileOutputStream out = new FileOutputStream(file)) {
            face.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        path = file.getPath();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String upload(String sfzhm) throws Exception {
        // The logontime suffix grows with System.nanoTime on every call, so each inserted row
        // carries a distinct, later value.
        new MyDatabaseHelper(RuntimeEnvironment.getApplication(), "sixxcx.db3", 1).getWritableDatabase()
                .execSQL("insert into userinfo(username,password,zddlbz,logontime) values(?,?,?,?)",
                        new String[] { sfzhm, "", "0", "2026-12-16 0" + System.nanoTime() });
        ShowFacePictureActivity activity = Robolectric.buildActivity(ShowFacePictureActivity.class,
                new Intent().putExtra("path", path)).setup().get();
        activity.findViewById(R.id.pic_upload).performClick();
        // The upload finishes off the main thread; idling afterwards delivers the started activity
        // before it is read.
        MainActivityTest.waitFor(() -> activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void uploadLeadsToSuccessFailureOrTimeLimit() throws Exception {
        server.portal.addPerson("320102199001011234");
        assertEquals(SuccessActivity.class.getName(), upload("320102199001011234"));
        for (int i = 0; i < 3; i++) {
            // Three uploads for an identity the portal does not know each lead to FailActivity;
            // the fourth leads to FailTimeLimitActivity.
            assertEquals(FailActivity.class.getName(), upload("110101198001010010"));
        }
        assertEquals(FailTimeLimitActivity.class.getName(), upload("110101198001010010"));
    }

    @Test
    public void uploadWithoutPictureSaysSoInsteadOfCrashing() {
        // Without a "path" extra the upload must show the save-failure toast and keep the screen
        // open.
        ShowFacePictureActivity activity = Robolectric.buildActivity(ShowFacePictureActivity.class).setup().get();
        activity.findViewById(R.id.pic_upload).performClick();
        assertEquals("图片保存失败!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
