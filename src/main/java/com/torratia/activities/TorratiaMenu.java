/*
 * Shows the main menu and turns each button into one action. Rename, Restart, Change Wallpaper and
 * Move each hand the work to another screen or to the service through the application context,
 * then close through done(). About opens the credits splash over the menu and leaves it open.
 * Callers open the menu with show, from any context as a new task, or with showForResult, from an
 * activity that wants the result code back.
 */
package com.torratia.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torratia.R;
import com.torratia.TorratiaService;
import com.torratia.ui.TorratiaSplashNotification;

/**
 * Main menu: rename, start a new Torratia, change the wallpaper, move the widget and about.
 * An action answers RESULT_CANCELED so that the interaction screen closes and the wallpaper shows
 * the change; Close and Back answer RESULT_CODE_NONE.
 */
public class TorratiaMenu extends TorratiaActivity {
	/**
	 * Same value as Activity.RESULT_OK.
	 */
	public static final int RESULT_CODE_NONE = -1;

	public static void show(final Context context) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(context, TorratiaMenu.class);
				// NEW_TASK lets a context that is not an activity, such as a service or the
				// wallpaper, start this screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
		thread.start();
	}

	public static void showForResult(final Activity activity, final int requestCode) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(activity, TorratiaMenu.class);
				// Without NEW_TASK the menu stays in the caller's task, so the result can reach
				// the caller's onActivityResult.
				intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				activity.startActivityForResult(intent, requestCode);
			}
		});
		thread.start();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mainmenu);
		// The default result, set before any button is pressed, so that Back and Close report no
		// action.
		setResult(RESULT_CODE_NONE);

		findViewById(R.id.btnRename).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TorratiaRename.show(getApplicationContext());
				done();
			}
		});
		findViewById(R.id.btnRestart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TorratiaService.notify(getApplicationContext(), TorratiaService.NotificationType.RESET);
				done();
			}
		});
		findViewById(R.id.btnChangeWallpaper).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TorratiaAppLaunch.changeWallpaper(getApplicationContext());
				done();
			}
		});
		findViewById(R.id.btnMove).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TorratiaService.notify(getApplicationContext(), TorratiaService.NotificationType.WALLPAPER_DEFINE);
				done();
			}
		});
		findViewById(R.id.btnAbout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TorratiaSplashNotification.showNotifications(TorratiaMenu.this,
						new TorratiaSplashNotification.Params(getString(R.string.icon), R.drawable.credits));
			}
		});
		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * The result has to be set before finish() so that it is delivered to the caller.
	 */
	private void done() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
