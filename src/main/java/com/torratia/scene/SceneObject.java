package com.torratia.scene;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.torratia.TorratiaUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A drawable positioned by its anchor in a scene. It is moved by drag, fling, move() or animate(),
 * with steps posted to the scene handler and state guarded by the monitor on this.
 */
public class SceneObject  {
	/**
	 * Constants - Special Screen indexes
	 */
	public static final int SCREEN_ALL = -1; //All screens

	/**
	 * Constants & members used for the current state
	 */
	public static final int STATE_DRAG = 1; //moving per user dragging (onScroll())
	public static final int STATE_FLING = 2; //moving per user fling gesture (onFling())
	public static final int STATE_WAIT = 3;
	public static final int STATE_MOVE = 4;
	public int state;	//used to determine which kind of moving is taking place (STATE_DRAG / STATE_FLING / STATE_MOVE)
	
	/**
	 * Constants & members used for onMove() notifications
	 */
	protected Map<SceneObject, Boolean> notifyOnMove;
	/**
	 * The map works as a set. Adding the same object twice keeps a single entry.
	 */
	public void addNotifyOnMove(SceneObject notifyObj) { notifyOnMove.put(notifyObj, true); }
	public void removeNotifyOnMove(SceneObject notifyObj) { notifyOnMove.remove(notifyObj); }
	public void onMoveNotification(SceneObject obj) {}
	public void onHitNotification(SceneObject obj) {}
	
	/**
	 * Members used for drawing this SceneObject
	 */
	public DrawableInfoAnchored d; //structure which holds drawing information for this SceneObject
	public boolean visible = true; //if false this SceneObject will not be drawn at all

	/**
	 * Members used for facing direction
	 */
	public static enum FacingDirection  //enum of possible facing directions
	{
		LEFT_DOWN(true, false), LEFT_UP(true, true), RIGHT_DOWN(false, false), RIGHT_UP(false, true);
		FacingDirection(boolean isLeft, boolean isUp) {this.isLeft = isLeft; this.isUp=isUp;}
		public boolean isLeft, isUp;
	};
	public FacingDirection direction = FacingDirection.LEFT_DOWN; //current facing direction
	
	
	/**
	 * Members used for multi screen mode
	 * 
	 * NOTE: if screen is not set, multiScreenModeMaxScreen==-1
	 */
	public int positionX = 0; //Position (center-bottom pixel of the object) on the current screen
	public int positionY = 0; //Position (center-bottom pixel of the object) on the current screen
	public int positionScreen = SCREEN_ALL; //The number of the screen in which the object is placed
	private int multiScreenModeMaxScreen = -1; //Maximal screen to enable multi screen mode (or -1 for no multi screen mode)
	/**
	 * Only two or more screens count as multi screen mode. With a single screen the maximum is 0,
	 * and bounding and screen switching behave as in single-screen mode.
	 */
	public boolean getMultiScreenMode() { return multiScreenModeMaxScreen>0; } //return true if multi screen is in effect for this object
	public void setMultiScreenMode(int currPositionScreen, int numScreens) {
		positionScreen = currPositionScreen;
		multiScreenModeMaxScreen = numScreens-1;
	}
	public void setMultiScreenModeOff() {
		positionScreen = SCREEN_ALL;
		multiScreenModeMaxScreen = -1;
	}
	/**
	 * Worked example: screen 2, width 480 and x 10 give a global x of 970.
	 */
	public static int getMultiScreenPositionX(int positionScreen, int screenWidth, int positionX) { return positionScreen*screenWidth+positionX; } 
	public int getMultiScreenPositionX() { return positionScreen*scene.sceneGetWidth()+positionX; }
	public void setPositionScreen(int positionScreen) { synchronized(this) { this.positionScreen=positionScreen;} }
	/**
	 * Fling a SceneObject to a different (positionX, positionY, positionScreen)
	 * positionX and positionY are always in local coordinates in the screen
	 * @param velocityX / velocityY are the initial speed in each axis
	 * @return true if onFling performed (i.e. the object is being dragged)
	 * 
	 * Note: onFling works only when the object is inside STATE_DRAG state
	 * Note: when multi-screen mode is on, fling is supported only at in-screen locations. Fling  
	 * that overlaps two screens is not correct - it would not continue between the two screens.
	 */ 
	public boolean onFling(float velocityX, float velocityY) {
		synchronized(this) {
			// A fling only starts from a drag. Otherwise the gesture is ignored and false is
			// returned.
			if (state!=STATE_DRAG) return false;
			changeState(STATE_FLING);
			float flingTimeSec = animationFlingInit(velocityX, velocityY);
			
			//Perform recursive fling steps
			animatePrevInterpolationFraction = 0.0f;
			animateStartTimeMs = System.currentTimeMillis();
			animateEndTimeMs = animateStartTimeMs + (long)(flingTimeSec*1000.0f);
			// Steps carry the stateVersion they were posted for. Any later changeState()
			// increments it, so this runner then does nothing and stops reposting.
			final int intendedStateVersion = stateVersion;
			moveStepRunner = new Runnable() {
				public void run() { flingStep(intendedStateVersion); }
			};
			try {
				// If the scene is closed, no step is posted and the new state stays in place.
				scene.sceneGetHandler().post(moveStepRunner);
			} catch (SceneClosedException e) { }
		}
		return true;
	}

