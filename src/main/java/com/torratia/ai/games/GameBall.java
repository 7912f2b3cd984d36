/*
 * Runs a catch game. start places a ball whose size depends on difficulty, and from difficulty 2
 * also places a fixed food bowl that the ball is bound to. A fast enough fling makes the pet chase
 * the ball, and each throw scores once, either for the player who touches the ball first or for
 * the pet whose chase completes. Every handler locks the instance and returns once done is set.
 * After NUM_CATCHES scored throws, finish compares the tallies, shows or rewards the result and
 * calls cleanup, which removes the ball.
 */
package com.torratia.ai.games;

import com.torratia.R;
import com.torratia.TorratiaDB;
import com.torratia.ai.TorratiaAI;
import com.torratia.scene.ITorratiaScene;
import com.torratia.scene.SceneObject;
import com.torratia.scene.objects.SceneBall;
import com.torratia.scene.pet.ScenePet;

public class GameBall extends Game {
	private static final float FLING_MIN_SPEED = 400.0f;// MUST BE A FLOAT for comparison against fling velocity
	private static final int NUM_CATCHES = 5;

	/**
	 * Counts throws scored by either side; totalCatchesYou is the player's share, so the pet's
	 * score is the difference.
	 */
	private int totalCatches = 0;
	private int totalCatchesYou = 0;
	/**
	 * Set by a qualifying fling and cleared by whichever side scores that throw, so no throw is
	 * counted twice.
	 */
	private boolean ballThrown = false;
	private boolean ballOnDown = false;
	private SceneBall toyBall;
	private float screenDensity;

	// Protected constructor enforces creation only through 'create' and Game registry in Type enum
	protected GameBall() {
	}
	@Override
	public void init(ITorratiaScene scene, TorratiaAI ai) {
		super.init(scene, ai);
		screenDensity = scene.sceneGetScreenDensity();
	}
	
	@Override
	public GameBall create() {
		return new GameBall();
	}

	@Override
	public boolean start() {synchronized (this) {
		if (done) return true;
		super.start();
		
		// Bowl of food for difficulty 2 and 3
		if (difficulty >= 2) {
			ai.removeSceneObject(ai.food);
			ai.food = new SceneObject(scene, false, ai.getBitmap(R.drawable.food_bowl, 60));
			ai.food.setPositionInBounds((int) (rand.nextFloat() * (float) (scene.sceneGetWidth() - ai.food.getWidthBuffer()/2)), (int) (rand.nextFloat() * (float) (scene.sceneGetHeight() - ai.food.getHeightBuffer()/2)));
			ai.food.draggable = false; // Just in-game visual
			// Put/move food on java model
			ai.addSceneObject(ai.food, true);
		}
		
		int ballSizeDp = 60;
		// Difficulty 1 gives a 60 dp ball, 2 gives 40 dp, and 3 or above gives 20 dp.
		if (difficulty == 2) ballSizeDp = 40;
		else if (difficulty >= 3) ballSizeDp = 20;
		ai.removeSceneObject(toyBall);
		toyBall = new SceneBall(scene, ai.getBitmap(R.drawable.toy_ball, ballSizeDp));
		toyBall.setPositionInBounds((int) (rand.nextFloat() * (float) (scene.sceneGetWidth() - toyBall.getWidthBuffer()/2)), (int) (rand.nextFloat() * (float) (scene.sceneGetHeight() - toyBall.getHeightBuffer()/2)));
		if (difficulty >= 2) toyBall.mutuallyBound(ai.food);
		// Put/move ball on java model
		ai.addSceneObject(toyBall, true);
		
		// Ensure pet is visible...
		ai.bumpSceneObjectToFront(ai.pet);

		// Get scene to show ball
		scene.sceneInvalidate();

		return true;
	}}
	
