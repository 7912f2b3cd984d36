/*
 * Robolectric tests of TorratiaMenu as opened through its own show(), and from the interaction
 * screen's help. Each button is pressed on a fresh menu. The test checks that the press finishes
 * the menu with RESULT_CANCELED and what activity or service start it causes. RESET is run through
 * a real service to see the configure screen open. About leaves the menu open, and Close reports
 * RESULT_CODE_NONE. The second test goes from the interaction screen through help to the menu, and
 * feeds the menu's result back to close the interaction screen.
 */
package com.torratia.activities;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import com.torratia.R;
import com.torratia.TorratiaDB;
import com.torratia.TorratiaService;
import com.torratia.alpha.PetStateMessage;
import com.torratia.alpha.TorratiaAlphaActivity;
import com.torratia.help.TorratiaHelp;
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
public class TorratiaMenuTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		TorratiaDB db = new TorratiaDB(app);
		db.loadFromPersistence();
		db.petName = "Rex";
		db.level = 1;
		db.points = 60;
		db.persist();
	}

	/** Waits for an activity started by the program's own show() thread. */
	private Intent nextStarted() throws InterruptedException {
		// Polls for about five seconds at 10 ms steps, idling the main looper each time; returns
		// null if nothing starts.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null) return intent;
			Thread.sleep(10);
		}
		return null;
	}

	/** Opens the menu as the launcher does, presses a button and returns what it started. */
	private Activity press(int button) throws InterruptedException {
		TorratiaMenu.show(app);
		Activity menu = Robolectric.buildActivity(TorratiaMenu.class, nextStarted()).setup().get();
		// A menu that is only opened reports RESULT_CODE_NONE, and acting on a button replaces it.
		assertEquals(TorratiaMenu.RESULT_CODE_NONE, shadowOf(menu).getResultCode());
		// Cleared so that nextService() returns the start caused by this press.
		shadowOf(app).clearStartedServices();
		menu.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return menu;
	}

	private static void assertClosedByAction(Activity menu) {
		assertTrue(menu.isFinishing());
		// A button action closes the menu with RESULT_CANCELED, unlike Close.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(menu).getResultCode());
	}

	private String nextService() {
		return shadowOf(app).getNextStartedService().getAction();
	}

	@Test
	public void eachButtonReachesItsTarget() throws Exception {
		Activity menu = press(R.id.btnRename);
		assertClosedByAction(menu);
		assertEquals(TorratiaRename.class.getName(), nextStarted().getComponent().getClassName());

		menu = press(R.id.btnChangeWallpaper);
		assertClosedByAction(menu);
		Intent launch = nextStarted();
		assertEquals(TorratiaAppLaunch.class.getName(), launch.getComponent().getClassName());
		assertTrue(launch.getBooleanExtra(TorratiaAppLaunch.EXTRA_CHANGE_WALLPAPER, false));

		menu = press(R.id.btnMove);
		assertClosedByAction(menu);
		assertEquals(TorratiaService.NotificationType.WALLPAPER_DEFINE.toString(), nextService());

		// New Torratia: the service's RESET opens the configure screen.
		menu = press(R.id.btnRestart);
		assertClosedByAction(menu);
		Intent reset = shadowOf(app).getNextStartedService();
		assertEquals(TorratiaService.NotificationType.RESET.toString(), reset.getAction());
		// The RESET start runs on a service built by hand, and that service opens the configure
		// screen.
		Robolectric.buildService(TorratiaService.class, reset).create().startCommand(0, 1);
		assertEquals(TorratiaConfigure.class.getName(), nextStarted().getComponent().getClassName());

		// About shows the credits and leaves the menu open.
		menu = press(R.id.btnAbout);
		assertFalse(menu.isFinishing());
		Intent about = nextStarted();
		Activity splash = Robolectric.buildActivity(TorratiaSplashNotification.class, about).setup().get();
		assertEquals(app.getString(R.string.icon), ((TextView) splash.findViewById(R.id.txtNotification)).getText().toString());
		// The About splash carries the credits drawable as its only image id.
		assertArrayEquals(new int[] { R.drawable.credits }, about.getIntArrayExtra("EXTRA_DRAWABLE_IDS"));

		menu.findViewById(R.id.btnClose).performClick();
		assertTrue(menu.isFinishing());
		// Close finishes but keeps RESULT_CODE_NONE.
		assertEquals(TorratiaMenu.RESULT_CODE_NONE, shadowOf(menu).getResultCode());
	}

	@Test
	public void helpsMenuButtonOpensTheMenuAndAnActionClosesTheInteractionScreen() throws Exception {
		WallpaperManager.getInstance(app).setBitmap(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		Intent start = new Intent(app, TorratiaAlphaActivity.class);
		// The interaction screen is started with a pet state written into its intent.
		PetStateMessage.create(0.5f, 0.5f).fillIntent(start);
		Activity alpha = Robolectric.buildActivity(TorratiaAlphaActivity.class, start).setup().get();

		alpha.findViewById(R.id.btnHelp).performClick();
		Intent help = null;
		// Help is requested for a result, possibly off the main thread, so the activity's queue is
		// polled.
		for (int i = 0; i < 500 && help == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			ShadowActivity.IntentForResult r = shadowOf(alpha).getNextStartedActivityForResult();
			help = r == null ? null : r.intent;
			if (help == null) Thread.sleep(10);
		}
		assertEquals(TorratiaHelp.class.getName(), help.getComponent().getClassName());
		shadowOf(app).clearNextStartedActivities();
		// Help answering RESULT_CODE_MENU makes the interaction screen open the menu.
		shadowOf(alpha).receiveResult(help, TorratiaHelp.RESULT_CODE_MENU, null);
		Intent menuIntent = nextStarted();
		assertEquals(TorratiaMenu.class.getName(), menuIntent.getComponent().getClassName());

		Activity menu = Robolectric.buildActivity(TorratiaMenu.class, menuIntent).setup().get();
		menu.findViewById(R.id.btnMove).performClick();
		// The menu's action result, fed back, closes the interaction screen.
		shadowOf(alpha).receiveResult(menuIntent, shadowOf(menu).getResultCode(), null);
		assertTrue(alpha.isFinishing());
	}
}
