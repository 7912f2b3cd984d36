/*
 * Represents a carpet or house whose image, scaled width, anchor fractions and clip flag are
 * chosen from its HouseType in the constructor. movePetToHouse moves a pet toward the house's
 * position. For clipping types, clip sets the pet's left clip edge at the house's x so the pet
 * appears to be inside.
 */
package com.torratia.scene.objects;

import android.graphics.Bitmap;

import com.torratia.R;
import com.torratia.TorratiaDB;
import com.torratia.scene.DrawableDigest;
import com.torratia.scene.ITorratiaScene;
import com.torratia.scene.SceneObject;
import com.torratia.scene.pet.ScenePet;

public class SceneHouse extends SceneObject {
	
	private static final float PET_INSIDE_HOUSE_FRACTION_X = 0.4f;
	public TorratiaDB.HouseType type;
	private boolean clip;
	
	public SceneHouse(ITorratiaScene scene, TorratiaDB.HouseType type) {
		super(scene);
		this.type=type;
		// Types without a case keep the transparent drawable, unscaled, with zero fractions and no
		// clipping.
		int drawableID=R.drawable.transparent;
		float yFraction=0f;
		float xFraction=0f;
		int scaleToWidthDp=-1;
		clip=false;
		switch(type) {
		case CARPET:
			drawableID=R.drawable.carpet;
			scaleToWidthDp=95;
			xFraction=0.5f;
			yFraction=0.45f;
			clip=false;
			break;
		case HOUSE_SMALL:
			drawableID=R.drawable.house1;
			scaleToWidthDp=95;
			xFraction=0.33f;
			clip=true;
			break;
		case HOUSE:
			drawableID=R.drawable.house2;
			scaleToWidthDp=115;
			xFraction=0.33f;
			yFraction=0.2f;
			clip=true;
			break;
		case CASTLE:
			drawableID=R.drawable.house3;
			scaleToWidthDp=115;
			xFraction=0.33f;
			yFraction=0.1f;
			clip=true;
			break;
		}
		Bitmap bitmap=null;
		// A width of -1 means the bitmap is loaded at its own size.
		if (scaleToWidthDp>0) bitmap=getBitmap(drawableID, scaleToWidthDp);
		else bitmap=getBitmap(drawableID);
		this.direction=FacingDirection.RIGHT_DOWN;
		this.initDigest(new DrawableDigest(bitmap, true), xFraction, yFraction);
	}
	
	public void movePetToHouse(ScenePet pet, float moveSpeedPxSec, Runnable onCompleteRunner) {
		// Adds (0.5 - 0.4) of the pet's bitmap width, so a 100 px wide pet ends 10 px to the right
		// of the house's x.
		int moveVectorDx= this.positionX-pet.positionX+(int)((0.5f-PET_INSIDE_HOUSE_FRACTION_X)*pet.d.bitmap.getWidth());
		int moveVectorDy= this.positionY-pet.positionY;
		pet.move(STATE_MOVE, moveVectorDx, moveVectorDy, moveSpeedPxSec, onCompleteRunner);
	}
	
	public void clip(ScenePet pet) {
		if (this.clip) {
			// Only house types clip, not the carpet. The edge is measured from the pet's drawn x
			// rather than its logical position.
			pet.clipLeft=this.positionX-pet.d.positionX;
		}
	}

}
