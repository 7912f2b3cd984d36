/*
 * Keeps the pet's persisted state (points, level, alert stats, wallpaper layout) in one TorratiaDB
 * and changes it in response to intents whose action is a NotificationType name. The static notify
 * helpers build those intents and start the service. onStart hands each intent to onNotify, which
 * holds the service's lock while a handler updates the DB, persists it and usually refreshes the
 * wallpaper pet. checkUpdateAlerts makes a weighted random choice of the next alert, wears its
 * stat down when it comes due, and uses AlarmManager to call the service back. checkUpdateLevel
 * turns points into a level and announces level-ups with before and after images built by
 * createPet and capturePetBitmap.
 */
package com.torratia;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.torratia.activities.TorratiaConfigure;
import com.torratia.ai.games.Game;
import com.torratia.alpha.PetStateMessage;
import com.torratia.alpha.TorratiaAlphaActivity;
import com.torratia.scene.SceneObject;
import com.torratia.scene.pet.DrawableInfoAlert;
import com.torratia.scene.pet.DrawableInfoRelative;
import com.torratia.scene.pet.OverlayFactory;
import com.torratia.scene.pet.ScenePet;
import com.torratia.ui.TorratiaSplashNotification;
import com.torratia.wallpaper.TorratiaWallpaper;
import com.torratia.wallpaper.TorratiaWallpaperService;
import com.torratia.wallpaper.WallpaperCellArea;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Background service holding the pet state, handling level and alert updates and the notifications
 * sent by the wallpaper and the activities.
 */
public class TorratiaService extends Service {
	
	public static final boolean DEBUG_MODE = false;
	
	public static final int THEME_COLOR_YELLOW = 0xFFFFFB8C;
	public static final int THEME_COLOR_BROWN = 0xFF6D2200;
	
	/**
	 * Points needed for each level, where the index is the level. checkUpdateLevel scans this
	 * array from the start, so the values must stay in ascending order.
	 */
	public static final int LEVEL_POINTS[] = { 0, 50, 200, 400, 800, 1600, 3000, 4000, 5000, 6000 };
	
	/**
	 * Relative weights for the random choice of the next alert, indexed by Alert ordinal. The
	 * static block below fills them: PLAY 30, WASH 10, SICK 5 and 20 for every other alert.
	 */
	private static int ALERT_WEIGHTS[];
	/**
	 * A stat at or below this value makes its alert critical. Stats run from 0 (floored in
	 * checkUpdateAlerts) up to 1, which they are set to when the alert is satisfied.
	 */
	private static final float ALERT_CRITICAL_VALUE = 0.1f;
	public static final int PET_NAME_MAX_CHARS_PER_ROW = 9;
	/**
	 * Highest level at which the pacifier is drawn and the PACIFIER alert is active.
	 */
	private static final int MAX_LEVEL_PACIFIER = 2;
	
	static 
	{
		ALERT_WEIGHTS = new int[TorratiaDB.Alert.values().length];
		TorratiaDB.Alert a[] = TorratiaDB.Alert.values();
		for (int i = 0 ; i < a.length ; i++) { 			
			switch (a[i])
	    	{
	    	case PLAY : ALERT_WEIGHTS[i] = 30; break;
	    	case WASH : ALERT_WEIGHTS[i] = 10; break;
	    	case SICK : ALERT_WEIGHTS[i] = 5; break;
	    	default : ALERT_WEIGHTS[i] = 20;
	    	}
		}
	}
	
	/**
	 * The state shared by every handler. createService creates and loads it, and each change is
	 * persisted right away.
	 */
	private TorratiaDB torratiaDB;
	/**
	 * WALLPAPER while the pet lives on the wallpaper, INTERACTION while the alpha activity runs.
	 * Alpha start and stop switch between the two, and level checks after points change run only
	 * in WALLPAPER.
	 */
	private TorratiaMode torratiaMode;
	
	private Random rand = new Random();
	/**
	 * Built once in createService, it delivers ALERT_ALARM back to this service. It keeps the same
	 * request code and uses FLAG_UPDATE_CURRENT, so each alarm.set call replaces the previously
	 * pending alarm.
	 */
	private PendingIntent alarmPendingIntent;
	
	/**
	 * Bound to the thread that constructs the service. onReset uses it to post the activity
	 * launch.
	 */
	private Handler hanlder = new Handler();
	
