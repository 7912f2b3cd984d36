/*
 * A store screen that lets the player spend credits on house upgrades, toys, care items and pet
 * accessories. onCreate shows a progress dialog and loads the saved state on a worker thread. That
 * thread builds one StoreInventoryItem per product, each with owned and locked flags, a price and
 * an UpdateDB callback, then hands display back to the UI thread. A purchase runs clickBuy, then
 * buyChoices and onActivityResult in turn, once for each chooser group the item has. buy then
 * applies the callback and persists the change.
 */
package com.torratia.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torratia.R;
import com.torratia.TorratiaDB;
import com.torratia.TorratiaDB.AccesoryColor;
import com.torratia.TorratiaDB.Alert;
import com.torratia.TorratiaDB.CapType;
import com.torratia.TorratiaDB.CollarType;
import com.torratia.TorratiaDB.HouseType;
import com.torratia.TorratiaService;
import com.torratia.activities.TorratiaActivity;
import com.torratia.ai.games.Game;
import com.torratia.scene.pet.ScenePet;
import com.torratia.ui.ColorFilterGenerator;
import com.torratia.ui.InventoryView;
import com.torratia.ui.TorratiaChooser;
import com.torratia.ui.TorratiaChooser.Choice;

import java.util.ArrayList;

/**
 * Store screen for buying items, accessories and houses
 */

public class TorratiaStore extends TorratiaActivity
{
	/**
	 * Marks the results of TorratiaChooser so onActivityResult can tell them apart from other
	 * activity results.
	 */
	private static final int CHOOSER_REQUEST_CODE = 5;
	/**
	 * Result codes seen by a caller of showForResult: NONE is set on creation and BUY only once a
	 * purchase is persisted.
	 */
	public static final int RESULT_CODE_NONE = -1;
	public static final int RESULT_CODE_BUY = 0;
	
	/**
	 * The state that buy() changes and persists; loaded in loadStore on the worker thread.
	 */
	private TorratiaDB torratiaDB;
	
	/**
	 * Display order of the products, read by the adapter in displayStore.
	 */
	private StoreInventoryItem[] items;
	
	/**
	 * The purchase in progress: set when the player confirms and read by buyChoices,
	 * onActivityResult and buy.
	 */
	private StoreInventoryItem itemToBuy;
	/**
	 * One Choice per chooser group answered so far, in the same order as the item's choice groups.
	 */
	private ArrayList<TorratiaChooser.Choice> itemToBuyChoices;
		
	private ProgressDialog progressDialog;
	
	private StoreInventoryAdapter adapter;
	
