/*
 * Feeds the pet through the shared ai.food object, which is a bowl when foodBowl is set and a
 * bottle otherwise. Neither choice starts eating directly. With the bowl, releasing the bowl or
 * the pet sets eatTrigger. With the bottle, dropping it on the pet sets eatTrigger. Eating itself
 * begins in onAIDecision when the notification is null and the pet is in STATE_WAIT. The
 * interaction ends at FEED = 1, and cleanup calls placeSceneObjects instead of removing the food.
 */
package com.torratia.ai.interaction;

import com.torratia.R;
import com.torratia.TorratiaDB;
import com.torratia.ai.TorratiaAI;
import com.torratia.scene.SceneObject;
import com.torratia.scene.objects.SceneAlertObject;
import com.torratia.scene.pet.ScenePet;

public class EatInteraction extends SceneInteraction {
	private boolean eatTrigger = false;
	
	@Override
	public boolean start() {
		synchronized(this) {
			if(done) return true;
			
			super.start();
			
			int width = scene.sceneGetWidth();
			int height = scene.sceneGetHeight();
			
			// The previous food object is removed before ai.food is replaced.
			ai.removeSceneObject(ai.food);
			if(ai.torratiaDB.foodBowl) {
				ai.food = new SceneObject(scene, false, ai.getBitmap(R.drawable.food_bowl_full, 60));
			}
			else {
				ai.food = new SceneAlertObject(scene, false, ai.getBitmap(R.drawable.bottle, 35));
				((SceneAlertObject)ai.food).setOnPlacedOn(ai.pet, new Runnable() {
					@Override public void run() {
						if(ai.pet != null) {
							synchronized(ai.pet) {
								ai.food.visible = false;
								ai.pet.changeState(SceneObject.STATE_WAIT);
								scene.sceneInvalidate();
								// For the bottle, dropping it on the pet switches to STATE_WAIT and
								// arms eating directly.
								eatTrigger = true;
							}
						}
					}
				});
			}
			// This places the food in the lower-right quadrant. For example, with a width of 1000
			// and a food width of 100, x falls in [500, 950).
			ai.food.setPositionInBounds(width/2 + (int)(rand.nextFloat() * (width/2 - (ai.food.getWidthBuffer()/2))), height/2 + (int)(rand.nextFloat() * (height/2 - ai.food.getHeightBuffer()/2)));
			ai.addSceneObject(ai.food, true);
			ai.bumpSceneObjectToFront(ai.pet);
			
			scene.sceneInvalidate();
			return true;
		}
	}

	@Override
	public void onScroll(SceneObject sceneObj, int dx, int dy) {
		synchronized(this) {
			if(done) return;
			
			// When the bottle is in use, dragging it never interrupts the pet.
			if(sceneObj == ai.food) {
				if(ai.torratiaDB.foodBowl) {
					synchronized(ai.pet) {
						// Dragging the bowl pulls the pet out of STATE_EAT or STATE_GO_EAT into STATE_WAIT.
						if((ai.pet.state == ScenePet.STATE_EAT) || (ai.pet.state == ScenePet.STATE_GO_EAT)) {
							ai.pet.changeState(SceneObject.STATE_WAIT);
							scene.sceneInvalidate();
						}
					}
				}
			}
		}
	}

	@Override
	public void onUp(SceneObject sceneObj) {
		synchronized(this) {
			if(done) return;
			
			// if 'up' on food or pet, notify pet to change to eat 
			if((sceneObj == ai.food || sceneObj == ai.pet) && ai.torratiaDB.foodBowl)
				eatTrigger = true;
		}
	}
	
	@Override
	public void onDBUpdate() {
		synchronized(this) {
			if(done) return;
			
			if(ai.torratiaDB.alertStats[TorratiaDB.Alert.FEED.ordinal()] == 1f)
				cleanup();
		}
	}

	@Override
	public void cleanup() {
		synchronized(this) {
			done = true;
			if(!ai.interactionIsOn(this)) return;
			
			ai.placeSceneObjects();
			super.cleanup();
		}
	}
	
	@Override
	public void onAIDecision(TorratiaAI.DecisionNotification notif) {
		synchronized(this) {
			// Only a null notification can start eating.
			if(!done && eatTrigger && notif == null) {
					synchronized(ai.pet) {
						if(ai.pet.state == SceneObject.STATE_WAIT) {
							if(ai.torratiaDB.foodBowl) {
								float dx = ai.pet.positionX - ai.food.positionX;
								float dy = ai.pet.positionY - ai.food.positionY;
								float dxdy = (float)Math.sqrt(dx*dx + dy*dy);
								// The bowl must be within twice the pet's horizontal anchor span.
								// For example, buffers of 40+40 allow up to 160 px; beyond that
								// the trigger is cleared and the user must release again.
								if(dxdy >= (ai.pet.ANCHOR_LEFT_BUFFER + ai.pet.ANCHOR_RIGHT_BUFFER)*2) {
									eatTrigger = false;
									return;
								}
							}
							
							// This cuts energy by 60%, so 0.5 becomes 0.2.
							ai.pet.energy -= ai.pet.energy*0.6f;
							// The eating time is a random value from 0 to 6 seconds, raised to at
							// least 1 second.
							float secs = Math.max(1f, rand.nextFloat()*6f);
							if(ai.torratiaDB.foodBowl) {
								float speed = 1.5f * ai.getPetBaseSpeed();
								ai.pet.goEat(ai.food, secs, speed);
							}
							else
								ai.pet.eat(ai.food, true, secs);
						}
					}
			}
		}
	}
}