	/**
	 * Rebuilds every look of the given pet that depends on level, gender, accessories and alerts,
	 * all while holding the pet's lock, and returns the same object. Each part is removed before
	 * it is put back, so repeated calls never stack overlays. With showAlerts false the pet comes
	 * out clean: no messy hair, no dirt, no sadness, and the pacifier is shown whatever the alert
	 * state. showAlertPopups only decides whether the alert bubble is drawn.
	 */
	public static ScenePet createPet(ScenePet pet, TorratiaDB torratiaDB, boolean showAlerts, boolean showAlertPopups)
	{
		synchronized(pet)
		{
				pet.changeState(SceneObject.STATE_WAIT, false);
				pet.clipLeft = 0;
				pet.clipRight = 0;
				pet.clipTop = 0;
				pet.clipBottom = 0;
				pet.invalidate();
				
				//Resize to level
				float ratio = 1f;
				// Levels 0 and 1 share the smallest size. Each level after that adds 0.06 (level 3
				// gives 0.88), and level 5 and above is full size.
				switch (torratiaDB.level) { 
				case 0: case 1 : ratio = 0.76f; break;
				case 2: ratio = 0.82f; break;
				case 3: ratio = 0.88f; break;
				case 4: ratio = 0.94f; break;
				default: ratio = 1f; break;
				}
				pet.resize(ratio);

				//Baby mode and gender
				pet.setBabyMode(torratiaDB.level == 0);											
				pet.setIsMale(torratiaDB.isMale);
				
				//Clean 
				pet.removeOverlay(ScenePet.Overlay.HAIR_MESSY_BODY);
				pet.removeOverlay(ScenePet.Overlay.HAIR_MESSY_HEAD);
				
				//Hair
				if (showAlerts && torratiaDB.alertStats[TorratiaDB.Alert.COMB.ordinal()] <= 0.5f) 
	    		{
					// Messy hair appears once the COMB stat drops to 0.5 or below, which is well
					// before that alert turns critical at 0.1.
					pet.putOverlay(ScenePet.Overlay.HAIR_MESSY_BODY, OverlayFactory.getHairMessyBody(pet), false);
					pet.putOverlay(ScenePet.Overlay.HAIR_MESSY_HEAD, OverlayFactory.getHairMessyHead(pet), false);
	    		}
	    		
				//Collar
	    		pet.removeUnderlay(ScenePet.Overlay.COLLAR);
	    		pet.removeOverlay(ScenePet.Overlay.COLLAR);
	    		if (torratiaDB.collarType != TorratiaDB.CollarType.NONE)
				{
	    			// The collar is drawn in two pieces, one as an underlay and one through
	    			// putOverlayBack. getCollar picks between them with its boolean argument.
	    			pet.putUnderlay(ScenePet.Overlay.COLLAR, OverlayFactory.getCollar(pet, false, torratiaDB.collarType, torratiaDB.collarColor), false);
					pet.putOverlayBack(ScenePet.Overlay.COLLAR, OverlayFactory.getCollar(pet, true, torratiaDB.collarType, torratiaDB.collarColor), false);
				}
				
					//Pacifier
	    		pet.removePacifier();
				// Shown only up to level 2, and hidden when alerts are shown and the PACIFIER
				// alert is the critical one.
				if (torratiaDB.level <= MAX_LEVEL_PACIFIER && (!showAlerts || !TorratiaService.alertIsCritical(TorratiaDB.Alert.PACIFIER, torratiaDB))) 
					pet.putPacifier(false);
				
	    			//Cap
	    		pet.removeUnderlay(ScenePet.Overlay.CAP);
	    		pet.removeOverlay(ScenePet.Overlay.CAP);
	    		if (torratiaDB.capType != TorratiaDB.CapType.NONE)
	    		{
		    		// Male pets wear the cap itself. Female pets get ribbons instead: COOL puts a
		    		// middle ribbon under the body, GEEK puts a right ribbon over it and a left
		    		// one under it, and any other cap type draws nothing.
		    		if (torratiaDB.isMale)
		    		{	    						
		    			DrawableInfoRelative d = OverlayFactory.getCap(pet, torratiaDB.capType, torratiaDB.capColor);
		    			pet.putOverlay(ScenePet.Overlay.CAP, d, false);	    						    					 	
		    		}
		    		else
		    		{
		    			DrawableInfoRelative d;
		    			switch (torratiaDB.capType)
		    			{
		    			case COOL : 
		    				d = OverlayFactory.getRibbonMiddle(pet, torratiaDB.capColor);
		    				pet.putUnderlay(ScenePet.Overlay.CAP, d, false);
		    				break;
		    			case GEEK:
		    				d = OverlayFactory.getRibbonRight(pet, torratiaDB.capColor);
		    				pet.putOverlay(ScenePet.Overlay.CAP, d, false);
		    				d = OverlayFactory.getRibbonLeft(pet, torratiaDB.capColor);
		    				pet.putUnderlay(ScenePet.Overlay.CAP, d, false);	    					
		    				break;	    						
		    			}
		    		}
	    		}
	    		
	    		//Current Dirt Status
	    		if (showAlerts) 
	    		{
		    		// Maps the WASH stat from 1 (clean) down to the critical value onto a dirt
		    		// ratio from 0 to 1, then scales it to at most 0.75. For example, a stat of
		    		// 0.55 gives 0.45 / 0.9 = 0.5, so dirt is 0.375. A stat of 0.1 or lower is
		    		// clamped to 1, giving 0.75.
		    		float ratioDirty = (1f - torratiaDB.alertStats[TorratiaDB.Alert.WASH.ordinal()]) / (1f - ALERT_CRITICAL_VALUE);
		    		if (ratioDirty > 1) ratioDirty = 1f;
		    		if (ratioDirty < 0) ratioDirty = 0f;		    		
		    		pet.setDirty(ratioDirty * 0.75f);	    			 
	    		}
	    		else pet.setDirty(0f);
	    		
	    			//Sadness and alert popup on a critical alert
	    		pet.isSad = false;	    			
	    		// Sadness and the alert bubble are cleared on every call, so a resolved alert
	    		// stops showing.
	    		pet.removeOverlay(ScenePet.Overlay.ALERT);
	    		if (showAlerts)
	    		{
		    		pet.initAlertsState(torratiaDB);
		    		TorratiaDB.Alert nextAlert = torratiaDB.alertNext;
		    		// Only torratiaDB.alertNext can be critical, so at most one alert is ever
		    		// indicated.
		    		boolean indicate = TorratiaService.alertIsCritical(nextAlert, torratiaDB);
		    		if (indicate)
		    		{
		    			if (showAlertPopups) pet.putOverlay(ScenePet.Overlay.ALERT, new DrawableInfoAlert(pet, nextAlert), false);		    				
		    			pet.isSad = true;
		    			// A critical SICK alert also switches the pet to its sick state, unless it
		    			// is sleeping.
		    			if (nextAlert == TorratiaDB.Alert.SICK && pet.state != ScenePet.STATE_SLEEP) pet.changeState(ScenePet.STATE_SICK);	    				 
		    		}
	    		}
	    	
	    		pet.preprocess();
		}
		return pet;
	}
	
