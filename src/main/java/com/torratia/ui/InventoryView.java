package com.torratia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.Gallery;

import com.torratia.R;

/**
 * The InventoryView provides a view that displays a collection of
 * inventory items to the user and allows the user to select one.
 * 
 *
 */
public class InventoryView extends FrameLayout {
	
	public InventoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater layoutInflator = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating into this view makes galItems and txtItem children that the adapter can find.
		layoutInflator.inflate(R.layout.inventory, this);
	}
	
	/**
	 * Set the given array of InventoryItem's to be the items displayed
	 * in this InventoryView. Default InventoryAdapter will be used.
	 */
	public void setInventoryItems(InventoryItem [] items) {
		setInventoryItems(new InventoryAdapter(this, items));
	}
	
	/**
	 * Set the given array of InventoryItem's to be the items
	 * displayed in this InventoryView. The given InventoryAdapter
	 * will be used.
	 */
	public void setInventoryItems(InventoryAdapter adapter) {
		// init must run before setAdapter, because getView returns the views that init builds.
		adapter.init();
		
        Gallery gallery = (Gallery)findViewById(R.id.galItems);
		gallery.setAdapter(adapter);
	}
	
	public InventoryAdapter getInventoryAdapter() {
		Gallery gallery = (Gallery)findViewById(R.id.galItems);
		// The cast assumes the adapter came from setInventoryItems; it is null before that.
		return (InventoryAdapter)gallery.getAdapter();
	}
	
	/**
	 * Scroll to the item with the given position.
	 */
	public void setSelection(int position)   {
        Gallery gallery = (Gallery)findViewById(R.id.galItems);
        gallery.setSelection(position);
	}
}
