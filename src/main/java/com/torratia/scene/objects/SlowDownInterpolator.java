/*
 * Maps a fraction of elapsed time to a fraction of distance under constant deceleration a from
 * speed v0. Motion is fast at first and stops at input 1.
 */
package com.torratia.scene.objects;

import android.view.animation.Interpolator;

public class SlowDownInterpolator implements Interpolator {
	private float v0;
	private float a;
	public float totalTime;
	public float totalDelta;
	
	public SlowDownInterpolator(float v0, float a) {
		if (a >= 0) {
			throw new UnsupportedOperationException(getClass().getName() + "does not support positive or zero acceleration");
		}
		
		this.v0 = v0;
		this.a = a;
		// totalTime is when speed reaches zero, and totalDelta is the distance covered by then.
		// For example, v0=10 and a=-5 give 2 and 10, and input 0.5 yields 7.5/10 = 0.75.
		this.totalTime = - v0 / a;
		this.totalDelta = -0.5f * v0 * v0 / a;
	}

	@Override
	public float getInterpolation(float input) {
		float time = input * totalTime;
		float delta = v0 * time + 0.5f * a * time * time;
		
		return  delta / totalDelta;
	}
	
}