	/**
	 * Displays the store
	 * 
	 * @param context context used to start the store
	 */
	public static void show(final Context context)
	{
		// The intent is built and started on a new thread rather than on the caller's thread.
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
		        Intent i = new Intent(context, TorratiaStore.class);
		        // NEW_TASK is needed because the context may not be an Activity, and Android
		        // requires this flag to start an activity from such a context.
		        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		        context.startActivity(i);	
			}
		});
		thread.start();
	}
	
	public static void showForResult(final Activity activity, final int requestCode)
	{
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
		        Intent i = new Intent(activity, TorratiaStore.class);
		        i.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		        activity.startActivityForResult(i, requestCode);	
			}
		});
		thread.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Stays hidden until displayStore has filled the inventory and calls setVisible(true).
		setVisible(false);
		
		setContentView(R.layout.store);
		
		WindowManager.LayoutParams lay = getWindow().getAttributes(); 
        // Widens the window to the full screen width, which an activity shown in a dialog-style
        // window would not otherwise have.
        lay.width = LinearLayout.LayoutParams.MATCH_PARENT; 
        getWindow().setAttributes(lay);
        
        // If the user closes the store without buying, a caller of showForResult gets
        // RESULT_CODE_NONE.
        setResult(RESULT_CODE_NONE);
		
		progressDialog = ProgressDialog.show(this, "Please wait...", "Loading Help Information...", true);
		
		// Loading the database and rendering previews happens off the UI thread; displayStore is
		// later posted back with runOnUiThread.
		Thread loadStoreThread = new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				loadStore();
			}
		});
		loadStoreThread.start();		
	}
	
	private void loadStore()
	{
		torratiaDB = new TorratiaDB(this);
		torratiaDB.loadFromPersistence();
		
		// A house tier is owned when the current house's ordinal is at or past its own, and locked
		// at level 0 or when it is more than one tier ahead. For example, with the current house
		// at ordinal 1, an item at ordinal 3 gives 1 - 3 = -2 < -1 and is locked, while ordinal 2
		// gives -1 and can be bought.
		int houseType = torratiaDB.houseType.ordinal();
		
		StoreInventoryItem item0 = new StoreInventoryItem(getBitmap(R.drawable.carpet), "Carpet", 
										houseType - TorratiaDB.HouseType.CARPET.ordinal() >= 0, torratiaDB.level == 0 || houseType - TorratiaDB.HouseType.CARPET.ordinal() < -1, 50, new HouseUpdateDB(HouseType.CARPET));
		StoreInventoryItem item1 = new StoreInventoryItem(getBitmap(R.drawable.house1), "Dog House", 
										houseType - TorratiaDB.HouseType.HOUSE_SMALL.ordinal() >= 0, torratiaDB.level == 0 || houseType - TorratiaDB.HouseType.HOUSE_SMALL.ordinal() < -1, 100, new HouseUpdateDB(HouseType.HOUSE_SMALL));
		StoreInventoryItem item2 = new StoreInventoryItem(getBitmap(R.drawable.house2), "Luxury House", 
										houseType - TorratiaDB.HouseType.HOUSE.ordinal() >= 0, torratiaDB.level == 0 || houseType - TorratiaDB.HouseType.HOUSE.ordinal() < -1, 250, new HouseUpdateDB(HouseType.HOUSE));
		StoreInventoryItem item3 = new StoreInventoryItem(getBitmap(R.drawable.house3), "Castle", 
										houseType - TorratiaDB.HouseType.CASTLE.ordinal() >= 0, torratiaDB.level == 0 || houseType - TorratiaDB.HouseType.CASTLE.ordinal() < -1, 500, new HouseUpdateDB(HouseType.CASTLE));
		// The sign is locked until any house other than NONE is owned.
		StoreInventoryItem item4 = new StoreInventoryItem(getBitmap(R.drawable.house_sign), "Sign", 
										torratiaDB.houseSign, torratiaDB.houseType == HouseType.NONE, 100, new StoreInventoryItem.UpdateDB()
											{
												@Override
												public void updateDB(TorratiaDB torratiaDB, ArrayList<Choice> choices) 
												{
													torratiaDB.houseSign = true;
												}
											});
		
		// A second copy of the persisted state, changed freely to ask about games and draw
		// previews. torratiaDB is the copy that buy() persists, so it must not get these trial
		// values.
		TorratiaDB tmpTorratiaDB = new TorratiaDB(this);
		tmpTorratiaDB.loadFromPersistence();
		
		StoreInventoryItem item5 = getCollarInventoryItem(CollarType.NORMAL);
		StoreInventoryItem item5_1 = getCollarInventoryItem(CollarType.GOLD);
		StoreInventoryItem item5_2 = getCollarInventoryItem(CollarType.GEM);
				
		StoreInventoryItem item6 = getCapInventoryItem(tmpTorratiaDB);		
		
		// The toy is set on the trial copy first, so gameIsActive answers whether the game would
		// run once the toy is owned. If it would not, the item stays locked. The flag is never
		// reset, so the bone check below still sees the mouse as owned.
		tmpTorratiaDB.toyMouse = true;
		StoreInventoryItem item7 = new StoreInventoryItem(getBitmap(R.drawable.toy_mouse), "Mouse Toy", 
										torratiaDB.toyMouse, !TorratiaService.gameIsActive(Game.Type.MOUSE1, tmpTorratiaDB), 20, new StoreInventoryItem.UpdateDB()
											{
												@Override
												public void updateDB(TorratiaDB torratiaDB, ArrayList<Choice> choices) 
												{
													torratiaDB.toyMouse = true;					
												}
											});
		
		tmpTorratiaDB.toyBone = true;
		StoreInventoryItem item8 = new StoreInventoryItem(getBitmap(R.drawable.toy_bone), "Bone Toy", 
										torratiaDB.toyBone, !TorratiaService.gameIsActive(Game.Type.FLINCH1, tmpTorratiaDB), 20, new StoreInventoryItem.UpdateDB()
											{
												@Override
												public void updateDB(TorratiaDB torratiaDB, ArrayList<Choice> choices) 
												{
													torratiaDB.toyBone = true;					
												}
											});
		
		// The comb can only be bought while not yet owned and once the COMB alert stat has reached
		// 1.0.
		StoreInventoryItem item9 = new StoreInventoryItem(getBitmap(R.drawable.comb), "Comb", 
										torratiaDB.comb, !torratiaDB.comb && torratiaDB.alertStats[Alert.COMB.ordinal()] >= 1.0f, 20, new StoreInventoryItem.UpdateDB()
											{
												@Override
												public void updateDB(TorratiaDB torratiaDB, ArrayList<Choice> choices) 
												{
													torratiaDB.comb = true;					
												}
											});
		// Overdraft lets canBuy accept this item at any balance, so buy() may take credits below
		// zero.
		item9.allowOverdraft = true;
		
		// Medicine is locked whenever the SICK alert stat is at least 1.0.
		StoreInventoryItem item10 = new StoreInventoryItem(getBitmap(R.drawable.cure), "Medicine", 
										torratiaDB.medicine, torratiaDB.alertStats[Alert.SICK.ordinal()] >= 1.0f, 20, new StoreInventoryItem.UpdateDB()
											{
												@Override
												public void updateDB(TorratiaDB torratiaDB, ArrayList<Choice> choices) 
												{
													torratiaDB.medicine = true;					
												}
											});
		
		item10.allowOverdraft = true;
		
		StoreInventoryItem item11 = new StoreInventoryItem(getBitmap(R.drawable.food_bowl), "Food Bowl", 
										torratiaDB.foodBowl, torratiaDB.level < 1, 50, new StoreInventoryItem.UpdateDB()
											{
												@Override
												public void updateDB(TorratiaDB torratiaDB, ArrayList<Choice> choices) 
												{
													torratiaDB.foodBowl = true;					
												}
											});		

		// The order here is the order the store shows, not the order the items are built in.
		items = new StoreInventoryItem[] {item11, item7, item8, item9, item10, item5, item5_1, item5_2, item6, item0, item1, item4, item2, item3};
		
		// Views may only be touched on the UI thread, and this method runs on the loader thread.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				displayStore();
			}
		});
	}
	
	/**
	 * Builds the cap or ribbon item, depending on isMale, with two choice groups: a style, then a
	 * color. The updateDB callback reads them by position, so index 0 is a CapType and index 1 an
	 * AccesoryColor. Style previews are whole-pet snapshots rendered from tmpTorratiaDB. The
	 * caller's copy therefore keeps capColor set to the default color, and capType goes back to
	 * NONE.
	 */
	private StoreInventoryItem getCapInventoryItem(TorratiaDB tmpTorratiaDB)
	{
		Bitmap bitmap;
		AccesoryColor capDefaultColor;
		if (torratiaDB.isMale)
		{
			bitmap = getBitmap(R.drawable.cap_preview);
			capDefaultColor = AccesoryColor.BLUE;
		}
		else
		{
			bitmap = getBitmap(R.drawable.ribbon_preview);
			capDefaultColor = AccesoryColor.RED;
		}
		
		// Once a cap is owned, the preview is recolored from the artwork's default color to the
		// owned color.
		if (torratiaDB.capType != CapType.NONE)
		{
			bitmap = ColorFilterGenerator.bitmapToColor(bitmap, capDefaultColor, torratiaDB.capColor);
		}	
		
		StoreInventoryItem item = new StoreInventoryItem(bitmap, 
				torratiaDB.isMale ? "Cap" : "Ribbon", torratiaDB.capType != CapType.NONE, torratiaDB.level == 0, 400, new StoreInventoryItem.UpdateDB()
					{
						@Override
						public void updateDB(TorratiaDB torratiaDB, ArrayList<Choice> choices) 
						{
							torratiaDB.capType = (CapType)choices.get(0).value;
							torratiaDB.capColor = (AccesoryColor)choices.get(1).value;									
						}
					});
		
		// A single view is passed to createPet on each pass, and the view it returns is kept for
		// the next pass.
		ScenePet torratiaView = new ScenePet(this);
		
		// First choice is the type
		CapType[] types = CapType.values();
		// One slot fewer than the enum, because NONE is skipped in the loop below.
		TorratiaChooser.Choice[] capChoices = new TorratiaChooser.Choice[types.length - 1];
		int capChoicesIndex = 0;
		for (CapType type : types)
		{
			if (type != CapType.NONE)
			{
				tmpTorratiaDB.capType = type;
				tmpTorratiaDB.capColor = capDefaultColor;
				// The trial database, now set to this style and the default color, is drawn into a
				// bitmap that becomes the choice's preview.
				torratiaView = TorratiaService.createPet(torratiaView, tmpTorratiaDB, false, false);
				torratiaView.invalidate();
				Bitmap petBitmap = TorratiaService.capturePetBitmap(torratiaView);
				
				// Create title
				String title = "";
				switch (tmpTorratiaDB.capType)
				{
					// No title for other types
					case COOL:
						if (torratiaDB.isMale)
						{
							title = "Hood Cap";
						}
						else
						{
							title = "Ribbon";
						}
						break;
					case GEEK:
						if (torratiaDB.isMale)
						{
							title = "Geeky Cap";
						}
						else
						{
							title = "Ribbons";
						}						
						break;
				}					
				
				TorratiaChooser.Choice choice = new TorratiaChooser.Choice(petBitmap, title, type);
				capChoices[capChoicesIndex++] = choice;
			}
		}
		
		// Reset back to no type:
		tmpTorratiaDB.capType = CapType.NONE;
				
		// Added first, so it is choice group 0, matching choices.get(0) in the callback above.
		item.addChoices(torratiaDB.isMale ? "Choose a cap" : "Choose a ribbon", capChoices);			
			
		AccesoryColor[] colors = AccesoryColor.values();
		
		TorratiaChooser.Choice[] colorChoices = new TorratiaChooser.Choice[AccesoryColor.values().length];
		for (int i = 0; i < colors.length; ++i)
		{
			AccesoryColor color = colors[i];
			// Each color preview is the item bitmap, recolored from the default color to the
			// target color.
			Bitmap choiceBitmap = ColorFilterGenerator.bitmapToColor(bitmap, capDefaultColor, color);
			
			String title = (color.name + (torratiaDB.isMale ? " Cap" : " Ribbon"));
			TorratiaChooser.Choice choice = new TorratiaChooser.Choice(choiceBitmap, title, color);
			colorChoices[i] = choice;
		}
		
		item.addChoices("Choose a color", colorChoices);

		return item;
	}
	
	/**
	 * Builds one collar tier. HOOD and GOLD count as a single tier by mapping either to the larger
	 * of their two ordinals. Owned means the current tier is at or past this type. Locked means
	 * level 0 or more than one tier beyond the current one. For example, with GOLD at 2 and HOOD
	 * at 3, owning GOLD counts as 3, so next is 4, and any type above 4 stays locked.
	 */
	private StoreInventoryItem getCollarInventoryItem(CollarType type)
	{
		int current = torratiaDB.collarType.ordinal();
		if (current == CollarType.HOOD.ordinal() || current == CollarType.GOLD.ordinal())
		{
			current = Math.max(CollarType.HOOD.ordinal(), CollarType.GOLD.ordinal());
		}
		int next = (current + 1);
		if (next == CollarType.HOOD.ordinal() || next == CollarType.GOLD.ordinal())
		{
			next = Math.max(CollarType.HOOD.ordinal(), CollarType.GOLD.ordinal());
		}
		
		int drawableID;
		String title;
		AccesoryColor defaultColor;
		int costInDollars;
		
		switch (type)
		{
			case NORMAL:							
				drawableID = R.drawable.collar_preview;
				title = "Collar";
				defaultColor = AccesoryColor.YELLOW;
				costInDollars = 80;
				break;
			case GOLD:
			case HOOD:
				drawableID = R.drawable.collar2_preview;
				title = "Gold Chain";
				defaultColor = AccesoryColor.YELLOW;
				costInDollars = 160;
				break;						
			case GEM:
				drawableID = R.drawable.collar3_preview;
				title = "Gem Collar";
				defaultColor = AccesoryColor.RED;
				costInDollars = 320;
				break;
			default:
				drawableID = R.drawable.collar_preview;
				title = "Collar";
				defaultColor = AccesoryColor.YELLOW;
				costInDollars = 80;
				break;
		}
		
		Bitmap bitmap = getBitmap(drawableID);
		
		// Only the tier the pet is wearing shows its chosen color; other tiers keep the artwork's
		// default.
		if (type == torratiaDB.collarType)
		{
			// Colorize bitmap
			bitmap = ColorFilterGenerator.bitmapToColor(bitmap, defaultColor, torratiaDB.collarColor);
		}		
		
		StoreInventoryItem item = new StoreInventoryItem(bitmap, title, current >= type.ordinal(), torratiaDB.level == 0 || type.ordinal() > next, 
									costInDollars, new CollarUpdateDB(type));
		
		// Only GOLD gets a style group, so for it the colors become group 1. CollarUpdateDB
		// depends on this: it reads index 0 as the type for GOLD and HOOD, and as the color for
		// every other type.
		if (type == CollarType.GOLD)
		{
			Choice[] choices = new Choice[2];
			choices[0] = new Choice(R.drawable.collar2_preview, "Gentle Chain", CollarType.GOLD);
			choices[1] = new Choice(R.drawable.collar2s_preview, "Hood Chain", CollarType.HOOD);
			item.addChoices("Choose a chain", choices);
		}			
			
		// Colors
		Choice[] colors = new Choice[AccesoryColor.values().length];
		AccesoryColor[] accesoryColors = AccesoryColor.values();
		for (int i = 0; i < accesoryColors.length; ++i)
		{
			AccesoryColor color = accesoryColors[i];
			Bitmap choiceBitmap = ColorFilterGenerator.bitmapToColor(bitmap, defaultColor, color);
			
			String choiceTitle = color.name;
			if (type == CollarType.GOLD)
			{
				choiceTitle = choiceTitle + " Plated Gold";
				// Yellow on the gold chain is named just "Gold" instead of "Yellow Plated Gold".
				if (color == AccesoryColor.YELLOW)
				{
					choiceTitle = "Gold";
				}
			}
			else if (type == CollarType.GEM)
			{
				choiceTitle = choiceTitle + " Gem";					
			}
			
			Choice choice = new Choice(choiceBitmap, choiceTitle, color);
			colors[i] = choice;
		}
		item.addChoices("Choose a color", colors);
		
		return item;
	}

	/**
	 * Runs on the UI thread once loadStore has filled items and torratiaDB, and binds the
	 * inventory and both buttons. Only then is the window made visible and the loading dialog
	 * dismissed.
	 */
	private void displayStore()
	{
		refreshCredits();
				
		// Inventory
		InventoryView view = (InventoryView)findViewById(R.id.invStore);
		adapter = new StoreInventoryAdapter(view, items);
		view.setInventoryItems(adapter);
		
		// Buy button
		Button buyButton = (Button)findViewById(R.id.btnBuy);
		buyButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				clickBuy();
			}
		});
		
		// Close button
		Button closeButton = (Button)findViewById(R.id.btnClose);
		closeButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});

		setVisible(true);
		
		progressDialog.dismiss();	
	}
	
	/**
	 * True when the item allows overdraft or the balance covers the price; for example, 30 credits
	 * cannot buy a 50-credit bowl but can buy the 20-credit comb.
	 */
	public boolean canBuy(StoreInventoryItem item)
	{
		return item.allowOverdraft || torratiaDB.credits >= item.price;
	}
	
	/**
	 * Sets the house to a fixed tier; choices are ignored.
	 */
	public static class HouseUpdateDB implements StoreInventoryItem.UpdateDB
	{
		private HouseType houseType;
		
		public HouseUpdateDB(HouseType houseType)
		{
			this.houseType = houseType;
		}
		
		@Override
		public void updateDB(TorratiaDB torratiaDB, ArrayList<Choice> choices) 
		{
			torratiaDB.houseType = houseType;
		}		
	}
	
	/**
	 * Sets the collar type first. For GOLD and HOOD it then overwrites the type with the player's
	 * chain pick, which decides between the two.
	 */
	public static class CollarUpdateDB implements StoreInventoryItem.UpdateDB
	{
		private TorratiaDB.CollarType collarType;
		
		public CollarUpdateDB(TorratiaDB.CollarType collarType)
		{
			this.collarType = collarType;
		}
		
		@Override
		public void updateDB(TorratiaDB torratiaDB, ArrayList<Choice> choices) 
		{
			torratiaDB.collarType = collarType;
			switch (collarType)
			{
				case GOLD:
				case HOOD:
					torratiaDB.collarType = (TorratiaDB.CollarType)choices.get(0).value;
					torratiaDB.collarColor = (TorratiaDB.AccesoryColor)choices.get(1).value;
					break;						
				default:
					torratiaDB.collarColor = (TorratiaDB.AccesoryColor)choices.get(0).value;
					break;
			}
		}		
	}

	/**
	 * Final step, reached from buyChoices once every choice group is answered. It applies the
	 * item's callback to torratiaDB, subtracts the price and persists the result. Subtraction is
	 * unchecked, so overdraft items can leave a negative balance.
	 */
	public void buy()
	{
		setResult(RESULT_CODE_BUY);
		
		itemToBuy.updateDB.updateDB(torratiaDB, itemToBuyChoices);
		torratiaDB.credits -= itemToBuy.price;
		
		torratiaDB.persist();		
		
		// Asks the service to refresh, so views outside the store pick up the new state.
		TorratiaService.notify(this, TorratiaService.NotificationType.REFRESH);
		
		finish();
	}

	/**
	 * Handles the buy button for the selected item. An owned item does nothing, and a locked item
	 * or a short balance only shows a message. Otherwise a confirmation dialog starts the choice
	 * flow.
	 */
	public void clickBuy() 
	{
		final StoreInventoryItem item = (StoreInventoryItem)adapter.getInventoryItem(adapter.getPosition());
		
		if (!item.owned)
		{
			if (item.locked)
			{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				
				alertDialogBuilder.setMessage("Cannot buy a " + item.title + ", item is still locked");
				alertDialogBuilder.setCancelable(false);				
				alertDialogBuilder.setNegativeButton("Ok",new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog,int id) 
					{
						dialog.cancel();
					}
				});
				
				AlertDialog alertDialog = alertDialogBuilder.create();
				 
				// show alert
				alertDialog.show();
			}
			else if (!canBuy(item))
			{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				
				alertDialogBuilder.setMessage("You do not have enough money to buy a " + item.title);
				alertDialogBuilder.setCancelable(false);				
				alertDialogBuilder.setNegativeButton("Ok",new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog,int id) 
					{
						dialog.cancel();
					}
				});
				
				AlertDialog alertDialog = alertDialogBuilder.create();
				 
				// show alert
				alertDialog.show();									
			}
			else
			{
			    // add the message to AlertDialog Builder 
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Buying a " + item.title + " will cost " + item.price + " credits. Are you sure?");				
				builder.setCancelable(false);
			    
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
				{
				    public void onClick(DialogInterface dialog, int id) 
				    {
				    	dialog.cancel();
				    	
						itemToBuy = item;
				    	// Choices from an earlier aborted flow are dropped so group counting in
				    	// buyChoices starts at zero.
				    	if (itemToBuyChoices != null)
				    	{
				    		itemToBuyChoices.clear();
				    	}
				    	
				    	buyChoices();
				    }
				});
			    			    
				builder.setNegativeButton("No", new DialogInterface.OnClickListener() 
				{
				    public void onClick(DialogInterface dialog, int id) 
				    {
				    	dialog.cancel();
				    }
				});
			    			    
				// create alert dialog 
				AlertDialog confirmationDialog = builder.create();
			    
				// show confirmation dialog 
				confirmationDialog.show();					
			}
		}
	}

	/**
	 * Shows the next chooser while fewer choices are collected than the item has groups, otherwise
	 * buys. Each chooser result comes back through onActivityResult, which adds one choice and
	 * calls this again. The gold chain, for example, shows a chain chooser, then a color chooser,
	 * then buys. An item with no groups is bought at once.
	 */
	public void buyChoices() 
	{
		int total = 0;
		int current = 0;
		
		if (itemToBuy.choicesList != null)
		{
			total = itemToBuy.choicesList.size();
		}
		
		if (itemToBuyChoices != null)
		{
			current = itemToBuyChoices.size();
		}
		
		if (total > current) 
		{
			if (itemToBuyChoices == null)
			{
				itemToBuyChoices = new ArrayList<Choice>();
			}
			
			// current is both the count so far and the index of the next group, since groups are
			// answered in order.
			TorratiaChooser.showChooser(this, CHOOSER_REQUEST_CODE, itemToBuy.choicesTitles.get(current), 
											itemToBuy.choicesList.get(current));
		}
		else
		{
			buy();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == CHOOSER_REQUEST_CODE && itemToBuy != null)
		{
			// resultCode is the index of the picked entry in the current choice array.
			// CHOOSER_RESULT_CODE_NONE ends the flow without buying, and the collected choices stay until
			// the next confirmation clears them.
			if (resultCode != TorratiaChooser.CHOOSER_RESULT_CODE_NONE)
			{
				// The group just shown is the one at index itemToBuyChoices.size(), because that
				// size has not grown yet.
				Choice choice = itemToBuy.choicesList.get(itemToBuyChoices.size())[resultCode];
				itemToBuyChoices.add(choice);
				
				buyChoices();
			}
		}
	}
	
	public void refreshCredits()
	{
		TextView txt = (TextView)findViewById(R.id.store_txt_credits);
		// The balance is printed as-is, so a negative value after an overdraft purchase shows with
		// its minus sign.
		txt.setText(torratiaDB.credits + "$");		
	}
}
