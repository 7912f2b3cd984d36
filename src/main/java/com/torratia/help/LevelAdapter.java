/*
 * Renders each LevelItem as one row of the help list, inflating help_level_item only when no
 * recycled view is passed in, then filling the title, points, description and two images from the
 * item. An item whose points are null is drawn as a closing "More Levels" row with empty points
 * text and an italic description. The static pointsToString adds thousands commas and is also used
 * for the help screen header.
 */
package com.torratia.help;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torratia.R;

import java.util.ArrayList;

public class LevelAdapter extends ArrayAdapter<LevelItem> 
{
	private ArrayList<LevelItem> items;
	
	public LevelAdapter(Context context, int textViewResourceId, ArrayList<LevelItem> items) 
	{
         super(context, textViewResourceId, items);
         this.items = items;
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent) 
	{
        View v = convertView;
        if (v == null) 
        {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.help_level_item, null);
        }
        
        // The position doubles as the level number in the title, so the list must hold level 0 at
        // index 0 and go up in order.
        LevelItem item = items.get(position);
        
		TextView txtTitle = (TextView)v.findViewById(R.id.help_level_txtTitle);
		if (txtTitle != null) 
      	{
      		if (item.points != null)
      			txtTitle.setText("Level " + position);
      		else
      			txtTitle.setText("More Levels");
      	}

		TextView txtPts = (TextView)v.findViewById(R.id.help_level_txtPts);
		if (txtPts != null) 
      	{
      		if (item.points != null)
      			txtPts.setText(pointsToString(item.points) + " pts");
      		else
      			txtPts.setText("");
      	}
      	
		TextView txtDesc = (TextView)v.findViewById(R.id.help_level_txtDesc);
      	if (txtDesc != null) 
      	{
      		if (item.points == null)
      			txtDesc.setText(Html.fromHtml("<i>" + item.desc + "</i>"));
      		else
      			txtDesc.setText(item.desc);
      	}

      	ImageView imgPet = (ImageView)v.findViewById(R.id.help_level_imgPet);
      	if (imgPet != null) 
      	{
      		imgPet.setScaleType(ImageView.ScaleType.CENTER);
      		imgPet.setImageBitmap(item.pet);
      	}
      	
      	ImageView imgExtra = (ImageView)v.findViewById(R.id.help_level_imgExtra);
      	imgExtra.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      	if (imgExtra != null) 
      		imgExtra.setImageBitmap(item.extra);
      	
        return v;
	}

	/**
	 * Converts the number to text, then walks from the last digit leftwards and inserts a comma
	 * after every third digit counted from the right.
	 */
	public static String pointsToString(int points)
	{
		String ptsString = "" + points;
		int len = ptsString.length();
		for (int i = len - 1; i >= 0; i--)
		{
			// Going right to left means an insert after index i leaves indices 0..i unchanged, so
			// the remaining loop positions stay valid; for 1234567 (len 7), commas go in at i=3
			// ("1234,567") and then at i=0 ("1,234,567").
			if (i != len - 1 && (len - 1 - i) % 3 == 0)
				ptsString = ptsString.substring(0, i + 1) + ',' + ptsString.substring(i + 1);
		}
		return ptsString;
	}
}