	public void refreshPet()
	{
		TorratiaWallpaperService.refreshPet(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		createService();
	}

	/**
	 * Loads the DB and, when points are 0, treats it as a new pet and seeds its stats. It then
	 * builds the alarm intent and runs the level and alert checks. CONFIGURE_DONE calls it again,
	 * which replaces the DB object and puts the mode back to WALLPAPER.
	 */
	private void createService() 
	{
		torratiaDB = new TorratiaDB(this);
		torratiaDB.loadFromPersistence();
		
		if (torratiaDB.points == 0)
		{			
			TorratiaDB.Alert a[] = TorratiaDB.Alert.values();
			
			for (TorratiaDB.Alert alertType : a)
			{
				// Inactive alerts start full. Active LOVE, FEED, PLAY and WASH start at 0.3, and
				// the other active alerts start full.
				if (!alertIsActive(alertType, torratiaDB)) torratiaDB.alertStats[alertType.ordinal()] = 1f;
				else switch (alertType)
				{
				case LOVE :
				case FEED :
				case PLAY :
				case WASH:  torratiaDB.alertStats[alertType.ordinal()] = 0.3f; break;
				default: torratiaDB.alertStats[alertType.ordinal()] = 1f; break;
				}
			}
			// But love is critical right away
			torratiaDB.alertNext = TorratiaDB.Alert.LOVE;
			torratiaDB.alertTimeEpoch = System.currentTimeMillis();	
			torratiaDB.alertCritical = true;
			// LOVE is set to 0.2, just above the critical value, but alertCritical is forced true
			// with LOVE as the next alert. That makes alertIsCritical report it right away, and
			// checkUpdateAlerts skips scheduling because the epoch is already set.
			torratiaDB.alertStats[TorratiaDB.Alert.LOVE.ordinal()] = ALERT_CRITICAL_VALUE + 0.1f;					
			torratiaDB.persist();	
		}
		
		Intent intent = new Intent(getApplicationContext(), TorratiaService.class);
		intent.setAction(NotificationType.ALERT_ALARM.toString());
		alarmPendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// With init true the level is recomputed, persisted and refreshed even when unchanged. No
		// splash is shown, because messages are only added when init is false.
		checkUpdateLevel(true);		
		checkUpdateAlerts();
		torratiaMode = TorratiaMode.WALLPAPER;
		
	}	
	
    @Override
    public void onStart(Intent intent, int startId) {
            super.onStart(intent, startId);
            // The intent can be null when the system restarts the service, so only real requests
            // are dispatched.
            if (intent != null)
            {
            	onNotify(intent);
            }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients reach the service only through startService intents.
        return null;
    }
	
    /**
     * Draws the pet's visible underlays, its body and its visible overlays into a new bitmap. The
     * size is the anchor buffers plus margins taken from the left buffer. For example, a left
     * buffer of 100 gives marginX 20 and marginY 10, so the width is 100 + 40 + right buffer.
     */
    public static Bitmap capturePetBitmap(ScenePet pet)
    {
    	ScenePet buffers = pet.getBuffers(true);
    	int marginX = buffers.ANCHOR_LEFT_BUFFER / 5;
    	int marginY = buffers.ANCHOR_LEFT_BUFFER / 10;
		Bitmap capture = Bitmap.createBitmap(buffers.ANCHOR_LEFT_BUFFER 
    			+ marginX 
    			+ marginX
    			+ buffers.ANCHOR_RIGHT_BUFFER, 
    			buffers.ANCHOR_TOP_BUFFER 
    			+ marginY 
    			+ marginY 
    			+ buffers.ANCHOR_BOTTOM_BUFFER, 
    			Bitmap.Config.ARGB_8888);
    	Canvas canvas = new Canvas(capture);
    	Matrix m = new Matrix();
    	// The offset places the pet's anchor at (left buffer + marginX, top buffer + marginY)
    	// inside the bitmap, which leaves the margins empty around the buffered box.
    	int rx = pet.positionX - buffers.ANCHOR_LEFT_BUFFER - marginX;
    	int ry = pet.positionY - buffers.ANCHOR_TOP_BUFFER - marginY;
    	for (DrawableInfoRelative d : pet.underlays)
    	{
    		if (d.visible)
    		{
    			// The matrix is reset for each drawable so its own translation does not add to the
    			// previous one's. Underlays, then body, then overlays keeps the on-screen
    			// layering.
    			m.reset();
    			m.postConcat(d.translate);
    			m.postTranslate(-rx, -ry);
    			canvas.drawBitmap(d.bitmap, m, d.paint);
    		}
    	}
    	m.reset();
		m.postConcat(pet.d.translate);
		m.postTranslate(-rx, -ry);
		canvas.drawBitmap(pet.d.bitmap, m, pet.d.paint);
    	for (DrawableInfoRelative d : pet.overlays)
    	{
    		if (d.visible)
    		{
    			m.reset();
    			m.postConcat(d.translate);
    			m.postTranslate(-rx, -ry);
    			canvas.drawBitmap(d.bitmap, m, d.paint);
    		}
    	}
    	return capture;
    }
	
	/**
	 * Recomputes the level from points and persists it. A non-init call returns early when the
	 * level is unchanged. A rise to level 1 or higher, outside init, shows a splash with before
	 * and after images plus any credit bonus. A drop in level is stored without any message.
	 */
	private void checkUpdateLevel(boolean init)
	{
		int l;
		// Finds the first threshold above the points and steps back one, so l is the highest level
		// whose threshold has been reached. Example: 250 points first falls below 400 at index 3,
		// so l = 2; 0 points gives level 0, and 6000 or more the last level, 9.
		for (l = 0; l < LEVEL_POINTS.length; l++) if (torratiaDB.points < LEVEL_POINTS[l]) break;
		l--;
		if (!init && torratiaDB.level == l) return;
		
		//This is a level-up situation only
		boolean isUp = l >= 1 && l > torratiaDB.level;								
		
		Bitmap starterBitmap = null;
		// The before image has to be captured here, while torratiaDB.level still holds the old
		// level, because createPet sizes the pet from it. showAlerts false keeps the capture free
		// of dirt and alert marks.
		if (isUp && !init)
		{
			ScenePet tmpPet = createPet(new ScenePet(this), torratiaDB, false, false);
			tmpPet.direction = SceneObject.FacingDirection.RIGHT_DOWN;
			tmpPet.changeState(SceneObject.STATE_WAIT);
			starterBitmap = capturePetBitmap(tmpPet);
		}
		
		torratiaDB.level = l;
		if (isUp || init)
		{
			ArrayList<String> messages = new ArrayList<String>();
			ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
			ArrayList<Bitmap> initialBitmaps = new ArrayList<Bitmap>();
			
			if (!init && torratiaDB.level > 0)
			{						
				// Built after the level is stored, so this capture shows the new size and the
				// level-dependent accessories.
				ScenePet tmpPet2 = createPet(new ScenePet(this), torratiaDB, false, false);
				tmpPet2.direction = SceneObject.FacingDirection.RIGHT_DOWN;
				tmpPet2.changeState(SceneObject.STATE_WAIT);
				Bitmap resultBitmap2 = capturePetBitmap(tmpPet2);			
				
				messages.add(torratiaDB.petName + " has grown\nto Level " + torratiaDB.level + " !!");
				initialBitmaps.add(starterBitmap);
				bitmaps.add(resultBitmap2);
				
				// The bonus starts at level 5. For example, level 5 pays 100 and level 7 pays 100
				// + 20 * 2 = 140.
				int levelBonus = creditsLevelBonus(torratiaDB.level);
				if (levelBonus > 0)
				{
					torratiaDB.credits += levelBonus;
					messages.add("Got a " + levelBonus + "$ bonus!");
					bitmaps.add(getBitmap(R.drawable.icon_store));
				}
				
			}
			// initialBitmaps is padded with null so there is one transition image per message; the
			// bonus message has none. A rating prompt is requested on reaching level 2 or 4.
			if (!messages.isEmpty())
			{
				while (initialBitmaps.size() < bitmaps.size()) initialBitmaps.add(null);			
				TorratiaSplashNotification.showNotifications(this,
						new TorratiaSplashNotification.Params(messages.toArray(new String[messages.size()]), bitmaps.toArray(new Bitmap[bitmaps.size()]))
						.setTransitionBitmaps(initialBitmaps.toArray(new Bitmap[initialBitmaps.size()]))
						.setTextSizeDp(24)
						.setMinUpTimeMs(1000L)
						.setAskToRate(torratiaDB.level == 2 || torratiaDB.level == 4));
			}
		}
		
		// Persisted on every path that gets this far, including init and level drops.
		torratiaDB.persist();
		refreshPet();
	}
		
	/**
	 * Turns fractional hours into an absolute time in milliseconds. For example, 1.5 hours adds
	 * 5,400,000 ms.
	 */
	private static long alertGetTimeEpoch(long currEpoch, float hours)
	{
		return currEpoch + (long)(hours * 60f * 60f * 1000f);
	}
	
	/**
	 * Decides whether an alert can be picked, based on level. WASH, LOVE, FEED, PLAY and SLEEP are
	 * always active, COMB from level 3, SICK from level 2, PACIFIER up to level 2. SOCIAL is never
	 * active, and any other alert needs level 1.
	 */
	public static boolean alertIsActive(TorratiaDB.Alert alertType, TorratiaDB torratiaDB) 
	{
		boolean active = false;
		switch (alertType)
		{
		case WASH :
		case LOVE :
		case FEED :
		case PLAY :
		case SLEEP : active = true; break;
		case COMB: if (torratiaDB.level >= 3) active = true; break;
		case SICK: if (torratiaDB.level >= 2) active = true; break;
		case PACIFIER: if (torratiaDB.level <= MAX_LEVEL_PACIFIER) active = true; break;
		case SOCIAL: break;
		default: if (torratiaDB.level >= 1) active = true; break;
		}	
		
		return active;
	}

	/**
	 * Picks the icon from the base type. The BALL1 family switches to the second ball image when
	 * difficulty is above 1. Unlisted base types return -1.
	 */
	public static int gameDrawableID(Game.Type g)
	{
		int dId = -1;
		switch (g.getBaseType())
		{
		case BALL1: if (g.getDifficulty() > 1) dId = R.drawable.game_ball2;
					else dId = R.drawable.game_ball; break;
		case MOUSE1: dId = R.drawable.game_mouse; break;
		case HIDE1: dId = R.drawable.game_hide; break;
		case FLINCH1: dId = R.drawable.game_flinch; break;
		case PACY1: dId = R.drawable.game_pacy; break;		
		}
		return dId;
	}
	/**
	 * Each game needs a minimum level, and some also need the food bowl, toy mouse or toy bone.
	 * PACY1 is always available, and unlisted types need level 1 or higher.
	 */
	public static boolean gameIsActive(Game.Type g, TorratiaDB torratiaDB)
	{
		boolean active = true;
		switch (g)
		{
		case BALL1 : if (torratiaDB.level < 1) active = false; break;
		case BALL2 : if (torratiaDB.level < 2 || !torratiaDB.foodBowl) active = false; break;
		case BALL3 : if (torratiaDB.level < 3 || !torratiaDB.foodBowl) active = false; break;
		case MOUSE1 : if (torratiaDB.level < 2 || !torratiaDB.toyMouse) active = false; break;
		case MOUSE2 : if (torratiaDB.level < 3 || !torratiaDB.toyMouse) active = false; break;
		case MOUSE3 : if (torratiaDB.level < 4 || !torratiaDB.toyMouse) active = false; break;
		case HIDE1 : if (torratiaDB.level < 3) active = false; break;
		case HIDE2 : if (torratiaDB.level < 4) active = false; break;
		case HIDE3 : if (torratiaDB.level < 5) active = false; break;
		case PACY1 : break;
		case PACY2 : if (torratiaDB.level < 1) active = false; break;
		case PACY3 : if (torratiaDB.level < 2 || !torratiaDB.toyMouse) active = false; break;
		case FLINCH1 : if (torratiaDB.level < 4 || !torratiaDB.toyBone) active = false; break;
		case FLINCH2 : if (torratiaDB.level < 5 || !torratiaDB.toyMouse) active = false; break;
		case FLINCH3 : if (torratiaDB.level < 6 || !torratiaDB.toyMouse) active = false; break;
			default: if (torratiaDB.level <= 0) active = false; break;
		}
					
		return active;
	}

	/**
	 * No bonus below level 5, then 100 plus 20 for each level above 5.
	 */
	public static int creditsLevelBonus(int level) {
		return level < 5 ? 0 : 100 + 20*(level-5);
	}

	
	/**
	 * True only when the type is the scheduled next alert, a due time is set and the critical flag
	 * is up.
	 */
	public static boolean alertIsCritical(TorratiaDB.Alert type, TorratiaDB torratiaDB) {
		return torratiaDB.alertNext == type && torratiaDB.alertTimeEpoch != null && torratiaDB.alertCritical;
	}
	
	/**
	 * A null alertTimeEpoch means no alert is scheduled. The loop runs at least once and repeats
	 * while the epoch is null. It stops once an alert is either scheduled in the future, with an
	 * alarm set, or left critical. A due non-critical drop clears the epoch, so the next alert is
	 * scheduled in the same call.
	 */
	private void checkUpdateAlerts()
	{
		long currEpoch = System.currentTimeMillis();
		
		boolean isFirst = true;
		while (isFirst || torratiaDB.alertTimeEpoch == null)
		{
			isFirst = false;
			if (torratiaDB.alertTimeEpoch == null)
			{
				// Pick the next alert by weighted random choice among the active ones
				float weightsSum = 0f;										
				TorratiaDB.Alert a[] = TorratiaDB.Alert.values();
				for (int i = 0 ; i < a.length ; i++) if (alertIsActive(a[i], torratiaDB)) weightsSum += ALERT_WEIGHTS[i];  					
				// Each active alert, in enum order, owns a slice of [0, 1) in proportion to its
				// weight. For example, if only PLAY, WASH and LOVE were active, the sum is 60 and
				// their slices are 0.5, about 0.167 and about 0.333 wide.
				float randomDraw = rand.nextFloat();
				float accumWeightSum = 0f;
				// LOVE is the fallback when no slice matches, such as when float rounding leaves a
				// draw just past the last boundary.
				torratiaDB.alertNext = TorratiaDB.Alert.LOVE;
				for (int i = 0 ; i < a.length ; i++) 
				{
					if (!alertIsActive(a[i], torratiaDB)) continue;
					if (randomDraw >= accumWeightSum && randomDraw < (accumWeightSum + (ALERT_WEIGHTS[i] / weightsSum))) 
					{
						torratiaDB.alertNext = a[i];
						break;
					}
					else accumWeightSum += (ALERT_WEIGHTS[i] / weightsSum);
				}			
				// The due time is uniformly between 0 and 2 hours after currEpoch, and a freshly
				// chosen alert always starts non-critical.
				float hours = rand.nextFloat() * 2f;
				torratiaDB.alertTimeEpoch = alertGetTimeEpoch(currEpoch, hours);
				torratiaDB.alertCritical = false;
				torratiaDB.persist();
			}
			
			if (!torratiaDB.alertCritical)
			{				
				if (System.currentTimeMillis() > torratiaDB.alertTimeEpoch)
				{	
					int idx = torratiaDB.alertNext.ordinal();
					switch (torratiaDB.alertNext)
					{
					// CLEAN and PACIFIER go straight to the critical value. Other stats lose 0.23
					// each time they come due: 1 becomes 0.77, 0.54, 0.31, then 0.08, which is
					// critical on the fourth drop.
					case CLEAN: 
					case PACIFIER:
						{
						torratiaDB.alertStats[idx] = ALERT_CRITICAL_VALUE; 
					    break; 
						}
					default: 
						{
						torratiaDB.alertStats[idx] = torratiaDB.alertStats[idx] - 0.23f; 
						break;
						}			
					}		
					if (torratiaDB.alertStats[idx] < 0f) torratiaDB.alertStats[idx] = 0f;
					// A critical alert keeps its epoch so alertIsCritical stays true until
					// onAlertDrop clears it. Otherwise the epoch is cleared and the loop schedules
					// another alert.
					if (torratiaDB.alertStats[idx] <= ALERT_CRITICAL_VALUE) torratiaDB.alertCritical  = true;
					else torratiaDB.alertTimeEpoch = null;
					torratiaDB.persist();	
				}
				else
				{
					AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);							
					// Fires five minutes after the due time as ALERT_ALARM, which reruns this
					// method. An RTC alarm does not wake the device; SCREEN_UNLOCKED also triggers
					// the check.
					alarm.set(AlarmManager.RTC, torratiaDB.alertTimeEpoch + 5 * 60 * 1000, alarmPendingIntent);
				}
			}
		}	
		
		if (torratiaDB.alertCritical)
		{
			// Only a critical alert needs a refresh here, so the wallpaper pet shows the sad state
			// and the bubble.
			refreshPet();
		}
	}
	
