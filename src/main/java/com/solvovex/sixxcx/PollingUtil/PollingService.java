/*
 * A service that, on each start, runs a background thread to fetch new messages and show them as a
 * notification. The thread reads the username of the userinfo row flagged zddlbz = '1'. It posts
 * that value with the installation id to the query URL. A non-empty response body becomes a
 * notification that opens InfoActivity with the text under "message". onCreate builds the
 * notification template once, and every polling thread shares and reuses it through
 * showNotification.
 */
package com.solvovex.sixxcx.PollingUtil;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;

import com.solvovex.rsmc.InfoActivity;
import com.solvovex.rsmc.MyDatabaseHelper;
import com.solvovex.rsmc.R;
import com.solvovex.sixxcx.Util.PubInfo;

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

/**
 * 该服务负责信息的轮询处理
 */
public class PollingService extends Service {	
   
	public static final String ACTION = "com.solvovex.sixxcx.PollingUtil.PollingService";
	MyDatabaseHelper dbHelper; 
	/**
	 * The service itself, used by the polling thread for the installation id and the database
	 * helper.
	 */
	private Context context=this; 
	
	private NotificationManager mManager; 
    
    private Notification mNotification; 
    
    @Override 
    public IBinder onBind(Intent intent) { 
        return null; 
    } 
  
    @Override 
    public void onCreate() { 
        initNotifiManager(); 
    }
  
    /**
     * Every start request launches a further thread; earlier threads keep running until their
     * request ends.
     */
    @Override 
    public void onStart(Intent intent, int startId) { 
        // 开启线程轮询数据 
        new PollingThread().start();
    } 
      
    // 初始化通知栏配置 
    private void initNotifiManager() { 
        mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); 
        mNotification = new Notification(); 
        mNotification.icon = R.drawable.ic_launcher; 
        mNotification.tickerText = "新消息"; 
        // The |= adds sound while keeping any other default bits. flags is assigned outright, so
        // tapping clears the notification.
        mNotification.defaults |= Notification.DEFAULT_SOUND; 
        mNotification.flags = Notification.FLAG_AUTO_CANCEL; 
    } 
  
    // 处理通知栏显示问题 
    private void showNotification(String message) { 
        mNotification.when = System.currentTimeMillis();  
        Intent i = new Intent(this,InfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        i.putExtras(bundle);
        // Request code 0 and notify id 0 are fixed, so each new message replaces the notification
        // already shown, and its PendingIntent takes the new message.
        PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        mNotification.contentIntent = pi;
        mManager.notify(0, mNotification);  
    } 
      
    // 开线程轮询通知是否有新信息 
    class PollingThread extends Thread { 
        @SuppressWarnings("deprecation")
		@Override 
        public void run() { 
        	// Stays empty after any failure or a non-200 status, which skips the notification
        	// below.
        	String message ="" ;
        	// Stays empty when no row has zddlbz '1', and is then sent as an empty sfzhm
        	// parameter.
        	String sfzhm = "";
        	String httpUrl = PubInfo.URL+"/mhso/msg.m?method=queryMsg";
    		try {
    			String uuid = Installation.id(context);
    			// Each thread keeps its own helper, so concurrent polls don't close each other's.
    			MyDatabaseHelper dbHelper = new MyDatabaseHelper(context, "sixxcx.db3", 1);
    		    SQLiteDatabase db = dbHelper.getReadableDatabase();
    		    // When several rows match, only the first is read.
    		    Cursor c=db.rawQuery("select * from userinfo where zddlbz = '1' " ,new String[]{});
    			if (c.moveToFirst()) {
    				int usernameCol = c.getColumnIndex("username");
    				sfzhm = c.getString(usernameCol);
    			}
    			c.close();
    			// The database is closed before the network call.
    			dbHelper.close();
            	HttpPost httpRequest = new HttpPost(httpUrl); 
            	List<NameValuePair> params = new ArrayList<NameValuePair>(); 
            	params.add(new BasicNameValuePair("par" ,"HttpClient_android_Post")); //设置参数 
            	params.add(new BasicNameValuePair("sfzhm", sfzhm)); //设置参数
            	params.add(new BasicNameValuePair("uuid", uuid));
            	HttpEntity httpentity = new UrlEncodedFormEntity(params, "utf-8");
            	httpRequest.setEntity(httpentity);
                HttpClient httpclient = new DefaultHttpClient();
                
                // The multiplication turns PubInfo.connectTime from seconds into milliseconds, so
                // 10 gives a 10000 ms connect timeout and the same read timeout.
                httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, PubInfo.connectTime*1000);
                httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, PubInfo.connectTime*1000);
                
                HttpResponse httpResponse = httpclient.execute(httpRequest);   
            	if (httpResponse.getStatusLine().getStatusCode() == 200) {
                	message = EntityUtils.toString(httpResponse.getEntity(),"utf-8");
                }
                // A new client is built on every poll; shutting down its connection manager
                // releases its connections.
                httpclient.getConnectionManager().shutdown();
			} catch (Exception e) {
			}
        	if(message != null && !"".equals(message)){
        		showNotification(message); 
        	}
        } 
    } 

	/**
	 * Called by the system when the service is no longer used.
	 */
	@Override
	public void onDestroy() {
		  if(dbHelper!=null){
			 dbHelper.close();
		 }
		super.onDestroy();
	}
}
