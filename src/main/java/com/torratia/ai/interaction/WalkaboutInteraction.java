/*
 * Lets the pet roam across all screens for five minutes once the level is at least 1. It turns on
 * all-screen and multi-screen modes, then walks the pet toward the middle of the home screen. On
 * reaching that screen, the pet's energy rises by 0.3, capped at 1. cleanup returns the pet to the
 * widget screen and switches both modes off.
 */
package com.torratia.ai.interaction;

import com.torratia.wallpaper.TorratiaWallpaper;
import com.torratia.scene.SceneObject;

public class WalkaboutInteraction extends SceneInteraction {

	@Override
	public boolean start() {
		synchronized(this) {
			if(done) return true;
			
			super.start();
			
			final TorratiaWallpaper torratiaWallpaper = (TorratiaWallpaper)scene;
			

			synchronized(ai.pet) {
				// all-screen mode only when level is high enough
				if(ai.torratiaDB.level < 1) {
					// Below level 1 the interaction ends immediately, before any mode is changed.
					cleanup();
					return true;
				}
				
				torratiaWallpaper.setAllScreenMode(true);
				
				ai.pet.setMultiScreenMode(ai.torratiaDB.wallpaperWidgetScreenIndex, ai.torratiaDB.wallpaperNumScreens);
				ai.unsetMoveToBounds();
			}
			
			// This replaces the 10-minute default set by super.start.
			setCleanupDelay(5*60);
			goToHomeScreen();
			return true;
		}
	}

	
	@Override
	public void cleanup() {
		synchronized(this) {
			done = true;
			if(!ai.interactionIsOn(this)) return;
			
			TorratiaWallpaper torratiaWallpaper = (TorratiaWallpaper)scene;
			// The pet's screen is reset before multi-screen mode is turned off.
			ai.pet.setPositionScreen(ai.torratiaDB.wallpaperWidgetScreenIndex);
			ai.pet.setMultiScreenModeOff();
			torratiaWallpaper.sceneInvalidate();
			torratiaWallpaper.setAllScreenMode(false);
			torratiaWallpaper.setMoveToBounds();
			super.cleanup();
		}
	}
	
	private void goToHomeScreen() {
		synchronized(this) {
			if(done) return;
			
			final TorratiaWallpaper torratiaWallpaper = (TorratiaWallpaper)scene;
			final int homeScreenIndex = torratiaWallpaper.getHomeScreenIndex();
			
			synchronized(ai.pet) {
				// is pet on home screen?
				if(ai.pet.positionScreen == homeScreenIndex) {
					// YES - restore some rest
					ai.pet.energy = Math.min(ai.pet.energy + 0.3f, 1f);
				}
				// NO - go to home screen
				else {
					// check again once the move is complete
					Runnable onMoveCompleteRunner = new Runnable() {
						@Override
						public void run() {
							// This re-checks after each move. The done guard stops the chain once
							// cleanup has run.
							goToHomeScreen();
						}
					};
					
					// move towards the middle of the home screen
					final int width = torratiaWallpaper.sceneGetWidth();
					final int height = torratiaWallpaper.sceneGetHeight();
					// The target is in multi-screen coordinates. For example, index 2 with a width
					// of 720 gives 1800, and the move delta is taken from getMultiScreenPositionX.
					final int targetPositionX = homeScreenIndex*width + width/2;
					final float velX = 400f * scene.sceneGetScreenDensity();
					ai.pet.move(SceneObject.STATE_MOVE, targetPositionX - ai.pet.getMultiScreenPositionX(), height/2 - ai.pet.positionY, velX, onMoveCompleteRunner);
				}
			}
		}
	}
}
