/*
 * checkUpdateInfo runs a blocking GET for version.jsp on the calling thread. It parses the reply
 * as JSON and compares its versionCode with the installed one. Only when the server's number is
 * higher does it show a dialog, built on the constructor's context, that opens downloadUrl. Any
 * failure ends the check without a message.
 */
package com.solvovex.rsmc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.solvovex.sixxcx.Util.PubInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新: 向门户服务器查询最新版本, 比当前安装的版本新时提示下载
 */
public class UpdateManager {
	/**
	 * Used for the dialog and the download intent, instead of the context passed to
	 * checkUpdateInfo.
	 */
	private Context mContext;

	public UpdateManager(Context context, WebView webView) {
		this.mContext = context;
	}

	// 检查版本, 服务器连不上时不提示
	public void checkUpdateInfo(Context context) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(PubInfo.URL + "/mhso/version.jsp").openConnection();
			// connectTime is treated as seconds; for example, 10 gives 10000 ms for both
			// connecting and reading.
			con.setConnectTimeout(PubInfo.connectTime * 1000);
			con.setReadTimeout(PubInfo.connectTime * 1000);
			if (con.getResponseCode() != 200) {
				return;
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			in.close();
			// The reply is expected to carry versionCode, versionName and downloadUrl. fastjson's
			// getIntValue gives 0 for a missing versionCode, so no dialog appears.
			JSONObject json = JSONObject.parseObject(out.toString("utf-8"));
			int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			// For example, a server value of 12 against installed 11 shows the dialog, while 11
			// against 11 does not.
			if (json.getIntValue("versionCode") > versionCode) {
				showNoticeDialog(json.getString("versionName"), json.getString("downloadUrl"));
			}
		} catch (Exception e) {
			// 检查失败时继续使用当前版本
		}
	}

	// 提示有新版本, 确认后打开下载地址
	private void showNoticeDialog(String versionName, final String downloadUrl) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("软件版本更新");
		builder.setMessage("发现新版本 " + versionName + "，是否下载更新？");
		builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// ACTION_VIEW on the URL lets the system pick a handler, usually a browser, to
				// fetch the package.
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
			}
		});
		builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