	/**
	 * Drag SceneObject to a different position
	 * @param distanceX / distanceY : distance to move back in the x/y axis
	 * @return always true
	 * 
	 * Note: advances to new position only where there are no collisions with other objects
	 * Note: when multi-screen mode is on, drag is supported only at in-screen locations. Draging  
	 * that overlaps two screens is not correct - it would not continue between the two screens.
	 */ 
	public boolean onScroll(int distanceX, int distanceY) {
		synchronized(this) {
			if (draggable) {
				int initialPositionX=positionX;
				int initialPositionY=positionY;
				advancePositionInBounds(-distanceX+dragLeftOverX, -distanceY+dragLeftOverY);
				// Leftover is the requested target minus where bounding actually left the object.
				// For example, with positionX 100, distanceX -30 and leftover 0, the target is
				// 130. If bounding stops the object at 120, the leftover becomes 10 and is added
				// to the next scroll.
				dragLeftOverX=initialPositionX-distanceX+dragLeftOverX-positionX;
				dragLeftOverY=initialPositionY-distanceY+dragLeftOverY-positionY;
				changeState(STATE_DRAG);
				invalidate();
				scene.sceneInvalidate();
			}
		}
		return true;
	}
	public boolean draggable = true;
	public boolean onDown() {
		return true;
	}
	public void onUp() {
		synchronized(this) {
			resetDragging();
			// Only a drag returns to STATE_WAIT on release. A fling or move started meanwhile
			// keeps running.
			if (state == STATE_DRAG) {
				changeState(STATE_WAIT);
				invalidate();
				scene.sceneInvalidate();
			}
		}
	}
	public int dragLeftOverX, dragLeftOverY; //part of the drag that could not be applied because of bounds, carried over to the next drag phase
	public void resetDragging() { dragLeftOverX=0; dragLeftOverY=0; }
	public void onLongPress() {}

	/**
	 * Internal constants
	 */
	protected final long animateDefaultIntervalMs=100; //If delay not given manually, the stepRunner acts on this interval
	public void invalidate() { d.prepDraw(direction); } //re-prepare the drawing for the current direction

	protected ITorratiaScene scene; //TorratiaScene containing this SceneObject
	
	/**
	 * Base constructor, the drawable is initialized by the public constructors
	 * @param scene TorratiaScene containing this SceneObject
	 */
	protected SceneObject(ITorratiaScene scene) {
		this.notifyOnMove = Collections.synchronizedMap(new HashMap<SceneObject, Boolean>());
		this.scene = scene;
		this.state = STATE_WAIT;
	}
	
