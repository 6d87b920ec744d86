/*
 * Public record for one user: image size, image count, image bytes, strId, name and face-position
 * ints.
 */
package com.gardanex.faceRec;

public class OUserInfo {

	public int nHeight;
	public int nWidth;
	public int nImgNum;
	public byte[] pbImageArray;
	public int strId ;
	public String strName;
	public int[] pFacePos;
};
