/*
 * Tests the recognition screens against the stub recognition server, whose address is kept as
 * host:port in SharedPreferences under SettingData.SERVER_ADDR. Every test starts with a logged-in
 * row for ID in the app database, which ResultActivity and StartHisActivity use as the current
 * user. recognize launches ResultActivity with a snapshot image, presses the recognise button and
 * waits until the "网络连接中" text is replaced by a result. picture builds the compared images in
 * plain Java, so a face matches its own copy and fails against the colour inverse.
 */
package com.solvovex.rsmc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvovex.rsmc.setting.SettingData;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RecognitionScreensTest {
	private static final String ID = "110101198001011234";
	private StubServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start(0);
		context = RuntimeEnvironment.getApplication();
		// Only host and port are stored, not a full URL.
		useServer(server.hostPort());
		// Same database name and version the app uses; zddlbz "1" marks the row used as the
		// logged-in user.
		new MyDatabaseHelper(context, "sixxcx.db3", 1).getWritableDatabase().execSQL(
				"insert into userinfo(username,password,zddlbz,logontime) values(?,?,?,?)",
				new Object[] { ID, "", "1", "20240101120000" });
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void startScreenButtonsAct() throws Exception {
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		activity.findViewById(R.id.serverRecog).performClick();
		// The click only stores an intent in the private field, so reflection is used to check
		// that it targets ResultActivity.
		Field field = StartActivity.class.getDeclaredField("intent");
		field.setAccessible(true);
		assertEquals(ResultActivity.class.getName(), ((Intent) field.get(activity)).getComponent().getClassName());
		activity.findViewById(R.id.btSetting).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void resultScreenRecognizesAgainstModel() throws Exception {
		// The stub user's password is characters 12 to 17 of ID, here "011234".
		server.recognition.addUser(ID, ID.substring(12, 18));
		server.recognition.addModel(ID, picture(false));
		// The image identical to the stored model passes; the inverted one must fail.
		assertEquals("通过", recognize(picture(false)));
		assertEquals("不通过", recognize(picture(true)));
	}

	@Test
	public void resultScreenReportsFailedLiveness() throws Exception {
		server.recognition.addUser(ID, ID.substring(12, 18));
		server.recognition.addModel(ID, picture(false));
		// VALUE 1 is passed as the liveness value; the comparison still passes, but the third
		// number of the record the server stores must be 0.
		assertEquals("通过", recognize(picture(false), 1));
		// The server's private record map is read by reflection, and waitFor covers the record
		// being written asynchronously.
		Map<String, List<long[]>> records = ReflectionHelpers.getField(server.recognition, "records");
		MainActivityTest.waitFor(() -> records.containsKey(ID));
		assertEquals(0, records.get(ID).get(0)[2]);
	}

	@Test
	public void resultScreenWithoutStoredUserShowsRefusal() throws Exception {
		// With the userinfo table empty the screen must refuse before any comparison.
		new MyDatabaseHelper(context, "sixxcx.db3", 1).getWritableDatabase().execSQL("delete from userinfo");
		assertEquals("用户不存在", recognize(picture(false)));
	}

	@Test
	public void resultScreenReportsDeadServer() throws Exception {
		// A port that was just released stands for a server that refuses connections.
		try (ServerSocket socket = new ServerSocket(0)) {
			useServer("127.0.0.1:" + socket.getLocalPort());
		}
		assertEquals("网络连接失败", recognize(picture(false)));
	}

	@Test
	public void historyScreenPassesRecords() throws Exception {
		server.recognition.addUser(ID, "246810");
		context.getSharedPreferences(SettingData.PREFS, Context.MODE_PRIVATE).edit()
				.putString(SettingData.PASSWORD, "246810").commit();
		// Records are given as millisecond timestamps followed by two result flags, where 1 is
		// shown as 成功 and 0 as 失败.
		server.recognition.addRecord(ID, 1700000000000L, 1, 1);
		server.recognition.addRecord(ID, 1700000100000L, 0, 1);
		StartHisActivity activity = Robolectric.buildActivity(StartHisActivity.class).setup().get();
		// StartHisActivity finishes with a result instead of starting the history screen itself,
		// so the test waits for it to finish.
		MainActivityTest.waitFor(() -> activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent next = shadowOf(activity).getResultIntent();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Records come back newest first, formatted in the default time zone with the same
		// pattern.
		assertArrayEquals(new String[] { sdf.format(new Date(1700000100000L)), sdf.format(new Date(1700000000000L)) },
				next.getStringArrayExtra("rzsj"));
		assertArrayEquals(new String[] { "失败", "成功" }, next.getStringArrayExtra("rzjg"));
		assertArrayEquals(new String[] { "成功", "成功" }, next.getStringArrayExtra("htjg"));
	}

	@Test
	public void historyScreenShowsLoginFailure() throws Exception {
		// No SettingData.PASSWORD is stored in this test, unlike the test above, and the login is
		// answered with "密码错误".
		server.recognition.addUser(ID, ID.substring(12, 18));
		Robolectric.buildActivity(StartHisActivity.class).setup();
		MainActivityTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("密码错误", shadowOf(dialog).getMessage().toString());
	}

	private String recognize(String picture) throws Exception {
		return recognize(picture, 0);
	}

	private String recognize(String picture, int aliveValue) throws Exception {
		// SNAP_DATA is JSON whose "image" object holds the Base64 picture under key "0"; DATA and
		// VALUE are the other extras ResultActivity reads.
		Intent intent = new Intent(context, ResultActivity.class).putExtra("DATA", "可信").putExtra("VALUE", aliveValue)
				.putExtra("SNAP_DATA", "{\"image\":{\"0\":\"" + picture + "\"}}");
		ResultActivity activity = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
		ImageView image = activity.findViewById(R.id.imgDisplay);
		// The snapshot must already be decoded and shown before recognition starts.
		assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
		activity.findViewById(R.id.btRecog).performClick();
		TextView msg = activity.findViewById(R.id.msgRecog);
		// contentEquals compares the CharSequence from getText without converting it first.
		MainActivityTest.waitFor(() -> !"网络连接中".contentEquals(msg.getText()));
		return msg.getText().toString();
	}

	private void useServer(String hostPort) {
		context.getSharedPreferences(SettingData.PREFS, Context.MODE_PRIVATE).edit()
				.putString(SettingData.SERVER_ADDR, hostPort).commit();
	}

	/** A Base64 PNG gradient, or its colour inverse. */
	private static String picture(boolean inverse) throws Exception {
		BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 32; x++) {
			for (int y = 0; y < 32; y++) {
				// Red rises with x and green with y in steps of 8, blue stays 128; at x=1, y=2
				// this gives 0x081080, whose inverse 0xffffff - 0x081080 is 0xf7ef7f.
				int rgb = (x * 8) << 16 | (y * 8) << 8 | 128;
				img.setRGB(x, y, inverse ? 0xffffff - rgb : rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}
}
