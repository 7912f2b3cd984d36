/*
 * Places the chew item on the pet's head with offsets for each draw state. It then shifts the item
 * while eating from a bottle or during oral movement, so it bobs between frames.
 */
package com.torratia.scene.pet;

import com.torratia.scene.DrawableDigest;

public class DrawableInfoChew extends DrawableInfoPet {

	public DrawableInfoChew(ScenePet pet, DrawableDigest digest) {
		super(pet, pet.head, 0.31f, 0.363f, digest);

		// Kept so that STRETCH reuses the constructor's default Y fraction.
		float baseFracY = centerFractionY;
		
		// LAY_BACK frames of this image are drawn rotated by DrawableInfoPet.prepDraw.
		setRotateLayBack();
		
		setFractions(ScenePet.DrawState.EAT, 		0.417f, 0.279f);
		setFractions(ScenePet.DrawState.STRETCH, 	0.306f,	baseFracY);
		setFractions(ScenePet.DrawState.DRAG, 		0.404f, 0.311f);
		setFractions(ScenePet.DrawState.PET, 		0.195f, 0.254f);

		setFractions(ScenePet.DrawState.LAY_BACK, 	0.964f, 0.739f);
		setFractions(ScenePet.DrawState.LAY, 		0.419f, 0.184f);
		
		setInvisible(ScenePet.DrawState.MOVE_BACK);
	}
		
	@Override
	public void prepFractions() {
		// The base class reloads the fractions and visibility for the current draw state each
		// frame. So every offset below must come after this call, and offsets never build up
		// across frames.
		super.prepFractions();
		
		// In STATE_EAT without a bottle the chew is hidden. With a bottle, even animateNumSteps
		// nudge it to give a two-frame bob, unless ORAL_MOVE drives the motion.
		if (pet.state == ScenePet.STATE_EAT) {
			if (pet.eatBottle) {
				if (pet.drawState == ScenePet.DrawState.LAY_BACK) {
					centerFractionX += 0.1f;
					centerFractionY += 0.776f;		 
					if (pet.headState != ScenePet.HeadState.ORAL_MOVE && ((pet.animateNumSteps % 2 == 0))) {
						centerFractionY += 0.04f;
					}
				} else {
					centerFractionX -= 0.447f;
					centerFractionY -= 0.089f;
					if (pet.headState != ScenePet.HeadState.ORAL_MOVE && ((pet.animateNumSteps % 2 == 0))) {
						centerFractionX += 0.056f;
						centerFractionY += 0.034f;
					}					
				}
			} else {
				visible = false;
			}
		}
		
		if (pet.headState == ScenePet.HeadState.ORAL_MOVE && ((pet.oralNumSteps % 2 == 0))) {
			if (pet.drawState == ScenePet.DrawState.LAY_BACK) {
				centerFractionY += 0.034f;
			} else {
				centerFractionX -= 0.017f;
				centerFractionY -= 0.01f;
			}
		}
		
		// This check runs last so it overrides the visibility that the base class restored.
		if (pet.drawState == ScenePet.DrawState.PET && pet.animateChoice == 1) {
			visible = false;
		}		
	}
	
}
