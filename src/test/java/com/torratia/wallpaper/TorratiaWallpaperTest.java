package com.torratia.wallpaper;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.torratia.R;
import com.torratia.TorratiaDB;
import com.torratia.TorratiaDB.Alert;
import com.torratia.TorratiaService;
import com.torratia.TorratiaService.ExtraType;
import com.torratia.TorratiaService.NotificationType;
import com.torratia.ai.TorratiaAI;
import com.torratia.ai.games.Game;
import com.torratia.alpha.AlphaHost;
import com.torratia.alpha.PetStateMessage;
import com.torratia.alpha.TorratiaAlphaActivity;
import com.torratia.scene.DrawableInfo;
import com.torratia.scene.SceneObject;
import com.torratia.scene.Touch;
import com.torratia.scene.objects.SceneAlertObject;
import com.torratia.scene.objects.SceneButton;
import com.torratia.scene.objects.ScenePoop;
import com.torratia.scene.pet.DrawableInfoAlert;
import com.torratia.scene.pet.DrawableInfoChew;
import com.torratia.scene.pet.ScenePet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live wallpaper as Android runs it: the engine attached on the user's (blue) wallpaper, the
 * service started by what the wallpaper sends, broadcasts, offsets, taps and touches from the system.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TorratiaWallpaperTest {
	private static final int W = 320, H = 470;

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<TorratiaService> service;
	private WallpaperHost home;
	private TorratiaAI ai;

	/** The wallpaper scrolled to screen 1 of 3 and shown; the service answers what it sent. */
	private void show(TorratiaDB db) throws Exception {
		show(db, W);
	}

	private void show(TorratiaDB db, int width) throws Exception {
		db.persist();
		home = new WallpaperHost(false, width, H);
		ai = home.ai;
		scroll(0.5f, 0.5f);
		home.engine.onVisibilityChanged(true);
		deliver();
	}

	private void scroll(float offset, float step) {
		home.engine.onOffsetsChanged(offset, 0, step, 0, 0, 0);
		WallpaperHost.idle();
	}

	/** Delivers what was sent to the service, in order, to the one service; returns it. */
	private List<Intent> deliver() {
		List<Intent> sent = new ArrayList<Intent>();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; WallpaperHost.idle()) {
			sent.add(intent);
			if (service == null)
				service = Robolectric.buildService(TorratiaService.class, intent).create();
			service.withIntent(intent).startCommand(0, 1);
		}
		return sent;
	}

	private void tap(int x, int y) {
		home.engine.onCommand(WallpaperManager.COMMAND_TAP, x, y, 0, null, false);
		WallpaperHost.idle();
	}

	/** Whether the screen shows this image's middle pixel, shifted by dx. */
	private boolean shows(DrawableInfo d, int dx) {
		int x = d.bitmap.getWidth() / 2, y = d.bitmap.getHeight() / 2;
		int sx = d.positionX + x + dx, sy = d.positionY - d.bitmap.getHeight() + y;
		return sx >= 0 && sy >= 0 && sx < W && sy < H && home.screen.getPixel(sx, sy) == d.bitmap.getPixel(x, y);
	}

	private boolean shows(DrawableInfo d) {
		return shows(d, 0);
	}

	/** Whether the screen shows the pet's body or one of its overlays (the head may cover the body). */
	private boolean showsPet() {
		return shows(ai.pet.d) || ai.pet.overlays.stream().anyMatch(o -> o.visible && shows(o));
	}

	/** Whether the screen shows this image centred at (cx, cy), sampled clear of its label. */
	private boolean showsImage(int drawable, int cx, int cy) {
		Bitmap image = BitmapFactory.decodeResource(app.getResources(), drawable);
		return home.screen.getPixel(cx - image.getWidth() / 2 + 6, cy - image.getHeight() / 2 + 12) == image.getPixel(6, 12);
	}

	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static void never(Object owner) throws Exception {
		Field f = owner.getClass().getDeclaredField("rand");
		f.setAccessible(true);
		f.set(owner, new Random() {
			@Override public float nextFloat() { return 0f; }
		});
	}

	private static Intent find(List<Intent> sent, NotificationType type) {
		return AlphaHost.find(sent, type);
	}

	private static void critical(TorratiaDB db, Alert alert) {
		db.alertNext = alert;
		db.alertTimeEpoch = System.currentTimeMillis();
		db.alertCritical = true;
		db.alertStats[alert.ordinal()] = 0.1f;
		db.persist();
	}

	private <T extends SceneObject> T first(Class<T> type) {
		return AlphaHost.first(ai, type);
	}

	@Test
	public void drawsTheWidgetHouseSignAndPetOnTheUsersWallpaperAndFollowsTheHomeScreens() throws Exception {
		TorratiaDB db = AlphaHost.pet(1);
		db.houseType = TorratiaDB.HouseType.HOUSE;
		db.houseSign = true;
		show(db);
		// The pet handed back to the widget's right, clear of the sign.
		TorratiaWallpaperService.activate(app, PetStateMessage.create(0.8f, 0.7f), null, false);
		WallpaperHost.idle();
		SceneObject sign = (SceneObject) field(home.wallpaper, "houseSign");
		SceneButton button = first(SceneButton.class);
		assertEquals(Color.BLUE, home.screen.getPixel(5, 5));
		assertNotEquals(Color.BLUE, home.screen.getPixel(200, 390));
		for (DrawableInfo d : new DrawableInfo[] {ai.house.d, sign.d, button.d})
			assertTrue(shows(d));
		assertTrue(showsPet());

		// Half way to screen 0 everything slides right by half a screen; on screen 0 none of it shows.
		scroll(0.25f, 0.5f);
		assertTrue(shows(ai.house.d, W / 2));
		assertTrue(shows(sign.d, W / 2));
		scroll(0f, 0.5f);
		for (int x = 0; x < W; x += 8)
			assertEquals(Color.BLUE, home.screen.getPixel(x, ai.pet.positionY - 10));
		scroll(0.5f, 0.5f);
		assertTrue(showsPet());
	}

	@Test
	public void previewDrawsThePetAlone() throws Exception {
		TorratiaDB db = AlphaHost.pet(1);
		db.houseType = TorratiaDB.HouseType.HOUSE;
		db.persist();
		home = new WallpaperHost(true, W, H);
		ai = home.ai;
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(ai.house);
		assertTrue(showsPet());
		assertEquals(Color.BLUE, home.screen.getPixel(200, 390));
	}

	@Test
	public void theEngineBroadcastsReachTheWallpaper() throws Exception {
		TorratiaDB db = AlphaHost.pet(1);
		show(db);
		ScenePet pet = ai.pet;

		// ACTIVATE with the state the interaction screen hands back.
		PetStateMessage back = PetStateMessage.create(0.25f, 0.75f);
		back.state = ScenePet.STATE_SIT;
		TorratiaWallpaperService.activate(app, back, null, false);
		WallpaperHost.idle();
		assertEquals(ScenePet.STATE_SIT, pet.state);
		assertEquals(W / 4, pet.positionX);
		assertEquals(H * 3 / 4, pet.positionY);
		assertTrue(showsPet());

		// ACTIVATE with a game: one the app does not know starts nothing, PACY1 starts.
		app.sendBroadcast(new Intent(TorratiaWallpaperService.class.getName() + ".ACTIVATE").putExtra(ExtraType.GAME.toString(), 99));
		WallpaperHost.idle();
		assertFalse(ai.interactionIsOn());
		TorratiaWallpaperService.activate(app, back, Game.Type.PACY1, false);
		WallpaperHost.idle();
		assertTrue(ai.interactionIsOn());

		// REFRESH_PET: the service's new level grows the pet.
		int width = pet.getWidthBuffer();
		db.level = 5;
		db.persist();
		TorratiaWallpaperService.refreshPet(app);
		WallpaperHost.idle();
		assertTrue(pet.getWidthBuffer() > width);

		// ACTIVATE with bed: with no house the pet sleeps where it is; the service's timer makes the
		// widget's button the night one, and KEEP_ALIVE after enough sleep the day one.
		TorratiaWallpaperService.activate(app, back, null, true);
		WallpaperHost.idle();
		assertEquals(ScenePet.STATE_SLEEP, pet.state);
		assertTrue(find(deliver(), NotificationType.NIGHT_SLEEP).getBooleanExtra(ExtraType.BED.toString(), false));
		SceneButton button = first(SceneButton.class);
		int by = button.positionY - button.ANCHOR_TOP_BUFFER / 2;
		assertTrue(showsImage(R.drawable.btn_widget_night, button.positionX, by));
		ai.torratiaDB.sleepTimeEpoch -= 3 * 60 * 60 * 1000L + 1;
		TorratiaWallpaperService.keepAlive(app);
		WallpaperHost.idle();
		assertTrue(showsImage(R.drawable.btn_widget_day, button.positionX, by));

		// DEFINE hides the widget for cell mode; REFRESH_DEFINITION to a place puts the pet back in it.
		TorratiaWallpaperService.define(app);
		WallpaperHost.idle();
		assertEquals(Color.BLUE, home.screen.getPixel(200, 390));
		TorratiaWallpaperService.refreshDefinition(app, true);
		WallpaperHost.idle();
		assertEquals((db.wallpaperWidgetMinX + db.wallpaperWidgetMaxX) / 2, pet.positionX);
		assertTrue(showsPet());

		// INTERACTION_START hands the pet to the service and stops the wallpaper's pet.
		TorratiaWallpaperService.startInteraction(app);
		WallpaperHost.idle();
		assertNotNull(find(deliver(), NotificationType.ALPHA_START));
		assertFalse(showsPet());
	}

	@Test
	public void tapsOnEmptyCellsMarkTheWidgetAreaAndOkDefinesItForTheService() throws Exception {
		TorratiaDB db = new TorratiaDB(app);
		db.loadFromPersistence();
		db.petName = "Rex";
		show(db);
		// Rows of 100 px start 70 px down (470 = 70 + 4 * 100); the area spans the 4 columns.
		tap(100, 400);
		assertTrue(showsImage(R.drawable.btn_ok, 160, 420));
		tap(100, 200);
		assertTrue(showsImage(R.drawable.btn_ok, 160, 220));
		assertEquals(Color.BLUE, home.screen.getPixel(160, 420));

		// Its OK tapped from another screen starts an area there instead.
		scroll(1f, 0.5f);
		tap(160, 220);
		assertNull(find(deliver(), NotificationType.WALLPAPER_DEFINED));
		tap(160, 220);
		Intent defined = find(deliver(), NotificationType.WALLPAPER_DEFINED);
		assertEquals(2, defined.getIntExtra(ExtraType.SCREEN.toString(), -1));
		db.loadFromPersistence();
		assertEquals(2, db.wallpaperWidgetScreenIndex);
		assertEquals(0, db.wallpaperWidgetMinX);
		assertEquals(W, db.wallpaperWidgetMaxX);
		assertEquals(170, db.wallpaperWidgetMinY);
		assertEquals(270, db.wallpaperWidgetMaxY);
		assertNotEquals(Color.BLUE, home.screen.getPixel(40, 260));
		assertTrue(ai.pet.positionY > 170 && ai.pet.positionY <= 270);

		// An empty sub-cell (40 x 50 px) is reported once, and the service cuts it out of the free areas.
		int areas = db.wallpaperFullAreas.size();
		tap(20, 400);
		tap(20, 400);
		assertEquals(1, deliver().size());
		db.loadFromPersistence();
		assertTrue(db.wallpaperFullAreas.size() > areas);
		for (WallpaperCellArea area : db.wallpaperFullAreas)
			assertFalse(area.screenIndex == 2 && area.contains(0, 6));

		// Down to two screens the widget's screen is gone: it is to be defined again.
		scroll(0f, 1f);
		deliver();
		db.loadFromPersistence();
		assertEquals(2, db.wallpaperNumScreens);
		assertFalse(db.isWallpaperWidgetDefined());
		for (WallpaperCellArea area : db.wallpaperFullAreas)
			assertTrue(area.screenIndex < 2);
		tap(100, 400);
		assertTrue(showsImage(R.drawable.btn_ok, 160, 420));
	}

	@Test
	public void aNewCellAreaLeavesOutThePartialColumnAtTheRightEdge() throws Exception {
		TorratiaDB db = new TorratiaDB(app);
		db.loadFromPersistence();
		db.petName = "Rex";
		// 360 px: four whole 80 px columns and a partial one.
		show(db, 360);
		tap(100, 400);
		tap(160, 420);
		assertNotNull(find(deliver(), NotificationType.WALLPAPER_DEFINED));
		db.loadFromPersistence();
		assertEquals(320, db.wallpaperWidgetMaxX);
	}

	@Test
	public void thePetLivesOnTheWallpaperEarnsItsAlertsAndGoesToTheInteractionScreenAndBack() throws Exception {
		TorratiaDB db = AlphaHost.pet(1);
		critical(db, Alert.PACIFIER);
		show(db);
		ScenePet pet = ai.pet;
		Touch finger = new Touch(ai, home.engine::onTouchEvent);
		assertTrue(pet.overlays.stream().anyMatch(o -> o instanceof DrawableInfoAlert));

		// Dragged, it follows the finger (out of the widget, where it hides nothing); a tap on an
		// empty spot sends it running there.
		finger.drag(pet, 60, 120);
		assertEquals(60, pet.positionX);
		assertEquals(120, pet.positionY);
		never(home.wallpaper);
		tap(W - 20, 120);
		assertEquals(SceneObject.STATE_MOVE, pet.state);
		assertFalse(pet.direction.isLeft);

		// The dropped pacifier of a critical PACIFIER, put back on the pet, earns it: the service
		// adds it up, and the pet wears its pacifier without the alert's popup.
		finger.drag(first(SceneAlertObject.class), pet.positionX, pet.positionY);
		assertEquals(Alert.PACIFIER.ordinal(), find(deliver(), NotificationType.ALERT_DROP).getIntExtra(ExtraType.ALERT.toString(), -1));
		db.loadFromPersistence();
		assertTrue(db.points > TorratiaService.LEVEL_POINTS[1] + 1);
		assertTrue(db.credits > 0);
		assertNull(first(SceneAlertObject.class));
		assertTrue(pet.overlays.stream().anyMatch(o -> o instanceof DrawableInfoChew));
		assertFalse(pet.overlays.stream().anyMatch(o -> o instanceof DrawableInfoAlert));

		// The poop of a critical CLEAN flung off the screen earns it.
		critical(db, Alert.CLEAN);
		TorratiaService.notify(app, NotificationType.REFRESH);
		deliver();
		finger.fling(first(ScenePoop.class), -120, 0);
		for (long end = System.currentTimeMillis() + 8000; first(ScenePoop.class) != null; Touch.run(10))
			assertTrue(System.currentTimeMillis() < end);
		assertEquals(Alert.CLEAN.ordinal(), find(deliver(), NotificationType.ALERT_DROP).getIntExtra(ExtraType.ALERT.toString(), -1));

		// The widget button hands the pet to the interaction screen; a second press meanwhile does not.
		SceneButton button = first(SceneButton.class);
		finger.tap(button);
		finger.tap(button);
		List<Intent> sent = deliver();
		assertEquals(1, sent.size());
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals(TorratiaAlphaActivity.class.getName(), launch.getComponent().getClassName());
		assertEquals(pet.positionX, PetStateMessage.create(launch.getExtras()).positionFractionX * W, 1);

		// ALPHA_STOP from the screen: the wallpaper takes the pet back where it was left.
		PetStateMessage back = PetStateMessage.create(0.75f, 0.5f);
		back.state = ScenePet.STATE_LAY;
		TorratiaService.notifyStoppedAlpha(app, back, null, false);
		deliver();
		assertEquals(ScenePet.STATE_LAY, pet.state);
		assertEquals(W * 3 / 4, pet.positionX);
		assertTrue(showsPet());
	}
}
