package com.torratia.ai;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.torratia.R;
import com.torratia.TorratiaDB;
import com.torratia.TorratiaService;
import com.torratia.ai.games.Game;
import com.torratia.ai.interaction.SceneInteraction;
import com.torratia.scene.ITorratiaScene;
import com.torratia.scene.SceneClosedException;
import com.torratia.scene.SceneListener;
import com.torratia.scene.SceneObject;
import com.torratia.scene.objects.SceneAlertObject;
import com.torratia.scene.objects.SceneHouse;
import com.torratia.scene.objects.SceneNotification;
import com.torratia.scene.objects.ScenePoop;
import com.torratia.scene.pet.ScenePet;
import com.torratia.wallpaper.TorratiaWallpaper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The brain of a scene (the wallpaper or the interaction screen). It owns the scene objects and
 * their drawing order, turns touches into gestures for the objects and listeners, runs one
 * interaction or game at a time, reports done alerts, and moves the pet on its own while nothing
 * else does.
 *
 * All delayed work runs on the scene handler. The object list has its own lock, the AI monitor
 * guards the loop and the current interaction, and no pet lock is taken while either is held.
 */
public class TorratiaAI
{
	/**
	 * A decision the AI sends to the current interaction through onAIDecision.
	 */
	public static class DecisionNotification
	{
		public enum Type
		{
			IN_BED	// the pet has reached its bed; stateVersion is the pet's version at that time
		}

		public Type type;
		public int stateVersion;

		public DecisionNotification(Type type, int stateVersion)
		{
			this.type = type;
			this.stateVersion = stateVersion;
		}
	}

	private static final long TICK_MS = 500;
	private static final float NAP_MAX_SEC = 120f;

	public ScenePet pet;
	public TorratiaDB torratiaDB;
	public SceneObject food;
	public SceneHouse house;

	private final ITorratiaScene scene;
	private final boolean activityMode;
	private final Random rand = new Random();

	// Drawing order is normalObjects, then backObjects, then the notification. Guarded by objectsLock.
	private final Object objectsLock = new Object();
	private final List<SceneObject> normalObjects = new ArrayList<SceneObject>();
	private final List<SceneObject> backObjects = new ArrayList<SceneObject>();
	private final Set<SceneObject> focusableObjects = new HashSet<SceneObject>();
	private volatile SceneObject[] drawableObjects = new SceneObject[0];
	private volatile SceneNotification notification;
	private volatile SceneObject heldObject;	// written under objectsLock

	private ScenePoop poop;
	private SceneAlertObject droppedPacifier;

	private final List<SceneListener> listeners = new CopyOnWriteArrayList<SceneListener>();
	private volatile SceneInteraction current;

	private GestureDetector gestureDetector;
	private volatile int[] moveBounds;	// left, top, right, bottom, or null for the whole scene

	private volatile boolean looping;	// written under the AI monitor
	private ScenePet freeMovesPet;
	private long nextDecisionMs;
	private final Runnable loopRunner = new Runnable()
	{
		public void run()
		{
			loopStep();
		}
	};

	public TorratiaAI(ITorratiaScene scene, boolean activityMode)
	{
		this.scene = scene;
		this.activityMode = activityMode;
		torratiaDB = new TorratiaDB(scene.sceneGetContext(), activityMode);
		torratiaDB.loadFromPersistence();
		// A stand-in so hosts can lock on ai.pet before they build their own pet.
		pet = new ScenePet(scene, this);
		notification = new SceneNotification(scene);
		refreshDrawableObjects();
	}

	/*** lifecycle ***/

	/**
	 * Starts the loop and the pet's free moves if they are not running. Safe to call again.
	 */
	public void start()
	{
		Handler handler = getHandler();
		if (handler == null)
			return;
		synchronized(this)
		{
			if (!looping)
			{
				looping = true;
				handler.removeCallbacks(loopRunner);
				handler.postDelayed(loopRunner, TICK_MS);
			}
		}
		runFreeMoves();
	}

