package com.torratia.store;

import android.graphics.Bitmap;

import com.torratia.TorratiaDB;
import com.torratia.ui.InventoryItem;
import com.torratia.ui.TorratiaChooser;

import java.util.ArrayList;

/**
 * An InventoryItem that records whether it is locked
 * and includes a list of all the options that the user has when they want
 * to modify the item.
 * 
 *
 */
public class StoreInventoryItem extends InventoryItem {
	public boolean locked;
	public int price;
	public boolean allowOverdraft = false;
	/**
	 * Receives the database and the choices the user selected for this item.
	 */
	public UpdateDB updateDB;
	
	/**
	 * Both lists stay null until the first addChoices call; entry i of choicesTitles titles entry
	 * i of choicesList.
	 */
	public ArrayList<TorratiaChooser.Choice[]> choicesList = null;
	public ArrayList<String> choicesTitles = null;
	
	public static interface UpdateDB {
		public void updateDB(TorratiaDB db, ArrayList<TorratiaChooser.Choice> selectedChoices);
	}
	
	public StoreInventoryItem(Bitmap bitmap, String title, boolean owned, boolean locked, int price, UpdateDB updateDB) {
		super(bitmap, title, owned);
		this.locked = locked;
		this.price = price;
		this.updateDB = updateDB;
	}
	
	/**
	 * Adds a list of choices with the given title to the list
	 * of possible choices that will be shown to the user when
	 * he wants to modify the item from the store.
	 */
	public void addChoices(String title, TorratiaChooser.Choice [] choices) {
		// Both lists are created together, so they always have the same length.
		if (choicesList == null) {
			choicesList = new ArrayList<TorratiaChooser.Choice []>();
		}
		
		if (choicesTitles == null) {
			choicesTitles = new ArrayList<String>();
		}
		
		choicesTitles.add(title);
		choicesList.add(choices);
	}
}
