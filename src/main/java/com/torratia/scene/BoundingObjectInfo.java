/*
 * Pairs a bounding SceneObject with per-axis limits, each giving a position along X or Y as a
 * fraction of 1.0.
 */
package com.torratia.scene;

public class BoundingObjectInfo 
{
	public enum Axis { X, Y }

	public static class AxisBound
	{
		public Axis axis;
		public float fraction;  // out of 1.0f
		
		public AxisBound(Axis axis, float fraction)
		{
			this.axis = axis;
			this.fraction = fraction;
		}
	}

	public SceneObject boundingObj;
	public AxisBound[] axisBounds;
	
	public BoundingObjectInfo(SceneObject boundingObject, AxisBound[] axisBounds)
	{
		this.boundingObj = boundingObject;
		this.axisBounds = axisBounds;
	}
}
