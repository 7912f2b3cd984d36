package com.torratia.ai;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.torratia.R;
import com.torratia.TorratiaDB;
import com.torratia.TorratiaService;
import com.torratia.ai.interaction.CureInteraction;
import com.torratia.ai.interaction.SceneInteraction;
import com.torratia.alpha.PetStateMessage;
import com.torratia.alpha.TorratiaAlpha;
import com.torratia.alpha.TorratiaAlphaActivity;
import com.torratia.scene.SceneObject;
import com.torratia.scene.objects.SceneAlertObject;
import com.torratia.scene.objects.ScenePoop;
import com.torratia.scene.pet.DrawableInfoAlert;
import com.torratia.scene.pet.ScenePet;
import com.torratia.wallpaper.TorratiaWallpaper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * TorratiaAI through its real hosts (the wallpaper scene and the interaction screen) and the real
 * pet: touch dispatch, the autonomous loop, interactions, done alerts and the bed sequence.
 */
@RunWith(RobolectricTestRunner.class)
public class TorratiaAITest {
	private static final int W = 400, H = 600;

	private final Application app = RuntimeEnvironment.getApplication();
	private TorratiaDB db;
	private TorratiaWallpaper wallpaper;
	private TorratiaAI ai;
	private Consumer<MotionEvent> host;
	private long downTime;
	private float touchX, touchY;

	/** Records what the AI routes to the current interaction. */
	private static class Probe extends SceneInteraction {
		boolean currentInStart;
		int decisions, dbUpdates, cleanups;
		final List<SceneObject> downs = new ArrayList<>(), ups = new ArrayList<>(), taps = new ArrayList<>();
		int scrollX, lifeSec = 600;
		float flingX;

		@Override public boolean start() {
			currentInStart = ai.interactionIsOn(this);
			super.start();
			setCleanupDelay(lifeSec);
			return true;
		}
		@Override public void cleanup() { cleanups++; super.cleanup(); }
		@Override public void onDown(SceneObject o, int x, int y) { downs.add(o); }
		@Override public void onScroll(SceneObject o, int dx, int dy) { scrollX += dx; }
		@Override public void onFling(SceneObject o, float vx, float vy) { flingX = vx; }
		@Override public void onUp(SceneObject o) { ups.add(o); }
		@Override public void onTap(SceneObject o) { taps.add(o); }
		@Override public void onDBUpdate() { dbUpdates++; }
		@Override public void onAIDecision(TorratiaAI.DecisionNotification n) { decisions++; }
	}

	@Before
	public void setUp() {
		db = new TorratiaDB(app);
		db.loadFromPersistence();
		db.level = 1;
		db.wallpaperWidgetScreenIndex = 0;
		db.wallpaperNumScreens = 2;
		db.wallpaperWidgetMinX = 40;
		db.wallpaperWidgetMaxX = 359;
		db.wallpaperWidgetMinY = 300;
		db.wallpaperWidgetMaxY = 440;
	}

