/*
 * Mutable record of a face's box corners, integer attributes and an int array, with no behaviour;
 * fields default to zero or null.
 */
package com.gardanex.faceRec;

public class FacePos
{
	public int leftx;
	public int lefty;
	public int rightx;
	public int righty;
	public int nSelected;
	public int nID;
	public int nConfidence;
	public int nRow;
	public int nCol;
	public int nWidth;
	public int nHeight;
	public int nJpgLength;
	public int[] pAIInfo;
}
