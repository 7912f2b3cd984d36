/*
 * Draws a pet from a body drawable `d` and a head drawn relative to it, with ordered underlay and
 * overlay lists for items such as the diaper, pacifier, alerts and the female head. invalidate()
 * turns the inherited state, babyMode, headState, tailWiggle, animateChoice and the step counters
 * into drawable ids, and decodes each id once into a per-pet cache. It then prepares every
 * drawable for the current facing direction, and it calls preprocess() first whenever resize,
 * setIsMale or setBabyMode has cleared `preprocessed`. runFreeMoves schedules doFreeMove on the
 * scene handler, which starts squints, mouthing and tail wiggles at random, with odds that grow
 * with the time since each last happened. Touch handlers tell strokes from drags by distance, and
 * pet, eat, chase and goEat start animations or moves that end back in STATE_WAIT. Many methods,
 * and the runnables they post, lock the instance, and version counters let stale posted runnables
 * return without acting.
 */
package com.torratia.scene.pet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.animation.DecelerateInterpolator;

import com.torratia.R;
import com.torratia.TorratiaDB;
import com.torratia.ai.TorratiaAI;
import com.torratia.scene.DrawableDigest;
import com.torratia.scene.DrawableInfoAnchored;
import com.torratia.scene.EmptyScene;
import com.torratia.scene.ITorratiaScene;
import com.torratia.scene.SceneClosedException;
import com.torratia.scene.SceneObject;
import com.torratia.scene.objects.ScenePoop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ScenePet extends SceneObject {
	/**
	 * Frame tables: each is indexed by a step counter modulo its length, so the frames repeat in a
	 * cycle.
	 */
	private static final int[] animPuff = new int[] {R.drawable.head_tongue1, R.drawable.head_tongue2};
	private static final int[] animWalk = new int[] {R.drawable.body_walk2, R.drawable.body_walk3};
	private static final int[] animWalkBack = new int[] {R.drawable.body_walkback4, R.drawable.body_walkback3, R.drawable.body_walkback2, R.drawable.body_walkback1};
	private static final int[] animPetBack = new int[] {R.drawable.body_sleepback1, R.drawable.body_layback, R.drawable.body_sleepback2};
	private static final int[] animSleep = new int[] {R.drawable.body_lay1, R.drawable.body_lay2};
	private static final int[] animSleepBack = new int[] {R.drawable.body_sleepback1, R.drawable.body_sleepback2};
	private static final int[] animHeadPet = new int[] {R.drawable.head_patted1, R.drawable.head_patted2};
	private static final int[] animHeadLick = new int[] {R.drawable.head_lick1, R.drawable.head_lick2, R.drawable.head_lick3};
	private static final int[] animComb = new int[] {R.drawable.body_comb1, R.drawable.body_comb2, R.drawable.body_comb3};
	private static final int[] animHeadComb = new int[] {R.drawable.head_comb1, R.drawable.head_comb2, R.drawable.head_comb3};
	private static final int[] animHeadLickPacifier = new int[] {R.drawable.head_lick_pacifier1, R.drawable.head_lick_pacifier2, R.drawable.head_lick_pacifier3};
	private static final int[] animHeadFemaleLick = new int[] {R.drawable.head_lick1_female, R.drawable.head_lick2_female, R.drawable.head_lick3_female};
	private static final int[] animHeadEat = new int[] {R.drawable.head_eat1, R.drawable.head_eat2, R.drawable.head_eat3};
	/**
	 * Repeated ids keep a frame on screen for consecutive steps. With eleven entries, step 11
	 * wraps back to the first body_stretch2.
	 */
	private static final int[] animStretch = new int[] {R.drawable.body_stretch2, R.drawable.body_stretch2, R.drawable.body_stretch2, R.drawable.body_stretch2,
		R.drawable.body_stretch4, R.drawable.body_stretch3, R.drawable.body_stretch2, R.drawable.body_stretch3, R.drawable.body_stretch2, R.drawable.body_stretch4, R.drawable.body_stretch3};


	/**
	 * Pet-specific state ids, compared against the inherited `state` field together with
	 * superclass states such as STATE_WAIT, STATE_MOVE, STATE_DRAG and STATE_FLING.
	 */
	public static final int STATE_PET = 101;
	public static final int STATE_CHASE = 102;
	public static final int STATE_GO_EAT = 103;
	public static final int STATE_EAT = 104;
	public static final int STATE_STRETCH = 105;
	public static final int STATE_SIT = 107;
	public static final int STATE_PET_BACK = 108;
	public static final int STATE_LAY = 109;
	public static final int STATE_SLEEP = 110;
	public static final int STATE_WASH = 111;
	public static final int STATE_HIDE = 112;
	public static final int STATE_COMB = 113;
	public static final int STATE_SICK = 114;


	/**
	 * Set in preprocess to the larger side of the standing body bitmap. onScroll uses it as the
	 * drag radius, and 1.1 times it as the scroll length that counts as a stroke.
	 */
	private int DISTANCE_TO_ACTIVATE_DRAG;

	/**
	 * Time of the latest stroke gesture, or null when no stroke is in progress; isStroked only
	 * honours it for 1000 ms.
	 */
	private Long lastStrokeEpoch = null;

	/**
	 * When true, getDrawState forces the LAY_BACK pose whatever the state, and setBabyMode keeps a
	 * diaper overlay in place.
	 */
	protected boolean babyMode = false;
	/**
	 * Every bitmap decoded by getBitmap is scaled by this factor. Changing it through resize
	 * forces the cache to be rebuilt.
	 */
	private float sizeFactor = 1.0f;
	private boolean isMale = true;
	/**
	 * False makes the next invalidate() run preprocess(), which rebuilds the state sets, the
	 * bitmap cache and the anchor buffers.
	 */
	public boolean preprocessed = false;


	/**
	 * Selects the sad head variants, and blocks free mouthing unless a chew overlay is present.
	 */
	public boolean isSad = false;


	/**
	 * Scroll path length gathered while not dragging; reset on finger up, on a drag start, and
	 * after each stroke it triggers.
	 */
	private float scrollDist;
	/**
	 * Picks the variant inside STATE_PET and STATE_PET_BACK: 0 is head pat, 1 is lick and 2 is
	 * belly stroke. It becomes -1 once a pet animation ends, which lets onScroll count a new
	 * stroke.
	 */
	protected int animateChoice;
	/**
	 * True while eating from a bottle. The bottle goes in the CHEW slot, and getDrawState keeps
	 * the WAIT pose instead of EAT.
	 */
	protected boolean eatBottle;


	/**
	 * Raised by onMoveNotification when the chased target moves, and consumed by onMoveStepDone to
	 * retarget the move.
	 */
	private boolean flagMoveAdjust;
	private SceneObject target;


	/**
	 * Pose chosen by the latest invalidate(); recomputed on every call.
	 */
	protected DrawState drawState;

	/**
	 * Non-null only for a female pet. It is appended to the overlays with `head` as its reference,
	 * so it follows the head.
	 */
	private DrawableInfoRelative headOverlayFemale;

	/**
	 * Raised on drag release and at the end of a pet by 20% of the gap to 1 (0.5 becomes 0.6). Cut
	 * to 40% of its value when a free mouthing or wiggle starts (0.6 becomes 0.24).
	 */
	public float energy;

	/**
	 * Cache from drawable resource id to decoded digest. preprocess replaces it, so a new size or
	 * sex reloads bitmaps at the current sizeFactor.
	 */
	private Map<Integer,DrawableDigest> hashDrawableIDToDigest;


	/**
	 * Set when a pet animation returns to WAIT. doFreeMove reads it once and clears it, and a true
	 * value makes mouthing almost certain on that pass.
	 */
	public boolean hightented;
	/**
	 * Sets of states in which each free move may start, built in preprocess.
	 */
	private StateHash oralMoveStates;
	private StateHash oralMoveLikelyStates;
	private StateHash squintStates;
	private StateHash wiggleStates;

	//states for FREE MOVES
		////ALL MOVES
		private long freeMoveWaitMs = 1000l;
		/**
		 * The last-move times start at construction, and the odds for each free move are 1 -
		 * 0.5^(elapsed/freq), so none can start at elapsed time zero.
		 */
		private long lastSquintEpoch = System.currentTimeMillis();
		private long lastOralEpoch = System.currentTimeMillis();
		private long lastWiggleEpoch = System.currentTimeMillis();


		////EYES
			protected HeadState headState = HeadState.WAIT;
			/**
			 * True while a tail wiggle runs; the parity of wiggleNumSteps alternates between the
			 * wiggle and still body frames.
			 */
			private boolean tailWiggle = false;

			/**
			 * Step counters for the running mouthing and wiggle; each is reset to 0 when its move
			 * starts.
			 */
			protected int oralNumSteps;
			protected int wiggleNumSteps;

			//the epoch ms that the current state will terminate
			private long headFreeMoveEndEpoch;
			/**
			 * A running wiggle ends on the first doFreeMove pass at or after this time.
			 */
			private long wiggleEndEpoch;
			private final long squintMs;		//millis for eyes squint
			/**
			 * Acts as a half-life: 10000 ms after the last squint, each eligible pass has a 50%
			 * chance to squint, and after 20000 ms a 75% chance.
			 */
			private final long squintFreqMs;	//millisec for eyes roleover to require the need to squint
			private final long oralFreqMs;		//millisec for eyes and tongue to need to mouth
			private final long wiggleFreqMs;	//millisec for tailwiggle


	/**
	 * Head drawable, positioned relative to the body `d` and kept as the first entry of
	 * `overlays`.
	 */
	protected DrawableInfoRelative head;

	private float dirtyMeasure = 0;	//0 to 1.0, 0 = sparkling clean

	/**
	 * Records and shows alerts for this pet; needs initAlertsState before alerts refer to the
	 * database.
	 */
	private ScenePetAlertHandler alertsState = new ScenePetAlertHandler(ScenePet.this);

	//clipping of the bitmap
	public int clipLeft=0, clipRight=0, clipTop=0, clipBottom=0;

	/**
	 * Slot names; each ordinal indexes overlayDrawables and underlayDrawables, so each list holds
	 * at most one drawable per slot.
	 */
	public enum Overlay {CAP, HAIR_MESSY_HEAD, HAIR_MESSY_BODY, COLLAR, DIAPER, ALERT,
		CHEW,							//e.g. the child's pacifier, or the bottle, the active chew item
	}

	/**
	 * Remember the drawable held in each slot, so that a put can replace it and a remove can find
	 * it in the list.
	 */
	private DrawableInfoRelative[] overlayDrawables = new DrawableInfoRelative[Overlay.values().length];
	private DrawableInfoRelative[] underlayDrawables = new DrawableInfoRelative[Overlay.values().length];

	public ArrayList<DrawableInfoRelative> underlays;	//drawn first, before any overlays
	/**
	 * putOverlayBack inserts at index 0, ahead of the head; every other add appends.
	 */
	public ArrayList<DrawableInfoRelative> overlays;

	/**
	 * Bumped by closeFreeMoves. A posted free-move runner holding an older value returns without
	 * reposting, which ends the loop.
	 */
	private int freeMovesVersion=0;
	private Runnable freeMovesStepRunner;
	private Random rand;



	/**
	 * DrawState is the body pose derived from state; HeadState is the free move currently shown on
	 * the head.
	 */
	protected enum DrawState {WAIT, MOVE_BACK, EAT, LAY, LAY_BACK, SIT, STRETCH, DRAG, PET};
	protected enum HeadState {WAIT, SQUINT, ORAL_MOVE};
	
	/**
	 * Builds the body with no bitmap yet, then the head relative to it as the first overlay, and
	 * fixes the free-move timings. Bitmaps load on the first invalidate().
	 */
	public ScenePet(ITorratiaScene s, TorratiaAI ai) {
		super(s);
		rand = new Random();

		overlays = new ArrayList<DrawableInfoRelative>();
		underlays = new ArrayList<DrawableInfoRelative>();

		d = new DrawableInfoAnchored(this, null, 0, 0);
		head = new DrawableInfoRelative(d, null);
		overlays.add(head);

		draggable = true;

		squintMs = 150;
		squintFreqMs = 10000;
		oralFreqMs = 48000;
		wiggleFreqMs = 4000;

		sizeFactor = 1.0f;
	}


	/**
	 * True only within 1000 ms of the last stroke; an onDown 999 ms after a stroke continues it.
	 */
	public boolean isStroked() {
		return lastStrokeEpoch != null && System.currentTimeMillis() - lastStrokeEpoch < 1000;
	}


	/**
	 * Backs the pet with an EmptyScene; getBuffers uses this to get a detached pet that only
	 * carries buffer values.
	 */
	public ScenePet(Context context) {
		this(new EmptyScene(context), null);
	}


	/**
	 * Only marks the pet for preprocessing, so cached bitmaps are reloaded at the new factor on
	 * the next invalidate().
	 */
	public void resize(float sizeFactor) {
		synchronized(this) {
			if (this.sizeFactor != sizeFactor) {
				this.sizeFactor = sizeFactor;
				preprocessed = false;
			}
		}
	}

	public void initAlertsState(TorratiaDB torratiaDB) {
		alertsState.init(torratiaDB);
	}

	public boolean getIsMale() {
		return isMale;
	}


	/**
	 * Adds or removes the female head overlay; it is decoded at the current size and drawn
	 * relative to the head. Clearing preprocessed rebuilds the bitmap cache.
	 */
	public void setIsMale(boolean isMale) {
		synchronized (this) {
			if (this.isMale != isMale) {
				this.isMale = isMale;
				if (this.isMale) {
					overlays.remove(headOverlayFemale);
					headOverlayFemale = null;
				} else {
					headOverlayFemale = new DrawableInfoRelative(head, new DrawableDigest(getBitmap(R.drawable.head_female)));
					overlays.add(headOverlayFemale);
				}
				preprocessed = false;
			}
		}
	}


	/**
	 * The diaper is added without prepDraw; the next invalidate() prepares it along with the other
	 * overlays, after preprocess runs.
	 */
	public void setBabyMode(boolean babyMode) {
		synchronized(this) {
			if (this.babyMode != babyMode) {
				preprocessed = false;

				if (!babyMode) {
					this.babyMode = false;
					removeOverlay(Overlay.DIAPER);
				} else {
					this.babyMode = true;
					putOverlay(Overlay.DIAPER, new DrawableInfoDiaper(this), false);
				}
			}
		}
	}


	public boolean isBabyMode() {
		return babyMode;
	}

	/**
	 * Remembers that a pacifier belongs in the CHEW slot, so changeState can restore it after a
	 * bottle has occupied that slot.
	 */
	private boolean hasPacifier = false;

	/**
	 * putOverlay replaces whatever CHEW holds, including a bottle, after the pacifier flag is
	 * reset and set again.
	 */
	public void putPacifier(boolean prepareDraw) {
		synchronized(this) {
			removePacifier();
			hasPacifier = true;
			putOverlay(Overlay.CHEW, OverlayFactory.getPacifier(this), prepareDraw);
		}
	}


	/**
	 * Touches the CHEW slot only if a pacifier was put, so a bottle placed by eat stays.
	 */
	public void removePacifier() {
		synchronized(this) {
			if (hasPacifier) {
				removeOverlay(Overlay.CHEW);
				hasPacifier = false;
			}
		}
	}

	public void alertPutPacifier() {
		alertsState.alert(TorratiaDB.Alert.PACIFIER);
	}

	
	/**
	 * Returns to STATE_WAIT before raising the SICK alert.
	 */
	public void getWell() {
		changeState(STATE_WAIT);
		alertsState.alert(TorratiaDB.Alert.SICK);
	}


	public void putOverlay(Overlay overlay, DrawableInfoRelative drawableInfoRelative, boolean prepareDraw) {
		putOverlay(overlay, false, drawableInfoRelative, prepareDraw);
	}


	public void putOverlayBack(Overlay overlay, DrawableInfoRelative drawableInfoRelative, boolean prepareDraw) {
		putOverlay(overlay, true, drawableInfoRelative, prepareDraw);
	}


	/**
	 * A slot already in use is emptied first, so the list never holds two drawables for one slot.
	 * prepareDraw prepares the drawable for the current direction at once, instead of waiting for
	 * the next invalidate().
	 */
	private void putOverlay(Overlay overlay, boolean inBack, DrawableInfoRelative drawableInfoRelative, boolean prepareDraw) {
		synchronized(this) {
			//if older overlay is present, remove it
			if (overlayDrawables[overlay.ordinal()] != null) {
				removeOverlay(overlay);
			}

			overlayDrawables[overlay.ordinal()] = drawableInfoRelative;

			if (prepareDraw) {
				drawableInfoRelative.prepDraw(direction);
			}

			//add it to list of bitmaps
			if (inBack) {
				overlays.add(0, drawableInfoRelative);
			} else {
				overlays.add(drawableInfoRelative);
			}
		}
	}


	public void removeOverlay(Overlay overlay) {
		synchronized(this) {
			overlays.remove(overlayDrawables[overlay.ordinal()]);
			overlayDrawables[overlay.ordinal()] = null;
		}
	}

	/**
	 * Same replacement rule as putOverlay, but underlays always append.
	 */
	public void putUnderlay(Overlay underlay, DrawableInfoRelative drawableInfoRelative, boolean prepareDraw) {
		synchronized(this) {
			//if older overlay is present, remove it
			if (underlayDrawables[underlay.ordinal()] != null) {
				removeUnderlay(underlay);
			}

			underlayDrawables[underlay.ordinal()] = drawableInfoRelative;

			if (prepareDraw) {
				drawableInfoRelative.prepDraw(direction);
			}

			//add it to list of bitmaps
			underlays.add(drawableInfoRelative);
		}
	}


	public void removeUnderlay(Overlay underlay) {
		synchronized(this) {
			underlays.remove(underlayDrawables[underlay.ordinal()]);
			underlayDrawables[underlay.ordinal()] = null;
		}
	}


	/**
	 * Returns the loaded bitmap given the drawable id, using properties of the pet.
	 */
	@Override
	public Bitmap getBitmap(int drawableID) {
		// Decodes at full 32-bit colour without dithering.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inDither = false;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

		Bitmap bitmap = BitmapFactory.decodeResource(scene.sceneGetContext().getResources(), drawableID, opts);

		// Scales with rounding: a 47 px height at factor 0.5 becomes round(23.5) = 24 px.
		if (sizeFactor != 1.0f) {
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth()*sizeFactor),
					Math.round(bitmap.getHeight()*sizeFactor), true);
		}

		return bitmap;
	}

	
	/**
	 * preprocessed is set before the loop below because each invalidate() call in it would
	 * otherwise re-enter preprocess(). The loop leaves state at STATE_WAIT and animateNumSteps at 1,
	 * whatever they were before.
	 */
	public void preprocess() {
		preprocessed = true;
		// State sets for free moves: squints, wiggles, mouthing, and the states where mouthing is
		// twice as likely.
		squintStates = new StateHash(new int[] {STATE_CHASE, STATE_FLING, STATE_GO_EAT, STATE_LAY, STATE_MOVE, STATE_SIT, STATE_WAIT, STATE_PET_BACK});
		wiggleStates = new StateHash(new int[] {STATE_EAT, STATE_FLING, STATE_SIT, STATE_WAIT});
		oralMoveStates = new StateHash(new int[] {STATE_CHASE, STATE_GO_EAT, STATE_MOVE, STATE_SIT, STATE_WAIT, STATE_PET_BACK});
		oralMoveLikelyStates = new StateHash(new int[] {STATE_SIT, STATE_WAIT});

		hashDrawableIDToDigest = new HashMap<Integer, DrawableDigest>();

		// Buffers start at Integer.MIN_VALUE so that the Math.max calls in maxBuffers take the
		// first measured extent.
		ANCHOR_LEFT_BUFFER = Integer.MIN_VALUE;
		ANCHOR_RIGHT_BUFFER = Integer.MIN_VALUE;
		ANCHOR_TOP_BUFFER = Integer.MIN_VALUE;
		ANCHOR_BOTTOM_BUFFER = Integer.MIN_VALUE;

		//touch all states of the bitmap once, to ensure all states of the pet are initialized
		for (int hashState : new int[] {STATE_SIT, STATE_MOVE, STATE_WAIT}) {
			// Renders each pose once, SIT, every walk frame of MOVE, then WAIT, so the buffers
			// cover the widest of them and their bitmaps are cached.
			state = hashState;
			int numSteps = 1;
			if (hashState == STATE_MOVE) numSteps = animWalk.length;

			for (animateNumSteps=0; animateNumSteps<numSteps; animateNumSteps++) {
				invalidate();
				// Widens this pet's own buffers with the pose just rendered, measuring body width
				// only.
				maxBuffers(false, this);
			}
		}

		//drag distance from the size of the standing body
		DrawableDigest dBase = hashDrawableIDToDigest.get(R.drawable.body_stay);
		// Falls back to decoding the standing body if it was not cached by the loop.
		if (dBase == null) dBase = new DrawableDigest(getBitmap(R.drawable.body_stay));
		DISTANCE_TO_ACTIVATE_DRAG = Math.max(dBase.width, dBase.height);
	}

	
	/**
	 * Measures the current pose alone into a detached pet, leaving this pet's buffers as they are.
	 * useHeadWidth also counts the head in the horizontal extent.
	 */
	public ScenePet getBuffers(boolean useHeadWidth) {
		ScenePet outPet = new ScenePet(scene.sceneGetContext());

		outPet.ANCHOR_LEFT_BUFFER = Integer.MIN_VALUE;
		outPet.ANCHOR_RIGHT_BUFFER = Integer.MIN_VALUE;
		outPet.ANCHOR_BOTTOM_BUFFER = Integer.MIN_VALUE;
		outPet.ANCHOR_TOP_BUFFER = Integer.MIN_VALUE;

		maxBuffers(useHeadWidth, outPet);

		return outPet;
	}

	
	/**
	 * Extents are measured from the anchor position (positionX, positionY). A drawable's positionY
	 * is its bottom row, so its top row is positionY - height + 1. The head always counts
	 * vertically, and only on request horizontally.
	 */
	private void maxBuffers(boolean useHeadWidth, ScenePet fillPet) {
		int minX = d.positionX;
		int maxX = d.positionX + d.bitmap.getWidth() - 1;

		if (useHeadWidth) {
			minX = Math.min(minX, head.positionX);
			maxX = Math.max(maxX, head.positionX + head.bitmap.getWidth() - 1);
		}

		// Example: anchor x 100, body x 80, width 50 gives minX 80 and maxX 129. The left buffer
		// becomes 100 - 80 + 1 = 21 and the right buffer 129 - 100 = 29.
		fillPet.ANCHOR_LEFT_BUFFER = Math.max(fillPet.ANCHOR_LEFT_BUFFER, positionX - minX + 1);
		fillPet.ANCHOR_RIGHT_BUFFER = Math.max(fillPet.ANCHOR_RIGHT_BUFFER, maxX - positionX);

		int minY = d.positionY - d.bitmap.getHeight() + 1;
		minY = Math.min(minY, head.positionY - head.bitmap.getHeight() + 1);
		int maxY = d.positionY;
		maxY = Math.max(maxY, head.positionY);

		fillPet.ANCHOR_TOP_BUFFER = Math.max(fillPet.ANCHOR_TOP_BUFFER, positionY - minY + 1);
		fillPet.ANCHOR_BOTTOM_BUFFER = Math.max(fillPet.ANCHOR_BOTTOM_BUFFER, maxY - positionY);
	}


	/**
	 * Runs one free-move pass: advances the running wiggle and head move, then may start new ones.
	 * Returns the delay in ms before the next pass, or Integer.MAX_VALUE when nothing asked for
	 * one.
	 */
	public long doFreeMove() { synchronized(this) {
		long currTimeEpoch = System.currentTimeMillis();
		long resultMs = Integer.MAX_VALUE;	//the next time an time interval of miliseconds to rerun free moves

		// A chew item halves the mouthing pace, to 200 ms per step instead of 100.
		long oralIntervalMs = 100;
		if (overlayDrawables[Overlay.CHEW.ordinal()] != null) {
			oralIntervalMs = 200;
		}

		long wiggleIntervalMs = 100;
		// Baby mode wiggles at 200 ms per step instead of 100.
		if (babyMode) wiggleIntervalMs = 200;

		//perform a wiggle
		if (tailWiggle) {
			// Steps advance only on passes at least wiggleIntervalMs after lastWiggleEpoch, which
			// is stamped when a wiggle starts and when it ends.
			if (currTimeEpoch - lastWiggleEpoch >= wiggleIntervalMs) {
				wiggleNumSteps++;

				// Before the end time, ask for another pass after one interval.
				if (currTimeEpoch < wiggleEndEpoch) {
					if (wiggleIntervalMs < resultMs) resultMs = wiggleIntervalMs;
				} else {
					//animation is over
					tailWiggle = false;
					// Stamping the end time makes the chance of the next wiggle start again from
					// zero.
					lastWiggleEpoch = System.currentTimeMillis();
				}

				// Redraws so the body switches between wiggle and still frames.
				invalidate();
				scene.sceneInvalidate();
			} else {
				//suggest checking wiggle earlier
				if (wiggleIntervalMs/3 < resultMs) resultMs = wiggleIntervalMs/3;
			}
		}

		//perform the next step in the animation
		switch(headState) {
			//perform a squint motion
			case SQUINT:
				// A squint is a single frame held until headFreeMoveEndEpoch; meanwhile the pass
				// asks to be rerun in a third of squintMs (50 ms).
				if (currTimeEpoch < headFreeMoveEndEpoch) {
					if (squintMs/3 < resultMs) resultMs = squintMs/3;
				} else {
					// Stamping the end time resets the squint odds to zero.
					headState = HeadState.WAIT;
					lastSquintEpoch = System.currentTimeMillis();

					invalidate();
					scene.sceneInvalidate();
				}
				break;

			//perform a tongue lick
			case ORAL_MOVE:
				// Unlike the wiggle, each mouthing step stamps lastOralEpoch, so steps come at
				// most once per oralIntervalMs.
				if (currTimeEpoch - lastOralEpoch >= oralIntervalMs) {
					oralNumSteps++;
					lastOralEpoch = System.currentTimeMillis();

					// Past the end time, the step still redraws but returns the head to WAIT.
					if (currTimeEpoch < headFreeMoveEndEpoch) {
						if (oralIntervalMs < resultMs) resultMs = oralIntervalMs;
					} else {
						//animation is over
						headState = HeadState.WAIT;
					}

					invalidate();
					scene.sceneInvalidate();
				} else {
					//suggest checking tongueout earlier
					if (oralIntervalMs/3 < resultMs) resultMs = oralIntervalMs/3;
				}
				break;
		}

		//arise a new state for the animation
		boolean wasHightented = hightented;
		hightented = false;

		// Head moves need an idle head, and wiggles ignore headState. A sad pet mouths only while
		// a chew item is present.
		boolean canSquint = headState == HeadState.WAIT && squintStates.contains(state);
		boolean canOralMove = headState == HeadState.WAIT && (overlayDrawables[Overlay.CHEW.ordinal()] != null || !isSad) && oralMoveStates.contains(state);
		boolean canWiggle = wiggleStates.contains(state);


		// Any candidate move caps the delay at freeMoveWaitMs (1000 ms), so the odds are rolled at
		// least once a second.
		if (canSquint || canOralMove || canWiggle) {
			if (freeMoveWaitMs < resultMs) resultMs = freeMoveWaitMs;

			//Eye squinting
			if (canSquint) {
				// The chance is 1 - 0.5^secs, where secs is elapsed time over the half-life. With
				// squintFreqMs 10000, 10 s gives 50%; the cap of 20 puts the chance just under 1.
				double secs = (double)(currTimeEpoch - lastSquintEpoch)/squintFreqMs;
				if (secs > 20) secs = 20;
				//chance that eyes would squint in this interval
				if (rand.nextFloat() < 1.0 - Math.pow(0.5, secs)) {
					headState = HeadState.SQUINT;

					invalidate();
					scene.sceneInvalidate();

					headFreeMoveEndEpoch = System.currentTimeMillis() + squintMs;
					if (squintMs < resultMs) resultMs = squintMs;
				}
			}

			//Eye and tongue mouthing
			if (canOralMove) {
				//hightented pet may mouth immediately after being petted
				double freq = oralFreqMs;
				// A freq of 1 ms turns secs into elapsed milliseconds, so mouthing is nearly
				// certain. Likely states halve 48000 to 24000, giving 50% after 24 s.
				if (wasHightented) freq = 1;
				else if (oralMoveLikelyStates.contains(state)) freq /= 2;

				double secs = (currTimeEpoch - lastOralEpoch)/freq;
				if (secs > 20) secs = 20;

				//chance that pet would tongue in this interval
				if (rand.nextFloat() < 1.0 - Math.pow(0.5, secs)) {
					headState = HeadState.ORAL_MOVE;
					oralNumSteps = 0;
					
					invalidate();
					scene.sceneInvalidate();

					lastOralEpoch = System.currentTimeMillis();
					// Lasts max(1, r*3) seconds: r below 1/3 gives 1 s, and r = 0.5 gives 1500 ms.
					headFreeMoveEndEpoch = lastOralEpoch + (long)(Math.max(1, rand.nextFloat()*3) * 1000);
					if (oralIntervalMs < resultMs) resultMs = oralIntervalMs;
					
					// Keeps 40% of energy.
					energy -= energy* (1- 0.4f);
				}
			}


			//wiggle the tail
			if (canWiggle) {
				double secs = (double)(currTimeEpoch - lastWiggleEpoch)/wiggleFreqMs;
				if (secs > 20) secs = 20;
				// Dividing after the cap makes baby wiggles rarer: 12 s elapsed gives secs 3, then
				// 1, then a 50% chance.
				if (babyMode) secs /= 3;

				//chance that the tail would wiggle in this interval
				if (rand.nextFloat() < 1.0 - Math.pow(0.5, secs)) {
					tailWiggle = true;
					wiggleNumSteps = 0;

					invalidate();
					scene.sceneInvalidate();

					lastWiggleEpoch = System.currentTimeMillis();
					wiggleEndEpoch = lastWiggleEpoch + (long)(Math.max(1, rand.nextFloat()*3) * 1000);
					if (wiggleIntervalMs < resultMs) resultMs = wiggleIntervalMs;
					
					energy -= energy* (1- 0.4f);
				}
			}
		}

		return resultMs;
	}}

	/**
	 * Maps dirt to desaturation: 0.25 gives saturation 0.75, 1 gives grayscale, and exactly 0
	 * drops the paint so the body draws unfiltered.
	 */
	public void setDirty(float dirtyFraction) {
		dirtyMeasure = dirtyFraction;

		if (dirtyFraction == 0) {
			d.paint = null;
		} else {
			d.paint = new Paint();
			ColorMatrix cmatrix = new ColorMatrix();
			cmatrix.setSaturation(1 - dirtyFraction);
			ColorMatrixColorFilter cfilter = new ColorMatrixColorFilter( cmatrix );
			d.paint.setColorFilter(cfilter);
		}
	}


	public float getDirty() {
		return dirtyMeasure;
	}


	/**
	 * Baby mode forces LAY_BACK. Otherwise states without a case stay WAIT, as do moving states
	 * facing down and bottle eating; invalidate later overrides the body frame for moving states.
	 */
	private DrawState getDrawState() {
		DrawState drawState = DrawState.WAIT;

		if (babyMode) {
			drawState = DrawState.LAY_BACK;
		} else {
			switch (state) {
			case STATE_CHASE:
			case STATE_GO_EAT:
			case STATE_MOVE: if (direction.isUp) drawState = DrawState.MOVE_BACK; break;
			case STATE_DRAG: drawState = DrawState.DRAG; break;
			case STATE_EAT: if (!eatBottle) drawState = DrawState.EAT; break;
			case STATE_LAY: case STATE_SICK: drawState = DrawState.LAY; break;
			case STATE_PET_BACK: drawState = DrawState.LAY_BACK; break;
			case STATE_SIT:
			case STATE_HIDE: drawState = DrawState.SIT; break;
			case STATE_STRETCH: drawState = DrawState.STRETCH; break;
			case STATE_PET: drawState = DrawState.PET; break;
			// Sleep alternates every 500 steps: steps 0-499 lie on the side, 500-999 on the back,
			// then it repeats.
			case STATE_SLEEP: if (animateNumSteps % 1000 < 500) drawState = DrawState.LAY; else drawState = DrawState.LAY_BACK; break;

			}
		}

		return drawState;
	}

	/**
	 * Chooses the head from headState, adjusts head and body for the pose, overrides the body for
	 * specific states, then loads every id through the cache and prepares all drawables. The body
	 * is prepared before the head, which is built relative to it.
	 */
	@Override
	public void invalidate() {
		synchronized(this) {
			if (!preprocessed) {
				preprocess();
			}

			int bodyDrawableID = 0;
			int headDrawableID = 0;
			int headFemaleDrawableID = 0;

			drawState = getDrawState();
			//set the body and head drawable ids to use

			if (tailWiggle && wiggleNumSteps%2 == 0) {
				bodyDrawableID = R.drawable.body_stay_wiggle;
			} else {
				bodyDrawableID = R.drawable.body_stay;
			}

			d.anchorFractionX = 0.5f;
			d.anchorFractionY = 0;

			// The female head overlay is shown by default; only the walk-back pose hides it.
			if (headOverlayFemale != null) headOverlayFemale.visible = true;

			//adjust head draw state
			HeadState headDrawState = headState;
			//don't draw forced oral moves if there is a chew overlay
			if (headState == HeadState.ORAL_MOVE && overlayDrawables[Overlay.CHEW.ordinal()] != null) {
				// With a chew item the head keeps its WAIT frame while the mouthing timer still
				// runs.
				headDrawState = HeadState.WAIT;
			}

			switch (headDrawState) {
			case SQUINT:
				if (!isSad) headDrawableID = R.drawable.head_squint; else headDrawableID = R.drawable.head_sad_squint;
				headFemaleDrawableID = R.drawable.head_squint_female;
				break;
			case ORAL_MOVE:
				headDrawableID = animPuff[oralNumSteps % animPuff.length];
				headFemaleDrawableID = R.drawable.head_female;
				break;
			case WAIT:
				if (isSad) {
					headDrawableID = R.drawable.head_sad;
					headFemaleDrawableID = R.drawable.head_sad_female;
				} else {
					headDrawableID = R.drawable.head;
					headFemaleDrawableID = R.drawable.head_female;
				}
				break;
			}

			head.centerFractionX = 0.1f;
			// The cast avoids integer division, which would give 45/47 = 0.
			head.centerFractionY = (float)45/47;

			switch (drawState) {
			case MOVE_BACK:
				headDrawableID = R.drawable.head_walkback;

				head.centerFractionX = 0.15f;
				head.centerFractionY = 0.7f;

				if (headOverlayFemale != null) headOverlayFemale.visible = false;
				break;


			case EAT:
				// Shifts the default head anchor from 0.1, about 0.957 to 0.05, about 0.757.
				head.centerFractionX -= 0.05f;
				head.centerFractionY -= 0.2f;
				headDrawableID = animHeadEat[animateNumSteps %animHeadEat.length];
				headFemaleDrawableID = R.drawable.head_eat_female;
				break;



			case LAY:
				bodyDrawableID = R.drawable.body_lay1;

				// A squint or sleep shows closed eyes while lying.
				if (headDrawState == HeadState.SQUINT || state == STATE_SLEEP) {
					headDrawableID = R.drawable.head_sleep;
					headFemaleDrawableID = R.drawable.head_sleep_female;
				} else {
					headDrawableID = R.drawable.head_lay;
					headFemaleDrawableID = R.drawable.head_lay_female;
				}

				head.centerFractionX = 0.3f;
				head.centerFractionY = 0.75f;

				d.anchorFractionX = 0.6f;
				d.anchorFractionY = -0.05f;
				break;

			case LAY_BACK:
				//set body bitmap
				if (tailWiggle) {
					bodyDrawableID = animPetBack[wiggleNumSteps  %animPetBack.length];
				} else {
					bodyDrawableID = R.drawable.body_sleepback1;
				}

				//set head bitmap
				if (headDrawState == HeadState.SQUINT || state == STATE_SLEEP) {
					headDrawableID = R.drawable.head_sleepback;
					headFemaleDrawableID = R.drawable.head_sleepback_female;
				} else {
					headDrawableID = R.drawable.head_layback;
					headFemaleDrawableID = R.drawable.head_layback_female;

					//fold the head when it reaches the edge of the bounds
					if (bounds != null) {
						// Facing left, the head folds once its left edge reaches bounds[0].px;
						// facing right, once its right edge passes bounds[2].px.
						int headPositionX = head.getPositionX(direction, d.getPositionX(direction));
						if ((direction.isLeft && headPositionX <= bounds[0].px) ||
							(!direction.isLeft && headPositionX + head.digest.width > bounds[2].px)) {
							headDrawableID = R.drawable.head_layback_folded;
						}
					}
				}

				head.centerFractionX = -0.3f;
				head.centerFractionY = 0.3f;
				d.anchorFractionX = 0.5f;
				d.anchorFractionY = 0;
				break;




			case SIT:
				//set the body bitmap
				if (tailWiggle && wiggleNumSteps%2 == 0) {
					bodyDrawableID = R.drawable.body_sit_wiggle;
				} else {
					bodyDrawableID = R.drawable.body_sit;
				}


				// Hiding drops the head anchor to 23/46 (0.5) instead of 43/46.
				if (state == STATE_HIDE) {
					head.centerFractionX = 0.2f;
					head.centerFractionY = (float)23/46;
				} else {
					head.centerFractionX = 0.175f;
					head.centerFractionY = (float)43/46;
				}
				break;



			case STRETCH:
				// The female head id keeps the value chosen from headState, since only the male
				// head is set here.
				bodyDrawableID = animStretch[animateNumSteps % animStretch.length];
				headDrawableID = R.drawable.head_sad_squint;

				head.centerFractionX = 0.45f;
				head.centerFractionY = 0.5f;

				d.anchorFractionX = 0.7f;
				d.anchorFractionY = 0;
				break;


			case DRAG:
				bodyDrawableID = R.drawable.body_pulled;
				headDrawableID = R.drawable.head_pulled;
				headFemaleDrawableID = R.drawable.head_pulled_female;

				head.centerFractionX = -0.1f;
				head.centerFractionY = 0.7f;
				break;




			case PET:
				bodyDrawableID = R.drawable.body_patted;

				head.centerFractionX = 0.45f;
				head.centerFractionY = 0.5f;

				d.anchorFractionX = 0.7f;
				d.anchorFractionY = 0;


				// Choice 0 pats the head, 1 licks, and any other value, including -1 after the
				// animation ends, holds the patted head.
				switch (animateChoice) {
				//petting the head
				case 0:
					if (!hasPacifier) {
						headDrawableID = animHeadPet[animateNumSteps%animHeadPet.length];
					} else {
						headDrawableID = R.drawable.head_patted;
					}

					headFemaleDrawableID = R.drawable.head_patted_female;
					break;
					//licking
				case 1:
					if (!hasPacifier) {
						headDrawableID = animHeadLick[animateNumSteps%animHeadLick.length];
					} else {
						// The pacifier lick frames are indexed with animHeadLick's length; both
						// tables hold three frames.
						headDrawableID = animHeadLickPacifier[animateNumSteps%animHeadLick.length];
					}

					headFemaleDrawableID = animHeadFemaleLick[animateNumSteps%animHeadFemaleLick.length];
					break;
				default:
					headDrawableID = R.drawable.head_patted;
					headFemaleDrawableID = R.drawable.head_patted_female;
					break;
				}

				break;
			}




			//set the body bitmap for specific states
			switch (state) {
			// Runs after the pose switch and overrides its body frame; moving states keep the
			// pose's head and use walk frames.
			case STATE_CHASE:
			case STATE_GO_EAT:
			case STATE_MOVE:
				if (direction.isUp) {
					bodyDrawableID = animWalkBack[animateNumSteps  %animWalkBack.length];
					break;
				}
				bodyDrawableID = animWalk[animateNumSteps  %animWalk.length];
				break;


			// Only the belly stroke (choice 2) animates the back; other choices hold the first
			// back frame.
			case STATE_PET_BACK:
				switch (animateChoice) {
				case 2:
					bodyDrawableID = animPetBack[animateNumSteps %animPetBack.length];
					break;
				default:
					bodyDrawableID = R.drawable.body_sleepback1;
					break;
				}

				break;



			case STATE_SLEEP:
				// Baby mode always uses the back frames.
				if (animateNumSteps % 1000 < 500 && !babyMode) {
					bodyDrawableID = animSleep[animateNumSteps % animSleep.length];
					break;
				}

				bodyDrawableID = animSleepBack[animateNumSteps % animSleepBack.length];
				break;


			case STATE_WASH:
				//adjust the pet's dirtymeasure and saturation
				float lastStepFraction = 100f/(animateEndTimeMs - System.currentTimeMillis() + 100);
				if (lastStepFraction < 0) lastStepFraction = 0;
				else if (lastStepFraction > 1) lastStepFraction = 1;
				
				setDirty(dirtyMeasure - (dirtyMeasure*lastStepFraction));
				break;
				
				
			case STATE_COMB:
				bodyDrawableID = animComb[animateNumSteps %animComb.length];
				// The comb head frames are indexed with animComb's length; both tables hold three
				// frames.
				headDrawableID = animHeadComb[animateNumSteps %animComb.length];

				headFemaleDrawableID = R.drawable.head_squint_female;
				break;
			}


			//assign all the drawable data
			d.digest = hashDrawableIDToDigest.get(bodyDrawableID);
			if (d.digest == null) {
				d.digest = new DrawableDigest(getBitmap(bodyDrawableID));
				hashDrawableIDToDigest.put(bodyDrawableID, d.digest);
			}

			head.digest = hashDrawableIDToDigest.get(headDrawableID);
			if (head.digest == null) {
				head.digest = new DrawableDigest(getBitmap(headDrawableID));
				hashDrawableIDToDigest.put(headDrawableID, head.digest);
			}


			if (headOverlayFemale != null) {
				headOverlayFemale.digest = hashDrawableIDToDigest.get(headFemaleDrawableID);
				if (headOverlayFemale.digest == null) {
					headOverlayFemale.digest = new DrawableDigest(getBitmap(headFemaleDrawableID));
					hashDrawableIDToDigest.put(headFemaleDrawableID, headOverlayFemale.digest);
				}
			}

			d.prepDraw(direction);
			head.prepDraw(direction);

			//prepare all bitmaps
			for (DrawableInfoRelative relativeDrawable : underlays) {
				relativeDrawable.prepDraw(direction);
			}

			// The head is skipped because it was prepared just after the body.
			for (DrawableInfoRelative relativeDrawable : overlays) {
				//head already done above
				if (relativeDrawable == head) continue;
				relativeDrawable.prepDraw(direction);
			}
		}
	}

	/**
	 * Ignores touches while dragged or flung. Continues a recent stroke by petting, raising LOVE
	 * first for the seconds already spent in a pet animation. Otherwise it starts a stroke timer,
	 * switching to WAIT unless the pet sits, sleeps or lies.
	 */
	@Override
	public boolean onDown() {
		synchronized(this) {
			super.onDown();

			if (state == STATE_DRAG || state == STATE_FLING) {
				//already dragged or lifted, nothing to do
			} else if (isStroked()) {
				//check to add love alert (for longer strokes)
				if (state == STATE_PET || state == STATE_PET_BACK) {
					alertsState.alert(TorratiaDB.Alert.LOVE, (float)(System.currentTimeMillis() - animateStartTimeMs)/1000);
				}

				//stroke against fur, continue stroking against fur
				pet();
			} else {
				lastStrokeEpoch = null;

				if (state == STATE_PET || state == STATE_PET_BACK) {
					//begin stroking against fur
					lastStrokeEpoch = System.currentTimeMillis();
				} else if (state != STATE_SIT && state != STATE_SLEEP && state != STATE_LAY) {
					//change to stroking against pet state
					lastStrokeEpoch = System.currentTimeMillis();
					changeState(STATE_WAIT);
					scene.sceneInvalidate();
				}
			}

			// Always claims the touch, so that scrolls and flings follow.
			return true;
		}
	}

	@Override
	public void onUp() {
		synchronized (this) {
			switch (state) {
			case STATE_DRAG:
				// Releasing a drag raises energy by 20% of the gap to 1.
				energy += (1 - energy) * 0.2f;
				break;
			}

			scrollDist = 0;

			super.onUp();
		}
	}


	@Override
	public boolean onScroll(int distanceX, int distanceY) {
		synchronized(this) {
			//keep dragging if already dragged, otherwise decide between a drag and a stroke
			if (state == STATE_DRAG) {
				// Once dragging, scrolls pass straight to the superclass.
				return super.onScroll(distanceX, distanceY);
			} else {
				// Accumulates the pull opposite to the scroll deltas, in the inherited drag
				// leftovers.
				dragLeftOverX += -distanceX;
				dragLeftOverY += -distanceY;


				//check if pull constitutes a drag
				if (dragLeftOverX * dragLeftOverX + dragLeftOverY * dragLeftOverY >= 
				DISTANCE_TO_ACTIVATE_DRAG*DISTANCE_TO_ACTIVATE_DRAG) {

					lastStrokeEpoch = null;
					scrollDist = 0;
					// Starts the drag with zero deltas, leaving the accumulated leftovers as they
					// are.
					return super.onScroll(0, 0);
				} else if (!(state == STATE_PET || state == STATE_PET_BACK) || animateChoice == -1){
					lastStrokeEpoch = System.currentTimeMillis();

					// Adds the scroll's straight-line length: deltas 3 and 4 add 5.
					scrollDist += Math.sqrt(distanceX*distanceX + distanceY*distanceY);
					//if continous scroll past pet's width, stroke it
					if (scrollDist > 1.1f*DISTANCE_TO_ACTIVATE_DRAG) {
						scrollDist = 0;
						pet();
						return false;
					}
				}

				return true;
			}
		}
	}

	@Override
	public boolean onFling(float velocityX, float velocityY) {
		synchronized(this) {
			// Flings act only on a pet that is being dragged; otherwise they are refused.
			if (state == STATE_DRAG) {
				return super.onFling(velocityX, velocityY);
			}

			return false;
		}
	}

	@Override
	public void onLongPress() {
		synchronized(this) {
			// Each long press lowers the pet one step, from WAIT to SIT to LAY.
			if (state == STATE_WAIT) {
				changeState(STATE_SIT);
				scene.sceneInvalidate();
			} else if (state == STATE_SIT) {
				changeState(STATE_LAY);
				scene.sceneInvalidate();
			}
		}
	}


	/**
	 * Shows the overlay for the given alert for timeSec seconds.
	 */
	public void animateAlert(TorratiaDB.Alert newAlert, float timeSec) {
		synchronized (this) {
			// Putting the new alert replaces any previous one in the ALERT slot.
			final DrawableInfoAlert alertDrawable = new DrawableInfoAlert(this, newAlert);
			putOverlay(Overlay.ALERT, alertDrawable, true);
			scene.sceneInvalidate();

			try {
				scene.sceneGetHandler().postDelayed(
						new Runnable() {
							@Override
							public void run() {
								// A later alert took the overlay and removes it on its own timer.
								if (overlayDrawables[Overlay.ALERT.ordinal()] != alertDrawable) return;
								removeOverlay(Overlay.ALERT);
								invalidate();
								scene.sceneInvalidate();
							}
						}, (long)(timeSec*1000)
				);
			} catch (SceneClosedException e) {}
		}
	}

	public void pet() {
		synchronized (this) {
			// Clears the stroke so that the next onDown starts a new one.
			lastStrokeEpoch = null;

			if (state != STATE_PET_BACK && state != STATE_LAY && state != STATE_SLEEP && !babyMode) {	//but not on the back and sleeping
				// The draw falls in 0..19. 0-8 (9/20) gives head patting, 9-18 (10/20) gives
				// licking, and 19 (1/20) gives a belly stroke. Licking stores animateChoice 1 and
				// the belly stroke 2, as on the back below.
				animateChoice = rand.nextInt();
				// Integer.MIN_VALUE stays negative after negation; its remainder is -8, which is
				// below 9 and so gives a head pat.
				if (animateChoice < 0) animateChoice = -animateChoice;
				animateChoice %= 20;
				if (animateChoice < 9) {
					//pet on head (head fur)
					animateChoice = 0;
					// Pet animations last between 1 and 2 seconds.
					animate(STATE_PET, 1+rand.nextFloat());
				} else if (animateChoice < 19) {
					//tongue! on head
					animateChoice = 1;
					animate(STATE_PET, 1+rand.nextFloat());
				} else {
					//stroke on belly
					animateChoice = 2;
					animate(STATE_PET_BACK, 1+rand.nextFloat(), 150);
				}
			} else {
				// On the back, lying, sleeping or in baby mode, petting is always a belly stroke.
				animateChoice = 2;
				animate(STATE_PET_BACK, 1+rand.nextFloat(), 150);
			}
		}
	}


	public void comb() {
		synchronized (this) {
			alertsState.alert(TorratiaDB.Alert.COMB);
			animate(STATE_COMB, 1+rand.nextFloat(), 150);
		}
	}


	public void cleaned(ScenePoop waste) {
		alertsState.alert(TorratiaDB.Alert.CLEAN, 1, waste);
	}


	public void sleep() {
		// 365*24*3600 is 31,536,000 seconds, so the sleep lasts until something changes the state;
		// it still fits in an int.
		animate(STATE_SLEEP, 365*24*3600, 2000);
	}


	public void sleep(float timeSec) {
		animate(STATE_SLEEP, timeSec, 2000);
	}


	/**
	 * Wraps the callback so it runs as its own message on the scene handler instead of inside the
	 * chase completion.
	 */
	public void chasePostOnComplete(SceneObject chaseTarget, float moveSpeedPxSec, final Runnable onChaseCompleteRunner) {
		chase(chaseTarget, moveSpeedPxSec, new Runnable() {
			@Override
			public void run() {
				try {
					scene.sceneGetHandler().post(new Runnable() {
						@Override
						public void run() {
							onChaseCompleteRunner.run();
						}
					});
				} catch (SceneClosedException e) {}
			}
		});
	}



	public void chase(SceneObject chaseTarget, float moveSpeedPxSec, final Runnable onChaseCompleteRunner) {
		synchronized (this) {
			// Horizontal distance uses multi-screen positions, vertical distance the local ones.
			move(STATE_CHASE, chaseTarget.getMultiScreenPositionX() - getMultiScreenPositionX(), chaseTarget.positionY - positionY, moveSpeedPxSec, onChaseCompleteRunner);

			// Registers for the target's moves only if the move actually entered STATE_CHASE.
			if (state == STATE_CHASE) {
				flagMoveAdjust = false;

				target = chaseTarget;
				target.addNotifyOnMove(this);
			}
		}
	}


	public void eat(SceneObject eatTarget, boolean eatBottle, float eatTimeSec) {
		synchronized (this) {
			// eatBottle must be set before changeState, whose on-enter code decides whether to
			// place the bottle.
			this.eatBottle = eatBottle;
			changeState(STATE_EAT);

			if (!eatBottle) {
				//try to orient the direction towards the target
				if (eatTarget.positionX < positionX) {
					direction = SceneObject.FacingDirection.LEFT_DOWN;
				} else {
					direction = SceneObject.FacingDirection.RIGHT_DOWN;
				}
			}

			animateNumSteps = 0;
			animateStartTimeMs = System.currentTimeMillis();
			animateEndTimeMs = animateStartTimeMs + (long)(1000*eatTimeSec);

			// Captured after the state change, so a later change makes eatStep return without
			// acting.
			final int intendedStateVersion = stateVersion;
			animateBodyStepRunner = new Runnable() {
				public void run() {
					eatStep(intendedStateVersion);
				}
			};

			try {
				scene.sceneGetHandler().postDelayed(animateBodyStepRunner, 100);
			} catch (SceneClosedException e) {}
		}
	}


	/**
	 * Advances the eat animation every 100 ms until its end time, then raises FEED with the
	 * duration and returns to WAIT.
	 */
	private void eatStep(int intendedStateVersion) {
		synchronized(this) {
			//check if still in same move state
			if (stateVersion != intendedStateVersion) return;

			//increment the step
			animateNumSteps++;
			long currTimeMs = System.currentTimeMillis();
			// With a 3 s meal and 1.5 s elapsed the fraction is 0.5. With eatTimeSec 0 it is NaN,
			// which fails the < 1 test, so eating ends on the first step.
			float timeFraction = Math.min((float)(currTimeMs - animateStartTimeMs) / (animateEndTimeMs - animateStartTimeMs), 1);

			invalidate();
			scene.sceneInvalidate();

			if (timeFraction < 1) {
				//not at final move yet
				try {
					scene.sceneGetHandler().postDelayed(animateBodyStepRunner, 100);
				} catch (SceneClosedException e) {}
			} else {
				//at final move, on complete state transition action
				float timeSec = (float)(animateEndTimeMs - animateStartTimeMs) / 1000;
				alertsState.alert(TorratiaDB.Alert.FEED, timeSec, target);

				changeState(STATE_WAIT);
				scene.sceneInvalidate();
			}
		}
	}


	/**
	 * Starts a self-reposting loop on the scene handler, tied to the current freeMovesVersion;
	 * closeFreeMoves stops it.
	 */
	public void runFreeMoves() {
		synchronized(this) {
			final int intentedFreeMovesVersion = freeMovesVersion;
			freeMovesStepRunner = new Runnable() {
				public void run() {
					//run this only if the pet is still in the same state version
					synchronized(ScenePet.this) {
						if (freeMovesVersion != intentedFreeMovesVersion) return;

						long delayMs = doFreeMove();
						// An idle pass is rerun after 1000 ms.
						if (delayMs == Integer.MAX_VALUE) delayMs = 1000;

						//post the step again
						try {
							scene.sceneGetHandler().postDelayed(freeMovesStepRunner, delayMs);
						} catch (SceneClosedException e1) {}

					}
				}
			};

			//initiate the step
			try {
				scene.sceneGetHandler().post(freeMovesStepRunner);
			} catch (SceneClosedException e) {}
		}
	}


	public void closeFreeMoves() {
		synchronized(this) {
			// The version bump stops a runner already in flight even if removeCallbacks misses it.
			freeMovesVersion++;
			try {
				scene.sceneGetHandler().removeCallbacks(freeMovesStepRunner);
			} catch (SceneClosedException e) {}
		}
	}


	@Override
	public void onMoveNotification(SceneObject other) {
		synchronized(this) {
			switch (state) {
			case STATE_CHASE:
				if (other == target) {
					flagMoveAdjust = true;
				}

				break;
			}
		}
	}


	@Override
	protected float onMoveStepDone(float timeFraction) {
		if (flagMoveAdjust) {
			switch (state) {
			case STATE_CHASE:
				//retarget the move if the chased object is elsewhere
				if (target.positionX != positionX || target.positionY != positionY) {
					moveAdjust(target.getMultiScreenPositionX() - getMultiScreenPositionX(), target.positionY - positionY, moveSpeedPxSec);
					flagMoveAdjust = false;
					timeFraction = 0;
				}
				break;
			}
		}

		return timeFraction;
	}


	@Override
	public void onAnimateDone() {
		synchronized(this) {
			switch(state) {
			case STATE_PET:
			case STATE_PET_BACK:
				final int intendedStateVersion = stateVersion;
				// -1 marks the pet as finished, which lets onScroll count a new stroke.
				animateChoice = -1;
				invalidate();
				
				energy += (1 - energy) * 0.2f;
				// LOVE is weighted by the seconds the pet animation lasted.
				alertsState.alert(TorratiaDB.Alert.LOVE, (float)(System.currentTimeMillis() - animateStartTimeMs)/1000);
				
				final ScenePet pet = this;
				Runnable runner = new Runnable() {
					public void run() {
						synchronized(pet) {
							//if the state did not change meanwhile, go back to STATE_WAIT
							if (stateVersion == intendedStateVersion) {
								lastStrokeEpoch = null;
								hightented = true;
								changeState(STATE_WAIT);
								
								scene.sceneInvalidate();
							}
						}
					}
				};
	
				try {
					// The pet returns to STATE_WAIT after 1200 ms unless something changed its state
					// meanwhile.
					scene.sceneGetHandler().postDelayed(runner, 1200);
				} catch (SceneClosedException e) {}
				break;
			case STATE_WASH:
				// Washing stays in its state and only raises the WASH alert.
				alertsState.alert(TorratiaDB.Alert.WASH);
				break;
			default:
				changeState(STATE_WAIT);
				break;
			}
		}
	}


	@Override
	public float animationFlingInit(float velocityX, float velocityY) {
		// Coasts for 0.4 s over v*0.4/24 px per axis, so 1200 px/s gives 20 px. Both axes are
		// capped at ±40 px, reached from 2400 px/s.
		float furtherTimeSec = 0.4f;
		float animateRate = 24f;
		animateInterpolator = new DecelerateInterpolator();

		animateTotalDx = (int)(furtherTimeSec*velocityX/animateRate);
		if (animateTotalDx > 40) {
			animateTotalDx = 40;
		} else if (animateTotalDx < -40) {
			animateTotalDx = -40;
		}

		animateTotalDy = (int)(furtherTimeSec*velocityY/animateRate);
		if (animateTotalDy > 40) {
			animateTotalDy = 40;
		} else if (animateTotalDy < -40) {
			animateTotalDy = -40;
		}

		return furtherTimeSec;
	}


	public void goEat(final SceneObject eatTarget, final float eatTimeSec, float moveSpeedPxSec) {
		synchronized (this) {
			int targetWidth = eatTarget.d.bitmap.getWidth();
			int targetHeight = eatTarget.d.bitmap.getHeight();
			// Aims a third of the food's height above its bottom row.
			int dy = eatTarget.d.positionY - d.positionY - targetHeight/3;

			//approach from the left if there is no room right of the food
			int dx;
			// When the food's right edge is within the pet's combined buffer width of the scene's
			// right edge, the pet goes left of the food. Scene 800, buffers 60 and 60, food at 700
			// with width 50: 750 is at least 680, so the pet aims at x 580.
			if (eatTarget.d.positionX + targetWidth >= scene.sceneGetWidth() - ANCHOR_LEFT_BUFFER - ANCHOR_RIGHT_BUFFER) {
				dx = eatTarget.d.positionX - ANCHOR_LEFT_BUFFER - ANCHOR_RIGHT_BUFFER - d.positionX;
			} else {
				dx = eatTarget.d.positionX + targetWidth - d.positionX;
			}

			Runnable onGoEatCompleteRunner = new Runnable() {
				public void run() {
					eat(eatTarget, false, eatTimeSec);
				}
			};

			move(STATE_GO_EAT, dx, dy, moveSpeedPxSec, onGoEatCompleteRunner);
		}
	}


	@Override
	public void changeState(int newState) {
		changeState(newState, true);
	}


	public void changeState(int newState, boolean affectOuterState) {
		synchronized(this) {
			//reset clipping if not chained states
			if (affectOuterState && (state != STATE_LAY && state != STATE_SLEEP || newState != STATE_LAY && newState != STATE_SLEEP)) {
				clipLeft=clipRight=clipTop=clipBottom=0;
			}

			//on exit of old state, execute on exit code
			switch (state) {
			case STATE_CHASE:
				if (target != null) target.removeNotifyOnMove(this);
				target = null;
				break;

			case STATE_EAT:
				// Leaving a bottle meal restores the pacifier if one belongs there, otherwise
				// empties the CHEW slot.
				if (eatBottle) {
					if (hasPacifier) {
						putOverlay(Overlay.CHEW, OverlayFactory.getPacifier(this), true);
					} else {
						removeOverlay(Overlay.CHEW);
					}
				}

				break;
			case STATE_SLEEP:
				// The scene's night sleep closes only when sleep is left for another state and the
				// outer state is affected.
				if (affectOuterState && newState != STATE_SLEEP) scene.sceneCloseNightSleep();
				break;
			}


			//on enter of new state, execute on enter code
			switch (newState) {
			case STATE_EAT:
				if (eatBottle) {
					putOverlay(Overlay.CHEW, OverlayFactory.getBottle(this), true);
				}
				break;
			}


			//finally, change the state
			super.changeState(newState);

			// Without affectOuterState there is no redraw here, so the caller must call
			// invalidate().
			if (affectOuterState) invalidate();
		}
	}
}
