/*
 * Runs a callback when this object is released, either on every release or only when it is dropped
 * overlapping a target object. setOnPlaced and setOnPlacedOn store the callback and target under
 * the object's lock. onUp takes the same lock and runs the superclass release handling before it
 * tests placement.
 */
package com.torratia.scene.objects;

import android.graphics.Bitmap;

import com.torratia.scene.ITorratiaScene;
import com.torratia.scene.SceneObject;

public class SceneAlertObject extends SceneObject {

	private Runnable onPlacedRunner;
	private SceneObject placeTarget;
	
	public SceneAlertObject(ITorratiaScene scene, boolean puppet, int drawableID) {
		super(scene, puppet, drawableID);
	}
	public SceneAlertObject(ITorratiaScene scene, boolean puppet, Bitmap bitmap) {
		super(scene, puppet, bitmap);
	}
	public void setOnPlaced(Runnable onPlacedRunner) {
		synchronized(this) {
			this.onPlacedRunner=onPlacedRunner;
			// With no target, onUp runs the callback on every release instead of only on overlap.
			this.placeTarget=null;
		}
	}
	public void setOnPlacedOn(SceneObject placeTarget, Runnable onPlacedRunner) {
		synchronized(this) {
			this.onPlacedRunner=onPlacedRunner;
			this.placeTarget=placeTarget;
		}
	}
	

	public void onUp() {
		synchronized(this) {
			super.onUp();
			if (this.onPlacedRunner!=null) {
				if (placeTarget==null) onPlacedRunner.run();
				if (placeTarget!=null) {
					// Each object's box is its position widened by its anchor buffers; the
					// callback runs when the boxes overlap or touch on both axes. Example: this at
					// x=100 with right buffer 20 and target at x=140 with left buffer 20 give 120
					// >= 120, so the horizontal test passes.
					if (	positionX+ANCHOR_RIGHT_BUFFER >= placeTarget.positionX-placeTarget.ANCHOR_LEFT_BUFFER &&
							positionX-ANCHOR_LEFT_BUFFER <= placeTarget.positionX+placeTarget.ANCHOR_RIGHT_BUFFER &&
							positionY+ANCHOR_BOTTOM_BUFFER >= placeTarget.positionY-placeTarget.ANCHOR_TOP_BUFFER &&
							positionY-ANCHOR_TOP_BUFFER <= placeTarget.positionY+placeTarget.ANCHOR_BOTTOM_BUFFER) onPlacedRunner.run();
				}
			}
		}
	}
}
