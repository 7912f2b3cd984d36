/*
 * Builds one inflated view per inventory item up front and hands those same views to a Gallery,
 * which shows each item as a small image or, when selected, a large one. The constructor reads the
 * screen density, finds the gallery and the title text inside the given view, and copies the items
 * into a list. init must run before the adapter is attached, because it fills the per-position
 * lists that getView, highlight and refreshItemImages index into. Gallery selection events drive
 * highlight, which records the current position and sets the title text. Subclasses change the
 * display by overriding the image getters and highlight.
 */
package com.torratia.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.torratia.R;
import com.torratia.TorratiaUtility;

import java.util.ArrayList;

/**
 * The InventoryAdapter sets up the UI to display a list of items 
 * in the InventoryView.
 *
 */
public class InventoryAdapter extends BaseAdapter {
	protected ArrayList<View> itemViews;
	protected ArrayList<ImageView> itemImageViewsLarge;
	protected ArrayList<ImageView> itemImageViewsSmall;
	protected TextView txtTitle;
	protected Gallery gallery;
	protected ArrayList<InventoryItem> items; 
	/**
	 * Stays -1 until some item is highlighted on; onNothingSelected does not reset it, so it keeps
	 * the last selected position.
	 */
	protected int position = -1;
	protected int itemWidth;
	protected int itemHeight;
	protected float screenDensity;
	protected Context context;

	/**
	 * Create an InventoryAdapter for the given view and list of items.
	 */
	public InventoryAdapter(View view, InventoryItem [] items) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		screenDensity = metrics.density;
		
		gallery = (Gallery)view.findViewById(R.id.galItems);
        txtTitle = (TextView)view.findViewById(R.id.txtItem);
		
        this.items = new ArrayList<InventoryItem>(items.length);
		for (InventoryItem i : items) {
        	this.items.add(i);
        }
	}

	/**
	 * Initialize the adapter.
	 */
	public void init() {
		itemViews = new ArrayList<View>(items.size());
		itemImageViewsLarge = new ArrayList<ImageView>(items.size());
		itemImageViewsSmall = new ArrayList<ImageView>(items.size());
		LayoutInflater layoutInflator = (LayoutInflater)gallery.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// This inflation is used only to read the large image's layout size, which then sizes
		// every item view and both bitmaps.
		View viewItem = layoutInflator.inflate(R.layout.inventory_item, null);
		ImageView imgViewLarge = (ImageView)viewItem.findViewById(R.id.imgItemLarge);
		itemWidth = imgViewLarge.getLayoutParams().width;
		itemHeight = imgViewLarge.getLayoutParams().height;

		for (int i = 0; i < items.size(); i++) {
			InventoryItem item = items.get(i);

			viewItem = layoutInflator.inflate(R.layout.inventory_item, null);
			ImageView imgViewSmall = (ImageView)viewItem.findViewById(R.id.imgItemSmall);
			ImageView imgItemLarge = (ImageView)viewItem.findViewById(R.id.imgItemLarge);
			
			// Gallery children need Gallery.LayoutParams, so each item view gets the measured item
			// size here.
			viewItem.setLayoutParams(new Gallery.LayoutParams(itemWidth, itemHeight));
	        imgViewSmall.setScaleType(ImageView.ScaleType.CENTER);
	        imgItemLarge.setScaleType(ImageView.ScaleType.CENTER);
	        setItemImages(item, i, imgViewSmall, imgItemLarge);
			
	        itemViews.add(viewItem);
			itemImageViewsLarge.add(imgItemLarge);
			itemImageViewsSmall.add(imgViewSmall);
			
			// Every item starts unhighlighted; the selection listener later turns one on.
			highlight(i, false);
		}
		
		// The negative spacing makes neighbouring items overlap; for example, an itemWidth of 140
		// gives a spacing of -40.
		gallery.setSpacing((int)(-itemWidth / 3.5f));
        gallery.setOnItemSelectedListener(
        			new AdapterView.OnItemSelectedListener() {
        				@Override
        				public void onItemSelected(AdapterView<?> parent, View v,
        											int position, long id) {
        					// Turning off every other position first leaves exactly one large
        					// image visible.
        					for (int i = 0; i < itemViews.size(); i++) {
	        					if (i != position) {
        							highlight(i, false);
	        					}
	        				}
        					highlight(position, true);
        				}
        				
        				@Override
        				public void onNothingSelected(AdapterView<?> parent) {
        					for (int i = 0; i < itemViews.size(); i++) {
        						highlight(i, false);
	        				}
        				}
        			});
	}
	
	/**
	 * Rebuilds the bitmaps of one position after its item has changed, for example its owned flag;
	 * the lists only exist once init has run.
	 */
	public void refreshItemImages(int position) {
		setItemImages(items.get(position), position, itemImageViewsSmall.get(position), itemImageViewsLarge.get(position));
	}


	protected Bitmap getItemImageSmall(InventoryItem item, int position) {
		// The small image is scaled to 1/2.5 of the item width, so 140 gives 56.
		return TorratiaUtility.scaleBitmapDownToWidth(item.bitmap, (int)(itemWidth / 2.5f));
	}

	protected Bitmap getItemImageLarge(InventoryItem item, int position) {
		return TorratiaUtility.scaleBitmapDownToDimensions(item.bitmap, itemWidth, itemHeight);
	}
	
	/**
	 * Grayscale is applied after the overridable getters, so an overlay such as the store lock is
	 * also grayed when the item is not owned.
	 */
	private void setItemImages(InventoryItem item, int position, ImageView imgViewSmall, ImageView imgViewLarge) {
		Bitmap bitmapSmall = getItemImageSmall(item, position);
		Bitmap bitmapLarge = getItemImageLarge(item, position);
		
		if (!item.owned) {
			bitmapSmall = TorratiaUtility.bitmapToGrayscale(bitmapSmall);
			bitmapLarge = TorratiaUtility.bitmapToGrayscale(bitmapLarge);
		}
		
		imgViewSmall.setImageBitmap(bitmapSmall);
		imgViewLarge.setImageBitmap(bitmapLarge);
	}

	protected void highlight(int position, boolean highlightOn) {
		if (highlightOn) {
			// Only turning a highlight on moves the recorded selection.
			this.position = position;
		}
		ImageView imgViewLarge = itemImageViewsLarge.get(position);
		ImageView imgViewSmall = itemImageViewsSmall.get(position);

		if (highlightOn) {
			InventoryItem item = items.get(position);
			
			imgViewSmall.setVisibility(View.INVISIBLE);
			imgViewLarge.setVisibility(View.VISIBLE);
	        // A subclass that calls super first can append to this title, as the store adapter
	        // does with the price.
	        txtTitle.setText(item.title);

			if (item.onHighlightRunner != null) {
				item.onHighlightRunner.run();
			}
		} else {
			imgViewSmall.setVisibility(View.VISIBLE);
			imgViewLarge.setVisibility(View.INVISIBLE);
		}
	}

	public InventoryItem getInventoryItem(int position) {
		return items.get(position);
	}
	
    @Override
    public int getCount() {
		return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the item; use getInventoryItem to get the item.
        return position;
    }

    @Override
    public long getItemId(int position) {
    	return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored and the prebuilt view for the position is returned every time.
		return itemViews.get(position);
    }
    
    public int getPosition() {
    	return position;
    }
}
