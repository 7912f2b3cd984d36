/*
 * Checks the rating screen's three buttons. Each loop pass opens the screen through
 * TorratiaRate.show, builds the activity from the captured intent, clicks one button and checks
 * that the screen finishes. Rate and like must then start a view intent for the store page, while
 * close starts nothing.
 */
package com.torratia.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.torratia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TorratiaRateTest {
	@Test
	public void rateAndLikeOpenTheStorePageAndNotNowCloses() {
		Application app = RuntimeEnvironment.getApplication();
		for (int button : new int[] { R.id.btnRate, R.id.btnLike, R.id.btnClose }) {
			TorratiaRate.show(app);
			// Taking the next started intent removes it, so the store check below sees only what
			// the click started.
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(TorratiaRate.class.getName(), started.getComponent().getClassName());
			Activity rate = Robolectric.buildActivity(TorratiaRate.class, started).setup().get();
			rate.findViewById(button).performClick();
			assertTrue(rate.isFinishing());
			Intent store = shadowOf(app).getNextStartedActivity();
			if (button == R.id.btnClose) {
				assertNull(store);
			} else {
				assertEquals(Intent.ACTION_VIEW, store.getAction());
				assertEquals("market://details?id=com.torratia", store.getDataString());
			}
		}
	}
}
