/*
 * A two-frame poop sprite that can be flung. When a fling carries it past the screen edge plus a
 * buffer, it tells the pet it was cleaned and ends its own fling.
 */
package com.torratia.scene.objects;

import android.graphics.Bitmap;

import com.torratia.R;
import com.torratia.scene.ITorratiaScene;
import com.torratia.scene.SceneObject;
import com.torratia.scene.pet.ScenePet;

public class ScenePoop extends SceneAnimated {
	private ScenePet pet;

	public ScenePoop(ITorratiaScene scene, ScenePet pet, Bitmap petBitmap) {
		super(scene, false, new Bitmap[] {
			  getBitmap(scene, R.drawable.poop, 40),
			  getBitmap(scene, R.drawable.poop2, 40)});
		this.pet = pet;
		this.flingTimeSec = 5;
	}

	@Override
	protected SceneObject.Bound[] calcBounds(int currDx, int currDy) {
		// The bounds sit a full screen beyond every edge, so the screen edge does not stop a flung
		// poop. For example, on a 1080-wide screen the X range runs from -1080 to 2160.
		synchronized (this) {
			bounds[0].px = -scene.sceneGetWidth();
			bounds[0].boundingObj = null;
			bounds[1].px = - scene.sceneGetHeight();
			bounds[1].boundingObj = null;
			bounds[2].px = 2 * scene.sceneGetWidth();
			bounds[2].boundingObj = null;
			bounds[3].px = 2 * scene.sceneGetHeight();
			bounds[3].boundingObj = null;
			return bounds;
		}
	}

	@Override
	public boolean flingAdvance(float deltaInterpolationSec, int currDx, int currDy) {
		advancePositionInBounds(currDx, currDy);

		boolean isWithinScreen = true;
		if (positionX < - getWidthBuffer() || positionX > scene.sceneGetWidth() + getWidthBuffer() ||
				positionY < - getHeightBuffer() || positionY > scene.sceneGetHeight() + getHeightBuffer()) {
			isWithinScreen = false;
			// The pet is told on the same step that the fling is reported as finished.
			pet.cleaned(this);
		}

		return isWithinScreen;
	}

}
