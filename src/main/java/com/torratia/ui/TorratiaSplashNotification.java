/*
 * A full-screen activity that shows a sequence of messages, each with an optional image, and moves
 * to the next one on each tap. The static launchers pack a Params object into Intent extras, and
 * onCreate rebuilds a Params from those extras. onStartImpl then shows the message at msgIndex,
 * and clickedOk advances that index. Tapping past the last message finishes the activity and, if
 * asked, shows the rate prompt. When transition bitmaps are given, a Handler flips each image
 * against its transition bitmap for a few seconds.
 */
package com.torratia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torratia.R;
import com.torratia.TorratiaUtility;
import com.torratia.activities.TorratiaActivity;
import com.torratia.activities.TorratiaRate;

public class TorratiaSplashNotification extends TorratiaActivity {
	private static final String EXTRA_MSGS = "EXTRA_MSGS";
	private static final String EXTRA_SIZE_SPANS_SIZE = "EXTRA_SIZE_SPANS_SIZE";
	private static final String EXTRA_SIZE_SPANS_START = "EXTRA_SIZE_SPANS_START";
	private static final String EXTRA_SIZE_SPANS_END = "EXTRA_SIZE_SPANS_END";
	private static final String EXTRA_DRAWABLE_IDS = "EXTRA_DRAWABLE_IDS";
	private static final String EXTRA_BITMAPS = "EXTRA_BITMAPS";
	private static final String EXTRA_TRANSITION_BITMAPS = "EXTRA_TRANSITION_BITMAPS";
	private static final String EXTRA_SCALED = "EXTRA_SCALED";
	private static final String EXTRA_MIN_UP_TIME = "EXTRA_MIN_UP_TIME";
	private static final String EXTRA_TEXT_SIZE = "EXTRA_TEXT_SIZE";
	private static final String EXTRA_ASK_RATE = " EXTRA_ASK_RATE";

	/**
	 * Returns without launching if there are no messages. The start is posted to a Handler, so it
	 * runs on a later pass of the calling thread's Looper. NEW_TASK lets a non-activity context
	 * start the activity.
	 */
	public static void showNotifications(final Context context, final Params params) {
		if (params.msgsRich.length == 0) {
			return;
		}
		final Intent intent = showNotificationsIntent(context, params);
		intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		final Handler hanlder = new Handler();
		hanlder.post(new Runnable() {
			@Override
			public void run() {
				context.startActivity(intent);
			}
		});
	}

