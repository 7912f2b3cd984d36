package com.torratia.ui;

import android.graphics.Bitmap;

/**
 * This class encapsulates all of the information necessary 
 * to display an item in an InventoryView.
 * 
 */
public class InventoryItem {
	public String title;
	public Bitmap bitmap;
	/**
	 * Optional; may be null. Runs each time the item becomes highlighted.
	 */
	public Runnable onHighlightRunner;
	/**
	 * Items that are not owned are drawn in grayscale.
	 */
	public boolean owned;
	
	/**
	 * Create an InventoryItem from the given bitmap and title.
	 */
	public InventoryItem(Bitmap bitmap, String title, boolean owned) {
		super();
		this.title = title;
		this.bitmap = bitmap;
		this.owned = owned;
	}
}
