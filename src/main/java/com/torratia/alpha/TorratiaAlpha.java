/*
 * A custom View that hosts the pet scene: it builds a TorratiaAI bound to itself, serves it size,
 * context, handler and density through ITorratiaScene, and draws the AI's drawable objects. Setup
 * is deferred to onDraw, because it needs the laid-out size and the status bar height. Until the
 * scene has started, each draw measures the bar from the window's visible frame. Once measured, it
 * builds the pet from initialPetState, draws once, then posts sceneStart to place the other
 * objects and start the AI. statusBarPx converts between view and screen Y. The hosting activity
 * sets and reads the subactivity flag.
 */
package com.torratia.alpha;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.torratia.R;
import com.torratia.TorratiaDB;
import com.torratia.TorratiaService;
import com.torratia.ai.TorratiaAI;
import com.torratia.ai.games.Game;
import com.torratia.scene.ITorratiaScene;
import com.torratia.scene.SceneClosedException;
import com.torratia.scene.SceneObject;
import com.torratia.scene.objects.SceneButton;
import com.torratia.scene.pet.DrawableInfoRelative;
import com.torratia.scene.pet.ScenePet;

public class TorratiaAlpha extends View implements ITorratiaScene {
	private Game.Type gameType;
	private Activity activity;
	private boolean sceneStarted;
	public TorratiaAI ai;
	private Handler sceneHandler;
	private float screenDensity;
	public PetStateMessage initialPetState;
	private TorratiaBar torratiaBar;
	
	private SceneButton widgetButton;
	/**
	 * Stays -1 until onDraw measures the window's top inset; then holds the measured height, or 0
	 * after three zero readings.
	 */
	private int statusBarPx = -1;
	private int statusBarNTries = 0;
	
	private boolean subactivity = false;
	
	private Rect petRectSrc = new Rect(0,0,0,0);
	private Rect petRectDst = new Rect(0,0,0,0);
	
	public TorratiaAlpha(Activity activity, PetStateMessage initialPetState, Game.Type gameType) {
		super(activity);
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		this.screenDensity = metrics.density;
		this.activity = activity;
		sceneStarted = false;
		this.ai = new TorratiaAI(this, true);
		sceneHandler = new Handler();
		this.initialPetState = initialPetState;
		this.gameType = gameType;
	}
	
	public boolean isInSubActivity() {
		return subactivity;
	}
	
	public void setNotInSubActivity() {
		subactivity = false;
	}
	
	public void setInSubActivity() {
		subactivity = true;
	}
	
	public int sceneGetWidth() {
		return this.getWidth();
	}
	
	public int sceneGetHeight() {
		return this.getHeight();
	}
	
	public int sceneGetWidgetOffsetY() {
		return -statusBarPx;
	}
	
	public Context sceneGetContext() {
		return this.getContext();
	}
	
	public Handler sceneGetHandler() throws SceneClosedException {
		return sceneHandler;
	}
	
	public float sceneGetScreenDensity() {
		return screenDensity;
	}
	
	public void sceneInvalidate() {
		postInvalidate();
	}
	
	public void sceneNotifyAlertDone(TorratiaDB.Alert alert, int points, int credits) {
		if (ai != null) {
			ai.notifyAlertDone(alert, points, credits);
		}
	}
	
	public void sceneCloseNightSleep() {
		this.ai.closeNightSleep();
	}
	
	protected ScenePet getPet() {
		return ai.pet;
	}
	
	/**
	 * Adds the bar height, turning a view Y into screen Y; the activity uses this to save the
	 * pet's vertical fraction.
	 */
	public int convertHeightToScreen(int height) {
		return statusBarPx+height;
	}
	
