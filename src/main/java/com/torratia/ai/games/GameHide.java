package com.torratia.ai.games;

import com.torratia.TorratiaDB;
import com.torratia.scene.SceneClosedException;
import com.torratia.scene.SceneObject;
import com.torratia.scene.pet.ScenePet;
import com.torratia.wallpaper.TorratiaWallpaper;
import com.torratia.wallpaper.WallpaperCellArea;

/**
 * The pet hides in a random cell on any screen, and touching it before the clock runs out wins.
 */
public class GameHide extends Game {
	private static final long HIDE_SECS_BASE = 5;

	private long startTime;
	private long clockRemain;
	private Runnable runClockRunner;

	// Protected constructor enforces creation only through 'create' and Game registry in Type enum
	protected GameHide() {
	}
	
	@Override
	public GameHide create() {
		return new GameHide();
	}

	/**
	 * 5, 4 and 3 seconds for difficulty 1, 2 and 3.
	 */
	public static long getGameTimeSeconds(int difficulty) {
		return HIDE_SECS_BASE - (difficulty-1);
	}

	@Override
	public boolean start() {synchronized (this) {
		if (done) return true;
		super.start();
		// Set scene object hidden
		TorratiaWallpaper torratiaWallpaper = (TorratiaWallpaper) scene;
		// A separate TorratiaDB loaded from persistence supplies the wallpaper areas for the hiding
		// place.
		TorratiaDB torratiaDB = new TorratiaDB(torratiaWallpaper.sceneGetContext());
		torratiaDB.loadFromPersistence();
		WallpaperCellArea hideLoc = randHideLocation(torratiaDB);
		int hidex = torratiaWallpaper.cellIndexToX(hideLoc.startIndexX, TorratiaWallpaper.AREA_MAPPING_CELL_GRANULARITY);
		// The same factor 2 as in randHideLocation converts the chosen cell to pixels.
		int hidey = torratiaWallpaper.cellIndexToY(hideLoc.startIndexY, TorratiaWallpaper.AREA_MAPPING_CELL_GRANULARITY);
		
		synchronized (ai.pet) {
			torratiaWallpaper.setAllScreenMode(true);
			torratiaWallpaper.setWidgetButtonActive(false);
			ai.pet.setMultiScreenMode(ai.torratiaDB.wallpaperWidgetScreenIndex, ai.torratiaDB.wallpaperNumScreens); // Just need to set multi-screen mode internals...
			ai.pet.setPositionInBounds(hidex, hidey);
			ai.pet.setPositionScreen(hideLoc.screenIndex);
			ai.pet.changeState(ScenePet.STATE_HIDE);
		}
		torratiaWallpaper.sceneInvalidate();
		
		//Set clock running
		runClockRunner = new Runnable() {public void run() {runClock();}};
		startTime = System.currentTimeMillis();
		try {
			torratiaWallpaper.sceneGetHandler().post(runClockRunner);
		} catch (SceneClosedException e) {
			//Ignore
		}
		
		//Leave alive a while after finish, for the game to complete its animations
		setCleanupDelay((int) (GameHide.getGameTimeSeconds(difficulty) + 100));

		return true;
	}}

	private void finish() {synchronized (this) {
		if (done) return;
		done = true;

		setCleanupDelay(20);
		Runnable postNotificationRunner = new Runnable() {public void run() {cleanup();}};
		if (clockRemain <= 0) {
			ai.notificationShow(new String[]{"You Lost!"}, false, postNotificationRunner);
		} else {
			if (ai.torratiaDB.alertStats[TorratiaDB.Alert.PLAY.ordinal()] < 1.0f) {
				ai.notifyAlertDone(TorratiaDB.Alert.PLAY, difficulty * 8, difficulty * 8, null, postNotificationRunner);
			} else {
				ai.notificationShow(new String[]{"Well Done!"}, true, postNotificationRunner);
			}
		}

		((TorratiaWallpaper) scene).setWidgetButtonActive(true);
	}}
	
	@Override
	public void cleanup() {synchronized (this) {
		done = true;
		if (!ai.interactionIsOn(this)) return;
		TorratiaWallpaper torratiaWallpaper = (TorratiaWallpaper) scene;
		
		// Stop the clock
		try {
			// Removing the runner stops any tick still pending.
			torratiaWallpaper.sceneGetHandler().removeCallbacks(runClockRunner);
		} catch (SceneClosedException e) {
			//Ignore
		}

		// Get rid of multi-screen mode on pet
		ai.pet.setMultiScreenModeOff();
		ai.pet.setPositionScreen(ai.torratiaDB.wallpaperWidgetScreenIndex);
		// Get scene to show
		torratiaWallpaper.sceneInvalidate();
		// Get rid of multi-screen mode on wallpaper
		torratiaWallpaper.setAllScreenMode(false);
		// Enable curtain-open/close
		torratiaWallpaper.setWidgetButtonActive(true);

		torratiaWallpaper.refreshPet();
		
		super.cleanup();
		
	}}

	public void runClock() {synchronized (this) {
		if (done) return;
		TorratiaWallpaper torratiaWallpaper = (TorratiaWallpaper) scene;
		// Ticks every 200 ms, so the shown count changes soon after each whole second.
		long delay = 200;
	
		// Whole seconds, truncated: at difficulty 1, 2300 ms elapsed leaves 5 - 2 = 3.
		clockRemain = GameHide.getGameTimeSeconds(difficulty) - (System.currentTimeMillis() - startTime) / 1000;
		
		if (clockRemain <= 0) {
			finish();
		} else {
			ai.notificationShow(new String[]{"Find Torratia", ""+clockRemain}, false, null);
			
			//Tick again shortly
			try {
				torratiaWallpaper.sceneGetHandler().postDelayed(runClockRunner, delay);
			} catch (SceneClosedException e) {
				//Ignore
			}
		}
	}}

	@Override
	public void onScroll(SceneObject obj, int distX, int distY) {synchronized (this) {
		// Any scroll on the pet while the game runs counts as finding it.
		if (done || obj != ai.pet) return;
		
		finish();
	}}
}
