/*
 * Robolectric tests of the interaction screen's bar and of how the screen opens and closes. The
 * pet makes a round trip from the wallpaper's widget button into the screen and back through
 * ALPHA_STOP, keeping its position and state. The monitors are greyed in proportion to each unmet
 * need. Help, store and games open for a result, which the tests return through
 * ShadowActivity.receiveResult, and a purchase closes the screen. Leaving the screen sends the pet
 * back only when no sub-screen is open. host.opened() waits for each screen that is started, and
 * splash and assertOpened check it.
 */
package com.torratia.alpha;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.torratia.R;
import com.torratia.TorratiaDB;
import com.torratia.TorratiaService;
import com.torratia.activities.TorratiaGameChooser;
import com.torratia.activities.TorratiaMenu;
import com.torratia.help.TorratiaHelp;
import com.torratia.scene.Touch;
import com.torratia.scene.objects.SceneButton;
import com.torratia.scene.pet.ScenePet;
import com.torratia.store.TorratiaStore;
import com.torratia.ui.TorratiaSplashNotification;
import com.torratia.wallpaper.TorratiaWallpaperService;
import com.torratia.wallpaper.WallpaperHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.torratia.ai", "com.torratia.scene", "com.torratia.alpha", "com.torratia.wallpaper", "com.torratia.TorratiaService"})
public class TorratiaAlphaActivityTest {
	private static final TorratiaService.NotificationType ALPHA_STOP = TorratiaService.NotificationType.ALPHA_STOP;

	private static String splash(IntentForResult shown) {
		assertEquals(TorratiaSplashNotification.class.getName(), shown.intent.getComponent().getClassName());
		return shown.intent.getStringArrayExtra("EXTRA_MSGS")[0];
	}

	private static void assertOpened(Class<? extends Activity> screen, int requestCode, IntentForResult shown) {
		assertEquals(screen.getName(), shown.intent.getComponent().getClassName());
		assertEquals(requestCode, shown.requestCode);
	}

