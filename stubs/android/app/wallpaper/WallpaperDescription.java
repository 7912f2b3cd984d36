package android.app.wallpaper;

/**
 * Host stand-in: an empty placeholder for the SDK 36 class that Robolectric 4.18.1's
 * WallpaperManager shadow names. It is never made; its presence lets the shadow load on SDK 35.
 */
public final class WallpaperDescription {
	private WallpaperDescription() {
	}
}
