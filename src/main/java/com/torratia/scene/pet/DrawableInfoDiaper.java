/*
 * Draws the diaper anchored to pet.d, choosing between two images that are loaded once in the
 * constructor.
 */
package com.torratia.scene.pet;

import com.torratia.R;
import com.torratia.scene.DrawableDigest;
import com.torratia.scene.SceneObject;

public class DrawableInfoDiaper extends DrawableInfoRelative {
	private ScenePet pet;
	private DrawableDigest digestLayback;
	private DrawableDigest digestSleep;
	
	public DrawableInfoDiaper(ScenePet pet) {
		super(pet.d, null, 0.5f, 0.5f);
		
		this.pet = pet;
		
		this.digestLayback = new DrawableDigest(pet.getBitmap(R.drawable.diaper_layback));
		this.digestSleep = new DrawableDigest(pet.getBitmap(R.drawable.diaper_sleepback1));
	}

	@Override
	public void prepDraw(SceneObject.FacingDirection facingDirection) {		
		// STATE_SLEEP uses the layback image. Every other state uses the sleep image.
		if (pet.state == ScenePet.STATE_SLEEP) {
			digest = digestLayback;
		} else {
			digest = digestSleep;
		}
		
		// The digest is swapped first because the parent placement uses its width, its height and
		// its left or right bitmap.
		super.prepDraw(facingDirection);
	}
}
