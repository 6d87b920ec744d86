/*
 * Runs a liveness check: the phone must be held upright, then the user performs randomly chosen
 * head or face movements while the camera view reports progress. Intent extras "movements" and
 * "posNumber" set the pool of pose codes and how many to perform. The detection view calls
 * registerCallback, which draws the next pose or maps result codes onto messages for the UI
 * handler. The handler shows prompts, sound and animation and starts a 10-second timer per pose. A
 * success message opens ShowFacePictureActivity with the saved front-face picture, and any failure
 * or timeout finishes the activity.
 */
package com.solvovex.rsmc;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvovex.BaseActivity;
import com.gardanex.faceRec.UtilFunc;
import com.gardanex.utils.HWFaceDialogFactory;
import com.gardanex.utils.HWLogUtils;
import com.gardanex.views.HWFaceDetectShowView;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 活体检测
 */
public class FacePoseDemoActivity extends BaseActivity implements
        View.OnClickListener, HWFaceDetectShowView.IRegisterCallback {
    private RelativeLayout ll_show_view;// 显示检测结果
    private LinearLayout ll_living_anim;
    private TextView tv_show_progress_tip;//进度提示
    private TextView tv_motion_tip;//动作提示
    private ImageView img_detect_anim;// 动作动画
    protected Animation anim;
    private HWFaceDetectShowView detectview;
    private AnimationDrawable animationDrawable;
    private Handler detectHandler;
    private HandlerThread detectThread;
    private int cameraStyle;
    private Context mContext;
    /**
     * Frame size passed both to the detection SDK and to the YUV picture save in captureFrontFace.
     */
    private static int PIXEL_WIDTH = 640;
    private static int PIXEL_HEIGHT = 480;
    private MyCounterTimer countTimer;
    private static final String TAG = "FacePoseDemoActivity";
    int isInitSDKOK = -1;
    private SensorManager sensorManager = null;
    private Sensor sensor = null;
    /**
     * Pose code of the current step; the handler reads it to choose the prompt and copies it to
     * detectview.livingOrder.
     */
    private int order;
    /**
     * Indices into iPoseOrder; LinkedHashSet rejects duplicates and keeps insertion order, so
     * toArray()[fieldIndex] yields each step's pose with no pose repeated.
     */
    private Set<Integer> orders = new LinkedHashSet<Integer>();
    /**
     * Count of poses already started; reaching MAX_POS ends the sequence with success.
     */
    private int fieldIndex = 0;
    private MediaPlayer mediaPlayer = null;
    private String picpath = null;
    /**
     * Set in onDestroy so playVoiceTip no longer creates players after teardown.
     */
    private boolean isFinished = false;
    /**
     * Guards against launching the result screen more than once when several success messages
     * arrive.
     */
    private boolean isSuccess=false;
    private boolean isCancel=false;
    /**
     * Pool of pose codes; the default single code 8 is shown by the handler as the blink prompt.
     */
    private int[] iPoseOrder = {8};//动作顺序
    /**
     * Evaluated once from the default array, so it stays 1 unless "posNumber" parses, even when
     * "movements" supplies a longer list.
     */
    private int MAX_POS = iPoseOrder.length;//动作个数
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_demo);
        // "movements" is a comma list such as "1,4,5", giving {1,4,5}; any part that is not an
        // integer throws, and the catch keeps the previous array unchanged.
        String posOrder = getIntent().getStringExtra("movements");
        if(posOrder!=null && !posOrder.isEmpty())
        {
            String[] splits = posOrder.split(",");
            try {
                if (splits.length > 0) {
                    int[] ret = new int[splits.length];
                    for (int i = 0; i < splits.length; i++) {
                        ret[i] = Integer.valueOf(splits[i]);
                    }
                    iPoseOrder = ret;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // "posNumber" caps the number of poses to perform; a value above the pool size is cut to
        // it, so "5" with three movements gives 3, and a null or non-numeric value leaves MAX_POS
        // as it was.
        String posNum = getIntent().getStringExtra("posNumber");
        try {
            MAX_POS=Integer.valueOf(posNum);
            if(MAX_POS>iPoseOrder.length)
                MAX_POS=iPoseOrder.length;
        }catch (Exception e){
            e.printStackTrace();
        }
        mContext = getApplicationContext();
        // With a single camera, style 0 is used; with two or more, style 1. The same value goes to
        // SDK init and to preview start.
        if (Camera.getNumberOfCameras() == 1)
            cameraStyle = 0;
        else
            cameraStyle = 1;
        // May be null on devices without an orientation sensor; initAllDatas then skips
        // registering, and the upright check never runs.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_ORIENTATION);
        initViews();
        // Background looper used to start the camera preview off the main thread.
        detectThread = new HandlerThread("detect");
        detectThread.start();
        detectHandler = new Handler(detectThread.getLooper());
        anim = AnimationUtils.loadAnimation(mContext, R.anim.anim_left_in);
        anim.setDuration(500);
        // A non-zero result triggers one retry; the retry's result is not stored in isInitSDKOK.
        isInitSDKOK = detectview.onInitSDK(PIXEL_WIDTH, PIXEL_HEIGHT, cameraStyle);
        if (0 != isInitSDKOK)
            detectview.onInitSDK(PIXEL_WIDTH, PIXEL_HEIGHT, cameraStyle);
        // Must run after initViews, since it resets flags on detectview and sets the image on
        // img_detect_anim.
        initAllDatas();
    }

    /**
     * 初始化控件
     */
    private void initViews()   {
        ll_show_view = findViewById(R.id.ll_show_view);
        ll_living_anim = findViewById(R.id.ll_living_anim);
        tv_show_progress_tip = findViewById(R.id.tv_show_progress_tip);
        tv_motion_tip = findViewById(R.id.tv_motion_tip);
        img_detect_anim = findViewById(R.id.img_detect_anim);
        anim = AnimationUtils.loadAnimation(mContext, R.anim.anim_left_in);
        anim.setDuration(500);
        detectview = findViewById(R.id.surface_view);

        detectview.setSurfaceView(findViewById(R.id.surface_cover));
        detectview.onRegisterResultCallback(FacePoseDemoActivity.this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Preview restarts on every resume, and the call runs on the detect thread rather than the
        // UI thread.
        detectHandler.post(new Runnable() {

            @Override
            public void run() {
                detectview.onStartPreview(cameraStyle);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    /**
     * 初始化信息
     */
    private void initAllDatas() {
        // Resets the detection view's gating flags so a check starts from the upright-phone stage,
        // and clears any previously drawn pose sequence.
        fieldIndex = 0;
        detectview.isVertivcalOk = false;
        detectview.isStartLiving = false;
        detectview.bPreviewing = false;
        detectview.isLightOk = false;
        img_detect_anim.setImageResource(R.drawable.vertical_tip);
        if (sensor != null) {
            sensorManager.registerListener(sensorListener, sensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (orders != null && orders.size() > 0) {
            orders.clear();
        }
    }

    @Override
    public void onBackPressed() {
        // Stops timer, sound, sensor, animation and camera before finishing, so none of them keep
        // calling into a closing activity.
        if (null != countTimer)
            countTimer.cancel();
        if (null != mediaPlayer && mediaPlayer.isPlaying())
            mediaPlayer.stop();
        if (null != sensorListener)
            sensorManager.unregisterListener(sensorListener);
        if (null != animationDrawable && animationDrawable.isRunning())
            animationDrawable.stop();
        detectview.releaseCamera();
        finish();
    }


    /**
     * 展示检测结果信息
     *
     * @param resid
     * @param msg
     */
    private void showResultView(int resid, String msg) {
        // Cancels the timer and animation and releases the camera before the outcome is handled,
        // so no further frames or ticks arrive afterwards.
        detectview.mIsHaveFace = true;
        if (null != countTimer)
            countTimer.cancel();
        if (null != animationDrawable)
            animationDrawable.stop();
        if (null != detectview)
            detectview.releaseCamera();
        tv_show_progress_tip.setText("");

        Animation anim = AnimationUtils.loadAnimation(mContext,
                R.anim.anim_bounce_interpolator);
        anim.setInterpolator(AnimationUtils.loadInterpolator(mContext,
                android.R.anim.bounce_interpolator));
        anim.setDuration(1000);

        // Success is decided only by whether the message contains "成功"; every other text,
        // including the timeout message, counts as failure and just finishes.
        if (msg.contains("成功")) {
            if (null != sensorListener)
                sensorManager.unregisterListener(sensorListener);
            if(!isSuccess) {
                isSuccess =true;
                Log.e(TAG, "showResultView: -> success");
                Toast.makeText(mContext,"检测成功",Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(mContext, ShowFacePictureActivity.class);
                intent.putExtra("path",picpath);
                startActivity(intent);
                finish();
            }
        }
        else{
            Toast.makeText(mContext,"检测失败",Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void registerCallback(int nResultType, int mProgressName,
                                 String strLog) {
        // Result codes from the detection view are turned into handler messages so UI work runs on
        // the handler's thread; for every code except -1, strLog travels in the bundle.
        Message msg = new Message();
        Bundle bdl = new Bundle();
        if (nResultType != -1) {
            bdl.putString("strLog", strLog);
            msg.setData(bdl);
        }
        switch (nResultType) {
            case 0:
                //活体检测开始
                detectview.isStartLiving = true;
                //处理动作序列
                while (orders.size() < MAX_POS) {
                    // Yields an index from 0 to length-1: with length 3 and random 0.5, 1.5+1=2.5
                    // truncates to 2, minus 1 gives 1.
                    int index = (int) ((Math.random() * iPoseOrder.length + 1)) - 1;
                    orders.add(index);
                }
                //判断是否结束
                if (fieldIndex >= MAX_POS) {
                    handler.sendEmptyMessage(7);
                    break;
                }
                //取消定时器
                if (null != countTimer){countTimer.cancel();}
                try {
                    // Between poses, a short praise sound plays and the calling thread sleeps one
                    // second so it is not cut off by the next prompt.
                    if (fieldIndex != 0) {
                        playVoiceTip(R.raw.good);
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (fieldIndex < 0) {
                    fieldIndex = 0;
                }
                if (fieldIndex > MAX_POS) {
                    fieldIndex = MAX_POS;
                }
                // Picks the step's index by position in the insertion-ordered set, then advances,
                // so the same random sequence is walked in order.
                int orderIndex = (Integer) orders.toArray()[fieldIndex];
                fieldIndex++;
                order = iPoseOrder[orderIndex];
                // Resets the view's per-pose frame count and front-face flag so the new pose is
                // judged from fresh frames.
                detectview.numframe = 0;
                detectview.isFrontFaceOK = false;
                //显示活体动作
                handler.sendEmptyMessage(0);
                break;
            case 1:
                msg.what = 8;
                handler.sendMessage(msg);
                break;
            case 2:
                detectview.isLightOk = false;
                detectview.isVertivcalOk = false;
                detectview.isStartLiving = false;
                detectview.mIsHaveFace = false;
                msg.what = 9;
                handler.sendMessage(msg);
                break;
            case 3:
                msg.what = 3;
                handler.sendMessage(msg);
                break;
            case 4:
                msg.what = 4;
                handler.sendMessage(msg);
                break;
            case -6:
                // Error code -6 is shown as a dialog immediately instead of going through the
                // handler.
                Dialog dialog = HWFaceDialogFactory.getSimpleMsgDialog(this, strLog);
                dialog.show();
                break;
            case 6:
                msg.what = 6;
                handler.sendMessage(msg);
                break;
            case 7:
                // Callback code 7 becomes message 10, which the handler shows as a toast.
                msg.what = 10;
                handler.sendMessage(msg);
                break;
            case 8:
                msg.what = 1000;
                handler.sendMessage(msg);
                break;
            case -1:
                handler.sendEmptyMessage(-1);
                break;
            case -2:
                msg.what = -2;
                handler.sendMessage(msg);
                break;
            case -3:
                msg.what = -3;
                handler.sendMessage(msg);
                break;
            case -4:
                msg.what = -4;
                handler.sendMessage(msg);
                break;
            default:
                break;
        }

    }
    @Override
    public void captureFrontFace(byte[] picData) {
        try {
            // Saves the raw YUV frame as a picture; the resulting path is what the success branch
            // passes to ShowFacePictureActivity, and stays null if saving throws.
            picpath = UtilFunc.saveYUVtoPictureCamera(picData, PIXEL_HEIGHT, PIXEL_WIDTH, 1, 2, 3, 4, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        private final String TAG = getClass().getSimpleName();

        @Override
        public void handleMessage(Message msg) {
            String strLog = msg.getData().getString("strLog");
            HWLogUtils.e(TAG, "msg.what = " + msg.what);
            HWLogUtils.e(TAG, "msg = " + strLog);
            switch (msg.what) {
                case 0: {
                    // 开始活体展示
                    if (null != img_detect_anim)
                        img_detect_anim.setVisibility(View.VISIBLE);
                    // Cleared for each new pose; the countdown sets it again after about two
                    // seconds.
                    detectview.motioned = false;
                    String motionStr = "";
                    tv_motion_tip.setVisibility(View.VISIBLE);
                    ll_living_anim.startAnimation(anim);
                    // Each known pose code gets its own text, sound and frame animation; an
                    // unknown code shows no prompt, yet the timer still starts.
                    switch (order) {
                    	case 1:
                            motionStr = "请向左或者向右转头";
                            playVoiceTip(R.raw.live_head_left_right);
                            tv_motion_tip.setText(motionStr);
                            img_detect_anim
                                    .setImageResource(R.drawable.anim_head_left_right);
                            animationDrawable = (AnimationDrawable) img_detect_anim
                                    .getDrawable();
                            animationDrawable.start();
                            break;
                        case 4:
                            motionStr = "请抬头或者低头";
                            playVoiceTip(R.raw.live_up_down);
                            tv_motion_tip.setText(motionStr);
                            img_detect_anim
                                    .setImageResource(R.drawable.anim_head_up_down);
                            animationDrawable = (AnimationDrawable) img_detect_anim
                                    .getDrawable();
                            animationDrawable.start();
                            break;
                        case 5:
                            motionStr = "请张嘴";
                            playVoiceTip(R.raw.live_mouth_open);
                            tv_motion_tip.setText(motionStr);
                            img_detect_anim
                                    .setImageResource(R.drawable.anim_mouth_open);
                            animationDrawable = (AnimationDrawable) img_detect_anim
                                    .getDrawable();
                            animationDrawable.start();
                            break;
                        case 8:
                            motionStr = "请眨眼";
                            playVoiceTip(R.raw.live_eye_blink);
                            tv_motion_tip.setText(motionStr);
                            img_detect_anim
                                    .setImageResource(R.drawable.anim_eye_close_on);
                            animationDrawable = (AnimationDrawable) img_detect_anim
                                    .getDrawable();
                            animationDrawable.start();
                            break;
                        default:
                    }
                    // Ten seconds per pose ticking every second; finishing before the pose
                    // completes counts as a timeout failure.
                    countTimer = new MyCounterTimer(10000, 1000);
                    countTimer.start();
                    detectview.livingOrder = order;
                    break;}
                case 4:
                    tv_show_progress_tip.setText(strLog);
                    break;
                case 3:
                    tv_show_progress_tip.setText(strLog);
                    break;
                case -1:
                    tv_show_progress_tip.setText("请让我看清楚您的正脸");
                    break;
                case 6:
                    tv_show_progress_tip.setText(strLog);
                    break;
                case 7:
                    showResultView(R.drawable.result_success, "活体检测成功");
                    break;
                case 8:
                    showResultView(R.drawable.result_failded, strLog);
                    break;
                case 9:
                    // Failure code 2 arrives after the detection flags were already reset in
                    // registerCallback; this stops the animation and timer before showing the
                    // result.
                    if (null != animationDrawable)
                        animationDrawable.stop();
                    img_detect_anim.setVisibility(View.GONE);
                    //清除其他任务
                    if (null != countTimer)
                        countTimer.cancel();
                    showResultView(R.drawable.result_failded, strLog);
                    break;
                case 1000:
                    tv_show_progress_tip.setText(strLog);
                    break;
                case -4:
                    tv_show_progress_tip.setText(strLog);
                    break;
                case -3:
                    tv_show_progress_tip.setText(strLog);
                    break;
                case -2:
                    tv_show_progress_tip.setText(strLog);
                    break;
                case 10:
                    toastStr(strLog);
                    break;
            }
        }
    };

    /**
     * Countdown per pose that shows the remaining seconds and reports a timeout through
     * showResultView when it runs out.
     */
    class MyCounterTimer extends CountDownTimer {

        public MyCounterTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            tv_show_progress_tip.setVisibility(View.VISIBLE);
            // For 7400 ms left this builds "倒计时: 7秒"; the span covers from just after the colon to
            // before "秒", so " 7" is bold, larger and cyan.
            String tipStr = "倒计时: "
                    + (millisUntilFinished / 1000) + "秒";
            SpannableString spStr = new SpannableString(tipStr);
            int start = tipStr.indexOf(":") + 1;
            int end = tipStr.indexOf("秒");
            spStr.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                    start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spStr.setSpan(new RelativeSizeSpan(1.6f), start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置大小
            spStr.setSpan(new ForegroundColorSpan(Color.CYAN), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_show_progress_tip.setText(spStr);
            // Tests the whole text for digit 8 or 7, which for a 10-second timer first matches at
            // 8 seconds left; once set, it stays true until the next pose resets it.
            if (tipStr.contains("8") || tipStr.contains("7")) {
                detectview.motioned = true;
            }
        }

        @Override
        public void onFinish() {
            // The result view already releases the camera; this call repeats it.
            showResultView(R.drawable.result_failded, "活体检测超时");
            tv_show_progress_tip.setText("");
            detectview.releaseCamera();
        }
    }

    /**
     * 方向传感器监听
     */
    private SensorEventListener sensorListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        public void onSensorChanged(SensorEvent event) {
            // values[1] of the orientation sensor is pitch in degrees; only negative readings are
            // handled, using their magnitude.
            float angleY = event.values[1];
            if (angleY < 0) {
                angleY = Math.abs(angleY);
                // Pitch magnitude from 70 to 110 degrees counts as upright; for example -95
                // becomes 95 and passes.
                if (70.0f <= angleY && angleY <= 110.0f) {
                    // 竖直可以进入活体检测
                    detectview.isVertivcalOk = true;
                } else {
                    // 添加在活体过程中不能进行竖直检测
                    if (!detectview.isStartLiving) {
                        // Out of range before liveness has started: clears the upright flag, stops
                        // timer and animation, and shows the hold-upright prompt again.
                        detectview.isVertivcalOk = false;
                        if (null != animationDrawable)
                            animationDrawable.stop();
                        String topBottomString = "请竖直握紧手机";
                        tv_show_progress_tip.setText(topBottomString);
                        img_detect_anim.setImageResource(R.drawable.vertical_tip);
                        if (null != countTimer)
                            countTimer.cancel();
                        if (null != animationDrawable)
                            animationDrawable.stop();
                        tv_motion_tip.setVisibility(View.GONE);
                        // Starting and then immediately clearing the animation resets the panel's
                        // view state without letting the slide play.
                        ll_living_anim.startAnimation(anim);
                        ll_living_anim.clearAnimation();
                    }

                }
            }
        }
    };

    /**
     * 播放声音
     *
     * @param resid
     */
    private void playVoiceTip(int resid) {
        // A new player is created for every tip; an existing one is stopped if playing and
        // released first, so only one sound plays and no player leaks.
        if (!isFinished) {
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer.create(mContext, resid);
                mediaPlayer.start();
            } else {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
                // MediaPlayer.create can return null if the resource cannot be prepared; this code
                // calls start without a null check.
                mediaPlayer = MediaPlayer.create(mContext, resid);
                try {
                    mediaPlayer.start();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before releasing the player so later playVoiceTip calls from callbacks do nothing.
        isFinished = true;
        if (null != countTimer)
            countTimer.cancel();
        // Stops the preview looper; anything still queued on it is dropped.
        detectThread.quit();
        detectview.onReleaseSDK();
        detectview.onRegisterResultCallback(null);
        if (null != mediaPlayer) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        sensorManager.unregisterListener(sensorListener);
    }
}