	/**
	 * Always returns two rows. Row one takes leading words greedily, counting each word plus one
	 * space against the 9-character limit; row two takes everything else. For example, "Sir Fluffy
	 * Paws" counts 4 for Sir, then 11 with Fluffy, so the rows are "Sir" and "Fluffy Paws".
	 */
	private static String[] petNameSplitToRows(String petName)
	{
		String result1 = "";
		String result2 = "";
		String words[] = petName.split("\\s");
		int row1Chars = 0;
		int row1Words;
		for (row1Words = 0 ; row1Words < words.length ; row1Words++)
		{		
			if (row1Chars + words[row1Words].length() + 1 <= PET_NAME_MAX_CHARS_PER_ROW)
			{
				row1Chars += words[row1Words].length() + 1;
			}
			else break;
		}
		
		for (int i = 0 ; i < words.length; i++)
		{
			StringBuilder sb;
			sb = i < row1Words ? new StringBuilder(result1) : new StringBuilder(result2);			
			sb.append(words[i]);
			// Words are joined by one space, except after the last word of row one and after the
			// final word.
			if (i != row1Words - 1 && i != words.length - 1) sb.append(" ");
			if (i < row1Words) result1 = sb.toString();
			else result2 = sb.toString();
		}
		return new String[] {result1, result2};
	}
	
