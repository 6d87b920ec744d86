/*
 * Shows a captured face snapshot with its liveness result, then runs a chain of server requests
 * that identify the user from that image. A button tap sets RECOG and calls startLogin; every
 * request goes through postToServer, and the shared handler reads each reply's fnId to send the
 * next one: userLogin, then ifCanIdentify (ifCanCreateModel when the status is MODEL), then
 * backendRecognize or backendCreateModel, then completeIdentify. Replies fill sessionId, sysNo and
 * batchId, which later requests read. strImage, set by displayImage in onCreate, is the image sent
 * in each upload.
 */
package com.solvovex.rsmc;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.solvovex.rsmc.http.HttpConnectionUtils;
import com.solvovex.rsmc.http.HttpHandler;
import com.solvovex.rsmc.setting.SettingData;
import com.solvovex.rsmc.util.Md5PwdEncoder;

public class ResultActivity extends Activity implements View.OnClickListener {
	private ImageView btReturn;
	private Button btRecog, btModel;
	/**
	 * Goes into the head of every request; it stays null until a userLogin reply with respCode 0
	 * sets it.
	 */
	private String sessionId = null;
	/**
	 * sysNo comes from the login reply and batchId from the ifCanCreateModel or ifCanIdentify
	 * reply; both are 0 until then.
	 */
	private int sysNo = 0, batchId = 0;
	/**
	 * snapStr is the raw SNAP_DATA JSON; strImage is the base64 text found under image.0 inside
	 * it, sent unchanged in model, recognition and completion requests.
	 */
	private String snapStr, strImage;
	private TextView msgAlive, msgRecog;
	private ImageView imgDisplay, imgRecog, iconAlive, iconRecog;
	float[] feature;
	private String username, serverAddr;
	MyDatabaseHelper dbHelper;
	private float threshold, nativeThreshold;
	/**
	 * 0 means liveness passed; any other value, including the default 1 used when the intent lacks
	 * VALUE, counts as not passed.
	 */
	private int aliveValue;
	enum Status {
		MODEL, RECOG }
	/**
	 * Read by the userLogin reply to choose the chain: MODEL leads to ifCanCreateModel, anything
	 * else to ifCanIdentify.
	 */
	private Status mStatus;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result);
		dbHelper = new MyDatabaseHelper(ResultActivity.this, "sixxcx.db3", 1);
		dbHelper.getReadableDatabase();
		SettingData setting = SettingData.getInstance();
		// updateData runs before the getters, so the copied server address and threshold reflect
		// it.
		setting.updateData(this);
		serverAddr = setting.getServerAddr();
		threshold = setting.getThreshold();
		nativeThreshold = setting.getNativeThreshold();
		Intent intent = getIntent();
		String alive = intent.getStringExtra("DATA");
		int value = intent.getIntExtra("VALUE", 1);
		aliveValue = value;
		snapStr = intent.getStringExtra("SNAP_DATA");
		
		btRecog = this.findViewById(R.id.btRecog);
		btRecog.setOnClickListener(this);
		btReturn = this.findViewById(R.id.btReturn);
		btReturn.setOnClickListener(this);
		iconAlive = this.findViewById(R.id.iconAlive);
		if(value == 0){
			iconAlive.setImageResource(R.drawable.check_mark);
		}else{
			iconAlive.setImageResource(R.drawable.cancel_button);
		}
		iconRecog = this.findViewById(R.id.iconRecog);
		iconRecog.setVisibility(View.INVISIBLE);
		msgAlive = this.findViewById(R.id.msgAlive);
		// With liveness off, the DATA text is ignored and the liveness icon is hidden, whatever
		// VALUE was.
		if(setting.isAlive()){
			msgAlive.setText(alive);
		} else {
			msgAlive.setText("无活体");
			iconAlive.setVisibility(View.INVISIBLE);
		}
		
		msgRecog = this.findViewById(R.id.msgRecog);
		
		imgDisplay = this.findViewById(R.id.imgDisplay);
		imgRecog = this.findViewById(R.id.imgRecog);
		// Must run before any upload, since it sets strImage.
		displayImage(snapStr);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btReturn:
			this.finish();
		break;
		case R.id.btRecog:
			mStatus = Status.RECOG;
			startLogin();
			break;
		default:
			break;
		}

	}

	/**
	 * Takes the base64 string at image.0, decodes it to a bitmap and shows it in both image views;
	 * a JSONException is printed, leaving strImage unset.
	 */
	private void displayImage(String snapData) {
		JSONObject jsonObject;
		try {
			jsonObject = JSONObject.parseObject(snapData);
			JSONObject jsonBitmapData = jsonObject.getJSONObject("image");
			strImage = jsonBitmapData.getString("0");
			byte[] bytes = Base64.decode(strImage, Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			imgRecog.setImageBitmap(bitmap);
			imgDisplay.setImageBitmap(bitmap);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps data in an envelope of a head (current sessionId plus fixed terminal fields), fnId,
	 * sysCode, data and sign, and posts its JSON text to the MainServlet path on serverAddr. The
	 * reply comes back through handler, which branches on the echoed fnId.
	 */
	public void postToServer(String funcId, JSONObject data)
			throws JSONException {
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
		params.put("sysCode", "0");
		params.put("data", data);
		params.put("sign", "1");
		HttpConnectionUtils connectionUtils = new HttpConnectionUtils(handler);
		connectionUtils.post("http://" + serverAddr + "/ws/services/MainServlet?wsdl",
				params.toString());
	}

	/**
	 * Returns the username of the userinfo row with the latest logontime and also stores it in the
	 * field; with no rows both are the empty string.
	 */
	public String querySfzhm(SQLiteDatabase db) {
		Cursor c = db.rawQuery("select * from userinfo  order by logontime desc", new String[] {});
		if (c.moveToFirst()) {
			int columnIndex = c.getColumnIndex("username");
			c.getColumnIndex("password");
			username = c.getString(columnIndex);
			}else {
				username = "";
			}
		c.close();
		return username;
	}

	/**
	 * Receives every reply and drives the chain. A nonzero respCode shows respMsg and stops there;
	 * a reply to completeIdentify matches no branch, so it changes nothing on screen.
	 */
	private Handler handler = new HttpHandler(this) {

		@Override
		protected void connectError(Message message) {
			msgRecog.setText("网络连接失败");
		}

		@Override
		protected void succeed(String response) {
			String fnId, respMsg;
			int respCode;
			JSONObject data, respData, score;
			try {
				JSONObject mJsonObject = JSONObject.parseObject(response);
				fnId = mJsonObject.getString("fnId");
				data = mJsonObject.getJSONObject("data");
				respCode = data.getIntValue("respCode");
				data.getIntValue("isReUpload");
				respMsg = data.getString("respMsg");
				respData = data.getJSONObject("respData");
				if (fnId.equals("userLogin")) {
					if (respCode == 0) {
						sessionId = respData.getString("sessionId");
						sysNo = respData.getIntValue("sysNo");
						// the session id is kept out of the log
						Log.e("ZDX", "***:        " + sysNo);
						if (mStatus.equals(Status.MODEL)) {
							startCanModel();
						} else {
							startCanRecog();
						}
					} else {
						msgRecog.setText(respMsg);
						Log.e("ZDX", fnId + ":" + respCode + ":" + respMsg);
					}
				} else if (fnId.equals("ifCanCreateModel")) {
					if (respCode == 0) {
						batchId = respData.getIntValue("batchId");
						startServerModel();
					} else {
						msgRecog.setText(respMsg);
						Log.e("ZDX", fnId + ":" + respCode + ":" + respMsg);
					}

				} else if (fnId.equals("backendCreateModel")) {
					if (respCode == 0) {
						msgRecog.setText("建模成功");
					} else {
						// 1026 gets its own message instead of the failure code.
						if (respCode == 1026) {
							msgRecog.setText("模板已存在");
						} else {
							msgRecog.setText("建模失败[" + respCode + "]");
							Log.e("ZDX", fnId + ":" + respCode + ":" + respMsg);
						}						
					}

				} else if (fnId.equals("ifCanIdentify")) {
					if (respCode == 0) {
						batchId = respData.getIntValue("batchId");
						startServerRecog();
					} else {
						msgRecog.setText(respMsg);
						Log.e("ZDX", fnId + ":" + respCode + ":" + respMsg);
					}
				} else if (fnId.equals("backendRecognize")) {
					if (respCode == 0) {
						score = respData.getJSONObject("score");
						String avgScore = score.getString("avgScore");
						String maxScore = score.getString("maxScore");
						String minScore = score.getString("minScore");
						// Strict comparison: with threshold 0.8, an avgScore of "0.85" passes but
						// "0.8" fails; maxScore and minScore are only logged.
						if (Float.valueOf(avgScore) > threshold) {
							msgRecog.setText("通过");
							iconRecog.setImageResource(R.drawable.check_mark);
							iconRecog.setVisibility(View.VISIBLE);
						} else {
							msgRecog.setText("不通过");
							iconRecog.setImageResource(R.drawable.cancel_button);
							iconRecog.setVisibility(View.VISIBLE);
						}
						// Runs whether or not the score passed. Only liveness on and passed
						// (aliveValue 0) sends result 1 and score 0.9; otherwise 0 and 0 are sent,
						// with a label telling failed liveness from liveness off.
						if(SettingData.getInstance().isAlive() && aliveValue == 0){
							startFinishRecog(1, 0.9f, "可信");
						} else if(SettingData.getInstance().isAlive()){
							startFinishRecog(0, 0f, "不可信");
						} else {
							startFinishRecog(0, 0f, "无活体");
						}
						Log.e("ZDX",avgScore + ":" + maxScore + ":" + minScore);
					} else {
						msgRecog.setText(respMsg);
						iconRecog.setVisibility(View.INVISIBLE);
						Log.e("ZDX", fnId + ":" + respCode + ":" + respMsg);
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
				msgRecog.setText("服务器错误！");
			}

		}

	};

	/**
	 * The identifier from querySfzhm is sent as idCard; the password is the Md5PwdEncoder encoding
	 * of its characters at indexes 12 to 17. For an 18-character value those are the last six;
	 * anything shorter encodes an empty string.
	 */
	public void startLogin() {
		msgRecog.setText("网络连接中");
		try {
			JSONObject params = new JSONObject();
			String sfzhm = querySfzhm(dbHelper.getReadableDatabase());
			String pass = sfzhm.length() >= 18 ? sfzhm.substring(12, 18) : "";
			params.put("password", new Md5PwdEncoder()
					.encodePassword(pass));
			params.put("idCard", sfzhm);
			postToServer("userLogin", params);
	   } catch (JSONException e) {
		e.printStackTrace();
	    }
	}

	/**
	 * The reply's batchId feeds startServerModel.
	 */
	public void startCanModel() {
		try {
			JSONObject params = new JSONObject();
			params.put("sysNo", sysNo);
			params.put("busiType", "CGCJ");
			postToServer("ifCanCreateModel", params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends strImage both as picImage and as the one entry of pics, inside a one-element modelData
	 * array.
	 */
	public void startServerModel() {
		try {
			JSONObject params = new JSONObject();
			params.put("sysNo", sysNo);
			params.put("batchId", batchId);
			JSONArray pics = new JSONArray();
			pics.add(strImage);
			JSONObject data = new JSONObject();
			data.put("deviceType", "PIC");
			data.put("bioType", 11);
			data.put("modelType", 111);
			data.put("picImage", strImage);
			data.put("pics", pics);
			JSONArray modelData = new JSONArray();
			modelData.add(data);
			params.put("modelData", modelData);
			postToServer("backendCreateModel", params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void startCanRecog() {
		try {
			JSONObject params = new JSONObject();
			params.put("sysNo", sysNo);
			params.put("busiType", "CGCJ");
			postToServer("ifCanIdentify", params);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same shape as startServerModel but under compareData and without picImage or deviceType; the
	 * reply's avgScore decides pass or fail.
	 */
	public void startServerRecog() {
		try {
			JSONObject params = new JSONObject();
			params.put("sysNo", sysNo);
			params.put("batchId", batchId);
			JSONArray pics = new JSONArray();
			pics.add(strImage);
			JSONObject data = new JSONObject();
			data.put("bioType", 11);
			data.put("modelType", 111);
			data.put("pics", pics);
			JSONArray modelData = new JSONArray();
			modelData.add(data);
			params.put("compareData", modelData);
			postToServer("backendRecognize", params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Reports the final outcome for the current batchId with the image; createTime is the device
	 * clock in epoch milliseconds.
	 */
	public void startFinishRecog(int result, float score, String liveConfidence) {
		try {
			JSONObject params = new JSONObject();
			params.put("sysNo", sysNo);
			params.put("batchId", batchId);
			params.put("position", "");
			params.put("createTime", System.currentTimeMillis());
			JSONArray pics = new JSONArray();
			pics.add(strImage);

			JSONObject data = new JSONObject();
			data.put("bioType", 11);
			data.put("result", result);
			data.put("score", score);
			data.put("liveConfidence", liveConfidence);
			data.put("pics", pics);
			JSONArray aliveData = new JSONArray();
			aliveData.add(data);
			params.put("aliveData", aliveData);
			postToServer("completeIdentify", params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
