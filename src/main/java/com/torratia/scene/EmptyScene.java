/*
 * A scene with no display: it reports a huge width and height, zero widget offset and the stored
 * context, while every other method throws UnsupportedOperationException. Code handed this scene
 * may call only the size, offset and context queries.
 */
package com.torratia.scene;

import android.content.Context;
import android.os.Handler;

import com.torratia.TorratiaDB;

public class EmptyScene implements ITorratiaScene
{
	private Context context;
	
	public EmptyScene(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Two such values add up to 2147483646, still within int range.
	 */
	public int sceneGetWidth() { return Integer.MAX_VALUE/2; }

	public int sceneGetHeight() { return Integer.MAX_VALUE/2; }

	public int sceneGetWidgetOffsetY() { return 0; }

	public Context sceneGetContext() { return context; }

	public float sceneGetScreenDensity() { throw new UnsupportedOperationException(); }

	public Handler sceneGetHandler() throws SceneClosedException { throw new UnsupportedOperationException(); }

	public void sceneInvalidate() { throw new UnsupportedOperationException(); }

	public void sceneNotifyAlertDone(TorratiaDB.Alert alert, int points, int credits)
	{
		throw new UnsupportedOperationException(); 
	}

	public void sceneCloseNightSleep() { throw new UnsupportedOperationException(); }
}
