/*
 * Robolectric tests of the game chooser for a level 3 pet that owns the toy mouse and last picked
 * MOUSE2. Tests select a game and a difficulty in two inventory views, then check locks, titles,
 * the button label and the result. The Ok button is refused on a locked level. An owned level
 * finishes with RESULT_CODE_GAME and the type's ordinal, and sends GAME_PICK, which the helper
 * runs by hand to check the stored pick. Pacy and Hide first ask for an instructions splash and
 * pick only after it is answered.
 */
package com.torratia.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.torratia.R;
import com.torratia.TorratiaDB;
import com.torratia.TorratiaService;
import com.torratia.ai.games.Game;
import com.torratia.ai.games.GameHide;
import com.torratia.ai.games.GamePacy;
import com.torratia.ui.InventoryAdapter;
import com.torratia.ui.InventoryView;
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
public class TorratiaGameChooserTest {
	// Positions of the base games in the top view.
	private static final int PACY = 0, BALL = 1, MOUSE = 2, HIDE = 3;

	private Application app;
	private TorratiaDB db;
	private Activity chooser;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		db = new TorratiaDB(app);
		db.loadFromPersistence();
		db.petName = "Rex";
		// Level 3 with a toy mouse decides which difficulties the views below show as owned.
		db.level = 3;
		db.points = 450;
		db.toyMouse = true;
		db.gameLastPick = Game.Type.MOUSE2;
		db.persist();
	}

	private void open() {
		// Idling lets the chooser post its preselection of the last pick.
		chooser = Robolectric.buildActivity(TorratiaGameChooser.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private InventoryView view(int id) {
		return chooser.findViewById(id);
	}

	private InventoryAdapter pick(int game, int level) {
		// The game is selected first, because that rebuilds the difficulty list that the next
		// selection indexes.
		view(R.id.invGame).setSelection(game);
		shadowOf(Looper.getMainLooper()).idle();
		view(R.id.invDifficulty).setSelection(level);
		shadowOf(Looper.getMainLooper()).idle();
		chooser.findViewById(R.id.btnOk).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return view(R.id.invDifficulty).getInventoryAdapter();
	}

	/** Checks the pick went to the service (and is stored there) and came back as the result. */
	private void assertPicked(Game.Type game) {
		assertTrue(chooser.isFinishing());
		assertEquals(TorratiaGameChooser.RESULT_CODE_GAME, shadowOf(chooser).getResultCode());
		assertEquals(game.ordinal(), shadowOf(chooser).getResultIntent().getIntExtra(TorratiaService.ExtraType.GAME.toString(), -1));
		Intent pick = shadowOf(app).getNextStartedService();
		assertEquals(TorratiaService.NotificationType.GAME_PICK.toString(), pick.getAction());
		// The service runs by hand so that GAME_PICK persists the pick before reloading.
		Robolectric.buildService(TorratiaService.class, pick).create().startCommand(0, 1);
		db.loadFromPersistence();
		assertEquals(game, db.gameLastPick);
	}

	/** Answers the instructions splash the chooser opened and returns its text. */
	private String instructions() {
		// Builds the splash, taps it, and feeds its result back, which is what lets the chooser
		// complete the pick.
		ShadowActivity.IntentForResult request = shadowOf(chooser).getNextStartedActivityForResult();
		Activity splash = Robolectric.buildActivity(TorratiaSplashNotification.class, request.intent).setup().get();
		splash.findViewById(R.id.notification_layout).performClick();
		shadowOf(chooser).receiveResult(request.intent, shadowOf(splash).getResultCode(), null);
		return ((TextView) splash.findViewById(R.id.txtNotification)).getText().toString();
	}

	@Test
	public void listsGamesAndLevelsWithLocksAndTheLastPickPreselected() {
		open();
		// MOUSE2 preselects the Mouse game at difficulty position 1, so the type's number is the
		// position plus one.
		assertEquals(MOUSE, view(R.id.invGame).getInventoryAdapter().getPosition());
		InventoryAdapter levels = view(R.id.invDifficulty).getInventoryAdapter();
		assertEquals(1, levels.getPosition());
		assertEquals("Mouse Dash (Harder)", ((TextView) view(R.id.invDifficulty).findViewById(R.id.txtItem)).getText().toString());
		// At level 3, the first two mouse difficulties are owned and the third is locked.
		assertTrue(levels.getInventoryItem(0).owned && levels.getInventoryItem(1).owned);
		assertFalse(levels.getInventoryItem(2).owned);
		assertEquals(app.getString(R.string.btnOk), ((Button) chooser.findViewById(R.id.btnOk)).getText().toString());

		view(R.id.invGame).setSelection(BALL);
		shadowOf(Looper.getMainLooper()).idle();
		levels = view(R.id.invDifficulty).getInventoryAdapter();
		assertTrue(levels.getInventoryItem(0).owned);
		assertFalse(levels.getInventoryItem(1).owned);
		assertEquals("Catch the Ball (Harder)\n Requires a food bowl!", levels.getInventoryItem(1).title);

		// With PLAY full the pet can only practice.
		db.alertStats[TorratiaDB.Alert.PLAY.ordinal()] = 1f;
		db.persist();
		open();
		assertEquals("Practice!", ((Button) chooser.findViewById(R.id.btnOk)).getText().toString());
	}

	@Test
	public void aLockedLevelIsRefusedAndAnOwnedOneIsStoredAndReturned() {
		open();
		// A locked difficulty neither finishes the screen nor sends anything to the service.
		pick(MOUSE, 2);
		assertFalse(chooser.isFinishing());
		assertNull(shadowOf(app).getNextStartedService());
		pick(MOUSE, 0);
		assertPicked(Game.Type.MOUSE1);

		open();
		chooser.findViewById(R.id.btnClose).performClick();
		assertTrue(chooser.isFinishing());
		// Closing without a pick reports RESULT_CODE_NONE.
		assertEquals(TorratiaGameChooser.RESULT_CODE_NONE, shadowOf(chooser).getResultCode());
	}

	@Test
	public void pacyAndHideShowTheirInstructionsBeforeThePick() {
		open();
		pick(PACY, 1);
		// Nothing is sent before the instructions are answered.
		assertNull(shadowOf(app).getNextStartedService());
		// Position 1 is PACY2, so the time shown comes from the same number 2.
		assertTrue(instructions().startsWith("You have " + GamePacy.getGameTimeSeconds(2)
				+ " seconds to bring Pacy and Bally back to Rex!"));
		assertPicked(Game.Type.PACY2);

		open();
		pick(HIDE, 0);
		assertTrue(instructions().startsWith("You have " + GameHide.getGameTimeSeconds(1)
				+ " seconds to find Rex!"));
		assertPicked(Game.Type.HIDE1);
	}
}
