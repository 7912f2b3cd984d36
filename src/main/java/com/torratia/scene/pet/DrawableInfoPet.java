/*
 * Holds, for each pet draw state, where a body part sits on its parent and which image it uses,
 * and applies that entry each frame. The constructors fill every state with defaults, and
 * setFractions and setInvisible override single states. prepDraw loads the entry for pet.drawState
 * and lets DrawableInfoRelative place it. It then rotates LAY_BACK frames if setRotateLayBack was
 * called.
 */
package com.torratia.scene.pet;

import com.torratia.scene.DrawableDigest;
import com.torratia.scene.DrawableInfo;
import com.torratia.scene.SceneObject;

import java.util.ArrayList;

public class DrawableInfoPet extends DrawableInfoRelative {
	private static final int INTS_PER_STATE = 3;	// centerFractionX, centerFractionY, digestIndex
	
	/**
	 * Index 0 is always the constructor's digest, and it is the default for states set without
	 * one.
	 */
	private ArrayList<DrawableDigest> digests = new ArrayList<DrawableDigest>();
	private int digestIndex;
	/**
	 * Floats are stored as raw bits via floatToIntBits, so one int array holds both fractions and
	 * the digest index. An index of -1 marks the state as invisible.
	 */
	private int[] stateData = new int[ScenePet.DrawState.values().length * INTS_PER_STATE];
	private boolean rotateLayBack = false;
	protected ScenePet pet;
	
	public DrawableInfoPet(ScenePet pet, DrawableInfo parentInfo, DrawableDigest digest) {
		this(pet, parentInfo, 0.5f, 0.5f, digest);
	}

	public DrawableInfoPet(ScenePet pet, DrawableInfo parentInfo, int drawableID) {
		this(pet, parentInfo, 0.5f, 0.5f, new DrawableDigest(pet.getBitmap(drawableID)));
	}

	public DrawableInfoPet(ScenePet pet, DrawableInfo parentInfo, float defCenterFractionX, float defCenterFractionY, DrawableDigest digest) {
		super(parentInfo, digest, defCenterFractionX, defCenterFractionY);
			
		this.pet = pet;
		
		this.digests.add(digest);
		this.digestIndex = 0;
		for (int i = 0; i < stateData.length; i += INTS_PER_STATE) {
			stateData[i] = Float.floatToIntBits(defCenterFractionX);
			stateData[i+1] = Float.floatToIntBits(defCenterFractionY);
			stateData[i+2] = digestIndex;
		}
	}

	public DrawableInfoPet(ScenePet pet, DrawableInfo parentInfo, float defCenterFractionX, float defCenterFractionY, int drawableID) {
		this(pet, parentInfo, defCenterFractionX, defCenterFractionY, new DrawableDigest(pet.getBitmap(drawableID)));
	}

	public void setRotateLayBack() {
		rotateLayBack = true;
	}
	
	public void setFractions(ScenePet.DrawState drawState, float centerFractionX, float centerFractionY, DrawableDigest digest) {
		int index = drawState.ordinal() * INTS_PER_STATE;
		stateData[index] = Float.floatToIntBits(centerFractionX);
		stateData[index+1] = Float.floatToIntBits(centerFractionY);
		int dIndex;
		if (digest == null) {
			dIndex = 0;						// use the default digest
		} else {
			// indexOf matches by equals, so only an equal digest is reused. Otherwise the digest
			// is appended and its new position recorded.
			dIndex = digests.indexOf(digest);
			if (dIndex < 0) {
				// digest not found in list so add it
				dIndex = digests.size();				
				digests.add(digest);
			}													
		}
		stateData[index+2] = dIndex;		
	}

	public void setInvisible(ScenePet.DrawState drawState) {
		int index = drawState.ordinal() * INTS_PER_STATE;		
		stateData[index+2] = -1;
	}
	
	public void setFractions(ScenePet.DrawState drawState, float centerFractionX, float centerFractionY, int drawableID) {
		setFractions(drawState, centerFractionX, centerFractionY, new DrawableDigest(pet.getBitmap(drawableID)));
	}
	
	public void setFractionsFlippedDrawable(ScenePet.DrawState drawState, float centerFractionX, float centerFractionY) {
		// Swaps the default digest's left and right bitmaps, so this state shows the image
		// mirrored against the facing direction.
		setFractions(drawState, centerFractionX, centerFractionY, new DrawableDigest(digests.get(0).bitmapRight, digests.get(0).bitmapLeft));
	}
	
	public void setFractions(ScenePet.DrawState drawState, float centerFractionX, float centerFractionY) {
		setFractions(drawState, centerFractionX, centerFractionY, null);
	}
		
	protected void prepFractions() {
		int index = pet.drawState.ordinal() * INTS_PER_STATE;
		
		this.centerFractionX = Float.intBitsToFloat(stateData[index]);
		this.centerFractionY = Float.intBitsToFloat(stateData[index+1]);
		
		int nextDigestIndex = stateData[index+2];
		if (digestIndex != nextDigestIndex) {
			// changed digest
			digestIndex = nextDigestIndex;
			if (digestIndex >= 0) {
				digest = digests.get(digestIndex);
			}
		}
		
		if (digestIndex < 0) {
			// invisible
			visible = false;
		} else {
			visible = true;
		}
	}
	
	@Override
	public void prepDraw(SceneObject.FacingDirection facingDirection) {	
		// Must run before the parent placement, which reads centerFraction and digest.
		prepFractions();
		
		super.prepDraw(facingDirection);

		if (rotateLayBack && pet.drawState == ScenePet.DrawState.LAY_BACK) {
			translate.postTranslate(digest.width/2 - digest.height/2, digest.height/2 - digest.height/2);						
			// The pre- calls apply to bitmap points in reverse order. Facing left, the image is
			// rotated 90 degrees and then mirrored. Facing right, it is mirrored, rotated, then
			// shifted by its height and width. Both happen before the existing placement.
			if (facingDirection.isLeft) {
				translate.preConcat(DrawableDigest.MIRROR_RIGHT_MATRIX);
				translate.preRotate(90);	
			} else {
				translate.preTranslate(digest.height, digest.width);
				translate.preRotate(90);
				translate.preConcat(DrawableDigest.MIRROR_RIGHT_MATRIX);							
			}
		}		
	}
}
