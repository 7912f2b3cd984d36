/*
 * Places a drawable relative to a parent drawable, with its centre at a fraction of the parent's
 * width and height. X is mirrored when facing right.
 */
package com.torratia.scene.pet;

import com.torratia.scene.DrawableDigest;
import com.torratia.scene.DrawableInfo;
import com.torratia.scene.SceneObject;

public class DrawableInfoRelative extends DrawableInfo {
	private DrawableInfo parentInfo;
	public float centerFractionX;
	public float centerFractionY;
	
	public DrawableInfoRelative(DrawableInfo parentInfo, DrawableDigest digest) {
		this(parentInfo, digest, 0.5f, 0.5f);
	}
	
	public DrawableInfoRelative(DrawableInfo parentInfo, DrawableDigest digest, float centerFractionX, float centerFractionY) {		
		super(digest);
		this.parentInfo = parentInfo;
		this.centerFractionX = centerFractionX;
		this.centerFractionY = centerFractionY;
	}

	/**
	 * Does the same X computation as prepDraw without changing any state. For example, parent
	 * width 200, child width 40 and fraction 0.3 facing right give 0.7*200 - 20 = 120.
	 */
	public int getPositionX(SceneObject.FacingDirection facingDirection, int parentPositionX) {
		float directedFractionX = facingDirection.isLeft ? centerFractionX : 1.0f - centerFractionX;
		
		int dx = (int) (parentInfo.digest.width * directedFractionX - 0.5f * digest.width);

		return parentPositionX + dx;
	}
	
	@Override
	public void prepDraw(SceneObject.FacingDirection facingDirection) {				
		float directedFractionX;
		if (facingDirection.isLeft) {
			bitmap = digest.bitmapLeft;
			directedFractionX = centerFractionX;
		} else {
			bitmap = digest.bitmapRight;
			directedFractionX = 1.0f - centerFractionX;
		}
		 
		int dx = (int) (parentInfo.digest.width * directedFractionX - digest.width * 0.5f);
		// Y is measured upward from the parent's positionY, which acts as a bottom edge. positionY
		// becomes the child's bottom, and the bitmap is drawn from positionY - height. The int
		// casts truncate toward zero.
		int dy = (int) (centerFractionY * parentInfo.digest.height - digest.height * 0.5f);
		positionX = parentInfo.positionX + dx;
		positionY = parentInfo.positionY  - dy;
		translate.reset();
		translate.postTranslate(positionX, positionY - digest.height);			
	}
}
