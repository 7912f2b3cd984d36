/*
 * Places its digest relative to an anchor SceneObject: the anchor sits anchorFractionX across the
 * width, mirrored when facing right, and the bottom edge lies anchorFractionY of the height below
 * the anchor's positionY.
 */
package com.torratia.scene;

public class DrawableInfoAnchored extends DrawableInfo 
{
	public float anchorFractionX, anchorFractionY;
	private SceneObject anchor;
	
	public DrawableInfoAnchored(SceneObject anchor, DrawableDigest digest, float anchorFractionX, float anchorFractionY)
	{
		super(digest);
		this.anchor = anchor;
		this.anchorFractionX = anchorFractionX;
		this.anchorFractionY = anchorFractionY;
	}
	
	/**
	 * Computes the same X as prepDraw without changing any state; with anchor x 200, width 50 and
	 * fraction 0.2, facing left gives 190 and facing right gives 160.
	 */
	public int getPositionX(SceneObject.FacingDirection direction)
	{
		float directedFractionX;
		if (direction.isLeft)
			directedFractionX = anchorFractionX;
		else
			directedFractionX = 1f - anchorFractionX;
		return anchor.positionX - (int)(digest.width * directedFractionX);
	}
	
	@Override
	public void prepDraw(SceneObject.FacingDirection direction)
	{
		float directedFractionX;
		if (direction.isLeft)
		{
			bitmap = digest.bitmapLeft;
			directedFractionX = anchorFractionX;
		}
		else
		{
			bitmap = digest.bitmapRight;
			directedFractionX = 1f - anchorFractionX;
		}
		
		positionX = anchor.positionX - (int)(digest.width * directedFractionX);
		// positionY is the bottom edge, e.g. anchor y 300, height 40 and fraction 0.5 put the
		// bottom at 320 and the top at 280.
		positionY = anchor.positionY + (int)(anchorFractionY * digest.height);
		
		translate.reset();
		translate.postTranslate(positionX, positionY - digest.height);
	}
}
