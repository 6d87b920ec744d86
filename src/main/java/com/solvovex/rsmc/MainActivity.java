/*
 * Hosts the app's web front end in a WebView and links it to local storage and to the camera and
 * scanner screens. onCreate opens the SQLite helper, starts polling and sets up the WebView. It
 * then picks a server address with checkURL and loads it, or loads a bundled fallback page through
 * mHandler. Login rows in userinfo are read into the shared username, password and zddlbz fields,
 * which initLogHandler passes to the page's doLogon function. Results from the scanner and camera
 * activities come back through onActivityResult and are either returned to the page or uploaded
 * through UploadId.
 */
package com.solvovex.rsmc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.solvovex.sixxcx.PollingUtil.Installation;
import com.solvovex.sixxcx.PollingUtil.PollingService;
import com.solvovex.sixxcx.PollingUtil.PollingUtils;
import com.solvovex.sixxcx.Util.DataObject;
import com.solvovex.sixxcx.Util.DataStore;
import com.solvovex.sixxcx.Util.LesbUtil;
import com.solvovex.sixxcx.Util.PubInfo;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint({ "NewApi", "HandlerLeak" }) public class MainActivity extends Activity implements ReviewJs
{
	Context context;
	//数据库帮助类
	MyDatabaseHelper dbHelper;
	private WebView webView = null;
	private ProgressDialog dialog;
	// Read by onKeyDown: "0" or an empty string makes the back key start the exit prompt instead
	// of calling the page's goBack.
	public String pathLength = "";
	// Default page address; checkURL replaces it with the stored or service-supplied address
	// before anything is loaded.
	private String url = PubInfo.URL + "/mhso/welcome.jsp";
	// Shown as a toast when checkURL fails; isConnByHttp and checkURL overwrite it when they catch
	// an exception.
	private String errorMsg = "网络连接失败，请检查！";

	// 识别码
	private final int rcode = 1;
	// 拍照码
	private final int Ccode = 2;
	UpdateManager mUpdateManager;

	// Set by the first exit press and cleared by mHandler after waitTime, so only a second press
	// within 2000 ms ends the process.
	boolean isExit;
	public Handler handler = new Handler();
	private Intent intent = null;
	UploadId uploadImage = new UploadId(this);
	String username = "", password = "", zddlbz = "";
	long waitTime = 2000;

	// A message with what 1 loads the bundled fallback page when no server answers; any other
	// what, as sent by exit, clears isExit.
	Handler mHandler = new Handler() {
		@Override public void handleMessage(Message msg) {
			if (msg.what == 1) {
				webView.loadUrl("file:///android_asset/dwWelcome.html");
			} else {
				super.handleMessage(msg);
				isExit = false;
			}
		}

	};

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbHelper = new MyDatabaseHelper(this, "sixxcx.db3", 1);
		dbHelper.getReadableDatabase();
		context = this;
		// checkURL below makes blocking HTTP calls on the main thread, which the default thread
		// policy on newer releases would reject.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			//允许在主线程中访问网络
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		Installation.id(this);//获取id号
		//去掉标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//软键盘弹出时平移窗口，默认隐藏软键盘
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.activity_main);

		//加载轮循服务
		PollingUtils.startPollingService(this, PubInfo.POLLINGTIME, PollingService.class, PollingService.ACTION);

		// 显示网页,定义webview并设置需要设置属性
		webView = this.findViewById(R.id.webView);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setBackgroundResource(R.drawable.bg_yk);

		//检查版本
		mUpdateManager = new UpdateManager(this, webView);
		mUpdateManager.checkUpdateInfo(this);

		// 元素下载监听
		webView.setDownloadListener(new DownloadListener() {
			@Override public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		// 点击链接时交给外部应用打开
		webView.setWebChromeClient(new WebChromeClient());
		// onPageFinished dismisses dialog, so dialog must be assigned before the first page
		// finishes loading.
		webView.setWebViewClient(new WebViewClient() {
			@Override public void onPageFinished(WebView view, String url) {
				dialog.dismiss();
			}

			// Returning true keeps every link the page follows out of this WebView and hands it to
			// an external ACTION_VIEW activity.
			@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				MainActivity.this.startActivity(i);
				return true;
			}

			@Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				handler.cancel();//证书无效时终止加载
			}

		});

		webView.getSettings().setJavaScriptEnabled(true);
		//自适应屏幕
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setDomStorageEnabled(true);

		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// 加入第三方的对象,包括:拍照、扫描二维码、活体检测等功能
		webView.addJavascriptInterface(new JsObject(this, handler), "androidInt");
		//如果加载需要转一会可以使用进度条
		dialog = ProgressDialog.show(this, null, "页面加载中，请稍后..");
		// The network checks run synchronously while the progress dialog is showing.
		if (checkURL()) {
			loadURL(url);
		} else {
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
			mHandler.sendEmptyMessage(1);
		}

	}

	//初始化登陆
	public void queryAndSetLogon() {
		queryLogin(dbHelper.getReadableDatabase());
		// initLogHandler was created on the main thread, so posting through it makes loadUrl run
		// there even when this method is called from another thread; the zero delay only queues
		// the message.
		initLogHandler.sendEmptyMessageDelayed(0, 0);
	}

	Handler initLogHandler = new Handler() {
		@Override public void handleMessage(Message msg) {
			// Each value goes through toJsString, so quotes or backslashes in stored credentials
			// are escaped and stay inside the JavaScript string literal.
			webView.loadUrl("javascript:doLogon(" + toJsString(String.valueOf(username)) + "," + toJsString(String.valueOf(password)) + "," + toJsString(String.valueOf(zddlbz)) + ")");
		}

	};

	// 将文本转为JavaScript字符串字面量
	private static String toJsString(String value) {
		StringBuilder sb = new StringBuilder("'");
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
				sb.append(ch);
			} else {
				sb.append("\\u").append(Integer.toHexString(0x10000 | ch).substring(1));
			}
		}
		return sb.append('\'').toString();
	}

	// 查询自动登录
	public String queryLogin(SQLiteDatabase db) {
		// Prefers a row marked zddlbz '1'; otherwise it falls back through queryUser to the newest
		// row, which may hold an empty password. Either way the shared fields are overwritten and
		// the pair is returned joined by "-;-".
		Cursor c = db.rawQuery("select * from userinfo " + "where zddlbz = '1' ", new String[] {});
		if (c.moveToFirst()) {
			int usernameCol = c.getColumnIndex("username");
			int passwordCol = c.getColumnIndex("password");
			username = c.getString(usernameCol);
			password = c.getString(passwordCol);
			zddlbz = "1";
		} else {
			zddlbz = "0";
			queryUser(db);
		}
		c.close();
		return username + "-;-" + password;
	}

	// 获取身份证
	public String querySfzhm(SQLiteDatabase db) {
		// Takes the newest row by logontime and also overwrites password; when the table is empty,
		// password keeps its previous value.
		Cursor c = db.rawQuery("select * from userinfo " + " order by logontime desc", new String[] {});

		if (c.moveToFirst()) {
			int usernameCol = c.getColumnIndex("username");
			int passwordCol = c.getColumnIndex("password");
			username = c.getString(usernameCol);
			password = c.getString(passwordCol);
		} else {
			username = "";
		}
		c.close();
		return username;
	}

	// 清除所有登录信息
	public void logout(SQLiteDatabase db) {
		// Clears the flag on all rows but keeps the rows, so a later queryLogin falls back to the
		// newest row.
		db.execSQL("update userinfo set zddlbz = '0' ", new String[] {});
	}

	// 关于重新登录
	public String queryUser(SQLiteDatabase db) {
		Cursor c = db.rawQuery("select * from userinfo " + "order by logontime desc ", new String[] {});
		if (c.moveToFirst()) {
			int usernameCol = c.getColumnIndex("username");
			int passwordCol = c.getColumnIndex("password");
			username = c.getString(usernameCol);
			password = c.getString(passwordCol);
		} else {
			username = "";
			password = "";
		}
		c.close();
		return username + "-;-" + password;
	}

	// 更新登录情况
	public void updateLogin(SQLiteDatabase db, String username, String password, String save, String zddl) {
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		String date = sDateFormat.format(new Date());

		// Deleting first leaves at most one row, which is why the newest-row queries return this
		// login.
		db.execSQL("delete from userinfo");

		// When zddl is "1", the password is stored with flag 1. Otherwise, save "1" stores the
		// password with flag 0, and any other value stores an empty password.
		if ("1".equals(zddl)) {
			db.execSQL("insert into userinfo(username,password,zddlbz,logontime) values(?,?,?,?)", new String[] { username, password, "1", date });
		} else {
			if ("1".equals(save)) {
				db.execSQL("insert into userinfo(username,password,zddlbz,logontime) values(?,?,?,?)", new String[] { username, password, "0", date });
			} else {
				db.execSQL("insert into userinfo(username,password,zddlbz,logontime) values(?,?,?,?)", new String[] { username, "", "0", date });
			}
		}

	}

	private void loadURL(final String url) {
		if (webView != null) {
			webView.loadUrl(url);
		}
	}

	/**
	 * 检查地址是否能连通
	 * 
	 * @param urlString
	 *            url地址
	 */
	public boolean isConnByHttp(String urlString) {
		HttpURLConnection con = null;
		boolean isConn = false;
		try {
			URL url = new URL(urlString);
			con = (HttpURLConnection) url.openConnection();
			// connectTime is given in seconds, and both timeouts use it.
			con.setConnectTimeout(PubInfo.connectTime * 1000);//设置连接超时
			con.setReadTimeout(PubInfo.connectTime * 1000);//设置读取超时
			// Only status 200 counts; any other status returns false without changing errorMsg.
			if (con.getResponseCode() == 200) {
				isConn = true;
			}
		} catch (Exception e) {
			errorMsg = "网络连接失败，请检查网络状态。";
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return isConn;
	}

	/**
	 * 检查服务器地址是否连通
	 */
	public boolean checkURL() {
		boolean isConn = false;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Uses the address stored for PubInfo.DBID, which MyDatabaseHelper.onCreate seeds; if no
		// row matches, the default url field is kept.
		Cursor c = db.rawQuery("select * from urlinfo " + "where dbid = '" + PubInfo.DBID + "'", new String[] {});

		if (c.moveToFirst()) {
			int urlCol = c.getColumnIndex("url");
			url = c.getString(urlCol);
		}
		c.close();

		// On failure, asks CmsService for an alternative address and keeps it only if that address
		// answers 200. An empty fwdzds result leaves url unchanged, so the same address is tried
		// once more.
		if (!isConnByHttp(url)) {
			try {
				//准备连接外网地址
				DataObject pdo = new DataObject();
				pdo.put("dsbh", PubInfo.DBID);
				DataObject vdo = LesbUtil.invokeService(pdo, "CmsService", "getCityServiceUrl");
				DataStore vds = vdo.getDataStore("fwdzds");
				if (vds.rowCount() > 0) {
					url = vds.getString(0, "fwdz");
				}
				if (isConnByHttp(url)) {
					isConn = true;
					updateUrl(db, url);
				}
			} catch (Exception e) {
				errorMsg = "网络连接失败，请检查网络状态。";
			}
		} else {
			isConn = true;
		}

		return isConn;
	}

	// 更新服务器地址
	public void updateUrl(SQLiteDatabase db, String url) {

		db.execSQL("delete from urlinfo where dbid = ?", new String[] { PubInfo.DBID });
		// The stored value has the welcome page path appended, while this run's url field keeps
		// the address exactly as the service returned it.
		db.execSQL("insert into urlinfo(dbid,url) values(?,?)", new String[] { PubInfo.DBID, url + "/mhso/welcome.jsp" });
	}

	public void QRCode() {
		Intent intent = new Intent();
		intent.setClass(this, CaptureActivity.class);
		// Request code 0 routes the scanner's qrcode extra to returnQRCode in onActivityResult.
		startActivityForResult(intent, 0);
	}

	public void DeteFace() {
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		// The request code selects the upload flag in onActivityResult: "0" for rcode here and "1"
		// for Ccode in DeteCard.
		startActivityForResult(Intent.createChooser(intent, "File Chooser"), rcode);

	}

	public void DeteCard() {
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		startActivityForResult(Intent.createChooser(intent, "File Chooser"), Ccode);

	}

	public void Eye() {
		intent = new Intent(context, FacePoseDemoActivity.class);
		startActivity(intent);
	}

	// Passes both values to the pose screen as string extras; neither overload waits for a result.
	public void Eye(String movements, String posNumber) {
		intent = new Intent(context, FacePoseDemoActivity.class);
		intent.putExtra("movements", movements);
		intent.putExtra("posNumber", posNumber);
		startActivity(intent);
	}

	//	 横竖屏切换时按钮居中显示
	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (webView != null) {

				webView.loadUrl("javascript:setButtonToMiddle()");
			}
		}
	}

	// Only key-down events of Menu and Back are acted on. The return value consumes both keys in
	// every case, so the framework's default Back handling never finishes the activity.
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 当Menu键被按下的时候监听Menu键
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (KeyEvent.KEYCODE_MENU == keyCode)) {
			exit();
		}

		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (KeyEvent.KEYCODE_BACK == keyCode)) {
			if ("0".equals(pathLength) || "".equals(pathLength)) {
				exit();
			} else {
				if (webView != null) {
					webView.loadUrl("javascript:goBack()");
				}
			}
		}
		return keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	public void exit() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
			mHandler.sendEmptyMessageDelayed(0, waitTime);
		} else {
			// A second press before mHandler clears isExit ends the whole process, not just this
			// activity.
			System.exit(0);
		}
	}

	@SuppressWarnings("deprecation") @Override @SuppressLint("HandlerLeak") protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 取消操作时没有返回数据
		if (data == null) {
			return;
		}
		switch (requestCode) {
		case 0:
			Bundle bundle = data.getExtras();
			String qrcode = bundle.getString("qrcode");

			//将获得的信息带回页面.
			if (webView != null) {
				webView.loadUrl("javascript:returnQRCode(" + toJsString(String.valueOf(qrcode)) + ")");

			}
			break;

		case rcode:
			Log.e("Main", "data--->" + data.toString());
			String sfzhm_c = querySfzhm(dbHelper.getReadableDatabase());
			// Without an output location, the capture intent returns only a small thumbnail Bitmap
			// in the data extra.
			Bitmap bmp_c = data.getParcelableExtra("data");
			ByteArrayOutputStream baos_c = new ByteArrayOutputStream();
			int quality_c = 100;
			//先100压缩格式压缩一次，之后根据实际大小调整压缩比例
			bmp_c.compress(Bitmap.CompressFormat.PNG, quality_c, baos_c);
			// Aims for at most 50 KB by re-encoding as JPEG at quality 90, then 80, down to 10,
			// which is nine tries at most. The loop stops after quality 10 even if the image is
			// still larger.
			while (baos_c.toByteArray().length > 50 * 1024) {
				baos_c.reset();
				quality_c -= 10;//改变压缩比例，PNG不理会质量，改用JPEG
				bmp_c.compress(Bitmap.CompressFormat.JPEG, quality_c, baos_c);
				if (quality_c < 20) {
					break;
				}
			}
			// Base64.DEFAULT inserts line breaks into the encoded text that is sent to
			// uploadImageInfo.
			byte[] encode_c = Base64.encode(baos_c.toByteArray(), Base64.DEFAULT);

			String imageData_c = new String(encode_c);

			//上传图片
			if (webView != null) {
				Log.d("Main", "ok." + imageData_c);
				// The second argument is the newest stored username from querySfzhm; the third is
				// "0" for rcode and "1" for Ccode below.
				uploadImage.uploadImageInfo(imageData_c, sfzhm_c, "0");
			}
			break;

		case Ccode:
			Log.e("Main", "data--->" + data.toString());
			String sfzhm = querySfzhm(dbHelper.getReadableDatabase());
			Bitmap bmp = data.getParcelableExtra("data");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int quality = 100;
			//先100压缩格式压缩一次，之后根据实际大小调整压缩比例
			bmp.compress(Bitmap.CompressFormat.PNG, quality, baos);
			while (baos.toByteArray().length > 50 * 1024) {
				baos.reset();
				quality -= 10;//改变压缩比例，PNG不理会质量，改用JPEG
				bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
				if (quality < 20) {
					break;
				}
			}
			byte[] encode = Base64.encode(baos.toByteArray(), Base64.DEFAULT);

			String imageData = new String(encode);

			//上传图片
			if (webView != null) {
				Log.d("Main", "ok." + imageData);
				uploadImage.uploadImageInfo(imageData, sfzhm, "1");
			}
			break;

		default:
			break;
		}
	}

	@Override public void onDestroy() {
		super.onDestroy();
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

	// Called back with an outcome; on success it calls the page's show function, and it returns
	// true whatever the outcome.
	@Override public Boolean returnJs(boolean isSuccess, String flag, String msg) {
		if (isSuccess) {
			webView.loadUrl("javascript:show()");
		}
		return true;
	}

	@Override public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
	}
}