	/**
	 * Runs only from onDraw after statusBarPx is known, so getWidth, getHeight and the bar height
	 * are real values here.
	 */
	protected void createScenePet() {
		ai.pet = TorratiaService.createPet(new ScenePet(this, ai), ai.torratiaDB, true, false);
		
		// Place pet based on initialPetState
		int initialPetPositionX;
		// A negative fraction means no saved position, and the pet starts a third of the way
		// across.
		if (initialPetState.positionFractionX < 0.0f) {
			initialPetPositionX = this.getWidth() / 3;
		}
		else {
			initialPetPositionX = (int)(initialPetState.positionFractionX*this.getWidth());
		}
		int initialPetPositionY;
		if (initialPetState.positionFractionY < 0.0f) {
			initialPetPositionY = this.getHeight() / 3;
		}
		else {
			// The fraction is taken over the screen height including the bar, then shifted back
			// into view coordinates. Example: fraction 0.5, height 1000, bar 50 gives
			// (int)(0.5*1050)-50 = 475. Saving reverses this: (475+50)/(1000+50) = 0.5.
			initialPetPositionY = ((int)(initialPetState.positionFractionY*(this.getHeight()+statusBarPx))) - statusBarPx;
		}
		ai.pet.setPositionInBounds(initialPetPositionX, initialPetPositionY);
		
		// Set clip based on initialPetState
		ai.pet.clipLeft = initialPetState.clipLeft;
		ai.pet.clipTop = initialPetState.clipTop;
		ai.pet.clipRight = initialPetState.clipRight;
		ai.pet.clipBottom = initialPetState.clipBottom;
		
		// Set direction based on initialPetState
		ai.pet.direction = initialPetState.direction;
		
		// Set energy based on initialPetState
		ai.pet.energy = (initialPetState.state == SceneObject.STATE_WAIT ? 1.0f : 0.3f);
		ai.animatePetAlert();
		
		// Set state based on initialPetState
		switch (initialPetState.state) {
		case SceneObject.STATE_WAIT:
		case ScenePet.STATE_SIT:
		case ScenePet.STATE_LAY:
		case ScenePet.STATE_SLEEP:
			ai.pet.changeState(initialPetState.state, false);
			break;
		default:
			ai.pet.changeState(SceneObject.STATE_WAIT, false);
			break;
		}
		ai.pet.invalidate();
	}
	
	/**
	 * Posted from onDraw, so it runs after the first full draw of the pet.
	 */
	protected void sceneStart() {
		// Make pet focusable
		ai.setSceneObjectFocusable(ai.pet, true);
		
		// Add all scene objects
		ai.placeSceneObjects();

		if (torratiaBar != null) {
			torratiaBar.init();
			ai.addSceneListener(torratiaBar);
		}
		
		// Add close widget button
		widgetButton = new SceneButton(this, R.drawable.btn_close, R.drawable.btn_close_pressed);
		// X centres the button on the widget's right edge. Y sits one button height below the
		// widget's top edge, with the bar height subtracted to move the screen coordinate into
		// view coordinates.
		widgetButton.setPositionInBounds((ai.torratiaDB.wallpaperWidgetMaxX - (widgetButton.getWidthBuffer()/2)), (ai.torratiaDB.wallpaperWidgetMinY + widgetButton.getHeightBuffer() - statusBarPx));
		widgetButton.setOnPressRunner(new Runnable() {
			public void run() {
				activity.finish();
			}
		});
		ai.addSceneObjectBack(widgetButton, true);
	
		// If going to sleep, start sleeping
		if (ai.pet.state == ScenePet.STATE_SLEEP) {
			// A pet restored as sleeping only lies down when no sleep start is recorded or the
			// night's sleep is already enough; otherwise it goes back to sleep.
			if (ai.torratiaDB.sleepTimeEpoch == null || TorratiaService.isNightSleepEnough(ai.torratiaDB)) {
				ai.pet.changeState(ScenePet.STATE_LAY);
			}
			else {
				ai.pet.sleep();
			}
		}
		
		invalidate();
		
		// With a game requested, the AI starts only if gameStart accepts the type.
		if (this.gameType != null) {
			if (ai.gameStart(this.gameType)) {
				ai.start();
			}
		}
		else {
			ai.start();
		}
	}
	
	public void goToBed() {
	}
	