	/**
	 * Stops the loop and the free moves. The pet, the objects and the notification stay.
	 */
	public void close()
	{
		synchronized(this)
		{
			looping = false;
		}
		Handler handler = getHandler();
		if (handler != null)
			handler.removeCallbacks(loopRunner);
		closeFreeMoves();
	}

	// Pausing is closing, and unpausing is starting: flags, not counters.
	public void pause()
	{
		close();
	}

	public void unpause()
	{
		start();
	}

	public void keepAlive()
	{
		SceneInteraction interaction = current;
		if (interaction != null)
			interaction.keepAlive();
	}

	/*** scene objects ***/

	/**
	 * Adds (or moves) the object in front of the normal objects.
	 */
	public void addSceneObject(SceneObject obj, boolean focusable)
	{
		addSceneObject(obj, focusable, false);
	}

	/**
	 * Adds (or moves) the object to the back group, which is drawn after the normal objects and
	 * so is touched first.
	 */
	public void addSceneObjectBack(SceneObject obj, boolean focusable)
	{
		addSceneObject(obj, focusable, true);
	}

	private void addSceneObject(SceneObject obj, boolean focusable, boolean back)
	{
		if (obj == null)
			return;
		// Placing an object moves its anchor only: its drawing follows here.
		synchronized(obj)
		{
			obj.invalidate();
		}
		synchronized(objectsLock)
		{
			normalObjects.remove(obj);
			backObjects.remove(obj);
			(back ? backObjects : normalObjects).add(obj);
			setSceneObjectFocusable(obj, focusable);
			refreshDrawableObjects();
		}
	}

	public void removeSceneObject(SceneObject obj)
	{
		if (obj == null)
			return;
		SceneObject[] remaining;
		synchronized(objectsLock)
		{
			if (!normalObjects.remove(obj) && !backObjects.remove(obj))
				return;
			focusableObjects.remove(obj);
			if (heldObject == obj)
				heldObject = null;
			refreshDrawableObjects();
			remaining = drawableObjects;
		}
		// Nothing may stay bound to an object that left the scene (e.g. the pet to the bathtub).
		for (SceneObject other : remaining)
		{
			synchronized(other)
			{
				other.boundRemove(obj);
			}
		}
	}

	public void bumpSceneObjectToFront(SceneObject obj)
	{
		boolean focusable;
		synchronized(objectsLock)
		{
			if (!normalObjects.contains(obj) && !backObjects.contains(obj))
				return;
			focusable = focusableObjects.contains(obj);
		}
		addSceneObject(obj, focusable, false);
	}

	public void setSceneObjectFocusable(SceneObject obj, boolean focusable)
	{
		synchronized(objectsLock)
		{
			if (focusable)
				focusableObjects.add(obj);
			else
				focusableObjects.remove(obj);
		}
	}

	/**
	 * A snapshot in drawing order, safe to iterate while the scene changes.
	 */
	public SceneObject[] getDrawableObjects()
	{
		return drawableObjects;
	}

	public boolean isSceneObjectInteracted()
	{
		return heldObject != null;
	}

