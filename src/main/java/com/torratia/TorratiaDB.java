/*
 * Keeps the pet's state (name, level, points, inventory, alert schedule and stats) and the
 * wallpaper widget's layout in public fields, and copies them to and from the default
 * SharedPreferences. Callers build an instance, call loadFromPersistence to fill the fields,
 * change them directly and call persist to write them back. In activity mode the load skips the
 * wallpaper size, screen count and area list, points, credits, house, toys and last game pick, and
 * persist refuses to run. getDump renders selected fields as text, and clearPersistence removes
 * every stored key this class owns.
 */
package com.torratia;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torratia.ai.games.Game;
import com.torratia.wallpaper.WallpaperCellArea;

import java.util.ArrayList;

public class TorratiaDB {

	// /////
	// ENUMS
	// /////
	
	public enum AccesoryColor {
		RED ("Red"), GREEN ("Green"), BLUE ("Blue"), YELLOW ("Yellow"), PURPLE ("Purple");
		
		public String name;
		AccesoryColor (String name) {
			this.name = name;
		}
	}
	
	public enum Alert {
		LOVE,
		FEED,
		PLAY,
		CLEAN,
		WASH,
		COMB,
		SLEEP,
		SICK,
		PACIFIER,
		SOCIAL,
	}
	
	public enum CapType {
		NONE, COOL, GEEK
	}

	public enum CollarType {
		NONE, NORMAL, GOLD, HOOD, GEM
	}
	
	public enum HouseType {
		NONE, CARPET, HOUSE_SMALL, HOUSE, CASTLE
	}

	/**
	 * Each constant's name, as given by toString, is the preference key, so renaming a constant
	 * orphans the value already stored under the old name.
	 */
	private enum AccessKey {
		WALLPAPER_SCREEN_INDEX,
		WALLPAPER_MINX,
		WALLPAPER_MAXX,
		WALLPAPER_MINY,
		WALLPAPER_MAXY,
		WALLPAPER_WIDTH,
		WALLPAPER_HEIGHT,
		WALLPAPER_EMPTY_AREAS,
		WALLPAPER_NUM_SCREENS,
		PET_NAME,
		GENDER,
		POINTS,
		CREDITS,
		LEVEL,
		GAME_PICK,
		SLEEP_TIME,
		HOUSE_TYPE,
		HOUSE_SIGN,
		COLLAR,
		COLLAR_COLOR,
		COMB,
		TOY_BONE,
		TOY_MOUSE,
		MEDICINE,
		CAP_TYPE,
		CAP_COLOR,
		FOOD_BOWL,
		
		ALERT_TIME,
		ALERT_NEXT,
		ALERT_CRITICAL,
		ALERT_STATS,
		
	}
	
	// //////////////
	// Saved data
	// //////////////
	
	public boolean isWallpaperNumScreensDefined() {
		return wallpaperNumScreens != -1;
	}
	
	/**
	 * True only when the screen index and all four bounds have been set; any single -1 makes the
	 * widget undefined.
	 */
	public boolean isWallpaperWidgetDefined() {
		return  wallpaperWidgetScreenIndex != -1 && 
				wallpaperWidgetMinX != -1 &&
				wallpaperWidgetMaxX != -1 &&
				wallpaperWidgetMinY != -1 &&
				wallpaperWidgetMaxY != -1; 
	}

	/**
	 * Needs a screen count and at least one area, so a null or empty list counts as undefined.
	 */
	public boolean isWallpaperAreasDefined() {
		return  wallpaperNumScreens != -1 && 
				wallpaperFullAreas != null && 
				!wallpaperFullAreas.isEmpty();
	}
	
	// -1 means undefined
	public int wallpaperNumScreens = -1;
	public int wallpaperWidth = -1;
	public int wallpaperHeight = -1;
	public int wallpaperWidgetScreenIndex = -1;
	public int wallpaperWidgetMinX = -1;
	public int wallpaperWidgetMinY = -1;
	public int wallpaperWidgetMaxX = -1;
	public int wallpaperWidgetMaxY = -1;
	public ArrayList<WallpaperCellArea> wallpaperFullAreas = null;

