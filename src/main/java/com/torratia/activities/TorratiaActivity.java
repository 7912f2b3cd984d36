/*
 * Base activity that records the display density in onCreate, runs a one-time setup hook from the
 * first onStart, and decodes drawable resources into bitmaps. Subclasses override onStartImpl and
 * should call the scaled getBitmap only after onCreate has set screenDensity.
 */
package com.torratia.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.torratia.TorratiaUtility;

public class TorratiaActivity extends Activity
{
	private boolean initialized;
	
	protected float screenDensity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);

	    DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		screenDensity = metrics.density;

	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The flag belongs to this instance, so onStartImpl runs on the first start only and not
		// when the activity is restarted from the background.
		if (!initialized)
		{
			initialized = true;
			onStartImpl();
		}
	}
	
	protected void onStartImpl()
	{
		
	}
	
	protected Bitmap getBitmap(int drawableID)
	{
		return BitmapFactory.decodeResource(getResources(), drawableID);
	}
	
	protected Bitmap getBitmap(int drawableID, int maxWidthDp)
	{
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inDither = false;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawableID, opts);
		// The dp width becomes pixels by multiplying by density, for example 100 dp at density 1.5
		// gives 150 pixels, and the cast drops any fraction.
		bitmap = TorratiaUtility.scaleBitmapDownToWidth(bitmap, (int)(maxWidthDp * screenDensity));
		
		return bitmap;
	}
}
