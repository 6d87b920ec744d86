/*
 * Drives FacePoseDemoActivity under Robolectric by pushing generated NV21 frames through the
 * shadow camera's preview callback. setUp fakes an upright orientation sensor and feeds three
 * frontal face frames, which start the liveness check. It then advances time until the view's
 * motioned flag is set. Each test then sends frames or closes the activity, and checks which
 * screen follows, the toast, or the detection thread.
 */
package com.solvovex.rsmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.gardanex.views.HWFaceDetectShowView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Liveness screen driven by generated preview frames (see stubs/faceengine/hwface.c for the input convention). */
@RunWith(RobolectricTestRunner.class)
public class FacePoseDemoActivityTest {
    /**
     * Frames are built at this size, so it must equal the size the activity gives the view.
     */
    private static final int W = 640, H = 480;
    private ActivityController<FacePoseDemoActivity> controller;
    private FacePoseDemoActivity activity;
    private Camera camera;

    @Before
    public void setUp() {
        // Lets MediaPlayer accept any data source under Robolectric without real media files.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSm = shadowOf(sm);
        // Registers an orientation sensor, so the activity can subscribe to it and receive the
        // faked readings.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowSm.addSensor(orientation);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FacePoseDemoActivity.class)
                .putExtra("movements", "8").putExtra("posNumber", "1");
        // setup runs create, start and resume, which opens the camera.
        controller = Robolectric.buildActivity(FacePoseDemoActivity.class, intent).setup();
        activity = controller.get();
        // Idles every looper, not only the main one, so work posted to background handlers runs as
        // well.
        idleAll();
        HWFaceDetectShowView view = activity.findViewById(R.id.surface_view);
        // Read by reflection, because the view keeps the opened camera in a private field.
        camera = ReflectionHelpers.getField(view, "camera");
        // phone upright
        shadowSm.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(orientation).setValues(new float[]{0, -90, 0}).build());

        // a steady frontal face starts the liveness check, then the user gets ~2 s to act
        for (int i = 0; i < 3; i++)
            shadowOf(camera).invokePreviewCallback(frame(true, true));
        // Delivers the view's callbacks that were queued by the three frames.
        idleAll();
        // Advances the main looper's clock by 3 seconds, so delayed posts in that window run.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The view now waits for the requested action on each frame.
        assertTrue(view.motioned);
    }

    @Test
    public void blinkSucceedsWithFacePicture() {
        // An eyes-open frame followed by an eyes-closed one is the blink.
        shadowOf(camera).invokePreviewCallback(frame(true, true));
        shadowOf(camera).invokePreviewCallback(frame(true, false));
        idleAll();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowFacePictureActivity.class.getName(), next.getComponent().getClassName());
        // The path extra must name a JPEG that decodes. Its width of 640 shows the frame was saved
        // unrotated.
        Bitmap picture = BitmapFactory.decodeFile(next.getStringExtra("path"));
        assertNotNull(picture);
        assertEquals(W, picture.getWidth());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lostFaceFails() {
        // A frame with no face during liveness; the test expects a failure toast, no next screen,
        // and the activity finishing.
        shadowOf(camera).invokePreviewCallback(frame(false, false));
        idleAll();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("检测失败", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingEndsDetectThread() throws Exception {
        // Taken before destroy, so the same thread object can be joined afterwards.
        Thread detect = ReflectionHelpers.getField(activity, "detectThread");
        controller.pause().stop().destroy();
        // Waits at most 2 seconds for the thread to exit after destroy.
        detect.join(2000);
        assertFalse(detect.isAlive());
    }

    /**
     * Runs every pending task on each looper Robolectric knows of.
     */
    private static void idleAll() {
        for (Looper looper : ShadowLooper.getAllLoopers())
            shadowOf(looper).idle();
    }

    /** NV21 frame: grey background, a bright face with dark eyes when eyesOpen. */
    private static byte[] frame(boolean face, boolean eyesOpen) {
        // 640*480*3/2 = 460800 bytes. The fill value 128 gives mid-grey luma and neutral chroma,
        // whose offsets are zero in the YUV conversion.
        byte[] data = new byte[W * H * 3 / 2];
        Arrays.fill(data, (byte) 128);
        if (face) {
            // The face is a bright rectangle spanning x 220..420 and y 120..360.
            fill(data, 220, 120, 420, 360, 230);
            if (eyesOpen) {
                // Two dark 40x20 boxes inside the face, with centers 80 pixels apart.
                fill(data, 260, 196, 300, 216, 20);
                fill(data, 340, 196, 380, 216, 20);
            }
        }
        return data;
    }

    private static void fill(byte[] data, int left, int top, int right, int bottom, int luma) {
        // Rows run from top up to but excluding bottom, and columns from left up to but excluding
        // right. Only the Y plane is written, since every y stays below H.
        for (int y = top; y < bottom; y++)
            Arrays.fill(data, y * W + left, y * W + right, (byte) luma);
    }
}
