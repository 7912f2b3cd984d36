/*
 * Robolectric tests of the configure form. setUp persists an established pet with non-default
 * level, points, credits, comb and wallpaper geometry. Each test types a name, picks a gender,
 * presses OK, and checks the toast, the finish, and the service start sent. A good name resets the
 * pet's fields but keeps the wallpaper fields. Some typed codes go to the service as DEBUG
 * instead.
 */
package com.torratia.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.torratia.R;
import com.torratia.TorratiaDB;
import com.torratia.TorratiaService;
import com.torratia.ui.InventoryView;
import com.torratia.ui.TorratiaSplashNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TorratiaConfigureTest {
	private Application app;
	private TorratiaDB db;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		db = new TorratiaDB(app);
		db.loadFromPersistence();
		// Wallpaper geometry that has to survive the reset (compared as a dump below).
		db.wallpaperWidgetScreenIndex = 2;
		db.wallpaperWidgetMinX = 1;
		db.wallpaperWidgetMaxX = 3;
		db.wallpaperWidgetMinY = 0;
		db.wallpaperWidgetMaxY = 1;
		db.wallpaperWidth = 960;
		db.wallpaperHeight = 800;
		db.wallpaperNumScreens = 5;
		// Non-default values, so the reset to level -1 and zero points and credits is visible.
		db.level = 3;
		db.points = 450;
		db.credits = 70;
		db.comb = true;
		db.persist();
	}

	/** Types the name, picks the gender by its position and presses OK. */
	private Activity submit(String name, int gender) {
		Activity configure = Robolectric.buildActivity(TorratiaConfigure.class).setup().get();
		((EditText) configure.findViewById(R.id.edtName)).setText(name);
		// Position 0 keeps the default gender; the test below shows that the default stores isMale
		// true and position 1 stores false.
		if (gender > 0) {
			configure.<InventoryView>findViewById(R.id.invGender).setSelection(gender);
			shadowOf(Looper.getMainLooper()).idle();
		}
		configure.findViewById(R.id.btnOk).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return configure;
	}

	private String splashText() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		// Fails unless the next started activity is the splash.
		assertEquals(TorratiaSplashNotification.class.getName(), intent.getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(TorratiaSplashNotification.class, intent).setup().get();
		return ((TextView) splash.findViewById(R.id.txtNotification)).getText().toString();
	}

	@Test
	public void badNamesShowTheValidationToastAndKeepTheScreen() {
		// 24 characters, over the box's cap of 19.
		String tooLong = "Sir Reginald Fluffington";
		// Blank trims to empty; both names must be refused.
		for (String name : new String[] { "   ", tooLong }) {
			Activity configure = submit(name, 0);
			assertEquals(TorratiaService.petNameValidate(name.trim()), ShadowToast.getTextOfLatestToast());
			assertNotNull(TorratiaService.petNameValidate(name.trim()));
			assertFalse(configure.isFinishing());
		}
		// The edit box caps what can be typed at 19 characters.
		Activity configure = submit(tooLong, 0);
		assertEquals(19, ((EditText) configure.findViewById(R.id.edtName)).getText().length());
		// No submission so far has reached the service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void goodNameWritesAFreshPetKeepingTheWallpaperGeometry() {
		// The surrounding spaces are trimmed before storing.
		Activity configure = submit(" Rex Junior ", 1);
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		assertTrue(configure.isFinishing());
		assertEquals(TorratiaService.NotificationType.CONFIGURE_DONE.toString(),
				shadowOf(app).getNextStartedService().getAction());

		TorratiaDB fresh = new TorratiaDB(app);
		fresh.loadFromPersistence();
		assertEquals("Rex Junior", fresh.petName);
		assertFalse(fresh.isMale);
		assertEquals(0, fresh.points);
		assertEquals(0, fresh.credits);
		assertEquals(-1, fresh.level);
		assertFalse(fresh.comb);
		assertEquals(db.getDump("wallpaper"), fresh.getDump("wallpaper"));

		submit("Max", 0);
		fresh.loadFromPersistence();
		assertTrue(fresh.isMale);
	}

	@Test
	public void typedCodesAddPointsOrShowTheDatabase() {
		// Adds 25 to both counters when run: points go from 450 to 475 and credits from 70 to 95.
		Activity configure = submit("addqd25", 0);
		assertTrue(configure.isFinishing());
		Intent debug = shadowOf(app).getNextStartedService();
		assertEquals(TorratiaService.NotificationType.DEBUG.toString(), debug.getAction());
		// The DEBUG start is run by hand so its change is persisted before reloading.
		Robolectric.buildService(TorratiaService.class, debug).create().startCommand(0, 1);
		TorratiaDB after = new TorratiaDB(app);
		after.loadFromPersistence();
		assertEquals(475, after.points);
		assertEquals(95, after.credits);

		submit("ttlyyd11", 0);
		// One code shows the wallpaper part of the database, the other shows all of it as changed
		// by the debug run.
		assertEquals(db.getDump("wallpaper"), splashText());
		submit("bbqgda11", 0);
		assertEquals(after.getDump(null), splashText());

		// "addqd" alone is no code: it is checked as a name (a good one) and makes a fresh pet.
		submit("addqd", 0);
		assertEquals(TorratiaService.NotificationType.CONFIGURE_DONE.toString(),
				shadowOf(app).getNextStartedService().getAction());
	}
}