	public String petName = "";
	public boolean isMale = true;
	
	public int points = 0;
	public int credits = 0;
	public int level = -1;
	public Game.Type gameLastPick = Game.Type.PACY1;
	// stored as -1 when null
	public Long sleepTimeEpoch = null;
	
	// Inventory Items
	public HouseType houseType = HouseType.NONE;
	public boolean houseSign = false;

	public CollarType collarType = CollarType.NONE;
	public AccesoryColor collarColor = AccesoryColor.YELLOW;
	
	public boolean toyBone = false;
	public boolean toyMouse = false;
	public boolean comb = false;
	public boolean medicine = false;
	public CapType capType = CapType.GEEK;
	public AccesoryColor capColor = AccesoryColor.RED;
	
	public boolean foodBowl = false;
	
	public Alert alertNext = Alert.LOVE;
	public Long alertTimeEpoch = null;
	public boolean alertCritical = false;
	/**
	 * Holds one value per Alert constant, indexed by ordinal; the length follows the enum, so
	 * adding an Alert grows the array.
	 */
	public float[] alertStats = new float[Alert.values().length];
	
	// //////////////
	// Preference management
	// //////////////

	private SharedPreferences prefs = null;
	/**
	 * When true, loading reads a subset of the keys and persist throws
	 * UnsupportedOperationException.
	 */
	private boolean activityMode = false;

	
	public TorratiaDB (Context context) {
		this (context, false);
	}
	