	private void finish() {synchronized (this) {
		if (done) return;
		done = true;
		// The player needs a strict majority; with five throws there is no tie, e.g. 3 player
		// catches against 2 is a win.
		if (totalCatchesYou > (totalCatches - totalCatchesYou)) {
			if (ai.torratiaDB.alertStats[TorratiaDB.Alert.PLAY.ordinal()] < 1.0f) {
				// The reward scales with player catches and difficulty: 3 catches at difficulty 2
				// pass 12 and 6.
				ai.notifyAlertDone(TorratiaDB.Alert.PLAY, totalCatchesYou * 2 * difficulty, totalCatchesYou * difficulty, getScoreLine(), null);
			} else {
				ai.notificationShow(new String[]{getScoreLine(),"Well Done!"}, true);
			}
		} else {
			ai.notificationShow(new String[]{getScoreLine(),"You Lost!"}, false);
		}
		cleanup();
	}}

	@Override
	public void cleanup() {synchronized (this) {
		done = true;
		// Only the interaction the AI is currently running removes the ball; otherwise marking
		// done is all that happens.
		if (!ai.interactionIsOn(this)) return;
		// Get rid of (toyball) scene objects and redraw
		ai.removeSceneObject(toyBall);
		ai.placeSceneObjects();
		super.cleanup();
	}}

	@Override
	public void onFling(SceneObject obj, float velocityX, float velocityY) {synchronized (this) {
		if (done || obj != toyBall) return;
		// Compares squared speed with the squared threshold, so no square root is needed; e.g.
		// velocities 300 and 200 give 130000, which is below 160000, so the fling is ignored.
		if (velocityX*velocityX + velocityY*velocityY < FLING_MIN_SPEED * FLING_MIN_SPEED) return;
		ballThrown = true;
		ballOnDown = false;
		synchronized (ai.pet) {
			// The pet does not chase while in STATE_CHASE.
			if (ai.pet.state != ScenePet.STATE_CHASE) {
				Runnable onCompleteRunner = new Runnable() {public void run() {ballCaughtByPet();}};
				// When the chase completes, ballCaughtByPet credits the pet, but only if the
				// player has not already claimed the throw.
				ai.pet.chasePostOnComplete(toyBall, screenDensity * 300, onCompleteRunner);
			}
		}
	}}

	@Override
	public void onScroll(SceneObject obj, int distX, int distY) {synchronized (this) {
		if (done || obj != toyBall) return;
	}}

	@Override
	public void onDown(SceneObject obj, int x, int y) {synchronized (this) {
		if (done) return;
		// A touch on the ball is the player's catch; a touch on any other object goes through
		// ballCaughtByPet.
		if (obj == toyBall) {
			ballPickedUp();
		} else {
			ballCaughtByPet();
		}
	}}
	
	private String getScoreLine() {
		// Pet score comes first, e.g. "<petName> 2:3 You".
		return ai.torratiaDB.petName + " " + (totalCatches-totalCatchesYou) + ":" + totalCatchesYou + " You";
	}
	private void ballPickedUp() {synchronized (this) {
		if (done) return;
		
		// Before the first throw, touching the ball only shows a hint.
		if (!ballThrown && totalCatches==0) {
			ai.notificationShow(new String[]{"Catch it", "before " + ai.torratiaDB.petName + "!"});
		} else {
			if (ballThrown && !ballOnDown) {
				ballOnDown = true;
				ballThrown = false;
				totalCatches++;
				totalCatchesYou++;
				ai.notificationShow(new String[]{getScoreLine()}, false);
				if (totalCatches >= NUM_CATCHES) finish();
			}
		}
	}}

	public void ballCaughtByPet() {synchronized (this) {
		if (done) return;
		
		// ballThrown is cleared here and by the player's catch, so each throw scores at most
		// once. Touches that come before any throw count for nobody.
		if (ballThrown) {
			ballThrown = false;
			totalCatches++;
			if (totalCatches >= NUM_CATCHES) {
				finish();
			} else {
				ai.notificationShow(new String[]{getScoreLine()}, false);
			}
		}
	}}
}
