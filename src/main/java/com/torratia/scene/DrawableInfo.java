/*
 * Base drawing state for a scene object: prepDraw picks the digest's left or right bitmap for the
 * facing direction and builds a translation that places the bitmap's bottom edge at positionY.
 */
package com.torratia.scene;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;

public abstract class DrawableInfo 
{
	public DrawableDigest digest = null;
	public Paint paint = null;
	public boolean visible = true;
	
	// Cached info for drawing
	public Bitmap bitmap = null;
	public Matrix translate = new Matrix();
	public int positionX = 0, positionY = 0;
	
	public DrawableInfo()
	{
	}
	
	public DrawableInfo(DrawableDigest digest)
	{
		this.digest = digest;
	}
	
	public DrawableInfo(Bitmap bitmap)
	{
		this(new DrawableDigest(bitmap, false));
	}

	public void prepDraw(SceneObject.FacingDirection direction)
	{
		if (direction.isLeft)
			bitmap = digest.bitmapLeft;
		else
			bitmap = digest.bitmapRight;
		
		translate.reset();
		// The top-left corner sits at positionY - height, e.g. positionY 100 and height 40 give a
		// top edge at 60.
		translate.postTranslate(positionX, positionY - digest.height);
	}
	
	public int getUpperPositionY() { return positionY - digest.height + 1; }
}
