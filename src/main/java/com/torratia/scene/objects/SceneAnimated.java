/*
 * Cycles a scene object through animation frames. The constructor builds one digest per bitmap,
 * and invalidate picks a frame before preparing the draw.
 */
package com.torratia.scene.objects;

import android.graphics.Bitmap;

import com.torratia.scene.DrawableDigest;
import com.torratia.scene.ITorratiaScene;
import com.torratia.scene.SceneObject;

public class SceneAnimated extends SceneObject {
	private DrawableDigest[] animateDigests;
	
	public SceneAnimated(ITorratiaScene scene, boolean puppet, Bitmap[] animateBitmaps) {
		super(scene, puppet, animateBitmaps[0]);
		animateDigests = new DrawableDigest[animateBitmaps.length];
		// Frame 0 reuses the digest the superclass built from the first bitmap, so the array must
		// be non-empty.
		animateDigests[0]=d.digest;
		for (int ix=1; ix<animateBitmaps.length; ix++) {
			animateDigests[ix]=new DrawableDigest(animateBitmaps[ix]);
		}
	}

	public void invalidate() {
		synchronized(this) {
			// The frame is the step count modulo the frame count: 3 frames and 7 steps give frame
			// 1.
			d.digest=animateDigests[animateNumSteps%animateDigests.length];
			d.prepDraw(direction);
		}
	}

}
