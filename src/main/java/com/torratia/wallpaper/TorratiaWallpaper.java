/*
 * Renders a live-wallpaper scene. Each frame copies a slice of the system wallpaper bitmap, then
 * draws either selection cells or a pet widget area with its pet, house, sign and button, driven
 * by a TorratiaAI instance. In cell mode, taps grow a band of grid cells until an OK button
 * appears, and tapping it reports the rectangle to TorratiaService; otherwise the saved rectangle
 * is baked into day and night widget bitmaps. Redraws are posted to the Handler as drawRunner.
 * Visibility follows preview, cell mode, the front home screen and the widget screen, and each
 * change pauses or resumes the AI.
 */
package com.torratia.wallpaper;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.torratia.R;
import com.torratia.TorratiaDB;
import com.torratia.TorratiaService;
import com.torratia.ai.TorratiaAI;
import com.torratia.ai.games.Game;
import com.torratia.ai.interaction.NightSleepInteraction;
import com.torratia.ai.interaction.WalkaboutInteraction;
import com.torratia.alpha.PetStateMessage;
import com.torratia.scene.DrawableDigest;
import com.torratia.scene.DrawableInfo;
import com.torratia.scene.ITorratiaScene;
import com.torratia.scene.SceneClosedException;
import com.torratia.scene.SceneObject;
import com.torratia.scene.objects.SceneButton;
import com.torratia.scene.objects.SceneHouse;
import com.torratia.scene.pet.DrawableInfoRelative;
import com.torratia.scene.pet.ScenePet;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class TorratiaWallpaper implements ITorratiaScene {

	/**
	 * Divisor applied to the cell size when tapEmpty reports empty taps, so reports use half-size
	 * sub-cells; with a 160 px cell, x = 250 falls in sub-cell 250/80 = 3.
	 */
	public static final int		AREA_MAPPING_CELL_GRANULARITY = 2;				

	/**
	 * Cell size in dp; the constructor multiplies it by screen density, so at density 2 a cell is
	 * 160 by 200 px.
	 */
	private static final int	CELL_X_DP = 80;
	private static final int	CELL_Y_DP = 100;
	/**
	 * Row threshold in cellTapEmpty: once the area's height() reaches this value, a tap on a row
	 * other than its first or last row starts a new area.
	 */
	private static final int	WIDGET_MAX_HEIGHT = 1;

	/**
	 * Button artwork chosen by refreshWallpaperDefinitions: NORMAL with no sleep timer, DAY when
	 * the timer is set and night sleep is enough, NIGHT otherwise; keepAlive watches for NIGHT to
	 * switch back.
	 */
	private static enum WidgetButtonMode {
		NORMAL,
		DAY,
		NIGHT
	}

	/**
	 * Pixel centre of the OK button drawn over the selected cell area.
	 */
	private static class CellPosition {
		public int x;
		public int y;
		public CellPosition(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * Cell size in pixels, fixed at construction from the dp sizes and screen density.
	 */
	private final int	CELL_X_PX;
	private final int	CELL_Y_PX;
	/**
	 * Top edge of the cell grid, set once in setDimensions by cellOffsetYPx; every conversion
	 * between y pixels and row indexes adds or subtracts it.
	 */
	private int			CELL_OFFSETY_PX;
	
	/**
	 * In preview mode the scene is always visible, no widget, house or sign is drawn, and
	 * createScene activates the scene itself.
	 */
	private boolean		previewMode; 
	private Context		context;
	private TorratiaAI	ai;
	private Handler		handler;
	private float		screenDensity;
	private SurfaceHolder surfaceHolder;
	private int			width = 0;
	private int			height = 0;
	private Random		rand;
	/**
	 * Posted to handler by sceneInvalidate and sceneInvalidateNotVisible; drawWrapper first
	 * removes any further pending copies, so several requests before a frame produce one draw.
	 */
	private final Runnable drawRunner = new Runnable() {
					@Override
					public void run() {
						drawWrapper();
					}
				};
	private Bitmap		widgetGrassLightBitmap;
	private Bitmap		widgetGrassDarkBitmap;
	private Drawable	widgetFrame;
	/**
	 * System wallpaper bitmap read once in the constructor; drawWrapper copies a screen-wide slice
	 * of it on every frame.
	 */
	private Bitmap		wallpaperOrig;
	/**
	 * Day and night widget backgrounds, rebuilt by refreshWallpaperDefinitions at the size of the
	 * saved widget rectangle; draw picks widgetSleep while the pet sleeps or a sleep timer is set.
	 */
	private Bitmap		widget;
	private Bitmap		widgetSleep;
	private SceneButton	widgetButton;
	private WidgetButtonMode	widgetButtonMode;
	private boolean		active;
	private boolean		isVisible = false;
	private SceneObject	houseSign;
	/**
	 * Latest launcher scroll offset and per-screen step from setHomeScreenOffset; homeScreenIndex
	 * is their quotient rounded to the nearest screen.
	 */
	private float		homeScreenOffsetX = 0;
	private int			homeScreenIndex = 0;
	private float		homeScreenOffsetXStep = 0;
	/**
	 * While false, and outside preview and cell mode, the scene is not visible.
	 */
	private boolean		homeScreenInFront = false;
	/**
	 * Reused rectangles, so drawing a frame allocates no new objects for pet clipping or wallpaper
	 * slicing.
	 */
	private Rect		petRectSrc = new Rect(0,0,0,0);
	private Rect		petRectDst = new Rect(0,0,0,0);
	private Rect		wallpaperRectSrc = new Rect(0,0,0,0);
	private Rect		wallpaperRectDst = new Rect(0,0,0,0);
	/**
	 * When true, the scene stays visible on every home screen instead of only the widget screen,
	 * provided the widget is defined and the home screen is in front.
	 */
	private boolean		allScreenMode = false;
	/**
	 * Keys of empty-cell taps already sent to TorratiaService; entries are only added in this
	 * class, so each key is reported at most once per instance.
	 */
	private Set<Long>	reportedTaps	= new HashSet<Long>();
	/**
	 * Scratch matrix for draw(Canvas, DrawableInfo, float), which copies an object's translate
	 * into it so the scroll shift never alters that object's own matrix.
	 */
	private Matrix		matrix = new Matrix();
	/**
	 * Set by draw while the AI reports a scene object being interacted with, and cleared by
	 * setHomeScreenOffset once scrolling has rested on a screen; while set, draw applies no scroll
	 * shift.
	 */
	private boolean		sceneInteractionMode = false;
	
	/**
	 * True while the user is choosing the widget rectangle; set at construction when not in
	 * preview and no widget is stored yet.
	 */
	private boolean		cellMode;
	/**
	 * Cells selected so far on one home screen, as inclusive column and row index ranges; null
	 * before the first tap or after a tap that discards it.
	 */
	private WallpaperCellArea	cellArea;
	/**
	 * Null until the area spans at least four columns.
	 */
	private CellPosition		cellOk;
	private Bitmap				cellOkBitmap;
	private Drawable			cellBG;

	/**
	 * Only stores collaborators and loads resources. The scene itself waits for a positive size in
	 * setDimensions, which is called here with 0 by 0 and so returns at once. ai must exist before
	 * cellMode is computed, since that reads its database.
	 */
	public TorratiaWallpaper(Context context, SurfaceHolder surfaceHolder, boolean previewMode) {
		this.previewMode = previewMode;
		this.context = context;
		this.surfaceHolder = surfaceHolder;
		this.handler = new Handler();
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(this.context);
		this.wallpaperOrig = ((BitmapDrawable)wallpaperManager.getDrawable()).getBitmap();
		DisplayMetrics metrics = new DisplayMetrics(); 
        ((WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        this.screenDensity = metrics.density;
		this.rand = new Random();
		this.active = false;
		widgetGrassLightBitmap = getBitmap(R.drawable.grass);
		widgetGrassDarkBitmap = getBitmap(R.drawable.grass_dark);
        widgetFrame = context.getResources().getDrawable(R.drawable.widget_background);
		ai = new TorratiaAI(this, false);
		cellOkBitmap = getBitmap(R.drawable.btn_ok);
		cellBG = context.getResources().getDrawable(R.drawable.panel_background);
		// Truncated to whole pixels: at density 1.5 a cell is 120 by 150 px.
		CELL_X_PX = (int) (CELL_X_DP * screenDensity);
		CELL_Y_PX = (int) (CELL_Y_DP * screenDensity);
		cellMode = !previewMode && !ai.torratiaDB.isWallpaperWidgetDefined(); 

		setIsVisible();
		setDimensions(this.width, this.height);
	}
	
	public int getHomeScreenIndex() {
		return homeScreenIndex;
	}
	
	/**
	 * Locks this object, as the other scroll and activation setters do, so visibility is
	 * recomputed from one consistent set of fields.
	 */
	public void setAllScreenMode(boolean allScreens) {
		synchronized(this) {
			this.allScreenMode = allScreens;
			updateVisibility(false);
		}
	}
	
	/**
	 * Width and height stay 0 until setDimensions accepts a size, so this is also the test that
	 * createScene has run.
	 */
	public boolean isSceneCreated() {
		return width>0 && height>0; 
	}

	/**
	 * Handles a tap in cell mode: it presses OK, extends the current area, or starts a new
	 * full-width area on the tapped row, then queues a redraw.
	 */
	public void cellTapEmpty(int x, int y) {
		// for cell mode
		if (previewMode || !isSceneCreated())
			return;
		// Indexes at granularity 1 are whole cells; integer division truncates toward zero, so a y
		// just above CELL_OFFSETY_PX also yields row 0.
		int cellX = cellXToIndex(x,1);
		int cellY = cellYToIndex(y,1);
		// Taps in a partial column at the right edge or a partial row at the bottom are ignored:
		// with width 720 and 160 px cells, column 4 would end at 800, beyond 720.
		if (cellIndexToX(cellX+1,1) > width)
			return;
		if (cellIndexToY(cellY+1,1) > height)
			return;
		// The OK hit box is the button bitmap centred on cellOk, checked only on the area's own
		// screen. Otherwise the area is dropped when the tap is on another screen, more than one
		// column or row outside it, or, once the area is WIDGET_MAX_HEIGHT tall, on a row other
		// than its first or last.
		if (cellArea != null) {
			// tapped on OK?
			if (cellOk != null && homeScreenIndex == cellArea.screenIndex 
					&& x>=cellOk.x-cellOkBitmap.getWidth()/2 && x<=cellOk.x+cellOkBitmap.getWidth()/2
					&& y>=cellOk.y-cellOkBitmap.getHeight()/2 && y<=cellOk.y+cellOkBitmap.getHeight()/2) {
				defineWallpaper();
				return;
			}
			// bad coordinates? start new cell area
			if (homeScreenIndex != cellArea.screenIndex || 
					cellX < cellArea.startIndexX-1 || cellX > cellArea.endIndexX+1 ||
					(cellArea.height() >= WIDGET_MAX_HEIGHT && cellY != cellArea.startIndexY && cellY != cellArea.endIndexY) ||
					cellY < cellArea.startIndexY-1 || cellY > cellArea.endIndexY+1)
				cellArea = null;
		}
		if (cellArea == null) {
			// A new area always spans column 0 to the last whole column on the tapped row: width
			// 720 with 160 px cells gives 720/160 - 1 = 3, so columns 0 to 3.
			cellArea = new WallpaperCellArea(homeScreenIndex, 0, width/CELL_X_PX-1, cellY, cellY);
		} else {
			cellArea.expand(cellX, cellY);
		}
		// OK button
		if (cellArea.endIndexX-cellArea.startIndexX+1 >= 4) {
			// OK sits at the pixel centre of the area once it is at least four columns wide.
			// Columns 0 to 3 and row 2, with 160 by 200 px cells and offset 80, give x = (0 +
			// 640)/2 = 320 and y = (400 + 600)/2 + 80 = 580.
			cellOk = new CellPosition(
					(cellArea.startIndexX*CELL_X_PX+(cellArea.endIndexX+1)*CELL_X_PX)/2,
					(cellArea.startIndexY*CELL_Y_PX+(cellArea.endIndexY+1)*CELL_Y_PX)/2+CELL_OFFSETY_PX);
		} else {
			cellOk = null;
		}
		sceneInvalidate();
	}	
	
	/**
	 * Reports the area in pixels, with exclusive right and bottom edges, together with the screen
	 * size; columns 0 to 3 and row 2 with offset 80 give x 0 to 640 and y 480 to 680.
	 */
	private void defineWallpaper() {
		TorratiaService.notifyWallpaperDefined(context,
				cellArea.screenIndex, 
				cellIndexToX(cellArea.startIndexX,1), 
				cellIndexToX(cellArea.endIndexX+1,1), 
				cellIndexToY(cellArea.startIndexY,1), 
				cellIndexToY(cellArea.endIndexY+1,1),
				width, height);
	}

	/**
	 * The g parameter subdivides a cell: g = 2 halves it, so the index counts sub-cells.
	 */
	public int cellXToIndex(int x, int g) {
		return x/(CELL_X_PX/g);
	}
	public int cellYToIndex(int y, int g) {
		return (y-CELL_OFFSETY_PX)/(CELL_Y_PX/g);
	}
	public int cellIndexToX(int cellX, int g) {
		return cellX*(CELL_X_PX/g);
	}
	/**
	 * Inverse of cellYToIndex at exact boundaries: row 2 at granularity 1 with offset 80 starts at
	 * 80 + 2 * 200 = 480.
	 */
	public int cellIndexToY(int cellY, int g) {
		return CELL_OFFSETY_PX+cellY*(CELL_Y_PX/g);
	}
	
	/**
	 * Static versions that rebuild the cell size from a density and, for rows, the grid offset
	 * from a screen height, giving the same results as the instance methods for the same display.
	 */
	public static int cellXToIndex(int x, int g, float screenDensity) {
		return x/((int) (CELL_X_DP * screenDensity)/g);
	}
	public static int cellYToIndex(int y, int g, float screenDensity, int height) {
		return (y-cellOffsetYPx(height, screenDensity))/((int) (CELL_Y_DP * screenDensity)/g);
	}
	
	/**
	 * Reports the empty tap if area definitions exist, then either passes it to cell selection or,
	 * in the visible normal scene, may send the pet toward it.
	 */
	public void tapEmpty(int x, int y) {
		if (ai.torratiaDB.isWallpaperAreasDefined()) {
			int cellX = cellXToIndex(x,AREA_MAPPING_CELL_GRANULARITY);
			int cellY = cellYToIndex(y,AREA_MAPPING_CELL_GRANULARITY);
			// Packs column, row and screen into one long by shifting them 32 and 16 bits apart:
			// column 3, row 5 on screen 2 gives (3 << 32) ^ (5 << 16) ^ 2.
			long h = ((long) cellX << 32) ^ ((long) cellY << 16) ^ homeScreenIndex;
			if (!reportedTaps.contains(h)) {
				reportedTaps.add(h);
				TorratiaService.notifyWallpaperEmptyCell(context, homeScreenIndex, cellX, cellY);
			}
		}		
		if (cellMode) {
			cellTapEmpty(x, y);
		} else if (isVisible) {
			// Other pet changes in this class also lock ai.pet, so the state read and the move
			// happen together. Taps are ignored while an interaction runs or the pet is being
			// stroked.
			synchronized(ai.pet) {
				if (ai.interactionIsOn() || ai.pet.isStroked())
					return;
				boolean run = false;
				switch(ai.pet.state) {
				case SceneObject.STATE_WAIT:
				case ScenePet.STATE_SIT:
				case ScenePet.STATE_LAY:
					// In STATE_WAIT, STATE_SIT and STATE_LAY the pet runs toward the tap 40% of the time.
					run = (rand.nextFloat() < 0.4f);
					break;
				default:
					run = false;
				}
				if (run) {
					// The move is passed as the distance from the pet's position to the tap point.
					int dx = x-ai.pet.positionX;
					int dy = y-ai.pet.positionY;
					ai.move(dx, dy);
				}
			}
		}
	}

	/**
	 * Entering cell mode deactivates the scene, closing the AI and dropping queued redraws;
	 * leaving it activates the scene again.
	 */
	public void setCellMode(boolean cellMode) {
		this.cellMode = cellMode;
		if (cellMode)
			deactivate();
		else
			activate();
		updateVisibility(false);
	}
	
	public boolean isWallpaperDefined() {
		return ai.torratiaDB.isWallpaperWidgetDefined();
	}
	
	/**
	 * Confines AI movement to the stored widget rectangle.
	 */
	public void setMoveToBounds() {
		ai.setMoveToBounds(
				ai.torratiaDB.wallpaperWidgetMinX,
				ai.torratiaDB.wallpaperWidgetMinY,
				ai.torratiaDB.wallpaperWidgetMaxX,
				ai.torratiaDB.wallpaperWidgetMaxY);		
	}
	
	/**
	 * Rebuilds everything derived from the stored widget rectangle: movement bounds, button
	 * artwork and position, both widget bitmaps and the house. With refreshDB, the database and
	 * scene objects are reloaded first under the pet lock. Nothing past the reload happens in
	 * preview or when no widget is defined.
	 */
	public void refreshWallpaperDefinitions(boolean refreshDB) {
		int btnSrc;
		int btnSrcPressed;

		if (refreshDB) {
			synchronized(ai.pet) {
				ai.torratiaDB.loadFromPersistence();
				ai.initSceneObjects();
				updateVisibility(false);
			}
		}
		boolean isDefined = ai.torratiaDB.isWallpaperWidgetDefined();
		if (!isDefined || previewMode)
			return;

		setMoveToBounds();
		// Artwork depends on the sleep timer: DAY once TorratiaService reports enough night sleep,
		// NIGHT before that, NORMAL with no timer.
		if (ai.torratiaDB.sleepTimeEpoch != null) {
			if (TorratiaService.isNightSleepEnough(ai.torratiaDB)) {
				widgetButtonMode = WidgetButtonMode.DAY;
				btnSrc = R.drawable.btn_widget_day;
				btnSrcPressed = R.drawable.btn_widget_day_pressed;
			} else {
				widgetButtonMode = WidgetButtonMode.NIGHT;
				btnSrc = R.drawable.btn_widget_night;
				btnSrcPressed = R.drawable.btn_widget_night_pressed;
			}
		} else {
			widgetButtonMode = WidgetButtonMode.NORMAL;
			btnSrc = R.drawable.btn_widget;
			btnSrcPressed = R.drawable.btn_widget_pressed;
		}
		widgetButton.d.digest = new DrawableDigest(getBitmap(btnSrc), getBitmap(R.drawable.btn_widget_transparent));
		// Position is the widget's right edge minus half the button width, and the widget top plus
		// one button height.
		widgetButton.setPositionInBounds(
				ai.torratiaDB.wallpaperWidgetMaxX-widgetButton.d.digest.width/2, 
				ai.torratiaDB.wallpaperWidgetMinY+widgetButton.d.digest.height);
		widgetButton.invalidate();

		// Both bitmaps are built the same way from different grass, light for widget and dark for
		// widgetSleep, each (max - min + 1) pixels along each side.
		for(Bitmap grass : new Bitmap[]{widgetGrassLightBitmap,widgetGrassDarkBitmap}) { 
			// two widgets: daylight, sleep (night)
			Canvas widgetCanvas;
			
			if (grass == widgetGrassLightBitmap) {
				this.widget = Bitmap.createBitmap(
						ai.torratiaDB.wallpaperWidgetMaxX-ai.torratiaDB.wallpaperWidgetMinX+1,
						ai.torratiaDB.wallpaperWidgetMaxY-ai.torratiaDB.wallpaperWidgetMinY+1,
						Bitmap.Config.ARGB_8888);
				widgetCanvas = new Canvas(this.widget);
			} else {
				widgetSleep = Bitmap.createBitmap(
						ai.torratiaDB.wallpaperWidgetMaxX-ai.torratiaDB.wallpaperWidgetMinX+1,
						ai.torratiaDB.wallpaperWidgetMaxY-ai.torratiaDB.wallpaperWidgetMinY+1,
						Bitmap.Config.ARGB_8888);
				widgetCanvas = new Canvas(widgetSleep);
			}
			// Grass fills the frame inset by a 13 dp margin, cropped from the grass image's
			// top-left at 1:1, since source and destination both measure (max - min - 2 * margin).
			// At density 2 with a 640 px span, the margin is 26 and grass pixels 0 to 588 land at
			// 26 to 614.
			int margin = (int) (13 * screenDensity);
			Rect dstRect = new Rect(0,0,0,0);
			dstRect.left = margin;
			dstRect.top = margin;
			dstRect.right = ai.torratiaDB.wallpaperWidgetMaxX-ai.torratiaDB.wallpaperWidgetMinX-margin;
			dstRect.bottom = ai.torratiaDB.wallpaperWidgetMaxY-ai.torratiaDB.wallpaperWidgetMinY-margin;
			Rect srcRect = new Rect(0,0,0,0);
			srcRect.right = ai.torratiaDB.wallpaperWidgetMaxX-ai.torratiaDB.wallpaperWidgetMinX-margin*2;
			srcRect.bottom = ai.torratiaDB.wallpaperWidgetMaxY-ai.torratiaDB.wallpaperWidgetMinY-margin*2;
			widgetCanvas.drawBitmap(grass, srcRect, dstRect, null);
			// The frame is drawn after the grass so it covers the margin; then the pressed button
			// image is painted into the bitmap at the button's position relative to the widget
			// origin.
			widgetFrame.setBounds(0,0,
					ai.torratiaDB.wallpaperWidgetMaxX-ai.torratiaDB.wallpaperWidgetMinX,
					ai.torratiaDB.wallpaperWidgetMaxY-ai.torratiaDB.wallpaperWidgetMinY);
			widgetFrame.draw(widgetCanvas);
			widgetCanvas.drawBitmap(getBitmap(btnSrcPressed), 
					widgetButton.d.positionX-ai.torratiaDB.wallpaperWidgetMinX,
					widgetButton.d.getUpperPositionY()-ai.torratiaDB.wallpaperWidgetMinY, widgetButton.d.paint);
		}
		
		// House and sign positions depend on the widget rectangle, so they are recreated here as
		// well.
		createHouse();
		
	}
	
	public void setHomeScreenOffset(float xOffset, float xOffsetStep, float yOffset, float yOffsetStep) {
		synchronized(this) {
			// Uses the previous values: if the old offset divided by the old step landed exactly
			// on the old index, scrolling had rested, and scene interaction mode ends.
			if (homeScreenIndex == (homeScreenOffsetX / homeScreenOffsetXStep))
				sceneInteractionMode = false;  
			homeScreenOffsetX = xOffset;
			homeScreenOffsetXStep = xOffsetStep;
			// Rounded to the nearest screen: offset 0.45 with step 0.25 gives 1.8 + 0.5, so index
			// 2.
			homeScreenIndex = (int) ((homeScreenOffsetX / homeScreenOffsetXStep) + 0.5f);
			if (!cellMode)
				updateVisibility(false);
			// Posted even when the scene is hidden, so the cell grid follows the scroll.
			sceneInvalidateNotVisible(); // animate cells
			// new number of screens
			int numScreens = (int) (1f / homeScreenOffsetXStep) + 1;
			// The screen count comes from the step: step 0.25 gives (int)(1/0.25) + 1 = 5. It is
			// written under the pet lock and sent to the service only when it changes.
			if (numScreens != ai.torratiaDB.wallpaperNumScreens) {
				synchronized(ai.pet) {
					ai.torratiaDB.wallpaperNumScreens = numScreens;
				}
				TorratiaService.notifyWallpaperNumScreens(context, numScreens);
			}
		}
		
	}
	
	/**
	 * Through updateVisibility, a redraw is requested only when visibility actually flips.
	 */
	public void setHomeScreenInFront(boolean front) {
		synchronized(this) {
			this.homeScreenInFront = front;
			updateVisibility(true);
		}
	}

	/**
	 * Recomputes isVisible and, when active, the widget button's visibility. On a change the AI is
	 * resumed, or given onUp(null) and then paused. The invalidate flag posts a redraw even when
	 * the scene has just become hidden, so the frame is repainted with the wallpaper alone.
	 */
	private void updateVisibility(boolean invalidate) {
		boolean wasVisible = isVisible;
		setIsVisible();
		if (!active)
			return;
		if (widgetButton != null) {
			// The button shows only on the widget screen while the home screen is in front, and
			// never in preview.
			if (!previewMode && homeScreenInFront && homeScreenIndex == ai.torratiaDB.wallpaperWidgetScreenIndex) {
				widgetButton.visible = true;
			} else {
				widgetButton.visible = false;
			}
		}
		if (wasVisible != isVisible) {
			if (isVisible)
				ai.unpause();
			else {
				ai.onUp(null);
				ai.pause();
			}
			if (invalidate)
				sceneInvalidateNotVisible();
		}
	}
	
	/**
	 * Preview and cell mode are always visible. Otherwise the home screen must be in front and a
	 * widget defined, and then either all-screen mode is on or the current screen is the widget
	 * screen.
	 */
	private void setIsVisible() {
		if (previewMode || cellMode) {
			isVisible = true;
			return;
		}
		if (!homeScreenInFront || !ai.torratiaDB.isWallpaperWidgetDefined()) {
			isVisible = false;
		} else if (allScreenMode) {
			isVisible = true;
		} else {
			isVisible = (homeScreenIndex == ai.torratiaDB.wallpaperWidgetScreenIndex); 
		}
	}
	
	/**
	 * On unlock the pet starts a walkabout 30 percent of the time, but only at level 1 or above,
	 * with no interaction running, and not while asleep without a timer or short of night sleep
	 * with one.
	 */
	public void screenUnlocked() {
		if (ai == null)
			return;
		synchronized(ai) {
			if (ai.torratiaDB.level < 1 || ai.interactionIsOn())
				return;
			// don't walk if pet needs to sleep
			synchronized(ai.pet) {
				if (ai.torratiaDB.sleepTimeEpoch == null) {
					// no timer defined, don't walk away if pet needs to sleep
					if (ai.pet.state == ScenePet.STATE_SLEEP)
						return;
				} else {
					// don't walk away if timed night, not enough sleep
					if (!TorratiaService.isNightSleepEnough(ai.torratiaDB))
						return;
				}
			}
			// walk away?
			float r = rand.nextFloat();
			if (r<0.3f) {
				ai.interactionStart(new WalkaboutInteraction());
			}
		}
	}

	/**
	 * Restores a pet handed back in a PetStateMessage, the counterpart of startInteraction.
	 * Position fractions are scaled by the screen size, so 0.5 of a 720 px width is x 360, and the
	 * pet is put on the widget screen.
	 */
	public void placePet(PetStateMessage psm) {
		if (ai.pet != null)
			synchronized(ai.pet) {
				switch(psm.state) {
				case SceneObject.STATE_WAIT:
				case ScenePet.STATE_SIT:
				case ScenePet.STATE_LAY:
					ai.pet.changeState(psm.state, false);
					break;
				case ScenePet.STATE_SLEEP:
					// STATE_SLEEP is kept only with a sleep timer; without one it becomes STATE_LAY.
					// Unlisted states fall back to 3.
					if (ai.torratiaDB.sleepTimeEpoch != null)
						ai.pet.changeState(ScenePet.STATE_SLEEP, false);
					else
						ai.pet.changeState(ScenePet.STATE_LAY, false);
					break;
				default:
					ai.pet.changeState(SceneObject.STATE_WAIT, false);
				}
				ai.pet.direction = psm.direction;
				ai.pet.positionScreen = ai.torratiaDB.wallpaperWidgetScreenIndex;
				ai.pet.setPositionInBounds(
						(int) (psm.positionFractionX * width),
						(int) (psm.positionFractionY * height));
				ai.pet.clipLeft = psm.clipLeft;
				ai.pet.clipTop = psm.clipTop;
				ai.pet.clipRight = psm.clipRight;
				ai.pet.clipBottom = psm.clipBottom;
				ai.pet.invalidate();
			}
	}
	
	/**
	 * Resets the pet to waiting, facing right-down, centred horizontally in the widget and two
	 * thirds of the way down: minY 480 and maxY 680 give y = (480 + 1360)/3 = 613.
	 */
	public void placePet() {
		if (ai.pet != null)
			synchronized(ai.pet) {
				ai.pet.changeState(SceneObject.STATE_WAIT);
				ai.pet.direction = SceneObject.FacingDirection.RIGHT_DOWN;
				ai.pet.positionScreen = ai.torratiaDB.wallpaperWidgetScreenIndex;
				ai.pet.setPositionInBounds(
						(ai.torratiaDB.wallpaperWidgetMinX+ai.torratiaDB.wallpaperWidgetMaxX)/2, 
						(ai.torratiaDB.wallpaperWidgetMinY+ai.torratiaDB.wallpaperWidgetMaxY*2)/3);
				ai.pet.invalidate();
			}
	}

	/**
	 * active must be set before updateVisibility, which skips button and AI changes while
	 * inactive. A visible scene starts the AI and draws; for a hidden one, sceneInvalidate does
	 * nothing while isVisible is false.
	 */
	public void activate() {
		synchronized(this) {
			this.active = true;
			updateVisibility(false);
			if (isVisible)
				start();
			else
				sceneInvalidate();
		}
	}

	/**
	 * Closes the AI and drops pending redraws. The later invalidate posts only while visible, and
	 * draw then paints the widget but no scene objects, since it returns early when inactive.
	 */
	public void deactivate() {
		synchronized(this) {
			this.active = false;
			close();
			sceneInvalidate();
		}
	}
	
	public void exitAbruptly() {
		synchronized(this) {
			if (isVisible && active && ai.pet != null) {
				// STATE_SLEEP is set before closing, and then one frame is drawn directly, since
				// close() removed the queued redraw.
				ai.pet.changeState(ScenePet.STATE_SLEEP);
			}
			close();
			drawWrapper();
		}
	}

	
	/**
	 * Each part is guarded against null; removing callbacks cancels a queued redraw.
	 */
	private void close() {
		if (handler != null)
			handler.removeCallbacks(drawRunner);
		if (ai != null)
			ai.close();
	}
	
	private void start() {
		ai.start();
		sceneInvalidate();
	}

	public void refreshPet() {
		refreshPet(true);
	}

	/**
	 * Replaces ai.pet with one rebuilt by TorratiaService.createPet from the database, optionally
	 * reloaded first, and does nothing before the scene has a size. A set sleep timer puts the new
	 * pet to sleep; outside preview, scene objects and the house are repositioned.
	 */
	public void refreshPet(boolean refreshDB) {
		synchronized(ai.pet) {
			if (isSceneCreated()) {
				if (refreshDB) {
					ai.torratiaDB.loadFromPersistence();
					updateVisibility(false);
				}
				ai.pet = TorratiaService.createPet(ai.pet, ai.torratiaDB, true, true);
				if (ai.torratiaDB.sleepTimeEpoch != null) {
					ai.pet.sleep();
				} else {
					ai.pet.invalidate();
				}
				if (!previewMode)
					ai.placeSceneObjects();
				if (!previewMode)
					createHouse();
				if (isVisible && active)
					sceneInvalidate();
			}
		}
	}

	/**
	 * Ignored in preview and cell mode; the pet's ALERT overlay is removed before the game starts.
	 */
	public void gameStart(Game.Type gameType) {
		if (ai == null || previewMode || cellMode)
			return;
		synchronized(ai.pet) {
			ai.pet.removeOverlay(ScenePet.Overlay.ALERT);
			ai.gameStart(gameType);
		}
	}

	public void goToBed() {
		if (ai == null || previewMode || cellMode)
			return;
		synchronized(ai.pet) {
			ai.interactionStart(new NightSleepInteraction());
		}	
	}
	
	/**
	 * Accepts only the first positive size; later calls, even with a different size, return at
	 * once because isSceneCreated is then true.
	 */
	public void setDimensions(int width, int height) {
		if (isSceneCreated())
			return;
		// wallpaper can be created before the surfaceview knows its own dimensions and calls this
		// delay scene creation until we know the dimensions (zero height) 
		if (width <= 0 || height <= 0) 
			return;
		// Only the vertical edges of the wallpaper source rect are fixed here; drawWrapper sets
		// its left and right on each frame from the scroll offset.
		this.width = width;
		this.height = height;
		wallpaperRectSrc.top = 0;
		wallpaperRectSrc.bottom = height;
		wallpaperRectDst.left = 0;
		wallpaperRectDst.right = width;
		wallpaperRectDst.top = 0;
		wallpaperRectDst.bottom = height;
		CELL_OFFSETY_PX = cellOffsetYPx(height, screenDensity);
		createScene();
	}
	
	/**
	 * Aligns the grid to the bottom of the screen, leaving the remainder above it; a remainder
	 * under 20 px gets one more cell height. At density 2, height 1280 gives 1280 % 200 = 80,
	 * while height 1210 gives 10, raised to 210.
	 */
	public static int cellOffsetYPx(int height, float screenDensity) {
		int cellYPx = (int) (CELL_Y_DP * screenDensity);
		int cellOffsetYPx = (height % cellYPx);
		if (cellOffsetYPx < 20)
			cellOffsetYPx += cellYPx;
		return cellOffsetYPx;
	}
	
	/**
	 * While active, forwards the keep-alive to the AI and leaves NIGHT artwork once the timer is
	 * cleared or enough sleep is reported, rebuilding the widget without reloading the database.
	 */
	public void keepAlive() {
		if (!active)
			return;
		ai.keepAlive();
		// update widget to day mode btns?
		if (widgetButtonMode == WidgetButtonMode.NIGHT && (ai.torratiaDB.sleepTimeEpoch == null || TorratiaService.isNightSleepEnough(ai.torratiaDB))) {
			refreshWallpaperDefinitions(false);
			sceneInvalidate();
		}
	}
	

	// for ITorratiaScene
	@Override
	public int sceneGetWidth() {
		return width;
	}
	@Override
	public int sceneGetHeight() {
		return height;
	}
	@Override
	public int sceneGetWidgetOffsetY() {
		return 0;
	}
	@Override
	public Context sceneGetContext() {
		return context;
	}
	@Override
	public Handler sceneGetHandler() throws SceneClosedException {
		return handler;
	}
	@Override
	public float sceneGetScreenDensity() {
		return screenDensity;
	}
	@Override
	public void sceneInvalidate() {
		// Ignored while hidden; sceneInvalidateNotVisible posts regardless and is used for scroll
		// animation and visibility changes.
		if (isVisible)
			handler.post(drawRunner);	
	}
	public void sceneInvalidateNotVisible() {
		handler.post(drawRunner);	
	}
	@Override
	public void sceneCloseNightSleep() {
		ai.closeNightSleep();	
	}

	@Override
	public void sceneNotifyAlertDone(TorratiaDB.Alert a, int points, int credits) {
		if (ai != null)
			ai.notifyAlertDone(a, points, credits);
	}
	

	private void drawWrapper() {
		// Removing pending posts first collapses redraw requests queued before this frame. If
		// lockCanvas returns null, nothing is drawn or unlocked; exceptions are printed and
		// swallowed, and a locked canvas is still unlocked.
		handler.removeCallbacks(drawRunner);
		Canvas c = null;
	    try {
	    	c = surfaceHolder.lockCanvas();
	        if (c != null) {
	    		wallpaperRectSrc.left = 0;
	    		// The slice follows the scroll: a 1440 px wallpaper on a 720 px screen at offset
	    		// 0.5 starts at 0.5 * 720 = 360 and ends at 1080. A wallpaper narrower than the
	    		// screen keeps left at 0.
	    		int diffWidth = wallpaperOrig.getWidth()-width;
	    		if (diffWidth >= 0)
	    			wallpaperRectSrc.left = (int) (homeScreenOffsetX * diffWidth);
	    		wallpaperRectSrc.right = wallpaperRectSrc.left + width;
	        	c.drawBitmap(wallpaperOrig, wallpaperRectSrc, wallpaperRectDst, null);
	        	draw(c);
	        }
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
	    finally {
	        if (c != null) {
	            try {
					surfaceHolder.unlockCanvasAndPost(c);
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
	    }
	}
	
	/**
	 * Draws only while the scroll is within half a step of the area's screen: screen 2 with step
	 * 0.25 shows between offsets 0.375 and 0.625. Bounds use the same pixel formulas as
	 * defineWallpaper.
	 */
	private void drawCells(Canvas c) {
		if (cellArea == null)
			return;
		if (homeScreenOffsetX < cellArea.screenIndex*homeScreenOffsetXStep-homeScreenOffsetXStep/2)
			return;
		if (homeScreenOffsetX > cellArea.screenIndex*homeScreenOffsetXStep+homeScreenOffsetXStep/2)
			return;
		cellBG.setBounds(cellArea.startIndexX*CELL_X_PX, cellArea.startIndexY*CELL_Y_PX+CELL_OFFSETY_PX, 
				(cellArea.endIndexX+1)*CELL_X_PX, (cellArea.endIndexY+1)*CELL_Y_PX+CELL_OFFSETY_PX);
		cellBG.draw(c);
		if (cellOk != null)
			c.drawBitmap(cellOkBitmap, 
					cellOk.x-cellOkBitmap.getWidth()/2, 
					cellOk.y-cellOkBitmap.getHeight()/2, null);
	}
	
	/**
	 * Paints over the wallpaper. Cell mode draws only cells. Otherwise the widget background,
	 * house and sign appear only on the widget screen, and scene objects follow only when the
	 * scene is active.
	 */
	private void draw(Canvas c) {
		if (cellMode) {
			drawCells(c);
			return;
		}
		if (!isVisible)
			return;
		// Once an object is being interacted with, the scroll shift stays zero until
		// setHomeScreenOffset clears the mode. Otherwise offsetx slides content with the scroll:
		// width 720, index 2, offset 0.45 and step 0.25 give 720 * (2 - 1.8) = 144 px.
		synchronized(ai.pet) {
			if (ai.isSceneObjectInteracted())
				sceneInteractionMode = true;
		}

		// move everything in homescreen scrolling mode
		float offsetx = (previewMode || sceneInteractionMode) ? 0 : this.width * (homeScreenIndex - homeScreenOffsetX/homeScreenOffsetXStep);
		boolean isWidgetScreen = previewMode || homeScreenIndex == ai.torratiaDB.wallpaperWidgetScreenIndex;
		
		// if not in preview mode, draw the widget and house/sign, otherwise just the pet and other stuff
		if (!previewMode && isWidgetScreen) {
			// The night widget is drawn while the pet is in STATE_SLEEP or a sleep timer is set.
			Bitmap b = (ai.pet != null && (ai.pet.state == ScenePet.STATE_SLEEP || ai.torratiaDB.sleepTimeEpoch != null)) 
					? widgetSleep : widget;
			c.drawBitmap(b, (int) offsetx + ai.torratiaDB.wallpaperWidgetMinX, ai.torratiaDB.wallpaperWidgetMinY, null);
			if (ai.house != null) {
				draw(c, ai.house.d, offsetx);
				if (houseSign != null)
					draw(c, houseSign.d, offsetx);
			}
		}

		if (!active)
			return;

		// Objects paint in the order getDrawableObjects returns them, so later ones cover earlier
		// ones.
		for(SceneObject obj : ai.getDrawableObjects()) {
    		if (!obj.visible)
    			continue;
    		
    		// Multi-screen objects show on their own screen, or on any screen when positionScreen
    		// is SCREEN_ALL. All other objects show only on the widget screen.
    		boolean multiScreenMode = obj.getMultiScreenMode();
    		if (multiScreenMode && obj.positionScreen != SceneObject.SCREEN_ALL && obj.positionScreen != homeScreenIndex)
    			continue;
    		if (!multiScreenMode && !isWidgetScreen)
    			continue;
    		
    		if (obj == ai.pet) {
    			// clip rectangle defined in a little different coordinate system
    			for(DrawableInfoRelative d : ai.pet.underlays) 
    				if (d.visible)
    					draw(c, d, offsetx);
        		// All four clip values at zero means no clipping, so the pet's matrix is used;
        		// otherwise its bitmap is cut down by the clip amount on each side.
        		if (ai.pet.clipLeft == 0 && ai.pet.clipTop == 0 && ai.pet.clipBottom == 0 && ai.pet.clipRight == 0) {
        			draw(c, ai.pet.d, offsetx);
        		} else {
        			int width = ai.pet.d.bitmap.getWidth();
        			int height = ai.pet.d.bitmap.getHeight();
        			petRectSrc.left = ai.pet.clipLeft;
        			petRectSrc.right = width-ai.pet.clipRight;
        			petRectSrc.top = ai.pet.clipTop;
        			petRectSrc.bottom = height-ai.pet.clipBottom;
        			petRectDst.left = ai.pet.d.positionX+ai.pet.clipLeft;
        			petRectDst.right = ai.pet.d.positionX+width-ai.pet.clipRight;
        			// The clipped destination treats positionY as the bitmap's bottom row: a 100
        			// px tall pet at y 600 with no top or bottom clip spans 501 to 601, exclusive.
        			petRectDst.top = ai.pet.d.positionY-height+1+ai.pet.clipTop;
        			petRectDst.bottom = ai.pet.d.positionY-ai.pet.clipBottom+1;
        			c.drawBitmap(ai.pet.d.bitmap, petRectSrc, petRectDst, ai.pet.d.paint);
        		}
    			for(DrawableInfoRelative d : ai.pet.overlays) 
    				if (d.visible)
    					draw(c, d, offsetx);
    		} else
    			draw(c, obj.d, offsetx);
    	}
		
	}
	
	/**
	 * Copies the object's translate into the shared matrix before adding the shift, so the
	 * object's own matrix is never changed; with no shift it is used directly.
	 */
	private void draw(Canvas c, DrawableInfo d, float offsetx) {
		Matrix m = d.translate;
		if (offsetx != 0) {
			matrix.set(d.translate);
			matrix.postTranslate(offsetx, 0);
			m = matrix;
		}		
		c.drawBitmap(d.bitmap, m, d.paint);
	}
	
	/**
	 * Places the house at the widget's left edge plus its anchor buffer, half way down for CARPET
	 * and two thirds down otherwise, or clears it for NONE and in preview. A sign with the pet's
	 * name is added only with a house, next to its right anchor and 5 dp inward.
	 */
	public void createHouse() {
		if (!previewMode && ai.torratiaDB.houseType != TorratiaDB.HouseType.NONE) {
			ai.house = new SceneHouse(this, ai.torratiaDB.houseType);
			int x = ai.torratiaDB.wallpaperWidgetMinX + ai.house.ANCHOR_LEFT_BUFFER;
			int y = (ai.torratiaDB.houseType == TorratiaDB.HouseType.CARPET) ?
					(ai.torratiaDB.wallpaperWidgetMinY+ai.torratiaDB.wallpaperWidgetMaxY)/2 : 
					(ai.torratiaDB.wallpaperWidgetMinY+ai.torratiaDB.wallpaperWidgetMaxY*2)/3;
			ai.house.setPositionInBounds(x, y);
			ai.house.invalidate();
		} else
			ai.house = null;
		if (!previewMode && ai.torratiaDB.houseSign && ai.torratiaDB.houseType != TorratiaDB.HouseType.NONE) {
			Bitmap sign = TorratiaService.petNameWriteSign(context, ai.torratiaDB.petName, screenDensity);
			houseSign = new SceneObject(this, false, sign);
			int x = ai.house.positionX + ai.house.ANCHOR_RIGHT_BUFFER + houseSign.ANCHOR_LEFT_BUFFER - (int) (5 * screenDensity); // move to fit into house
			int y = ai.house.positionY + ai.house.ANCHOR_BOTTOM_BUFFER;
			houseSign.setPositionInBounds(x, y);
			houseSign.invalidate();
		} else
			houseSign = null;
	}
	
	/**
	 * Called once, from setDimensions. Objects are reset, the button and house added, then the
	 * pet, and only afterwards does refreshWallpaperDefinitions swap in the button image for the
	 * sleep mode and build the widget bitmaps. Preview activates itself at the end; other scenes
	 * stay inactive until activate or setCellMode(false).
	 */
	public void createScene() {
		ai.resetSceneObjects();
		ai.getNotification().setShiftY((int) (15 * screenDensity));
		
		Bitmap widgetBtnBitmap = getBitmap(R.drawable.btn_widget);
		widgetButton = new SceneButton(TorratiaWallpaper.this, widgetBtnBitmap, widgetBtnBitmap);
		widgetButton.setOnPressRunner(new Runnable() {
			@Override
			public void run() {
				startInteraction();
			}});
		ai.addSceneObject(widgetButton, true);
		createHouse();
		
		// The pet starts a third of the way across and down the screen, facing left-down with full
		// energy, before placeSceneObjects may move it.
		ai.pet = TorratiaService.createPet(new ScenePet(this, ai), ai.torratiaDB, true, true);
		ai.pet.setPositionInBounds(width/3, height/3);
		ai.pet.direction = SceneObject.FacingDirection.LEFT_DOWN;
		ai.pet.energy = 1f;
		ai.addSceneObject(ai.pet, true);
		if (!previewMode)
			TorratiaService.notify(context, TorratiaService.NotificationType.WALLPAPER_CREATED);
		refreshWallpaperDefinitions(false);
		if (!previewMode)
			ai.placeSceneObjects();
		if (ai.pet.state == ScenePet.STATE_SLEEP) {
			ai.pet.sleep();
		}
		
		if (previewMode) 
			activate(); 
	}
	

	public void setWidgetButtonActive(boolean active) {
		widgetButton.setActive(active);
	}

	/**
	 * Touches reach the AI only while visible.
	 */
	public void onTouchEvent(MotionEvent event) {
		if (isVisible)
			ai.onTouchEvent(event);
	}
	
	/**
	 * Decodes a new bitmap on each call; nothing is cached.
	 */
	private Bitmap getBitmap(int drawableID) {
		return BitmapFactory.decodeResource(context.getResources(), drawableID);
	}

	public void startInteraction() {
		startInteraction(null);
	}

	/**
	 * Hands the pet over to TorratiaService: its state and position, as fractions of the screen
	 * size, go in a PetStateMessage with the optional game type. The pet is reset to waiting on
	 * the widget screen and the wallpaper is deactivated, so the AI stays stopped until activated
	 * again.
	 */
	public void startInteraction(Game.Type gameType) {
		if (cellMode || previewMode)
			return;
		if (!active)
			return;
		if (ai.pet != null)
			synchronized(ai.pet) {
				PetStateMessage psm = PetStateMessage.create(ai.pet,
						(float) ai.pet.positionX/this.width, 
						(float) ai.pet.positionY/this.height);
				TorratiaService.notifyStartAlpha(context, psm, gameType);
				ai.pet.setPositionScreen(ai.torratiaDB.wallpaperWidgetScreenIndex);
				ai.pet.changeState(SceneObject.STATE_WAIT, false);
				deactivate();
			}	
	}

}
