/*
 * Callbacks for database updates and touch gestures, each gesture naming the SceneObject involved;
 * scroll velocities are ints, fling velocities floats.
 */
package com.torratia.scene;

public interface SceneListener
{
	public void onDBUpdate();
	public void onDown(SceneObject sceneObject, int x, int y);
	public void onUp(SceneObject sceneObject);
	public void onScroll(SceneObject sceneObject, int velocityX, int velocityY);
	public void onFling(SceneObject sceneObject, float velocityX, float velocityY);
	public void onTap(SceneObject sceneObject);
}