	public void addSceneListener(SceneListener listener)
	{
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	/**
	 * Clears the scene for a new build: objects, focus, touch state and the AI's own objects, then
	 * makes a new notification. The house and the listeners stay.
	 */
	public void resetSceneObjects()
	{
		SceneNotification oldNotification;
		synchronized(objectsLock)
		{
			normalObjects.clear();
			backObjects.clear();
			focusableObjects.clear();
			heldObject = null;
			oldNotification = notification;
			notification = new SceneNotification(scene);
			refreshDrawableObjects();
		}
		food = null;
		removePoop();
		droppedPacifier = null;
		oldNotification.close();
	}

	/**
	 * Brings the AI's own objects in line with the DB: drops any food left by an interaction, and
	 * shows the poop or the dropped pacifier while that alert is critical.
	 */
	public void placeSceneObjects()
	{
		removeSceneObject(food);
		food = null;
		updateAlertObjects(true);
	}

	/**
	 * After the DB was reloaded (the widget may have moved): removes the AI's objects whose alert
	 * is over and places the others anew.
	 */
	public void initSceneObjects()
	{
		updateAlertObjects(false);
		if (scene.sceneGetWidth() <= 0 || scene.sceneGetHeight() <= 0)
			return;
		for (SceneObject obj : new SceneObject[] {poop, droppedPacifier})
			if (obj != null)
				placeInWidget(obj);
	}

	private void updateAlertObjects(boolean create)
	{
		if (!TorratiaService.alertIsCritical(TorratiaDB.Alert.CLEAN, torratiaDB))
			removePoop();
		else if (poop == null && create)
		{
			poop = new ScenePoop(scene, pet, null);
			placeInWidget(poop);
			// Steps the two poop frames until it is touched.
			poop.animate(SceneObject.STATE_WAIT, 365*24*3600, 500);
			addSceneObject(poop, true);
		}

		if (!TorratiaService.alertIsCritical(TorratiaDB.Alert.PACIFIER, torratiaDB))
		{
			removeSceneObject(droppedPacifier);
			droppedPacifier = null;
		}
		else if (droppedPacifier == null && create)
		{
			final SceneAlertObject pacifier = new SceneAlertObject(scene, false, R.drawable.pacifier_dropped);
			pacifier.setOnPlacedOn(pet, new Runnable()
			{
				public void run()
				{
					ScenePet p = pet;
					synchronized(p)
					{
						pacifier.visible = false;
						p.putPacifier(true);
						p.invalidate();
					}
					p.alertPutPacifier();
					scene.sceneInvalidate();
				}
			});
			droppedPacifier = pacifier;
			placeInWidget(pacifier);
			addSceneObject(pacifier, true);
		}
	}

	private void removePoop()
	{
		ScenePoop oldPoop = poop;
		poop = null;
		if (oldPoop == null)
			return;
		// Ends its frame steps.
		oldPoop.changeState(SceneObject.STATE_WAIT);
		removeSceneObject(oldPoop);
	}

	/*** touch ***/

	/**
	 * Feeds the gesture detector, and releases the held object when the finger goes up.
	 * Always returns true so that the view keeps sending the gesture.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		if (gestureDetector == null)
		{
			gestureDetector = new GestureDetector(scene.sceneGetContext(), gestureListener, getHandler());
			// The long press is timed by longPressRunner: after the detector's own, it ignores the
			// rest of the gesture, so a held object could no longer be dragged or thrown.
			gestureDetector.setIsLongpressEnabled(false);
			// No double taps: a second touch soon after a tap would get neither scrolls, fling nor tap.
			gestureDetector.setOnDoubleTapListener(null);
		}
		gestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			onUp(event);
		return true;
	}

	public void onUp()
	{
		onUp(null);
	}

	/**
	 * Releases the held object (if any) and tells the listeners.
	 * @param event the UP or CANCEL event, or null for a forced release
	 */
	public void onUp(MotionEvent event)
	{
		timeLongPress(false);
		SceneObject obj;
		synchronized(objectsLock)
		{
			obj = heldObject;
			heldObject = null;
		}
		if (obj != null)
			obj.onUp();
		for (SceneListener listener : getListeners())
			listener.onUp(obj);
	}

	private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			int x = (int)e.getX();
			int y = (int)e.getY();
			SceneObject obj;
			synchronized(objectsLock)
			{
				obj = findTouchedObject(x, y);
				heldObject = obj;
			}
			longPressed = false;
			timeLongPress(true);
			if (obj != null)
				obj.onDown();
			for (SceneListener listener : getListeners())
				listener.onDown(obj, x, y);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			timeLongPress(false);
			SceneObject obj = heldObject;
			if (obj != null)
				obj.onScroll((int)distanceX, (int)distanceY);
			for (SceneListener listener : getListeners())
				listener.onScroll(obj, (int)distanceX, (int)distanceY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			SceneObject obj = heldObject;
			if (obj != null)
				obj.onFling(velocityX, velocityY);
			for (SceneListener listener : getListeners())
				listener.onFling(obj, velocityX, velocityY);
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			// A finger held past a long press makes no tap.
			if (longPressed)
				return true;
			SceneObject obj = heldObject;
			for (SceneListener listener : getListeners())
				listener.onTap(obj);
			return true;
		}
	};

