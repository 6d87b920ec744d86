/*
 * Gives one shared instance that holds face-engine settings and buffers, and wraps the native
 * release call. It reads a key-code file back into static fields and writes that file under a
 * fixed directory. GetKeyCode and CreatInitKeyCodeFile build the same path from strDataFile2 and
 * strDataFile, so a key written by one is what the other loads. Most results are reported as HW_OK
 * (0) or HW_FAIL (-1), and exceptions are printed rather than thrown.
 */
package com.gardanex.faceRec;

import com.solvovex.BaseApplication;
import com.gardanex.utils.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class HWFaceLib
{
  public static final int HW_OK = 0;
  public static final int HW_FAIL = -1;
  public static final int HW_FACEPOS_LEN = 4;
  public static final int HW_FACEINFO_LEN = 224;
  public static final String strDataFile2 = "/data/data/com.gardanex.livingdetect/files";
  public static int iFailCount = 0;
  private static final String strDataFile = "GardanexFeature";
  private static HWFaceLib mInstance;
  private static int iFrameRate = 2;

  public static float fScore = 0.6F;
  private static int iClarityScore = 100;
  private static int iFailMax = 3;
  public static String outputPath = "/mnt/usb_storage";

  /**
   * Evaluated once when the class first loads, so BaseApplication.mContext must already be set by
   * then.
   */
  public static final String sdkDataFile = CommonUtil.getFileSavePath(BaseApplication.mContext)+"/"+ BaseApplication.mContext.getPackageName();
  /**
   * Allocates 1048576 ints (4 MiB) at class load, whether or not it is used.
   */
  private static final int[] piBuf = new int[1048576];
  private static byte[] srcAllocBuffer = null;
  private static int iSrcAllocSize = 0;
  public FaceRect objRect = new FaceRect();
  public int iWidth = 960;
  public int iHeight = 720;
  public boolean bStartRec = false;
  private eClockwise eCameraAngles = eClockwise.Rotation_0;
  private int iFeatureSize = 4000;
  private int iFaceMax = 1;

  private static final int iCaptureImageMax = 0;
  private int iFrameCount = 0;
  private int iCaptureImageCount = 0;
  public boolean bRecIng = true;

  private static byte[] bpKeyCode = null;
  private static int iKeyCodeSize = 0;

  /**
   * Creates the instance on the first call and returns the same object afterwards, so instance
   * fields such as objRect and bStartRec are shared by all callers.
   */
  public static HWFaceLib getInstance()
  {
    if (mInstance == null)
      mInstance = new HWFaceLib();
    return mInstance;
  }

  /**
   * Returns the native status unchanged.
   */
  public int ReleaseFaceEngine() {
    return FaceCoreHelper.HwReleaseFace();
  }

    // 读取已保存的授权码文件
    public int GetKeyCode() {
        int nResult = HW_OK;
        FileInputStream in = null;
        try {
            // CreatInitKeyCodeFile writes this same path, and the result is stored in the static
            // bpKeyCode and iKeyCodeSize.
            String strKeyCode = strDataFile2 + "/" + strDataFile + "/hwKeyCode.dat";
            File dstFile = new File(strKeyCode);
            if (dstFile.exists()) {
                in = new FileInputStream(strKeyCode);
                // available() is taken as the file size; an empty file sets iKeyCodeSize to 0 but
                // leaves any earlier bpKeyCode in place.
                iKeyCodeSize = in.available();
                if (iKeyCodeSize > 0) {
                    bpKeyCode = new byte[iKeyCodeSize];
                    in.read(bpKeyCode);
                }
            } else{
                nResult = HW_FAIL;
            }
            in.close();
        } catch (Exception e) {
            nResult = HW_FAIL;
            e.printStackTrace();
        }

        return nResult;
    }

  // 将授权码写入文件，必要时先创建目录
  public static int CreatInitKeyCodeFile(byte[] pbKeyCode, int iKeyCodeLen) {
        int nResult = HW_OK;

        try {
            // The result starts as HW_FAIL and becomes HW_OK only after the write succeeds, so a
            // non-positive length or a write error returns HW_FAIL.
            nResult = HW_FAIL;
            File file = new File(strDataFile2);
            if (!file.exists()) {
                // mkdir creates one level only, so the parent directory must exist before the
                // subdirectory below is made.
                file.mkdir();
            }
            File file1 = new File(strDataFile2 + "/" + strDataFile);
            if (!file1.exists()) {
                file1.mkdir();
            }
            String strFilePath = strDataFile2
                    + "/" + strDataFile + "/hwKeyCode.dat";
            File srcFile = new File(strFilePath);
            if (!srcFile.exists()) {
                srcFile.createNewFile();
            }
            // The length only gates the write: the whole pbKeyCode array is written, whatever
            // iKeyCodeLen is, and it replaces any earlier file content.
            if (iKeyCodeLen > HW_OK) {
                try {
                    FileOutputStream out = new FileOutputStream(strFilePath);
                    out.write(pbKeyCode);
                    out.flush();
                    out.close();
                    nResult = HW_OK;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            nResult = HW_FAIL;
            ex.printStackTrace();
        }

        return nResult;
    }

  // 小端序转换
  private byte[] Int2Bytes(int nSend)
  {
    // Puts the least significant byte first, so 0x01020304 gives {0x04, 0x03, 0x02, 0x01}; the
    // shift is applied before the & 0xFF mask.
    byte[] pbTemp = new byte[4];
    for (int i = 0; i < 4; i++) {
      pbTemp[i] = (byte)(nSend >> i * 8 & 0xFF);
    }
    return pbTemp;
  }


  private void copyDatabase(String strSrcFilePath, String strDstFilePath)
  {
    try {
      File srcFile = new File(strSrcFilePath);
      File dstFile = new File(strDstFilePath);
      // The destination is created before the source is checked, so a missing source still leaves
      // an empty destination file.
      if (!dstFile.exists()) {
        dstFile.createNewFile();
      }
      if ((srcFile != null) && (srcFile.exists())) {
        try (FileInputStream is = new FileInputStream(srcFile);
             FileOutputStream fos = new FileOutputStream(dstFile)) {
          // The whole source is read into memory at once; any failure is printed and swallowed,
          // and both streams are closed either way.
          byte[] srcData = new byte[is.available()];
          is.read(srcData, 0, is.available());
          fos.write(srcData);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Rotation in 90-degree clockwise steps; eCameraAngles starts at Rotation_0.
   */
  public enum eClockwise
  {
    Rotation_0, 
    Rotation_90, 
    Rotation_180, 
    Rotation_270;
  }
}
