/*
 * Runs a two-row picker in which the top row lists the base games and the bottom row lists the
 * difficulty levels of whichever game is highlighted, then reports the level the user confirms.
 * load() reads the saved pet state and builds both rows, and highlight callbacks keep the bottom
 * row and the OK button's clickability in step with the current choice. clickedOk() stores the
 * pick in chosen, then either shows an instructions splash first or finishes right away. When the
 * splash returns, onActivityResult() calls doneChooseGame(), which tells the service and sets the
 * result.
 */
package com.torratia.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.torratia.R;
import com.torratia.TorratiaDB;
import com.torratia.TorratiaService;
import com.torratia.ai.games.Game;
import com.torratia.ai.games.GameHide;
import com.torratia.ai.games.GamePacy;
import com.torratia.ui.InventoryAdapter;
import com.torratia.ui.InventoryItem;
import com.torratia.ui.InventoryView;
import com.torratia.ui.TorratiaSplashNotification;

import java.util.ArrayList;

/**
 * Activity that lets the user pick a game level. chosen stays null until OK is pressed on an owned
 * level, and onActivityResult relies on that.
 */
public class TorratiaGameChooser extends TorratiaActivity {

	private TorratiaDB torratiaDB;
	private InventoryView viewGame, viewDifficulty;
	private Game.Type chosen = null;
	
	/**
	 * Only acts when the highlighted difficulty item is owned. Pacy levels are matched by exact
	 * type, while hide-and-seek levels are matched by base type, so every hide difficulty shares
	 * one text. Each text enlarges the 3 characters right after "flip through" ("all") to 1.3
	 * times their size. Any game with no case leaves both strings null and finishes at once, with
	 * no splash.
	 */
	protected void clickedOk() {
		GameInventoryAdapter adapter = (GameInventoryAdapter)viewDifficulty.getInventoryAdapter();
		int index = adapter.getPosition();
		InventoryItem item = adapter.getInventoryItem(index);
		if(item.owned) {
			chosen = adapter.getGame(index);
			String instructions = null;
			SpannableString instructionsRich = null;
			switch(chosen){
			
			case PACY1:{
					instructions="You have "+GamePacy.getGameTimeSeconds(chosen.getDifficulty())+" seconds to bring Pacy back to "+torratiaDB.petName+"!\nQuickly flip through ";
					int emphasisStart=instructions.length();
					instructions+="all your home screens, it can be in any one!\nDon't tap any shortcuts, or you'll loose precious time!";
					instructionsRich = new SpannableString(instructions);
					//enlarge the first word after "flip through"
					int emphasisLength=3;
					instructionsRich.setSpan(new RelativeSizeSpan(1.3f), emphasisStart, emphasisStart+emphasisLength, 0);
					break;
				}
			case PACY2:{
					instructions="You have "+GamePacy.getGameTimeSeconds(chosen.getDifficulty())+" seconds to bring Pacy and Bally back to "+torratiaDB.petName+"!\nQuickly flip through ";
					int emphasisStart=instructions.length();
					instructions+="all your home screens, they can be in any one!\nDon't tap any shortcuts, or you'll loose precious time!";
					instructionsRich = new SpannableString(instructions);
					//enlarge the first word after "flip through"
					int emphasisLength=3;
					instructionsRich.setSpan(new RelativeSizeSpan(1.3f), emphasisStart, emphasisStart+emphasisLength, 0);
					break;
				}
			case PACY3:{
					instructions="You have "+GamePacy.getGameTimeSeconds(chosen.getDifficulty())+" seconds to bring Pacy, Bally and Mousy back to "+torratiaDB.petName+"!\nQuickly flip through ";
					int emphasisStart=instructions.length();
					instructions+="all your home screens, they can be in any one!\nDon't tap any shortcuts, or you'll loose precious time!";
					instructionsRich = new SpannableString(instructions);
					//enlarge the first word after "flip through"
					int emphasisLength=3;
					instructionsRich.setSpan(new RelativeSizeSpan(1.3f), emphasisStart, emphasisStart+emphasisLength, 0);
					break;
				}
			}
			// This switch runs after the first one, but for Pacy types the base type is not HIDE1,
			// so the Pacy text set above is kept.
			switch(chosen.getBaseType()){
			case HIDE1:{
					instructions="You have "+GameHide.getGameTimeSeconds(chosen.getDifficulty())+" seconds to find "+torratiaDB.petName+"! Just drag him out of his hideout..\nQuickly flip through ";
					int emphasisStart=instructions.length();
					instructions+="all your home screens, "+torratiaDB.petName+" can be in any one!\nDon't tap any shortcuts, or you'll loose precious time!";
					instructionsRich = new SpannableString(instructions);
					//enlarge the first word after "flip through"
					int emphasisLength=3;
					instructionsRich.setSpan(new RelativeSizeSpan(1.3f), emphasisStart, emphasisStart+emphasisLength, 0);
					break;
				}
				
			}
			// The splash is started for a result, so the pick is only completed in
			// onActivityResult once the instructions are dismissed.
			if(instructionsRich!=null){
				TorratiaSplashNotification.showNotificationsForResult(this, 
						INSTRUCTIONS_REQUEST_CODE,
						new TorratiaSplashNotification.Params(instructionsRich,TorratiaService.gameDrawableID(chosen)));
			}else if(instructions!=null){
				TorratiaSplashNotification.showNotificationsForResult(this, 
						INSTRUCTIONS_REQUEST_CODE,
						new TorratiaSplashNotification.Params(instructions,TorratiaService.gameDrawableID(chosen)));
			}else{
				this.doneChooseGame();
			}
		}
	}
	
