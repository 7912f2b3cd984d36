/*
 * Runs a hold-still game. start pauses the AI, seats the pet at the left and places a bone toward
 * the right. Pressing the bone starts a worker thread that, after a grace period, randomly steps
 * the pet through states 0 to 5 until state 5 sends it dashing for the bone. Before the dash, any
 * release, fling or drag beyond the radius counts as a flinch; after it, flinging wins and letting
 * the pet reach the bone counts as "Almost". finish picks the message from dash and flung, stops
 * the thread and unpauses the AI, and cleanup runs once the notification ends.
 */
package com.torratia.ai.games;

import com.torratia.R;
import com.torratia.TorratiaDB;
import com.torratia.scene.SceneClosedException;
import com.torratia.scene.SceneObject;
import com.torratia.scene.pet.ScenePet;

public class GameFlinch extends Game {
	private static final int MAX_FLINCH_BUFFER_DP = 30;
	/**
	 * Relative odds of each target state: with a total of 85, state 0 has 60/85 and each of states
	 * 1 to 5 has 5/85.
	 */
	private static final int[] WEIGHTS    = new int[] {60,     5,     5,     5,     5,     5};
		
	private SceneObject toyBone;
	/**
	 * Squared drag radius in pixels; at density 2 this is 30*30*2*2 = 3600, a 60 px radius.
	 */
	private int maxFlinchBufferPxSquare;
	private int origToyX;
	private int origToyY;
	/**
	 * Set when the pet starts chasing the bone; it ends aiLoop and turns finish from a flinch into
	 * a near-win or a win.
	 */
	private boolean dash = false;
	private boolean flung = false;
	/**
	 * Worker started by startPet; aiLoop clears it on exit, and finish and cleanup interrupt it.
	 */
	private Thread thread;
	
	// Protected constructor enforces creation only through 'create' and Game registry in Type enum
	protected GameFlinch() {
	}
	
	@Override
	public GameFlinch create() {
		return new GameFlinch();
	}

	@Override
	public boolean start() {synchronized (this) {
		if (done) return false;
		super.start();

		int width  = scene.sceneGetWidth();
		int height = scene.sceneGetHeight();
		// Pet and bone are both placed below a band twice the pet's height.
		int topSpace = ai.pet.getHeightBuffer() * 2;

		// Keep it in the maxRad square of screen densities
		maxFlinchBufferPxSquare = (int) (MAX_FLINCH_BUFFER_DP * MAX_FLINCH_BUFFER_DP * scene.sceneGetScreenDensity() * scene.sceneGetScreenDensity()); // Square it

		// The AI stays paused for the whole game and is unpaused in finish and cleanup.
		ai.pause();
		synchronized (ai.pet) {
			setPetState(0);
			// The pet starts one own width in from the left, at a random height below topSpace.
			ai.pet.setPositionInBounds(ai.pet.getWidthBuffer(), (int) (rand.nextFloat() * (float) (height - topSpace)) + topSpace );
			ai.pet.draggable = false;
			ai.pet.runFreeMoves();
			// Get scene to show
			ai.pet.invalidate();
		}
		scene.sceneInvalidate();
		
		// Set bone
		ai.removeSceneObject(toyBone);
		toyBone = new SceneObject(scene, false, ai.getBitmap(R.drawable.toy_bone, 85));
		// Put somewhere on opposite side as pet (just a rough heuristic of at least one longest side away)
		toyBone.setPositionInBounds(Math.min((int) (480 * scene.sceneGetScreenDensity()), width) - toyBone.getWidthBuffer(), (int) (rand.nextFloat() * (float) (height - topSpace)) + topSpace);
		// The starting bone position is the anchor for the drag limit in onScroll.
		origToyX = toyBone.positionX;
		origToyY = toyBone.positionY;
		// Put/move bone on java model
		ai.addSceneObject(toyBone, true);

		// Ensure pet is visible
		ai.bumpSceneObjectToFront(ai.pet);

		ai.notificationShow(new String[]{"Grab the bone", "and stay still!"}, false);
		
		return false;
	}}

	private void finish() {synchronized (this) {
		if (done) return;
		done = true;
		Runnable postNotificationRunner;
		postNotificationRunner = new Runnable() {public void run() {cleanup();}};
		// With no dash yet every ending is a flinch; a dash without a fling means the pet reached
		// the bone; a dash and a fling is a win, rewarded with 10*difficulty for both amounts.
		if (!dash) {
			ai.notificationShow(new String[]{"Flinched!"}, false, postNotificationRunner);
		} else if (!flung) {
			ai.notificationShow(new String[]{"Almost! next time","throw it far away.."}, false, postNotificationRunner);
		} else if (ai.torratiaDB.alertStats[TorratiaDB.Alert.PLAY.ordinal()] < 1.0f) {
			int xpInc = 10*difficulty;
			ai.notifyAlertDone(TorratiaDB.Alert.PLAY, xpInc, xpInc, "", postNotificationRunner);
		} else {
			ai.notificationShow(new String[] {"You won!"}, true, postNotificationRunner);
		}

		if (thread != null) {
			// Interrupting makes the worker's next or current sleep throw, which ends aiLoop.
			thread.interrupt();
			thread = null;
		}

		synchronized (ai.pet) { ai.pet.draggable = true; }
		ai.unpause();

	}}
	@Override
	public void cleanup() {synchronized (this) {
		done = true;
		if (!ai.interactionIsOn(this)) return;
		
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
		ai.removeSceneObject(toyBone);
		synchronized (ai.pet) { ai.pet.draggable = true; }
		ai.unpause();
		
		super.cleanup();
	}}

