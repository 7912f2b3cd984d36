/*
 * A hide-and-find game: start hides the pacifier at random spots across all wallpaper screens,
 * adding a toy ball from difficulty 2 and a toy mouse from difficulty 3. A clock posted on the
 * scene handler then refreshes the countdown every 200 ms. Each object dropped on the pet is
 * hidden and recorded in placedObjects. When that count equals difficulty, or the clock reaches
 * zero, finish sets done and shows a win or a loss, with cleanup as its follow-up runnable.
 * Cleanup stops the clock, removes the objects and gives the pet its pacifier back.
 */
package com.torratia.ai.games;

import com.torratia.R;
import com.torratia.TorratiaDB;
import com.torratia.scene.SceneClosedException;
import com.torratia.scene.SceneObject;
import com.torratia.scene.objects.SceneAlertObject;
import com.torratia.scene.objects.SceneBall;
import com.torratia.wallpaper.TorratiaWallpaper;
import com.torratia.wallpaper.WallpaperCellArea;

import java.util.HashSet;
import java.util.Set;

public class GamePacy extends Game {
	
	/**
	 * Seconds allowed to find the objects.
	 */
	private static final long HIDE_SECS_BASE = 6;
	
	private long hideSecs;
	private long startTime;

	/**
	 * Whole seconds left, recomputed from startTime on each tick rather than counted down, so late
	 * ticks do not drift.
	 */
	private long clockRemain;
	
	private Runnable runClockRunner;
	
	/**
	 * Objects already dropped on the pet; being a set, a repeated callback for the same object
	 * does not count twice.
	 */
	private Set<SceneObject> placedObjects = new HashSet<SceneObject>();

	private SceneAlertObject pacifier;
	private SceneBall toyBall;
	private SceneAlertObject toyMouse;
	
	protected GamePacy() { }

	@Override
	public GamePacy create() {
		return new GamePacy();
	}	
	
	/**
	 * Returns the same value for every difficulty.
	 */
	public static long getGameTimeSeconds(int difficulty) {
		return HIDE_SECS_BASE;
	}

	@Override
	public boolean start() {
		
		synchronized (this) {
			// A finished game skips setup; true is returned either way.
			if (!done) {
				super.start();
				
				TorratiaWallpaper wallpaper = (TorratiaWallpaper)scene;
				
				hideSecs = getGameTimeSeconds(difficulty);
								
				synchronized (ai.pet) {
					// Takes the pacifier off the pet, under the pet's lock, so it can be hidden
					// elsewhere.
					ai.pet.setMultiScreenMode(-1, ai.torratiaDB.wallpaperNumScreens);
					ai.pet.removePacifier();
					ai.pet.invalidate();
				}
				
				ai.removeSceneObject(pacifier);
				pacifier = new SceneAlertObject(scene, false, R.drawable.pacifier_dropped);
				// Dropping the pacifier onto the pet triggers onPutDone.
				pacifier.setOnPlacedOn(ai.pet, new Runnable() {
					@Override
					public void run() {
						onPutDone(pacifier);
					}
				});
				
				if (difficulty >= 2) {
					ai.removeSceneObject(toyBall);
					toyBall = new SceneBall(scene, ai.getBitmap(R.drawable.toy_ball, 60));
					toyBall.setOnPlacedOn(ai.pet, new Runnable() {
						@Override
						public void run() {
							onPutDone(toyBall);
						}
					});
				}
				
				if (difficulty >= 3) {
					ai.removeSceneObject(toyBall);
					toyMouse = new SceneAlertObject(scene, true, ai.getBitmap(R.drawable.toy_mouse, 70));
					toyMouse.setOnPlacedOn(ai.pet, new Runnable() {
						@Override
						public void run() {
							onPutDone(toyMouse);
						}
					});
				}
				
				
				// Hide the objects behind the screens!
				TorratiaDB torratiaDB = new TorratiaDB(scene.sceneGetContext());
				// Hide spots come from a freshly loaded copy of the stored settings, while screen
				// indexes still come from ai.torratiaDB.
				torratiaDB.loadFromPersistence();
				
				wallpaper.setAllScreenMode(true);
				wallpaper.setWidgetButtonActive(false);
				
				// Null entries are the objects not built at this difficulty. Each remaining object
				// gets its own random hide spot, converted from cell indexes to pixels, and is
				// placed on that spot's screen.
				for (SceneObject object : new SceneObject[]{ pacifier, toyBall, toyMouse }) {
					if (object == null) continue;
					
					WallpaperCellArea hideLocation = randHideLocation(torratiaDB);
					int hideX = wallpaper.cellIndexToX(hideLocation.startIndexX, TorratiaWallpaper.AREA_MAPPING_CELL_GRANULARITY);
					int hideY = wallpaper.cellIndexToY(hideLocation.startIndexY, TorratiaWallpaper.AREA_MAPPING_CELL_GRANULARITY);
									
					object.setMultiScreenMode(ai.torratiaDB.wallpaperWidgetScreenIndex, ai.torratiaDB.wallpaperNumScreens);
					object.setPositionInBounds(hideX, hideY);
					object.setPositionScreen(hideLocation.screenIndex);
					
					ai.addSceneObject(object, true);
				}
				
				wallpaper.sceneInvalidate();
				
				runClockRunner = new Runnable() { @Override public void run() {
					runClock();
				}};
				
				// Must be set before the first tick, since runClock measures elapsed time from it.
				startTime = System.currentTimeMillis();
				// If the scene is closed, the error is ignored and the clock does not start.
				try { wallpaper.sceneGetHandler().post(runClockRunner); } catch (SceneClosedException e) { }
				
				// Adds 100 to the hide time, giving 106 for the 6-second base.
				setCleanupDelay((int)(hideSecs + 100));
				
				return true;
			}
		}
		
		return true;
	}
	
