package com.torratia.store;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.torratia.R;
import com.torratia.TorratiaUtility;
import com.torratia.ui.InventoryAdapter;
import com.torratia.ui.InventoryItem;
import com.torratia.ui.InventoryView;

/**
 * An InventoryAdapter for the store. This adapter changes how
 * items get displayed in the store based on whether they are locked 
 * and their price.
 *
 */
public class StoreInventoryAdapter extends InventoryAdapter {

	private Bitmap bitmapLockSmall;
	private Bitmap bitmapLockLarge;
	
	/**
	 * Create an InventoryAdapter for the given view and list of items.
	 */
	public StoreInventoryAdapter(InventoryView invView, StoreInventoryItem[] items) {
		super(invView, items);
		// The lock is decoded once and scaled to two sizes, 20 and 40 times the density, e.g. 40
		// and 80 pixels at density 2.0.
		Bitmap bitmapLock = BitmapFactory.decodeResource(gallery.getContext().getResources(), R.drawable.lock);
		bitmapLockSmall = TorratiaUtility.scaleBitmapDownToDimensions(
									bitmapLock,
									(int)(20 * screenDensity),
									(int)(20 * screenDensity));
		bitmapLockLarge = TorratiaUtility.scaleBitmapDownToDimensions(
									bitmapLock,
									(int)(40 * screenDensity),
									(int)(40 * screenDensity));
	}
	
	/**
	 * Initialize the adapter.
	 */
	public void init() {
		super.init();
		// Two lines leave room for the price line that highlight appends under the title.
		txtTitle.setLines(2);
	}
	
	// We override this to let us put a lock over the image.
	@Override
	protected Bitmap getItemImageSmall(InventoryItem item, int position) {
		Bitmap bitmapLocked;
		// The cast holds because the constructor only accepts StoreInventoryItem arrays.
		if (!((StoreInventoryItem)item).locked) {
			bitmapLocked = super.getItemImageSmall(item, position);
		} else {
			// Canvas needs a mutable bitmap, so the lock is drawn at the top-left corner of an
			// ARGB_8888 copy and the base image is left untouched.
			bitmapLocked = super.getItemImageSmall(item, position).copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(bitmapLocked);
			canvas.drawBitmap(bitmapLockSmall, 0, 0, null);
		}
		return bitmapLocked;
	}
	
	// We override this to let us put a lock over the image.
	@Override
	protected Bitmap getItemImageLarge(InventoryItem item, int position) {
		Bitmap bitmapLocked;
		if (!((StoreInventoryItem)item).locked) {
			bitmapLocked = super.getItemImageLarge(item, position);
		} else {
			bitmapLocked = super.getItemImageLarge(item, position).copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(bitmapLocked);
			canvas.drawBitmap(bitmapLockLarge, 0, 0, null);
		}
		return bitmapLocked;
	}
	
	@Override
	protected void highlight(int position, boolean highlightOn) {
		super.highlight(position, highlightOn);
		// Runs after super.highlight, which sets the title text when the item is highlighted.
		txtTitle.setText(txtTitle.getText() + "\n" +
									"Price: " + ((StoreInventoryItem)items.get(position)).price + "$");
	}
}
