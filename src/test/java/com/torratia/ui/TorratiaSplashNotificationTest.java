/*
 * Exercises the splash notification activity, which shows a queue of messages, each with an image,
 * advancing one per tap. show hands Params to showNotifications, runs the main looper so the
 * activity intent is started, and builds that activity from it; text, image and tap read and click
 * its views. The tests cover message order and image scaling, and spans kept in rich text. They
 * also cover transition images timed on the looper's clock, and a level-up splash raised by
 * TorratiaService that keeps taps from closing it too early and then asks to rate.
 */
package com.torratia.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.widget.ImageView;
import android.widget.TextView;

import com.torratia.R;
import com.torratia.TorratiaDB;
import com.torratia.TorratiaService;
import com.torratia.activities.TorratiaRate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TorratiaSplashNotificationTest {
	private Application app;
	private Activity splash;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	private void show(TorratiaSplashNotification.Params params) {
		TorratiaSplashNotification.showNotifications(app, params);
		// Idling runs any posted start before the next started activity is read; a null intent
		// here would fail the build.
		shadowOf(Looper.getMainLooper()).idle();
		splash = Robolectric.buildActivity(TorratiaSplashNotification.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	private CharSequence text() {
		return ((TextView) splash.findViewById(R.id.txtNotification)).getText();
	}

	private Bitmap image() {
		// Assumes a BitmapDrawable; every message in these tests is given an image.
		return ((BitmapDrawable) ((ImageView) splash.findViewById(R.id.imgNotification)).getDrawable()).getBitmap();
	}

	private void tap() {
		splash.findViewById(R.id.notification_layout).performClick();
		// Runs whatever the click posted before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Bitmap solid(int color) {
		// A 300 by 200 one-colour bitmap, so pixel (0, 0) tells which image is on screen whatever
		// the scaling.
		Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	@Test
	public void messagesShowOnePerTapWithTheirDrawables() {
		// An empty list shows nothing.
		TorratiaSplashNotification.showNotifications(app, new TorratiaSplashNotification.Params(new String[0], new int[0]));
		// Idles first, so a start posted by showNotifications would be caught before asserting
		// none was made.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());

		show(new TorratiaSplashNotification.Params(new String[] { "First", "Second" },
				new int[] { R.drawable.icon_store, R.drawable.transparent }));
		assertEquals("First", text().toString());
		Bitmap store = image();
		// The store icon fits within 150 by 150 and is wider than 1 px.
		assertTrue(store.getWidth() <= 150 && store.getHeight() <= 150 && store.getWidth() > 1);
		tap();
		assertEquals("Second", text().toString());
		// The second message's transparent drawable yields a different Bitmap object.
		assertNotSame(store, image());
		assertFalse(splash.isFinishing());
		// A tap on the last message closes the splash instead of advancing.
		tap();
		assertTrue(splash.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
		assertNull(shadowOf(app).getNextStartedActivity());

		// The first message keeps its size spans.
		SpannableString rich = new SpannableString("Tap here");
		// Span over the first three characters, Tap, at 1.3 times size, with flags 0.
		rich.setSpan(new RelativeSizeSpan(1.3f), 0, 3, 0);
		// Single-message constructor with scaling off; the span must come through unchanged in the
		// shown text.
		show(new TorratiaSplashNotification.Params(rich, R.drawable.select_cell).setScaled(false));
		RelativeSizeSpan[] spans = ((Spanned) text()).getSpans(0, 8, RelativeSizeSpan.class);
		assertEquals(1, spans.length);
		assertEquals(1.3f, spans[0].getSizeChange(), 0f);
		assertEquals(3, ((Spanned) text()).getSpanEnd(spans[0]));
	}

	@Test
	public void transitionImagesAlternateAndEndOnTheImage() {
		show(new TorratiaSplashNotification.Params(new String[] { "Grown", "Plain", "Again" },
				new Bitmap[] { solid(Color.RED), solid(Color.GREEN), solid(Color.WHITE) })
				.setTransitionBitmaps(new Bitmap[] { solid(Color.BLUE), null, solid(Color.YELLOW) }));
		// Right after setup the blue transition image shows, not the message's own red one.
		assertEquals(Color.BLUE, image().getPixel(0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Red at 100 ms, blue again at 250 ms, and red after five more seconds: the alternation
		// ends on the message's image.
		assertEquals(Color.RED, image().getPixel(0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		assertEquals(Color.BLUE, image().getPixel(0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(Color.RED, image().getPixel(0, 0));
		tap();
		// The second message has a null transition, so its green image shows at once.
		assertEquals(Color.GREEN, image().getPixel(0, 0));
		// A later message's transition alternates from its start too.
		tap();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The third message restarts from its own tap: white at 100 ms and yellow at 250 ms, the
		// same phase as the first message.
		assertEquals(Color.WHITE, image().getPixel(0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		assertEquals(Color.YELLOW, image().getPixel(0, 0));
	}

	@Test
	public void levelTwoSplashWaitsItsMinimumTimeThenAsksToRate() throws InterruptedException {
		TorratiaDB db = new TorratiaDB(app);
		db.loadFromPersistence();
		db.petName = "Rex";
		db.level = 1;
		db.points = 190;
		// Level 1 with 190 points; the drop below adds 20, after which the service raises a level
		// 2 splash.
		db.persist();
		Intent drop = new Intent(app, TorratiaService.class).setAction(TorratiaService.NotificationType.ALERT_DROP.toString())
				.putExtra(TorratiaService.ExtraType.POINTS.toString(), 20)
				.putExtra(TorratiaService.ExtraType.ALERT.toString(), TorratiaDB.Alert.LOVE.ordinal());
		// One start command with the drop intent, as the system would deliver it.
		Robolectric.buildService(TorratiaService.class, drop).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The intent the service started is reused to build the splash activity.
		Intent levelUp = shadowOf(app).getNextStartedActivity();
		assertEquals(TorratiaSplashNotification.class.getName(), levelUp.getComponent().getClassName());
		// The minimum up time (1 s) runs on the wall clock: taps before it are ignored.
		long shown = System.currentTimeMillis();
		splash = Robolectric.buildActivity(TorratiaSplashNotification.class, levelUp).setup().get();
		assertEquals("Rex has grown\nto Level 2 !!", text().toString());
		// A tap right after showing falls inside the minimum time, so the splash stays open.
		tap();
		assertFalse(splash.isFinishing());
		// Taps every 50 ms, for at most 5 s of wall time, until one is accepted.
		while (!splash.isFinishing() && System.currentTimeMillis() - shown < 5000) {
			Thread.sleep(50);
			tap();
		}
		assertTrue(splash.isFinishing());
		// The accepted tap came at least 1 s after shown was taken.
		assertTrue(System.currentTimeMillis() - shown >= 1000);
		// Closing the level 2 splash starts TorratiaRate.
		assertEquals(TorratiaRate.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