	// The wallpaper scene as the engine builds it, shown on the widget's screen, pet in the widget.
	private void wallpaper() throws Exception {
		db.persist();
		WallpaperManager.getInstance(app).setBitmap(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888));
		// Each frame is drawn on a new bitmap.
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SurfaceHolder.class},
				(p, m, a) -> m.getName().equals("lockCanvas") ? new Canvas(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)) : null);
		wallpaper = new TorratiaWallpaper(app, holder, false);
		wallpaper.setDimensions(W, H);
		wallpaper.setHomeScreenOffset(0f, 1f, 0f, 0f);	// two home screens, the first shown
		wallpaper.setHomeScreenInFront(true);
		wallpaper.placePet();
		Field f = TorratiaWallpaper.class.getDeclaredField("ai");
		f.setAccessible(true);
		ai = (TorratiaAI) f.get(wallpaper);
		host = wallpaper::onTouchEvent;
		idle(0);
	}

	// The interaction screen as the service opens it; the scene starts on its first frames.
	private void alpha(int petState) {
		db.persist();
		Intent intent = new Intent(app, TorratiaAlphaActivity.class);
		PetStateMessage message = PetStateMessage.create(0.5f, 0.5f);
		message.state = petState;
		message.fillIntent(intent);
		Activity activity = Robolectric.buildActivity(TorratiaAlphaActivity.class, intent).setup().get();
		TorratiaAlpha view = (TorratiaAlpha) ((ViewGroup) activity.findViewById(R.id.interaction_holder)).getChildAt(0);
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 4; i++)
			view.draw(canvas);
		idle(0);
		ai = view.ai;
		host = view::dispatchTouchEvent;
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	// Pet motion is timed by the wall clock: runs the looper in step with it, for at most 8 s.
	private static void await(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 8000;
		while (!done.getAsBoolean()) {
			assertTrue(what, System.currentTimeMillis() < end);
			Thread.sleep(10);
			idle(10);
		}
	}

	private void touch(int action) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN)
			downTime = now;
		MotionEvent e = MotionEvent.obtain(downTime, now, action, touchX, touchY, 0);
		host.accept(e);
		e.recycle();
	}

	// The finger goes down in the middle of the object.
	private void down(SceneObject o) {
		touchX = o.positionX;
		touchY = o.positionY - o.ANCHOR_TOP_BUFFER / 2;
		touch(MotionEvent.ACTION_DOWN);
	}

	private void moveBy(float dx, float dy) {
		idle(10);
		touchX += dx;
		touchY += dy;
		touch(MotionEvent.ACTION_MOVE);
	}

	private void up() {
		touch(MotionEvent.ACTION_UP);
	}

	// A slow drag: the finger rests before it is lifted, so there is no fling.
	private void drag(SceneObject o, int dx, int dy) {
		down(o);
		moveBy(dx, dy);
		idle(200);
		moveBy(0, 0);
		up();
	}

	private void longPress(SceneObject o) {
		down(o);
		idle(ViewConfiguration.getLongPressTimeout() + 100);
		up();
	}

	private void tap(SceneObject o) {
		down(o);
		up();
	}

	private SceneObject item() {
		SceneObject o = new SceneObject(wallpaper, false, ai.getBitmap(R.drawable.poop));
		o.setPositionInBounds(200, 150);
		return o;
	}

	// Makes the AI's random draws 0: a rested pet always walks, to the top-left of its area.
	private void fixChoices() throws Exception {
		Field f = TorratiaAI.class.getDeclaredField("rand");
		f.setAccessible(true);
		f.set(ai, new Random() {
			@Override public float nextFloat() { return 0f; }
		});
	}

	private <T> T find(Class<T> type) {
		for (SceneObject o : ai.getDrawableObjects())
			if (type.isInstance(o))
				return type.cast(o);
		return null;
	}

	private Intent nextServiceIntent(TorratiaService.NotificationType type) {
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
			if (type.toString().equals(i.getAction()))
				return i;
		return null;
	}

	@Test
	public void wallpaperPetIsDraggedFlungLaidDownWalksByItselfInsideTheWidgetAndIsStroked() throws Exception {
		wallpaper();
		ScenePet pet = ai.pet;
		int x0 = pet.positionX, y0 = pet.positionY;

		// A drag moves it; let go while still moving fast, it is flung on a little further.
		down(pet);
		moveBy(-40, 0);
		moveBy(-40, 0);
		assertEquals(SceneObject.STATE_DRAG, pet.state);
		assertEquals(x0 - 80, pet.positionX);
		assertTrue(ai.isSceneObjectInteracted());
		up();
		assertFalse(ai.isSceneObjectInteracted());
		assertEquals(SceneObject.STATE_FLING, pet.state);
		await("fling ends", () -> pet.state == SceneObject.STATE_WAIT);
		assertTrue(pet.positionX < x0 - 80);
		assertEquals(y0, pet.positionY);

		// Long presses sit it, then lay it (a touched pet counts as stroked for a second).
		longPress(pet);
		assertEquals(ScenePet.STATE_SIT, pet.state);
		await("stroke over", () -> !pet.isStroked());
		longPress(pet);
		assertEquals(ScenePet.STATE_LAY, pet.state);

		// Rested, it gets up by itself once the scene runs, and walks inside the widget.
		fixChoices();
		wallpaper.activate();
		await("walks", () -> pet.state == SceneObject.STATE_MOVE);
		await("walked to the widget's corner", () -> pet.positionX == db.wallpaperWidgetMinX + pet.ANCHOR_LEFT_BUFFER
				&& pet.positionY == db.wallpaperWidgetMinY + pet.ANCHOR_TOP_BUFFER);

		// Strokes back and forth over it, no further than a drag: it is petted.
		down(pet);
		moveBy(50, 0);
		moveBy(-50, 0);
		up();
		assertTrue("petted, state " + pet.state, pet.state == ScenePet.STATE_PET || pet.state == ScenePet.STATE_PET_BACK);
	}

	@Test
	public void interactionScreenPetAnswersTouchesWalksAndACureEndsWhenSickIsDone() throws Exception {
		db.medicine = true;
		db.alertNext = TorratiaDB.Alert.SICK;
		db.alertTimeEpoch = System.currentTimeMillis();
		db.alertCritical = true;
		alpha(ScenePet.STATE_SIT);
		ScenePet pet = ai.pet;
		assertTrue("critical alert popup", pet.overlays.stream().anyMatch(o -> o instanceof DrawableInfoAlert));

		longPress(pet);
		assertEquals(ScenePet.STATE_LAY, pet.state);
		pet.energy = 1f;
		fixChoices();
		await("walks", () -> pet.state == SceneObject.STATE_MOVE);
		int x1 = pet.positionX;
		drag(pet, 80, 0);
		assertEquals(x1 + 80, pet.positionX);
		assertEquals(SceneObject.STATE_WAIT, pet.state);

		// The bar's cure: dropped on the pet it makes it well, and the interaction ends with SICK.
		ai.interactionStart(new CureInteraction());
		SceneAlertObject cure = find(SceneAlertObject.class);
		cure.setPositionInBounds(100, 400);	// clear of the close button, which is touched first
		drag(cure, pet.positionX - cure.positionX, pet.positionY - cure.positionY);
		assertFalse(cure.visible);
		assertTrue(ai.interactionIsOn());
		idle(0);
		assertFalse(ai.interactionIsOn());
		assertNull(find(SceneAlertObject.class));
		assertEquals(1f, ai.torratiaDB.alertStats[TorratiaDB.Alert.SICK.ordinal()], 0f);
		assertFalse(ai.torratiaDB.medicine);
		assertNull(ai.torratiaDB.alertTimeEpoch);
		Intent drop = nextServiceIntent(TorratiaService.NotificationType.ALERT_DROP);
		assertEquals(TorratiaDB.Alert.SICK.ordinal(), drop.getIntExtra(TorratiaService.ExtraType.ALERT.toString(), -1));

		// Nothing else keeps interactions alive here: the loop itself ends one whose time is up.
		Probe probe = new Probe();
		probe.lifeSec = 0;
		ai.interactionStart(probe);
		idle(600);
		assertFalse(ai.interactionIsOn());
	}

	@Test
	public void touchGoesToTheTopMostVisibleFocusableObjectAndItsGestureToTheListeners() throws Exception {
		wallpaper();
		Probe probe = new Probe();
		ai.interactionStart(probe);
		SceneObject a = item(), b = item(), c = item();
		ai.addSceneObject(a, true);
		ai.addSceneObjectBack(b, true);
		ai.addSceneObject(c, true);
		List<SceneObject> drawn = Arrays.asList(ai.getDrawableObjects());
		assertEquals(Arrays.asList(a, c, b, ai.getNotification()), drawn.subList(drawn.size() - 4, drawn.size()));

		tap(a);		// b: the back group is on top
		b.visible = false;
		tap(a);		// c
		c.setMultiScreenMode(1, 2);
		tap(a);		// a: c is on another screen
		c.setMultiScreenModeOff();
		ai.bumpSceneObjectToFront(a);
		tap(a);		// a: now above c
		ai.setSceneObjectFocusable(a, false);
		tap(a);		// c
		ai.removeSceneObject(c);
		ai.removeSceneObject(c);
		ai.removeSceneObject(null);
		tap(a);		// nothing
		assertEquals(Arrays.asList(b, c, a, a, c, null), probe.downs);
		assertEquals(probe.downs, probe.taps);
		assertEquals(probe.downs, probe.ups);

		// A touch right after a tap (as soon as a double tap) still drags: the held object and the
		// listeners get the same per-event scroll, then the fling and up.
		ai.setSceneObjectFocusable(a, true);
		int ax = a.positionX;
		tap(a);
		idle(100);
		down(a);
		moveBy(15, 0);
		moveBy(15, 0);
		assertEquals(ax + 30, a.positionX);
		assertEquals(-30, probe.scrollX);
		up();
		assertTrue(probe.flingX > 0);
		assertEquals(a, probe.ups.get(probe.ups.size() - 1));

		// An object removed while held is let go.
		down(a);
		assertTrue(ai.isSceneObjectInteracted());
		ai.removeSceneObject(a);
		assertFalse(ai.isSceneObjectInteracted());
		up();
		assertNull(probe.ups.get(probe.ups.size() - 1));

		// Nothing stays bound to an object that left the scene (as the pet to the bathtub).
		ScenePet pet = ai.pet;
		int px = pet.positionX;
		b.setPositionInBounds(px + pet.ANCHOR_RIGHT_BUFFER + b.ANCHOR_LEFT_BUFFER + 10, pet.positionY);
		b.mutuallyBound(pet);
		ai.removeSceneObject(b);
		drag(pet, 80, 0);
		assertEquals(px + 80, pet.positionX);
	}

	@Test
	public void flungPoopCleansAndTheDroppedPacifierGoesBackOnThePet() throws Exception {
		db.alertNext = TorratiaDB.Alert.CLEAN;
		db.alertTimeEpoch = System.currentTimeMillis();
		db.alertCritical = true;
		wallpaper();
		// Placing again (each pet refresh) keeps one poop and drops food an interaction left.
		ai.food = item();
		ai.addSceneObject(ai.food, true);
		SceneObject food = ai.food;
		wallpaper.refreshPet(false);
		assertEquals(1, Arrays.stream(ai.getDrawableObjects()).filter(o -> o instanceof ScenePoop).count());
		assertFalse(Arrays.asList(ai.getDrawableObjects()).contains(food));
		ScenePoop poop = find(ScenePoop.class);
		down(poop);
		for (int i = 0; i < 4; i++)
			moveBy(-30, 0);
		int x = poop.positionX;
		up();
		// The throw is capped at 40 px either way, and its first step covers only a part of that.
		idle(0);
		assertTrue(x - poop.positionX < 20);
		await("poop flung away", () -> find(ScenePoop.class) == null);
		assertEquals(1f, ai.torratiaDB.alertStats[TorratiaDB.Alert.CLEAN.ordinal()], 0f);
		assertNull(ai.torratiaDB.alertTimeEpoch);
		assertTrue(ai.getNotification().visible);
		assertEquals(TorratiaDB.Alert.CLEAN.ordinal(), nextServiceIntent(TorratiaService.NotificationType.ALERT_DROP)
				.getIntExtra(TorratiaService.ExtraType.ALERT.toString(), -1));

		// The service makes PACIFIER critical and refreshes the pet: its pacifier lies in the widget.
		ai.torratiaDB.alertNext = TorratiaDB.Alert.PACIFIER;
		ai.torratiaDB.alertTimeEpoch = System.currentTimeMillis();
		wallpaper.refreshPet(false);
		SceneAlertObject pacifier = find(SceneAlertObject.class);
		ScenePet pet = ai.pet;
		drag(pacifier, pet.positionX - pacifier.positionX, pet.positionY - pacifier.positionY);
		assertNull(find(SceneAlertObject.class));
		assertEquals(1f, ai.torratiaDB.alertStats[TorratiaDB.Alert.PACIFIER.ordinal()], 0f);
		assertEquals(TorratiaDB.Alert.PACIFIER.ordinal(), nextServiceIntent(TorratiaService.NotificationType.ALERT_DROP)
				.getIntExtra(TorratiaService.ExtraType.ALERT.toString(), -1));
	}

	@Test
	public void notifyAlertDoneMirrorsTheDbShowsTheResultAndTellsListenersAfterwards() throws Exception {
		db.alertNext = TorratiaDB.Alert.WASH;
		db.alertTimeEpoch = System.currentTimeMillis();
		db.alertCritical = true;
		wallpaper();
		Probe probe = new Probe();
		ai.interactionStart(probe);

		// Not the critical alert: its time stays.
		ai.notifyAlertDone(TorratiaDB.Alert.FEED, 7, 3);
		Intent drop = nextServiceIntent(TorratiaService.NotificationType.ALERT_DROP);
		assertEquals(TorratiaDB.Alert.FEED.ordinal(), drop.getIntExtra(TorratiaService.ExtraType.ALERT.toString(), -1));
		assertEquals(7, drop.getIntExtra(TorratiaService.ExtraType.POINTS.toString(), -1));
		assertEquals(3, drop.getIntExtra(TorratiaService.ExtraType.CREDITS.toString(), -1));
		assertEquals(1f, ai.torratiaDB.alertStats[TorratiaDB.Alert.FEED.ordinal()], 0f);
		assertNotNull(ai.torratiaDB.alertTimeEpoch);
		assertTrue(ai.getNotification().visible);
		assertEquals(0, probe.dbUpdates);
		idle(0);
		assertEquals(1, probe.dbUpdates);

		// The critical one is cleared; its popup waits while the pet eats, then runs the post-runner.
		boolean[] posted = {false};
		ai.pet.changeState(ScenePet.STATE_EAT);
		ai.notifyAlertDone(TorratiaDB.Alert.WASH, 5, 2, "Clean!", () -> posted[0] = true);
		assertNull(ai.torratiaDB.alertTimeEpoch);
		idle(10000);
		assertFalse(posted[0]);
		ai.pet.changeState(SceneObject.STATE_WAIT);
		idle(10000);
		assertTrue(posted[0]);
	}

	@Test
	public void goingToBedWalksIntoTheHouseLaysDownClippedAndNightSleepTakesOver() throws Exception {
		db.houseType = TorratiaDB.HouseType.HOUSE_SMALL;
		wallpaper();
		ScenePet pet = ai.pet;
		pet.setPositionInBounds(ai.house.positionX + 30, ai.house.positionY);
		wallpaper.goToBed();
		assertEquals(SceneObject.STATE_MOVE, pet.state);
		await("asleep in the house", () -> pet.state == ScenePet.STATE_SLEEP);
		assertTrue(pet.clipLeft > 0);
		assertFalse(ai.interactionIsOn());
		assertNotNull(ai.torratiaDB.sleepTimeEpoch);
		assertTrue(nextServiceIntent(TorratiaService.NotificationType.NIGHT_SLEEP).getBooleanExtra(TorratiaService.ExtraType.BED.toString(), false));

		// Woken after a full night, the night sleep is closed (the service told, the timer cleared)
		// and SLEEP is done.
		ai.torratiaDB.sleepTimeEpoch -= 4 * 3600 * 1000L;
		wallpaper.placePet();
		assertNull(ai.torratiaDB.sleepTimeEpoch);
		assertFalse(nextServiceIntent(TorratiaService.NotificationType.NIGHT_SLEEP).getBooleanExtra(TorratiaService.ExtraType.BED.toString(), true));
		assertEquals(TorratiaDB.Alert.SLEEP.ordinal(), nextServiceIntent(TorratiaService.NotificationType.ALERT_DROP)
				.getIntExtra(TorratiaService.ExtraType.ALERT.toString(), -1));

		// With no house it lays down where it is, and still sleeps.
		ai.house = null;
		wallpaper.goToBed();
		assertEquals(ScenePet.STATE_LAY, pet.state);
		idle(0);
		assertEquals(ScenePet.STATE_SLEEP, pet.state);
	}

	@Test
	public void loopLeavesAHeldBusyOrNightSleepingPetAloneAndHidingPausesIt() throws Exception {
		wallpaper();
		ScenePet pet = ai.pet;
		pet.changeState(ScenePet.STATE_LAY);
		fixChoices();	// a rested pet laying down gets up and walks at the first decision
		wallpaper.activate();

		// Held, then hidden while held: the pet is let go and the loop pauses.
		down(pet);
		idle(2000);
		assertEquals(ScenePet.STATE_LAY, pet.state);
		wallpaper.setHomeScreenInFront(false);
		assertFalse(ai.isSceneObjectInteracted());
		idle(2000);
		assertEquals(ScenePet.STATE_LAY, pet.state);

		// Shown again the loop goes on, but only ticks the interaction on.
		Probe probe = new Probe();
		ai.interactionStart(probe);
		wallpaper.setHomeScreenInFront(true);
		idle(2000);
		assertEquals(ScenePet.STATE_LAY, pet.state);
		assertTrue(probe.decisions > 0);
		ai.interactionOver(probe);

		pet.sleep();
		ai.torratiaDB.sleepTimeEpoch = System.currentTimeMillis();
		idle(2000);
		assertEquals(ScenePet.STATE_SLEEP, pet.state);
		pet.changeState(ScenePet.STATE_LAY);

		// Just stroked: a stroke owns the pet for a second after it, then the pet is free again.
		down(pet);
		moveBy(20, 0);
		up();
		idle(600);
		assertEquals(ScenePet.STATE_LAY, pet.state);
		await("walks", () -> pet.state == SceneObject.STATE_MOVE);
	}

	@Test
	public void anInteractionIsCurrentFromBeforeItsStartUntilTheNextOneOrItsKeepAliveEndsIt() throws Exception {
		wallpaper();
		Probe first = new Probe(), second = new Probe();
		ai.interactionStart(first);
		assertTrue(first.currentInStart);
		second.lifeSec = 0;
		ai.interactionStart(second);
		assertEquals(1, first.cleanups);
		assertFalse(ai.interactionIsOn(first));
		assertTrue(ai.interactionIsOn(second));
		tap(ai.pet);
		assertEquals(0, first.downs.size());
		assertEquals(Arrays.asList(ai.pet), second.downs);

		// On the wallpaper the service's keep-alive, not the loop, ends it when its time is up.
		wallpaper.activate();
		idle(2000);
		assertTrue(ai.interactionIsOn(second));
		wallpaper.keepAlive();
		assertFalse(ai.interactionIsOn());
		tap(ai.pet);
		assertEquals(1, second.downs.size());
	}

	@Test
	public void aTapSendsThePetRunningThereButNoFurtherThanItsBounds() throws Exception {
		wallpaper();
		ScenePet pet = ai.pet;
		ai.move(1000, -1000);
		assertEquals(SceneObject.STATE_MOVE, pet.state);
		await("ran to the widget's top right", () -> pet.state == SceneObject.STATE_WAIT);
		assertEquals(db.wallpaperWidgetMaxX - pet.ANCHOR_RIGHT_BUFFER, pet.positionX);
		assertEquals(db.wallpaperWidgetMinY + pet.ANCHOR_TOP_BUFFER, pet.positionY);
	}
}
