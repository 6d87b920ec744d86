/*
 * Exposes methods to page JavaScript in the WebView, each passing the call to the owning
 * MainActivity. The methods cover showing a toast, login storage through the activity's database
 * helper, switching off the WebView cache, device id lookup and starting scan, face or card
 * actions. Calls arrive on the WebView's bridge thread, so WebView work is posted through the
 * given handler.
 */
package com.solvovex.rsmc;

import android.os.Handler;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.solvovex.sixxcx.PollingUtil.Installation;

public class JsObject {

    private Handler handler = null;
    private MainActivity mainActivity = new MainActivity();  //创建一个MainActivity对象
    private WebView  webView = null;

    /**
     * Looks up the WebView from the activity's layout, so the activity's content view must already
     * be set when this object is created.
     */
    public JsObject(MainActivity mainActivity, Handler handler) {
        //保存MainActivity的引用
        this.mainActivity = mainActivity;
        webView = mainActivity.findViewById(R.id.webView);
        this.handler = handler;
    }

    @JavascriptInterface
    public void showToast(String str) {  //JavaScript调用此方法
        // Blank lines are added around the text to pad the toast, which sits at the top, centred,
        // 200 pixels down.
        Toast toast = Toast.makeText(mainActivity.getApplicationContext(), "\n\n" + str + "\n\n", Toast.LENGTH_SHORT);  // 创建一个Toast提示消息
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);  //设置Toast显示位置,其中200为距离顶部的距离
        toast.show();  // 显示吐司
    }

    @JavascriptInterface
    public void updateLog(String username,String password,String save,String zddl){
        // Stores the page's login fields through the activity, passing a database from the
        // activity's helper.
        mainActivity.updateLogin(mainActivity.dbHelper.getReadableDatabase(),username,password,save,zddl);
    }

    @JavascriptInterface
    public void cancle(){
        mainActivity.logout(mainActivity.dbHelper.getReadableDatabase());
    }

    @JavascriptInterface
    public void closeCache(){
        // 页面调用在JavaBridge线程上，WebView只能在主线程上操作
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Turns off the WebView cache for later loads; the setting stays in place until
                // changed again.
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            }
        });
    }

    @JavascriptInterface
    public void setPathLength(String length){
        // Stores the value on the activity as a string; no parsing or checking happens here.
        mainActivity.pathLength=length;
    }

    @JavascriptInterface
    public String queryLogonInfo(){
        return mainActivity.queryLogin(mainActivity.dbHelper.getReadableDatabase());
    }

    @JavascriptInterface
    public void initLogon(){
        mainActivity.queryAndSetLogon();
    }
    @JavascriptInterface
    public String getUuid(){
        // Returns the installation id produced by Installation.id for the application context.
        return Installation.id(mainActivity.getApplicationContext());
    }

    @JavascriptInterface
    public void QRCode(){
        mainActivity.QRCode();
    }

    @JavascriptInterface
    public void DeteFace(){
        mainActivity.DeteFace();
    }

    @JavascriptInterface
    public void DeteCard(){
        mainActivity.DeteCard();
    }

    @JavascriptInterface
    public void Eye(){
        mainActivity.Eye();
    }

    /**
     * Overload taking the movement list and pose count that the liveness activity reads as its
     * "movements" and "posNumber" extras.
     */
    @JavascriptInterface
    public void Eye(String movements,String posNumber){
        mainActivity.Eye(movements,posNumber );
    }
}
