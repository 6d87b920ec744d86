/*
 * Robolectric tests that drive MainActivity against a local StubServer. Each test starts the
 * server, points the static PubInfo.URL and PubInfo.ESB_ADDRESS at it, launches the activity, and
 * then acts mostly through the JsObject bridge that the activity registers on its WebView as
 * "androidInt". Results are read back from the WebView's last loaded URL, toasts, dialogs, started
 * intents and posted notifications. Work that finishes off the main thread is awaited with
 * waitFor, which polls while draining the main looper. The PubInfo fields are static, so
 * startServer must have run before launch builds the activity.
 */
package com.solvovex.rsmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solvovex.sixxcx.PollingUtil.Installation;
import com.solvovex.sixxcx.PollingUtil.PollingService;
import com.solvovex.sixxcx.Util.PubInfo;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Fixed 18-character login name, registered with the stub portal through addPerson and
     * addMessage in the tests that need a known user.
     */
    private static final String SFZHM = "320102199001011234";
    private StubServer server;
    private MainActivity activity;
    private JsObject bridge;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, so test runs do not collide; url() then
        // reports the address actually bound.
        server = StubServer.start(0);
        PubInfo.URL = server.url();
        PubInfo.ESB_ADDRESS = server.url();
    }

    @After
    public void stopServer() {
        // Stopping after every test releases the port and the server's state, so each test starts
        // from an empty portal.
        server.stop();
    }

    private MainActivity launch() {
        // setup() runs the create/start/resume lifecycle; the looper must then be idled so tasks
        // the activity posted, such as the first page load, run before the bridge is read.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The bridge is taken from the WebView's registered JavaScript interfaces, so the tests
        // call exactly the object the page would call.
        bridge = (JsObject) webView().getJavascriptInterface("androidInt");
        return activity;
    }

    private ShadowWebView webView() {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    /**
     * Polls at most 250 times with 20 ms sleeps, roughly 5 seconds, idling the main looper each
     * round so results posted from background threads get delivered; the final assert fails the
     * test if the condition never became true. Other test classes reuse this helper.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void launchLoadsPortalPageWithBridge() {
        launch();
        assertEquals(server.url() + "/mhso/welcome.jsp", webView().getLastLoadedUrl());
        assertTrue(bridge instanceof JsObject);
        String uuid = bridge.getUuid();
        // 36 is the length of a UUID in its hyphenated text form (8-4-4-4-12 hex digits plus four
        // hyphens), and it must match the id Installation stores for this app.
        assertEquals(36, uuid.length());
        assertEquals(uuid, Installation.id(activity));
    }

    @Test
    public void bridgeRemembersLogin() {
        launch();
        // With both flags "1" the password is remembered: queryLogonInfo joins name and password
        // with "-;-", and initLogon later passes the third argument '1' to doLogon.
        bridge.updateLog(SFZHM, "pw1", "1", "1");
        assertEquals(SFZHM + "-;-pw1", bridge.queryLogonInfo());
        bridge.initLogon();
        // initLogon posts the JavaScript load to the main thread, so the looper is idled before
        // the URL is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:doLogon('" + SFZHM + "','pw1','1')", webView().getLastLoadedUrl());

        // After cancle, name and password stay remembered but the third doLogon argument drops
        // from '1' to '0'.
        bridge.cancle();
        bridge.initLogon();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:doLogon('" + SFZHM + "','pw1','0')", webView().getLastLoadedUrl());

        // With both flags "0" the password part comes back empty, giving "user2-;-".
        bridge.updateLog("user2", "pw2", "0", "0");
        assertEquals("user2-;-", bridge.queryLogonInfo());
    }

    @Test
    public void backKeyGoesBackInPageOrAsksTwiceToExit() {
        launch();
        // A path length above zero turns the back key into a goBack() call in the page instead of
        // leaving the activity.
        bridge.setPathLength("2");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:goBack()", webView().getLastLoadedUrl());

        bridge.setPathLength("0");
        // At path length 0 the first back press only shows the toast and sets isExit; a second
        // press within waitTime would exit.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isExit);
        // idleFor advances the looper clock by waitTime, so the delayed reset of isExit runs
        // without a real sleep.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(activity.waitTime));
        assertFalse(activity.isExit);
        // other keys, such as volume, are left to the system
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void pageTurnsOffCacheFromBridgeThread() throws Exception {
        launch();
        // closeCache is called from a separate thread, as a page call through the bridge would be;
        // join makes sure the call has returned before the checks.
        Thread bridgeThread = new Thread(bridge::closeCache);
        bridgeThread.start();
        bridgeThread.join();
        WebSettings settings = ((WebView) activity.findViewById(R.id.webView)).getSettings();
        // the WebView is touched on its own (main) thread only, never on the bridge thread
        assertNotEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        // The cache mode changes only once the main looper runs the task the bridge posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
    }

    /**
     * ProgressDialog is a subclass of AlertDialog, so it is excluded explicitly; the first other
     * AlertDialog shown is taken as the update offer, or null when none was shown.
     */
    private AlertDialog updateDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void versionCheckOffersOnlyNewerVersion() {
        launch();
        // The stub portal's default version is not newer than the app, so no dialog appears.
        assertEquals(null, updateDialog());

        // Raising the portal version and launching again must produce the offer; its positive
        // button opens the APK URL with ACTION_VIEW.
        server.portal.setVersion(2, "2.0");
        launch();
        AlertDialog dialog = updateDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(server.url() + "/mhso/rsmc-2.0.apk", download.getDataString());
    }

    @Test
    public void scannedQrCodeIsHandedToPage() throws Exception {
        launch();
        // QRCode starts the scanner for a result with request code 0; the test then runs
        // CaptureActivity itself from that intent.
        bridge.QRCode();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0, scan.requestCode);
        ActivityController<CaptureActivity> capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup();
        // The preview size is read from the activity's private camera field so the encoded QR
        // matrix fills a frame of exactly that size.
        Camera camera = ReflectionHelpers.getField(capture.get(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode("rsmc-42", BarcodeFormat.QR_CODE, size.width, size.height);
        // A YUV 4:2:0 frame holds width*height luminance bytes followed by half as many chroma
        // bytes, e.g. 640x480 gives 307200 + 153600 = 460800; only the luminance plane is filled,
        // 0 for dark modules and 255 for light, and chroma is left at zero.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        // Feeding the frame to the preview callback makes the activity decode it, set RESULT_OK
        // with the text and finish.
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(capture.get().isFinishing());
        Intent data = shadowOf(capture.get()).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(capture.get()).getResultCode());

        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, data);
        assertEquals("javascript:returnQRCode('rsmc\\u002d42')", webView().getLastLoadedUrl());
    }

    /**
     * Runs the page call, checks it opened the camera with the expected request code, and answers
     * with a 64x64 single-colour bitmap in the "data" extra, the form in which the camera returns
     * a thumbnail.
     */
    private void takePhoto(Runnable pageCall, int requestCode) {
        pageCall.run();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, camera.requestCode);
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 150, 120));
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
    }

    @Test
    public void photoCertificationShowsResultInPage() throws Exception {
        launch();
        WebView page = (WebView) activity.findViewById(R.id.webView);
        bridge.updateLog(SFZHM, "pw", "1", "0");
        // addPerson makes the stub portal accept SFZHM, so both the face and the card check end
        // with show().
        server.portal.addPerson(SFZHM);
        takePhoto(bridge::DeteFace, 1);
        // The check runs off the main thread, so the test waits for show() instead of asserting
        // right away.
        waitFor(() -> "javascript:show()".equals(webView().getLastLoadedUrl()));
        // Resetting to about:blank keeps the next wait from passing on the show() left by the
        // previous check.
        page.loadUrl("about:blank");
        takePhoto(bridge::DeteCard, 2);
        waitFor(() -> "javascript:show()".equals(webView().getLastLoadedUrl()));

        page.loadUrl("about:blank");
        bridge.updateLog("110101198001010010", "pw", "1", "0");
        takePhoto(bridge::DeteCard, 2);
        // An identity the portal does not know must not call show(); the sleep and idle give the
        // background work time to finish before the URL is checked.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("about:blank", webView().getLastLoadedUrl());
    }

    @Test
    public void polledMessageBecomesNotification() throws Exception {
        launch();
        bridge.updateLog(SFZHM, "pw", "1", "1");
        server.portal.addMessage(SFZHM, "请于周五前补交材料");
        server.portal.addMessage(SFZHM, "第二条消息");
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Launching with a remembered login schedules a repeating alarm every PubInfo.POLLINGTIME
        // seconds, hence the multiplication by 1000.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(PubInfo.POLLINGTIME * 1000L, alarm.getIntervalMs());
        alarms.fireAlarm(alarm);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PollingService.ACTION, started.getAction());
        // The fired alarm only records the service start, so the test creates PollingService from
        // that intent and delivers the command itself; start ids 1, 2 and 3 stand for successive
        // polls.
        Robolectric.buildService(PollingService.class, started).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification first = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("请于周五前补交材料", shadowOf(first.contentIntent).getSavedIntent().getStringExtra("message"));
        // The second poll takes the next queued message, and the first notification must then
        // carry it.
        Robolectric.buildService(PollingService.class, started).create().startCommand(0, 2);
        waitFor(() -> "第二条消息".equals(shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent)
                .getSavedIntent().getStringExtra("message")));

        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The notification's content intent opens InfoActivity, which shows the message text in
        // R.id.info.
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, open).setup().get();
        assertEquals("第二条消息", ((TextView) info.findViewById(R.id.info)).getText().toString());

        // With all notifications cleared and no messages left, a third poll must post nothing.
        manager.cancelAll();
        Robolectric.buildService(PollingService.class, started).create().startCommand(0, 3);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }
}
