/*
 * Holds a left-facing bitmap with its size and a right-facing counterpart: a mirrored copy, the
 * same bitmap, or one supplied by the caller.
 */
package com.torratia.scene;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class DrawableDigest implements Cloneable
{
	public static Matrix MIRROR_RIGHT_MATRIX;
	/**
	 * The matrix multiplies x by -1, so createBitmap with it yields a horizontally flipped copy.
	 */
	static
	{
		Matrix tmpMirrorMatrix = new Matrix();
		tmpMirrorMatrix.setValues(new float[]{ -1,0,0, 0,1,0, 0,0,1 });
		MIRROR_RIGHT_MATRIX = new Matrix();
		MIRROR_RIGHT_MATRIX.postConcat(tmpMirrorMatrix);
	}
	
	public int width, height;
	public Bitmap bitmapLeft, bitmapRight;
	
	public DrawableDigest(Bitmap argBitmapLeft)
	{
		this(argBitmapLeft, true);
	}
	
	public DrawableDigest(Bitmap argBitmapLeft, boolean multiDirectional)
	{
		width = argBitmapLeft.getWidth();
		height = argBitmapLeft.getHeight();
		bitmapLeft = argBitmapLeft;
		if (!multiDirectional)
			bitmapRight = bitmapLeft;
		else
			bitmapRight = Bitmap.createBitmap(bitmapLeft, 0, 0, width, height, MIRROR_RIGHT_MATRIX, false);
	}

	/**
	 * Width and height come from the left bitmap only.
	 */
	public DrawableDigest(Bitmap argBitmapLeft, Bitmap argBitmapRight)
	{
		width = argBitmapLeft.getWidth();
		height = argBitmapLeft.getHeight();
		bitmapLeft = argBitmapLeft;
		bitmapRight = argBitmapRight;
	}
	
	/**
	 * Object.clone copies the fields, so the copies share the same Bitmap objects.
	 */
	@Override
	public DrawableDigest clone()
	{
	    try { return (DrawableDigest)super.clone(); }
	    catch (CloneNotSupportedException e) { }
	    return null;
	}
}
