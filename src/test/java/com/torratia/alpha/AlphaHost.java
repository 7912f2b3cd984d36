package com.torratia.alpha;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.torratia.R;
import com.torratia.TorratiaDB;
import com.torratia.TorratiaService;
import com.torratia.ai.TorratiaAI;
import com.torratia.ai.games.Game;
import com.torratia.scene.SceneObject;
import com.torratia.scene.Touch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test host: the interaction screen as the program opens it (ALPHA_START to TorratiaService, which
 * launches TorratiaAlphaActivity), drawn until its scene has started, with one service instance
 * that gets everything the screen sends. The test classes that use it instrument the timed
 * packages (ai, scene, alpha, wallpaper and TorratiaService) so that their
 * System.currentTimeMillis() follows the main looper's clock, as SceneObject's moves need.
 */
public class AlphaHost {
	public final ServiceController<TorratiaService> service = Robolectric.buildService(TorratiaService.class).create();
	public final ActivityController<TorratiaAlphaActivity> controller;
	public final TorratiaAlphaActivity activity;
	public final TorratiaAlpha scene;
	public final TorratiaAI ai;
	public final Touch touch;
	private final Application app = RuntimeEnvironment.getApplication();

	/** A saved pet "Rex" at the given level, its widget on screen 1 of 3, every need met, no alert due. */
	public static TorratiaDB pet(int level) {
		TorratiaDB db = new TorratiaDB(RuntimeEnvironment.getApplication());
		db.loadFromPersistence();
		db.petName = "Rex";
		db.isMale = true;
		db.level = level;
		db.points = TorratiaService.LEVEL_POINTS[level] + 1;
		db.wallpaperNumScreens = 3;
		db.wallpaperWidgetScreenIndex = 1;
		db.wallpaperWidgetMinX = 0;
		db.wallpaperWidgetMaxX = 319;
		db.wallpaperWidgetMinY = 200;
		db.wallpaperWidgetMaxY = 399;
		db.wallpaperWidth = 320;
		db.wallpaperHeight = 470;
		Arrays.fill(db.alertStats, 1f);
		db.alertTimeEpoch = Long.MAX_VALUE / 2;
		return db;
	}

	/** Opens the screen with the pet at these fractions of the screen, as the widget button does. */
	public static AlphaHost open(PetStateMessage petState, Game.Type game) throws InterruptedException {
		TorratiaService.notifyStartAlpha(RuntimeEnvironment.getApplication(), petState, game);
		return new AlphaHost();
	}

	/** Opens the screen from the ALPHA_START already sent to the service. */
	public AlphaHost() throws InterruptedException {
		deliver();
		Intent launch = shadowOf(app).getNextStartedActivity();
		controller = Robolectric.buildActivity(TorratiaAlphaActivity.class, launch).setup();
		activity = controller.get();
		scene = (TorratiaAlpha) ((FrameLayout) activity.findViewById(R.id.interaction_holder)).getChildAt(0);
		ai = scene.ai;
		touch = new Touch(ai, scene::dispatchTouchEvent);
		// The service's launch is recorded as a start for result too; the screen's own come after it.
		shadowOf(activity).getNextStartedActivityForResult();
		// No status bar here: each draw asks for the next, and the fourth starts the scene.
		Canvas canvas = new Canvas(Bitmap.createBitmap(scene.getWidth(), scene.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 4 && (i == 0 || shadowOf(scene).wasInvalidated()); i++) {
			shadowOf(scene).clearWasInvalidated();
			scene.draw(canvas);
		}
		idle();
		// The bar (none with a game) shows its action button once a thread has scaled its images.
		View action = activity.findViewById(R.id.btnActivity);
		boolean bar = !launch.hasExtra(TorratiaService.ExtraType.GAME.toString());
		for (int i = 0; bar && i < 1000 && action.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(5);
			idle();
		}
	}

	/** Delivers what was sent to the service, in order, to the one service; returns it. */
	public List<Intent> deliver() {
		List<Intent> sent = new ArrayList<Intent>();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			sent.add(intent);
			service.withIntent(intent).startCommand(0, 1);
		}
		return sent;
	}

	/** The sent intent with this action, or null. */
	public static Intent find(List<Intent> sent, Enum<?> action) {
		for (Intent intent : sent)
			if (intent.getAction().equals(action.toString())) return intent;
		return null;
	}

	/** The next screen this one opened for a result (the helpers open them from a new thread). */
	public ShadowActivity.IntentForResult opened() throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			idle();
			ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
			if (next != null) return next;
			Thread.sleep(5);
		}
		return null;
	}

	/** Clicks the bar's monitor, then the action button it offers. */
	public void act(int monitor) {
		activity.findViewById(monitor).performClick();
		activity.findViewById(R.id.btnActivity).performClick();
		idle();
	}

	/** The scene's first object of this type. */
	public static <T extends SceneObject> T first(TorratiaAI ai, Class<T> type) {
		for (SceneObject obj : ai.getDrawableObjects())
			if (obj.getClass() == type) return type.cast(obj);
		return null;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