	/**
	 * Returns null when the name is acceptable, otherwise a message to show. The second row holds
	 * all remaining words, so "Sir Fluffy Paws" fails because "Fluffy Paws" has 11 characters.
	 */
	public static String petNameValidate(String candidate) 
	{
		if (candidate.length() == 0) return "Pet name cannot be empty...";
		
		String words[] = petNameSplitToRows(candidate);
		if (words.length > 2 
				|| words[0].length() > PET_NAME_MAX_CHARS_PER_ROW
				|| (words.length >= 2 && words[1].length() > PET_NAME_MAX_CHARS_PER_ROW))
			return "Pet name should fit two rows of " + PET_NAME_MAX_CHARS_PER_ROW + " letters each";
		
		return null;
	}

	/**
	 * Draws the two name rows on the sign drawable, stretched to fit the text. Sizes scale with
	 * density; at density 2 the text is 32 px, the padding is 10 top, 16 bottom and 14 on each
	 * side, and the height is 2 * 32 + 26 = 90.
	 */
	public static Bitmap petNameWriteSign(Context context, String petName, float appDensity)
	{
		String words[] = petNameSplitToRows(petName);
		int textSize = (int)(appDensity * 16); 
		Paint paint = new Paint();
		paint.setColor(Color.rgb(0x60, 0x38, 0x11));
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		paint.setTextSkewX(-0.25f);
		int paddingTop = (int) (5f * appDensity);
		int paddingBottom = (int) (8f * appDensity);
		int paddingLeft = (int) (7f * appDensity);
		int paddingRight = (int) (7f * appDensity);			
		
		int totalWidth = 0;
		// words always has two entries, so the height covers two rows even when the second is
		// empty.
		int totalHeight = words.length * textSize;
		for (String word : words)
		{
			float wordWidthRaw = paint.measureText(word);
			if (wordWidthRaw > totalWidth) totalWidth = (int)wordWidthRaw;							
		}
		totalWidth += paddingLeft + paddingRight;
		totalHeight += paddingTop + paddingBottom;
		Bitmap result = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);						
		Drawable d = context.getResources().getDrawable(R.drawable.house_sign9);
		d.setBounds(0, 0, totalWidth, totalHeight);
		d.draw(canvas);
		// The baseline of row i is (i + 1) * textSize + paddingTop, so row 0 sits one text height
		// below the top padding.
		for (int i = 0 ; i < words.length ; i++)
			canvas.drawText(words[i], paddingLeft, (i + 1) * textSize + paddingTop, paint);
		