	/**
	 * Mark done for real.
	 */
	private void finish() {
		synchronized (this) {
			if (done) return;
			
			done = true;
					
			Runnable postNotificationRunner = new Runnable() { @Override public void run() {
				cleanup();
			}};
						
			// A win needs the placed count to equal difficulty. It credits the PLAY alert with 3 *
			// difficulty (6 at difficulty 2) while its stat is below 1.0; otherwise it shows a
			// plain win message.
			if (placedObjects.size() == difficulty) {
				if (ai.torratiaDB.alertStats[TorratiaDB.Alert.PLAY.ordinal()] < 1.0F)
					ai.notifyAlertDone(TorratiaDB.Alert.PLAY, 3 * difficulty, 3 * difficulty, null, postNotificationRunner);
				else
					ai.notificationShow(new String[]{"Well Done!"}, true, postNotificationRunner);
			}
			else
				ai.notificationShow(new String[]{"You Lost!"}, false, postNotificationRunner);
						
			((TorratiaWallpaper)scene).setWidgetButtonActive(true);
		}
	}
	
	@Override
	public void cleanup() {
		
		synchronized (this) {
			done = true;
			
			// done is set first, so ticks and drops stop even when this game is no longer the
			// active interaction and nothing is torn down.
			if (!ai.interactionIsOn(this)) return;
			
			TorratiaWallpaper wallpaper = ((TorratiaWallpaper)scene);
			// Removes any pending tick so the clock stops reposting itself.
			try { wallpaper.sceneGetHandler().removeCallbacks(runClockRunner); } catch (SceneClosedException e) { }
			wallpaper.sceneInvalidate();
			wallpaper.setAllScreenMode(false);
			wallpaper.setWidgetButtonActive(true);
						
			ai.removeSceneObject(pacifier);
			pacifier = null;
			
			ai.removeSceneObject(toyBall);
			toyBall = null;
			
			ai.removeSceneObject(toyMouse);
			toyMouse = null;
			
			synchronized (ai.pet) {
				ai.pet.setMultiScreenModeOff();
				// The pet gets its pacifier back whether or not it was found.
				ai.pet.putPacifier(true);
			}
			
			wallpaper.refreshPet();
			super.cleanup();
		}
	}

	
	public void runClock() {
		synchronized (this) {
			if (done) return;
			
			TorratiaWallpaper wallpaper = (TorratiaWallpaper)scene;
						
			// Integer division truncates: with 6 seconds and 2,500 ms elapsed, 6 - 2 = 4 is shown;
			// at 6,000 ms the value hits 0 and finish runs.
			clockRemain = hideSecs - (System.currentTimeMillis() - startTime) / 1000;
			
			if (clockRemain <= 0)
				finish();
			else {
				ai.notificationShow(new String[]{"Find Pacy", clockRemain + ""}, false, null);
				
				// Reposting every 200 ms keeps the shown number within a fifth of a second of each
				// change.
				try { wallpaper.sceneGetHandler().postDelayed(runClockRunner, 200); } catch (SceneClosedException e) { }
			}
		}
	}
	
	
	/**
	 * Label used in the "Done" message; any other object gets an empty name.
	 */
	private String getObjectName(SceneObject object) {
		return (object == pacifier) ? "Pacy"
			: ((object == toyBall) ? "Bally"
			: ((object == toyMouse) ? "Mousy"
			: ""));
	}
	
	private void onPutDone(SceneObject object) {
		
		synchronized (this) {
			if (done) return;
			
			// Hides the dropped object; it stays in the scene until cleanup removes it.
			object.visible = false;
			
			if (object == pacifier) {
				synchronized (ai.pet) {
					// The pacifier also reappears on the pet itself.
					ai.pet.putPacifier(true);
					ai.pet.invalidate();
				}
			}
			
			scene.sceneInvalidate();
			
			onDoneObject(object);
		}
	}
	
	private void onDoneObject(SceneObject object) {
		synchronized (this) {
			placedObjects.add(object);
			
			// Reaching difficulty ends the game; otherwise a message names the found object, such
			// as "Done Bally".
			if (placedObjects.size() == difficulty)
				finish();
			else
				ai.notificationShow(new String[]{"Done " + getObjectName(object)}, true);
		}
	}
}