	/** Whether the monitor's image is grey (left column, solid in every icon) at this fraction of its height. */
	private static boolean grey(AlphaHost host, int monitor, float y) {
		Bitmap icon = ((BitmapDrawable) ((ImageView) host.activity.findViewById(monitor)).getDrawable()).getBitmap();
		// Samples column 6 at fraction y of the height; a pixel counts as grey when its red, green
		// and blue are equal.
		int pixel = icon.getPixel(6, (int) (y * icon.getHeight()));
		return Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel);
	}

	@Test
	public void theWidgetButtonOpensThePetWhereItSatAndTheCloseButtonTakesItBack() throws Exception {
		TorratiaDB db = AlphaHost.pet(3);
		db.persist();
		WallpaperHost home = new WallpaperHost(false, 320, 470);
		home.engine.onVisibilityChanged(true);
		home.engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, 0, 0);
		TorratiaWallpaperService.activate(RuntimeEnvironment.getApplication());
		AlphaHost.idle();
		Touch finger = new Touch(home.ai, home.engine::onTouchEvent);
		ScenePet wallpaperPet = home.ai.pet;
		// Pressing the pet's grip point, holding for 600 ms and releasing makes it sit.
		int[] at = finger.grip(wallpaperPet);
		finger.event(MotionEvent.ACTION_DOWN, at[0], at[1]);
		Touch.run(600);
		finger.event(MotionEvent.ACTION_UP, at[0], at[1]);
		assertEquals(ScenePet.STATE_SIT, wallpaperPet.state);

		int x = wallpaperPet.positionX, y = wallpaperPet.positionY;
		finger.tap(AlphaHost.first(home.ai, SceneButton.class));
		AlphaHost host = new AlphaHost();
		// The position goes to the screen as fractions and comes back, so it is only checked to
		// within 1 px.
		assertEquals(x, host.ai.pet.positionX, 1);
		assertEquals(y, host.ai.pet.positionY, 1);
		assertEquals(ScenePet.STATE_SIT, host.ai.pet.state);
		SceneButton close = AlphaHost.first(host.ai, SceneButton.class);
		// The close button's right edge sits at the widget's maximum x (319) and its top at the
		// widget's minimum y (200).
		assertEquals(db.wallpaperWidgetMaxX, close.positionX + close.ANCHOR_RIGHT_BUFFER);
		assertEquals(db.wallpaperWidgetMinY, close.positionY - close.ANCHOR_TOP_BUFFER);

		// Moved in the screen, then closed: Android pauses a finishing activity.
		host.touch.drag(host.ai.pet, 60, 300);
		host.touch.tap(close);
		assertTrue(host.activity.isFinishing());
		// Robolectric does not pause on finish() by itself, so the test calls pause.
		host.controller.pause();
		ScenePet pet = host.ai.pet;
		PetStateMessage sent = PetStateMessage.create(AlphaHost.find(host.deliver(), ALPHA_STOP).getExtras());
		// ALPHA_STOP carries the position as fractions of 320 × 470; a pet at x 60 would send
		// 0.1875.
		assertEquals(pet.positionX / 320f, sent.positionFractionX, 0.001f);
		assertEquals(pet.positionY / 470f, sent.positionFractionY, 0.001f);
		assertEquals(pet.state, sent.state);
		AlphaHost.idle();
		assertEquals(pet.positionX, home.ai.pet.positionX, 1);
		assertEquals(pet.positionY, home.ai.pet.positionY, 1);
		// Destroyed afterwards, the screen sends nothing more.
		host.controller.stop().destroy();
		// Only the pause sent ALPHA_STOP; stop and destroy send none.
		assertNull(AlphaHost.find(host.deliver(), ALPHA_STOP));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theMonitorsGreyByNeedAndOfferTheirActionOrASplash() throws Exception {
		TorratiaDB db = AlphaHost.pet(3);
		db.alertStats[TorratiaDB.Alert.FEED.ordinal()] = 0.5f;
		db.alertStats[TorratiaDB.Alert.COMB.ordinal()] = 0.5f;
		db.persist();
		AlphaHost host = AlphaHost.open(PetStateMessage.create(0.5f, 0.6f), null);
		// FEED at 0.5 greys the top half of the icon: grey at 0.45 of the height, not at 0.55.
		assertTrue(grey(host, R.id.iconFood, 0.45f));
		assertFalse(grey(host, R.id.iconFood, 0.55f));
		// Clean weighs wash and comb twice: (2 + 1 + 1) / 5 leaves the top fifth grey.
		assertTrue(grey(host, R.id.iconClean, 0.15f));
		assertFalse(grey(host, R.id.iconClean, 0.25f));
		// LOVE is full, so even the top 5% stays in colour.
		assertFalse(grey(host, R.id.iconLove, 0.05f));

		host.activity.findViewById(R.id.iconHealth).performClick();
		assertEquals("Rex is healthy!", splash(host.opened()));
		// pet() gives no comb, so the clean action only opens a splash.
		host.act(R.id.iconClean);
		assertEquals("You need to buy a comb!", splash(host.opened()));
		assertFalse(host.ai.interactionIsOn());
		// The food action starts an interaction holding the food object.
		host.act(R.id.iconFood);
		assertNotNull(host.ai.food);
		assertTrue(host.ai.interactionIsOn());
	}

	@Test
	public void helpStoreAndGamesOpenForAResultThatActsOnTheScreen() throws Exception {
		TorratiaDB db = AlphaHost.pet(3);
		db.persist();
		AlphaHost host = AlphaHost.open(PetStateMessage.create(0.5f, 0.6f), null);
		ShadowActivity shadow = shadowOf(host.activity);

		// Help's Menu button opens the menu; backing out of the menu keeps the screen.
		host.activity.findViewById(R.id.btnHelp).performClick();
		IntentForResult help = host.opened();
		assertOpened(TorratiaHelp.class, TorratiaBar.HELP_REQUEST_CODE, help);
		// The menu result code makes the screen open the menu with its own request code.
		shadow.receiveResult(help.intent, TorratiaHelp.RESULT_CODE_MENU, null);
		IntentForResult menu = host.opened();
		assertOpened(TorratiaMenu.class, TorratiaBar.MENU_REQUEST_CODE, menu);
		shadow.receiveResult(menu.intent, TorratiaMenu.RESULT_CODE_NONE, null);

		// PLAY is full: games can only be practised, then the chooser opens.
		host.activity.findViewById(R.id.btnGames).performClick();
		IntentForResult practice = host.opened();
		assertEquals("Rex doesn't need\nto play, can only practice!", splash(practice));
		shadow.receiveResult(practice.intent, Activity.RESULT_OK, null);
		IntentForResult chooser = host.opened();
		assertOpened(TorratiaGameChooser.class, TorratiaBar.GAMES_REQUEST_CODE, chooser);
		shadow.receiveResult(chooser.intent, TorratiaGameChooser.RESULT_CODE_NONE, null);
		assertFalse(host.activity.isFinishing());

		// A purchase closes the screen, for the wallpaper to show the pet with it.
		host.activity.findViewById(R.id.btnStore).performClick();
		IntentForResult store = host.opened();
		assertOpened(TorratiaStore.class, TorratiaBar.STORE_REQUEST_CODE, store);
		// The buy result finishes the screen, and it sends ALPHA_STOP.
		shadow.receiveResult(store.intent, TorratiaStore.RESULT_CODE_BUY, null);
		assertTrue(host.activity.isFinishing());
		assertNotNull(AlphaHost.find(host.deliver(), ALPHA_STOP));
	}

	@Test
	public void leavingTheScreenSendsThePetBackUnlessASubScreenIsOpen() throws Exception {
		AlphaHost.pet(3).persist();
		AlphaHost host = AlphaHost.open(PetStateMessage.create(0.5f, 0.6f), null);
		host.activity.findViewById(R.id.btnStore).performClick();
		IntentForResult store = host.opened();
		// While the store is open, pausing sends nothing.
		host.controller.pause();
		assertNull(AlphaHost.find(host.deliver(), ALPHA_STOP));
		shadowOf(host.activity).receiveResult(store.intent, TorratiaStore.RESULT_CODE_NONE, null);
		// Once the store's result has come back, the next pause finishes the screen and sends
		// ALPHA_STOP.
		host.controller.resume().pause();
		assertTrue(host.activity.isFinishing());
		assertNotNull(AlphaHost.find(host.deliver(), ALPHA_STOP));
	}
}
