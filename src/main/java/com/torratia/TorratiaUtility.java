/*
 * Converts arrays of bitmaps to and from a serializable list of compressed PNG bytes, scales
 * bitmaps while keeping their aspect ratio, and makes grayscale copies. The scaling helpers
 * compute the free side with integer arithmetic, so results are truncated.
 */
package com.torratia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class TorratiaUtility {
	
	// null bitmaps are stored as empty byte arrays
	public static Serializable serializeBitmaps (Bitmap[] bitmaps) {
		ArrayList<byte[]> bitmapCompressedArr = new ArrayList<byte[]>();
		for (Bitmap bitmap : bitmaps) {
			// An empty array marks a null slot, which deserializeBitmaps turns back into null so
			// positions are kept.
			if (bitmap == null) bitmapCompressedArr.add(new byte[0]);
			else {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument has no effect on the output.
				bitmap.compress (Bitmap.CompressFormat.PNG, 50, outputStream);
				bitmapCompressedArr.add(outputStream.toByteArray());
			}
		}
		return bitmapCompressedArr;
	}
	
	public static Bitmap[] deserializeBitmaps (Serializable obj) {
		// Unchecked cast: anything other than a list produced by serializeBitmaps throws
		// ClassCastException or fails to decode.
		ArrayList<byte[]> bitmapArr = (ArrayList<byte[]>) obj;
		Bitmap[] bitmapArrayBuilder = new Bitmap[bitmapArr.size()];
		for (int counter = 0; counter < bitmapArr.size(); counter++) {
			byte[] currByteObj = bitmapArr.get(counter);
			if (currByteObj.length == 0) bitmapArrayBuilder[counter] = null;
			else bitmapArrayBuilder[counter] = 
					BitmapFactory.decodeByteArray(currByteObj, 0, currByteObj.length);
		}
		return bitmapArrayBuilder;
	}

	public static Bitmap scaleBitmapToWidth (Bitmap bitmap, int width) {
		// The height is truncated, e.g. a 300x200 bitmap scaled to width 100 becomes 100x66.
		return Bitmap.createScaledBitmap(bitmap, width, 
				(bitmap.getHeight() * width / bitmap.getWidth()), true);
	}
	
	public static Bitmap scaleBitmapDownToWidth (Bitmap bitmap, int width) {
		// Bitmaps already no wider than the target are returned as the same instance, unscaled.
		if (bitmap.getWidth() > width) 
			bitmap = Bitmap.createScaledBitmap(bitmap, width, 
					(bitmap.getHeight() * width / bitmap.getWidth()), 
					true);
		return bitmap;
	}
	
	public static Bitmap scaleBitmapToHeight (Bitmap bitmap, int height) {
		return Bitmap.createScaledBitmap(bitmap, 
				(bitmap.getWidth() * height / bitmap.getHeight()), height, true);
	}
	
	// fits the bitmap inside the given dimensions, keeping its aspect ratio
	public static Bitmap scaleBitmapToDimensions (Bitmap bitmap, int width, int height) {
		// ratio is the width the bitmap would have at the target height. For 400x200 into a
		// 300x100 box it is 200, which fits, so the result is 200x100; if it exceeds the box
		// width, the width is fixed instead.
		float ratio = bitmap.getWidth() * height / (float) bitmap.getHeight();
		if (ratio <= width) {
			return Bitmap.createScaledBitmap(bitmap, 
					(bitmap.getWidth() * height / bitmap.getHeight()), 
					height, true);
		} else {
			return Bitmap.createScaledBitmap(bitmap, width, 
					(bitmap.getHeight() * width / bitmap.getWidth()), 
					true);
		}
	}
	
	/**
	 * Returns the same instance when both sides already fit; otherwise it scales down to fit the
	 * box, keeping the aspect ratio.
	 */
	public static Bitmap scaleBitmapDownToDimensions (Bitmap bitmap, int width, int height) {
		if (bitmap.getWidth() > width || bitmap.getHeight() > height) {
			bitmap = scaleBitmapToDimensions(bitmap, width, height);
		}
		return bitmap;
	}
	
	public static Bitmap bitmapToGrayscale (Bitmap bmpOriginal) {       
        int width, height;
        height = bmpOriginal.getHeight();
        width = bmpOriginal.getWidth();    

        // Draws onto a new ARGB_8888 bitmap through a zero-saturation color filter, leaving the
        // original unchanged.
        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        ColorMatrix cmatrix = new ColorMatrix();
        cmatrix.setSaturation(0);
        ColorMatrixColorFilter cfilter = new ColorMatrixColorFilter(cmatrix);
        paint.setColorFilter(cfilter);
        canvas.drawBitmap(bmpOriginal, 0, 0, paint);
        return bmpGrayscale;
	}
	
}