	/**
	 * Members used for SceneObject boundaries
	 */
	public int ANCHOR_LEFT_BUFFER; //The distance in pixels from the object anchor position(= specified positionX) to the most-left pixel of the object
	public int ANCHOR_RIGHT_BUFFER; //The distance in pixels from the object anchor position(= specified positionX) to the most-right pixel of the object
	public int ANCHOR_TOP_BUFFER; //The distance in pixels from the object anchor position(= specified positionY) to the most-top pixel of the object
	public int ANCHOR_BOTTOM_BUFFER; //The distance in pixels from the object anchor position(= specified positionY) to the most-bottom pixel of the object
	public int getWidthBuffer() { return ANCHOR_LEFT_BUFFER+ANCHOR_RIGHT_BUFFER; } 
	public int getHeightBuffer() { return ANCHOR_TOP_BUFFER+ANCHOR_BOTTOM_BUFFER; } 

	/**
	 * Collision bounding methods
	 * The methods below handle all bounding calculations for collision
	 */
	private static final BoundingObjectInfo.AxisBound BOUND_FULL_OBJECT[] = {
		new BoundingObjectInfo.AxisBound(BoundingObjectInfo.Axis.X, 0.0f),
		new BoundingObjectInfo.AxisBound(BoundingObjectInfo.Axis.X, 1.0f),
		new BoundingObjectInfo.AxisBound(BoundingObjectInfo.Axis.Y, 0.0f),
		new BoundingObjectInfo.AxisBound(BoundingObjectInfo.Axis.Y, 1.0f)
	};
	private ArrayList<BoundingObjectInfo> boundedBy = new ArrayList<BoundingObjectInfo>();
	public int stateVersion = 0; //Used to determine if a posted step belongs to the current version of the state (for preventing race conditions)
	public void bound(BoundingObjectInfo boundInfo) {
		boundedBy.add(boundInfo);
	}
	public void boundRemove(SceneObject obj) {
		// Step back after a removal so the element shifted into index i is also checked.
		for (int i=0; i<boundedBy.size(); i++) {
			if (boundedBy.get(i).boundingObj==obj) {
				boundedBy.remove(i);
				i--;
			}
		}
	}
	public void boundsClear() { boundedBy.clear(); }
	/**
	 * Each object bounds the other on all four edges.
	 */
	public void mutuallyBound(SceneObject o) {
		bound(new BoundingObjectInfo(o, BOUND_FULL_OBJECT));
		o.bound(new BoundingObjectInfo(this, BOUND_FULL_OBJECT));
	}
	public static class Bound { //Per-axis bounding
		public Bound(int px, SceneObject boundingObj) { this.px = px; this.boundingObj = boundingObj; }
		public int px;
		public SceneObject boundingObj;
	};
	/**
	 * calcBounds() fills and returns this same array on every call. Callers must use the result
	 * before the next call.
	 */
	protected Bound bounds[] = {new Bound(-1, null), new Bound(-1, null), new Bound(Integer.MAX_VALUE, null), new Bound(Integer.MAX_VALUE, null)}; //x1,y1,x2,y2 bounds (and the one that is most responsible for the bound)
	public Bound[] calcBounds() {
		return calcBounds(0, 0);
	}
	protected Bound[] calcBounds(int deltaX, int deltaY) {
		synchronized(this) {
			//Init bounds to the edges of the current screen (or the multi screen when multi screen is on)
			if (multiScreenModeMaxScreen>=0 && positionScreen>0) bounds[0].px=-scene.sceneGetWidth(); else bounds[0].px=-1;
			bounds[0].boundingObj=null;
			bounds[1].px=-1;
			bounds[1].boundingObj=null;
			// When a screen exists to the right, the right limit is two screen widths so the
			// object can cross into it.
			if (multiScreenModeMaxScreen>positionScreen) bounds[2].px=scene.sceneGetWidth()*2; else bounds[2].px=scene.sceneGetWidth();
			bounds[2].boundingObj=null;
			bounds[3].px=scene.sceneGetHeight();
			bounds[3].boundingObj=null;
			
			//Adjust bounds per collision with other SceneObjects (as defined in this.boundedBy)
			int thisX1 = positionX-ANCHOR_LEFT_BUFFER, thisX2 = positionX+ANCHOR_RIGHT_BUFFER-1, thisY1 = positionY-ANCHOR_TOP_BUFFER+1, thisY2 = positionY+ANCHOR_BOTTOM_BUFFER;
			for (BoundingObjectInfo boundInfo: boundedBy) {
				int boundingX1 = boundInfo.boundingObj.positionX-boundInfo.boundingObj.ANCHOR_LEFT_BUFFER, boundingX2 = boundInfo.boundingObj.positionX+boundInfo.boundingObj.ANCHOR_RIGHT_BUFFER-1;
				int boundingY1 = boundInfo.boundingObj.positionY-boundInfo.boundingObj.ANCHOR_TOP_BUFFER+1, boundingY2 = boundInfo.boundingObj.positionY+boundInfo.boundingObj.ANCHOR_BOTTOM_BUFFER;

				//Check per axis that the object neither overlaps the boundingObject now nor after moving by delta
				boolean noColX = (thisX2<boundingX1 || thisX1>boundingX2) && (thisX2+deltaX<boundingX1 || thisX1+deltaX>boundingX2);
				boolean noColY = (thisY2<boundingY1 ||thisY1>boundingY2) && (thisY2+deltaY<boundingY1 || thisY1+deltaY>boundingY2);
				if (noColX && noColY) continue; //no overlap on either axis, this object does not bound
				
				//Adjust bounds
				for (BoundingObjectInfo.AxisBound axisBound: boundInfo.axisBounds) {
					float axisBoundFraction = axisBound.fraction;
					if (axisBound.axis==BoundingObjectInfo.Axis.X) {
						// X limits from this object apply only when the vertical ranges overlap,
						// now or after the move.
						if (!noColY) {
							// Interpolates between the bounding object's edges. Fraction 0 gives
							// its left pixel and 1 its right pixel: with 100..149 and fraction 1,
							// px is 149.
							int px = (int)(boundingX1*(1.0f-axisBoundFraction)+boundingX2*axisBoundFraction);
							// Only a px on the object's left side, and tighter than the current
							// left limit, replaces it. Otherwise it may tighten the right limit.
							if (thisX1>px && bounds[0].px<px) {
								bounds[0].px=px;
								bounds[0].boundingObj=boundInfo.boundingObj;
							} else if (thisX2<px && bounds[2].px>px) {
								bounds[2].px=px;
								bounds[2].boundingObj=boundInfo.boundingObj;
							}
						}
					} else {
						if (!noColX) {
							int px = (int)(boundingY1*(1.0f-axisBoundFraction)+boundingY2*axisBoundFraction);
							if (thisY1>px && bounds[1].px<px) {
								bounds[1].px=px;
								bounds[1].boundingObj=boundInfo.boundingObj;
							} else if (thisY2<px && bounds[3].px>px) {
								bounds[3].px=px;
								bounds[3].boundingObj=boundInfo.boundingObj;
							}
						}
					}
				}
			}

			return bounds;
		}
	}
	
