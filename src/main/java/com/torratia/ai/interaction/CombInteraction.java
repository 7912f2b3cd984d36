/*
 * Places a comb at a random spot. Dragging the comb within about 30 density-scaled pixels of the
 * pet starts combing, unless the pet is already combing. onDBUpdate ends the interaction once the
 * COMB alert stat reaches 1.
 */
package com.torratia.ai.interaction;

import com.torratia.R;
import com.torratia.TorratiaDB;
import com.torratia.scene.SceneObject;
import com.torratia.scene.pet.ScenePet;

public class CombInteraction extends SceneInteraction {
	private SceneObject comb;
	private int DIST_TO_COMB;
	
	@Override
	public boolean start() {
		synchronized(this) {
			if(done) return true;
				
			super.start();
			
			int width = scene.sceneGetWidth();
			int height = scene.sceneGetHeight();
			// For example, a density of 2 gives 60 px. The value is compared against the squared
			// distance, so no square root is needed.
			DIST_TO_COMB = (int)(scene.sceneGetScreenDensity() * 30f);
			
			comb = new SceneObject(scene, false, ai.getBitmap(R.drawable.comb, 90));
			// x = r × (width − half the comb width), so x falls in [0, width − w/2); y is worked
			// out the same way from the height.
			comb.setPositionInBounds((int)(rand.nextFloat() * (width - (comb.getWidthBuffer()/2))), (int)(rand.nextFloat() * (height - comb.getHeightBuffer()/2)));
			
			ai.addSceneObject(comb, true);
			scene.sceneInvalidate();
			return true;
		}
	}

	@Override
	public void onScroll(SceneObject sceneObj, int dx, int dy) {
		synchronized(this) {
			if(done) return;
			
			if(sceneObj == comb) {
				synchronized(ai.pet) {
					// Repeated scroll events do not call comb() again while the pet is already
					// combing.
					if(ai.pet.state != ScenePet.STATE_COMB) {
						int distToPetSq = (comb.positionX - ai.pet.positionX)*(comb.positionX - ai.pet.positionX) + (comb.positionY - ai.pet.positionY)*(comb.positionY - ai.pet.positionY);
						if(distToPetSq <= DIST_TO_COMB*DIST_TO_COMB)
							ai.pet.comb();
					}
				}
			}
		}
	}

	@Override
	public void onDBUpdate() {
		synchronized(this) {
			if(done) return;
			
			if(ai.torratiaDB.alertStats[TorratiaDB.Alert.COMB.ordinal()] == 1f)
				cleanup();
		}
	}

	@Override
	public void cleanup() {
		synchronized(this) {
			done = true;
			if(!ai.interactionIsOn(this)) return;
			
			ai.removeSceneObject(comb);
			super.cleanup();
		}
	}
}
