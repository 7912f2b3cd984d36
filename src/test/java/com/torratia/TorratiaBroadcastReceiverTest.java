/*
 * Robolectric tests that send boot and unlock broadcasts through the application, pass every
 * service start they cause to one TorratiaService, and check the effect on a hosted live
 * wallpaper. The wallpaper() helper builds and shows the host and pins its random draws. refresh()
 * persists edited database fields and sends REFRESH. unlockWalks() sends the unlock, confirms that
 * it queued SCREEN_UNLOCKED, delivers it, and reports whether the wallpaper's interaction turned
 * on.
 */
package com.torratia;

import android.app.Application;
import android.content.Intent;

import com.torratia.TorratiaDB.Alert;
import com.torratia.TorratiaService.NotificationType;
import com.torratia.alpha.AlphaHost;
import com.torratia.alpha.PetStateMessage;
import com.torratia.scene.Touch;
import com.torratia.scene.pet.ScenePet;
import com.torratia.wallpaper.WallpaperHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.Random;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Boot and unlock as Android broadcasts them to the manifest's receiver, through the service to
 * the live wallpaper.
 */
@RunWith(RobolectricTestRunner.class)
public class TorratiaBroadcastReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Null until the first queued start arrives; later commands reuse this instance, so service
	 * state carries over between them.
	 */
	private ServiceController<TorratiaService> service;
	private WallpaperHost home;

	private void deliver() {
		// The update clause idles the wallpaper host after each command, so starts posted during
		// that work are picked up by the next poll; the loop ends only when the queue is empty.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; WallpaperHost.idle()) {
			if (service == null)
				service = Robolectric.buildService(TorratiaService.class, intent).create();
			service.withIntent(intent).startCommand(0, 1);
		}
	}

	/** The wallpaper shown on the widget's screen (1 of 3); its pet walks off whenever it may. */
	private void wallpaper() throws Exception {
		home = new WallpaperHost(false, 320, 470);
		// An offset of 0.5 with a step of 0.5 gives three screens (0, 0.5, 1) and shows the middle
		// one, index 1.
		home.engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, 0, 0);
		home.engine.onVisibilityChanged(true);
		// Handles what becoming visible sent the service before the random source is replaced.
		deliver();
		Field rand = home.wallpaper.getClass().getDeclaredField("rand");
		rand.setAccessible(true);
		// With nextFloat always 0, every chance the wallpaper draws through rand comes out the
		// lowest possible, which lets the pet walk off whenever it may.
		rand.set(home.wallpaper, new Random() {
			@Override public float nextFloat() { return 0f; }
		});
	}

	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		// Runs the receiver but does not deliver, so callers can still inspect the service start
		// it queued.
		WallpaperHost.idle();
	}

	private void refresh(TorratiaDB db) {
		// Persisting first lets the service's REFRESH read the edited fields.
		db.persist();
		TorratiaService.notify(app, NotificationType.REFRESH);
		deliver();
	}

	private boolean unlockWalks() {
		broadcast(Intent.ACTION_USER_PRESENT);
		// peek leaves the intent queued for the deliver() below.
		assertEquals(NotificationType.SCREEN_UNLOCKED.toString(), shadowOf(app).peekNextStartedService().getAction());
		deliver();
		return home.ai.interactionIsOn();
	}

	@Test
	public void bootKeepsTheServiceAliveAndUnlockChecksTheAlertsAndWalksThePetOverAllScreens() throws Exception {
		TorratiaDB db = AlphaHost.pet(1);
		db.persist();
		// The KEEP_ALIVE start stays queued; the deliver() inside wallpaper() creates the service
		// from it.
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		Intent start = shadowOf(app).peekNextStartedService();
		assertEquals(TorratiaService.class.getName(), start.getComponent().getClassName());
		assertEquals(NotificationType.KEEP_ALIVE.toString(), start.getAction());
		wallpaper();
		// Shows screen 0, so the pet must walk from the widget's screen 1 to reach it.
		home.engine.onOffsetsChanged(0f, 0, 0.5f, 0, 0, 0);

		// Unlocked with FEED due: it falls, and the pet leaves its widget's screen for the one shown.
		db.alertNext = Alert.FEED;
		// Due one millisecond ago, so the unlock finds the alert due.
		db.alertTimeEpoch = System.currentTimeMillis() - 1;
		refresh(db);
		assertTrue(unlockWalks());
		// Reloads, because the service wrote the lowered stat.
		db.loadFromPersistence();
		assertEquals(0.77f, db.alertStats[Alert.FEED.ordinal()], 0.001f);
		ScenePet pet = home.ai.pet;
		assertTrue(pet.getMultiScreenMode());
		// Polls for up to 8 seconds, advancing the scene with Touch.run(10) every 10 ms until the
		// pet reaches screen 0.
		for (long end = System.currentTimeMillis() + 8000; pet.positionScreen != 0; Thread.sleep(10)) {
			assertTrue(System.currentTimeMillis() < end);
			Touch.run(10);
		}
	}

	@Test
	public void unlockLeavesABabyAPetShortOfNightSleepOrOneInTheInteractionScreenAtHome() throws Exception {
		TorratiaDB db = AlphaHost.pet(0);
		db.persist();
		wallpaper();
		assertFalse(unlockWalks());

		db.level = 1;
		// Level 1 with exactly its threshold points, and a sleep time of now for the
		// short-of-sleep case.
		db.points = TorratiaService.LEVEL_POINTS[1];
		db.sleepTimeEpoch = System.currentTimeMillis();
		refresh(db);
		assertFalse(unlockWalks());

		db.sleepTimeEpoch = null;
		refresh(db);
		// Starting the interaction screen keeps the pet home; only stopping it lets the unlock
		// walk the pet again.
		TorratiaService.notifyStartAlpha(app, PetStateMessage.create(0.5f, 0.5f), null);
		deliver();
		assertFalse(unlockWalks());
		TorratiaService.notifyStoppedAlpha(app, PetStateMessage.create(0.5f, 0.5f), null, false);
		deliver();
		assertTrue(unlockWalks());
	}
}