	/**
	 * Advance position vector object in deltaX / deltaY pixels, and perform all bounding
	 * calculations and collision adjustments as needed.
	 * In multi screen mode, the position screen is switched when crossing the screen border.
	 */
	public void advancePositionInBounds(int deltaX, int deltaY) {
		synchronized (this) {
			advancePositionInBounds(deltaX, deltaY, calcBounds(deltaX, deltaY));
		}
	}
	protected void advancePositionInBounds(int deltaX, int deltaY, Bound[] bounds) {
		positionX+=deltaX;
		positionY+=deltaY;
		
		//Bounds
		int thisX1 = positionX-ANCHOR_LEFT_BUFFER, thisX2 = positionX+ANCHOR_RIGHT_BUFFER-1, thisY1 = positionY-ANCHOR_TOP_BUFFER+1, thisY2 = positionY+ANCHOR_BOTTOM_BUFFER;
		// Pushes the object so its first pixel is px+1. For example, with bound -1 and thisX1 -5,
		// positionX grows by 5 and thisX1 becomes 0.
		if (thisX1<=bounds[0].px) {
			positionX+=bounds[0].px+1-thisX1; //align with bound
		} else if (thisX2>=bounds[2].px) {
			// Pulls the object back so its last pixel is px-1. With a screen-width bound, that is
			// width-1.
			positionX+=bounds[2].px-thisX2-1; //align with bound
		}
		if (thisY1<=bounds[1].px) {
			positionY+=bounds[1].px-thisY1+1; //align with bound
		} else if (thisY2>=bounds[3].px) {
			positionY+=bounds[3].px-thisY2-1; //align with bound
		}
		
		// Listeners are notified after bounding but before any screen switch, so they may see
		// positionX outside 0..width-1 of the old screen.
		for (SceneObject notifyObj: notifyOnMove.keySet()) notifyObj.onMoveNotification(this);

		if (multiScreenModeMaxScreen>=0) {
			int screenWidth = scene.sceneGetWidth();
			// After a screen switch the position is converted to local coordinates and clamped to
			// the new screen.
			if (positionX<0 && positionScreen>0) {
				positionScreen--;
				positionX+=screenWidth;
				if (positionX<0) positionX=0;
			}
			if (positionX>=screenWidth && positionScreen<multiScreenModeMaxScreen) {
				positionScreen++;
				positionX-=screenWidth;
				if (positionX>=screenWidth) positionX=screenWidth-1;
			}
		}
	}

