/*
 * Checked exception declared by ITorratiaScene.sceneGetHandler, carrying no extra fields.
 */
package com.torratia.scene;

public class SceneClosedException extends Exception
{
	private static final long serialVersionUID = 1L;
}