	public void close() {
		ai.close();
	}
	
	protected void onDraw(Canvas canvas) {
		// Locks the view so drawing and the one-time setup below do not interleave with other code
		// that locks this view.
		synchronized(this) {
			if (sceneStarted) {
				for (SceneObject d : ai.getDrawableObjects()) {
					if (d.visible) {
						// The pet is drawn in layers, underlays, then body, then overlays, while
						// holding its lock so its drawables do not change mid-frame.
						if (d == ai.pet) {
							synchronized(ai.pet) {
								for (DrawableInfoRelative di : ai.pet.underlays) {
									if (di.visible) {
										canvas.drawBitmap(di.bitmap, di.translate, di.paint);
									}
								}
								if (ai.pet.clipLeft == 0 &&
									ai.pet.clipTop == 0 &&
									ai.pet.clipBottom == 0 &&
									ai.pet.clipRight == 0) {
									canvas.drawBitmap(ai.pet.d.bitmap, ai.pet.d.translate, ai.pet.d.paint);
								}
								else {
									// Each inset trims the source and shifts the destination by
									// the same amount, and positionY marks the pet's bottom row.
									// Example: a 100x80 bitmap with clipLeft 10, clipRight 20,
									// clipBottom 5 draws source (10,0)-(80,75) into X from
									// positionX+10 to positionX+80 and Y from positionY-79 to
									// positionY-4.
									int petWidth = ai.pet.d.bitmap.getWidth();
									int petHeight = ai.pet.d.bitmap.getHeight();
									
									petRectSrc.left = ai.pet.clipLeft;
									petRectSrc.right = petWidth - ai.pet.clipRight;
									petRectSrc.top = ai.pet.clipTop;
									petRectSrc.bottom = petHeight - ai.pet.clipBottom;
									
									petRectDst.left = ai.pet.d.positionX + ai.pet.clipLeft;
									petRectDst.right = ai.pet.d.positionX + petWidth - ai.pet.clipRight;
									petRectDst.top = ai.pet.d.positionY - petHeight + 1 + ai.pet.clipTop;
									petRectDst.bottom = ai.pet.d.positionY - ai.pet.clipBottom + 1;
									
									canvas.drawBitmap(ai.pet.d.bitmap, petRectSrc, petRectDst, ai.pet.d.paint);
								}
								for (DrawableInfoRelative di : ai.pet.overlays) {
									if (di.visible) {
										canvas.drawBitmap(di.bitmap, di.translate, di.paint);
									}
								}
							}
						}
						else {
							canvas.drawBitmap(d.d.bitmap, d.d.translate, d.d.paint);
						}
					}
				}

			}
			else {
				// The scene has not started: read the status bar height from the window's visible
				// frame.
				Rect r = new Rect();
		        Window w = activity.getWindow();  // Referencing the Windows object from Activity 
		        w.getDecorView().getWindowVisibleDisplayFrame(r);
		        statusBarPx = r.top;
		        
		        // Setup proceeds once a nonzero bar height is seen, or after three zero readings,
		        // in which case it uses 0. Each zero reading asks for the next draw.
		        if (statusBarPx != 0 || statusBarNTries >= 3) {
		        	createScenePet();
					ai.addSceneObject(ai.pet, false);
					sceneStarted = true;
	
					// Call onDraw with fully initialized SceneObjects, then start AI
					onDraw(canvas);
	        		// Posting defers sceneStart until the current draw returns.
	        		getHandler().post(new Runnable() {
	        			public void run() {
	        				sceneStart();
	        			}
	        		});
		        }
		        else {
		        	statusBarNTries++;
		        	invalidate();
		        }
			}
		}
	}
	
	public void setTorratiaBar(TorratiaBar bar) {
		this.torratiaBar = bar;
	}
	
    /**
     * Every touch is handed to the AI, whose return value says whether it was consumed.
     */
    public boolean onTouchEvent(MotionEvent event) {
    	return ai.onTouchEvent(event);
    }
}