	/**
	 * Result code set in onCreate, so that leaving through Close or Back reports no game.
	 */
	public static final int RESULT_CODE_NONE = -1;
	public static final int RESULT_CODE_GAME = 0;
	
	private static final int INSTRUCTIONS_REQUEST_CODE = 5;
	
	/**
	 * Starts the chooser from a background thread. FLAG_ACTIVITY_NEW_TASK is required because
	 * context may not be an Activity.
	 */
	public static void show(final Context context) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(context, TorratiaGameChooser.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);			
			}
		});
		thread.start();		
	}

	/**
	 * Like show(), but the caller's onActivityResult receives RESULT_CODE_GAME with the game extra
	 * when a level is confirmed.
	 */
	public static void showForResult(final Activity activity, 
											final int requestCode) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(activity, TorratiaGameChooser.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				activity.startActivityForResult(intent, requestCode);			
			}
		});
		thread.start();		
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.game_chooser);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
	    lp.width = ViewGroup.LayoutParams.FILL_PARENT;
	    getWindow().setAttributes(lp);

	    // Set before anything can be picked, so every exit that does not go through createResult
	    // returns RESULT_CODE_NONE.
	    setResult(RESULT_CODE_NONE);
	    
		// onCreate already runs on the UI thread, so runOnUiThread calls load() at once, before
		// onCreate returns.
		runOnUiThread(new Runnable() {
			public void run() {
				load();
			}
		});
	}

	/**
	 * Builds one picker item. owned comes from the service's active check, and the picture comes
	 * from the game's drawable. The title starts from the base type, is replaced for PACY2 and
	 * PACY3, and then gets a difficulty suffix. Difficulty 1 adds nothing, 2 adds " (Harder)", and
	 * 3 or more adds " (Expert)". For example, a HIDE1-based level with difficulty 2 becomes "Hide
	 * and Seek (Harder)". A missing food bowl, toy mouse or toy bone adds a second line only for
	 * BALL2, MOUSE1 and FLINCH1.
	 */
	private InventoryItem getInventoryItem(Game.Type game) {
		//static things
		InventoryItem item = new InventoryItem(null,"",false);
		//dynamic things
		item.owned = TorratiaService.gameIsActive(game, torratiaDB);
		item.bitmap = getBitmap(TorratiaService.gameDrawableID(game));
		
		switch(game.getBaseType()){
	        case BALL1:
	        	item.title="Catch the Ball";
	        	break;
	        case MOUSE1:
	        	item.title="Mouse Dash";
	        	break;
	        case HIDE1:
	        	item.title="Hide and Seek";
	        	break;
	        case FLINCH1:
	        	item.title="Flinch!";
	        	break;
	        case PACY1:
	        	item.title="Where's Pacy?";
	        	break;
	     }
		
			switch(game){
	        case PACY2:
	        	item.title="Where's Pacy and Bally?";
	        	break;
	        case PACY3:
	        	item.title="Where's Pacy, Bally and Mousy?";
	        	break;
	        default:
	        	break;
	     }
			
			if(game.getDifficulty()==2){
				item.title+=" (Harder)";
			}else if(game.getDifficulty()>=3){
				item.title+=" (Expert)";
			}
		switch(game) {
		case BALL2:
			if(!torratiaDB.foodBowl) {
				item.title+="\n Requires a food bowl!"; 
			}
			break;
		case MOUSE1:
			if(!torratiaDB.toyMouse) {
				item.title+="\n Requires a toy mouse!"; 
			}
			break;
		case FLINCH1:
			if(!torratiaDB.toyBone) {
				item.title+="\n Requires a toy bone!"; 
			}
			break;
		}
		return item;
	}
	
	/**
	 * Loads the saved state and fills both rows. torratiaDB.gameLastPick must not be null, because
	 * its base type is read for every game.
	 */
	public void load() {
		torratiaDB = new TorratiaDB(getApplicationContext());
		torratiaDB.loadFromPersistence();

		// Once the play need is full (its stat at 1), the OK button reads "Practice!".
		if(torratiaDB.alertStats[TorratiaDB.Alert.PLAY.ordinal()]>=1) {
			Button btn = (Button)findViewById(R.id.btnOk);
			btn.setText("Practice!");
		}
		
		viewDifficulty = (InventoryView)findViewById(R.id.invDifficulty);

		final Button btnOk = (Button)findViewById(R.id.btnOk);
		
		Game.Type[] games = { 
				Game.Type.PACY1, 
				Game.Type.BALL1, 
				Game.Type.MOUSE1,
				Game.Type.HIDE1,
				Game.Type.FLINCH1,				
		};
		
		// Create a results array of InventoryItem 
		// objects from the list of games:
		final InventoryItem[] items = new InventoryItem[games.length];
		// Index into games of the base game that was last picked. It stays -1 when none matches,
		// which leaves the row's default selection.
		int selectionIndex = - 1;
		
		// Add game items:
		final ArrayList<InventoryItem> gameLevelItemList = new ArrayList<InventoryItem>();
		final ArrayList<Game.Type> gameLevelList = new ArrayList<Game.Type>();
		for (int i = 0;i < games.length;i ++) {
			Game.Type baseGame = games[i];
			items[i] = getInventoryItem(baseGame);
			// The top-row title is cleared. The full titles, with difficulty and requirements,
			// appear on the level items.
			items[i].title = "";
			
			// Both lists are reused for each base game. This works only because toArray copies
			// them into new arrays before the runner captures them, so clearing them for the next
			// game leaves earlier runners intact.
			gameLevelItemList.clear();
			gameLevelList.clear();
			
			// Levels are collected in enum declaration order. That order is both the bottom row's
			// order and the index space that selectionIndex2 and getGame use.
			for (Game.Type game : Game.Type.values()) {
				if (game.getBaseType() == baseGame) {
					gameLevelList.add(game);
					final InventoryItem gameLevelItem = getInventoryItem(game);
					gameLevelItem.onHighlightRunner = new Runnable() {
						@Override
						public void run() {
							// Disables OK while a level the user does not own is highlighted.
							// clickedOk checks owned again.
							btnOk.setClickable(gameLevelItem.owned);
						}
					};
					gameLevelItemList.add(gameLevelItem);
				}
			}
			
			final Game.Type[] gameLevels = gameLevelList.toArray(new Game.Type[gameLevelList.size()]);
			final InventoryItem[] gameLevelItems = gameLevelItemList.toArray(new InventoryItem[gameLevelItemList.size()]);
			// Position of the last picked level within this game's levels, or -1 when the last
			// pick belongs to another game.
			final int selectionIndex2 = gameLevelList.indexOf(torratiaDB.gameLastPick);
			
			// Highlighting a base game replaces the whole bottom-row adapter with this game's
			// levels. If the last pick is among them, it is restored.
			items[i].onHighlightRunner = new Runnable() {
				@Override
				public void run() {
					viewDifficulty.setInventoryItems(
							new GameInventoryAdapter(viewDifficulty, gameLevels, gameLevelItems, true));
					
					if (selectionIndex2 >= 0) {
						viewDifficulty.setSelection(selectionIndex2);
					}
				}
			};
			
			if (torratiaDB.gameLastPick.getBaseType() == baseGame) {
				selectionIndex = i;
			}
		}
		
		viewGame = (InventoryView)findViewById(R.id.invGame);
		viewGame.setInventoryItems(
				new GameInventoryAdapter(viewGame, games, items, false));
		
		if (selectionIndex != - 1) {
			viewGame.setSelection(selectionIndex);
		}
			
		
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickedOk();
			}
		});

		Button btnClose = (Button)findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
	/**
	 * Any result from the instructions splash, including a cancel, completes the pick, as long as
	 * a level was chosen.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==INSTRUCTIONS_REQUEST_CODE && chosen!=null)
			this.doneChooseGame();
	}
	
	/**
	 * Tells the service about the pick, stores the result, and closes the chooser. chosen must
	 * already be set.
	 */
	private void doneChooseGame(){
		TorratiaService.notifyGamePick(TorratiaGameChooser.this, chosen);
		createResult(chosen);
		finish();
	}
	
	/**
	 * The game is sent as its enum ordinal under the GAME extra key, so the receiver must map it
	 * back through Game.Type.values(). Reordering the enum changes what stored results mean.
	 */
	private void createResult(Game.Type game) {
		Intent result = new Intent();
		result.putExtra(TorratiaService.ExtraType.GAME.toString(), game.ordinal());
		setResult(RESULT_CODE_GAME, result);
	}

	/**
	 * Adapter that keeps a game type beside each item at the same position. When showDifficulty is
	 * set, it paints the level number onto each picture.
	 */
	private static class GameInventoryAdapter extends InventoryAdapter {
		private Game.Type[] games;
		private boolean showDifficulty;
        private Paint textPaint;
        private float textSize;

        
		public GameInventoryAdapter(InventoryView invView, Game.Type[] games, InventoryItem[] items, boolean showDifficulty) {
			super(invView, items);
			this.games = games;
			this.showDifficulty = showDifficulty;
			
			textPaint = new Paint();
			textPaint.setColor(Color.BLUE);
	        textPaint.setAntiAlias(true);
	        textPaint.setDither(true);
	        textPaint.setTypeface(Typeface.SANS_SERIF);
	        textPaint.setStyle(Paint.Style.STROKE);
	        textPaint.setStrokeCap(Paint.Cap.ROUND);
	        textPaint.setStrokeWidth(5 * screenDensity);
	        textSize = 48 * screenDensity;
		}
		
		/**
		 * position must be valid for the games array given to the constructor, which is meant to
		 * line up with the items array.
		 */
		public Game.Type getGame(int position) {
			return games[position];
		}
		
		@Override
		protected Bitmap getItemImageSmall(InventoryItem item, int position) {
			// A mutable ARGB_8888 copy is needed because Canvas can only draw into a mutable
			// bitmap, and this also keeps the digit off the bitmap that super returns.
			Bitmap bitmap = super.getItemImageSmall(item, position).copy(Bitmap.Config.ARGB_8888, true);
			if (showDifficulty) {
				int difficulty = games[position].getDifficulty();
				Canvas canvas = new Canvas(bitmap);
				// The small image uses a quarter of the text size. At density 1 that is 12 px text
				// with its baseline at y = 12, drawn from x = 5 (the stroke width).
				textPaint.setTextSize(textSize / 4);
				canvas.drawText("" + difficulty, textPaint.getStrokeWidth(), textSize / 4, textPaint);
			}
			return bitmap;
		}
		
		@Override
		protected Bitmap getItemImageLarge(InventoryItem item, int position) {
			Bitmap bitmap = super.getItemImageLarge(item, position).copy(Bitmap.Config.ARGB_8888, true);
			if (showDifficulty) {
				int difficulty = games[position].getDifficulty();
				Canvas canvas = new Canvas(bitmap);
				textPaint.setTextSize(textSize);
				canvas.drawText("" + difficulty, textPaint.getStrokeWidth(), textSize, textPaint);
			}
			return bitmap;
		}
	}

	
}
