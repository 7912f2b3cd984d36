package com.torratia.ai.games;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;

import com.torratia.TorratiaDB;
import com.torratia.TorratiaDB.Alert;
import com.torratia.TorratiaService;
import com.torratia.TorratiaService.ExtraType;
import com.torratia.activities.TorratiaGameChooser;
import com.torratia.ai.TorratiaAI;
import com.torratia.alpha.AlphaHost;
import com.torratia.alpha.PetStateMessage;
import com.torratia.scene.SceneObject;
import com.torratia.scene.Touch;
import com.torratia.scene.objects.SceneAlertObject;
import com.torratia.scene.objects.SceneBall;
import com.torratia.scene.pet.ScenePet;
import com.torratia.wallpaper.TorratiaWallpaperService;
import com.torratia.wallpaper.WallpaperHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.torratia.ai", "com.torratia.scene", "com.torratia.alpha", "com.torratia.wallpaper", "com.torratia.TorratiaService"})
public class GamesTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Rex at this level with the toys, needing to play. */
	private static void pet(int level) {
		TorratiaDB db = AlphaHost.pet(level);
		db.toyBone = db.toyMouse = true;
		db.alertStats[Alert.PLAY.ordinal()] = 0.4f;
		db.persist();
	}

	/** The interaction screen after the game chooser answered with this game. */
	private static AlphaHost chosen(Game.Type game) throws Exception {
		AlphaHost host = AlphaHost.open(PetStateMessage.create(0.5f, 0.6f), null);
		host.activity.findViewById(com.torratia.R.id.btnGames).performClick();
		shadowOf(host.activity).receiveResult(host.opened().intent, TorratiaGameChooser.RESULT_CODE_GAME,
				new Intent().putExtra(ExtraType.GAME.toString(), game.ordinal()));
		return host;
	}

	/** The home screen showing the widget's screen (1 of 3). */
	private static WallpaperHost home() throws Exception {
		WallpaperHost home = new WallpaperHost(false, 320, 470);
		home.engine.onVisibilityChanged(true);
		onScreen(home, 1);
		return home;
	}

	private static void onScreen(WallpaperHost home, int screen) {
		home.engine.onOffsetsChanged(0.5f * screen, 0, 0.5f, 0, 0, 0);
		AlphaHost.idle();
	}

	/** The wallpaper playing this game, as the service's ACTIVATE starts it. */
	private static WallpaperHost playing(Game.Type game) throws Exception {
		pet(4);
		WallpaperHost home = home();
		TorratiaWallpaperService.activate(RuntimeEnvironment.getApplication(), PetStateMessage.create(0.5f, 0.6f), game, false);
		AlphaHost.idle();
		return home;
	}

	private List<Intent> sent() {
		List<Intent> sent = new ArrayList<Intent>();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) sent.add(intent);
		return sent;
	}

	/** The points reported with PLAY done, or -1 when nothing was reported. */
	private static int playPoints(List<Intent> sent) {
		Intent drop = AlphaHost.find(sent, TorratiaService.NotificationType.ALERT_DROP);
		if (drop == null) return -1;
		assertEquals(Alert.PLAY.ordinal(), drop.getIntExtra(ExtraType.ALERT.toString(), -1));
		return drop.getIntExtra(ExtraType.POINTS.toString(), 0);
	}

	/** Lets the game's last notification fade; the game cleans up after it. */
	private static void over(TorratiaAI ai) {
		for (int i = 0; i < 30 && ai.interactionIsOn(); i++) Touch.run(500);
		assertFalse(ai.interactionIsOn());
	}

	/** The game being played (the AI keeps it to itself). */
	private static Game current(TorratiaAI ai) throws Exception {
		Field current = TorratiaAI.class.getDeclaredField("current");
		current.setAccessible(true);
		return (Game) current.get(ai);
	}

	@Test
	public void catchTheBallIsWonByCatchingTheThrowsBeforeThePet() throws Exception {
		pet(3);
		AlphaHost host = chosen(Game.Type.BALL1);
		SceneBall ball = AlphaHost.first(host.ai, SceneBall.class);
		// Picked up before any throw: no catch.
		host.touch.drag(ball, 160, 200);
		// A throw the hand has caught is not the pet's too when the hand then touches elsewhere.
		host.touch.fling(ball, -60, 0);
		host.touch.tap(ball);
		host.touch.tap(20, 30);
		// Each throw is caught by the hand that picks the ball up for the next one.
		for (int i = 0; i < 4; i++) host.touch.fling(ball, i % 2 == 0 ? 60 : -60, 0);
		assertTrue(host.ai.interactionIsOn());
		host.touch.tap(ball);
		assertEquals(5 * 2, playPoints(host.deliver()));
		over(host.ai);
		assertFalse(Arrays.asList(host.ai.getDrawableObjects()).contains(ball));
	}

	@Test
	public void theBallGoesToThePetThatGetsItOrWhenTheHandMissesIt() throws Exception {
		pet(3);
		AlphaHost host = chosen(Game.Type.BALL1);
		SceneBall ball = AlphaHost.first(host.ai, SceneBall.class);
		ScenePet pet = host.ai.pet;
		host.touch.drag(ball, 160, 120);
		for (int i = 0; i < 4; i++) {
			host.touch.fling(ball, i % 2 == 0 ? 60 : -60, 0);
			for (int t = 0; t < 40 && pet.state == ScenePet.STATE_CHASE; t++) Touch.run(100);
			// The pet stands on the ball it got: moved off it for the next throw.
			host.touch.drag(pet, ball.positionX < 160 ? 260 : 60, 400);
		}
		assertTrue(host.ai.interactionIsOn());
		// The fifth throw, the hand taps beside the ball: the pet's catch ends the game at once.
		host.touch.fling(ball, 60, 0);
		host.touch.tap(20, 30);
		assertEquals(ScenePet.STATE_CHASE, pet.state);
		assertFalse(host.ai.interactionIsOn());
		assertEquals(-1, playPoints(host.deliver()));
	}

	/** The bone; the game is started again while the bar's handle lies over all of it. */
	private static SceneObject bone(AlphaHost host) {
		SceneObject bone = AlphaHost.first(host.ai, SceneObject.class);
		for (int i = 0; i < 20 && host.touch.grip(bone) == null; i++) {
			host.ai.gameStart(Game.Type.FLINCH1);
			bone = AlphaHost.first(host.ai, SceneObject.class);
		}
		return bone;
	}

	@Test
	public void flinchIsWonByHoldingTheBoneStillAndThrowingItWhenThePetDashes() throws Exception {
		pet(4);
		AlphaHost host = chosen(Game.Type.FLINCH1);
		SceneObject bone = bone(host);
		int[] at = host.touch.grip(bone);
		host.touch.event(MotionEvent.ACTION_DOWN, at[0], at[1]);
		Touch.run(1000);
		// The dash comes at random while the bone is held; here it comes now.
		((GameFlinch) current(host.ai)).setPetState(5);
		Touch.run(100);
		assertEquals(ScenePet.STATE_CHASE, host.ai.pet.state);
		host.touch.flingFrom(at[0], at[1], 80, 0);
		assertEquals(10, playPoints(host.deliver()));
		over(host.ai);
		assertFalse(Arrays.asList(host.ai.getDrawableObjects()).contains(bone));
	}

	@Test
	public void flinchIsLostByLettingGoOrDraggingBeforeTheDashOrNotThrowingAfterIt() throws Exception {
		pet(4);
		AlphaHost host = chosen(Game.Type.FLINCH1);
		for (int round = 0; round < 3; round++) {
			int[] at = host.touch.grip(bone(host));
			host.touch.event(MotionEvent.ACTION_DOWN, at[0], at[1]);
			Touch.run(600);
			// Round 0 lets go before the dash, round 1 moves the bone too far, round 2 lets the pet get it.
			if (round == 0) host.touch.event(MotionEvent.ACTION_UP, at[0], at[1]);
			for (int k = 1; round == 1 && k <= 6; k++) {
				Touch.run(16);
				host.touch.event(MotionEvent.ACTION_MOVE, at[0] + 10 * k, at[1]);
			}
			if (round == 2) {
				((GameFlinch) current(host.ai)).setPetState(5);
				for (int t = 0; t < 40 && host.ai.pet.state == ScenePet.STATE_CHASE; t++) Touch.run(100);
			}
			Touch.run(100);
			assertEquals(-1, playPoints(host.deliver()));
			over(host.ai);
			host.touch.event(MotionEvent.ACTION_UP, at[0], at[1]);
			host.ai.gameStart(Game.Type.FLINCH1);
		}
	}

	@Test
	public void mouseDashFromTheChooserIsWonByTappingTheRunningMouseAgain() throws Exception {
		pet(2);
		WallpaperHost home = home();
		AlphaHost host = chosen(Game.Type.MOUSE1);
		assertTrue(host.activity.isFinishing());
		// ALPHA_STOP with the game: the wallpaper plays it.
		host.deliver();
		AlphaHost.idle();
		Touch finger = new Touch(home.ai, home.engine::onTouchEvent);
		SceneObject mouse = AlphaHost.first(home.ai, SceneObject.class);
		finger.tap(home.ai.pet);
		assertNotEquals(ScenePet.STATE_CHASE, home.ai.pet.state);
		finger.tap(mouse);
		assertEquals(ScenePet.STATE_CHASE, home.ai.pet.state);
		finger.tap(mouse);
		assertEquals(7, playPoints(host.deliver()));
		over(home.ai);
	}

	@Test
	public void theMouseIsLostWhenThePetGetsItFirst() throws Exception {
		WallpaperHost home = playing(Game.Type.MOUSE2);
		new Touch(home.ai, home.engine::onTouchEvent).tap(AlphaHost.first(home.ai, SceneObject.class));
		for (int i = 0; i < 100 && home.ai.pet.state == ScenePet.STATE_CHASE; i++) Touch.run(2000);
		assertNotEquals(ScenePet.STATE_CHASE, home.ai.pet.state);
		assertEquals(-1, playPoints(sent()));
		over(home.ai);
	}

	@Test
	public void hideAndSeekIsWonByFindingThePetOnItsScreenInTime() throws Exception {
		WallpaperHost home = playing(Game.Type.HIDE1);
		Touch finger = new Touch(home.ai, home.engine::onTouchEvent);
		ScenePet pet = home.ai.pet;
		assertEquals(ScenePet.STATE_HIDE, pet.state);
		// Searching where it is not changes nothing.
		onScreen(home, (pet.positionScreen + 1) % 3);
		finger.drag(pet, pet.positionX + 40, pet.positionY);
		assertEquals(-1, playPoints(sent()));
		onScreen(home, pet.positionScreen);
		finger.drag(pet, pet.positionX + 40, pet.positionY);
		assertEquals(8, playPoints(sent()));
		over(home.ai);
		assertEquals(1, pet.positionScreen);
	}

	@Test
	public void hideAndSeekIsLostWhenTheClockEnds() throws Exception {
		WallpaperHost home = playing(Game.Type.HIDE3);
		Touch.run(3500);
		assertEquals(-1, playPoints(sent()));
		over(home.ai);
		assertFalse(home.ai.pet.getMultiScreenMode());
	}

	/** Brings each hidden object from its screen onto the pet. */
	private static void bringBack(WallpaperHost home, Touch finger, SceneObject[] hidden) {
		for (SceneObject obj : hidden) {
			onScreen(home, obj.positionScreen);
			finger.drag(obj, home.ai.pet.positionX, home.ai.pet.positionY);
		}
	}

	/** The hidden objects, top-most first (one may hide under another). */
	private static SceneObject[] hidden(TorratiaAI ai) {
		List<SceneObject> hidden = new ArrayList<SceneObject>();
		for (SceneObject obj : ai.getDrawableObjects())
			if (obj instanceof SceneAlertObject) hidden.add(0, obj);
		return hidden.toArray(new SceneObject[0]);
	}

	@Test
	public void wheresPacyIsWonByBringingThePacifierBallAndMouseBackInTime() throws Exception {
		WallpaperHost home = playing(Game.Type.PACY3);
		Touch finger = new Touch(home.ai, home.engine::onTouchEvent);
		SceneObject[] hidden = hidden(home.ai);
		assertEquals(3, hidden.length);
		// Dropped away from the pet: still to bring back.
		onScreen(home, hidden[0].positionScreen);
		finger.drag(hidden[0], 20, 60);
		assertTrue(hidden[0].visible);
		bringBack(home, finger, hidden);
		assertEquals(9, playPoints(sent()));
		over(home.ai);
		assertEquals(0, hidden(home.ai).length);
	}

	@Test
	public void wheresPacyIsLostWhenTheClockEndsBeforeAllIsBack() throws Exception {
		WallpaperHost home = playing(Game.Type.PACY2);
		bringBack(home, new Touch(home.ai, home.engine::onTouchEvent), new SceneObject[] {hidden(home.ai)[0]});
		Touch.run(6000);
		assertEquals(-1, playPoints(sent()));
		over(home.ai);
		assertEquals(0, hidden(home.ai).length);
		assertFalse(home.ai.pet.getMultiScreenMode());
	}
}
