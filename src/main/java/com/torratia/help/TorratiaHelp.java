/*
 * Shows the current pet's name, level, points and picture, plus a list with one row per level that
 * previews the pet at that level along with any unlock icon. onCreate hides the window, shows a
 * progress dialog and starts loadHelp on a background thread. loadHelp reads the database, renders
 * levelItems and petBitmap, then posts displayHelp to the UI thread, which binds the views,
 * dismisses the dialog and shows the window. The result stays RESULT_CODE_NONE unless the menu
 * button sets RESULT_CODE_MENU before finishing.
 */
package com.torratia.help;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torratia.R;
import com.torratia.TorratiaDB;
import com.torratia.TorratiaService;
import com.torratia.TorratiaUtility;
import com.torratia.ai.games.Game;
import com.torratia.scene.SceneObject;
import com.torratia.scene.pet.ScenePet;

import java.util.ArrayList;

public class TorratiaHelp extends Activity 
{
	/**
	 * RESULT_CODE_MENU is returned only by the menu button; RESULT_CODE_NONE is set in onCreate
	 * and remains for the close button or back.
	 */
	public static final int RESULT_CODE_MENU = 0;
    public static final int RESULT_CODE_NONE = -1;

    // Database
	public TorratiaDB torratiaDB;
	/**
	 * Written by the loader thread and read in displayHelp, which runs only after loadHelp has
	 * finished and posted it.
	 */
	private Bitmap petBitmap;
	private ArrayList<LevelItem> levelItems;
    private ProgressDialog progressDialog;
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start this screen.
	 */
	public static void show(final Context context)
	{
		Thread thread = new Thread(new Runnable() 
		{
			public void run() 
			{
				Intent intent = new Intent(context, TorratiaHelp.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		    	context.startActivity(intent);
			}
		});
		thread.start();
	}

	/**
	 * The caller gets RESULT_CODE_MENU or RESULT_CODE_NONE back through onActivityResult with the
	 * given requestCode.
	 */
	public static void showForResult(final Activity activity, final int requestCode)
	{
		Thread thread = new Thread(new Runnable() 
		{
			public void run() 
			{
				Intent intent = new Intent(activity, TorratiaHelp.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				activity.startActivityForResult(intent, requestCode);
			}
		});
		thread.start();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help);
        // The window stays hidden behind the progress dialog until displayHelp fills it in and
        // calls setVisible(true).
        setVisible(false);
        
        progressDialog = ProgressDialog.show(TorratiaHelp.this, "Please wait...", "Loading Help Information...", true);

	    setResult(RESULT_CODE_NONE);
	    
		Thread thread = new Thread(new Runnable() 
		{
			public void run() 
			{
		    	loadHelp();
			}
		});
		thread.start();
    }

    private void loadHelp()
    {
        // Open Database
        torratiaDB = new TorratiaDB(this);
        torratiaDB.loadFromPersistence();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        float screenDensity = displayMetrics.density;
        
        // Create examplePet
        ScenePet examplePet = new ScenePet(getApplicationContext());
        examplePet.setPositionInBounds(1000,1000);
        examplePet.direction = SceneObject.FacingDirection.LEFT_DOWN;   
        examplePet.changeState(SceneObject.STATE_WAIT);
        
        // Create levelItems list
        levelItems = new ArrayList<LevelItem>();
        // This is a separate DB copy, so preview changes to level, accessories and toys never
        // touch torratiaDB.
        TorratiaDB tmpDB = new TorratiaDB(getApplicationContext());
        tmpDB.loadFromPersistence();
        // Cap and collar are cleared so every level preview shows the pet without accessories.
        tmpDB.collarType = TorratiaDB.CollarType.NONE;
        tmpDB.capType = TorratiaDB.CapType.NONE;
        // One row per LEVEL_POINTS entry, so the row index equals the level; LevelAdapter prints
        // it as the title and displayHelp scrolls to it.
        for (int i = 0; i < TorratiaService.LEVEL_POINTS.length; i++) 
        {
        	tmpDB.level = i;
        	TorratiaService.createPet(examplePet, tmpDB, false, false);
        	examplePet.invalidate();
        	Bitmap bitmap = TorratiaService.capturePetBitmap(examplePet);

        	Bitmap extra = getLevelExtra(tmpDB);
        	if (extra != null)
        		extra = TorratiaUtility.scaleBitmapDownToDimensions(extra, (int)(60 * screenDensity), (int)(60 * screenDensity));
        	        	
			levelItems.add(new LevelItem("", bitmap, extra, TorratiaService.LEVEL_POINTS[i]));
		}
        // Null points make LevelAdapter show this row as "More Levels" with italic text and no
        // images.
        levelItems.add(new LevelItem("Watch for updates to get more levels, items and games!!", null, null, null));

        // Create petBitmap
        tmpDB.loadFromPersistence();
        // tmpDB was reloaded just above, which discards the level, accessory and toy changes, so
        // this picture matches the stored pet.
        TorratiaService.createPet(examplePet, tmpDB, true, false);
        examplePet.invalidate();
        petBitmap = TorratiaService.capturePetBitmap(examplePet);
        
        // View updates must happen on the UI thread, so displayHelp is posted there once all
        // bitmaps are ready.
        runOnUiThread(new Runnable() 
        {
	        public void run()
	        {
		        displayHelp();
	        }
        });
    }

    private void displayHelp()
	{
		TextView txtPetName = (TextView)findViewById(R.id.txtPetName);
		TextView txtLevel = (TextView)findViewById(R.id.txtLevel);
		TextView txtPts = (TextView)findViewById(R.id.txtPoints);
		ImageView imgPet = (ImageView)findViewById(R.id.imgPet);
        
		txtPetName.setText(torratiaDB.petName);
        txtLevel.setText("Level " + torratiaDB.level);
        txtPts.setText(LevelAdapter.pointsToString(torratiaDB.points) + " Points");
        imgPet.setImageBitmap(petBitmap);
        
        ListView lstLevels = (ListView)findViewById(R.id.help_lstLevels);
		LevelAdapter levelAdapter = new LevelAdapter(this, R.id.help_level_txtTitle, levelItems);
		lstLevels.setAdapter(levelAdapter);
		// Scrolls to the row of the current level, since row index equals level.
		lstLevels.setSelection(torratiaDB.level);
        
        Button btnMenu = (Button)findViewById(R.id.btnMenu);
        btnMenu.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View v) 
        	{
        		setResult(RESULT_CODE_MENU);
        		finish();
        	}
        });
        
        Button btnClose = (Button)findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View v) 
        	{
        		finish();
        	}
        });
        
        setVisible(true);
        progressDialog.dismiss();
	}

	public Bitmap getBitmap(int drawableID)
	{
		return BitmapFactory.decodeResource(getApplicationContext().getResources(), drawableID);
	}

	/**
	 * Returns the icon of the first game with difficulty at most 1 that is inactive one level
	 * below but active at this level; failing that, the dollar bonus icon when creditsLevelBonus
	 * is positive; otherwise null.
	 */
	public Bitmap getLevelExtra(TorratiaDB tmpDB)
	{
		// Level 0 has no lower level to compare against, so it never gets an icon.
		if (tmpDB.level == 0) return null;

		Bitmap extra = null;
		
		int origLevel = tmpDB.level;
		// Both toy flags are set true for the gameIsActive checks and stay set on tmpDB, which
		// loadHelp reloads before building petBitmap.
		tmpDB.toyBone = true;
		tmpDB.toyMouse = true;
		for (Game.Type gameType : Game.Type.values())
		{
        	if (gameType.getDifficulty() > 1) continue;
        	// For level 3, a game already active at level 2 is skipped; one that turns active at
        	// level 3 supplies the icon.
        	tmpDB.level = origLevel - 1;
			if (TorratiaService.gameIsActive(gameType, tmpDB)) continue;
			tmpDB.level++;
			if (!TorratiaService.gameIsActive(gameType, tmpDB)) continue;
			extra = getBitmap(TorratiaService.gameDrawableID(gameType));
			break;
		}
		// The loop leaves level at origLevel - 1 or origLevel, so it is restored before the bonus
		// check and before returning to loadHelp.
		tmpDB.level = origLevel;
		
		if (extra == null)
		{
			int bonus = TorratiaService.creditsLevelBonus(origLevel);
			if (bonus > 0)
				extra = getBitmap(R.drawable.dollar_bonus);
		}
		
		return extra;
	}
}
