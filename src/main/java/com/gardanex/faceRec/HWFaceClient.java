/*
 * Holds only constants: status codes, two lengths and two storage names, whose values match the
 * same-named fields in HWFaceLib.
 */
package com.gardanex.faceRec;

public class HWFaceClient
{
  public static final int HW_OK = 0;
  public static final int HW_FAIL = -1;

  public static final int HW_FACEPOS_LEN = 4;
  public static final int HW_FACEINFO_LEN = 224;

  private static final String strDataFile = "GardanexFeature";
  private static final String strDataFile2 = "/data/data/com.gardanex.livingdetect/files";
}
