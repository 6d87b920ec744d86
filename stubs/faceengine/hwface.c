/*
 * Stand-in for the vendor face engine (libHWFaceRecogLibSDK), which cannot be had:
 * plain C JNI versions of the natives of com.gardanex.faceRec.FaceCoreHelper.
 *
 * Input convention (only the Y plane of the NV21 frame is read, width*height bytes):
 *  - face:  the pixels with luma >= 200 (BRIGHT); their bounding box is the face if it is at
 *           least 64x64 and at least 40% of it is bright. One face at most.
 *           facePos = {left, top, right, bottom};
 *           piAngles = {yaw, pitch, roll}, where yaw/pitch are the face centre's offset from the
 *           frame centre in percent of the frame width/height and roll is 0.
 *  - dark features inside the face box are pixels with luma < 64 (DARK):
 *           eyes open  = dark pixels in the eye band, rows [top + h/4, top + h/2);
 *           mouth open = dark pixels in the mouth band, rows [top + 2h/3, bottom);
 *           a band counts as dark when at least 1/25 of its samples are dark.
 *  - actions (HwVerifyFaceInstruction, piSample[0] = action code, iISampleCount = index of the
 *    frame within the action; frame 0 is stored as the baseline and returns 0; a later frame
 *    returns 1 when the action is seen against the baseline, else 0):
 *           1 head left/right: face centre moved horizontally by >= 1/5 of the face width;
 *           4 head up/down:    face centre moved vertically by >= 1/5 of the face height;
 *           5 mouth open:      the mouth band's dark state differs from the baseline;
 *           8 blink:           the eye band's dark state differs from the baseline.
 * Pixels are sampled on a 4-pixel grid.
 */
#include <jni.h>
#include <stdlib.h>

#define BRIGHT 200
#define DARK 64
#define STEP 4
#define MIN_FACE 64

static int base_cx, base_cy, base_eye, base_mouth;

/* 1 when at least 1/25 of the samples of rows [y0, y1) inside the box are dark */
static int band_dark(const unsigned char *y, int width, const int *box, int y0, int y1)
{
    int x, r, dark = 0, total = 0;
    for (r = y0; r < y1; r += STEP)
        for (x = box[0]; x <= box[2]; x += STEP) {
            total++;
            if (y[r * width + x] < DARK)
                dark++;
        }
    return total > 0 && dark * 25 >= total;
}

static int eye_dark(const unsigned char *y, int width, const int *box)
{
    int h = box[3] - box[1];
    return band_dark(y, width, box, box[1] + h / 4, box[1] + h / 2);
}

static int mouth_dark(const unsigned char *y, int width, const int *box)
{
    int h = box[3] - box[1];
    return band_dark(y, width, box, box[1] + h * 2 / 3, box[3]);
}

/* bounding box of the bright pixels; 1 if it is a face */
static int find_face(const unsigned char *y, int width, int height, int *box)
{
    int x, r, bright = 0, total, bw, bh;
    box[0] = width; box[1] = height; box[2] = -1; box[3] = -1;
    for (r = 0; r < height; r += STEP)
        for (x = 0; x < width; x += STEP)
            if (y[r * width + x] >= BRIGHT) {
                bright++;
                if (x < box[0]) box[0] = x;
                if (x > box[2]) box[2] = x;
                if (r < box[1]) box[1] = r;
                if (r > box[3]) box[3] = r;
            }
    bw = box[2] - box[0];
    bh = box[3] - box[1];
    if (bw < MIN_FACE || bh < MIN_FACE)
        return 0;
    total = (bw / STEP + 1) * (bh / STEP + 1);
    return bright * 10 >= total * 4;
}

static void put_ints(JNIEnv *env, jintArray arr, const jint *v, jsize n)
{
    jsize len = (*env)->GetArrayLength(env, arr);
    (*env)->SetIntArrayRegion(env, arr, 0, len < n ? len : n, v);
}

JNIEXPORT jint JNICALL Java_com_gardanex_faceRec_FaceCoreHelper_HwInitFace(JNIEnv *env, jclass cls)
{
    base_cx = base_cy = base_eye = base_mouth = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_gardanex_faceRec_FaceCoreHelper_HwReleaseFace(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_gardanex_faceRec_FaceCoreHelper_HwDetectMultiFaceAndEyeEx(
        JNIEnv *env, jclass cls, jbyteArray bufImg, jint width, jint height,
        jintArray facePos, jintArray piAngles)
{
    int box[4], found;
    jint angles[3];
    jbyte *img = (*env)->GetByteArrayElements(env, bufImg, NULL);
    found = find_face((const unsigned char *) img, width, height, box);
    (*env)->ReleaseByteArrayElements(env, bufImg, img, JNI_ABORT);
    if (!found)
        return 0;
    angles[0] = ((box[0] + box[2]) / 2 - width / 2) * 100 / width;
    angles[1] = ((box[1] + box[3]) / 2 - height / 2) * 100 / height;
    angles[2] = 0;
    put_ints(env, facePos, (jint *) box, 4);
    put_ints(env, piAngles, angles, 3);
    return 1;
}

JNIEXPORT jint JNICALL Java_com_gardanex_faceRec_FaceCoreHelper_HwVerifyFaceInstruction(
        JNIEnv *env, jclass cls, jbyteArray srcImg, jint width, jint height,
        jintArray facePos, jint iISampleCount, jintArray piSample)
{
    jint box[4], action, seen = 0;
    int cx, cy, eye, mouth;
    jbyte *img;
    (*env)->GetIntArrayRegion(env, facePos, 0, 4, box);
    (*env)->GetIntArrayRegion(env, piSample, 0, 1, &action);
    img = (*env)->GetByteArrayElements(env, srcImg, NULL);
    eye = eye_dark((const unsigned char *) img, width, (int *) box);
    mouth = mouth_dark((const unsigned char *) img, width, (int *) box);
    (*env)->ReleaseByteArrayElements(env, srcImg, img, JNI_ABORT);
    cx = (box[0] + box[2]) / 2;
    cy = (box[1] + box[3]) / 2;
    if (iISampleCount == 0) {
        base_cx = cx; base_cy = cy; base_eye = eye; base_mouth = mouth;
        return 0;
    }
    switch (action) {
    case 1: seen = abs(cx - base_cx) * 5 >= box[2] - box[0]; break;
    case 4: seen = abs(cy - base_cy) * 5 >= box[3] - box[1]; break;
    case 5: seen = mouth != base_mouth; break;
    case 8: seen = eye != base_eye; break;
    }
    return seen;
}

/* not used by the app */
JNIEXPORT jint JNICALL Java_com_gardanex_faceRec_FaceCoreHelper_HwGetFaceBlurScore(
        JNIEnv *env, jclass cls, jbyteArray bufImg, jint width, jint height,
        jintArray facePos, jintArray score)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_gardanex_faceRec_FaceCoreHelper_HwGetMultiFramesInfo(
        JNIEnv *env, jclass cls, jintArray piInfo, jint iFaceCnt, jint iVerifyCnt)
{
    return 0;
}
