/*
 * Moves a ball that is flung and bounces off the scene bounds. animationFlingInit caps the fling
 * velocity, builds a slow-down interpolator, sets the total displacement and resets the trajectory
 * signs. flingAdvance then applies each step's displacement with the current signs. When the ball
 * passes a boundary, it mirrors the position across that edge and flips the sign for that axis.
 */
package com.torratia.scene.objects;

import android.graphics.Bitmap;

import com.torratia.scene.ITorratiaScene;

public class SceneBall extends SceneAlertObject {

	/**
	 * Divides the -100 passed to the interpolator.
	 */
	public float bounceFactor=1.0f;
	/**
	 * Each sign is +1 or -1 and flips on every reflection on its axis, so later steps keep the
	 * reflected direction.
	 */
	private int animateTrajectorySignX;
	private int animateTrajectorySignY;
	
	
	public SceneBall(ITorratiaScene scene, Bitmap bitmap) {
		super(scene, false, bitmap);
	}

	
	/*
	 * Return the fling duration
	 */
	public float animationFlingInit(final float velocityX, final float velocityY) {
		// Each component is divided by 10 and capped at 200 in magnitude, keeping its sign: -3000
		// becomes -200 and 500 becomes 50.
		float boundedVelocityX = Math.signum(velocityX)*Math.min(Math.abs(velocityX)/10, 200);
		float boundedVelocityY = Math.signum(velocityY)*Math.min(Math.abs(velocityY)/10, 200);
		float velocityPx = (float)Math.sqrt(boundedVelocityX*boundedVelocityX+boundedVelocityY*boundedVelocityY);
		animateInterpolator = new SlowDownInterpolator(velocityPx,-100/bounceFactor);
		float fullVelocityPx = ((SlowDownInterpolator)animateInterpolator).totalDelta;
		// Scales the bounded vector to length totalDelta while keeping its direction. Example:
		// bounded (30,40) has velocityPx 50, and totalDelta 100 gives (60,80). If both components
		// are zero, 0/0 is NaN and the int cast yields 0.
		animateTotalDx=(int)(boundedVelocityX*fullVelocityPx/velocityPx);
		animateTotalDy=(int)(boundedVelocityY*fullVelocityPx/velocityPx);
		animateTrajectorySignX=1;
		animateTrajectorySignY=1;
		return ((SlowDownInterpolator)animateInterpolator).totalTime;
	}

	/*
	 * Return false if the interpolation fraction is negative.
	 */
	public boolean flingAdvance(float deltaInterpolationFraction, final int currDx, final int currDy) {
		// A negative fraction leaves the position untouched.
		if (deltaInterpolationFraction<0) return false;
		
		//Calculate bounce on walls. 
		final int effectiveDx = currDx*animateTrajectorySignX;
		// currDx and currDy follow the original fling direction, and the signs map them into the
		// reflected direction.
		final int effectiveDy = currDy*animateTrajectorySignY;
		calcBounds(effectiveDx, effectiveDy);
		//Recalculate boundaries
		int minPositionX=bounds[0].px+1+ANCHOR_LEFT_BUFFER;
		int minPositionY=bounds[1].px+ANCHOR_TOP_BUFFER;
		int maxPositionX=bounds[2].px-ANCHOR_RIGHT_BUFFER;
		int maxPositionY=bounds[3].px-1-ANCHOR_BOTTOM_BUFFER;
		positionX+=effectiveDx;
		positionY+=effectiveDy;
		boolean withinBounds = (positionX>=minPositionX && positionY>=minPositionY && positionX<=maxPositionX && positionY<=maxPositionY);
		int tries=0;
		// Mirrors across each crossed edge: min 10 and position 4 give 16. A long step can
		// overshoot the opposite edge after a reflection, so this repeats, with at most 8 passes.
		while(!withinBounds && tries<8) {
			if (positionX<minPositionX) {
				positionX = minPositionX*2-positionX;
				animateTrajectorySignX*=-1;
			}
			if (positionX>maxPositionX) {
				positionX = maxPositionX*2-positionX;
				animateTrajectorySignX*=-1;
			}
			if (positionY<minPositionY) {
				positionY = minPositionY*2-positionY;
				animateTrajectorySignY*=-1;
			}
			if (positionY>maxPositionY) {
				positionY = maxPositionY*2-positionY;
				animateTrajectorySignY*=-1;
			}
			withinBounds = (positionX>=minPositionX && positionY>=minPositionY && positionX<=maxPositionX && positionY<=maxPositionY);
			tries++;
		}
		// The position was already changed directly above, so the zero displacement only applies
		// the bounds.
		advancePositionInBounds(0, 0, bounds);
		return true;
	}

}
