/*
 * Shows a prompt asking the user to rate the app. Rate and Like share one listener that opens the
 * store page for this package and then closes, while Not Now only closes.
 */
package com.torratia.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.torratia.R;

/**
 * Asks the user to rate the app: Rate and Like open its store page, Not Now closes.
 */
public class TorratiaRate extends TorratiaActivity {

	public static void show(final Context context) {
		Intent intent = new Intent(context, TorratiaRate.class);
		// NEW_TASK lets this screen be started from a context that is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rate);

		View.OnClickListener rate = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The store page is built from getPackageName(), so it always names the package
				// that is running.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
				finish();
			}
		};
		findViewById(R.id.btnRate).setOnClickListener(rate);
		findViewById(R.id.btnLike).setOnClickListener(rate);
		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
