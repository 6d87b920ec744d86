/*
 * Uploads an identity photo together with an id number and card value on a background thread, then
 * reports the server's verdict to a ReviewJs. uploadImageInfo starts a thread that posts a form
 * and sends the outcome as a message to mhandler, which parses the reply and calls returnJs. The
 * isSuccessed flag records the latest pass or transport failure.
 */
package com.solvovex.rsmc;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.solvovex.sixxcx.Util.PubInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class UploadId {
	private static final int MSG_SUCCESS = 0;

	private static final int MSG_FAILURE = 1;

	/**
	 * Set to true on a bz of "0" and to false on a transport failure; a bz of "1" or "2", or any
	 * other reply, leaves it unchanged.
	 */
	private boolean isSuccessed;
	private ReviewJs reviewJs;

	public UploadId(ReviewJs reviewJs) {
		super();
		this.reviewJs = reviewJs;
	}

	public void setReviewJs(ReviewJs reviewJs) {
		this.reviewJs = reviewJs;
	}

	public boolean isSuccessed() {
		return isSuccessed;
	}

	public void setSuccessed(boolean isSuccessed) {
		this.isSuccessed = isSuccessed;
	}

	public void uploadImageInfo(final String dataImage, final String sfzhm,
			final String card) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					uploadIdInfo(dataImage, sfzhm, card);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * A fresh client is built for each call with 20-second connect and read timeouts; the finally
	 * block shuts its connection manager down so no connection outlives the thread.
	 */
	private void uploadIdInfo(String dataImage, String sfzhm, String card)
			throws UnsupportedEncodingException {
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
		String personurl = PubInfo.URL + "/mhso/hanwangServlet";
		HttpPost post = new HttpPost(personurl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("dataImage",dataImage));
		params.add(new BasicNameValuePair("sfzhm", sfzhm));
		params.add(new BasicNameValuePair("card", card));
		// This constructor is what can throw UnsupportedEncodingException; in that case run only
		// prints the error, so returnJs is never called.
		HttpEntity entity = new UrlEncodedFormEntity(params);
		post.setEntity(entity);
		try {
			HttpResponse response = client.execute(post);
			// Only status 200 counts: its body is decoded as GBK and passed on as the message
			// object. Any other status, or any exception from execute, becomes MSG_FAILURE with no
			// object.
			if (response.getStatusLine().getStatusCode() == 200) {
				String rev = EntityUtils.toString(response.getEntity(), "GBK");
				Log.d("debug", "http " + rev);
				mhandler.obtainMessage(MSG_SUCCESS, rev).sendToTarget();
			} else {
				mhandler.obtainMessage(MSG_FAILURE).sendToTarget();
			}
		} catch (Exception e) {
			mhandler.obtainMessage(MSG_FAILURE).sendToTarget();
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Created with no Looper argument, so it binds to the thread that constructs UploadId. That
	 * thread needs a Looper, and returnJs runs there rather than on the upload thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SUCCESS:
				String result = (String) msg.obj;
				JSONObject json = JSONObject.parseObject(result);
				String errtext = json.getString("errtext");
				String bz = json.getString("bz");
				// bz picks the outcome: "0" passes with code "0", "1" and "2" fail with their own
				// code and the server's errtext, and anything else, including a missing bz, fails
				// with an empty code and a generic server-error text.
				if ("0".equals(bz)) {// 认证成功
					setSuccessed(true);
					reviewJs.returnJs(true, "0", errtext);
				} else if ("1".equals(bz)) {
					reviewJs.returnJs(false, "1", errtext);
				} else if ("2".equals(bz)) {
					reviewJs.returnJs(false, "2", errtext);
				}else{
					reviewJs.returnJs(false, "", "服务器错误！");
				}
				break;
			case MSG_FAILURE:
				reviewJs.returnJs(false, "", "照片认证失败，请重新认证!");
				setSuccessed(false);
				break;
			}
		}
	};

}
