package com.torratia;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.torratia.TorratiaDB.Alert;
import com.torratia.TorratiaService.NotificationType;
import com.torratia.activities.TorratiaRate;
import com.torratia.alpha.AlphaHost;
import com.torratia.alpha.PetStateMessage;
import com.torratia.ui.TorratiaSplashNotification;
import com.torratia.wallpaper.WallpaperCellArea;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * TorratiaService as the wallpaper, the screens and the alarm drive it: needs and alerts, points
 * and levels, and the widget definition's free areas.
 */
@RunWith(RobolectricTestRunner.class)
public class TorratiaServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final TorratiaDB db = new TorratiaDB(app);
	private ServiceController<TorratiaService> service;

	/** Delivers what was sent to the service, in order, to the one service (started by the first); reloads db. */
	private void deliver() {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			if (service == null)
				service = Robolectric.buildService(TorratiaService.class, intent).create();
			service.withIntent(intent).startCommand(0, 1);
		}
		db.loadFromPersistence();
	}

	private void send(NotificationType type) {
		TorratiaService.notify(app, type);
		deliver();
	}

	private void save() {
		db.persist();
		send(NotificationType.REFRESH);
	}

	private void drop(Alert alert, int points) {
		TorratiaService.notifyAlertDrop(app, alert, points, 1);
		deliver();
	}

	/** Makes every random draw of the service this value. */
	private void draw(float value) throws Exception {
		Field rand = TorratiaService.class.getDeclaredField("rand");
		rand.setAccessible(true);
		rand.set(service.get(), new Random() {
			@Override public float nextFloat() { return value; }
		});
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** The texts of the splash the service opened, tapped through as the user does (it waits a second). */
	private List<String> splash() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Activity splash = Robolectric.buildActivity(TorratiaSplashNotification.class, shadowOf(app).getNextStartedActivity()).setup().get();
		TextView text = splash.findViewById(R.id.txtNotification);
		List<String> texts = new ArrayList<String>();
		for (long end = System.currentTimeMillis() + 5000; !splash.isFinishing(); Thread.sleep(20)) {
			assertTrue(System.currentTimeMillis() < end);
			if (texts.isEmpty() || !texts.get(texts.size() - 1).equals(text.getText().toString()))
				texts.add(text.getText().toString());
			splash.findViewById(R.id.notification_layout).performClick();
		}
		return texts;
	}

	private static boolean isRate(Intent intent) {
		return intent != null && intent.getComponent().getClassName().equals(TorratiaRate.class.getName());
	}

	@Test
	public void aFreshPetNeedsLoveFirstAndADoneAlertEarnsPointsCreditsAndALevel() throws Exception {
		db.clearPersistence();
		db.loadFromPersistence();
		db.petName = "Rex";
		db.persist();
		send(NotificationType.CONFIGURE_DONE);
		assertEquals(0, db.level);
		assertArrayEquals(new float[] {0.2f, 0.3f, 0.3f, 1, 0.3f, 1, 1, 1, 1, 1}, db.alertStats, 0.001f);
		assertTrue(TorratiaService.alertIsCritical(Alert.LOVE, db));
		assertNull(alarms().peekNextScheduledAlarm());

		// Petted enough: LOVE is restored, the next alert is picked (0.6 of the weights of a
		// level 0 pet is WASH) and its alarm set five minutes after it is due; 55 points are level 1.
		draw(0.6f);
		drop(Alert.LOVE, 55);
		assertEquals(55, db.points);
		assertEquals(1, db.credits);
		assertEquals(1f, db.alertStats[Alert.LOVE.ordinal()], 0f);
		assertEquals(Alert.WASH, db.alertNext);
		assertFalse(db.alertCritical);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(db.alertTimeEpoch + 5 * 60 * 1000, alarm.getTriggerAtMs());
		assertEquals(1, db.level);
		assertEquals(Arrays.asList("Rex has grown\nto Level 1 !!"), splash());
		assertFalse(isRate(shadowOf(app).getNextStartedActivity()));

		// A need that was not the due alert only adds up: the schedule stays.
		long due = db.alertTimeEpoch;
		drop(Alert.FEED, 5);
		assertEquals(60, db.points);
		assertEquals(due, (long) db.alertTimeEpoch);
		assertEquals(Alert.WASH, db.alertNext);
		assertNull(shadowOf(app).getNextStartedActivity());

		// An alarm that goes off early changes nothing and is set again.
		alarms().fireAlarm(alarm);
		deliver();
		assertEquals(0.3f, db.alertStats[Alert.WASH.ordinal()], 0.001f);
		assertEquals(alarm.getTriggerAtMs(), alarms().peekNextScheduledAlarm().getTriggerAtMs());
	}

	/** Makes this alert due at this stat, then lets its alarm go off. */
	private void due(Alert alert, float stat) {
		db.alertNext = alert;
		db.alertStats[alert.ordinal()] = stat;
		db.alertTimeEpoch = System.currentTimeMillis() - 1;
		db.alertCritical = false;
		save();
		send(NotificationType.ALERT_ALARM);
	}

	@Test
	public void alertsArePickedByWeightAmongTheActiveOnesAndADueOneFallsUntilCritical() throws Exception {
		TorratiaDB pet = AlphaHost.pet(0);
		pet.alertTimeEpoch = null;
		pet.persist();
		send(NotificationType.KEEP_ALIVE);
		draw(0.6f);

		// The same draw picks WASH for a baby, and CLEAN (active from level 1, weighted 20) at level 2.
		for (int level : new int[] {0, 2}) {
			db.level = level;
			db.points = TorratiaService.LEVEL_POINTS[level] + 1;
			db.alertTimeEpoch = null;
			save();
			send(NotificationType.ALERT_ALARM);
			assertEquals(level == 0 ? Alert.WASH : Alert.CLEAN, db.alertNext);
			assertEquals(db.alertTimeEpoch + 5 * 60 * 1000, alarms().peekNextScheduledAlarm().getTriggerAtMs());
		}

		// Due, a need falls by 0.23 and the next alert is set; at or below 0.1 it turns critical.
		due(Alert.FEED, 1f);
		assertEquals(0.77f, db.alertStats[Alert.FEED.ordinal()], 0.001f);
		assertEquals(Alert.CLEAN, db.alertNext);
		assertFalse(db.alertCritical);
		due(Alert.FEED, 0.3f);
		assertEquals(0.07f, db.alertStats[Alert.FEED.ordinal()], 0.001f);
		assertTrue(TorratiaService.alertIsCritical(Alert.FEED, db));

		// CLEAN is critical as soon as it is due.
		due(Alert.CLEAN, 1f);
		assertEquals(0.1f, db.alertStats[Alert.CLEAN.ordinal()], 0.001f);
		assertTrue(TorratiaService.alertIsCritical(Alert.CLEAN, db));
	}

	@Test
	public void levelsGrowThePetWithASplashTheRatePromptAtTwoAndABonusFromFive() throws Exception {
		AlphaHost.pet(1).persist();
		send(NotificationType.KEEP_ALIVE);
		drop(Alert.FEED, 150);
		assertEquals(2, db.level);
		assertEquals(Arrays.asList("Rex has grown\nto Level 2 !!"), splash());
		assertTrue(isRate(shadowOf(app).getNextStartedActivity()));

		// Earned in the interaction screen, the level waits for the pet to come back.
		TorratiaService.notifyStartAlpha(app, PetStateMessage.create(0.5f, 0.5f), null);
		deliver();
		shadowOf(app).getNextStartedActivity();
		int credits = db.credits;
		drop(Alert.PLAY, 1400);
		assertEquals(2, db.level);
		assertNull(shadowOf(app).getNextStartedActivity());
		TorratiaService.notifyStoppedAlpha(app, PetStateMessage.create(0.5f, 0.5f), null, false);
		deliver();
		assertEquals(5, db.level);
		assertEquals(credits + 1 + 100, db.credits);
		assertEquals(Arrays.asList("Rex has grown\nto Level 5 !!", "Got a 100$ bonus!"), splash());
		assertFalse(isRate(shadowOf(app).getNextStartedActivity()));

		// Points past the top threshold give the last level.
		drop(Alert.FEED, 6000);
		assertEquals(9, db.level);
	}

	private String areas() {
		return WallpaperCellArea.dump(db.wallpaperFullAreas);
	}

	private boolean broadcast(String action) {
		return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getAction().endsWith("." + action));
	}

	@Test
	public void theWidgetIsStoredWithItsFreeAreasSplitByEmptyCellsAndRedoneWhenTheScreensChange() throws Exception {
		TorratiaDB pet = AlphaHost.pet(1);
		pet.wallpaperNumScreens = pet.wallpaperWidgetScreenIndex = -1;
		pet.persist();
		TorratiaService.notifyWallpaperNumScreens(app, 3);
		TorratiaService.notifyWallpaperDefined(app, 1, 0, 320, 170, 270, 320, 470);
		deliver();
		assertEquals(1, db.wallpaperWidgetScreenIndex);
		assertEquals(270, db.wallpaperWidgetMaxY);
		assertTrue(broadcast("REFRESH_DEFINITION"));
		// In cells of 40 x 50 px from 70 px down, the widget's rows 2-3 of screen 1 are not free.
		assertEquals("0 0 7 0 7,1 0 7 0 1,1 0 7 4 7,2 0 7 0 7", areas());

		// A reported empty cell is cut out of its area; one on no screen or in the widget changes nothing.
		TorratiaService.notifyWallpaperEmptyCell(app, 1, 3, 5);
		TorratiaService.notifyWallpaperEmptyCell(app, 9, 3, 5);
		TorratiaService.notifyWallpaperEmptyCell(app, 1, 3, 2);
		deliver();
		assertEquals("0 0 7 0 7,1 0 7 0 1,2 0 7 0 7,1 0 2 5 5,1 4 7 5 5,1 0 7 4 4,1 0 7 6 7", areas());

		// No screens or the same count change nothing; four redo the areas; one drops the widget
		// with its screen and asks for it again.
		for (int screens : new int[] {0, 3})
			TorratiaService.notifyWallpaperNumScreens(app, screens);
		deliver();
		assertEquals(7, db.wallpaperFullAreas.size());
		TorratiaService.notifyWallpaperNumScreens(app, 4);
		deliver();
		assertEquals("0 0 7 0 7,1 0 7 0 1,1 0 7 4 7,2 0 7 0 7,3 0 7 0 7", areas());
		assertFalse(broadcast("DEFINE"));
		TorratiaService.notifyWallpaperNumScreens(app, 1);
		deliver();
		assertFalse(db.isWallpaperWidgetDefined());
		assertEquals("0 0 7 0 7", areas());
		assertTrue(broadcast("DEFINE"));
	}
}
