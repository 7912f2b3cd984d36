/*
 * Lets the user rename the pet using the configure layout, with the gender label hidden and a
 * fixed picture of the pet shown for the stored gender. On OK, the trimmed name is checked by the
 * service, and an error is shown as a toast. A valid name is saved and followed by a refresh
 * notification.
 */
package com.torratia.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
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

public class TorratiaRename extends TorratiaActivity {

	public static void show(final Context context) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(context, TorratiaRename.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);			
			}
		});
		thread.start();		
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.configure);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
	    lp.width = ViewGroup.LayoutParams.FILL_PARENT;
	    lp.height = ViewGroup.LayoutParams.FILL_PARENT;
	    getWindow().setAttributes(lp);

	    EditText edtName = (EditText)findViewById(R.id.edtName);
	    // Prepares the name field using the configure screen's helper.
	    TorratiaConfigure.petNameSetEditText(edtName);
		
	    findViewById(R.id.txtGender).setVisibility(View.INVISIBLE);
	    
		runOnUiThread(new Runnable() {
			public void run() {
				load();
			}
		});
	}

	public void load() {
		InventoryView viewGender = (InventoryView)findViewById(R.id.invGender);
			
		ScenePet scPet = new ScenePet(getApplicationContext());
		// The preview pet faces right-down and uses the stored gender. The row holds this single
		// item, so it only displays the pet.
		scPet.direction = SceneObject.FacingDirection.RIGHT_DOWN;			
		TorratiaDB torratiaDB = new TorratiaDB(this);
		torratiaDB.loadFromPersistence();
		scPet.setIsMale(torratiaDB.isMale);
		scPet.invalidate();		
		InventoryItem item = TorratiaConfigure.getPetInventoryItem(scPet);
		viewGender.setInventoryItems(new InventoryItem[] { item });
		
		Button btnOk = (Button)findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickedOk();
			}
		});
	}
	
	protected void clickedOk() {
		EditText edtName = (EditText)findViewById(R.id.edtName);
		String name = edtName.getText().toString().trim();
		// A null message means the name passed validation.
		String errorMessage = TorratiaService.petNameValidate(name);
		if(errorMessage != null) {
			Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
		} else {
			// Reloads the stored state before the write, so only petName changes and every other
			// field is saved back as it was loaded.
			TorratiaDB torratiaDB = new TorratiaDB(this);
			torratiaDB.loadFromPersistence();
			torratiaDB.petName = name;
			torratiaDB.persist();

			setResult(RESULT_OK);
			
			// Asks the service to refresh after the new name has been saved.
			TorratiaService.notify(this, TorratiaService.NotificationType.REFRESH);
			this.finish();
		}
	}

}
