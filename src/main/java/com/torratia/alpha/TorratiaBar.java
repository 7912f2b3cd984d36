/*
 * Runs the bottom status bar of the pet scene. It slides the bar in and out, draws one
 * greyed-to-fill stat icon per care category, and manages a single activity button. The
 * constructor only wires the slide animations, and init must follow, after layout, because it
 * measures the bar and creates the scene handles. On each database update the five monitors are
 * rebuilt from alert stats and the activity button is reset. Tapping a monitor either puts an
 * activity image on the button, with the monitor's params stored as its tag, or shows a splash
 * message; tapping the button then starts an interaction or minimizes the bar. State is shared
 * between the UI thread, a bitmap-loading thread and animation callbacks, so it is guarded by
 * locks on this object and on the bitmap map.
 */
package com.torratia.alpha;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.torratia.R;
import com.torratia.TorratiaDB;
import com.torratia.TorratiaDB.Alert;
import com.torratia.TorratiaService;
import com.torratia.TorratiaUtility;
import com.torratia.activities.TorratiaGameChooser;
import com.torratia.ai.TorratiaAI;
import com.torratia.ai.interaction.BathInteraction;
import com.torratia.ai.interaction.CombInteraction;
import com.torratia.ai.interaction.CureInteraction;
import com.torratia.ai.interaction.EatInteraction;
import com.torratia.help.TorratiaHelp;
import com.torratia.scene.SceneListener;
import com.torratia.scene.SceneObject;
import com.torratia.scene.objects.SceneButton;
import com.torratia.store.TorratiaStore;
import com.torratia.ui.TorratiaSplashNotification;
import com.torratia.ui.TorratiaSplashNotification.Params;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as a scene touch listener, but only onDown, which minimizes on taps above the bar, and
 * onScroll, which handles drags on the wide handle, do anything.
 */
public class TorratiaBar implements SceneListener
{
	private TorratiaAlphaActivity activity;
	private TorratiaAlpha scene;
	private TorratiaAI ai;
	
	/**
	 * True while the bar is slid away; placeHandles reads it to decide whether the handles belong
	 * in the scene.
	 */
	private boolean minimized;
	/**
	 * Full-width invisible strip that is added to the scene only while minimized, so it can be
	 * dragged to reopen the bar; its being non-null also marks init as done.
	 */
	private SceneObject handleWide;
	private SceneButton buttonMaximize;
	private ImageButton btnActivity;
	private Animation slideIn;
	private Animation slideOut;
	
	/**
	 * Scaled activity images keyed by drawable id; the map is filled on a background thread and
	 * read on the UI thread, so every access locks the map.
	 */
	private Map<Integer, Bitmap> hashActivityBitmaps = new HashMap<Integer, Bitmap>();
	
	/**
	 * Measured once in init; onDown treats any y above screenHeight - barHeight as a tap outside
	 * the bar.
	 */
	private int barHeight;
	
	private Animation fadeIn;
	private Animation fadeOut;
	
	/**
	 * Result of one monitor: a fill fraction for its icon, plus either an activity (image and
	 * alert, always set together) or a notification text, or both.
	 */
	private static class MonitorParams
	{
		public int iconViewID;
		public int iconDrawableID;
		public int iconDrawableIDPressed;
		/**
		 * Negative means no override, and clickMonitor then falls back to iconDrawableID for the
		 * splash image.
		 */
		public int notificationDrawableID = -1;
		public float stat;
		
		public String notification;
		public Integer activityDrawableID;
		public TorratiaDB.Alert activityAlert;
		
		public MonitorParams(int iconViewID, int iconDrawableID, int iconDrawableIDPressed)
		{
			this.iconViewID = iconViewID;
			this.iconDrawableID = iconDrawableID;
			this.iconDrawableIDPressed = iconDrawableIDPressed;
			// Defaults to full, so a monitor that tracks nothing draws with no grey.
			stat = 1;			
		}
		
		/**
		 * Decides between the two click paths in clickMonitor; a notification alone does not count
		 * as an activity.
		 */
		public boolean hasActivity()
		{
			return activityDrawableID != null && activityAlert != null;
		}
	}
	