	// A finger held still on the scene: the held object gets its long press.
	private volatile boolean longPressed;
	private final Runnable longPressRunner = new Runnable()
	{
		public void run()
		{
			longPressed = true;
			SceneObject obj = heldObject;
			if (obj != null)
				obj.onLongPress();
		}
	};

	// Stops the long-press timer, and starts it anew for a finger that just went down.
	private void timeLongPress(boolean start)
	{
		Handler handler = getHandler();
		if (handler == null)
			return;
		handler.removeCallbacks(longPressRunner);
		if (start)
			handler.postDelayed(longPressRunner, ViewConfiguration.getLongPressTimeout());
	}

	/**
	 * The top-most visible focusable object under the point, or null. Multi-screen objects count
	 * only on the home screen shown. Must run under objectsLock.
	 */
	private SceneObject findTouchedObject(int x, int y)
	{
		int screen = SceneObject.SCREEN_ALL;
		if (scene instanceof TorratiaWallpaper)
			screen = ((TorratiaWallpaper)scene).getHomeScreenIndex();
		SceneObject[] objs = drawableObjects;
		for (int i = objs.length - 1; i >= 0; i--)
		{
			SceneObject obj = objs[i];
			if (!obj.visible || !focusableObjects.contains(obj))
				continue;
			if (obj.getMultiScreenMode() && obj.positionScreen != SceneObject.SCREEN_ALL && screen != SceneObject.SCREEN_ALL && obj.positionScreen != screen)
				continue;
			if (x >= obj.positionX - obj.ANCHOR_LEFT_BUFFER && x <= obj.positionX + obj.ANCHOR_RIGHT_BUFFER &&
					y >= obj.positionY - obj.ANCHOR_TOP_BUFFER && y <= obj.positionY + obj.ANCHOR_BOTTOM_BUFFER)
				return obj;
		}
		return null;
	}

	private List<SceneListener> getListeners()
	{
		List<SceneListener> result = new ArrayList<SceneListener>(listeners);
		SceneInteraction interaction = current;
		if (interaction != null)
			result.add(interaction);
		return result;
	}

	/*** interactions and games ***/

	/**
	 * Ends the current interaction, then initialises the new one, makes it current and starts it.
	 * @return the result of the interaction's start()
	 */
	public boolean interactionStart(SceneInteraction interaction)
	{
		SceneInteraction old = current;
		if (old != null)
			old.cleanup();
		interactionOver(old);
		interaction.init(scene, this);
		// Current before start(), since some interactions end themselves from inside start().
		current = interaction;
		return interaction.start();
	}

	public boolean interactionIsOn()
	{
		return current != null;
	}

	public boolean interactionIsOn(SceneInteraction interaction)
	{
		return interaction != null && current == interaction;
	}

	public synchronized void interactionOver(SceneInteraction interaction)
	{
		if (interaction != null && current == interaction)
			current = null;
	}

	/**
	 * Creates a game of the given type and starts it as the current interaction.
	 * @return the game's start() result; false means the game keeps the loop off
	 */
	public boolean gameStart(Game.Type type)
	{
		return interactionStart(type.create());
	}

	/*** notifications and alerts ***/

	public SceneNotification getNotification()
	{
		return notification;
	}

	public void notificationShow(String[] text)
	{
		notificationShow(text, false, null);
	}

	public void notificationShow(String[] text, boolean v)
	{
		notificationShow(text, v, null);
	}

