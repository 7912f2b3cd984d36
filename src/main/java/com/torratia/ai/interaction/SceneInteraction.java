package com.torratia.ai.interaction;

import com.torratia.TorratiaService;
import com.torratia.ai.TorratiaAI;
import com.torratia.scene.ITorratiaScene;
import com.torratia.scene.SceneListener;
import com.torratia.scene.SceneObject;
import com.torratia.scene.pet.DrawableInfoAlert;
import com.torratia.scene.pet.ScenePet;

import java.util.Random;

/**
 * The parent class of any interaction triggered by the AI. Each interaction has a cleanup delay after which keepAlive() shuts it off.
 * All interactions listen to scene events so scene interactions can be local to the interaction.
 */
public class SceneInteraction implements SceneListener {
	/*** private ***/
	private long cleanupTime;

	/*** protected ***/
	protected Random rand = new Random();
	protected ITorratiaScene scene;
	protected TorratiaAI ai;
	protected boolean done = false;

	/**
	 * Must run before start() or any callback, since they all use scene and ai.
	 */
	public void init(ITorratiaScene scene_, TorratiaAI ai_) {
		scene = scene_;
		ai = ai_;
	}
	
	protected void setCleanupDelay(int sec) {
		synchronized(this) {
			// Milliseconds from now, e.g. 600 s gives now + 600000.
			cleanupTime = System.currentTimeMillis() + sec*1000;
		}
	}
	
	public boolean start() {
		synchronized(this) {
			// Default lifetime is 10 minutes; subclasses may shorten it after calling
			// super.start().
			setCleanupDelay(10*60);
			ai.pet.removeOverlay(ScenePet.Overlay.ALERT);
			return true;
		}
	}
	
	public boolean keepAlive() {
		synchronized(this) {
			// cleanupTime is 0 before start(), so keepAlive() on an unstarted interaction ends it
			// at once.
			if(cleanupTime <= System.currentTimeMillis()) {
				cleanup();
				// true means the interaction has just ended.
				return true;
			}
			return false;
		}
	}
	
	public void cleanup() {
		synchronized(this) {
			// done is set even when the AI no longer lists this interaction, so subclass callbacks
			// still stop.
			done = true;
			if(ai.interactionIsOn(this)) {
				ai.interactionOver(this);
				synchronized(ai.pet) {
					// start() removed the alert overlay. It comes back only if the next alert is
					// critical.
					if(TorratiaService.alertIsCritical(ai.torratiaDB.alertNext, ai.torratiaDB))
						ai.pet.putOverlay(ScenePet.Overlay.ALERT, new DrawableInfoAlert(ai.pet, ai.torratiaDB.alertNext), true);
				}
			}
		}
	}
	
	/*** SceneListener ***/
	/**
	 * Default no-op handlers for each input type
	 */
	@Override public void onDown(SceneObject sceneObj, int x, int y) {}
	@Override public void onScroll(SceneObject sceneObj, int dx, int dy) {}
	@Override public void onFling(SceneObject sceneObj, float velX, float velY) {}
	@Override public void onUp(SceneObject sceneObj) {}
	@Override public void onTap(SceneObject sceneObj) {}
	@Override public void onDBUpdate() {}
	
	/*** custom callbacks ***/
	/**
	 * Triggered by the AI to signify that the AI has reached a decision.
	 * @param notif decision notification, or null
	 */
	public void onAIDecision(TorratiaAI.DecisionNotification notif) {}
}
