/*
 * Routes HTTP progress messages posted to an Android Handler by msg.what. Code 0 calls start(),
 * code 1 dismisses a showing loading dialog and calls connectError, and code 2 dismisses it and
 * passes msg.obj to succeed(String). Subclasses override these empty hooks to react on the
 * handler's thread.
 */
package com.solvovex.rsmc.http;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class HttpHandler extends Handler {	
	private Context context;
	private Dialog progressDialog;

	public HttpHandler(Context context) {
		this.context = context;
	}

	public void showLoadingDialog() {
		// Each call builds a new dialog and overwrites the field, so handleMessage only dismisses
		// the most recent one.
		progressDialog = new AlertDialog.Builder(context).create();  
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	protected void start() {};
	protected void succeed(JSONObject jObject) {};
	protected void succeed(String str) {
		System.out.println(str+"=============================");
	};
	protected void failed(JSONObject jObject) {};
	
	protected void RequestFailed(String jObject) {};
	protected void connectError(Message m) {
		Toast.makeText(context, "网络异常", Toast.LENGTH_LONG).show();
	};
	
	
	/**
	 * @param data
	 * @return String
	 * 去除BOM约定文件的标识符
	 */
	public static final String removeBOM(String data) {  
        // Strips one leading U+FEFF byte order mark; null or empty input is returned unchanged.
        if (!TextUtils.isEmpty(data) && data.startsWith("\ufeff")) {  
            return data.substring(1);  
        } else {  
            return data;  
        }  
    }
	
	@Override
	public void handleMessage(Message msg) {
		// Any other what value is ignored without a callback.
		switch (msg.what) {
			case 0:// 请求开始
				Log.d(context.getClass().getSimpleName(), "http connection start...");
				start();
				break;
			case 1:// 连接异常
				// Dismissed only if it is showing, so codes 1 and 2 also work when
				// showLoadingDialog was never called.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				connectError(msg);
				break;
			case 2:// 请求返回
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// The sender must put a String in msg.obj, or this cast throws ClassCastException.
				String str = (String) msg.obj;
				Log.e(context.getClass().getSimpleName(), "http connection return."+str);
				succeed(str);
				break;
		}
	}
}
