/*
 * Converts an NV21 camera frame to ARGB pixel by pixel and wraps it in a Bitmap. It then writes
 * the Bitmap as a JPEG at quality 90 into the app's external files directory and returns the
 * file's absolute path.
 */
package com.gardanex.faceRec;

import android.graphics.Bitmap;

import com.gardanex.utils.CommonUtil;
import com.solvovex.BaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in: picture helpers of the face SDK (only what its callers use).
 */
public class UtilFunc {

    /**
     * 将相机预览帧(NV21)保存为JPEG图片, 返回文件路径.
     * height/width: 帧的高和宽; 其余参数本实现不使用.
     */
    public static String saveYUVtoPictureCamera(byte[] data, int height, int width,
                                                int p1, int p2, int p3, int p4, int p5) throws IOException {
        // data must hold at least width*height*3/2 bytes: the full Y plane, then the interleaved
        // chroma plane.
        int frameSize = width * height;
        int[] argb = new int[frameSize];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int Y = data[y * width + x] & 0xFF;
                // One V/U pair is shared by each 2x2 block, so the chroma row is y>>1 and the
                // column is rounded down to even; for example x=5, y=3 gives frameSize + width +
                // 4.
                int uv = frameSize + (y >> 1) * width + (x & ~1);
                int V = (data[uv] & 0xFF) - 128;
                int U = (data[uv + 1] & 0xFF) - 128;
                // The coefficients are the full-range BT.601 YUV-to-RGB ones, and V precedes U in
                // NV21.
                int r = clamp(Y + (int) (1.402f * V));
                int g = clamp(Y - (int) (0.344f * U + 0.714f * V));
                int b = clamp(Y + (int) (1.772f * U));
                argb[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        File file = new File(CommonUtil.getFileSavePath(BaseApplication.mContext),
                "face_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Recycling frees the pixel memory once the JPEG is written; the Bitmap must not be used
        // afterwards.
        bitmap.recycle();
        return file.getAbsolutePath();
    }

    /**
     * Keeps a channel in 0..255; for example Y=250 with V=100 gives 250+140=390, clamped to 255.
     */
    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
