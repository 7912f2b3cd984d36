/*
 * Entry activity that drives setup and wallpaper selection. On its first start it loads the stored
 * state, then does one of three things: it opens the configuration screen when the stored level is
 * negative, opens the system wallpaper picker when started with the change-wallpaper extra, or
 * shows a splash message. Each step starts a child activity with a request code taken from a
 * NotificationCode ordinal, and onActivityResult chains the next step. Configuration and the
 * wallpaper picker lead to the splash, the splash leads to the live wallpaper chooser, and the
 * chooser ends the flow.
 */
package com.torratia.activities;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.torratia.R;
import com.torratia.TorratiaDB;
import com.torratia.TorratiaService;
import com.torratia.ui.TorratiaSplashNotification;

public class TorratiaAppLaunch extends TorratiaActivity
{
	private TorratiaDB torratiaDB;
	public static final String EXTRA_RESET = "EXTRA_RESET";
	public static final String EXTRA_CHANGE_WALLPAPER = "EXTRA_CHANGE_WALLPAPER";
	/**
	 * Cleared when the flow was entered to change the wallpaper, so the menu is not shown after
	 * the live wallpaper chooser returns.
	 */
	private boolean showMenu= true;

	@Override
	public void onStartImpl()
	{
		Bundle extras = getIntent().getExtras();
		
		torratiaDB = new TorratiaDB(this);

		torratiaDB.loadFromPersistence();
		if (torratiaDB.level < 0)
			configure();
		else if (extras != null && extras.containsKey(EXTRA_CHANGE_WALLPAPER))
		{
			showMenu = false;
			changeWallpaper();
		}
		else
			launch();
	}
	
	/**
	 * Starts this activity in a new task with the change-wallpaper extra, which works from any
	 * context. The new-task flag is required when the context is not an activity.
	 */
	public static void changeWallpaper(final Context context)
	{
		Thread thread = new Thread(new Runnable()
		{
			@Override public void run()
			{
				Intent intent = new Intent(context, TorratiaAppLaunch.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(EXTRA_CHANGE_WALLPAPER, true);
				context.startActivity(intent);
			}
		});
		
		thread.start();
	}
	
	private void changeWallpaper()
	{
		Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER); 
		try
		{
			// If no activity handles the set-wallpaper action, a splash message asks the user to
			// change it by hand and this activity closes.
			startActivityForResult(intent, NotificationCode.WALLPAPER_CHOOSER.ordinal());
		}
		catch (ActivityNotFoundException exc)
		{
			TorratiaSplashNotification.Params params = new TorratiaSplashNotification.Params("Your device does not seem to support a wallpaper.\n" +
					"If it does, please change the wallpaper setting manually, then activate the torratia app again..." , 
					R.drawable.icon);
			TorratiaSplashNotification.showNotifications(this, params);
			finish();
		}
	}
	
	private void launch()
	{
		TorratiaSplashNotification.showNotificationsForResult(this, NotificationCode.LIVE_WALLPAPER_MSG.ordinal(),
				new TorratiaSplashNotification.Params(
						new String[]  { "On the next screen, please select the Torratia icon!" },
						new int[] { R.drawable.select_wallpaper }));
	}
	
	private void configure()
	{
		final Intent intent = new Intent(this, TorratiaConfigure.class);
		// Posting to the handler defers starting the configuration screen until onStartImpl has
		// returned on the main thread.
		Handler hanlder = new Handler();
		hanlder.post(new Runnable()
		{
			@Override public void run()
			{
				startActivityForResult(intent, NotificationCode.CONFIGURE.ordinal());
			} 
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The live wallpaper chooser is handled whatever it returns; any other request with result
		// RESULT_CANCELED just finishes.
		if (requestCode == NotificationCode.LIVE_WALLPAPER_CHOOSER.ordinal() || resultCode != RESULT_CANCELED)
			switch(NotificationCode.values()[requestCode])
			{
			case LIVE_WALLPAPER_CHOOSER:
				// When no wallpaper widget area is stored yet, the service posts a notification to
				// define it instead of the menu being shown.
				if (!torratiaDB.isWallpaperWidgetDefined())
					TorratiaService.notify(getApplicationContext(), TorratiaService.NotificationType.WALLPAPER_DEFINE);
				else if (showMenu)
					TorratiaMenu.show(getApplicationContext());
				finish();
				break;
			case LIVE_WALLPAPER_MSG:
				Intent intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER); 
				try
				{
					startActivityForResult(intent, NotificationCode.LIVE_WALLPAPER_CHOOSER.ordinal());
				}
				catch (ActivityNotFoundException exc)
				{
					TorratiaSplashNotification.Params params = new TorratiaSplashNotification.Params("Your device does not seem to support a live wallpaper.\n" +
							"If it does, please change the live wallpaper setting to the Torratia live wallpaper" , 
						R.drawable.icon);
					TorratiaSplashNotification.showNotifications(this, params);
					finish();
				}
				break;
			case CONFIGURE:
			case WALLPAPER_CHOOSER:
				launch();
				break;
			}
		else
			finish();

	}
	
	private enum NotificationCode {
		CONFIGURE,
		LIVE_WALLPAPER_MSG,
		WALLPAPER_CHOOSER,
		LIVE_WALLPAPER_CHOOSER
	}
}
