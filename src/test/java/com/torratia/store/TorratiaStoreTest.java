/*
 * Drives the store activity under Robolectric with a male pet at level 2 holding 300 credits and a
 * NORMAL collar. open builds the store and waits for its background load. buy selects an item and
 * presses Buy to get the dialog it raises. choose plays the chooser activity the store starts for
 * a result, then hands that result back. Each purchase is confirmed in the dialog, walked through
 * zero or more choosers, and checked by reloading the database the store persisted to.
 */
package com.torratia.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.torratia.R;
import com.torratia.TorratiaDB;
import com.torratia.TorratiaService;
import com.torratia.ui.InventoryAdapter;
import com.torratia.ui.InventoryView;
import com.torratia.ui.TorratiaChooser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TorratiaStoreTest {
	// Positions in the store's display order.
	private static final int FOOD_BOWL = 0, COLLAR = 5, GOLD_CHAIN = 6, GEM_COLLAR = 7, CAP = 8, CARPET = 9, CASTLE = 13;

	private Application app;
	private TorratiaDB db;
	private Activity store;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		db = new TorratiaDB(app);
		db.loadFromPersistence();
		db.level = 2;
		db.credits = 300;
		db.isMale = true;
		db.collarType = TorratiaDB.CollarType.NORMAL;
		// Persisted before open builds a store, which reads these values; the tests reload db
		// afterwards to see what the store wrote.
		db.persist();
	}

	private InventoryAdapter open() throws InterruptedException {
		store = Robolectric.buildActivity(TorratiaStore.class).setup().get();
		InventoryView view = store.findViewById(R.id.invStore);
		// The store is loaded on its own thread and shown on the main one.
		for (int i = 0; i < 1000 && view.getInventoryAdapter() == null; i++) {
			// Waits up to 1000 rounds of 10 ms for the adapter, running posted main-thread work
			// each round; if it never arrives, null is returned.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return view.getInventoryAdapter();
	}

	private AlertDialog buy(int position) {
		((InventoryView) store.findViewById(R.id.invStore)).setSelection(position);
		// Idling lets the selection's handling run, so txtItem and Buy refer to the new item
		// before the click.
		shadowOf(Looper.getMainLooper()).idle();
		store.findViewById(R.id.btnBuy).performClick();
		// Returns the most recent alert dialog Robolectric recorded, the one this click raised.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for the chooser the store opens, picks the choice at the position and returns its title. */
	private String choose(int position) throws InterruptedException {
		ShadowActivity.IntentForResult request = null;
		// Polls up to 500 times, sleeping 10 ms after each empty try, since the store's request
		// may only appear after main-thread work runs.
		for (int i = 0; i < 500 && request == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			request = shadowOf(store).getNextStartedActivityForResult();
			if (request == null) Thread.sleep(10);
		}
		// The chooser is built from the exact intent the store sent, so it sees the store's
		// extras.
		Activity chooser = Robolectric.buildActivity(TorratiaChooser.class, request.intent).setup().get();
		// A negative position means cancel: nothing is selected and Close is pressed instead of
		// OK.
		if (position >= 0) {
			((InventoryView) chooser.findViewById(R.id.invChooser)).setSelection(position);
			shadowOf(Looper.getMainLooper()).idle();
		}
		chooser.findViewById(position < 0 ? R.id.btnClose : R.id.btnOk).performClick();
		// Robolectric does not link the two activities, so the chooser's result code is fed to the
		// store's onActivityResult by hand, with no data intent.
		shadowOf(store).receiveResult(request.intent, shadowOf(chooser).getResultCode(), null);
		return ((TextView) chooser.findViewById(R.id.txtTitle)).getText().toString();
	}

	private static boolean locked(InventoryAdapter items, int position) {
		// Only store items carry the locked flag, hence the cast from the adapter's item.
		return ((StoreInventoryItem) items.getInventoryItem(position)).locked;
	}

	@Test
	public void showsItemsWithStateAndPriceAndRefusesLockedOrTooDearOnes() throws Exception {
		InventoryAdapter items = open();
		assertEquals("300$", ((TextView) store.findViewById(R.id.store_txt_credits)).getText().toString());
		assertTrue(items.getInventoryItem(COLLAR).owned);
		// At level 2 the gold chain is open to buy, while the gem collar and castle stay locked.
		assertFalse(locked(items, GOLD_CHAIN) || items.getInventoryItem(GOLD_CHAIN).owned);
		assertTrue(locked(items, GEM_COLLAR) && locked(items, CASTLE));
		assertFalse(locked(items, CARPET) || locked(items, CAP) || locked(items, FOOD_BOWL));

		// The castle costs 500, more than the 300 held, yet the message is about the lock, so the
		// lock is checked ahead of the price.
		AlertDialog dialog = buy(CASTLE);
		assertEquals("Castle\nPrice: 500$", ((TextView) store.findViewById(R.id.txtItem)).getText().toString());
		assertEquals("Cannot buy a Castle, item is still locked", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		dialog = buy(CAP);
		// The cap costs 400 (450 drops to 50 in the next test), above the 300 held.
		assertEquals("You do not have enough money to buy a Cap", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// Saying No to the confirmation, or closing a chooser, buys nothing.
		dialog = buy(GOLD_CHAIN);
		// 160 of 300 credits is affordable, so a confirmation is asked instead of a refusal.
		assertEquals("Buying a Gold Chain will cost 160 credits. Are you sure?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Yes leads to the first chooser, and choose(-1) closes it, abandoning the purchase.
		buy(GOLD_CHAIN).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		choose(-1);
		assertFalse(store.isFinishing());
		assertEquals(TorratiaStore.RESULT_CODE_NONE, shadowOf(store).getResultCode());
		db.loadFromPersistence();
		assertEquals(300, db.credits);
		assertEquals(TorratiaDB.CollarType.NORMAL, db.collarType);
		// No started service means no REFRESH went out for the abandoned purchase.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void confirmedItemGoesThroughItsChoosersIntoTheDatabase() throws Exception {
		open();
		buy(GOLD_CHAIN).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Choice 1 of the chain chooser yields the HOOD collar type; the colour chooser follows
		// it.
		assertEquals("Choose a chain", choose(1));
		assertEquals("Choose a color", choose(TorratiaDB.AccesoryColor.PURPLE.ordinal()));
		assertTrue(store.isFinishing());
		// The BUY result and the REFRESH service start come once the last chooser has answered.
		assertEquals(TorratiaStore.RESULT_CODE_BUY, shadowOf(store).getResultCode());
		assertEquals(TorratiaService.NotificationType.REFRESH.toString(), shadowOf(app).getNextStartedService().getAction());
		db.loadFromPersistence();
		assertEquals(TorratiaDB.CollarType.HOOD, db.collarType);
		assertEquals(TorratiaDB.AccesoryColor.PURPLE, db.collarColor);
		// 300 minus the chain's 160.
		assertEquals(140, db.credits);

		// A cap: its type, then its colour.
		db.credits = 450;
		// Topped up to 450 and persisted before open, since the previous store has finished and a
		// new one reads the database again.
		db.persist();
		open();
		buy(CAP).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("Choose a cap", choose(0));
		choose(TorratiaDB.AccesoryColor.GREEN.ordinal());
		db.loadFromPersistence();
		assertEquals(TorratiaDB.CapType.COOL, db.capType);
		assertEquals(TorratiaDB.AccesoryColor.GREEN, db.capColor);
		// 450 minus 400 for the cap.
		assertEquals(50, db.credits);

		// An item with no choices is bought once confirmed.
		open();
		buy(FOOD_BOWL).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// With no chooser to start, idling is enough for the purchase to complete and the store to
		// finish.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(store.isFinishing());
		db.loadFromPersistence();
		assertTrue(db.foodBowl);
		// The remaining 50 credits pay for the bowl.
		assertEquals(0, db.credits);
	}
}
