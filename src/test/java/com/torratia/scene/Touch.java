package com.torratia.scene;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.torratia.ai.TorratiaAI;
import com.torratia.scene.objects.SceneNotification;

import java.time.Duration;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test finger: plays gestures on a scene through the view or engine that takes its touches, with
 * the main looper's clock running between the events as it would between real ones. A gesture
 * has at most 19 events: Robolectric's VelocityTracker shadow keeps a pooled tracker's 20th slot
 * across clears, and a stale slot skews the flings of later tests.
 */
public class Touch {
	private final TorratiaAI ai;
	private final Consumer<MotionEvent> sink;
	private long downTime;

	/** A finger that takes objects by their middle. */
	public Touch(Consumer<MotionEvent> sink) {
		this(null, sink);
	}

	/** A finger that takes objects where nothing of this AI's scene covers them. */
	public Touch(TorratiaAI ai, Consumer<MotionEvent> sink) {
		this.ai = ai;
		this.sink = sink;
	}

	/** Lets the scenes run for ms on the looper's clock. */
	public static void run(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	public void event(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) downTime = now;
		MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
		sink.accept(event);
		event.recycle();
	}

	private static boolean inside(SceneObject obj, int x, int y) {
		return x >= obj.positionX - obj.ANCHOR_LEFT_BUFFER && x <= obj.positionX + obj.ANCHOR_RIGHT_BUFFER
				&& y >= obj.positionY - obj.ANCHOR_TOP_BUFFER && y <= obj.positionY + obj.ANCHOR_BOTTOM_BUFFER;
	}

	/**
	 * Where a finger takes the object: its middle, or with an AI the point nearest its middle that
	 * nothing drawn over it covers (objects are placed at random, e.g. under the pet or the bar's
	 * handle), or null.
	 */
	public int[] grip(SceneObject obj) {
		int cx = obj.positionX, cy = obj.positionY - obj.ANCHOR_TOP_BUFFER / 2;
		if (ai == null) return new int[] {cx, cy};
		SceneObject[] drawn = ai.getDrawableObjects();
		for (int r = 0; r <= Math.max(obj.getWidthBuffer(), obj.getHeightBuffer()); r += 2)
			for (int x = cx - r; x <= cx + r; x += 2)
				for (int y = cy - r; y <= cy + r; y += 2) {
					if (!inside(obj, x, y)) continue;
					boolean covered = false;
					for (int i = drawn.length - 1; i >= 0 && drawn[i] != obj; i--)
						covered |= drawn[i].visible && !(drawn[i] instanceof SceneNotification) && inside(drawn[i], x, y);
					if (!covered) return new int[] {x, y};
				}
		return null;
	}

	/** Drags the object through the given anchor points (x, y, ...), holds still and lets go. */
	public void drag(SceneObject obj, int... path) {
		int[] at = grip(obj);
		int dx = at[0] - obj.positionX, dy = at[1] - obj.positionY, steps = Math.max(4, 10 / (path.length / 2));
		event(MotionEvent.ACTION_DOWN, at[0], at[1]);
		for (int p = 0; p < path.length; p += 2) {
			int fromX = at[0], fromY = at[1];
			for (int i = 1; i <= steps; i++) {
				run(16);
				at[0] = fromX + (path[p] + dx - fromX) * i / steps;
				at[1] = fromY + (path[p + 1] + dy - fromY) * i / steps;
				event(MotionEvent.ACTION_MOVE, at[0], at[1]);
			}
		}
		run(300);
		event(MotionEvent.ACTION_MOVE, at[0], at[1]);
		event(MotionEvent.ACTION_UP, at[0], at[1]);
		run(0);
	}

	/** Throws the object: a quick 40 ms stroke of (dx, dy), let go at speed. */
	public void fling(SceneObject obj, int dx, int dy) {
		int[] at = grip(obj);
		event(MotionEvent.ACTION_DOWN, at[0], at[1]);
		flingFrom(at[0], at[1], dx, dy);
	}

	/** Ends a held gesture at (x, y) with a quick 40 ms stroke of (dx, dy). */
	public void flingFrom(int x, int y, int dx, int dy) {
		for (int i = 1; i <= 4; i++) {
			run(10);
			event(MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4);
		}
		event(MotionEvent.ACTION_UP, x + dx, y + dy);
		run(0);
	}

	public void tap(int x, int y) {
		event(MotionEvent.ACTION_DOWN, x, y);
		run(50);
		event(MotionEvent.ACTION_UP, x, y);
		run(0);
	}

	public void tap(SceneObject obj) {
		int[] at = grip(obj);
		tap(at[0], at[1]);
	}
}
