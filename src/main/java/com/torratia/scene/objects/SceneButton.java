/*
 * Implements a push button built from a normal and a pressed bitmap. The facing direction selects
 * the look: LEFT_DOWN at rest and RIGHT_DOWN while held. onDown shows the held look only while
 * active. onUp restores the resting look and fires the press callback only if the button is active
 * and no scroll happened since the press. All state changes hold the object's lock.
 */
package com.torratia.scene.objects;

import android.graphics.Bitmap;

import com.torratia.scene.DrawableDigest;
import com.torratia.scene.ITorratiaScene;
import com.torratia.scene.SceneObject;

public class SceneButton extends SceneObject {

	private boolean active;
	private boolean scrolled;
	private Runnable onPressRunner;
	
	/**
	 * Shared defaults for both public constructors: the button starts active and not draggable.
	 */
	private SceneButton(ITorratiaScene scene) {
		super(scene);
		onPressRunner=null;
		direction=FacingDirection.LEFT_DOWN;
		active=true;
		scrolled=false;
		draggable=false;
	}
	public SceneButton(ITorratiaScene scene, Bitmap btnBitmap, Bitmap btnPressedBitmap) {
		this(scene);
		initDigest(new DrawableDigest(btnBitmap,btnPressedBitmap));		
	}
	public SceneButton(ITorratiaScene scene, int btnDrawableID, int btnPressedDrawableID) {
		this(scene);
		initDigest(new DrawableDigest(getBitmap(btnDrawableID),getBitmap(btnPressedDrawableID)));		
	}
	public void setBitmaps(int btnDrawableID, int btnPressedDrawableID) {
		synchronized(this) {
			initDigest(new DrawableDigest(getBitmap(btnDrawableID),getBitmap(btnPressedDrawableID)));		
		}
	}
	public void setActive(boolean active) {
		synchronized(this) {
			// Only the change from active to inactive redraws the resting look, so a button
			// disabled while held does not stay pressed.
			if (this.active && !active) {
				this.direction=FacingDirection.LEFT_DOWN;
				invalidate();
			}
			this.active=active;
		}
	}
	public void setOnPressRunner(Runnable onPressRunner) {
		synchronized(this) {
			this.onPressRunner=onPressRunner;
		}
	}

	/**
	 * Any scroll during the gesture marks it as a drag, so the release does not count as a press.
	 */
	public boolean onScroll(int distanceX, int distanceY) {
		synchronized(this) {
			this.scrolled=true;
			return super.onScroll(distanceX, distanceY);
		}
	}
	
	public boolean onDown() {
		synchronized(this) {
			if (active) {
				this.direction=FacingDirection.RIGHT_DOWN;
				invalidate();
				scene.sceneInvalidate();
			}
			return super.onDown();
		}
	}
	public void onUp() {
		synchronized(this) {
			this.direction=FacingDirection.LEFT_DOWN;
			invalidate();
			scene.sceneInvalidate();
			if (active && !scrolled && onPressRunner!=null) onPressRunner.run();
			// Cleared on every release so the next gesture starts fresh.
			scrolled=false;
			super.onUp();
		}
	}

}
