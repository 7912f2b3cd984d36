/*
 * Runs the app's launch activity under Robolectric with native graphics, then follows the
 * activities it starts. The flow builds each one from the intent the launcher asked for a result
 * with: it types a name on the first, clicks OK, hands the result back to the launcher and shows
 * the next. Each shown screen is drawn to a PNG and its visible texts are printed.
 */
package com.torratia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torratia.activities.TorratiaAppLaunch;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches Torratia as Android does, under Robolectric, and follows the screens it
 * opens on a first run (configure, then the live-wallpaper splash). Each screen is saved to
 * target/start-N-Name.png and its texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/**
	 * Lets the test run as a plain program: it prints each failure's trace and exits with status 0
	 * on success, 1 otherwise.
	 */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Counts the screens shown, so the files are numbered 1, 2 and so on.
	 */
	private int screen;

	@Test
	public void start() throws Exception {
		Activity launch = Robolectric.buildActivity(TorratiaAppLaunch.class).setup().get();
		// Idling runs posted work, such as the launcher starting its next activity.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(launch).getNextStartedActivityForResult().intent;
		Activity configure = show(next);

		((EditText) configure.findViewById(R.id.edtName)).setText("Rex");
		configure.findViewById(R.id.btnOk).performClick();
		// Passes the configure screen's result code back to the launcher, which starts the next
		// screen once the looper idles.
		shadowOf(launch).receiveResult(next, shadowOf(configure).getResultCode(), null);
		shadowOf(Looper.getMainLooper()).idle();
		show(shadowOf(launch).getNextStartedActivityForResult().intent);
	}

	private Activity show(Intent intent) throws Exception {
		// The intent is passed in so that its extras reach onCreate.
		Activity activity = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		// Uses the decor view's laid-out size; a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String file = "target/start-" + (++screen) + "-" + activity.getClass().getSimpleName() + ".png";
		// The target directory must exist, or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ")");
		printTexts(root);
		return activity;
	}

	private static void printTexts(View view) {
		// EditText and Button are TextViews, so typed text and button labels print too.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
