/*
 * Checks the help screen under Robolectric. setUp persists a pet (Rex, level 5, 1,650 points) and
 * builds the activity. It then pumps the main looper until the pet's name appears, so each test
 * starts from a screen filled by its background load. The first test reads the header views, then
 * asks the level list's adapter for each row directly and compares texts and images against
 * TorratiaService.LEVEL_POINTS and the unlock drawables. The second test checks which result code
 * each footer button leaves behind.
 */
package com.torratia.help;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torratia.R;
import com.torratia.TorratiaDB;
import com.torratia.TorratiaService;
import com.torratia.TorratiaUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TorratiaHelpTest {
	private Application app;
	private Activity help;

	@Before
	public void setUp() throws InterruptedException {
		app = RuntimeEnvironment.getApplication();
		// A freshly loaded TorratiaDB is changed in only these four fields, and persist stores
		// them before the activity is built, which then shows them.
		TorratiaDB db = new TorratiaDB(app);
		db.loadFromPersistence();
		db.petName = "Rex";
		db.level = 5;
		db.points = 1650;
		db.persist();

		help = Robolectric.buildActivity(TorratiaHelp.class).setup().get();
		// The help is loaded on its own thread and shown on the main one.
		for (int i = 0; i < 1000 && text(R.id.txtPetName).isEmpty(); i++) {
			// Up to 1000 rounds of 10 ms, about ten seconds; each round runs whatever the loader
			// thread posted to the main looper, and the loop ends once the name text is non-empty.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private String text(int id) {
		return ((TextView) help.findViewById(id)).getText().toString();
	}

	private static Bitmap image(View row, int id) {
		BitmapDrawable drawable = (BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable();
		// Null when the ImageView has no drawable, as level 0's unlock slot is expected to be.
		return drawable == null ? null : drawable.getBitmap();
	}

	private Bitmap extra(int drawable) {
		// Builds the expected unlock image as a row must show it: the drawable decoded and scaled
		// down to 60 by 60, so sameAs compares the pixels with the row's bitmap.
		return TorratiaUtility.scaleBitmapDownToDimensions(BitmapFactory.decodeResource(app.getResources(), drawable), 60, 60);
	}

	@Test
	public void showsThePetAndOneRowPerLevelWithItsUnlock() {
		assertEquals("Rex", text(R.id.txtPetName));
		assertEquals("Level 5", text(R.id.txtLevel));
		assertEquals("1,650 Points", text(R.id.txtPoints));
		assertNotNull(((ImageView) help.findViewById(R.id.imgPet)).getDrawable());

		ListView list = help.findViewById(R.id.help_lstLevels);
		ListAdapter rows = list.getAdapter();
		// One row per LEVEL_POINTS entry plus a trailing More Levels row.
		assertEquals(TorratiaService.LEVEL_POINTS.length + 1, rows.getCount());
		// Indexed by level: 0 marks level 0, which must have no extra image, while levels 1 to 5
		// each expect the game or bonus drawable listed here.
		int[] unlocks = { 0, R.drawable.game_ball, R.drawable.game_mouse, R.drawable.game_hide, R.drawable.game_flinch, R.drawable.dollar_bonus };
		for (int level = 0; level < unlocks.length; level++) {
			View row = rows.getView(level, null, list);
			assertEquals("Level " + level, ((TextView) row.findViewById(R.id.help_level_txtTitle)).getText().toString());
			assertEquals(LevelAdapter.pointsToString(TorratiaService.LEVEL_POINTS[level]) + " pts",
					((TextView) row.findViewById(R.id.help_level_txtPts)).getText().toString());
			assertNotNull(image(row, R.id.help_level_imgPet));
			Bitmap unlock = image(row, R.id.help_level_imgExtra);
			// The message names the level whose unlock image did not match.
			assertTrue("level " + level, unlocks[level] == 0 ? unlock == null : unlock.sameAs(extra(unlocks[level])));
		}
		View more = rows.getView(TorratiaService.LEVEL_POINTS.length, null, list);
		assertEquals("More Levels", ((TextView) more.findViewById(R.id.help_level_txtTitle)).getText().toString());
		// The More Levels row sits at index LEVEL_POINTS.length and shows no points text.
		assertEquals("", ((TextView) more.findViewById(R.id.help_level_txtPts)).getText().toString());
		// Pet pictures grow with the level.
		assertTrue(image(rows.getView(9, null, list), R.id.help_level_imgPet).getHeight()
				> image(rows.getView(0, null, list), R.id.help_level_imgPet).getHeight());
	}

	@Test
	public void menuAnswersMenuAndCloseAnswersNone() throws InterruptedException {
		// Before any click the result code is already NONE, so Close is checked only to leave it
		// so.
		assertEquals(TorratiaHelp.RESULT_CODE_NONE, shadowOf(help).getResultCode());
		help.findViewById(R.id.btnClose).performClick();
		assertTrue(help.isFinishing());
		assertEquals(TorratiaHelp.RESULT_CODE_NONE, shadowOf(help).getResultCode());

		// The first activity is finishing, so setUp builds a new one from the same persisted pet
		// before Menu is tried.
		setUp();
		help.findViewById(R.id.btnMenu).performClick();
		assertTrue(help.isFinishing());
		assertEquals(TorratiaHelp.RESULT_CODE_MENU, shadowOf(help).getResultCode());
	}
}
