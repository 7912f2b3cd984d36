/*
 * Runs a bath for the pet: it builds a tub from a back sprite and a front sprite, binds the pet
 * inside the tub, and layers the sprites as tub back, then pet, then tub front, with two bubble
 * sprites on top. Releasing the pet over the tub starts the wash animation and sends both bubbles
 * up from the tub's bottom edge. onDBUpdate ends the bath once the WASH alert stat reaches 1, and
 * cleanup then removes every sprite it added. Each handler locks this interaction first and the
 * pet second.
 */
package com.torratia.ai.interaction;

import com.torratia.R;
import com.torratia.TorratiaDB;
import com.torratia.scene.BoundingObjectInfo;
import com.torratia.scene.SceneObject;
import com.torratia.scene.objects.SceneBubble;
import com.torratia.scene.pet.ScenePet;

public class BathInteraction extends SceneInteraction {
	private SceneObject bathtub;
	private SceneObject bathtubBack;
	private SceneBubble[] bubbles;

	@Override
	public boolean start() {
		synchronized(this) {
			if(done) return true;
			
			super.start();
			
			// create bathtub
			bathtub = new SceneObject(scene, false, ai.getBitmap(R.drawable.bathtub, 150));
			bathtub.setPositionInBounds(bathtub.getWidthBuffer()/2, scene.sceneGetWidgetOffsetY()+ai.torratiaDB.wallpaperWidgetMaxY);
			
			// bind pet to bathtub
			synchronized(ai.pet) {
				// Baby mode differs only in the second X bound (0.6 instead of 0.8); the Y bounds
				// are the same.
				if(ai.pet.isBabyMode())
					ai.pet.bound(new BoundingObjectInfo(bathtub, new BoundingObjectInfo.AxisBound[]{new BoundingObjectInfo.AxisBound(BoundingObjectInfo.Axis.X, 0.1f), new BoundingObjectInfo.AxisBound(BoundingObjectInfo.Axis.X, 0.6f), new BoundingObjectInfo.AxisBound(BoundingObjectInfo.Axis.Y, 1f), new BoundingObjectInfo.AxisBound(BoundingObjectInfo.Axis.Y, 0.8f)}));
				else
					ai.pet.bound(new BoundingObjectInfo(bathtub, new BoundingObjectInfo.AxisBound[]{new BoundingObjectInfo.AxisBound(BoundingObjectInfo.Axis.X, 0.1f), new BoundingObjectInfo.AxisBound(BoundingObjectInfo.Axis.X, 0.8f), new BoundingObjectInfo.AxisBound(BoundingObjectInfo.Axis.Y, 1f), new BoundingObjectInfo.AxisBound(BoundingObjectInfo.Axis.Y, 0.8f)}));
			}
			// create bathtub back
			bathtubBack = new SceneObject(scene, false, ai.getBitmap(R.drawable.bathtub_back, 150));
			// The back shares the front's position, so the two sprites overlap into one tub.
			bathtubBack.setPositionInBounds(bathtub.positionX, bathtub.positionY);
			ai.addSceneObject(bathtubBack, false);
			
			// bump pet to front, above the bathtub back
			ai.bumpSceneObjectToFront(ai.pet);
			
			// put bathtub on top of the pet
			ai.addSceneObject(bathtub, false);
			
			// add bubbles
			bubbles = new SceneBubble[2];
			// These two bubbles are created once; every release in the tub reuses them.
			bubbles[0] = new SceneBubble(scene, ai.getBitmap(R.drawable.bubbles1));
			bubbles[1] = new SceneBubble(scene, ai.getBitmap(R.drawable.bubbles2));
			for(SceneObject bubble : bubbles) {
				ai.addSceneObject(bubble, false);
			}
			
			scene.sceneInvalidate();
			return true;
		}
	}
	
	@Override
	public void onUp(SceneObject sceneObj) {
		synchronized(this) {
			if(done) return;
			
			// The drop zone is the tub's anchor box with twice the top buffer, so a pet released
			// just above the tub still counts. For example, with the tub at y=500 and a top buffer
			// of 40, any pet y from 420 to 500 plus the bottom buffer is accepted.
			if(
				sceneObj == ai.pet &&
				ai.pet.positionX >= bathtub.positionX - bathtub.ANCHOR_LEFT_BUFFER &&
				ai.pet.positionX <= bathtub.positionX + bathtub.ANCHOR_RIGHT_BUFFER &&
				ai.pet.positionY >= bathtub.positionY - bathtub.ANCHOR_TOP_BUFFER*2 &&
				ai.pet.positionY <= bathtub.positionY + bathtub.ANCHOR_BOTTOM_BUFFER
				)
			{
				synchronized(ai.pet) {
					// animate is not called again while already in STATE_WASH. Duration is 3 + 2 ×
					// dirt, e.g. 4 at dirt 0.5.
					if(ai.pet.state != ScenePet.STATE_WASH)
						ai.pet.animate(ScenePet.STATE_WASH, 3f+ai.pet.getDirty()*2);
					
					for(SceneBubble bubble : bubbles) {
						synchronized(bubble) {
							// The offset ranges from -0.25 to +0.75 of the tub width. For example,
							// a width of 200 and a random value of 0.5 give dx=50, so the bubble
							// starts 50 px right of the tub's left edge.
							int dx = (int)(bathtub.getWidthBuffer()*(rand.nextFloat() - 0.25f));
							bubble.visible = true;
							bubble.bubble(bathtub.positionX - bathtub.ANCHOR_LEFT_BUFFER + dx, bathtub.positionY + bathtub.ANCHOR_BOTTOM_BUFFER, 0, bathtub.getHeightBuffer()/4, bathtub.getHeightBuffer()/4);
						}
					}
				}
			}
		}
	}

	@Override
	public void onDBUpdate() {
		synchronized(this) {
			if(done) return;
			
			// The check is an exact equality, so cleanup happens only when the stat is exactly
			// full.
			if(ai.torratiaDB.alertStats[TorratiaDB.Alert.WASH.ordinal()] == 1f)
				cleanup();
		}
	}
	
	@Override
	public void cleanup() {
		synchronized(this) {
			done = true;
			// done is set before this check, so later events are ignored even when the interaction
			// is no longer registered.
			if(!ai.interactionIsOn(this)) return;
			
			ai.removeSceneObject(bathtub); bathtub = null;
			ai.removeSceneObject(bathtubBack); bathtubBack = null;
			// bubbles is null before start has created it and after an earlier cleanup.
			if(bubbles != null) {
				for(SceneObject bubble : bubbles) {
					// Each bubble is hidden as well as removed.
					bubble.visible = false;
					ai.removeSceneObject(bubble);
				}
			}
			bubbles = null;
			
			super.cleanup();
		}
	}
}