	/**
	 * Every state change increments stateVersion, so steps posted for a previous move,
	 * fling or animation are ignored once a new one is started.
	 */
	protected float animatePrevInterpolationFraction; //animation point reached by the previous step
	protected long animateStartTimeMs, animateEndTimeMs; //Start and end animation times in Ms
	protected Runnable animateBodyStepRunner = null; //Runner for the animate step
	public int animateNumSteps; //Number of animation steps, reset for each animate() call 
	protected Interpolator animateInterpolator; //The interpolator used for the fling animation
	protected int animateTotalDx, animateTotalDy, animateRemainDx, animateRemainDy; //move vector remaining and total (to use for calculations, not dest point)
	protected float moveSpeedPxSec; //move speed in pixel/sec

	public float flingTimeSec=0.4f; //default duration of the fling toss in seconds
	
	/**
	 * @param animationState which will start running with the animation
	 * @param timeSec time in seconds for the duration of the animation
	 * @param intervalMs delay between animation steps
	 */
	public void animate(int animationState, float timeSec) {
		animate(animationState, timeSec, animateDefaultIntervalMs);
	}
	public void animate(final int animationState, float timeSec, final long intervalMs) {
		synchronized(this) {
			changeState(animationState);
			// Preform recursive drawing step each X ms
			animateNumSteps=0;
			animateStartTimeMs = System.currentTimeMillis();
			animateEndTimeMs = animateStartTimeMs + (long)(timeSec*1000.0f);
			final int intendedStateVersion = stateVersion;
			animateBodyStepRunner = new Runnable() {
				public void run() { animateStep(intendedStateVersion, intervalMs); }
			};
			try {
				scene.sceneGetHandler().post(animateBodyStepRunner);
			} catch (SceneClosedException e) { }
		}
	}

	/**
	 * Internal method to step each animation Runnable and recursively calling drawing until animation finished.
	 */
	private void animateStep(int intendedStateVersion, long intervalMs) {
		synchronized(this) {
			if (stateVersion==intendedStateVersion)  { //make sure it's the state we expect
				animateNumSteps++;
				long currTimeMs = System.currentTimeMillis();
				invalidate();
				scene.sceneInvalidate();
				// Steps repost until the end time. onAnimateDone() runs once, on the first step at
				// or after it, and the state is left as it is.
				if (currTimeMs<animateEndTimeMs) {
					try {
					scene.sceneGetHandler().postDelayed(animateBodyStepRunner, intervalMs);
					} catch (SceneClosedException e) { }
				} else {
					onAnimateDone();
					scene.sceneInvalidate();
				}
			}
		}
	}
	
