package com.torratia.stubs;

import android.app.WallpaperManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * Host stand-in: plays the part of the user's current wallpaper. getDrawable() gives the bitmap
 * last set with WallpaperManager.setBitmap, as Android's WallpaperManager does.
 */
@Implements(WallpaperManager.class)
public class ShadowHostWallpaperManager extends ShadowWallpaperManager {
	@Implementation
	protected Drawable getDrawable() {
		return new BitmapDrawable(getBitmap(WallpaperManager.FLAG_SYSTEM));
	}
}
