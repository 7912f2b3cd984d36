/*
 * Services a host gives scene objects: dimensions, widget offset, context, density, a handler,
 * redraw requests and callbacks for finished alerts and closing night sleep.
 */
package com.torratia.scene;

import android.content.Context;
import android.os.Handler;

import com.torratia.TorratiaDB;

public interface ITorratiaScene 
{
	public int sceneGetWidth();
	public int sceneGetHeight();
	public int sceneGetWidgetOffsetY();
	public Context sceneGetContext();
	public float sceneGetScreenDensity();
	/**
	 * Declared to throw SceneClosedException.
	 */
	public Handler sceneGetHandler() throws SceneClosedException;
	public void sceneInvalidate();
	public void sceneNotifyAlertDone(TorratiaDB.Alert alert, int points, int credits);
	public void sceneCloseNightSleep();
}