	/**
	 * @param v adds the check mark
	 * @param postRunner runs once the notification is gone or replaced, may be null
	 */
	public void notificationShow(String[] text, boolean v, Runnable postRunner)
	{
		getNotification().show(text, v, postRunner);
	}

	public void notifyAlertDone(TorratiaDB.Alert alert, int points, int credits)
	{
		notifyAlertDone(alert, points, credits, null, null);
	}

	/**
	 * Reports a done alert to the service (which persists it), mirrors it in the DB in memory,
	 * shows it with the optional text and post-runner, and tells the listeners and the current
	 * interaction on the handler.
	 */
	public void notifyAlertDone(TorratiaDB.Alert alert, int points, int credits, String text, Runnable postRunner)
	{
		TorratiaService.notifyAlertDrop(scene.sceneGetContext(), alert, points, credits);
		ScenePet p = pet;
		synchronized(p)
		{
			if (TorratiaService.alertIsCritical(alert, torratiaDB))
				torratiaDB.alertTimeEpoch = null;
			torratiaDB.alertStats[alert.ordinal()] = 1f;
			if (alert == TorratiaDB.Alert.SICK)
				torratiaDB.medicine = false;
		}
		// The poop or pacifier of the alert that is no longer critical goes.
		updateAlertObjects(false);

		getNotification().showAlertDone(alert, points, credits, p, text, postRunner);
		scene.sceneInvalidate();

		post(new Runnable()
		{
			public void run()
			{
				for (SceneListener listener : getListeners())
					listener.onDBUpdate();
			}
		});
	}

	public void animatePetAlert()
	{
		ScenePet p = pet;
		synchronized(p)
		{
			if (TorratiaService.alertIsCritical(torratiaDB.alertNext, torratiaDB))
				p.animateAlert(torratiaDB.alertNext, 4f);
		}
	}

	/**
	 * Ends a timed night sleep when the pet leaves its sleep. Enough sleep drops the SLEEP alert.
	 */
	public void closeNightSleep()
	{
		if (torratiaDB.sleepTimeEpoch == null)
			return;
		boolean enough = TorratiaService.isNightSleepEnough(torratiaDB);
		TorratiaService.notifyNightSleep(scene.sceneGetContext(), false);
		torratiaDB.sleepTimeEpoch = null;
		if (enough && torratiaDB.alertStats[TorratiaDB.Alert.SLEEP.ordinal()] < 1f)
			notifyAlertDone(TorratiaDB.Alert.SLEEP, 10, 5);
	}

	/*** bitmaps ***/

	public Bitmap getBitmap(int drawableID)
	{
		return SceneObject.getBitmap(scene, drawableID);
	}

	public Bitmap getBitmap(int drawableID, int maxWidthDp)
	{
		return SceneObject.getBitmap(scene, drawableID, maxWidthDp);
	}

	/*** pet control ***/

	/**
	 * Limits where the AI sends the pet (scene coordinates, inclusive).
	 */
	public void setMoveToBounds(int minX, int minY, int maxX, int maxY)
	{
		moveBounds = new int[] {minX, minY, maxX, maxY};
	}

	public void unsetMoveToBounds()
	{
		moveBounds = null;
	}

	/**
	 * The pet runs by (dx, dy), stopping at the move bounds.
	 */
	public void move(int dx, int dy)
	{
		ScenePet p = pet;
		synchronized(p)
		{
			int[] area = getMoveArea();
			int x = clampTo(area[0] + p.ANCHOR_LEFT_BUFFER, area[2] - p.ANCHOR_RIGHT_BUFFER, p.positionX + dx);
			int y = clampTo(area[1] + p.ANCHOR_TOP_BUFFER, area[3] - p.ANCHOR_BOTTOM_BUFFER, p.positionY + dy);
			p.move(SceneObject.STATE_MOVE, x - p.positionX, y - p.positionY, 2*getPetBaseSpeed());
		}
	}

	/**
	 * The pet's walking speed in pixels per second.
	 */
	public float getPetBaseSpeed()
	{
		return 80f * scene.sceneGetScreenDensity();
	}

