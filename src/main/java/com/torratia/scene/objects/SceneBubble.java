/*
 * Runs a looping drift for a bubble object. bubble stores its parameters, places the object at a
 * random horizontal offset around the given x and starts a move. When that move completes,
 * onMoveCompleted restarts it from the stored parameters, so the loop repeats until the bubble is
 * hidden.
 */
package com.torratia.scene.objects;

import android.graphics.Bitmap;

import com.torratia.scene.ITorratiaScene;
import com.torratia.scene.SceneObject;

import java.util.Random;

public class SceneBubble extends SceneObject {

	private int loopBackPositionX;
	private int loopBackPositionY;
	private int loopBackVectorDx;
	private int loopBackVectorDy;
	private float loopBackSpeedPxSec;
	private Random rand=new Random();
	
	public SceneBubble(ITorratiaScene scene, Bitmap bitmap) {
		super(scene, false, bitmap);
	}
	
	public void bubble(int avgPositionX, int positionY, int moveVectorDx, int moveVectorDy, float moveSpeedPxSec) {
		this.loopBackPositionX=avgPositionX;
		this.loopBackPositionY=positionY;
		// The offset is (rand - 0.5) times the width buffer: average 200, buffer 40 and rand 0.75
		// give 210.
		int startPositionX=(int)(avgPositionX+(rand.nextFloat()-0.5)*getWidthBuffer());
		this.loopBackVectorDx=moveVectorDx;
		this.loopBackVectorDy=moveVectorDy;
		this.loopBackSpeedPxSec=moveSpeedPxSec;
		setPositionInBounds(startPositionX, positionY);
		super.move(STATE_MOVE, moveVectorDx, moveVectorDy, moveSpeedPxSec, null, 100);
	}
	
	protected void onMoveCompleted() {
		super.onMoveCompleted();
		// Hiding the bubble ends the loop, because no new move is started.
		if (visible) this.bubble(loopBackPositionX, loopBackPositionY, loopBackVectorDx, loopBackVectorDy, loopBackSpeedPxSec);
	}


}
