/*
 * A chase mini-game: start places a toy mouse near the widget corner and waits for a tap. The
 * first tap on the mouse switches the wallpaper, the mouse and the pet into multi-screen mode. It
 * also sets the pet chasing and launches a background thread that, every 700 ms, sends the mouse
 * to a random point whenever it is idle. A second tap ends the game as a user win, while
 * completion of the pet's chase ends it as a pet win. Both paths go through finish, which sets
 * done, shows the result and passes cleanup to the notification as its follow-up runnable.
 */
package com.torratia.ai.games;

import com.torratia.R;
import com.torratia.TorratiaDB;
import com.torratia.scene.SceneObject;
import com.torratia.wallpaper.TorratiaWallpaper;

/**
 * A tap on the mouse sets it running across all screens while the pet chases it. A second tap wins
 * for the user. If the pet's chase completes first, Torratia wins.
 */
public class GameMouse extends Game {

	/**
	 * Background loop that keeps the mouse moving; null when none runs, and reset to null by
	 * finish, by cleanup and by the loop's own finally block.
	 */
	private Thread thread;
	
	private int width;
	private int height;
	private float screenDensity;
	/**
	 * False until the first tap on the mouse; it decides whether a tap starts the chase or wins
	 * the game.
	 */
	private boolean mouseOn = false;
	private SceneObject toyMouse;
	/**
	 * Set only by the user's second tap, so finish can tell a user win from a pet win.
	 */
	private boolean tapped = false;
		
	protected GameMouse() { }
	
	@Override
	public GameMouse create() {
		return new GameMouse();
	}
	
	@Override
	public boolean start() {
		synchronized (this) {
			if (done) return true;
			
			super.start();
		
			TorratiaWallpaper wallpaper = ((TorratiaWallpaper)scene);
			width = wallpaper.sceneGetWidth();
			height = wallpaper.sceneGetHeight();
			screenDensity = wallpaper.sceneGetScreenDensity();
			
			ai.setSceneObjectFocusable(ai.pet, false);
			// Drops any mouse left from an earlier start before building a new one.
			ai.removeSceneObject(toyMouse);
			toyMouse = new SceneObject(wallpaper, true, ai.getBitmap(R.drawable.toy_mouse, 70));
			toyMouse.draggable = false;
			
			// Places the mouse at the widget's max corner, pulled left by its width buffer so it
			// stays inside bounds.
			toyMouse.setPositionInBounds(ai.torratiaDB.wallpaperWidgetMaxX - toyMouse.getWidthBuffer(), ai.torratiaDB.wallpaperWidgetMaxY);
			ai.addSceneObject(toyMouse, true);
			
			// Raises the pet above the newly added mouse.
			ai.bumpSceneObjectToFront(ai.pet);
			
			ai.notificationShow(new String[]{"Tap mouse to start","Tap again to win!"}, false);
			
			return false;
		}
	}

	/**
	 * Mark done for real.
	 */
	private void finish() {
		synchronized (this) {
			if (done) return;
			done = true;
			setCleanupDelay(20);
			
			// Parks the mouse; since done is already set, the loop will not give it another
			// target.
			toyMouse.changeState(SceneObject.STATE_WAIT);
					
			Runnable postNotificationRunner = new Runnable() { @Override public void run() {
				cleanup();
			}};
			
			// No tap means the pet won. A user win credits the PLAY alert with 7 * difficulty (14
			// at difficulty 2) while its stat is below 1.0; otherwise it shows a plain win
			// message.
			if (!tapped) {
				ai.notificationShow(new String[]{"Torratia won!"}, false, postNotificationRunner);
			}
			else if (ai.torratiaDB.alertStats[TorratiaDB.Alert.PLAY.ordinal()] < 1.0F)
				ai.notifyAlertDone(TorratiaDB.Alert.PLAY, 7 * difficulty, 7 * difficulty, null, postNotificationRunner);
			else
				ai.notificationShow(new String[]{"You won!"}, true, postNotificationRunner);
						
			if (thread != null) {
				thread.interrupt();
				thread = null;
			}
			
			ai.setSceneObjectFocusable(ai.pet, true);
		}
	}
	
