package com.torratia.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.torratia.TorratiaDB;

/**
 * Recolors accessory bitmaps by rotating their hue from one accessory color to another.
 */
public class ColorFilterGenerator {
	public static Bitmap bitmapToColor(Bitmap bitmap, TorratiaDB.AccesoryColor currentColor, TorratiaDB.AccesoryColor color) {
		// When the colors match, the same bitmap object is returned, not a copy.
		if (currentColor != color) {
			float hue = colorToHue(color) - colorToHue(currentColor);
			// Wraps the difference into [-180, 180), e.g. GREEN to PURPLE gives -139 - 53 = -192,
			// then 168.
			while (hue < -180) {
				hue += 360;
			}
			while (hue >= 180) {
				hue -= 360;
			}
			
			int bitmapHeight = bitmap.getHeight();
			int bitmapWidth = bitmap.getWidth();
			
			Bitmap recolored =
				Bitmap.createBitmap(
					bitmapWidth,
					bitmapHeight,
					Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(recolored);
			Paint p = new Paint();
			p.setColorFilter(ColorFilterGenerator.adjustHue(hue));
			c.drawBitmap(bitmap, 0, 0, p);
			
			bitmap = recolored;
		}
		
		return bitmap;
	}
	
	// Converts a color to an absolute hue value
	private static float colorToHue(TorratiaDB.AccesoryColor color) {
		// Any color not listed maps to hue 0.
		float hue = 0;
		switch (color) {
			case RED:
				hue = -65;
				break;
			case GREEN:
				hue = 53;
				break;
			case BLUE:
				hue = 142;
				break;
			case PURPLE:
				hue = -139;
				break;
		}
		return hue;
	}

	/**
	 * @brief Make a ColorFilter for android image manipulation that adjusts the hue
	 * @param float value  -the angle to adjust the hue [-180, 180]
	 * @return a color filter
	 */
	public static ColorFilter adjustHue( float value )  {
	    ColorMatrix cm = new ColorMatrix();      
	    adjustHue(cm, value);
	    return new ColorMatrixColorFilter(cm);
	}
	
	/**
	 * @brief Adjust the hue of the given ColorMatrix
	 * @param float value  -the angle to adjust the hue [-180, 180]
	 */
	public static void adjustHue( ColorMatrix cm, float value)  {
	    // Clamped to ±180 degrees, then converted to radians, e.g. 90 becomes π/2.
	    value = cleanValue(value, 180f) / 180f * (float) Math.PI;
	    // A zero angle leaves the matrix unchanged.
	    if (value != 0)
	    {
	        float cosVal = (float) Math.cos(value);
	        float sinVal = (float) Math.sin(value);
	        // Luminance weights keep brightness roughly steady while the hue rotates.
	        float lumR = 0.213f;
	        float lumG = 0.715f;
	        float lumB = 0.072f;
	        float[] mat = new float[]
	        {
	                lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG), lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
	                lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal * (0.140f), lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
	                lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0,
	                0f, 0f, 0f, 1f, 0f,
	                0f, 0f, 0f, 0f, 1f
	        };
	        // The rotation is applied after any transform already in cm.
	        cm.postConcat(new ColorMatrix(mat));
	    }               
	}
	
	/**
	 * @brief limit the input value to the legal range
	 * @details If the input value is outside the range [-range, +range], then clean it to be within that range
	 * @param val     input value
	 * @param limit  range of acceptable values
	 * @return  the adjusted value
	 */
	protected static float cleanValue(float val, float limit)  {
	    // Example: 200 with limit 180 gives 180, and -200 gives -180.
	    return Math.min(limit, Math.max(-limit, val));
	}
}
