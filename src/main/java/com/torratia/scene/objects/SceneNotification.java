/*
 * Renders a transient notification. show draws text lines, an optional green credits suffix and
 * centered underlay images into a full-width bitmap, then positions it and posts runNotification
 * on the scene handler. runNotification holds the image for 3 s, then lowers alpha by 8 every 100
 * ms until it is hidden, and then runs postRunner. stateVersion ties each chain of posted runners
 * to one show, so a newer show or close turns older chains into no-ops. The fade is postponed
 * while the waited-for pet is eating or going to eat.
 */
package com.torratia.scene.objects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.torratia.R;
import com.torratia.TorratiaDB;
import com.torratia.TorratiaUtility;
import com.torratia.scene.DrawableDigest;
import com.torratia.scene.ITorratiaScene;
import com.torratia.scene.SceneClosedException;
import com.torratia.scene.SceneObject;
import com.torratia.scene.pet.ScenePet;

public class SceneNotification extends SceneObject {
	
	/**
	 * With steps of 8, the fade from 230 takes 29 ticks, about 2.9 s after the hold.
	 */
	private static final int INITIAL_ALPHA=230;

	private float screenDensity;
	private Bitmap vBitmap;
	private int alphaStep;
	private Runnable runner;
	private ScenePet waitForPet;
	private int shiftY=0;

	public SceneNotification(ITorratiaScene scene) {
		super(scene, false, R.drawable.transparent);
		visible=false;
		vBitmap=getBitmap(R.drawable.v);
		screenDensity=scene.sceneGetScreenDensity();
	}
	
	//Vertical shift added to the notification position
	public void setShiftY(int shiftY) {
		this.shiftY=shiftY;
	}
	
	/**
	 * showV adds the v image as the only underlay, with no credits and no pet to wait for.
	 */
	public void show(String[] text, boolean showV, Runnable postRunner) {
		Bitmap[] underlays=null;
		if (showV) underlays=new Bitmap[] {vBitmap};
		show(text,"",underlays,null,postRunner);
	}

	/**
	 * Returns null for alerts without a case; PLAY uses the same icon as LOVE.
	 */
	public static Integer getAlertDrawableID(TorratiaDB.Alert alert) {
		Integer drawableID=null;
		switch(alert) {
		case LOVE: drawableID=R.drawable.icon_love_150; break;
		case FEED: drawableID=R.drawable.icon_food_150; break;
		case PLAY: drawableID=R.drawable.icon_love_150; break;
		case CLEAN: drawableID=R.drawable.icon_clean_150; break;
		case WASH: drawableID=R.drawable.icon_wash_150; break;
		case COMB: drawableID=R.drawable.icon_comb_150; break;
		case SLEEP: drawableID=R.drawable.moon_150; break;
		case SICK: drawableID=R.drawable.icon_health_150; break;
		case PACIFIER: drawableID=R.drawable.icon_pacifier_150; break;
		}
		return drawableID;
	}
	
	public void showAlertDone(TorratiaDB.Alert alert, int points, int credits, ScenePet waitForPet, String text, Runnable postRunner) {
		Integer drawableID=getAlertDrawableID(alert);
		Bitmap iconBitmap=null;
		if (drawableID!=null) {
			iconBitmap=getBitmap(drawableID);
			// The icon is scaled to 150 dp in pixels.
			int width=(int)(150*screenDensity);
			int height=(int)(150*screenDensity);
			iconBitmap=TorratiaUtility.scaleBitmapToDimensions(iconBitmap, width, height);
		}
		// Without text, the first line is just the points, and the credits become the second line
		// inside show.
		if (text==null||text.length()==0) 
			show(new String[]{"+"+points}, "+"+credits+"$", new Bitmap[]{iconBitmap,vBitmap}, waitForPet, postRunner);
		else
			show(new String[]{text,"+"+points}, "+"+credits+"$", new Bitmap[]{iconBitmap,vBitmap}, waitForPet, postRunner);
	}

