/*
 * Robolectric tests of the care actions in the interaction screen. Each test saves a pet with
 * AlphaHost.pet and persists it before opening the screen through the service. A bar monitor then
 * offers an item, which Touch drags around, and the test expects nothing to happen until the item
 * reaches the pet. playedOut finally runs the looper clock until the interaction ends, and checks
 * that the need is back at 1 and that the service received an ALERT_DROP naming it. The last two
 * tests cover a pet that arrives asleep, and the moon's night sleep on a wallpaper host whose
 * clock is pushed forward with ShadowSystemClock.
 */
package com.torratia.ai.interaction;

import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.torratia.R;
import com.torratia.TorratiaDB;
import com.torratia.TorratiaDB.Alert;
import com.torratia.TorratiaService;
import com.torratia.TorratiaService.NotificationType;
import com.torratia.alpha.AlphaHost;
import com.torratia.alpha.PetStateMessage;
import com.torratia.scene.SceneObject;
import com.torratia.scene.Touch;
import com.torratia.scene.objects.SceneAlertObject;
import com.torratia.scene.objects.SceneBubble;
import com.torratia.scene.objects.SceneButton;
import com.torratia.scene.pet.ScenePet;
import com.torratia.wallpaper.WallpaperHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/**
 * These packages are instrumented so that their timed code follows the looper clock, which
 * Touch.run and ShadowSystemClock.advanceBy move forward.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.torratia.ai", "com.torratia.scene", "com.torratia.alpha", "com.torratia.wallpaper", "com.torratia.TorratiaService"})
public class CareInteractionsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Rex at level 3 with this need at this stat, in the interaction screen. */
	private static AlphaHost openWith(Alert need, float stat, boolean item) throws InterruptedException {
		TorratiaDB db = AlphaHost.pet(3);
		db.alertStats[need.ordinal()] = stat;
		// The chained assignment gives both items the same flag, so one argument decides whether
		// the COMB or SICK action has its item.
		db.comb = db.medicine = item;
		// pet() sets alertTimeEpoch far in the future so that no alert is due; a time of 1 puts
		// the sick alert in the past and makes it critical, and the SICK test expects the pet to
		// be sad.
		if (need == Alert.SICK) {
			db.alertNext = Alert.SICK;
			db.alertTimeEpoch = 1L;
			db.alertCritical = true;
		}
		db.persist();
		// A null game keeps the bar, and with it the monitors that act() clicks; the pet starts at
		// half the width and 0.6 of the height.
		return AlphaHost.open(PetStateMessage.create(0.5f, 0.6f), null);
	}

	/** Lets the interaction play out; returns the ALERT_DROP it sent to the service for this need. */
	private static Intent playedOut(AlphaHost host, Alert need) {
		// At most 60 steps of 500 ms, 30 s of looper time in all; the loop stops as soon as the
		// interaction ends, and the assert below fails if it is still running.
		for (int i = 0; i < 60 && host.ai.interactionIsOn(); i++) Touch.run(500);
		assertFalse(host.ai.interactionIsOn());
		assertEquals(1f, host.ai.torratiaDB.alertStats[need.ordinal()], 0f);
		// deliver() passes every queued intent to the service in order; find returns the first
		// ALERT_DROP among them.
		Intent drop = AlphaHost.find(host.deliver(), NotificationType.ALERT_DROP);
		assertEquals(need.ordinal(), drop.getIntExtra(TorratiaService.ExtraType.ALERT.toString(), -1));
		return drop;
	}

	/**
	 * The item the bar's action puts in the scene; asked for again (a new one, placed anew at
	 * random) while nothing but the pet or the bar's handle lies over all of it.
	 */
	private static <T extends SceneObject> T offered(AlphaHost host, int monitor, Class<T> type) {
		T item;
		int tries = 0;
		do {
			host.act(monitor);
			item = AlphaHost.first(host.ai, type);
		} while (host.touch.grip(item) == null && ++tries < 20);
		return item;
	}

	private static boolean inScene(AlphaHost host, SceneObject obj) {
		// Checks membership in the drawn objects, which is separate from the visible flag asserted
		// elsewhere.
		return Arrays.asList(host.ai.getDrawableObjects()).contains(obj);
	}

	@Test
	public void theBottleDroppedOnThePetFeedsIt() throws Exception {
		AlphaHost host = openWith(Alert.FEED, 0.5f, false);
		SceneObject bottle = offered(host, R.id.iconFood, SceneAlertObject.class);
		// Drawn where it stands, before anything moves it.
		float[] corner = new float[2];
		// Mapping the origin gives where the translate matrix puts the drawing's top-left corner;
		// it must equal the position minus the anchor buffers, within 1 px.
		bottle.d.translate.mapPoints(corner);
		assertArrayEquals(new float[] {bottle.positionX - bottle.ANCHOR_LEFT_BUFFER, bottle.positionY - bottle.ANCHOR_TOP_BUFFER}, corner, 1f);
		// Dropped at (30, 100), away from the pet: 3 s later the bottle is still shown and FEED is
		// unchanged at 0.5.
		host.touch.drag(bottle, 30, 100);
		Touch.run(3000);
		assertTrue(bottle.visible);
		assertEquals(0.5f, host.ai.torratiaDB.alertStats[Alert.FEED.ordinal()], 0f);

		host.touch.drag(bottle, host.ai.pet.positionX, host.ai.pet.positionY);
		assertFalse(bottle.visible);
		// The POINTS extra defaults to 0 here, so a drop without points fails the check.
		assertTrue(playedOut(host, Alert.FEED).getIntExtra(TorratiaService.ExtraType.POINTS.toString(), 0) > 0);
		assertFalse(inScene(host, bottle));
		// The monitors were redrawn: nothing left to feed.
		host.activity.findViewById(R.id.iconFood).performClick();
		assertEquals("Rex is not hungry!", host.opened().intent.getStringArrayExtra("EXTRA_MSGS")[0]);
	}

	@Test
	public void thePetGoesToEatFromTheBowlOnlyWhenItIsNear() throws Exception {
		TorratiaDB db = AlphaHost.pet(3);
		db.alertStats[Alert.FEED.ordinal()] = 0.5f;
		db.foodBowl = true;
		db.persist();
		AlphaHost host = AlphaHost.open(PetStateMessage.create(0.5f, 0.6f), null);
		// first matches the exact class, so SceneObject.class finds only a plain SceneObject and
		// never a subclass such as the SceneAlertObject bottle.
		SceneObject bowl = offered(host, R.id.iconFood, SceneObject.class);
		ScenePet pet = host.ai.pet;
		host.touch.drag(bowl, 290, 120);
		Touch.run(3000);
		// 160 is the start position, 0.5 × 320: a bowl left at (290, 120) does not draw the pet
		// away.
		assertEquals(160, pet.positionX);
		assertEquals(0.5f, host.ai.torratiaDB.alertStats[Alert.FEED.ordinal()], 0f);

		// Dropped 50 px right of and 20 px below the pet; within 600 ms it must be heading to the
		// bowl or already eating.
		host.touch.drag(bowl, pet.positionX + 50, pet.positionY + 20);
		Touch.run(600);
		assertTrue(pet.state == ScenePet.STATE_GO_EAT || pet.state == ScenePet.STATE_EAT);
		playedOut(host, Alert.FEED);
		assertFalse(inScene(host, bowl));
	}

	@Test
	public void thePetLiftedIntoTheTubIsWashed() throws Exception {
		AlphaHost host = openWith(Alert.WASH, 0.4f, false);
		ScenePet pet = host.ai.pet;
		assertTrue(pet.getDirty() > 0);
		SceneObject tub = offered(host, R.id.iconClean, SceneObject.class);
		SceneBubble bubble = AlphaHost.first(host.ai, SceneBubble.class);
		// Dropped beside the tub: no bath.
		host.touch.drag(pet, 250, tub.positionY);
		assertEquals(ScenePet.STATE_WAIT, pet.state);

		// 10 px above the tub's top edge, which is positionY minus ANCHOR_TOP_BUFFER.
		int above = tub.positionY - tub.ANCHOR_TOP_BUFFER - 10;
		// The path lifts the pet, carries it over the tub above its top edge, then lowers it
		// straight down into it.
		host.touch.drag(pet, pet.positionX, above, tub.positionX, above, tub.positionX, tub.positionY);
		assertEquals(ScenePet.STATE_WASH, pet.state);
		assertTrue(bubble.visible);
		playedOut(host, Alert.WASH);
		assertEquals(0f, pet.getDirty(), 0f);
		assertFalse(inScene(host, tub));
		assertFalse(inScene(host, bubble));
	}

	@Test
	public void theCombMovedOverThePetCombsOutTheMessyHair() throws Exception {
		AlphaHost host = openWith(Alert.COMB, 0.4f, true);
		ScenePet pet = host.ai.pet;
		int messy = pet.overlays.size();
		SceneObject comb = offered(host, R.id.iconClean, SceneObject.class);
		// Waved about away from the pet: no combing.
		host.touch.drag(pet, comb.positionX < 160 ? 270 : 50, comb.positionY < 235 ? 440 : 80);
		host.touch.drag(comb, comb.positionX, comb.positionY + 20, comb.positionX + 20, comb.positionY);
		assertNotEquals(ScenePet.STATE_COMB, pet.state);

		for (int i = 0; i < 20 && host.ai.interactionIsOn(); i++) {
			// Each stroke crosses the pet from 20 px left and 10 px up to 10 px right, followed by
			// 2.1 s of clock; at most 20 strokes, stopping once the interaction ends.
			host.touch.drag(comb, pet.positionX - 20, pet.positionY - 10, pet.positionX + 10, pet.positionY);
			Touch.run(2100);
		}
		playedOut(host, Alert.COMB);
		// Two overlays of messy hair are gone after combing.
		assertEquals(messy - 2, pet.overlays.size());
		assertFalse(inScene(host, comb));
	}

	@Test
	public void theMedicineDroppedOnTheSickPetCuresIt() throws Exception {
		// Without medicine the cure button only says so.
		AlphaHost none = openWith(Alert.SICK, 0.05f, false);
		// Without medicine, the action opens a splash and starts no interaction.
		none.act(R.id.iconHealth);
		assertEquals("You need to buy medicine!", none.opened().intent.getStringArrayExtra("EXTRA_MSGS")[0]);
		assertFalse(none.ai.interactionIsOn());

		AlphaHost host = openWith(Alert.SICK, 0.05f, true);
		ScenePet pet = host.ai.pet;
		assertTrue(pet.isSad);
		SceneAlertObject cure = offered(host, R.id.iconHealth, SceneAlertObject.class);
		host.touch.drag(cure, 40, 60);
		assertTrue(cure.visible);

		host.touch.drag(cure, pet.positionX, pet.positionY);
		// The CREDITS extra defaults to -1, so the extra must be present and equal to 0.
		assertEquals(0, playedOut(host, Alert.SICK).getIntExtra(TorratiaService.ExtraType.CREDITS.toString(), -1));
		// The medicine flag is cleared once it has been used.
		assertFalse(host.ai.torratiaDB.medicine);
		assertFalse(inScene(host, cure));
	}

	@Test
	public void aPetBroughtInAsleepSleepsOnUntilWokenAndANapEndsLyingDown() throws Exception {
		AlphaHost.pet(3).persist();
		PetStateMessage asleep = PetStateMessage.create(0.5f, 0.6f);
		asleep.state = ScenePet.STATE_SLEEP;
		AlphaHost nap = AlphaHost.open(asleep, null);
		// Without a recent night sleep, a pet sent asleep arrives lying down and no NIGHT_SLEEP is
		// sent.
		assertEquals(ScenePet.STATE_LAY, nap.ai.pet.state);
		assertNull(nightSleep(nap.deliver()));

		// Put to bed a moment ago: it sleeps on; dragged awake, the night sleep ends without SLEEP done.
		TorratiaService.notifyNightSleep(app, true);
		AlphaHost host = AlphaHost.open(asleep, null);
		ScenePet pet = host.ai.pet;
		assertEquals(ScenePet.STATE_SLEEP, pet.state);
		assertNull(nightSleep(host.deliver()));
		// Dragging the pet 120 px to the left wakes it.
		host.touch.drag(pet, pet.positionX - 120, pet.positionY);
		List<Intent> sent = host.deliver();
		assertFalse(nightSleep(sent).getBooleanExtra(TorratiaService.ExtraType.BED.toString(), true));
		// SLEEP is not done, so no ALERT_DROP is sent and the sleep time is cleared.
		assertNull(AlphaHost.find(sent, NotificationType.ALERT_DROP));
		assertNull(host.ai.torratiaDB.sleepTimeEpoch);
	}

	/** Whether the wallpaper shows this widget button. */
	private static boolean widgetButton(WallpaperHost home, int drawable) {
		SceneButton button = AlphaHost.first(home.ai, SceneButton.class);
		// Samples one pixel, 6 px right of and 12 px below the button's top-left corner, and
		// compares it with the same pixel of the decoded drawable; native graphics mode makes both
		// pixels real.
		int left = button.positionX - button.ANCHOR_LEFT_BUFFER, top = button.positionY - button.ANCHOR_TOP_BUFFER;
		return home.screen.getPixel(left + 6, top + 12)
				== BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable).getPixel(6, 12);
	}

	private static Intent nightSleep(List<Intent> sent) {
		return AlphaHost.find(sent, NotificationType.NIGHT_SLEEP);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theMoonSendsThePetToBedInItsHouseUntilItHasSleptEnough() throws Exception {
		TorratiaDB db = AlphaHost.pet(3);
		db.alertStats[Alert.SLEEP.ordinal()] = 0.4f;
		db.houseType = TorratiaDB.HouseType.HOUSE;
		db.persist();
		// 320 × 470 matches the wallpaper size that pet() saves.
		WallpaperHost home = new WallpaperHost(false, 320, 470);
		home.engine.onVisibilityChanged(true);
		// An x offset of 0.5 across 3 screens shows the middle one, index 1, where pet() placed
		// the widget.
		home.engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, 0, 0);
		AlphaHost host = AlphaHost.open(PetStateMessage.create(0.5f, 0.6f), null);
		// With SLEEP at 0.4, the health monitor's action closes the screen.
		host.act(R.id.iconHealth);
		assertTrue(host.activity.isFinishing());

		// ALPHA_STOP with bed: the wallpaper walks the pet into its house and puts it to sleep.
		host.deliver();
		AlphaHost.idle();
		// At most 40 × 500 ms, 20 s, for the walk into the house.
		for (int i = 0; i < 40 && home.ai.interactionIsOn(); i++) Touch.run(500);
		ScenePet pet = home.ai.pet;
		assertEquals(ScenePet.STATE_SLEEP, pet.state);
		assertTrue(Math.abs(pet.positionX - home.ai.house.positionX) < home.ai.house.getWidthBuffer());
		// A positive clipLeft means part of the pet is hidden, as if it were inside the house.
		assertTrue(pet.clipLeft > 0);
		assertTrue(nightSleep(host.deliver()).getBooleanExtra(TorratiaService.ExtraType.BED.toString(), false));
		AlphaHost.idle();
		assertNotNull(home.ai.torratiaDB.sleepTimeEpoch);
		assertTrue(widgetButton(home, R.drawable.btn_widget_night));

		// The service's alarms keep the wallpaper alive: night after one hour, day after three.
		ShadowSystemClock.advanceBy(Duration.ofHours(1));
		TorratiaService.notify(app, NotificationType.ALERT_ALARM);
		host.deliver();
		AlphaHost.idle();
		assertTrue(widgetButton(home, R.drawable.btn_widget_night));
		// Together with the first step this makes 3 h 1 min, just past the three hours, and the
		// button turns to day.
		ShadowSystemClock.advanceBy(Duration.ofHours(2).plusMinutes(1));
		TorratiaService.notify(app, NotificationType.ALERT_ALARM);
		host.deliver();
		AlphaHost.idle();
		assertTrue(widgetButton(home, R.drawable.btn_widget_day));
		// The day button shows while the pet still sleeps.
		assertEquals(ScenePet.STATE_SLEEP, pet.state);

		// The day button brings the pet in, awake: the night sleep is over and SLEEP done.
		new Touch(home.ai, home.engine::onTouchEvent).tap(AlphaHost.first(home.ai, SceneButton.class));
		AlphaHost awake = new AlphaHost();
		assertEquals(ScenePet.STATE_LAY, awake.ai.pet.state);
		List<Intent> sent = awake.deliver();
		assertFalse(nightSleep(sent).getBooleanExtra(TorratiaService.ExtraType.BED.toString(), true));
		assertEquals(Alert.SLEEP.ordinal(), AlphaHost.find(sent, NotificationType.ALERT_DROP)
				.getIntExtra(TorratiaService.ExtraType.ALERT.toString(), -1));
	}
}
