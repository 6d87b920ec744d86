/*
 * Fetches the verification history of the most recently logged-on local user from the server and
 * returns it to the activity that started this one. onCreate reads the server address and calls
 * startLogin, which posts a userLogin request for the newest user in the local userinfo table. The
 * handler's succeed method routes each reply by its fnId field. A successful login stores the
 * session id and chains into queryHis, whose reply becomes parallel string arrays that are put on
 * the launching intent and returned through setResult. An error reply, a parse failure or a
 * connection failure shows a dialog or toast and ends the activity.
 */
package com.solvovex.rsmc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.solvovex.rsmc.http.HttpConnectionUtils;
import com.solvovex.rsmc.http.HttpHandler;
import com.solvovex.rsmc.setting.SettingData;
import com.solvovex.rsmc.util.Md5PwdEncoder;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StartHisActivity extends Activity {

	/**
	 * Points at the latest created instance; it is assigned in onCreate and never reset in this
	 * class.
	 */
	public static StartHisActivity instance = null;

	MyDatabaseHelper dbHelper;
	private String serverAddr;
	private Intent intent = null;
	/**
	 * Null until a userLogin reply with respCode 0 arrives; postToServer puts it in every request
	 * head, so the login request itself goes out with a null session.
	 */
	private String sessionId = null;
	/**
	 * Sent as sysCode in every request; stays "0" unless querySfzhm finds an rqlb column in
	 * userinfo.
	 */
	private String rqlb = "0";
	private String username;
	/**
	 * Passed to each HttpConnectionUtils created in postToServer; succeed receives the reply body
	 * and connectError a failed connection, and each path ends in a chained request, a returned
	 * result or finish().
	 */
	private Handler handler = new HttpHandler(this) {

		@Override
		protected void succeed(String response) {
			JSONObject mJsonObject;
			try {
				mJsonObject = JSONObject.parseObject(response);
				String fnId = mJsonObject.getString("fnId");
				JSONObject data = mJsonObject.getJSONObject("data");
				int respCode = data.getIntValue("respCode");
				data.getIntValue("isReUpload");
				String respMsg = data.getString("respMsg");

				JSONObject respData = data.getJSONObject("respData");
				Log.e("respMsg", respMsg + respCode);

				// Replies are routed by the fnId the server echoes, so login and history replies
				// share this one handler; an unrecognised fnId is ignored.
				if (fnId.equals("userLogin")) {

					if (respCode == 0) {

						// The session must be stored before queryHis runs, because postToServer
						// reads this field for the history request's head.
						sessionId = respData.getString("sessionId");
						Log.e("ZDX", "session established");
						queryHis();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								StartHisActivity.this);

						builder.setMessage(respMsg);

						builder.setTitle("错误提示");

						builder.setPositiveButton("确认",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {

										dialog.dismiss();
										StartHisActivity.this.finish();

									}
								});
						builder.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										StartHisActivity.this.finish();
									}
								});
						builder.create().show();

						Log.e("ZDX", fnId + ":" + respCode + ":" + respMsg);
					}
				} else if (fnId.equals("getIdentifyList")) {
					if (respCode == 0) {

						JSONArray list = respData.getJSONArray("list");
						// The arrays are sized from the list, so an empty list yields zero-length
						// arrays that are still put on the intent below.
						long[] rzsj = new long[list.size()];

						String[] rzrq = new String[list.size()];

						String[] rzjg = new String[list.size()];
						String[] ss = new String[list.size()];
						String[] htjg = new String[list.size()];
						if (list.size() > 0) {
							for (int i = 0; i < list.size(); i++) {
								JSONObject jobj = (JSONObject) list.get(i);
								rzsj[i] = jobj.getLongValue("identifyTime");
								// Treats identifyTime as milliseconds since the epoch and formats
								// it in local time; these strings, not the raw longs, are what the
								// caller receives under the "rzsj" key.
								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss");
								rzrq[i] = sdf.format(new Date(rzsj[i]));
								int rzjg1 = jobj.getInteger("identifyResult");
								// Only a result code of 1 maps to the success text; any other
								// value, including 0, maps to the failure text, and liveResult
								// below follows the same rule.
								if (rzjg1 == 1) {
									rzjg[i] = "成功";
								} else {
									rzjg[i] = "失败";
								}
								int htjg1 = jobj.getInteger("liveResult");
								if (htjg1 == 1) {
									htjg[i] = "成功";
								} else {
									htjg[i] = "失败";
								}
							}
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									StartHisActivity.this);

							builder.setMessage("您还没有没有认证历史记录");

							builder.setTitle("温馨提示");

							builder.setPositiveButton("确认",
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int which) {

											dialog.dismiss();
											StartHisActivity.this.finish();

										}
									});
							builder.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											StartHisActivity.this.finish();
										}
									});
							builder.create().show();
						}
						// The results ride on the launching intent itself, which showResult hands
						// back as RESULT_OK data.
						intent.putExtra("rzsj", rzrq);
						intent.putExtra("rzjg", rzjg);
						intent.putExtra("htjg", htjg);
						showResult();

					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								StartHisActivity.this);

						builder.setMessage(respMsg);

						builder.setTitle("温馨提示");

						builder.setPositiveButton("确认",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {

										dialog.dismiss();
										StartHisActivity.this.finish();

									}
								});
						builder.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										StartHisActivity.this.finish();
									}
								});
						builder.create().show();

						Log.e("ZDX", fnId + ":" + respCode + ":" + respMsg);
					}

				} 
			} catch (JSONException e) {
				// A reply that fastjson cannot parse ends here: the user sees a server-error toast
				// and the activity closes.
				e.printStackTrace();
				Toast.makeText(StartHisActivity.this, "服务器错误！", Toast.LENGTH_SHORT).show();
				StartHisActivity.this.finish();
			}

		}

		@Override
		protected void connectError(Message message) {

			// Both buttons finish the activity, so a network failure on either the login or the
			// history request ends the screen.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					StartHisActivity.this);
			builder.setMessage("网络连接失败");

			builder.setTitle("异常提示");

			builder.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							StartHisActivity.this.finish();
						}
					});

			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							StartHisActivity.this.finish();
						}
					});
			builder.create().show();

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Helper for the local version-1 database that querySfzhm reads the user from.
		dbHelper = new MyDatabaseHelper(this, "sixxcx.db3", 1);
		dbHelper.getReadableDatabase();
		SettingData setting = SettingData.getInstance();
		// Refreshes the shared settings from this context before reading the server address that
		// postToServer builds its URL from.
		setting.updateData(this);
		serverAddr = setting.getServerAddr();
		instance = this;
		intent = this.getIntent();
		// Starts the login, then history chain; nothing is returned to the caller until a reply
		// arrives.
		startLogin();
	}

	// 把认证记录交回给请求的页面；没有记录时由提示框结束
	private void showResult() {

		// The result is set even when the arrays are empty, so the caller still receives RESULT_OK
		// after the empty-history dialog finishes the activity.
		setResult(RESULT_OK, intent);
		if (intent.getStringArrayExtra("rzsj").length > 0) {
			finish();
		}

	}

	/**
	 * 向服务器发送请求
	 */
	public void postToServer(String funcId, JSONObject data)
			throws JSONException {
		// Wraps the payload in a fixed envelope: a head holding the current session and constant
		// terminal fields, the fnId the reply echoes back, sysCode from rqlb, and a constant sign.
		// For example, startLogin sends fnId "userLogin" with data holding password and idCard.
		JSONObject params = new JSONObject();
		JSONObject head = new JSONObject();
		head.put("sessionId", sessionId);
		head.put("terminalId", "AADDSSS");
		head.put("terminalType", "10010");
		head.put("terminalVersion", "20150430");
		head.put("sysType", "windows8");
		head.put("sysVersion", "windows8");
		head.put("userId", "admin");
		head.put("portalVersion", "1.0");
		head.put("invokeTime", "135049293230");
		params.put("head", head);
		params.put("fnId", funcId);
		params.put("sysCode", rqlb);
		params.put("data", data);
		params.put("sign", "1");

		HttpConnectionUtils connectionUtils = new HttpConnectionUtils(handler);

		// The request body is the envelope's JSON text, posted to the configured host.
		connectionUtils.post("http://" + serverAddr
				+ "/ws/services/MainServlet?wsdl", params.toString());

	}

	public String querySfzhm(SQLiteDatabase db) {
		// Rows are ordered newest logon first, so the first row is the most recent user, and an
		// empty table gives an empty username. Besides returning the name, the method stores it in
		// the username field and may overwrite rqlb.
		Cursor c = db.rawQuery("select * from userinfo  order by logontime desc",
				new String[] {});

		if (c.moveToFirst()) {
			int indexSfzhm = c.getColumnIndex("username");
			int indexrqlb = c.getColumnIndex("rqlb");
			username = c.getString(indexSfzhm);
			// getColumnIndex returns -1 when a column is absent, so a table without rqlb leaves
			// the default.
			if (indexrqlb >= 0) rqlb = c.getString(indexrqlb);
		} else {
			username = "";
		}
		c.close();
		return username;
	}
	public void startLogin() {
		try {
			JSONObject params = new JSONObject();
			String sfzhm = querySfzhm(dbHelper.getReadableDatabase());
			String pass = SettingData.getInstance().getPassword();
			// The stored password is encoded with Md5PwdEncoder before sending, while idCard
			// carries the local username.
			params.put("password", new Md5PwdEncoder().encodePassword(pass));
			params.put("idCard", sfzhm);
			postToServer("userLogin", params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void queryHis() {
		try {
			JSONObject params = new JSONObject();
			String sfzhm = querySfzhm(dbHelper.getReadableDatabase());
			params.put("idCard", sfzhm);

			// Only the first page of eight records is requested; no further pages are fetched.
			params.put("pageNo", "1");
			params.put("pageSize", "8");

			postToServer("getIdentifyList", params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