	public TorratiaBar(TorratiaAlphaActivity activity, final TorratiaAlpha scene, TorratiaAI ai, boolean minimized)
	{
		this.activity = activity;
		this.scene = scene;
		this.ai = ai;
		this.minimized = minimized;
		
		btnActivity = (ImageButton) activity.findViewById(R.id.btnActivity);
		final View viewBar = activity.findViewById(R.id.bar);
		final View viewBarHidden = activity.findViewById(R.id.barHidden);
		
		slideOut = AnimationUtils.loadAnimation(activity, R.anim.slide_out_bottom);
		slideOut.setAnimationListener(new AnimationListener() 
		{
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				// minimize sets the flag before this animation starts, so placeHandles here adds
				// the handles back into the scene.
				viewBar.setVisibility(View.INVISIBLE);
				viewBarHidden.setVisibility(View.VISIBLE);
				placeHandles();
			}
		});
		slideIn = AnimationUtils.loadAnimation(activity, R.anim.slide_in_bottom);
		slideIn.setAnimationListener(new AnimationListener() 
		{		
			@Override
			public void onAnimationStart(Animation animation) 
			{
				// The views are swapped at the start rather than the end, so the full bar is
				// visible while it slides in.
				viewBarHidden.setVisibility(View.INVISIBLE);
				viewBar.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}		
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				// maximize has already cleared the flag, so this removes both handles.
				placeHandles();
			}
		});
	}
	
	public void init()
	{		
		synchronized(this)
		{
			View viewBar = activity.findViewById(R.id.bar);
			// This is the current laid-out height; called before layout, it gives zero, and both
			// the handle and the above-the-bar test would break.
			barHeight = viewBar.getHeight();		
			// A fresh ARGB_8888 bitmap has all-transparent pixels, so the handle takes touches
			// without drawing anything.
			handleWide = new SceneObject(scene, false, 
				Bitmap.createBitmap(scene.sceneGetWidth(), barHeight / 2, Bitmap.Config.ARGB_8888));
			handleWide.draggable = false;
			buttonMaximize = new SceneButton(scene, R.drawable.btn_up, R.drawable.btn_up_pressed);
			buttonMaximize.setOnPressRunner(new Runnable()
			{
				@Override
				public void run() 
				{
					maximize();				
				}			
			});
			
			// handleWide is now set, so if the bar was built minimized the handles appear at once.
			placeHandles();
			
			fadeIn = AnimationUtils.loadAnimation(scene.sceneGetContext(), R.anim.fade_in);			
			fadeOut = AnimationUtils.loadAnimation(scene.sceneGetContext(), R.anim.fade_out);
			fadeOut.setAnimationListener(new AnimationListener() 
			{
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}		
				public void onAnimationEnd(Animation animation) 
				{
					// Hides the button and drops its image when a fade-out finishes.
					btnActivity.setVisibility(View.INVISIBLE);				
					btnActivity.setImageDrawable(null);
				}
			});
			btnActivity.setOnClickListener(new OnClickListener() 
	        {			
				@Override
				public void onClick(View v) 
				{
					clickActivity();	
				}
			});
			
			// Example: a 100px wide button gives an 80px limit for the scaled images.
			final int activityMaxWidthPx = (int) (btnActivity.getLayoutParams().width * .80f);
			
			//scale the activity bitmaps off the ui thread, then show the default activity
			Thread t = new Thread(new Runnable()
			{
				@Override
				public void run() 
				{
					loadBitmaps(activityMaxWidthPx);
					
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run() 
						{
							showDefaultActivity();				
						}		
					});			
				}		
			});
			t.start();
		}
	}
	
	/**
	 * Empty params have no activity and no notification, so the button shows btn_down with a null
	 * tag, and the next press minimizes the bar.
	 */
	private void showDefaultActivity()
	{
		unclickMonitor();
	}
	
	/**
	 * Before init, placeHandles and onDBUpdate do nothing because of this check.
	 */
	private boolean isInitialized()
	{	
		return handleWide != null;
	}
	
	public void placeHandles()
	{
		//synchronize because this is called from multiple threads
		synchronized(this) 
		{
			if (isInitialized())
			{
				if (minimized)
				{
					// Each handle is removed before it is added so repeated calls do not stack
					// copies in the scene.
					ai.removeSceneObject(buttonMaximize);
					//put the center of the handle on the edge of the screen, up 1 pixel so it can be grabbed
					//pushing the scroller to the scene back ensures it is the  top most thing being touched
					buttonMaximize.setPositionInBounds(
						scene.sceneGetWidth() - buttonMaximize.d.digest.width / 2, scene.sceneGetHeight() - 1);
					ai.addSceneObjectBack(buttonMaximize, true);
					
					ai.removeSceneObject(handleWide);
					//go up a pixel so this can be grabbed
					handleWide.setPositionInBounds( 
						scene.sceneGetWidth() / 2,
						scene.sceneGetHeight() - 1);
					ai.addSceneObjectBack(handleWide, true);	
				}
				else //maximized
				{
					// While the bar is shown, neither handle stays in the scene.
					ai.removeSceneObject(handleWide);
					ai.removeSceneObject(buttonMaximize);
				}
			}
		}	
	}
	
	@Override
	public void onDBUpdate()
	{
		synchronized(this) 
		{
			//if all of the components are initialized
			if (isInitialized())
			{
				// Every update rebuilds all monitors and then drops any activity the user had
				// chosen, back to the default button.
				loadMonitors();
				showDefaultActivity();				
			}
		}
	}	
	
	public void maximize()
	{
		synchronized(this) 
		{
			// The guard makes repeated calls no-ops, so a slide is not restarted halfway.
			if (minimized) 
			{
				// The flag changes before the animation starts, so callbacks and touch handlers
				// see the new state during the slide.
				minimized = false;			
				View viewBar = activity.findViewById(R.id.bar);
				viewBar.startAnimation(slideIn);
			}
		}
	}
	
	public void minimize()
	{
		synchronized(this) 
		{
			if (!minimized)
			{
				minimized = true;
				View viewBar = activity.findViewById(R.id.bar);
				viewBar.startAnimation(slideOut);
			}
		}
	}

	@Override
	public void onTap(SceneObject obj){}
	@Override
	public void onFling(SceneObject obj, float velocityX, float velocityY){}

	@Override
	public void onDown(SceneObject obj, int x, int y) 
	{
		synchronized(this) 
		{
			//if the bar isn't minimized
			//and the tap is above the bar
			if (!minimized && y < scene.sceneGetHeight() - barHeight)
				minimize();			
		}
	}	
	
	@Override
	public void onUp(SceneObject obj){}
	
	@Override
	public void onScroll(SceneObject obj, int distX, int distY) 
	{
		synchronized(this) 
		{
			if (obj == handleWide)
			{
				// The threshold is 25 density units: at density 2 it is 50px, so distY of -50 or
				// less minimizes and 50 or more maximizes.
				int minDist = (int) (25 * scene.sceneGetScreenDensity()); 
				if (!minimized && distY  <= -minDist)				
					minimize();
				else if (minimized &&  distY >= minDist)				
					maximize();
			}
		}
	}
	
	public void loadMonitors()
	{
		synchronized(this) 
		{
			// Each loader reads the same database object and only writes its own icon view, so the
			// order changes nothing visible.
			TorratiaDB torratiaDB = ai.torratiaDB;
			loadMonitorLove(torratiaDB);
			loadMonitorHealth(torratiaDB);
			loadMonitorFeed(torratiaDB);
			loadMonitorClean(torratiaDB);
			loadMonitorSocial(torratiaDB);
		}
	}
	
	/**
	 * Gives a weighted average where WASH and COMB count double. Example: WASH at 0.5, COMB at 1,
	 * CLEAN active and not critical, PACIFIER inactive gives (1 + 2 + 1) / 5 = 0.8. The first
	 * alert that still needs action claims the activity or notification, and later ones only add
	 * to the average.
	 */
	private MonitorParams loadMonitorClean(TorratiaDB torratiaDB)
	{
		MonitorParams monitor = new MonitorParams(R.id.iconClean, R.drawable.icon_clean, R.drawable.icon_clean_pressed);
		monitor.stat = 0;
		int count = 0;
		boolean isAchievable = false;
		if (TorratiaService.alertIsActive(Alert.WASH, torratiaDB))
		{
			float stat = torratiaDB.alertStats[Alert.WASH.ordinal()];
			//weight this variable higher
			monitor.stat += stat * 2;
			count += 2;
			if (!isAchievable && stat < 1)
			{
				isAchievable = true;
				monitor.activityDrawableID = R.drawable.bathtub_back;
				monitor.activityAlert = Alert.WASH;
			}
		}
		if (TorratiaService.alertIsActive(Alert.COMB, torratiaDB))
		{
			float stat = torratiaDB.alertStats[Alert.COMB.ordinal()];
			//weight this variable higher
			monitor.stat += stat * 2;
			count += 2;
			if (!isAchievable && stat < 1)
			{
				isAchievable = true;
				monitor.activityDrawableID = R.drawable.comb;
				monitor.activityAlert = Alert.COMB;
				// The notification is set beside the activity, so clickActivity shows this message
				// instead of starting the comb interaction.
				if (!torratiaDB.comb)
					monitor.notification = "You need to buy a comb!";			
			}
		}
		if (TorratiaService.alertIsActive(Alert.CLEAN, torratiaDB))
		{
			boolean isCritical = TorratiaService.alertIsCritical(Alert.CLEAN, torratiaDB);
			// CLEAN and PACIFIER add nothing when critical and 1 otherwise, with no fraction in
			// between.
			monitor.stat += isCritical ? 0 : 1;
			count += 1;
			if (!isAchievable && isCritical)	
			{
				isAchievable = true;
				monitor.notification = "You need to clean " + torratiaDB.petName + "'s poop";							
			}
		}
		if (TorratiaService.alertIsActive(Alert.PACIFIER, torratiaDB))
		{
			boolean isCritical = TorratiaService.alertIsCritical(Alert.PACIFIER, torratiaDB);
			monitor.stat += isCritical ? 0 : 1;
			count += 1;
			if (!isAchievable && isCritical)	
			{
				isAchievable = true;
				monitor.notification = "You need to give " + torratiaDB.petName + " his pacifier back";				
			}
		}
		if (!isAchievable)
			monitor.notification = "Nothing to tidy!";			
    	// With no active alerts, the icon is drawn full and the division by zero is avoided.
    	if (count == 0)
    		monitor.stat = 1;
		else
    		monitor.stat /= count;
		loadMonitor(monitor);
		return monitor;
	}
	
	private MonitorParams loadMonitorFeed(TorratiaDB torratiaDB)
	{
		MonitorParams monitor = new MonitorParams(R.id.iconFood, R.drawable.icon_food, R.drawable.icon_food_pressed);
		monitor.stat = 0;
		int count = 0;
		boolean isAchievable = false;
		if (TorratiaService.alertIsActive(Alert.FEED, torratiaDB))
		{
			float stat = torratiaDB.alertStats[Alert.FEED.ordinal()];
			monitor.stat += stat;
			count += 1;
			if (!isAchievable && stat < 1)
			{
				isAchievable = true;
				// Both images lead to the FEED interaction; foodBowl only picks which one the
				// button shows.
				if (torratiaDB.foodBowl)
					monitor.activityDrawableID = R.drawable.food_bowl_full;
				else
					monitor.activityDrawableID = R.drawable.bottle;				
				monitor.activityAlert = Alert.FEED;				
			}
		}
		if (!isAchievable)	
			monitor.notification = torratiaDB.petName + " is not hungry!";
      	if (count == 0)
    		monitor.stat = 1;
		else
    		monitor.stat /= count;
		loadMonitor(monitor);
		return monitor;
	}
	
	private void fillSleepMonitorParams(MonitorParams monitor)
	{
		monitor.activityAlert = Alert.SLEEP;
		monitor.activityDrawableID = R.drawable.moon;
	}
	
	private MonitorParams loadMonitorHealth(TorratiaDB torratiaDB)
	{
		MonitorParams monitor = new MonitorParams(R.id.iconHealth, R.drawable.icon_health, R.drawable.icon_health_pressed);
		monitor.stat = 0;
		int count = 0;
		boolean isAchievable = false;
		if (TorratiaService.alertIsActive(Alert.SICK, torratiaDB))
		{
			float stat = torratiaDB.alertStats[Alert.SICK.ordinal()];
			monitor.stat += stat;
			count += 1;
			if (!isAchievable)
			{
				// Unlike the other alerts, a critical SICK alert claims the activity even when its
				// stat is 1.
				if (TorratiaService.alertIsCritical(Alert.SICK, torratiaDB) || stat < 1)
				{
					isAchievable = true;
					monitor.activityDrawableID = R.drawable.cure;
					if (!torratiaDB.medicine)
						monitor.notification = "You need to buy medicine!";
					monitor.activityAlert = Alert.SICK;			
				}
			}
		}
		// Sleep can take the activity only if sickness did not already claim it.
		if (TorratiaService.alertIsActive(Alert.SLEEP, torratiaDB))
		{
			float stat = torratiaDB.alertStats[Alert.SLEEP.ordinal()];
			monitor.stat += stat;
			count += 1;
			if (!isAchievable && stat < 1)
			{
				isAchievable = true;
				fillSleepMonitorParams(monitor);
			}
		}
		if (!isAchievable)	
			monitor.notification = torratiaDB.petName + " is healthy!";
      	if (count == 0)
    		monitor.stat = 1;
		else
    		monitor.stat /= count;
		loadMonitor(monitor);		
		return monitor;
	}	
	
	/**
	 * Love never sets an activity, so clicking it always opens a splash; the PLAY case shows the
	 * games icon instead of the heart.
	 */
	private MonitorParams loadMonitorLove(TorratiaDB torratiaDB)
	{
		MonitorParams monitor = new MonitorParams(R.id.iconLove, R.drawable.icon_love, R.drawable.icon_love_pressed);
		monitor.stat = 0;
		int count = 0;
		boolean isAchievable = false;
		if (TorratiaService.alertIsActive(Alert.LOVE, torratiaDB))
		{
			float stat = torratiaDB.alertStats[Alert.LOVE.ordinal()];
			monitor.stat += stat;
			count += 1;
			if (!isAchievable && stat < 1)
			{
				isAchievable = true;
				monitor.notification = "You need to pet " + torratiaDB.petName + "!";				
			}
		}		
		if (TorratiaService.alertIsActive(Alert.PLAY, torratiaDB))
		{
			float stat = torratiaDB.alertStats[Alert.PLAY.ordinal()];
			monitor.stat += stat;
			count += 1;
			if (!isAchievable && stat < 1)
			{
				isAchievable = true;				
				monitor.notification = "You need to play with " + torratiaDB.petName + "!";
				monitor.notificationDrawableID = R.drawable.icon_games;
			}
		}
		if (!isAchievable)	
			monitor.notification = torratiaDB.petName + " is happy!";
      	if (count == 0)
    		monitor.stat = 1;
		else
    		monitor.stat /= count;
		loadMonitor(monitor);
		return monitor;
	}
	
	/**
	 * Reads nothing from the database: it is always full and always shows the same message.
	 */
	private MonitorParams loadMonitorSocial(TorratiaDB torratiaDB)
	{
		MonitorParams monitor = new MonitorParams(R.id.iconSocial, R.drawable.icon_social, R.drawable.icon_social_pressed);
		monitor.stat = 1;
		monitor.notification = "Play with your friends!\nComming soon...";
		loadMonitor(monitor);
		return monitor;
	}
	
	/**
	 * Runs on every update and replaces the view's click and touch listeners, so they always hold
	 * the latest params and bitmap.
	 */
	private void loadMonitor(MonitorParams monitorParams)
	{
		final ImageView imgMonitor = (ImageView) activity.findViewById(monitorParams.iconViewID);
		final MonitorParams monitorParamsFinal = monitorParams;
		imgMonitor.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				clickMonitor(monitorParamsFinal);
			}        	
        });
		Bitmap bitmap = ai.getBitmap(monitorParams.iconDrawableID);
		//grey out the upper part of the icon in proportion to the missing stat
		if (monitorParams.stat < 1)
		{
				Bitmap bw = TorratiaUtility.bitmapToGrayscale(bitmap);
				int w = bitmap.getWidth();
				// Example: a 100px icon with stat 0.3 gives hbw 70, so rows 70 to 100 are copied
				// back in colour and the top 70 rows stay grey.
				int hbw = (int) (bitmap.getHeight() * (1f - monitorParams.stat));
				int h = bitmap.getHeight();				
				Canvas canvas = new Canvas(bw);
	    		canvas.drawBitmap(bitmap, 
	    			new Rect(0, hbw, w, h), new Rect(0, hbw, w, h), null);				
	    		bitmap = bw;
		}
    	
		final Bitmap bitmapFinal = bitmap;
		imgMonitor.setImageBitmap(bitmapFinal);
		
		//if there is an alternate bitmap to show when pressed
		if (monitorParamsFinal.iconDrawableIDPressed != monitorParamsFinal.iconDrawableID)
		{
			imgMonitor.setOnTouchListener(new View.OnTouchListener() 
			{		
	        	@Override
	        	public boolean onTouch(View v, MotionEvent event) 
	        	{
	        		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
	        			imgMonitor.setImageBitmap(bitmapFinal);
	        		else
	        			imgMonitor.setImageResource(monitorParamsFinal.iconDrawableIDPressed);
	        		// Returning false lets the click listener still receive the tap after the
	        		// image swap.
	        		return false;
	        	}
			});
		}
	}
	
	private void unclickMonitor()
	{
		// Zero ids give no activity and no notification, so no splash is shown.
		clickMonitor(new MonitorParams(0, 0, 0));
	}
	
	private void clickMonitor(MonitorParams monitorParams)
	{
		if (monitorParams.hasActivity())
		{
			Bitmap bitmap;
			synchronized(hashActivityBitmaps)
			{
				bitmap = hashActivityBitmaps.get(monitorParams.activityDrawableID);
			}
	    	// clickActivity reads these params back from the tag to decide what the press does.
	    	btnActivity.setTag(monitorParams);			
			btnActivity.setImageBitmap(bitmap);
			btnActivity.setClickable(true);
        	btnActivity.setVisibility(View.VISIBLE);
        	btnActivity.startAnimation(fadeIn);			
		}
		else
		{
			if (!monitorParams.hasActivity() && monitorParams.notification != null)
			{
				// The scene is marked as being in a sub-activity before the splash is started.
				scene.setInSubActivity();
				int drawableID = monitorParams.notificationDrawableID;
				if (drawableID < 0)
					drawableID = monitorParams.iconDrawableID;
				TorratiaSplashNotification.showNotificationsForResult(
					activity, 
					NOTIFICATION_REQUEST_CODE, 
					new Params(monitorParams.notification, drawableID));
			}
			// A null tag makes the next button press minimize the bar.
			btnActivity.setTag(null);
			
			Bitmap bitmap;
			synchronized(hashActivityBitmaps)
			{
				bitmap = hashActivityBitmaps.get(R.drawable.btn_down);
			}
			btnActivity.setImageBitmap(bitmap);
			btnActivity.setClickable(true);
        	btnActivity.setVisibility(View.VISIBLE);
        	btnActivity.startAnimation(fadeIn);						
		}
	}
	
	/**
	 * A null tag minimizes the bar. If the stored params carry a notification, such as a missing
	 * comb or medicine, a splash is shown instead of starting anything. Otherwise the alert picks
	 * the interaction.
	 */
	private void clickActivity()
	{
		if (btnActivity.getTag() == null)
		{
			minimize();
		}
		else
		{
			MonitorParams params = (MonitorParams) btnActivity.getTag();
			if (params.notification == null)
			{
				switch (params.activityAlert)
				{
					case FEED:
					{
						minimize();
						ai.interactionStart(new EatInteraction());
					}
					break;
					case WASH:
					{
						minimize();
						ai.interactionStart(new BathInteraction());
					}
					break;
					case COMB:
					{
						minimize();
						ai.interactionStart(new CombInteraction());
					}
					break;
					case SICK:
					{
						minimize();
						ai.interactionStart(new CureInteraction());
					}
					break;
					// Sleep hands control to the activity without minimizing first.
					case SLEEP:
						activity.closeAndStartNightSleep();
					break;
					// Alerts with no interaction here leave the press doing nothing.
					default:
					break;
				}
			}
			else
			{
				scene.setInSubActivity();
				TorratiaSplashNotification.showNotificationsForResult(
					activity, 
					NOTIFICATION_REQUEST_CODE, 
					new Params(params.notification, params.activityDrawableID));					
			}
		}
	}
	
	/**
	 * The list must hold every activityDrawableID a monitor can set, plus btn_down; an id left out
	 * gives a null image on the button.
	 */
	private void loadBitmaps(int maxSidePx)
	{
 		synchronized(hashActivityBitmaps)
		{
 			for (int drawable : new int[] {
			     R.drawable.btn_down,
			     R.drawable.bottle,
			     R.drawable.food_bowl_full,
			     R.drawable.bathtub_back,
			     R.drawable.comb, 
			     R.drawable.cure, 
			     R.drawable.moon,
			     })
 			{
 				Bitmap bitmap = ai.getBitmap(drawable);
 				bitmap = TorratiaUtility.scaleBitmapDownToDimensions(bitmap, maxSidePx, maxSidePx);
 				hashActivityBitmaps.put(drawable, bitmap);			
 			}
		}
	}
	
	/**
	 * Distinct codes passed to each showForResult call, so a returned result can be matched to the
	 * screen that was opened.
	 */
	public static final int NOTIFICATION_REQUEST_CODE = 1;
	public static final int HELP_REQUEST_CODE = 2;
	public static final int STORE_REQUEST_CODE = 3;
	public static final int GAMES_NOTIFICATION_REQUEST_CODE = 4;
	public static final int GAMES_REQUEST_CODE = 5;
	public static final int MENU_REQUEST_CODE = 6;
	
	/**
	 * Wires help, store and games buttons; each marks the scene as being in a sub-activity before
	 * opening another screen.
	 */
	public void loadButtons()
	{
		synchronized(this) 
		{
	    	ImageButton btnHelp = (ImageButton) activity.findViewById(R.id.btnHelp);
	    	btnHelp.setOnClickListener(new OnClickListener()
	        {
				@Override
				public void onClick(View v) 
				{
					scene.setInSubActivity();
					TorratiaHelp.showForResult(activity, HELP_REQUEST_CODE);
				}        	
	        });
	    	
	    	ImageButton btnStore = (ImageButton) activity.findViewById(R.id.btnStore);
	    	btnStore.setOnClickListener(new OnClickListener()
	        {
				@Override
				public void onClick(View v) 
				{
					scene.setInSubActivity();
					TorratiaStore.showForResult(activity, STORE_REQUEST_CODE);
				}        	
	        });
	    	
	    	ImageButton btnGames = (ImageButton) activity.findViewById(R.id.btnGames);
	    	btnGames.setOnClickListener(new OnClickListener()
	        {
				@Override
				public void onClick(View v) 
				{
					scene.setInSubActivity();
					//if maxed out
					if (ai.torratiaDB.alertStats[Alert.PLAY.ordinal()] >= 1)
					{
						// A PLAY stat of 1 or more shows a splash instead of the game chooser; the
						// sub-activity flag is set in both cases.
						TorratiaSplashNotification.showNotificationsForResult(
								activity, 
								GAMES_NOTIFICATION_REQUEST_CODE, 
								new Params(
										new String[] 
										{
											ai.torratiaDB.petName + " doesn't need\nto play, can only practice!"
										}, 
										new int[] {R.drawable.icon_games}));							
					}
					else
					{
						TorratiaGameChooser.showForResult(activity, GAMES_REQUEST_CODE);
					}
				}        	
	        });
		}
	}
}
