/*
 * Mutable box holding the left, right, top and bottom edges as ints; HWFaceLib keeps one in
 * objRect.
 */
package com.gardanex.faceRec;

public class FaceRect
{
	public int iLeft;
	public int iRight;
	public int iTop;
	public int iBottom;
}
