/*
 * Drives the rename screen end to end. It stores a pet, opens the screen through
 * TorratiaRename.show and enters two names. A name that is too long is rejected with the
 * validator's toast, and the screen stays open with no service started. A padded name is trimmed
 * and saved with points and level unchanged. The screen then finishes with RESULT_OK and starts
 * the service with REFRESH.
 */
package com.torratia.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.torratia.R;
import com.torratia.TorratiaDB;
import com.torratia.TorratiaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TorratiaRenameTest {
	@Test
	public void renameValidatesPersistsTheNameAndRefreshes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TorratiaDB db = new TorratiaDB(app);
		db.loadFromPersistence();
		db.petName = "Rex";
		db.level = 2;
		db.points = 250;
		// Persisted so the screen, reading storage itself, finds the pet; points and level are
		// checked afterwards to prove the rename leaves them alone.
		db.persist();

		// Opened from the menu as the program does: on its own thread.
		TorratiaRename.show(app);
		// The screen is started from another thread, so this polls up to 500 times, 10 ms apart
		// (about 5 s), idling the main looper each time.
		Intent started = null;
		for (int i = 0; i < 500 && started == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			started = shadowOf(app).getNextStartedActivity();
			if (started == null) Thread.sleep(10);
		}
		Activity rename = Robolectric.buildActivity(TorratiaRename.class, started).setup().get();
		EditText name = rename.findViewById(R.id.edtName);

		name.setText("Bartholomew Maximilian");
		rename.findViewById(R.id.btnOk).performClick();
		// The expected text is the validator's answer for the first 19 characters, "Bartholomew
		// Maximil", the name as the test expects the field to hold it.
		assertEquals(TorratiaService.petNameValidate("Bartholomew Maximilian".substring(0, 19)), ShadowToast.getTextOfLatestToast());
		assertFalse(rename.isFinishing());
		assertNull(shadowOf(app).getNextStartedService());

		name.setText("  Buddy Boy ");
		rename.findViewById(R.id.btnOk).performClick();
		assertTrue(rename.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(rename).getResultCode());
		assertEquals(TorratiaService.NotificationType.REFRESH.toString(), shadowOf(app).getNextStartedService().getAction());
		// Reloaded to read what the screen wrote, not the values set in memory above.
		db.loadFromPersistence();
		assertEquals("Buddy Boy", db.petName);
		assertEquals(250, db.points);
		assertEquals(2, db.level);
	}
}