	/**
	 * Walks the pet into the house and lays it down there (or just lays it down without a house),
	 * then sends IN_BED to the current interaction.
	 */
	public void petGoToBed()
	{
		final ScenePet p = pet;
		final SceneHouse h = house;
		Runnable inBed = new Runnable()
		{
			public void run()
			{
				final DecisionNotification notif;
				synchronized(p)
				{
					p.changeState(ScenePet.STATE_LAY);
					// After changeState, which resets the clip when entering LAY.
					if (h != null)
						h.clip(p);
					notif = new DecisionNotification(DecisionNotification.Type.IN_BED, p.stateVersion);
				}
				scene.sceneInvalidate();
				post(new Runnable()
				{
					public void run()
					{
						SceneInteraction interaction = current;
						if (interaction != null)
							interaction.onAIDecision(notif);
					}
				});
			}
		};
		synchronized(p)
		{
			if (h != null && p.d.bitmap != null)
				h.movePetToHouse(p, getPetBaseSpeed(), inBed);
			else
				inBed.run();
		}
	}

	/*** the loop ***/

	private void loopStep()
	{
		if (!looping)
			return;
		SceneInteraction interaction = current;
		if (interaction != null)
		{
			// Nothing else expires interactions in the interaction screen.
			if (activityMode)
				interaction.keepAlive();
			interaction = current;
			if (interaction != null)
				interaction.onAIDecision(null);
		}
		else
		{
			if (freeMovesPet != pet)
				runFreeMoves();
			decide();
		}
		Handler handler = getHandler();
		synchronized(this)
		{
			if (looping && handler != null)
			{
				// A start() during this step may already have posted one.
				handler.removeCallbacks(loopRunner);
				handler.postDelayed(loopRunner, TICK_MS);
			}
		}
	}

	/**
	 * Rest restores energy; every few seconds the next act is picked by energy: a rested pet
	 * walks, a tired one sits, lays down and naps, and wakes with a stretch. The pet is left alone
	 * while it is held, stroked, moving, busy, sick or asleep for the night.
	 */
	private void decide()
	{
		ScenePet p = pet;
		if (!isInScene(p) || heldObject == p)
			return;
		synchronized(p)
		{
			if (p.isStroked())
				return;
			if (p.state == ScenePet.STATE_SLEEP && torratiaDB.sleepTimeEpoch != null)
				return;
			switch (p.state)
			{
			case ScenePet.STATE_SIT: p.energy += (1 - p.energy) * 0.02f; break;
			case ScenePet.STATE_LAY: p.energy += (1 - p.energy) * 0.03f; break;
			case ScenePet.STATE_SLEEP: p.energy += (1 - p.energy) * 0.05f; break;
			}

			long now = System.currentTimeMillis();
			if (now < nextDecisionMs)
				return;
			nextDecisionMs = now + 2000 + rand.nextInt(4000);

			float energy = p.energy;
			switch (p.state)
			{
			case SceneObject.STATE_WAIT:
				if (energy > 0.4f && rand.nextFloat() < 0.6f)
					walk(p);
				else if (energy < 0.1f)
					p.changeState(ScenePet.STATE_SIT);
				break;
			case ScenePet.STATE_SIT:
				if (energy > 0.5f)
					walk(p);
				else if (energy < 0.05f)
					p.changeState(ScenePet.STATE_LAY);
				break;
			case ScenePet.STATE_LAY:
				if (energy > 0.6f)
				{
					if (rand.nextFloat() < 0.5f)
						walk(p);
					else
						p.changeState(ScenePet.STATE_SIT);
				}
				else if (energy < 0.3f && rand.nextFloat() < 0.2f)
					p.sleep(NAP_MAX_SEC);
				break;
			case ScenePet.STATE_SLEEP:
				// A nap (a night sleep returned above).
				if (energy > 0.8f)
					p.animate(ScenePet.STATE_STRETCH, 1.5f);
				break;
			default:
				return;
			}
		}
		scene.sceneInvalidate();
	}