	private void show(String[] text, String credits, Bitmap[] underlays, ScenePet waitForPet, final Runnable postRunner) {
		synchronized(this) {
			this.waitForPet=waitForPet;
			float fontSizePx=34*screenDensity;
			float lineBufferPx=20*screenDensity;
			
			if (credits==null) credits="";
			if (credits.length()>0) {
				if (text.length==1) text=new String[]{text[0],credits};
				else text[1]+=" "+credits;
			}
			Paint paintImage=new Paint();
			paintImage.setAntiAlias(true);
			Paint paintText=new Paint();
			paintText.setTextSize(fontSizePx);
			paintText.setAntiAlias(true);
			paintText.setTypeface(Typeface.SANS_SERIF);
			paintText.setStyle(Paint.Style.FILL_AND_STROKE);
			paintText.setStrokeCap(Paint.Cap.ROUND);
			paintText.setStrokeWidth(2*screenDensity);
			paintText.setShadowLayer(1*screenDensity, -1*screenDensity, 1*screenDensity, 0xFF000000);
			
			float textY;
			float lineWidth;
			float centerX;
			float centerY;
			
			//Prepare the background text/alerts with transparent edges
			int width=scene.sceneGetWidth();
			// Example: density 2 and 2 lines give 2*(68+40)+1 = 217 px.
			int height=(int)(text.length*(fontSizePx+lineBufferPx))+1;
			if (underlays!=null) {
				//If any underlay is taller then grow the alert box accordingly
				for (Bitmap bitmap:underlays) {
					if (bitmap==null) continue;
					if (bitmap.getHeight()>height) height=bitmap.getHeight();
				}
			}
			Bitmap bitmap=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888 );
			Canvas canvas=new Canvas(bitmap);
			if (underlays!=null) {
				centerX=width/2;
				centerY=height/2;
				for (Bitmap underlay:underlays) {
					if (underlay==null) continue;
					// Underlays are centered and drawn in order, so the check image lands over the
					// alert icon.
					canvas.drawBitmap(underlay, centerX-underlay.getWidth()/2, centerY-underlay.getHeight()/2, paintImage);
				}
			}
			// Starts the text block so it is vertically centered; each baseline is one font size
			// below the previous one.
			textY=height/2-(float)text.length*fontSizePx/2f;
			for(int y=0; y<text.length; y++) {
				String line=text[y];
				lineWidth=paintText.measureText(line);
				centerX=width/2;
				float textX=centerX-lineWidth/2;
				float lineY=textY+(y+1)*fontSizePx;
				int creditsLength=0;
				if (y==1 && credits.length()>0) {
					creditsLength=credits.length();
				}
				String mainText=line.substring(0, line.length()-creditsLength);
				paintText.setColor(Color.YELLOW);//Main text
				canvas.drawText(mainText, textX, lineY, paintText);
				if (creditsLength>0) {
					paintText.setColor(Color.GREEN);//Credits, aka +15$
					lineWidth=paintText.measureText(mainText);
					canvas.drawText(credits, textX+lineWidth, lineY, paintText);
				}
			}
		
			//Assemble the background text/alerts image
			this.positionX=scene.sceneGetWidth()/2;
			// Derived from the bitmap height plus a 15 dp margin and the caller's shift.
			this.positionY=height+(int)(15*screenDensity)+shiftY;
			this.initDigest(new DrawableDigest(bitmap,false));
			this.visible=true;

			//Run the animation in the background
			d.paint=new Paint();
			d.paint.setAlpha(INITIAL_ALPHA);
			this.alphaStep=0;
			// Each posted runner carries this version, which runNotification compares with the
			// current one.
			this.stateVersion++;// A new open/close version starts
			final int intentedStateVersion=this.stateVersion;
			this.runner=new Runnable() {
				public void run() {
					runNotification(intentedStateVersion, postRunner);
				}
			};
			try {
				scene.sceneGetHandler().removeCallbacks(runner);
				scene.sceneGetHandler().postDelayed(runner, 100);//100 ms before the notification runner starts
			} catch(SceneClosedException e) {}
		}
	}
	public void runNotification(int intentedStateVersion, Runnable postRunner) {
		synchronized(this) {
			// A stale chain stops here but still runs its postRunner, immediately.
			if (intentedStateVersion!=stateVersion) {
				//A Newer active version of the notification has kicked in, discard this one
				if (postRunner!=null) postRunner.run();
			} else {
				// The pet's lock is held while its state is read.
				if (waitForPet!=null) synchronized(waitForPet) {
					// While the pet is in STATE_EAT or STATE_GO_EAT, this checks again every 3.5 s without
					// advancing the fade.
					if (waitForPet.state==ScenePet.STATE_EAT || waitForPet.state==ScenePet.STATE_GO_EAT) {
						//Keep the notification on the screen longer while the pet is in one of these states
						try {
							// The runner is reposted without advancing alphaStep, so the hold and
							// fade start only after eating ends.
							scene.sceneGetHandler().postDelayed(runner, 3500);
						} catch(SceneClosedException e) {}
						return;
					}
				}
				alphaStep++;
				try {
					// The first tick shows the image and waits 3 s; later ticks fade it.
					if (alphaStep==1) {//Hold the notification text on for 3 seconds
						scene.sceneInvalidate();
						scene.sceneGetHandler().postDelayed(runner, 3000);
					} else {
						d.paint.setAlpha(Math.max(d.paint.getAlpha()-8, 0));
						if (d.paint.getAlpha()<=0) {
							// The chain ends here, so postRunner runs once for a completed fade.
							visible=false;
							if (postRunner!=null) postRunner.run();
							scene.sceneInvalidate();
						} else {
							scene.sceneInvalidate();
							scene.sceneGetHandler().postDelayed(runner, 100);
						}
					}
				} catch(SceneClosedException e) {}
			}
		}
	}
	/**
	 * Bumping the version makes any pending runner discard itself, and that runner's postRunner
	 * runs on its next tick.
	 */
	public void close() {
		synchronized(this) {
			stateVersion++;
			visible=false;
		}
	}
}
