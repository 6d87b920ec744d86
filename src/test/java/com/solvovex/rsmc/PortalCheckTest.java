/*
 * Tests the startup choice of portal address in MainActivity. PubInfo.URL points at a dead local
 * port, so the stored address always fails and the outcome depends on what the stub ESB reports
 * for PubInfo.DBID: a live address is loaded and saved, while a dead or unreachable ESB leads to
 * the bundled local page and a network toast. The last test calls LesbUtil's SOAP path directly
 * against the stub ESB.
 */
package com.solvovex.rsmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.webkit.WebView;

import com.solvovex.sixxcx.Util.DataObject;
import com.solvovex.sixxcx.Util.LesbUtil;
import com.solvovex.sixxcx.Util.PubInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import stubserver.StubServer;

/** The portal address check at start: the stored address, then the one the ESB gives for the city. */
@RunWith(RobolectricTestRunner.class)
public class PortalCheckTest {
    /**
     * Bundled asset page loaded when no portal address can be reached.
     */
    private static final String LOCAL_PAGE = "file:///android_asset/dwWelcome.html";
    private StubServer server;
    private String dead;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        // Binding port 0 and closing the socket at once yields a port that was just free, so
        // connections to it are refused and stand for an unreachable server.
        try (ServerSocket socket = new ServerSocket(0)) {
            dead = "http://127.0.0.1:" + socket.getLocalPort();
        }
        // Never the fixed addresses: the stored address (written when the DB is created) is dead.
        PubInfo.URL = dead;
        PubInfo.ESB_ADDRESS = server.url();
    }

    @After
    public void tearDown() {
        // Both static fields are left on the dead address, so nothing later in the run reaches
        // this server after it stops.
        PubInfo.URL = dead;
        PubInfo.ESB_ADDRESS = dead;
        server.stop();
    }

    private MainActivity start() {
        // Only create() is run because the address check happens during onCreate; idling then lets
        // its posted results reach the WebView.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String lastLoaded(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    private static String storedUrl(MainActivity activity) {
        // Reads the url column of the urlinfo row for PubInfo.DBID, or null when no row exists.
        Cursor c = activity.dbHelper.getReadableDatabase()
                .rawQuery("select url from urlinfo where dbid = ?", new String[] { PubInfo.DBID });
        String url = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return url;
    }

    @Test
    public void deadAddressIsReplacedByTheOneTheEsbKnows() {
        // The ESB maps the city to the live server: the page loads that bare address, the stored
        // address gets "/mhso/welcome.jsp" appended, and no toast is shown.
        server.esb.putCity(PubInfo.DBID, server.url());
        MainActivity activity = start();
        assertEquals(server.url(), lastLoaded(activity));
        assertEquals(server.url() + "/mhso/welcome.jsp", storedUrl(activity));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void esbAddressAlsoDeadShowsTheLocalPage() {
        // When the ESB's address is dead too, the local page and toast appear, yet the ESB address
        // with the path appended is still written to urlinfo.
        server.esb.putCity(PubInfo.DBID, dead);
        MainActivity activity = start();
        assertEquals(LOCAL_PAGE, lastLoaded(activity));
        assertEquals("网络连接失败，请检查网络状态。", ShadowToast.getTextOfLatestToast());
        assertEquals(dead + "/mhso/welcome.jsp", storedUrl(activity));
    }

    @Test
    public void esbUnreachableShowsTheLocalPage() {
        PubInfo.ESB_ADDRESS = dead;
        MainActivity activity = start();
        assertEquals(LOCAL_PAGE, lastLoaded(activity));
        assertEquals("网络连接失败，请检查网络状态。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void esbAnswersCitiesAndFaultsUnknownOperations() throws Exception {
        // The "&" checks that the address survives XML escaping in both the request and the reply.
        server.esb.putCity("210800", "http://127.0.0.1:1/a&b");
        DataObject pdo = new DataObject();
        pdo.put("dsbh", "210800");
        assertEquals("http://127.0.0.1:1/a&b",
                LesbUtil.invokeService(pdo, "CmsService", "getCityServiceUrl").getDataStore("fwdzds").getString(0, "fwdz"));
        pdo.put("dsbh", "999999");
        // An unknown city comes back as an empty "fwdzds" store rather than an error.
        assertEquals(0, LesbUtil.invokeService(pdo, "CmsService", "getCityServiceUrl").getDataStore("fwdzds").rowCount());
        try {
            // An operation the ESB does not know produces a SOAP Fault, which must surface as an
            // exception whose message names it.
            LesbUtil.invokeService(pdo, "CmsService", "noSuchOperation");
            throw new AssertionError("a SOAP Fault must become an exception");
        } catch (Exception e) {
            assertEquals(true, e.getMessage().contains("SOAP Fault"));
        }
    }
}