	public TorratiaDB (Context context, boolean activityMode) {
		this.activityMode = activityMode;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Enum fields are read back by ordinal, so reordering or removing enum constants changes what
	 * stored values mean, and an ordinal past the end throws ArrayIndexOutOfBoundsException. A
	 * missing GENDER key loads as false, and a stored time of -1 loads as null through nullify.
	 */
	public void loadFromPersistence () {
		wallpaperWidgetMinX = prefs.getInt(AccessKey.WALLPAPER_MINX.toString(), -1);
		wallpaperWidgetMaxX = prefs.getInt(AccessKey.WALLPAPER_MAXX.toString(), -1);
		wallpaperWidgetMinY = prefs.getInt(AccessKey.WALLPAPER_MINY.toString(), -1);
		wallpaperWidgetMaxY = prefs.getInt(AccessKey.WALLPAPER_MAXY.toString(), -1);
		
		// Outside activity mode the wallpaper geometry, area list, points, credits, house, toys
		// and game pick are loaded as well; in activity mode these fields keep their current
		// values.
		if (!this.activityMode) {
	    	wallpaperWidth = prefs.getInt(AccessKey.WALLPAPER_WIDTH.toString(), -1);
	    	wallpaperHeight = prefs.getInt(AccessKey.WALLPAPER_HEIGHT.toString(), -1);
	    	wallpaperNumScreens = prefs.getInt(AccessKey.WALLPAPER_NUM_SCREENS.toString(), -1);
	    	wallpaperWidgetScreenIndex = prefs.getInt(AccessKey.WALLPAPER_SCREEN_INDEX.toString(), -1);
			wallpaperFullAreas = WallpaperCellArea.undump(prefs.getString(
					AccessKey.WALLPAPER_EMPTY_AREAS.toString(), null));
			
	    	points = prefs.getInt(AccessKey.POINTS.toString(), 0);
	    	credits = prefs.getInt(AccessKey.CREDITS.toString(), 0);

	    	houseType = HouseType.values()[prefs.getInt(AccessKey.HOUSE_TYPE.toString(), 0)];
	    	houseSign = prefs.getBoolean(AccessKey.HOUSE_SIGN.toString(), false);
	    	toyBone = prefs.getBoolean(AccessKey.TOY_BONE.toString(), false);
	    	toyMouse = prefs.getBoolean(AccessKey.TOY_MOUSE.toString(), false);
	    	gameLastPick = Game.Type.values()[prefs.getInt(AccessKey.GAME_PICK.toString(),Game.Type.PACY1.ordinal())];
		}

    	petName = prefs.getString(AccessKey.PET_NAME.toString(), "");
    	isMale = prefs.getBoolean(AccessKey.GENDER.toString(), false);
    	level = prefs.getInt(AccessKey.LEVEL.toString(), -1);
    	sleepTimeEpoch = this.nullify(prefs.getLong(AccessKey.SLEEP_TIME.toString(), -1l));
    	
    	foodBowl = prefs.getBoolean(AccessKey.FOOD_BOWL.toString(), false);
    	collarType = CollarType.values()[prefs.getInt(AccessKey.COLLAR.toString(), 0)];
    	collarColor = AccesoryColor.values()[prefs.getInt(AccessKey.COLLAR_COLOR.toString(), 0)];
    	comb = prefs.getBoolean(AccessKey.COMB.toString(), false);
    	medicine = prefs.getBoolean(AccessKey.MEDICINE.toString(), false);
    	capType = CapType.values()[prefs.getInt(AccessKey.CAP_TYPE.toString(), 0)];
    	capColor = AccesoryColor.values()[prefs.getInt(AccessKey.CAP_COLOR.toString(), 0)];

    	alertNext = Alert.values()[prefs.getInt(AccessKey.ALERT_NEXT.toString(), 0)];
    	alertTimeEpoch = this.nullify(prefs.getLong(AccessKey.ALERT_TIME.toString(), -1l));
    	alertCritical = prefs.getBoolean(AccessKey.ALERT_CRITICAL.toString(), false);
    	
    	// an empty stored string keeps the default stats
    	String[] alertStatsRaw = 
				prefs.getString(AccessKey.ALERT_STATS.toString(), "").split("\\,");
    	// Splitting an empty string yields one empty element, which this test skips. Otherwise
    	// each element is parsed in order, e.g. "1.0,0.5" sets alertStats[0]=1.0 and
    	// alertStats[1]=0.5, leaving later slots unchanged. More elements than Alert constants
    	// throw ArrayIndexOutOfBoundsException, and text that is not a float throws
    	// NumberFormatException.
    	if (alertStatsRaw.length != 1 || alertStatsRaw[0].length() != 0) {
    		for (int statCounter = 0; statCounter < alertStatsRaw.length; statCounter++) {
    			alertStats[statCounter] = Float.parseFloat(alertStatsRaw[statCounter]);
    		}
    	}
	}
	
	/**
	 * Writes every field under its AccessKey in one editor and commits synchronously; null times
	 * are stored as -1 and enums by ordinal, matching what loadFromPersistence expects.
	 */
	public void persist () {
		if (this.activityMode) throw new UnsupportedOperationException ();
		
		SharedPreferences.Editor edit = prefs.edit();
			edit.putInt(AccessKey.WALLPAPER_MINX.toString(), wallpaperWidgetMinX);
			edit.putInt(AccessKey.WALLPAPER_MAXX.toString(), wallpaperWidgetMaxX);
			edit.putInt(AccessKey.WALLPAPER_MINY.toString(), wallpaperWidgetMinY);
			edit.putInt(AccessKey.WALLPAPER_MAXY.toString(), wallpaperWidgetMaxY);
	    	edit.putInt(AccessKey.WALLPAPER_WIDTH.toString(), wallpaperWidth);
	    	edit.putInt(AccessKey.WALLPAPER_HEIGHT.toString(), wallpaperHeight);
	    	edit.putInt(AccessKey.WALLPAPER_NUM_SCREENS.toString(), wallpaperNumScreens);
	    	edit.putInt(AccessKey.WALLPAPER_SCREEN_INDEX.toString(), wallpaperWidgetScreenIndex);
			edit.putString(AccessKey.WALLPAPER_EMPTY_AREAS.toString(), WallpaperCellArea.dump(wallpaperFullAreas));
			
			edit.putString(AccessKey.PET_NAME.toString(), petName);
	    	edit.putBoolean(AccessKey.GENDER.toString(), isMale);
	    	edit.putLong(AccessKey.SLEEP_TIME.toString(), this.denullify(sleepTimeEpoch));
	    	
	    	edit.putInt(AccessKey.POINTS.toString(), points);
	    	edit.putInt(AccessKey.CREDITS.toString(), credits);
	    	edit.putInt(AccessKey.LEVEL.toString(), level);
	    	edit.putInt(AccessKey.GAME_PICK.toString(), gameLastPick.ordinal());
	    	
	
	    	edit.putInt(AccessKey.HOUSE_TYPE.toString(), houseType.ordinal());
	    	edit.putBoolean(AccessKey.HOUSE_SIGN.toString(), houseSign);
	    	edit.putInt(AccessKey.COLLAR.toString(), collarType.ordinal());
	    	edit.putInt(AccessKey.COLLAR_COLOR.toString(), collarColor.ordinal());
	    	edit.putBoolean(AccessKey.TOY_BONE.toString(), toyBone);
	    	edit.putBoolean(AccessKey.TOY_MOUSE.toString(), toyMouse);
	    	edit.putBoolean(AccessKey.COMB.toString(), comb);
	    	edit.putBoolean(AccessKey.MEDICINE.toString(), medicine);
	    	edit.putInt(AccessKey.CAP_TYPE.toString(), capType.ordinal());
	    	edit.putInt(AccessKey.CAP_COLOR.toString(), capColor.ordinal());
	    	edit.putBoolean(AccessKey.FOOD_BOWL.toString(), foodBowl);

	    	
	    	edit.putInt(AccessKey.ALERT_NEXT.toString(), alertNext.ordinal());
	    	edit.putLong(AccessKey.ALERT_TIME.toString(), this.denullify(alertTimeEpoch));
	    	edit.putBoolean(AccessKey.ALERT_CRITICAL.toString(), alertCritical);
		
			// Joins the stats with commas and no trailing separator, e.g. {1.0f, 0.5f} becomes
			// "1.0,0.5", the form the loader splits; the capacity is only a size hint.
			StringBuilder alertStatsRaw = new StringBuilder(alertStats.length * 5);
	    	for (int statCounter = 0; statCounter < alertStats.length; statCounter++) {
	    		alertStatsRaw.append(alertStats[statCounter]);
	    		if (statCounter != alertStats.length - 1) 
	    			alertStatsRaw.append(",");
	    	}
			edit.putString(AccessKey.ALERT_STATS.toString(), alertStatsRaw.toString());
	    	
	        edit.commit();
	}
	
	/**
	 * Appends "name=value," for a public field looked up by reflection, e.g. "points=3,". A
	 * non-null whitelist acts as a name prefix, so "wallpaper" keeps all wallpaper fields and an
	 * empty string keeps every field. A name with no matching public field prints "N/A".
	 */
	private void dumpField (StringBuilder dump, String field, String dumpWhitelist) {
		if (dumpWhitelist == null || field.startsWith(dumpWhitelist)) {
			dump.append(field + "=");
			try {
				Object fieldValue = TorratiaDB.class.getField(field).get(this);
				if (fieldValue == null) dump.append("null");
				else dump.append(fieldValue.toString());
			} catch (NoSuchFieldException ex) {
				dump.append("N/A");
			} catch (IllegalAccessException ex) {
				dump.append("N/A");
			}
			dump.append(",");
		}
	}
	
	public String getDump (String dumpWhitelist) {
		StringBuilder dump = new StringBuilder();
		dumpField(dump,"wallpaperWidgetMinX",dumpWhitelist);
		dumpField(dump,"wallpaperWidgetMaxX",dumpWhitelist);
		dumpField(dump,"wallpaperWidgetMinY",dumpWhitelist);
		dumpField(dump,"wallpaperWidgetMaxY",dumpWhitelist);
		dumpField(dump,"wallpaperWidth",dumpWhitelist);
		dumpField(dump,"wallpaperHeight",dumpWhitelist);
		dumpField(dump,"wallpaperNumScreens",dumpWhitelist);
		dumpField(dump,"wallpaperWidgetScreenIndex",dumpWhitelist);
		// The area list is written through WallpaperCellArea.dump instead of its own toString.
		if (dumpWhitelist == null || "wallpaperFullAreas".startsWith(dumpWhitelist)) {
			dump.append("wallpaperFullAreas=");
			dump.append(WallpaperCellArea.dump(wallpaperFullAreas));
			dump.append(",");
		}
		
		dumpField(dump,"points",dumpWhitelist);
		dumpField(dump,"credits",dumpWhitelist);
		dumpField(dump,"houseType",dumpWhitelist);
		dumpField(dump,"houseSign",dumpWhitelist);
		dumpField(dump,"toyBone",dumpWhitelist);
		dumpField(dump,"toyMouse",dumpWhitelist);
		dumpField(dump,"gameLastPick",dumpWhitelist);

		dumpField(dump,"petName",dumpWhitelist);
		dumpField(dump,"isMale",dumpWhitelist);
		dumpField(dump,"level",dumpWhitelist);
		dumpField(dump,"sleepTimeEpoch",dumpWhitelist);
		dumpField(dump,"foodBowl",dumpWhitelist);
		dumpField(dump,"collarType",dumpWhitelist);
		dumpField(dump,"collarColor",dumpWhitelist);
		dumpField(dump,"comb",dumpWhitelist);
		dumpField(dump,"medicine",dumpWhitelist);
		dumpField(dump,"capType",dumpWhitelist);
		dumpField(dump,"capColor",dumpWhitelist);
		dumpField(dump,"alertNext",dumpWhitelist);
		dumpField(dump,"alertTimeEpoch",dumpWhitelist);
		dumpField(dump,"alertCritical",dumpWhitelist);
		// Shows the stats string last stored in preferences, not the in-memory array, so changes
		// made since the last persist do not appear.
		if (dumpWhitelist == null || "alertStats".startsWith(dumpWhitelist)) {
			dump.append("alertStats=");
			dump.append(prefs.getString(AccessKey.ALERT_STATS.toString(), ""));
			dump.append(",");
		}
		
		return dump.toString();
	}
	
	/**
	 * The first pass checks whether any owned key exists, so no editor is opened or committed when
	 * nothing is stored. Only AccessKey entries are removed; other keys in the same preferences
	 * stay.
	 */
	public void clearPersistence () {
		boolean isPrefsDefined = false;
		for (AccessKey key : AccessKey.values()) {
			if (prefs.contains(key.toString())) {
				isPrefsDefined = true;
				break;
			}
		}
		if (isPrefsDefined) {
			SharedPreferences.Editor editor = prefs.edit();
	    	for (AccessKey key : AccessKey.values()) {
	    		String keyString = key.toString();
	    		if (prefs.contains(keyString)) editor.remove(keyString);
	    	}
	    	editor.commit();
		}
	}
	
	/**
	 * Maps any negative value to null and keeps zero and positives, e.g. -1 gives null and 0 gives
	 * 0; the denullify overloads map null back to -1.
	 */
	public Long nullify (long time) {
		if (time < 0) return null;
		else return time;
	}
	public Integer nullify (int time) {
		if (time < 0) return null;
		else return time;
	}
	public Float nullify (float time) {
		if (time < 0) return null;
		else return time;
	}
	public long denullify (Long val) {
		if (val == null) return -1l;
		else return val;
	}
	public int denullify (Integer val) {
		if (val == null) return -1;
		else return val;
	}
	public float denullify (Float val) {
		if (val == null) return -1.0f;
		else return val;
	}
	
}
