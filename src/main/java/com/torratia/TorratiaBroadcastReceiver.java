/*
 * Starts TorratiaService in response to two system broadcasts, tagging each start with a different
 * action: a keep-alive action after boot and a screen-unlocked action when the user unlocks the
 * device. Any other broadcast action is ignored.
 */
package com.torratia;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class TorratiaBroadcastReceiver extends AppWidgetProvider {

	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIDs) {
		super.onUpdate(context, appWidgetManager, appWidgetIDs);
    }
	
	@Override
	public void onReceive (Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			Intent startServiceIntent = new Intent(context, TorratiaService.class);
			// The enum constant's toString text is sent as the intent's action string.
			startServiceIntent.setAction(TorratiaService.NotificationType.KEEP_ALIVE.toString());
			context.startService(startServiceIntent);
		} else if (action.equals(Intent.ACTION_USER_PRESENT)) {
			Intent startServiceIntent = new Intent(context, TorratiaService.class);
			startServiceIntent.setAction(TorratiaService.NotificationType.SCREEN_UNLOCKED.toString());
			context.startService(startServiceIntent);
		}
	}
}