	@Override
	public void onDown(SceneObject obj, int x, int y) {synchronized (this) {
		if (done) return;
		if (obj == toyBone) {
			startPet();
		}
	}}
	@Override
	public void onUp(SceneObject obj) {synchronized (this) {
		if (done) return;
		if (obj == toyBone) {
			// Releasing the bone ends the game; before the dash this counts as a flinch.
			finish();
		}
	}}
	@Override
	public void onFling(SceneObject obj, float velocityX, float velocityY) {synchronized (this) {
		if (done) return;
		
		if (obj == toyBone) {
			flung = true;
			finish();
		}
	}}
	@Override
	public void onScroll(SceneObject obj, int distX, int distY) {synchronized (this) {
		if (done) return;
		
		if (obj == toyBone) {
			// Fail if dragged beyond the flinch radius from the original point
			int dx = toyBone.positionX + distX - origToyX;
			int dy = toyBone.positionY + distY - origToyY;
			if (!dash && (dx * dx + dy * dy) > maxFlinchBufferPxSquare) { // We've dragged far outside the boundaries!
				try {
					// finish runs later on the scene handler; if the scene has closed, the game is
					// left unfinished here.
					scene.sceneGetHandler().post(new Runnable() {public void run() {finish();}});
				} catch (SceneClosedException e) {
					// Ignore - wallpaper going down
				}
			}
		}
	}}
	public void onCaught() {synchronized (this) {
		if (done) return;
		
		// The pet has reached the bone, so the player's hold is ended before finishing.
		ai.onUp();
		finish();
	}}

	
	private void startPet() {synchronized (this) {
		ai.notificationShow(new String[]{"When Torratia runs", "throw it away!"}, false);
		// A second press replaces any running worker and restarts the 2.5 s grace period.
		if (this.thread != null && this.thread.isAlive()) this.thread.interrupt();
		this.thread = new Thread() {
			public void run() {
				try {
					Thread.sleep(2500); // Give a grace period to release: Must hold for at least this time!
					aiLoop();
				} catch (InterruptedException e) {
					// Ignore
				}
			}
		};
		this.thread.start();
	}}

	// Runs while in thread ONLY
	private void aiLoop() throws InterruptedException {
		try {
			int totalWeight = 0;
			for (int weight : WEIGHTS) {
				totalWeight += weight;
			}
			int msCount = 0;
			int targetState = 0;
			int currState = 0;
			while (!dash && !done) {
				// Determine next action
				targetState = 0;
				// Picks a state by cumulative weight; e.g. choice 62 is past 60 but under 65, so
				// it selects state 1.
				int choice = rand.nextInt(totalWeight);
				int threshold = 0;
				for (int i = 0; i < WEIGHTS.length; i++) {
					threshold += WEIGHTS[i];
					if (choice < threshold) {
						targetState = i;
						break;
					}
				}
				synchronized (this) {
					// No benefit to update state every 100 ms - 500 ms good
					if (msCount % 500 == 0) {
						if (currState < targetState) {
							// Moving up, just do sudden changes
							for (currState++; currState <= targetState; currState++) {
								setPetState(currState);
								Thread.sleep(50); // Changing state gets an interim animation
							}
						} else if (currState > targetState) {
							// Moving down, just do sudden changes
							for (currState--; currState >= targetState; currState--) {
								setPetState(currState);
								Thread.sleep(50); // Changing state gets an interim animation
							}
						}
						if (dash) break;
					}
					// Jitters the bone by -2 to 2 px per axis, since the int cast truncates toward
					// zero. This drift counts toward the onScroll limit.
					toyBone.advancePositionInBounds((int) (6 * (rand.nextFloat() - 0.5f)), (int) (6 * (rand.nextFloat() - 0.5f)));
				}
				Thread.sleep(100);
				msCount += 100;
			}
		} finally {
			// Clears the field under the lock, so later calls see no live worker.
			synchronized (this) { this.thread = null; }
		}
	}

	public void setPetState(int state) {
		synchronized (ai.pet) {
			// States 0 and 1 both sit facing left-down, 2 waits facing left-down, 3 waits facing
			// right-down, 4 moves right-down with one animation step, and 5 starts the dash.
			switch (state) {
			case 0:
				ai.pet.direction = SceneObject.FacingDirection.LEFT_DOWN;
				ai.pet.changeState(ScenePet.STATE_SIT);
				break;
			case 1:
				ai.pet.direction = SceneObject.FacingDirection.LEFT_DOWN;
				ai.pet.changeState(ScenePet.STATE_SIT);
				break;
			case 2:
				ai.pet.direction = SceneObject.FacingDirection.LEFT_DOWN;
				ai.pet.changeState(SceneObject.STATE_WAIT);
				break;
			case 3:
				ai.pet.direction = SceneObject.FacingDirection.RIGHT_DOWN;
				ai.pet.changeState(SceneObject.STATE_WAIT);
				break;
			case 4:
				ai.pet.direction = SceneObject.FacingDirection.RIGHT_DOWN;
				ai.pet.animateNumSteps = 1; // suddenness!
				ai.pet.changeState(SceneObject.STATE_MOVE);
				break;
			case 5:
				// Dash for the bone
				Runnable onCompleteRunner = new Runnable() {public void run() {onCaught();}};
				// Chase speed grows with difficulty; at difficulty 3 and density 2 it is (500 to
				// 600 + 200) * 2, i.e. 1400 to 1600.
				ai.pet.chasePostOnComplete(toyBone, (rand.nextFloat() * 100 + 500 + (difficulty-1) * 100) * scene.sceneGetScreenDensity(), onCompleteRunner);
				dash = true;
				break;
			}
		}
	}
}
