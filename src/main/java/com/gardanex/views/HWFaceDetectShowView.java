/*
 * A camera preview SurfaceView that sends every preview frame through FaceCoreHelper and reports
 * outcomes to an IRegisterCallback. onInitSDK must run before onStartPreview, because it stores
 * the frame size that both the preview size and the native calls use. The caller drives the flow
 * through the public flags. Frames are ignored until isVertivcalOk is set. Before isStartLiving,
 * the view counts consecutive frontal frames and hands one over as the front face. After
 * isStartLiving, and only while motioned is set, each frame goes to HwVerifyFaceInstruction.
 */
package com.gardanex.views;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.gardanex.faceRec.FaceCoreHelper;

/**
 * Stand-in: camera preview view of the face SDK. Checks each preview frame with the face engine
 * (FaceCoreHelper) and reports to IRegisterCallback; only what FacePoseDemoActivity uses.
 */
public class HWFaceDetectShowView extends SurfaceView implements Camera.PreviewCallback {
    /**
     * Counts frames in a row. After the third, the capture repeats on every further frontal frame
     * until the caller sets isStartLiving.
     */
    private static final int FRONT_FRAMES = 3;// 连续正脸帧数
    /**
     * Compared against the absolute values of angles[0] and angles[1].
     */
    private static final int MAX_ANGLE = 15;// 正脸允许的偏转
    public boolean isVertivcalOk, isStartLiving, bPreviewing, isLightOk, mIsHaveFace, isFrontFaceOK, motioned;
    /**
     * numframe is the frontal-frame streak in the first phase and the frame index passed to
     * verification in the second; livingOrder is passed through sample.
     */
    public int numframe, livingOrder;
    private int width, height;
    private Camera camera;
    private IRegisterCallback callback;
    /**
     * These buffers are reused by every native call so no arrays are allocated per frame.
     */
    private final int[] facePos = new int[4];
    private final int[] angles = new int[3];
    private final int[] sample = new int[1];

    public HWFaceDetectShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * cameraStyle is not used here; w and h must be a preview size the camera supports.
     */
    public int onInitSDK(int w, int h, int cameraStyle) {
        width = w;
        height = h;
        return FaceCoreHelper.HwInitFace();
    }

    public void onReleaseSDK() {
        FaceCoreHelper.HwReleaseFace();
    }

    /** 上层透明的覆盖层 */
    public void setSurfaceView(SurfaceView cover) {
        // Puts the cover above this view with a transparent format, so the preview shows through
        // wherever nothing is drawn.
        cover.setZOrderOnTop(true);
        cover.getHolder().setFormat(PixelFormat.TRANSPARENT);
    }

    public void onRegisterResultCallback(IRegisterCallback callback) {
        this.callback = callback;
    }

    /**
     * cameraStyle is the camera id. Any failure is only printed, and bPreviewing keeps its earlier
     * value.
     */
    public void onStartPreview(int cameraStyle) {
        try {
            camera = Camera.open(cameraStyle);
            Camera.Parameters params = camera.getParameters();
            params.setPreviewSize(width, height);
            camera.setParameters(params);
            // Rotates only what is displayed; frames reach onPreviewFrame unrotated.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
            bPreviewing = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before release, so no frame is delivered to a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        bPreviewing = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (!isVertivcalOk || callback == null)
            return;
        // A result of zero or less counts as no face. It resets the streak and reports type 2
        // during liveness, or type -1 otherwise.
        if (FaceCoreHelper.HwDetectMultiFaceAndEyeEx(data, width, height, facePos, angles) <= 0) {
            mIsHaveFace = false;
            numframe = 0;
            if (isStartLiving)
                callback.registerCallback(2, 0, "未检测到人脸");
            else
                callback.registerCallback(-1, 0, "");
            return;
        }
        mIsHaveFace = true;
        if (!isStartLiving) {
            // 正脸稳定若干帧后保存正脸图片, 开始活体检测
            if (Math.abs(angles[0]) > MAX_ANGLE || Math.abs(angles[1]) > MAX_ANGLE) {
                numframe = 0;
                callback.registerCallback(3, 0, "请正对屏幕");
            } else if (++numframe >= FRONT_FRAMES) {
                isFrontFaceOK = true;
                callback.captureFrontFace(data);
                callback.registerCallback(0, 0, "");
            }
        } else if (motioned) {
            // 第0帧为基准, 之后的帧与其比较
            sample[0] = livingOrder;
            // numframe is passed before it is incremented. A result of 1 clears motioned, so later
            // frames skip verification until the caller sets it again.
            if (FaceCoreHelper.HwVerifyFaceInstruction(data, width, height, facePos, numframe++, sample) == 1) {
                motioned = false;
                callback.registerCallback(0, 0, "");
            }
        }
    }

    /**
     * The result types used here are -1, 0, 2 and 3; progress is always 0.
     */
    public interface IRegisterCallback {
        void registerCallback(int nResultType, int progress, String strLog);

        void captureFrontFace(byte[] picData);
    }
}
