/*
 * Builds a Robolectric test fixture that binds the wallpaper service through its binder interface,
 * after first setting a solid blue bitmap as the system wallpaper. The connection stub captures
 * the engine passed to attachEngine. Once the main looper is drained, reflection pulls the engine,
 * its wallpaper and that wallpaper's AI out of private fields. The wallpaper's surface holder is
 * then swapped for one backed by the screen bitmap before onSurfaceChanged is called, so later
 * frames render into screen where tests can inspect them.
 */
package com.torratia.wallpaper;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Binder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.torratia.ai.TorratiaAI;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test host: attaches TorratiaWallpaperService's engine the way Android does, on a blue system
 * wallpaper, and gives it a surface whose canvas draws into {@link #screen}.
 */
public class WallpaperHost {
	public final TorratiaWallpaperService.WallpaperEngine engine;
	public final TorratiaWallpaper wallpaper;
	public final TorratiaAI ai;
	public final Bitmap screen;

	public WallpaperHost(boolean preview, int width, int height) throws Exception {
		Bitmap system = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		system.eraseColor(Color.BLUE);
		WallpaperManager.getInstance(RuntimeEnvironment.getApplication()).setBitmap(system);
		TorratiaWallpaperService service = Robolectric.setupService(TorratiaWallpaperService.class);
		// A one-element array lets the anonymous connection pass the attached engine back out of
		// its callback.
		IWallpaperEngine[] attached = new IWallpaperEngine[1];
		IWallpaperService.Stub.asInterface(service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE))).attach(
				new IWallpaperConnection.Stub() {
					public void attachEngine(IWallpaperEngine engine, int displayId) { attached[0] = engine; }
					public void engineShown(IWallpaperEngine engine) { }
					public ParcelFileDescriptor setWallpaper(String name) { return null; }
					public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) { }
					public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int displayId) { }
				}, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, preview, width, height, new Rect(),
				Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null);
		// Drains queued main-looper work so the attach has completed and attached[0] is set before
		// it is read below.
		idle();
		engine = (TorratiaWallpaperService.WallpaperEngine) field(attached[0], "mEngine").get(attached[0]);
		wallpaper = (TorratiaWallpaper) field(engine, "torratiaWallpaper").get(engine);
		ai = (TorratiaAI) field(wallpaper, "ai").get(wallpaper);
		screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The holder must be replaced before onSurfaceChanged, so the drawing that call triggers
		// (run by the idle that follows) lands in screen.
		field(wallpaper, "surfaceHolder").set(wallpaper, new BitmapHolder(screen));
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, width, height);
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Walks from the runtime class up through each superclass, because getDeclaredField only sees
	 * fields declared on that one class. The first match wins, so a subclass field hides a
	 * same-named parent field. It throws IllegalArgumentException carrying the name if no class
	 * declares it.
	 */
	private static Field field(Object owner, String name) {
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// looked up in the superclass
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** The surface: each frame is drawn over the last one in the bitmap. */
	private static class BitmapHolder implements SurfaceHolder {
		private final Bitmap bitmap;

		BitmapHolder(Bitmap bitmap) { this.bitmap = bitmap; }

		/**
		 * Each lock returns a new Canvas on the same bitmap, and unlockCanvasAndPost does nothing.
		 * So pixels persist between frames, and any dirty rect is ignored.
		 */
		public Canvas lockCanvas() { return new Canvas(bitmap); }
		public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		public void unlockCanvasAndPost(Canvas canvas) { }
		public void addCallback(Callback callback) { }
		public void removeCallback(Callback callback) { }
		public boolean isCreating() { return false; }
		public void setType(int type) { }
		public void setFixedSize(int width, int height) { }
		public void setSizeFromLayout() { }
		public void setFormat(int format) { }
		public void setKeepScreenOn(boolean screenOn) { }
		public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
		public Surface getSurface() { return null; }
	}
}
