/*
 * Carries a pet's position as fractions of the scene size, its state, its facing direction and
 * four clip insets between components as Intent extras. It has three factories: one reads a
 * Bundle, one takes a position alone, and one copies a live ScenePet. fillIntent writes the
 * matching extras. The direction travels as its enum ordinal and is rebuilt by indexing values(),
 * so FacingDirection must keep the same order on both sides. The clip array is written only when
 * some inset is nonzero, and reading leaves absent insets at 0, so a zero clip still round-trips.
 */
package com.torratia.alpha;

import android.content.Intent;
import android.os.Bundle;

import com.torratia.scene.SceneObject;
import com.torratia.scene.pet.ScenePet;

public class PetStateMessage {
	/**
	 * Each key is the class's simple name plus a suffix, such as "PetStateMessage_STATE", so these
	 * extras stay apart from other extras in the same Intent.
	 */
	private static final String EXTRA_POSITION_FRACTIONX = PetStateMessage.class.getSimpleName()+"_POSITION_FRACTIONX";
	private static final String EXTRA_POSITION_FRACTIONY = PetStateMessage.class.getSimpleName()+"_POSITION_FRACTIONY";
	private static final String EXTRA_DIRECTION = PetStateMessage.class.getSimpleName()+"_DIRECTION";
	private static final String EXTRA_CLIP= PetStateMessage.class.getSimpleName()+"_CLIP";
	private static final String EXTRA_STATE  = PetStateMessage.class.getSimpleName()+"_STATE";
	
	public float positionFractionX;
	public float positionFractionY;
	public SceneObject.FacingDirection direction;
	public int state;
	public int clipLeft = 0;
	public int clipTop = 0;
	public int clipRight = 0;
	public int clipBottom = 0;
	
	/**
	 * Private, so instances come only from the create factories.
	 */
	private PetStateMessage() {}
	
	public static PetStateMessage create(Bundle extras) {
        PetStateMessage result = null;
        // The state key alone decides whether a message exists; without it the method returns
        // null. Other missing keys fall back to the Bundle defaults of 0.0f or 0.
        if (extras != null &&
        	extras.containsKey(PetStateMessage.EXTRA_STATE)) {
        	result = new PetStateMessage();
        
	        result.positionFractionX = extras.getFloat(PetStateMessage.EXTRA_POSITION_FRACTIONX);
	        result.positionFractionY = extras.getFloat(PetStateMessage.EXTRA_POSITION_FRACTIONY);
	        result.state = extras.getInt(PetStateMessage.EXTRA_STATE);
	        // Rebuilds the enum from the ordinal written by fillIntent; a missing key reads as 0,
	        // the first constant.
	        result.direction = SceneObject.FacingDirection.values()[extras.getInt(PetStateMessage.EXTRA_DIRECTION)];
	        if (extras.containsKey(PetStateMessage.EXTRA_CLIP)) {
		        // The array order is left, top, right, bottom, the same order fillIntent writes.
		        int[] clip = extras.getIntArray(PetStateMessage.EXTRA_CLIP);
		        result.clipLeft = clip[0];
		        result.clipTop = clip[1];
		        result.clipRight = clip[2];
		        result.clipBottom = clip[3];
	        }
        }
        return result;
	}
	
	public static PetStateMessage create(float postionFractionX, float positionFractionY) {
		PetStateMessage result = new PetStateMessage();
		result.positionFractionX = postionFractionX;
		result.positionFractionY = positionFractionY;
		// A position-only message uses STATE_WAIT facing RIGHT_DOWN with no clip. TorratiaAlpha gives
		// STATE_WAIT full energy.
		result.state = SceneObject.STATE_WAIT;
		result.direction = SceneObject.FacingDirection.RIGHT_DOWN;
		return result;
	}

	/**
	 * Takes the state, direction and clip from the pet but the position from the caller, who
	 * supplies fractions already scaled to the scene.
	 */
	public static PetStateMessage create(ScenePet pet, float postionFractionX, float positionFractionY) {
		PetStateMessage result = new PetStateMessage();
		result.positionFractionX = postionFractionX;
		result.positionFractionY = positionFractionY;
		result.state = pet.state;
		result.direction = pet.direction;
		result.clipLeft = pet.clipLeft;
		result.clipTop = pet.clipTop;
		result.clipRight = pet.clipRight;
		result.clipBottom = pet.clipBottom;
		return result;
	}
	
	public void fillIntent(Intent intent) {
        intent.putExtra(PetStateMessage.EXTRA_POSITION_FRACTIONX, this.positionFractionX);
        intent.putExtra(PetStateMessage.EXTRA_POSITION_FRACTIONY, this.positionFractionY);
        intent.putExtra(PetStateMessage.EXTRA_STATE, this.state);
        intent.putExtra(PetStateMessage.EXTRA_DIRECTION, this.direction.ordinal());
        // Skipping the array for an all-zero clip is safe because create(Bundle) defaults each
        // inset to 0.
        if (clipLeft != 0 ||
        	clipTop != 0 ||
        	clipRight != 0 ||
        	clipBottom != 0) {
        	intent.putExtra(PetStateMessage.EXTRA_CLIP, new int[]{clipLeft, clipTop, clipRight, clipBottom});
        }
	}
}
