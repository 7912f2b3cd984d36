/*
 * Robolectric tests that run TorratiaAppLaunch's chain of activity-for-result requests step by
 * step. Each test builds the launcher, then answers each request with a chosen result code and
 * reads the next request. This traces the first-run path (configure, splash, live wallpaper
 * chooser), the path for a pet that already has a widget, the change-wallpaper path, and the path
 * where no chooser can be found. Some activities are started from another thread, so they are read
 * by polling the main looper.
 */
package com.torratia.activities;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.torratia.R;
import com.torratia.TorratiaDB;
import com.torratia.TorratiaService;
import com.torratia.ui.TorratiaSplashNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TorratiaAppLaunchTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * A null intent is a plain launch; idling lets the launcher post its first request.
	 */
	private Activity launch(Intent intent) {
		Activity launch = Robolectric.buildActivity(TorratiaAppLaunch.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return launch;
	}

	/** Answers the launcher's last request with the given result and returns its next request. */
	private ShadowActivity.IntentForResult answer(Activity launch, ShadowActivity.IntentForResult request, int result) {
		// Empties the application's queue of started activities first, so later reads of it see
		// only what this answer started.
		shadowOf(app).clearNextStartedActivities();
		shadowOf(launch).receiveResult(request.intent, result, null);
		shadowOf(Looper.getMainLooper()).idle();
		// Null when the answer made the launcher finish without a further request.
		return shadowOf(launch).getNextStartedActivityForResult();
	}

	private static String splashText(Intent intent) {
		// Builds the splash from the request's intent and reads the message it displays.
		Activity splash = Robolectric.buildActivity(TorratiaSplashNotification.class, intent).setup().get();
		return ((TextView) splash.findViewById(R.id.txtNotification)).getText().toString();
	}

	/**
	 * Persists a level 0 pet whose widget sits on screen 1 in cells 0 to 1 on both axes, so the
	 * launcher treats it as defined.
	 */
	private void petWithAWidget() {
		TorratiaDB db = new TorratiaDB(app);
		db.loadFromPersistence();
		db.level = 0;
		db.wallpaperWidgetScreenIndex = 1;
		db.wallpaperWidgetMinX = db.wallpaperWidgetMinY = 0;
		db.wallpaperWidgetMaxX = db.wallpaperWidgetMaxY = 1;
		db.persist();
	}

	/**
	 * Polls the main looper about every 10 ms; 500 tries allow roughly five seconds, and 20 tries
	 * roughly 0.2 seconds. Returns null if nothing starts.
	 */
	private Intent nextStartedFromThread(int tries) throws InterruptedException {
		for (int i = 0; i < tries; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null) return intent;
			Thread.sleep(10);
		}
		return null;
	}

	@Test
	public void firstRunConfiguresThenAsksForTheLiveWallpaperAndDefinesTheWidget() {
		Activity launch = launch(null);
		ShadowActivity.IntentForResult configure = shadowOf(launch).getNextStartedActivityForResult();
		assertEquals(TorratiaConfigure.class.getName(), configure.intent.getComponent().getClassName());

		// Fills in and confirms the configure screen, then feeds its own result code back to the
		// launcher.
		Activity configureScreen = Robolectric.buildActivity(TorratiaConfigure.class, configure.intent).setup().get();
		((EditText) configureScreen.findViewById(R.id.edtName)).setText("Rex");
		configureScreen.findViewById(R.id.btnOk).performClick();
		ShadowActivity.IntentForResult splash = answer(launch, configure, shadowOf(configureScreen).getResultCode());
		assertEquals(TorratiaSplashNotification.class.getName(), splash.intent.getComponent().getClassName());
		assertEquals("On the next screen, please select the Torratia icon!", splashText(splash.intent));

		ShadowActivity.IntentForResult chooser = answer(launch, splash, Activity.RESULT_OK);
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, chooser.intent.getAction());

		// No widget defined yet: the service is told to let the user define it.
		shadowOf(app).clearStartedServices();
		// Even a cancelled chooser finishes the launcher, and without a widget it asks the service
		// to define one.
		answer(launch, chooser, Activity.RESULT_CANCELED);
		assertEquals(TorratiaService.NotificationType.WALLPAPER_DEFINE.toString(),
				shadowOf(app).getNextStartedService().getAction());
		assertTrue(launch.isFinishing());
	}

	@Test
	public void laterRunWithAWidgetOpensTheMenuAndBackingOutFinishes() throws Exception {
		petWithAWidget();
		Activity launch = launch(null);
		ShadowActivity.IntentForResult splash = shadowOf(launch).getNextStartedActivityForResult();
		assertEquals(TorratiaSplashNotification.class.getName(), splash.intent.getComponent().getClassName());
		ShadowActivity.IntentForResult chooser = answer(launch, splash, Activity.RESULT_OK);
		answer(launch, chooser, Activity.RESULT_OK);
		// The menu is started off the main thread, hence the polling read.
		assertEquals(TorratiaMenu.class.getName(), nextStartedFromThread(500).getComponent().getClassName());
		assertTrue(launch.isFinishing());

		// Backing out of the splash ends the launcher without asking for the chooser.
		Activity again = launch(null);
		// Cancelling the splash returns no further request.
		assertNull(answer(again, shadowOf(again).getNextStartedActivityForResult(), Activity.RESULT_CANCELED));
		assertTrue(again.isFinishing());
	}

	@Test
	public void changeWallpaperAsksForTheSystemChooserAndSkipsTheMenu() throws Exception {
		petWithAWidget();
		TorratiaAppLaunch.changeWallpaper(app);
		// changeWallpaper starts the launcher itself; that intent, with its extra, builds the
		// activity.
		Intent started = nextStartedFromThread(500);
		Activity launch = launch(started);
		ShadowActivity.IntentForResult chooser = shadowOf(launch).getNextStartedActivityForResult();
		// The order here is the system chooser, then the splash, then the live chooser.
		assertEquals(Intent.ACTION_SET_WALLPAPER, chooser.intent.getAction());

		ShadowActivity.IntentForResult splash = answer(launch, chooser, Activity.RESULT_OK);
		ShadowActivity.IntentForResult live = answer(launch, splash, Activity.RESULT_OK);
		answer(launch, live, Activity.RESULT_OK);
		// About 0.2 seconds with no start shows that the menu was skipped.
		assertNull(nextStartedFromThread(20));
		assertTrue(launch.isFinishing());
	}

	@Test
	public void withoutAChooserTheSplashExplains() {
		petWithAWidget();
		// Makes Robolectric refuse starts that no activity resolves, so no chooser is available.
		shadowOf(app).checkActivities(true);
		Activity launch = launch(null);
		ShadowActivity.IntentForResult splash = shadowOf(launch).getNextStartedActivityForResult();
		Intent explain = answer(launch, splash, Activity.RESULT_OK).intent;
		assertTrue(splashText(explain).startsWith("Your device does not seem to support a live wallpaper."));
		assertTrue(launch.isFinishing());

		// The change-wallpaper extra reports its own message through a plain activity start.
		Activity change = launch(new Intent(app, TorratiaAppLaunch.class).putExtra(TorratiaAppLaunch.EXTRA_CHANGE_WALLPAPER, true));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splashText(shadowOf(app).getNextStartedActivity()).startsWith("Your device does not seem to support a wallpaper."));
		assertTrue(change.isFinishing());
	}
}
