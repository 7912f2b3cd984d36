package com.torratia.ai.games;

import com.torratia.TorratiaDB;
import com.torratia.ai.interaction.SceneInteraction;
import com.torratia.wallpaper.TorratiaWallpaper;
import com.torratia.wallpaper.WallpaperCellArea;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Game API for TorratiaAI
 * 
 * Defining types of games and their difficulty
 * and factory new instances of Game objects
 * 
 */
public abstract class Game extends SceneInteraction {
	/**
	 * Each constant pairs a prototype with a difficulty from 1 to 3; the base type groups the
	 * three levels of one game, and level-1 constants are their own base type.
	 */
	public enum Type {
		BALL1 (new GameBall()              ,1),
		BALL2 (new GameBall()              ,BALL1,  2),
		BALL3 (new GameBall()              ,BALL1,  3),
		MOUSE1(new GameMouse()             ,1),
		MOUSE2(new GameMouse()             ,MOUSE1, 2),
		MOUSE3(new GameMouse()             ,MOUSE1, 3),
		HIDE1 (new GameHide()              ,1),
		HIDE2 (new GameHide()              ,HIDE1,  2),
		HIDE3 (new GameHide()              ,HIDE1,  3),
		FLINCH1(new GameFlinch()           ,1),
		FLINCH2(new GameFlinch()           ,FLINCH1,2),
		FLINCH3(new GameFlinch()           ,FLINCH1,3),
		PACY1 (new GamePacy()              ,1),
		PACY2 (new GamePacy()              ,PACY1, 2),
		PACY3 (new GamePacy()              ,PACY1, 3);

		private Game prototype;
		private int difficulty;
		private Type basetype;
		Type(Game prototype, int difficulty)             {this.prototype = prototype; this.difficulty = difficulty; basetype = this;}
		Type(Game prototype, Type basetype, int difficulty) {this.prototype = prototype; this.difficulty = difficulty; this.basetype = basetype;}
		public Type getBaseType() {
			return basetype;
		}
		public int getDifficulty() {
			return difficulty;
		}
		/**
		 * Always returns a new Game built from the prototype and stamped with this constant's
		 * difficulty; the prototype itself is never handed out.
		 */
		public Game create() {
			Game game = prototype.create();
			game.difficulty = difficulty;
			return game;
		}
	}

	protected int difficulty;
	
	/**
	 * Utility for games to find a random (applicable) location to hide in
	 */
	protected WallpaperCellArea randHideLocation(TorratiaDB torratiaDB) {
		ArrayList<WallpaperCellArea> areas = new ArrayList<WallpaperCellArea>(torratiaDB.wallpaperFullAreas.size());
		for (WallpaperCellArea area : torratiaDB.wallpaperFullAreas) {
			if (area.screenIndex < torratiaDB.wallpaperNumScreens) { // Never add an area that doesn't exist now
				areas.add(area);
			}
		}
		int screenIndex;
		if (!areas.isEmpty()) {
			// Filter all out but one screen index: create list of screen index
			Set<Integer> screenIndicesSet = new HashSet<Integer>();
			for (WallpaperCellArea area : areas) screenIndicesSet.add(area.screenIndex);
			// Choose one
			Integer[] screenIndices = screenIndicesSet.toArray(new Integer[screenIndicesSet.size()]);
			// nextFloat() is below 1, so the index stays below the length: with 3 screens, 0.99 *
			// 3 = 2.97 gives 2. Choosing a screen first gives every screen the same chance,
			// however many areas it has.
			int screenIndexToHide = screenIndices[(int) (rand.nextFloat() * (float) screenIndices.length)];
			// Filter all out but the chosen screen index
			ArrayList<WallpaperCellArea> areasToHide = new ArrayList<WallpaperCellArea>();
			for (WallpaperCellArea area : areas) { 
				if (area.screenIndex == screenIndexToHide) areasToHide.add(area);
			}
			// Choose one at random from all areas to hide
			int areaIndex = (int) (rand.nextFloat() * (float) areasToHide.size());
			WallpaperCellArea area = areasToHide.get(areaIndex);
			// Choose a random x, y inside area
			int cellIndex = (int) (rand.nextFloat() * (float) area.size());
			// Cells are read row by row: with width 4, cellIndex 6 gives start X + 2 and start Y +
			// 1. The result is a single cell.
			return new WallpaperCellArea(
					area.screenIndex,
					area.startIndexX + cellIndex % area.width(), 
					area.startIndexY + cellIndex / area.width());
		} else {
			// When no area fits the current screens, any screen is used, or -1 when the screen
			// count is not defined.
			if (torratiaDB.isWallpaperNumScreensDefined()) {
				screenIndex = (int) (rand.nextFloat() * (float) torratiaDB.wallpaperNumScreens);
			} else {
				screenIndex = -1;
			}
			return new WallpaperCellArea(
					screenIndex,
					TorratiaWallpaper.cellXToIndex((int) (rand.nextFloat() * (float) torratiaDB.wallpaperWidth), TorratiaWallpaper.AREA_MAPPING_CELL_GRANULARITY, scene.sceneGetScreenDensity()),
					TorratiaWallpaper.cellYToIndex((int) (rand.nextFloat() * (float) torratiaDB.wallpaperHeight), TorratiaWallpaper.AREA_MAPPING_CELL_GRANULARITY, scene.sceneGetScreenDensity(), torratiaDB.wallpaperHeight));
		}
	}

	/**
	 * Subclasses return a new instance of their own class; Type.create sets its difficulty.
	 */
	protected abstract Game create();
}
