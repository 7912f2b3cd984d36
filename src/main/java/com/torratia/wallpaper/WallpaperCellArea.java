/*
 * A rectangle of cells with inclusive start and end indices on both axes, tagged with a screen
 * index. Areas can grow to take in cells, be cloned, and be split into the parts that lie outside
 * a second area. A list of areas can be written to text and read back: each area is five
 * space-separated numbers and areas are separated by commas.
 */
package com.torratia.wallpaper;

import java.util.ArrayList;
import java.util.List;

public class WallpaperCellArea implements Cloneable
{
    /**
     * The bounds are inclusive, so an area where start equals end on both axes is one cell.
     */
    public int screenIndex, startIndexX, endIndexX, startIndexY, endIndexY;

    public WallpaperCellArea(int screenIndex, int indexX, int indexY) {
        this.screenIndex = screenIndex;
        this.startIndexX = indexX;
        this.endIndexX = indexX;
        this.startIndexY = indexY;
        this.endIndexY = indexY;
    }

    public WallpaperCellArea(int screenIndex, int startIndexX, int endIndexX, int startIndexY, int endIndexY) {
        this.screenIndex = screenIndex;
        this.startIndexX = startIndexX;
        this.endIndexX = endIndexX;
        this.startIndexY = startIndexY;
        this.endIndexY = endIndexY;
    }

    @Override
    public WallpaperCellArea clone()
    {
        WallpaperCellArea ret = null;
        try {
            // All fields are ints, so the shallow copy from Object.clone is fully independent.
            // Since the class implements Cloneable, the catch branch is not reached.
            ret = (WallpaperCellArea)super.clone();
        }
        catch(CloneNotSupportedException e) { }
        return ret;
    }

    public int size() {
        // Bounds are inclusive, so x 2..4 and y 0..1 give 3*2 = 6 cells.
        return (endIndexX-startIndexX+1)*(endIndexY-startIndexY+1);
    }

    public int width() {
        return endIndexX-startIndexX+1;
    }

    public int height() {
        return endIndexY-startIndexY+1;
    }

    public boolean contains(int indexX, int indexY) {
        return indexX >= startIndexX && indexX <= endIndexX && indexY >= startIndexY && indexY <= endIndexY;
    }

    /**
     * Grows the rectangle to the smallest box that also covers the given cell. For example, 1..1
     * expanded with x=3 becomes 1..3.
     */
    public void expand(int indexX, int indexY) {
        startIndexX = Math.min(startIndexX,indexX);
        endIndexX = Math.max(endIndexX,indexX);

        startIndexY = Math.min(startIndexY,indexY);
        endIndexY = Math.max(endIndexY,indexY);
    }

    public static String dump(List<WallpaperCellArea> areas)
    {
        StringBuilder s = new StringBuilder();
        if (areas != null) {
            for (WallpaperCellArea area : areas) {
                s.append(area.screenIndex);
                s.append(" ");
                s.append(area.startIndexX);
                s.append(" ");
                s.append(area.endIndexX);
                s.append(" ");
                s.append(area.startIndexY);
                s.append(" ");
                s.append(area.endIndexY);
                s.append(",");
            }
        }
        // This drops the trailing comma left after the last area. An empty or null list gives an
        // empty string.
        if (s.length() > 0) s.deleteCharAt(s.length()-1);
        return s.toString();
    }

    public static ArrayList<WallpaperCellArea> undump(String undump) {
        ArrayList<WallpaperCellArea> result;
        if (undump == null) result = null;
        else {
            // Empty items are skipped. A null input gives null, while an empty string gives an
            // empty list. Each item must have five numbers separated by single whitespace
            // characters, or parsing throws.
            String[] list = undump.split("\\,");
            result = new ArrayList<WallpaperCellArea>(list.length);
            for (String item : list) {
                if (item.length() != 0) {
                    String[] numbers = item.split("\\s");
                    result.add(new WallpaperCellArea(Integer.parseInt(numbers[0]),
                            Integer.parseInt(numbers[1]),
                            Integer.parseInt(numbers[2]),
                            Integer.parseInt(numbers[3]),
                            Integer.parseInt(numbers[4])));
                }
            }
        }
        return result;
    }

    // split this into pieces by area provided, keeping only the parts outside the common subset
    public ArrayList<WallpaperCellArea> split(WallpaperCellArea area) {
        ArrayList<WallpaperCellArea> res = new ArrayList<WallpaperCellArea>();
        // The other area is clamped to this one's bounds, so every piece below is measured from
        // the overlapping part.
        WallpaperCellArea adjArea = area.clone();
        adjArea.startIndexX = Math.max(adjArea.startIndexX, startIndexX);
        adjArea.endIndexX = Math.min(adjArea.endIndexX, endIndexX);
        adjArea.startIndexY = Math.max(adjArea.startIndexY, startIndexY);
        adjArea.endIndexY = Math.min(adjArea.endIndexY, endIndexY);

        // left part
        if (adjArea.startIndexX > startIndexX)
            res.add(new WallpaperCellArea(screenIndex, startIndexX, adjArea.startIndexX - 1, adjArea.startIndexY, adjArea.endIndexY));
        // right part
        if (adjArea.endIndexX < endIndexX)
            res.add(new WallpaperCellArea(screenIndex, adjArea.endIndexX + 1, endIndexX, adjArea.startIndexY, adjArea.endIndexY));
        // top part
        if (adjArea.startIndexY > startIndexY)
            res.add(new WallpaperCellArea(screenIndex, startIndexX, endIndexX, startIndexY, adjArea.startIndexY - 1));
        // bottom part
        if (adjArea.endIndexY < endIndexY)
            res.add(new WallpaperCellArea(screenIndex, startIndexX, endIndexX, adjArea.endIndexY + 1, endIndexY));
        return res;
    }

    public ArrayList<WallpaperCellArea> split(int indexX, int indexY) {
        // Splits out a single cell on this area's own screen.
        return split(new WallpaperCellArea(screenIndex, indexX, indexY));
    }
}