	/**
	 * Same launch path, but returns a result to the caller under reqCode. Any exception from
	 * startActivityForResult is printed and dropped.
	 */
	public static void showNotificationsForResult(final Activity activity, final int reqCode, final Params params) {
		if (params.msgsRich.length == 0) {
			return;
		}
		final Intent intent = showNotificationsIntent(activity, params);
		final Handler hanlder = new Handler();
		hanlder.post(new Runnable() {
			@Override
			public void run() {
				try {
					activity.startActivityForResult(intent, reqCode);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Messages travel as plain strings. Only the RelativeSizeSpans of the first message survive,
	 * as three parallel arrays. For example, a 1.5f span over characters 0 to 5 packs as sizes
	 * {1.5}, starts {0}, ends {5}. Drawable IDs take precedence over bitmaps, so only one of the
	 * two image extras is ever written.
	 */
	private static Intent showNotificationsIntent(Context context, Params params) {
		final Intent intent = new Intent(context, TorratiaSplashNotification.class);
		String[] msgs = new String[params.msgsRich.length];
		int i;
		for (i=0; i<params.msgsRich.length; i++) {
			msgs[i] = params.msgsRich[i].toString();
		}
		intent.putExtra(EXTRA_MSGS, msgs);
		if (params.msgsRich.length > 0) {
			SpannableString msg = params.msgsRich[0];
			RelativeSizeSpan[] spans = msg.getSpans(0, msg.length(), RelativeSizeSpan.class);
			int[] starts = new int[spans.length];
			int[] ends = new int[spans.length];
			float[] sizes = new float[spans.length];
			for (i=0; i<spans.length; i++) {
				sizes[i] = spans[i].getSizeChange();
				starts[i] = msg.getSpanStart(spans[i]);
				ends[i] = msg.getSpanEnd(spans[i]);
			}
			if (spans.length > 0) {
				intent.putExtra(EXTRA_SIZE_SPANS_SIZE, sizes);
				intent.putExtra(EXTRA_SIZE_SPANS_START, starts);
				intent.putExtra(EXTRA_SIZE_SPANS_END, ends);
			}
		}
		if (params.drawableIDs != null) {
			intent.putExtra(EXTRA_DRAWABLE_IDS, params.drawableIDs);
		} else if (params.bitmaps != null) {
			intent.putExtra(EXTRA_BITMAPS, TorratiaUtility.serializeBitmaps(params.bitmaps));
		}
		if (params.transitionBitmaps != null) {
			intent.putExtra(EXTRA_TRANSITION_BITMAPS, TorratiaUtility.serializeBitmaps(params.transitionBitmaps));
		}
		intent.putExtra(EXTRA_SCALED, params.scaled);
		intent.putExtra(EXTRA_MIN_UP_TIME, params.minUpTimeMs);
		intent.putExtra(EXTRA_TEXT_SIZE, params.textSizeDp);
		intent.putExtra(EXTRA_ASK_RATE, params.askToRate);
		return intent;
	}

	/**
	 * Images pair with messages by index, because displayCurrentMsg reads bitmaps[msgIndex] and
	 * transitionBitmaps[msgIndex]. Any non-null image array therefore needs at least as many
	 * entries as there are messages. Setters return this so calls can be chained.
	 */
	public static class Params {
		private SpannableString[] msgsRich;
		private int[] drawableIDs;
		private Bitmap[] bitmaps;
		private Bitmap[] transitionBitmaps;
		private boolean scaled = true;
		private long minUpTimeMs = 0;
		private int textSizeDp = 20;
		private boolean askToRate = false;
		/**
		 * Used only by the activity, which fills the fields from the extras.
		 */
		private Params() {
		}
		public Params(SpannableString msg, int drawableID) {
			msgsRich = new SpannableString[] {msg};
			drawableIDs = new int[] {drawableID};
		}
		public Params(SpannableString msg, Bitmap bitmap) {
			msgsRich = new SpannableString[] {msg};
			bitmaps = new Bitmap[] {bitmap};
		}
		public Params(String msg, int drawableID) {
			this(new String[] {msg}, new int[] {drawableID});
		}
		public Params(String[] msgs, int[] drawableIDs) {
			msgsRich = new SpannableString[msgs.length];
			for (int i=0; i<msgs.length; i++) {
				msgsRich[i] = new SpannableString(msgs[i]);
			}
			this.drawableIDs = drawableIDs;
		}
		public Params(String msg, Bitmap bitmap) {
			this(new String[] {msg}, new Bitmap[] {bitmap});
		}
		public Params(String[] msgs, Bitmap[] bitmaps) {
			msgsRich = new SpannableString[msgs.length];
			for (int i=0; i<msgs.length; i++) {
				msgsRich[i] = new SpannableString(msgs[i]);
			}
			this.bitmaps = bitmaps;
		}
		public Params setTransitionBitmaps(Bitmap[] transitionBitmaps) {
			this.transitionBitmaps = transitionBitmaps;
			return this;
		}
		public Params setScaled(boolean scaled) {
			this.scaled = scaled;
			return this;
		}
		public Params setMinUpTimeMs(long minUpTimeMs) {
			this.minUpTimeMs = minUpTimeMs;
			return this;
		}
		public Params setTextSizeDp(int textSizeDp) {
			this.textSizeDp = textSizeDp;
			return this;
		}
		public Params setAskToRate(boolean askToRate) {
			this.askToRate = askToRate;
			return this;
		}
	}

	/**
	 * Rebuilt in onCreate, where drawable IDs are decoded into bitmaps so display code only ever
	 * reads params.bitmaps.
	 */
	private Params params = new Params();
	private ImageView imgView;
	private TextView txtView;
	private Handler handler;
	private Runnable transitionRunner;
	private long notificationUpTime;
	private int msgIndex = -1;
	private int transitionNumSteps = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification);
		final Bundle extras = getIntent().getExtras();
		// Recorded once, so the minimum up time counts from creation and not from each message.
		notificationUpTime = System.currentTimeMillis();
		String[] msgs = extras.getStringArray(EXTRA_MSGS);
		params.msgsRich = new SpannableString[msgs.length];
		int i;
		for (i=0; i<msgs.length; i++) {
			params.msgsRich[i] = new SpannableString(msgs[i]);
			// Spans are restored only on message 0, matching how showNotificationsIntent packs
			// them.
			if (i == 0 && extras.containsKey(EXTRA_SIZE_SPANS_SIZE)) {
				float[] sizes = extras.getFloatArray(EXTRA_SIZE_SPANS_SIZE);
				int[] starts = extras.getIntArray(EXTRA_SIZE_SPANS_START);
				int[] ends = extras.getIntArray(EXTRA_SIZE_SPANS_END);
				for (int j=0; j<starts.length; j++) {
					params.msgsRich[i].setSpan(new RelativeSizeSpan(sizes[j]), starts[j], ends[j], 0);
				}
			}
		}
		if (extras.containsKey(EXTRA_DRAWABLE_IDS)) {
			int[] drawableIDs = extras.getIntArray(EXTRA_DRAWABLE_IDS);
			params.bitmaps = new Bitmap[drawableIDs.length];
			for (i=0; i<drawableIDs.length; i++) {
				params.bitmaps[i] = BitmapFactory.decodeResource(getResources(), drawableIDs[i]);
			}
		} else if (extras.containsKey(EXTRA_BITMAPS)) {
			params.bitmaps = TorratiaUtility.deserializeBitmaps(extras.getSerializable(EXTRA_BITMAPS));
		}
		if (extras.containsKey(EXTRA_TRANSITION_BITMAPS)) {
			params.transitionBitmaps = TorratiaUtility.deserializeBitmaps(extras.getSerializable(EXTRA_TRANSITION_BITMAPS));
		}
		params.scaled = extras.getBoolean(EXTRA_SCALED);
		params.minUpTimeMs = extras.getLong(EXTRA_MIN_UP_TIME);
		params.textSizeDp = extras.getInt(EXTRA_TEXT_SIZE);
		params.askToRate = extras.getBoolean(EXTRA_ASK_RATE);
		// Set before any message is shown, so the caller gets RESULT_OK however the activity
		// finishes.
		setResult(Activity.RESULT_OK);

		// The whole layout, the text and the image all share one listener, so a tap anywhere
		// advances.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickedOk();
			}
		};
		View view = findViewById(R.id.notification_layout);
		view.setOnClickListener(clickListener);
		txtView = (TextView)findViewById(R.id.txtNotification);
		txtView.setTextSize(params.textSizeDp);
		txtView.setOnClickListener(clickListener);
		imgView = (ImageView)findViewById(R.id.imgNotification);
		imgView.setOnClickListener(clickListener);
		msgIndex = 0; // move to next in clickedOk
		// The handler exists only when transition bitmaps exist. displayCurrentMsg and
		// transitionStep use it only after finding a non-null transition bitmap.
		if (params.transitionBitmaps != null) {
			handler = new Handler();
		}
	}

	@Override
	protected void onStartImpl() {
		displayCurrentMsg();
	}

	/**
	 * Shows the message and image at msgIndex, and starts the flip animation when that message has
	 * a transition bitmap.
	 */
	private void displayCurrentMsg() {
		SpannableString msg = params.msgsRich[msgIndex];
		Bitmap bitmap;
		if (params.bitmaps == null) {
			bitmap = null;
		} else {
			bitmap = params.bitmaps[msgIndex];
		}
		Bitmap transitionBitmap;
		if (params.transitionBitmaps == null) {
			transitionBitmap = null;
		} else {
			transitionBitmap = params.transitionBitmaps[msgIndex];
		}
		txtView.setText(msg, TextView.BufferType.SPANNABLE);
		if (bitmap != null) {
			ViewGroup.LayoutParams layoutParams = imgView.getLayoutParams();
			// Scaled images shrink to the ImageView's layout width and height. Otherwise the view
			// is switched to wrap content, and that change stays on the view for later messages.
			if (params.scaled) {
				bitmap = TorratiaUtility.scaleBitmapDownToDimensions(bitmap, layoutParams.width, layoutParams.height);
			} else {
				layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				imgView.setLayoutParams(layoutParams);
			}
			// The transition bitmap appears only when a main bitmap also exists, because
			// transitionStep alternates between the two.
			if (transitionBitmap != null) {
				if (params.scaled) {
					transitionBitmap = TorratiaUtility.scaleBitmapDownToDimensions(transitionBitmap, layoutParams.width, layoutParams.height);
				}
				imgView.setImageBitmap(transitionBitmap);
			} else {
				imgView.setImageBitmap(bitmap);
			}
		} else {
			// A transparent image replaces any bitmap left over from the previous message.
			imgView.setImageBitmap(getBitmap(com.torratia.R.drawable.transparent));
		}
		if (transitionBitmap != null) {
			transitionNumSteps = 0;
			transitionRunner = new Runnable() {
				@Override
				public void run() {
					transitionStep();
				}
			};
			// The first flip runs 100 ms after display.
			handler.postDelayed(transitionRunner, 100);
		}
	}

	/**
	 * Even counts show the main bitmap and odd counts show the transition bitmap. With a limit of
	 * 25, the last run happens at 100 + 24 × 150 = 3700 ms. That run sees count 24, shows the main
	 * bitmap, reaches 25, and stops with the main bitmap in place.
	 */
	private void transitionStep() {
		// Shares the lock with clickedOk, so a step and an advance don't interleave.
		synchronized (this) {
			if (transitionNumSteps % 2 == 0) {
				imgView.setImageBitmap(params.bitmaps[msgIndex]);
			} else {
				imgView.setImageBitmap(params.transitionBitmaps[msgIndex]);
			}
			++transitionNumSteps;
			if (transitionNumSteps < 25) {
				handler.postDelayed(transitionRunner, 150);
			} else {
				imgView.setImageBitmap(params.bitmaps[msgIndex]);
			}
		}
	}

	private void clickedOk() {
		// Taps before the minimum up time has passed are ignored. For example, with minUpTimeMs
		// 2000, a tap at 1500 ms does nothing.
		if (System.currentTimeMillis() >= notificationUpTime + params.minUpTimeMs) {
			synchronized (this) {
				if (handler != null) {
					// Cancels any pending flip, so it can't draw the old index's bitmaps over the
					// new message or index past the last one.
					handler.removeCallbacks(transitionRunner);
				}
				++msgIndex;
			}
			// Past the last message, the rate prompt gets the application context, since this
			// activity is finishing.
			if (msgIndex >= params.msgsRich.length) {
				if (params.askToRate) {
					TorratiaRate.show(getApplicationContext());
				}
				finish();
			} else {
				displayCurrentMsg();
			}
		}
	}
}
