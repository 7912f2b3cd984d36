/*
 * Puts the pet to sleep for the night. In baby mode the pet sleeps at once. Otherwise the AI sends
 * the pet to bed, and sleep follows when an IN_BED notification arrives. sleep notifies the
 * service, records the sleep time, and then cleans up.
 */
package com.torratia.ai.interaction;

import com.torratia.TorratiaService;
import com.torratia.ai.TorratiaAI;

public class NightSleepInteraction extends SceneInteraction {
	@Override
	public boolean start() {
		synchronized(this) {
			if(done) return true;
			
			super.start();
			
			if(ai.pet.isBabyMode()) 
				sleep();
			else
				ai.petGoToBed();
			return true;
		}
	}
	
	@Override
	public void onAIDecision(TorratiaAI.DecisionNotification notif) {
		synchronized(this) {
			if(done || notif == null)
				return;
			
			if(notif.type == TorratiaAI.DecisionNotification.Type.IN_BED) { 
				synchronized(ai.pet) {
					// A notification whose stateVersion is stale is ignored.
					if(notif.stateVersion == ai.pet.stateVersion)
						sleep();
				}
			}
		}
	}
	
	private void sleep() {
		synchronized(this) {
			if(done) return;
			
			synchronized(ai.pet) {
				TorratiaService.notifyNightSleep(scene.sceneGetContext(), true);
				ai.torratiaDB.sleepTimeEpoch = System.currentTimeMillis();
				ai.pet.sleep();
			}
			cleanup();
		}
	}
}
