/*
 * Holds one help row: description, pet and extra bitmaps, and points, where null points marks the
 * trailing non-level row.
 */
package com.torratia.help;

import android.graphics.Bitmap;

public class LevelItem 
{
    public String desc = null;
    public Bitmap pet = null;
    public Bitmap extra = null;
    public Integer points = null;
	
    public LevelItem(String desc, Bitmap pet, Bitmap extra, Integer points) 
    {
    	this.desc = desc;
    	this.pet = pet;
    	this.extra = extra;
    	this.points = points;
    }
}
