/*
 * Loading this class runs the static block, so the first call to any native method here loads the
 * HWFaceRecogLibSDK library. If that load fails, it throws UnsatisfiedLinkError. Each method takes
 * raw image bytes, width, height and int arrays, and returns an int.
 */
package com.gardanex.faceRec;

public class FaceCoreHelper
{
    static {
        System.loadLibrary("HWFaceRecogLibSDK");
    }

    public static native int HwInitFace();

    public static native int HwReleaseFace();

    public static native int HwDetectMultiFaceAndEyeEx(byte[] bufImg, int width, int height, int[] facePos, int[] piAngles);

    public static native int HwGetFaceBlurScore(byte[] bufImg, int width, int height, int[] facePos, int[] score);

    public static native int HwVerifyFaceInstruction(byte[] srcImg, int width, int height, int[] facePos, int iISampleCount, int[] piSample);

    public static native int HwGetMultiFramesInfo(int[] piInfo, int iFaceCnt, int iVerifyCnt);
}
