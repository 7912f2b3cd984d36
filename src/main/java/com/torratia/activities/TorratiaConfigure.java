/*
 * Configuration screen where the user picks a pet name and gender. onCreate sets the layout,
 * stretches the window to full screen, limits the name field, and runs load. load renders the pet
 * twice into a two-item gender picker and wires the OK button. clickedOk either runs a debug
 * action triggered by a name prefix, or validates the name and rebuilds the stored state from
 * empty while keeping only the old wallpaper geometry. It then returns RESULT_OK to the caller.
 */
package com.torratia.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.torratia.R;
import com.torratia.TorratiaDB;
import com.torratia.TorratiaService;
import com.torratia.scene.SceneObject;
import com.torratia.scene.pet.ScenePet;
import com.torratia.ui.InventoryItem;
import com.torratia.ui.InventoryView;
import com.torratia.ui.TorratiaSplashNotification;

public class TorratiaConfigure extends TorratiaActivity
{
	private InventoryView viewGender;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configure);
        
        // Forces the window to match the parent in both width and height.
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.width = WindowManager.LayoutParams.MATCH_PARENT;
        attrs.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(attrs);
        
        EditText editName = (EditText)findViewById(R.id.edtName);
        petNameSetEditText(editName);
        
        
		// Because onCreate runs on the UI thread, runOnUiThread calls load immediately rather than
		// queuing it.
		runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				load();
			}
		});    }
	
	public static void petNameSetEditText(EditText editName)
	{
        InputFilter[] filters = new InputFilter[1];
        // Static so that the same 19-character cap can be applied to any EditText. Longer input is
        // cut off while typing.
        filters[0] = new InputFilter.LengthFilter(19);
        editName.setFilters(filters);
	}
    
	public static InventoryItem getPetInventoryItem(ScenePet pet)
	{
		Bitmap bitmapTorratia = TorratiaService.capturePetBitmap(pet);
        
        // The label depends on gender: a male pet is labelled Torratia and any other pet Smoochet.
        return new InventoryItem(bitmapTorratia,
				pet.getIsMale() ? "Torratia" : "Smoochet", true);
	}
	
	public void load()
    {
    	viewGender = (InventoryView)findViewById(R.id.invGender);
    	ScenePet pet = new ScenePet(getApplicationContext());
    	// A single ScenePet is captured twice. The first capture uses its state as constructed and
    	// becomes position 0. The second comes after setIsMale(false). invalidate follows each
    	// change so that each capture reflects it.
    	pet.direction = SceneObject.FacingDirection.RIGHT_DOWN;
    	pet.invalidate();
    	InventoryItem itemMale = getPetInventoryItem(pet);
    	pet.setIsMale(false);
    	pet.invalidate();
    	InventoryItem itemFemale = getPetInventoryItem(pet);
    	
    	viewGender.setInventoryItems(new InventoryItem[] { itemMale, itemFemale });
    	
        Button btnOk = (Button)findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clickedOk();
			}
		});
    }
    
	protected void clickedOk()
	{
        EditText editName = (EditText)findViewById(R.id.edtName);
        String petName = editName.getText().toString().trim();
        
        // A name made of this prefix plus more characters passes the rest to notifyDebug as an
        // integer. For example, the prefix followed by 3 passes 3. No state is saved and the
        // screen closes.
        if (petName.startsWith("addqd") &&
        		petName.length() > "addqd".length())
        {
        		TorratiaService.notifyDebug(getApplicationContext(), 
        				Integer.parseInt(petName.substring("addqd".length())));
        		
           		finish();
        }
        else if (petName.startsWith("ttlyyd11"))
        {
        		TorratiaDB torratiaDB = new TorratiaDB(this.getApplicationContext());
        		torratiaDB.loadFromPersistence();
        		String dumpText = torratiaDB.getDump("wallpaper");
        		TorratiaSplashNotification.Params params = new TorratiaSplashNotification.Params(dumpText, R.drawable.transparent);
        		TorratiaSplashNotification.showNotifications(this.getApplicationContext(), params);
        		finish();
        }
        else if (petName.startsWith("bbqgda11"))
        {
        		TorratiaDB torratiaDB = new TorratiaDB(this.getApplicationContext());
        		torratiaDB.loadFromPersistence();
        		String dumpText = torratiaDB.getDump(null);
        		TorratiaSplashNotification.Params params = new TorratiaSplashNotification.Params(dumpText, R.drawable.transparent);
        		TorratiaSplashNotification.showNotifications(this.getApplicationContext(), params);
        		finish();
        }
        else
        {
            // A null result means the name is accepted. Otherwise the message is shown as a toast
            // and the screen stays open for another try.
            String errorMsg = TorratiaService.petNameValidate(petName);
            if (errorMsg != null)
            	Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
            else
            {
        		// Loaded before the reset so the original wallpaper info can be copied.
        		TorratiaDB torratiaDB = new TorratiaDB(this);
        		torratiaDB.loadFromPersistence();

            	// A second DB object is cleared and then reloaded from the emptied storage. The
            	// wallpaper geometry is then copied across from the first object, so reconfiguring
            	// resets everything except the wallpaper layout.
            	TorratiaDB dbCopy = new TorratiaDB(this);
            	dbCopy.clearPersistence();
            	dbCopy.loadFromPersistence();
            		
            	dbCopy.wallpaperWidgetScreenIndex = torratiaDB.wallpaperWidgetScreenIndex;
            	dbCopy.wallpaperWidgetMinX = torratiaDB.wallpaperWidgetMinX;
            	dbCopy.wallpaperWidgetMaxX = torratiaDB.wallpaperWidgetMaxX;
            	dbCopy.wallpaperWidgetMinY = torratiaDB.wallpaperWidgetMinY;
            	dbCopy.wallpaperWidgetMaxY = torratiaDB.wallpaperWidgetMaxY;

            	dbCopy.wallpaperFullAreas = torratiaDB.wallpaperFullAreas;
            	dbCopy.wallpaperNumScreens = torratiaDB.wallpaperNumScreens;
            	
            	dbCopy.wallpaperWidth = torratiaDB.wallpaperWidth;
            	dbCopy.wallpaperHeight = torratiaDB.wallpaperHeight;

            	dbCopy.petName = petName;
            	// Position 0 is the first item built in load, so selecting it stores the pet as
            	// male.
            	dbCopy.isMale = viewGender.getInventoryAdapter().getPosition() == 0;
            	
            	// The state is persisted before the result is set and the service is notified, so
            	// anything reacting to the finish sees the new data.
            	dbCopy.persist();

        		// RESULT_OK is non-zero, which lets TorratiaAppLaunch go on to launch; backing out
        		// returns 0 and ends it.
        		setResult(RESULT_OK);
        		TorratiaService.notify(this, TorratiaService.NotificationType.CONFIGURE_DONE);
           		finish();
            }
        }
	}
}
