package com.torratia.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torratia.R;
import com.torratia.TorratiaUtility;
import com.torratia.activities.TorratiaActivity;

/**
 * TorratiaChooser displays a list of things to the user and ask them to choose
 * one of the objects. Just use the showChooser method to pop the chooser up.
 * 
 *
 */
public class TorratiaChooser extends TorratiaActivity  {
	public static final String EXTRA_DRAWABLES = "EXTRA_DRAWABLES";
	public static final String EXTRA_DRAWABLE_TITLES = "EXTRA_DRAWABLE_TITLES";
	public static final String EXTRA_TITLE = "EXTRA_TITLE";
	public static final String EXTRA_BITMAPS = "EXTRA_BITMAPS";
	/**
	 * The result code is the chosen index, or this value when nothing is chosen.
	 */
	public static final int CHOOSER_RESULT_CODE_NONE = -1;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chooser);
		// Set first so that closing without a choice reports CHOOSER_RESULT_CODE_NONE.
		setResult(CHOOSER_RESULT_CODE_NONE);

		// onCreate already runs on the UI thread, so runOnUiThread calls load immediately.
		this.runOnUiThread(new Runnable() {public void run() {
				load();
		}});
	}
	
	/**
	 * A single thing to show the user in a TorratiaChooser. Can hold either
	 * a resource ID identifying a drawable to be displayed or a Bitmap.
	 * 
	 *
	 */
	public static class Choice {
		/**
		 * Only one of drawableID and bitmap is expected to be set; value is never sent to the
		 * chooser, since only the index comes back.
		 */
		public int drawableID;
		public Bitmap bitmap;
		public Object value;
		public String title;
		
		/**
		 * Create a TorratiaChooser.Choice from the given
		 * drawableID, title, and object that was chosen
		 */
		public Choice(int drawableID, String title, Object value) {
			this.drawableID = drawableID;
			this.title = title;
			this.value = value;
		}
		
		/**
		 * Create a TorratiaChooser.Choice from the given
		 * bitmap, title, and object that was chosen
		 */
		public Choice(Bitmap bitmap, String title, Object value) {
			this.bitmap = bitmap;
			this.title = title;
			this.value = value;
		}
	}
	
	/**
	 * Show a TorratiaChooser to the user that allows them to choose
	 * one of the given choices. The requestCode is the ID of the request
	 * and can be used by the calling Activity to identify and handle
	 * the result. 
	 */
	public static void showChooser(final Activity activity, final int requestCode, final String title, final Choice [] choices) {
		// The intent is built and the activity started from a background thread.
		Thread thread = new Thread(new Runnable() {public void run() {
            Intent intent = new Intent(activity, TorratiaChooser.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.putExtra(EXTRA_TITLE, title);
            String [] drawableTitles = new String[choices.length];
            int [] drawableIDs = null;
            Bitmap [] bitmaps = null;
            // The first choice decides the mode for all choices: if it has a bitmap, every choice
            // is sent as a bitmap; otherwise every choice is sent as a drawable ID. An empty array
            // takes the bitmap path.
            if (choices.length <= 0 || choices[0].bitmap != null) {
            	bitmaps = new Bitmap[choices.length];
                for (int i = 0; i < choices.length; i++) {
                	drawableTitles[i] = choices[i].title;
                	bitmaps[i] = choices[i].bitmap;
                }
            } else {
            	drawableIDs = new int[choices.length];
                for (int i = 0; i < choices.length; i++) {
                	drawableTitles[i] = choices[i].title;
                	drawableIDs[i] = choices[i].drawableID;
                }
            }
           	intent.putExtra(EXTRA_DRAWABLE_TITLES, drawableTitles);
           	
        	// Only one of the two extras is sent; load tells them apart by whether EXTRA_BITMAPS
        	// is present.
        	if (bitmaps == null) {
               	intent.putExtra(EXTRA_DRAWABLES, drawableIDs);
        	} else {
        		intent.putExtra(EXTRA_BITMAPS, TorratiaUtility.serializeBitmaps(bitmaps));
        	}

            activity.startActivityForResult(intent, requestCode);    
            
		}});
		
		thread.start();
	}
	
	// Fills the chooser from the intent extras; run from onCreate on the UI thread.
	public void load() {
		Bundle extras = getIntent().getExtras();
		String title = extras.getString(EXTRA_TITLE);
		String [] drawableTitles = extras.getStringArray(EXTRA_DRAWABLE_TITLES);
		int [] drawableIDs = null;
		Bitmap [] bitmaps = null;
		if (!extras.containsKey(EXTRA_BITMAPS)) {
			drawableIDs = extras.getIntArray(EXTRA_DRAWABLES);
		} else {
			bitmaps = TorratiaUtility.deserializeBitmaps(extras.getSerializable(EXTRA_BITMAPS));
		}
		
		TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
		txtTitle.setText(title);
		
		Button btnOk = (Button)findViewById(R.id.btnOk);
		
		InventoryItem [] items = new InventoryItem[drawableTitles.length];
		for (int i = 0; i < items.length; i++) {
			Bitmap bitmap;
			if (bitmaps == null) {
				bitmap = getBitmap(drawableIDs[i]);
			} else {
				bitmap = bitmaps[i];
			}
			
			// Every item is marked owned, so no choice is shown in grayscale.
			items[i] = new InventoryItem(bitmap, drawableTitles[i], true);
		}
		
		InventoryView viewInv = (InventoryView)findViewById(R.id.invChooser);
		viewInv.setInventoryItems(items);
		
		// set ui on click events here
		btnOk.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			clickedOk();
		}});
		
        Button btnClose = (Button)findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        	finish();
		}});
	}
	
	protected void clickedOk() {
		InventoryView viewInv = (InventoryView)findViewById(R.id.invChooser);
		int position = viewInv.getInventoryAdapter().getPosition();
		// Position is -1 when nothing was highlighted, so the result stays
		// CHOOSER_RESULT_CODE_NONE.
		if (position >= 0) {
			setResult(position);
		}
		finish();
	}
}