	/**
	 * Called when an animate() run is done.
	 */
	public void onAnimateDone() {
	}

	/**
	 * Members used for continuous movement
	 */
	protected Runnable moveStepRunner = null; //Runner for the move / fling step
	private Runnable onMoveCompleteRunner = null; //Runner called when the move is completed
	protected void moveAdjust(int moveVectorDx, int moveVectorDy, float moveSpeedPxSecIn) {
		synchronized(this) {
			//Adjust facing direction
			if (moveVectorDx>0) {
				if (moveVectorDy>0) {
					direction=FacingDirection.RIGHT_DOWN;
				} else {
					direction=FacingDirection.RIGHT_UP;
				}
			} else if (moveVectorDx<0) {
				if (moveVectorDy>0) {
					direction=FacingDirection.LEFT_DOWN;
				} else {
					direction=FacingDirection.LEFT_UP;
				}
			} 

			//Init move animation along the move vector
			animateTotalDx = moveVectorDx;
			animateTotalDy = moveVectorDy;
			animateRemainDx = animateTotalDx;
			animateRemainDy = animateTotalDy;
			float distPx = (float)Math.sqrt(moveVectorDx*moveVectorDx+moveVectorDy*moveVectorDy);
			// Worked example: a vector of (30,40) is 50 px, which at 100 px/s takes 0.5 s.
			float timeSec = distPx/moveSpeedPxSecIn;
			//Preform recursive drawing step each X ms
			animatePrevInterpolationFraction=0.0f;
			animateStartTimeMs = System.currentTimeMillis();
			animateEndTimeMs = animateStartTimeMs + (long)(timeSec*1000.0f);
		}
	}
	public void move(final int moveState, final int moveVectorDx, final int moveVectorDy, final float moveSpeedPxSecIn) {
		move(moveState, moveVectorDx, moveVectorDy, moveSpeedPxSecIn, null, animateDefaultIntervalMs);
	}
	public void move(final int moveState, final int moveVectorDx, final int moveVectorDy, final float moveSpeedPxSecIn, Runnable onMoveCompleteRunner) {
		move(moveState, moveVectorDx, moveVectorDy, moveSpeedPxSecIn, onMoveCompleteRunner, animateDefaultIntervalMs);
	}
	public void move(final int moveState, final int moveVectorDx, final int moveVectorDy, final float moveSpeedPxSecIn, Runnable onMoveCompleteRunner, final long intervalMs) {
		synchronized(this) {
			changeState(moveState);
			// This must be set after changeState(), which clears it.
			this.onMoveCompleteRunner=onMoveCompleteRunner;
			
			// A zero vector completes synchronously, so the callback runs on the calling thread
			// before move() returns.
			if (moveVectorDx==0 && moveVectorDy==0) {
				onMoveCompleted();
			} else {
				this.moveSpeedPxSec = moveSpeedPxSecIn;
				moveAdjust(moveVectorDx, moveVectorDy, moveSpeedPxSecIn);
				
				//Perform recursive move step
				final int intendedStateVersion = stateVersion;
				moveStepRunner = new Runnable() { //Runner for the move step
					public void run() {
						moveStep(intendedStateVersion, intervalMs);
					}
				};
				try {
					scene.sceneGetHandler().post(moveStepRunner);
				} catch (SceneClosedException e) { }
			}
		}
	}

	public void changeState(int newState) {
		synchronized(this) {
			stateVersion++; //See stateVersion in members description for explanation
			state = newState;
			this.onMoveCompleteRunner=null;
		}
	}
	