	// Under the pet lock.
	private void walk(ScenePet p)
	{
		int[] area = getMoveArea();
		int[] target = randomPoint(area, p);
		p.move(SceneObject.STATE_MOVE, target[0] - p.positionX, target[1] - p.positionY, getPetBaseSpeed());
		p.energy -= p.energy * 0.2f;
	}

	/**
	 * Runs the free moves of the pet in the scene, and stops those of any earlier pet.
	 */
	private void runFreeMoves()
	{
		closeFreeMoves();
		ScenePet p = pet;
		if (!isInScene(p))
			return;
		p.closeFreeMoves();
		p.runFreeMoves();
		freeMovesPet = p;
	}

	private void closeFreeMoves()
	{
		ScenePet p = freeMovesPet;
		freeMovesPet = null;
		if (p != null)
			p.closeFreeMoves();
	}

	/*** helpers ***/

	// Under objectsLock (or in the constructor).
	private void refreshDrawableObjects()
	{
		List<SceneObject> all = new ArrayList<SceneObject>(normalObjects);
		all.addAll(backObjects);
		all.add(notification);
		drawableObjects = all.toArray(new SceneObject[all.size()]);
	}

	private boolean isInScene(SceneObject obj)
	{
		synchronized(objectsLock)
		{
			return normalObjects.contains(obj) || backObjects.contains(obj);
		}
	}

	private Handler getHandler()
	{
		try
		{
			return scene.sceneGetHandler();
		}
		catch (SceneClosedException e)
		{
			return null;
		}
	}

	private void post(Runnable runnable)
	{
		Handler handler = getHandler();
		if (handler != null)
			handler.post(runnable);
	}

	private int[] getMoveArea()
	{
		int[] bounds = moveBounds;
		if (bounds != null)
			return bounds;
		return new int[] {0, 0, scene.sceneGetWidth() - 1, scene.sceneGetHeight() - 1};
	}

	/**
	 * The widget in scene coordinates if the DB has one, or the whole scene.
	 */
	private int[] getWidgetArea()
	{
		TorratiaDB db = torratiaDB;
		if (db.wallpaperWidgetMinX < 0 || db.wallpaperWidgetMinY < 0 || db.wallpaperWidgetMaxX <= db.wallpaperWidgetMinX || db.wallpaperWidgetMaxY <= db.wallpaperWidgetMinY)
			return new int[] {0, 0, scene.sceneGetWidth() - 1, scene.sceneGetHeight() - 1};
		int offsetY = scene.sceneGetWidgetOffsetY();
		return new int[] {db.wallpaperWidgetMinX, db.wallpaperWidgetMinY + offsetY, db.wallpaperWidgetMaxX, db.wallpaperWidgetMaxY + offsetY};
	}

	private void placeInWidget(SceneObject obj)
	{
		int[] point = randomPoint(getWidgetArea(), obj);
		synchronized(obj)
		{
			obj.setPositionInBounds(point[0], point[1]);
			obj.invalidate();
		}
	}

	/**
	 * A random anchor position that keeps the whole object inside the area, or the area's middle
	 * on an axis where the object does not fit.
	 */
	private int[] randomPoint(int[] area, SceneObject obj)
	{
		int x1 = area[0] + obj.ANCHOR_LEFT_BUFFER, x2 = area[2] - obj.ANCHOR_RIGHT_BUFFER;
		int y1 = area[1] + obj.ANCHOR_TOP_BUFFER, y2 = area[3] - obj.ANCHOR_BOTTOM_BUFFER;
		return new int[] {
			clampTo(x1, x2, x1 + (int)(rand.nextFloat() * (x2 - x1 + 1))),
			clampTo(y1, y2, y1 + (int)(rand.nextFloat() * (y2 - y1 + 1)))};
	}

	private static int clampTo(int min, int max, int value)
	{
		if (min > max)
			return (min + max) / 2;
		return Math.max(min, Math.min(max, value));
	}
}
