/*
 * Shows an icon for a pet alert just above the pet's head, chosen by the alert kind. It hides the
 * icon while the pet is dragged, flung, petted, eating, washed or combed.
 */
package com.torratia.scene.pet;

import android.graphics.Bitmap;

import com.torratia.R;
import com.torratia.TorratiaDB;
import com.torratia.scene.DrawableDigest;
import com.torratia.scene.SceneObject;

public class DrawableInfoAlert extends DrawableInfoRelative {
	private ScenePet pet;
	
	public DrawableInfoAlert(ScenePet pet, TorratiaDB.Alert alert) {
		super(pet.head, null, 0.5f, 0.5f);
		
		this.pet = pet;
		
		int drawableID;
		switch (alert) {
		case LOVE:
			drawableID = R.drawable.icon_love;
			break;
		case FEED:
			drawableID = R.drawable.icon_food;
			break;
		case CLEAN:
			drawableID = R.drawable.icon_clean;
			break;
		case WASH:
			drawableID = R.drawable.icon_wash;
			break;
		case COMB:
			drawableID = R.drawable.icon_comb;
			break;
		case SLEEP:
			drawableID = R.drawable.moon;
			break;
		case SICK:
			drawableID = R.drawable.icon_health;
			break;
		case PACIFIER:
			drawableID = R.drawable.icon_pacifier;
			break;
		case SOCIAL:
			drawableID = R.drawable.icon_social;
			break;
		// Alerts without an icon get a transparent image, so the object still has a bitmap to size
		// and place.
		default:
			drawableID = R.drawable.transparent;
		}
		
		Bitmap bitmap = pet.getBitmap(drawableID, 30);
		digest = new DrawableDigest(bitmap, false);
		centerFractionX = 0.5f;
		// This Y fraction puts the icon's bottom edge at the head's top. With a 100-high head and
		// a 30-high icon the fraction is 1.15, and the parent-relative offset becomes 115 - 15 =
		// 100, the head height.
		centerFractionY = 1.0f + ((float) bitmap.getHeight()) / (2.0f * pet.head.digest.height);
	}

	@Override
	public void prepDraw(SceneObject.FacingDirection facingDirection) {
		// pet states in which the alert icon is hidden
		switch (pet.state) {
		case SceneObject.STATE_DRAG:
		case SceneObject.STATE_FLING:
		case ScenePet.STATE_PET:
		case ScenePet.STATE_EAT:
		case ScenePet.STATE_PET_BACK:
		case ScenePet.STATE_WASH:
		case ScenePet.STATE_COMB:
			visible = false;
			break;
		default:
			visible = true;
		}
			
		// Visibility is set before placement runs, and placement is computed whether or not the
		// icon is shown.
		super.prepDraw(facingDirection);
	}	
}