	public float animationFlingInit(float velocityX, float velocityY) {
		this.animateInterpolator = new DecelerateInterpolator(); //use Decelerate interpolator for the fling
		// Worked example: with flingTimeSec 0.4 and velocityX 1200, the distance is 0.4*1200/24 =
		// 20 px. A velocity of 3000 gives 50, which is limited to 40, and -3000 gives -40.
		this.animateTotalDx = (int)(flingTimeSec*velocityX/24.0f);
		
		//Limit the Dx/Dy to reasonable values
		if (animateTotalDx>40) animateTotalDx=40; else if (animateTotalDx<-40) animateTotalDx=-40;
		this.animateTotalDy = (int)(flingTimeSec*velocityY/24.0f);
		if (animateTotalDy>40) animateTotalDy=40; else if (animateTotalDy<-40) animateTotalDy=-40;
		
		return flingTimeSec;
	}
	private void flingStep(int intendedStateVersion) {
		synchronized(this) {
			if (stateVersion==intendedStateVersion) { //make sure it's the state we expect
				long currTimeMs = System.currentTimeMillis();
				// The time fraction starts at 0.1, so the first fling step already moves. It is
				// capped at 1.0.
				float timeInterpolationFraction = Math.min(0.1f+0.9f*((float)(currTimeMs-animateStartTimeMs))/((float)(animateEndTimeMs-animateStartTimeMs)), 1.0f);
				float currInterpolatedFraction = animateInterpolator.getInterpolation(timeInterpolationFraction);
				float advanceFraction = currInterpolatedFraction-animatePrevInterpolationFraction;
				int currDx = (int)(animateTotalDx*advanceFraction);
				int currDy = (int)(animateTotalDy*advanceFraction);
				
				// If flingAdvance() returns false, the fling ends at once.
				if (!flingAdvance(advanceFraction, currDx, currDy)) timeInterpolationFraction=1.0f;
				invalidate();
				scene.sceneInvalidate();
				animatePrevInterpolationFraction=timeInterpolationFraction;
				
				//Recursive step if not reached end time yet!
				if (timeInterpolationFraction<1.0f) {
					try {
						// Fling steps always repost every 10 ms, whatever interval move() or
						// animate() use.
						scene.sceneGetHandler().postDelayed(moveStepRunner, 10);
					} catch (SceneClosedException e) { }
				} else {
					onMoveCompleted();
				}
			}
		}
	}
	public boolean flingAdvance(float advanceFraction, int currDx, int currDy) {
		advancePositionInBounds(currDx, currDy);
		return true;
	}
	private void moveStep(int intentedStateVersion, long intervalMs) {
		synchronized(this) {
			if (stateVersion==intentedStateVersion) { //make sure it's the state we expect
				if (this.animateNumSteps==0) animateStartTimeMs-=intervalMs; //make sure the first step advance in movement at least once (ignore intervalMs)
				this.animateNumSteps++;
				
				//Calculate the intended end point for the current step ( with t=[0..1]:  F(t)=xStart*(1-t)+xEnd*t )
				long currTimeMs = System.currentTimeMillis();
				float interpolationFraction = Math.min(((float)(currTimeMs-animateStartTimeMs))/((float)(animateEndTimeMs-animateStartTimeMs)), 1.0f);
				
				//In one animation step advance the actual position toward the intended point without jumping over it
				final float currInterpolatedRemainFraction = (interpolationFraction-animatePrevInterpolationFraction)/(1.0f-animatePrevInterpolationFraction); //fraction of remaining fraction traveled over this step
				int currDx = (int)(animateRemainDx*currInterpolatedRemainFraction);
				int currDy = (int)(animateRemainDy*currInterpolatedRemainFraction);
				
				advancePositionInBounds(currDx, currDy);
				invalidate();
				scene.sceneInvalidate();
				animatePrevInterpolationFraction = interpolationFraction;
				animateRemainDx-=currDx;
				animateRemainDy-=currDy;
	
				//Recursive step if not reached end time yet!
				if (onMoveStepDone(interpolationFraction)<1.0f) {
					try {
						scene.sceneGetHandler().postDelayed(moveStepRunner, intervalMs);
					} catch (SceneClosedException e) { }
				} else {
					onMoveCompleted();
				}
			}
		}
	}
	protected float onMoveStepDone(float interpolationFraction) {
		return interpolationFraction;
	}
	protected void onMoveCompleted() {
		synchronized(this) {
			// Capture the runner first, because changeState() clears onMoveCompleteRunner.
			Runnable onMoveCompleteRunnerTmp = onMoveCompleteRunner;
			changeState(STATE_WAIT);
			invalidate();
			scene.sceneInvalidate();
			// This runs while the monitor on this is still held. The runner may start a new
			// move(), since Java monitors are reentrant.
			if (onMoveCompleteRunnerTmp!=null) onMoveCompleteRunnerTmp.run();
		}
	}
	
