/*
 * post stores the target and body, then starts a new thread whose run method performs the request.
 * The handler receives what 0 is sent for first, then either 2 with the reply text or 1 with the
 * exception. Messages arrive on the handler's own thread, so its owner can update the UI.
 */
package com.solvovex.rsmc.http;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a body on its own thread and reports to the handler as HttpHandler reads it:
 * 0 on start, then 2 with the reply text in msg.obj, or 1 on a connection error.
 */
public class HttpConnectionUtils implements Runnable {
	private static final int CONNECT_TIMEOUT = 20000;
	private final Handler handler;
	private String url;
	private String body;

	public HttpConnectionUtils(Handler handler) {
		this.handler = handler;
	}

	public void post(String url, String body) {
		this.url = url;
		this.body = body;
		new Thread(this).start();
	}

	@Override
	public void run() {
		// Sent before connecting, so the handler learns of the start even when the connection
		// fails.
		handler.sendMessage(Message.obtain(handler, 0));
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(CONNECT_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			// A null body throws here, and that is reported as message 1.
			out.write(body.getBytes("UTF-8"));
			out.close();
			// A 4xx or 5xx status makes getInputStream throw, so such replies also end as message
			// 1.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;) {
				buf.write(b, 0, n);
			}
			in.close();
			// The text goes through HttpHandler.removeBOM before the handler sees it.
			String reply = HttpHandler.removeBOM(buf.toString("UTF-8"));
			handler.sendMessage(Message.obtain(handler, 2, reply));
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendMessage(Message.obtain(handler, 1, e));
		} finally {
			if (conn != null) {
				// Runs on both paths, so the connection is released after an error too.
				conn.disconnect();
			}
		}
	}
}