	@Override
	public void cleanup() {
		synchronized (this) {
			done = true;
			
			// done is set first, so the loop and taps stop even when this game is no longer the
			// active interaction and nothing is torn down.
			if (!ai.interactionIsOn(this)) return;
			
			if (thread != null) {
				thread.interrupt();
				thread = null;
			}
			
			ai.setSceneObjectFocusable(ai.pet, true);
			TorratiaWallpaper wallpaper = ((TorratiaWallpaper)scene);
			
			ai.removeSceneObject(toyMouse);
			// Returns the pet to the widget's screen and ends its multi-screen mode before
			// all-screen mode is switched off.
			ai.pet.setPositionScreen(ai.torratiaDB.wallpaperWidgetScreenIndex);
		    ai.pet.setMultiScreenModeOff();
			wallpaper.sceneInvalidate();
			wallpaper.setAllScreenMode(false);
			super.cleanup();
		}
	}
		
	@Override
	public void onTap(SceneObject object) {
		synchronized (this) {
			if (done) return;
			if (object != toyMouse) return;
			
			if (!mouseOn)
				startMouse();
			else {
				tapped = true;
				finish();
			}
		}
	}


	private void startMouse() {
		synchronized (this) {
			mouseOn = true;
			((TorratiaWallpaper)scene).setAllScreenMode(true);
			toyMouse.setMultiScreenMode(ai.torratiaDB.wallpaperWidgetScreenIndex, ai.torratiaDB.wallpaperNumScreens);
			ai.pet.setMultiScreenMode(ai.torratiaDB.wallpaperWidgetScreenIndex, ai.torratiaDB.wallpaperNumScreens);
			
			Runnable onMoveCompleteRunner = new Runnable() { @Override public void run() {
				finish();
				return;
			}};
			
			// Chase speed grows by 100 per difficulty level, scaled by density: at difficulty 3
			// and density 2 it is (200 + 200) * 2 = 800. Completion calls finish with tapped still
			// false, so the pet wins.
			ai.pet.chasePostOnComplete(toyMouse, (200 + (difficulty - 1) * 100) * screenDensity, onMoveCompleteRunner);
			
			createThread();
		}
	}
			
			
	private void createThread() {
		if (thread != null && thread.isAlive())
			thread.interrupt();
		
		thread = new Thread() {
	        @Override
	        public void run() {
	        	try { aiLoop(); }
	        	catch (InterruptedException e) { }
	        }
	    };
	    thread.start();
	}
	
	private void aiLoop() throws InterruptedException {
		try {
			while (true) {
				
				if (done) return;
				
				synchronized (this) {
					if (done) return;
					
					// Only an idle mouse gets a new target, so a move in progress is not cut
					// short.
					if (toyMouse.state == SceneObject.STATE_WAIT) {
						
						// The target screen stays 0 unless the screen count is known.
						int targetScreenX = 0;
						if (ai.torratiaDB.isWallpaperNumScreensDefined())
							targetScreenX = rand.nextInt(ai.torratiaDB.wallpaperNumScreens);
						
						// The target is an offset from the current position: the absolute
						// multi-screen x of a random point on the target screen, minus the mouse's
						// own multi-screen x.
						int targetX = SceneObject.getMultiScreenPositionX(targetScreenX, width, (int)(rand.nextFloat() * width)) - toyMouse.getMultiScreenPositionX();
						int targetY = (int)(rand.nextFloat() * height) - toyMouse.positionY;
						
						// The mouse runs faster than the chase base: at difficulty 1 and density
						// 1.5 the speed is 400 * 1.5 = 600.
						toyMouse.move(SceneObject.STATE_MOVE, targetX, targetY, (400 + (difficulty - 1) * 100) * screenDensity);
						
					}
				}
				
				// Sleeps outside the lock so taps and finish can take it; an interrupt ends the
				// loop through InterruptedException.
				Thread.sleep(700);
			}
		}
		finally {
			synchronized (this) {
				thread = null;
			}
		}
	}
}