	/**
	 * Static inline methods for loading resources or using common methods
	 */
	public static Bitmap getBitmap(ITorratiaScene scene, int drawableID) {
		return BitmapFactory.decodeResource(scene.sceneGetContext().getResources(), drawableID);
	}
	public Bitmap getBitmap(int drawableID) {
		return BitmapFactory.decodeResource(scene.sceneGetContext().getResources(), drawableID);
	}
	public static Bitmap getBitmap(ITorratiaScene scene, int drawableID, int maxWidthDp) {
		Bitmap bitmap = BitmapFactory.decodeResource(scene.sceneGetContext().getResources(), drawableID);
		// The width limit is converted from dp to pixels. For example, 100 dp at density 2.0 gives
		// 200 px.
		float dpiXFactor = scene.sceneGetScreenDensity();
		return TorratiaUtility.scaleBitmapDownToWidth(bitmap, (int)(maxWidthDp*dpiXFactor));
	}
	public Bitmap getBitmap(int drawableID, int maxWidthDp) {
		return getBitmap(scene, drawableID, maxWidthDp);
	}
	public ITorratiaScene getScene() { return scene; }

	/**
	 * Constructor initializing drawable from a bitmap
	 * @param scene TorratiaScene containing this SceneObject
	 * @param picture Bitmap of the picture
	 */
	public SceneObject(ITorratiaScene scene, boolean multiDirectional, Bitmap picture) {
		this(scene);
		initDigest(new DrawableDigest(picture, multiDirectional));
	}
	public SceneObject(ITorratiaScene scene, boolean multiDirectional, int drawableID) {
		this(scene);
		initDigest(new DrawableDigest(getBitmap(drawableID), multiDirectional));
	}
	public SceneObject(ITorratiaScene scene, DrawableDigest digest) {
		this(scene);
		initDigest(digest);
	}
	protected void initDigest(DrawableDigest digest) { //sets default anchors in center of x, and in bottom
		this.initDigest(digest, 0.5f, 0.0f);
	}
	protected void initDigest(DrawableDigest digest, float anchorFractionX, float anchorFractionY) { //sets the anchors at the given fractions of the drawable
		d = new DrawableInfoAnchored(this, digest, anchorFractionX, anchorFractionY);
		d.prepDraw(direction);
		// Buffers are measured from the anchor to the drawable's prepared draw position. Left plus
		// right always equals the digest width, and top plus bottom equals the digest height.
		ANCHOR_LEFT_BUFFER=positionX-d.positionX;
		ANCHOR_RIGHT_BUFFER=d.digest.width-ANCHOR_LEFT_BUFFER;
		ANCHOR_BOTTOM_BUFFER=d.positionY-positionY;
		ANCHOR_TOP_BUFFER=d.digest.height-ANCHOR_BOTTOM_BUFFER;
	}
	/**
	 * Set the position of the SceneObject in a specific position
	 * 
	 * NOTE: setPositionInBounds only bounds the position by the screen edges, other objects are not considered.
	 */
	public void setPositionInBounds(int positionX, int positionY) {
		synchronized(this) {
			// Fixed screen-edge bounds are passed, so collisions and the multi screen extension
			// are both ignored here.
			advancePositionInBounds(positionX-this.positionX, positionY-this.positionY, new Bound[] {
				new Bound(-1, null), new Bound(-1, null), new Bound(scene.sceneGetWidth(), null), new Bound(scene.sceneGetHeight(), null)
			});
		}
	}
}