		return result;
	}
	
	public Bitmap getBitmap(int resource)
	{
		return BitmapFactory.decodeResource(getApplicationContext().getResources(), resource);
	}
	
	/**
	 * Each notify helper sends an explicit intent whose action is the enum name, which onNotify
	 * turns back with valueOf. The extras use ExtraType names as keys.
	 */
	public static void notify(Context c, NotificationType notificationType)
	{
		Intent intent = new Intent(c, TorratiaService.class);
		intent .setAction(notificationType.toString());
		c.startService(intent);
	}
	
	public static void notifyDebug(Context c, int points)
	{
		Intent intent = new Intent(c, TorratiaService.class);
		intent .setAction(NotificationType.DEBUG.toString());
		intent.putExtra(ExtraType.POINTS.toString(), points);
		c.startService(intent);
	}
	public static void notifyNightSleep(Context c, boolean sleep)
	{
		Intent intent = new Intent(c, TorratiaService.class);
		intent .setAction(NotificationType.NIGHT_SLEEP.toString());
		intent.putExtra(ExtraType.BED.toString(), sleep);
		c.startService(intent);
	}
	
	public static void notifyWallpaperDefined(Context c, int screenIndex, int minX, int maxX, int minY, int maxY, int width, int height)
	{
		Intent intent = new Intent(c, TorratiaService.class);
		intent.setAction(NotificationType.WALLPAPER_DEFINED.toString());			
		intent.putExtra(ExtraType.MINX.toString(), minX);
		intent.putExtra(ExtraType.MAXX.toString(), maxX);
		intent.putExtra(ExtraType.MINY.toString(), minY);
		intent.putExtra(ExtraType.MAXY.toString(), maxY);
		intent.putExtra(ExtraType.SCREEN.toString(), screenIndex);
		intent.putExtra(ExtraType.WIDTH.toString(), width);
		intent.putExtra(ExtraType.HEIGHT.toString(), height);
		c.startService(intent);
	}
	
	/**
	 * The pet state goes into the extras through fillIntent, and the game is sent as its ordinal
	 * and left out when null.
	 */
	public static void notifyStartAlpha(Context c, PetStateMessage pet, Game.Type startGame)
	{
		Intent intent = new Intent(c, TorratiaService.class);
		intent.setAction(NotificationType.ALPHA_START.toString());	
		pet.fillIntent(intent);
		if (startGame != null) intent.putExtra(ExtraType.GAME.toString(), startGame.ordinal());
		c.startService(intent);
	}
	
	/**
	 * onAlphaStop reads GAME when present and only otherwise falls back to BED.
	 */
	public static void notifyStoppedAlpha(Context c, PetStateMessage pet, Game.Type startPick, boolean sleep)
	{
		Intent intent = new Intent(c, TorratiaService.class);
		intent.setAction(NotificationType.ALPHA_STOP.toString());			
		pet.fillIntent(intent);
		intent.putExtra(ExtraType.BED.toString(), sleep);
		if (startPick != null) intent.putExtra(ExtraType.GAME.toString(), startPick.ordinal());
		c.startService(intent);
	}
	
	public static void notifyGamePick(Context c, Game.Type pick)
	{
		Intent intent = new Intent(c, TorratiaService.class);
		intent.setAction(NotificationType.GAME_PICK.toString());			
		intent.putExtra(ExtraType.GAME.toString(), pick.ordinal());
		c.startService(intent);
	}
	
	/**
	 * Reports that an alert was satisfied, with the points and credits to award and the alert as
	 * its ordinal.
	 */
	public static void notifyAlertDrop(Context c, TorratiaDB.Alert alert, int points, int coins)
	{
		Intent intent = new Intent(c, TorratiaService.class);
		intent.setAction(NotificationType.ALERT_DROP.toString());			
		intent.putExtra(ExtraType.POINTS.toString(), points);
		intent.putExtra(ExtraType.CREDITS.toString(), coins);
		intent.putExtra(ExtraType.ALERT.toString(), alert.ordinal());
		c.startService(intent);
	}
	
	public static void notifyWallpaperNumScreens(Context c, int numScreens)
	{
		Intent intent = new Intent(c, TorratiaService.class);
		intent.setAction(NotificationType.WALLPAPER_NUM_SCREENS.toString());			
		intent.putExtra(ExtraType.SCREEN.toString(), numScreens);
		c.startService(intent);
	}
	
	/**
	 * The cell indices travel under the MINX and MINY keys.
	 */
	public static void notifyWallpaperEmptyCell(Context c, int screenIndex, int indexX, int indexY)
	{
		Intent intent = new Intent(c, TorratiaService.class);
		intent.setAction(NotificationType.WALLPAPER_EMPTY_CELL.toString());
		intent.putExtra(ExtraType.MINX.toString(), indexX);
		intent.putExtra(ExtraType.MINY.toString(), indexY);
		intent.putExtra(ExtraType.SCREEN.toString(), screenIndex);
		c.startService(intent);
	}
	
	private void onNotify(Intent intent)
	{
		// The action must be a NotificationType name, since Enum.valueOf throws for anything else.
		// Alpha start and stop do not call keepAlive on the wallpaper service.
		NotificationType type = NotificationType.valueOf(intent.getAction());
		if (type != NotificationType.ALPHA_START && type != NotificationType.ALPHA_STOP)
			TorratiaWallpaperService.keepAlive(this);
		
		Bundle extras = intent.getExtras();
		
		// Handlers change torratiaDB while holding the service's lock.
		synchronized(this)
		{
			// KEEP_ALIVE has no case here; its only effect is the keepAlive call above.
			switch (type)
			{			
			case WALLPAPER_CREATED: if (torratiaDB.isWallpaperWidgetDefined() && torratiaMode == TorratiaMode.WALLPAPER) TorratiaWallpaperService.activate(this); break;
			case WALLPAPER_DEFINED: onWallpaperDefined(extras); break;
			case WALLPAPER_DEFINE : onWallpaperDefine(); break;
			case WALLPAPER_NUM_SCREENS: onWallpaperNumScreens(extras); break;
			case WALLPAPER_EMPTY_CELL: onWallpaperEmptyCell(extras); break;
			case REFRESH : 
				// Reloads from storage, replacing the in-memory fields with whatever was last
				// persisted.
				torratiaDB.loadFromPersistence();
				refreshPet(); 
				break;
			case RESET: onReset(); break;
			case SCREEN_UNLOCKED: checkUpdateAlerts(); if (torratiaMode == TorratiaMode.WALLPAPER) TorratiaWallpaperService.screenUnlocked(getApplicationContext()); break;
			case ALPHA_START: onAlphaStart(extras); break;
			case ALPHA_STOP: onAlphaStop(extras); break;		
			case ALERT_ALARM : checkUpdateAlerts(); break;
			case ALERT_DROP : onAlertDrop(extras); break;
			case CONFIGURE_DONE : createService(); refreshPet();  break;
			// The game ordinal is converted back through Game.Type.values(), so the enum order
			// must match on both sides.
			case GAME_PICK : torratiaDB.gameLastPick = Game.Type.values()[extras.getInt(ExtraType.GAME.toString())];
							 torratiaDB.persist();
							break;
			case NIGHT_SLEEP : onNightSleep(extras); break;
			case DEBUG : debug(extras.getInt(ExtraType.POINTS.toString())); break;
			}
		}
	}	
	
	/**
	 * Rebuilds the free-cell areas: the full grid for each screen, split around the widget
	 * rectangle on the widget's screen. It does nothing until both the widget and the screen count
	 * are defined. The widget max bounds are reduced by one so they map to the last covered cell;
	 * end indices are inclusive.
	 */
	public void createDefaultWallpaperAreas() 
	{
		if (!torratiaDB.isWallpaperWidgetDefined() || !torratiaDB.isWallpaperNumScreensDefined()) return;
		
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		float density = dm.density;
		
		int granularity = TorratiaWallpaper.AREA_MAPPING_CELL_GRANULARITY;
		
		torratiaDB.wallpaperFullAreas = new ArrayList<WallpaperCellArea>();
		for (int screenIndex = 0; screenIndex < torratiaDB.wallpaperNumScreens; screenIndex++)
		{
			WallpaperCellArea full = 
					new WallpaperCellArea(screenIndex, 
							0, TorratiaWallpaper.cellXToIndex(torratiaDB.wallpaperWidth, granularity, density) - 1,
							0, TorratiaWallpaper.cellYToIndex(torratiaDB.wallpaperHeight, granularity, density, torratiaDB.wallpaperHeight) - 1);						
			if (screenIndex == torratiaDB.wallpaperWidgetScreenIndex)
			{
				WallpaperCellArea widgetArea = 
						new WallpaperCellArea(screenIndex,							
								TorratiaWallpaper.cellXToIndex(torratiaDB.wallpaperWidgetMinX, granularity, density),
								TorratiaWallpaper.cellXToIndex(torratiaDB.wallpaperWidgetMaxX-1, granularity, density), 
								TorratiaWallpaper.cellYToIndex(torratiaDB.wallpaperWidgetMinY, granularity, density, torratiaDB.wallpaperHeight),
								TorratiaWallpaper.cellYToIndex(torratiaDB.wallpaperWidgetMaxY-1, granularity, density, torratiaDB.wallpaperHeight));
				torratiaDB.wallpaperFullAreas.addAll(full.split(widgetArea));
			}
			else
			{
				torratiaDB.wallpaperFullAreas.add(full);								
			}
		}
	}
	
	/**
	 * Ignores counts of zero or less, and ignores an unchanged count unless the widget's screen no
	 * longer exists. In that case the areas are rebuilt first, and since no screen index reaches
	 * the old widget index every screen gets its full area. The widget index is then cleared and
	 * definition restarts.
	 */
	public void onWallpaperNumScreens(Bundle extras) 
	{
		int numScreens = extras.getInt(ExtraType.SCREEN.toString());		
		if (numScreens <= 0) return;
		
		boolean adjustWallpaperDefinition = (torratiaDB.isWallpaperWidgetDefined() && torratiaDB.isWallpaperNumScreensDefined() && torratiaDB.wallpaperWidgetScreenIndex >= numScreens);
		if (torratiaDB.isWallpaperNumScreensDefined() && numScreens == torratiaDB.wallpaperNumScreens && !adjustWallpaperDefinition) return;
		
		torratiaDB.wallpaperNumScreens = numScreens;
		
		createDefaultWallpaperAreas();
		
		if (adjustWallpaperDefinition) torratiaDB.wallpaperWidgetScreenIndex = -1;
		
		torratiaDB.persist();
		TorratiaWallpaperService.refreshDefinition(getApplicationContext(), true);
		if (adjustWallpaperDefinition) TorratiaWallpaperService.define(getApplicationContext());
	}
	
	/**
	 * Ignored while already interacting. All extras pass unchanged to the activity, and NEW_TASK
	 * is needed to start an activity from a service.
	 */
	public void onAlphaStart(Bundle extras) 
	{
		if (torratiaMode == TorratiaMode.INTERACTION) return;
		torratiaMode = TorratiaMode.INTERACTION;
		Intent launchIntent = new Intent(this, TorratiaAlphaActivity.class);
		launchIntent.putExtras(extras);
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(launchIntent);
	}
	
	/**
	 * Ignored unless interacting. A game pick wins over the bed flag. Level changes skipped during
	 * interaction by onAlertDrop and debug are applied here, before switching back to wallpaper
	 * mode.
	 */
	public void onAlphaStop(Bundle extras) 
	{
		if (torratiaMode != TorratiaMode.INTERACTION) return;
		PetStateMessage pet = PetStateMessage.create(extras);
		Game.Type startPick = null;
		boolean sleep = false;
		if (extras.containsKey(ExtraType.GAME.toString()))
		{
			startPick = Game.Type.values()[extras.getInt(ExtraType.GAME.toString())];
		}
		else
		{
			sleep = extras.getBoolean(ExtraType.BED.toString());
		}
		
		checkUpdateLevel(false);
		torratiaMode = TorratiaMode.WALLPAPER;
		TorratiaWallpaperService.activate(this, pet, startPick, sleep);		
		
	}
	
	/**
	 * Awards the points and credits and refills the alert's stat to 1; SICK also clears the
	 * medicine flag. If this alert was the critical one, its epoch is cleared and a new alert is
	 * scheduled right away.
	 */
	public void onAlertDrop(Bundle extras)
	{
		int points = extras.getInt(ExtraType.POINTS.toString());
		int credits = extras.getInt(ExtraType.CREDITS.toString());
		TorratiaDB.Alert alert = TorratiaDB.Alert.values()[extras.getInt(ExtraType.ALERT.toString())];
		
		torratiaDB.points += points;
		torratiaDB.credits += credits;
		torratiaDB.alertStats[alert.ordinal()] = 1f;
		if (alert == TorratiaDB.Alert.SICK) torratiaDB.medicine = false;
		
		 if (alertIsCritical(alert, torratiaDB))
		{
			torratiaDB.alertTimeEpoch = null;
			torratiaDB.persist();	
			checkUpdateAlerts();
		}
		else
		{
			torratiaDB.persist();
		}
		 
		if (torratiaMode == TorratiaMode.WALLPAPER) checkUpdateLevel(false);
		 
		refreshPet();
	}
	
	/**
	 * The configuration activity is started through the handler instead of directly inside the
	 * onNotify call.
	 */
	public void onReset() 
	{				
		Intent launchIntent = new Intent(this, TorratiaConfigure.class);
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		hanlder.post(new Runnable() {
			@Override
			public void run() {
				startActivity(launchIntent);
			}
		});
	}
	

	public void onWallpaperDefine() 
	{
		SpannableString msg = new SpannableString("Tap empty spaces on your Homescreen\nTap the OK button to approve!");
		// The first three characters of the message are enlarged by 1.3 times.
		msg.setSpan(new RelativeSizeSpan(1.3f), 0, 3, 0);
		TorratiaSplashNotification.showNotifications(this, new TorratiaSplashNotification.Params(msg, R.drawable.select_cell).setScaled(false));
		TorratiaWallpaperService.define(getApplicationContext());
	}
	
	/**
	 * Does nothing without extras. Otherwise it stores the widget bounds and screen size, rebuilds
	 * the areas, and returns to wallpaper mode.
	 */
	public void onWallpaperDefined(Bundle extras) 
	{
		if (extras != null)
		{
			torratiaDB.wallpaperWidgetMinX = extras.getInt(ExtraType.MINX.toString());
			torratiaDB.wallpaperWidgetMaxX = extras.getInt(ExtraType.MAXX.toString());
			torratiaDB.wallpaperWidgetMinY = extras.getInt(ExtraType.MINY.toString());
			torratiaDB.wallpaperWidgetMaxY = extras.getInt(ExtraType.MAXY.toString());
			torratiaDB.wallpaperWidgetScreenIndex = extras.getInt(ExtraType.SCREEN.toString());
			torratiaDB.wallpaperWidth = extras.getInt(ExtraType.WIDTH.toString());
			torratiaDB.wallpaperHeight = extras.getInt(ExtraType.HEIGHT.toString());
			
			createDefaultWallpaperAreas();
			
			torratiaDB.persist();
			torratiaMode = TorratiaMode.WALLPAPER;
			TorratiaWallpaperService.refreshDefinition(getApplicationContext(), true);
		}			
	}
	
	/**
	 * Splits the first area on that screen that contains the tapped cell into the parts that
	 * remain free. The loop must stop right after the list is modified, or the for-each iterator
	 * would throw ConcurrentModificationException.
	 */
	public void onWallpaperEmptyCell(Bundle extras) 
	{
		if (torratiaDB.isWallpaperAreasDefined())
		{				
			int screenIndex = extras.getInt(ExtraType.SCREEN.toString());
			if (screenIndex < 0 || screenIndex > torratiaDB.wallpaperNumScreens) return;
			int indexX = extras.getInt(ExtraType.MINX.toString());
			int indexY = extras.getInt(ExtraType.MINY.toString());
			
			for (WallpaperCellArea area : torratiaDB.wallpaperFullAreas)
			{
				if (area.screenIndex == screenIndex && area.contains(indexX, indexY))
				{
					torratiaDB.wallpaperFullAreas.remove(area);
					torratiaDB.wallpaperFullAreas.addAll(area.split(indexX, indexY));
					torratiaDB.persist();
					break;
				}
			}
		}
	}
	
	/**
	 * True once more than 3 hours (10,800,000 ms) have passed since sleep began.
	 */
	public static boolean isNightSleepEnough(TorratiaDB torratiaDB)
	{
		return System.currentTimeMillis() - torratiaDB.sleepTimeEpoch > 3 * 60 * 60 * 1000L;
	}

	/**
	 * A true bed flag records when sleep started; false clears it.
	 */
	public void onNightSleep(Bundle extras) 
	{
		boolean sleep = extras.getBoolean(ExtraType.BED.toString());
		
		if (sleep) torratiaDB.sleepTimeEpoch = System.currentTimeMillis();
		else torratiaDB.sleepTimeEpoch = null;
		
		torratiaDB.persist();
		
		TorratiaWallpaperService.refreshDefinition(getApplicationContext(), false);
	}
	/**
	 * Adds the same amount to points and credits, applies the level check in wallpaper mode, then
	 * shows one splash per screen with its free-area map.
	 */
	private void debug(int points) 
	{
		torratiaDB.points += points;
		torratiaDB.credits += points;
		torratiaDB.persist();
		if (torratiaMode == TorratiaMode.WALLPAPER) checkUpdateLevel(false);
		
		String msg[] = new String[torratiaDB.wallpaperNumScreens];
		Bitmap bitmap[] = new Bitmap[torratiaDB.wallpaperNumScreens];
		for (int i = 0 ; i < torratiaDB.wallpaperNumScreens; i++)
		{
			msg[i] = "" + i;
			bitmap[i] = debugAreasBitmap(torratiaDB.wallpaperFullAreas, i, torratiaDB.wallpaperWidth, torratiaDB.wallpaperHeight);
		}
		TorratiaSplashNotification.showNotifications(this, 
				new TorratiaSplashNotification.Params(msg,  bitmap));
	}
	/**
	 * Grey background with each free area of the screen filled blue, using 20 dp cells. The end
	 * index is inclusive, hence the +1.
	 */
	private Bitmap debugAreasBitmap(List<WallpaperCellArea> fullAreas, int screen, int width, int height) 
	{
		
		TorratiaWallpaper wallpaper = new TorratiaWallpaper(this, null, false);
		int numCellsX = wallpaper.cellXToIndex(width, TorratiaWallpaper.AREA_MAPPING_CELL_GRANULARITY);
		int numCellsY = wallpaper.cellYToIndex(height, TorratiaWallpaper.AREA_MAPPING_CELL_GRANULARITY);		
		
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		
		int cellPx = (int)(dm.density * 20);
		
		Bitmap bitmap = Bitmap.createBitmap(numCellsX*cellPx, numCellsY*cellPx, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.GRAY);
		
		Paint p = new Paint();
		p.setColor(Color.BLUE);
		for (WallpaperCellArea a : fullAreas)
			if (a.screenIndex == screen)
				canvas.drawRect(new Rect(a.startIndexX * cellPx, a.startIndexY * cellPx, (a.endIndexX+1) * cellPx, (a.endIndexY+1) * cellPx), p);
		
		return bitmap;
	}
	
	/**
	 * These names become intent actions, so renaming a constant changes the action that senders
	 * and onNotify agree on.
	 */
	public static enum NotificationType { 
		WALLPAPER_CREATED,
		WALLPAPER_DEFINED, 
		WALLPAPER_DEFINE, 
		WALLPAPER_NUM_SCREENS, 
		WALLPAPER_EMPTY_CELL, 
		REFRESH, 
		KEEP_ALIVE, 
		RESET, 
		SCREEN_UNLOCKED, 
		ALPHA_START, 
		ALPHA_STOP, 
		ALERT_ALARM, 
		ALERT_DROP, 
		CONFIGURE_DONE,
		GAME_PICK, 
		NIGHT_SLEEP, DEBUG };
	
	/**
	 * Names used as bundle keys for the intent extras.
	 */
	public static enum ExtraType {SCREEN, MINX, MAXX, MINY, MAXY, WIDTH, HEIGHT, AREAS, POINTS, CREDITS, ALERT, GAME, BED, POSITION };
	/**
	 * Tracks whether the pet is on the wallpaper or inside the alpha activity.
	 */
	private static enum TorratiaMode {WALLPAPER, INTERACTION};
	
}
