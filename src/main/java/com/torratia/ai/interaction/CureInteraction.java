/*
 * Places a cure item at a random spot. Dropping it on the pet hides it and calls getWell.
 * onDBUpdate ends the interaction once the SICK alert stat reaches 1, and cleanup removes the
 * item.
 */
package com.torratia.ai.interaction;

import com.torratia.R;
import com.torratia.TorratiaDB;
import com.torratia.scene.objects.SceneAlertObject;

public class CureInteraction extends SceneInteraction {
	private SceneAlertObject cure;

	@Override
	public boolean start() {
		synchronized(this) {
			if(done) return true;
			
			super.start();
			
			int width = scene.sceneGetWidth();
			int height = scene.sceneGetHeight();
			
			cure = new SceneAlertObject(scene, false, ai.getBitmap(R.drawable.cure, 70));
			// The item is only hidden here; cleanup removes it from the scene later.
			cure.setOnPlacedOn(ai.pet, new Runnable() {
				@Override public void run() {
					if(ai.pet != null) {
						cure.visible = false;
						ai.pet.getWell();
					}
				}
			});
			// This uses the same random placement as the comb, keeping x below width minus half
			// the item width.
			cure.setPositionInBounds((int)(rand.nextFloat() * (width - (cure.getWidthBuffer()/2))), (int)(rand.nextFloat() * (height - cure.getHeightBuffer()/2)));
			
			ai.addSceneObject(cure, true);
			scene.sceneInvalidate();
			
			return true;
		}
	}
	
	@Override
	public void onDBUpdate() {
		synchronized(this) {
			if(done) return;
			
			if(ai.torratiaDB.alertStats[TorratiaDB.Alert.SICK.ordinal()] == 1f)
				cleanup();
		}
	}
	
	@Override
	public void cleanup() {
		synchronized(this) {
			done = true;
			if(!ai.interactionIsOn(this)) return;
			
			ai.removeSceneObject(cure);
			super.cleanup();
		}
	}
}
