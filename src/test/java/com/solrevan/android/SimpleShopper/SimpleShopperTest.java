/*
 * Robolectric tests that drive the wanted list (ShowList) and the catalogue (AllItems) through
 * their real views, menus and dialogs, then check the stored data and the data adapter's error
 * paths. Most tests seed the database with SimpleShopperDataAdapter or start an activity, act
 * through the helpers at the end, and read back adapter rows, dialogs, toasts, preferences and log
 * entries. Every helper that acts on the screen idles the main looper afterwards, so posted work
 * has finished before the next assertion. Passing a result between activities is done by hand,
 * because Robolectric records started activities without running them.
 */
package com.solrevan.android.SimpleShopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solrevan.android.SimpleShopper.db.SimpleShopperDataAdapter;
import com.solrevan.android.SimpleShopper.db.SimpleShopperDataException;
import com.solrevan.android.item.ListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One test for each thing the app does, driven from its screens as a user would, then the rules
 * and error paths that those rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleShopperTest {

	/**
	 * The application context, so the database path and preferences are the ones the activities
	 * use.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	@Before
	public void consentAlreadyAsked() {
		// Runs before each test; with the consent message marked as shown, no consent dialog
		// opens, and the latest dialog is then the one the test itself triggers.
		prefs.edit().putBoolean(BaseActivity.PREF_ANALYTICS_MESAGE_SHOWN, true).commit();
	}

	// --- Wanted list ---

	@Test
	public void firstStartFillsCatalogueAndShowsEmptyMessage() {
		ShowList list = start();
		// Starting the wanted list alone is enough to create the database file.
		assertTrue(context.getDatabasePath("items.db").exists());
		assertEquals(List.of(), rows(list, R.id.wantedlist));
		TextView message = list.findViewById(R.id.text_message);
		assertEquals(View.VISIBLE, message.getVisibility());
		assertEquals(context.getString(R.string.no_to_buy), message.getText().toString());
		assertFalse(list.findViewById(R.id.clear_wanted_button).isEnabled());
		// The catalogue is filled from the defaultItems array, in the array's order.
		assertEquals(Arrays.asList(context.getResources().getStringArray(R.array.defaultItems)), rows(startAll(), R.id.list));
	}

	@Test
	public void startShowsWantedItemsInSavedOrder() {
		// Seeded before start so that onCreate reads these rows.
		want("Milk", "Apples");
		ShowList list = start();
		assertEquals(List.of("Milk", "Apples"), rows(list, R.id.wantedlist));
		// The message is hidden with INVISIBLE, not GONE, when there are rows.
		assertEquals(View.INVISIBLE, list.findViewById(R.id.text_message).getVisibility());
	}

	@Test
	public void consentOkIsStoredAndStartsSessions() {
		// Clearing the preferences removes the shown flag, so setup opens the consent dialog.
		prefs.edit().clear().commit();
		ActivityController<ShowList> first = Robolectric.buildActivity(ShowList.class).setup();
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs.getBoolean(BaseActivity.PREF_ALLOW_ANALYTICS, false));
		// Accepting starts a session at once, which logs one start entry.
		assertEquals(1, analytics("Session started"));
		// Pausing and stopping the first activity ends its session.
		first.pause().stop();
		assertEquals(1, analytics("Session ended"));
		start();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		// The second start opens no second dialog (still one shown in total) but logs a second
		// session start.
		assertEquals(2, analytics("Session started"));
	}

	@Test
	public void consentDisableIsStoredAndStartsNoSession() {
		prefs.edit().clear().commit();
		start();
		press(DialogInterface.BUTTON_NEGATIVE);
		// The default of true means only a stored false can pass.
		assertFalse(prefs.getBoolean(BaseActivity.PREF_ALLOW_ANALYTICS, true));
		start();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals(0, analytics("Session started"));
	}

	@Test
	public void tapTogglesCheckStrikeAndRemoveButton() {
		want("Bread", "Milk");
		ShowList list = start();
		Button remove = list.findViewById(R.id.remove_items_button);
		Button clear = list.findViewById(R.id.clear_wanted_button);
		assertFalse(remove.isEnabled());
		// Disabled buttons are drawn at alpha 155, enabled ones at 255.
		assertEquals(155, remove.getBackground().getAlpha());
		assertTrue(clear.isEnabled());
		assertEquals(255, clear.getBackground().getAlpha());
		tap(list, R.id.wantedlist, "Bread");
		// Bread is at position 0, so child 0 is its row while the list is scrolled to the top.
		View row = ((ListView) list.findViewById(R.id.wantedlist)).getChildAt(0);
		assertTrue(((CheckBox) row.findViewById(R.id.checkbox)).isChecked());
		assertTrue((((TextView) row.findViewById(R.id.item_name)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertTrue(remove.isEnabled());
		assertEquals(255, remove.getBackground().getAlpha());
		// A second tap on the same row unchecks it and disables Remove again.
		tap(list, R.id.wantedlist, "Bread");
		assertFalse(((CheckBox) row.findViewById(R.id.checkbox)).isChecked());
		assertFalse(remove.isEnabled());
	}

	@Test
	public void removeTakesCheckedItemsOffTheWantedList() {
		want("Bread", "Milk");
		ShowList list = start();
		tap(list, R.id.wantedlist, "Bread");
		click(list, R.id.remove_items_button);
		assertEquals(List.of("Milk"), rows(list, R.id.wantedlist));
		assertEquals(context.getString(R.string.msg_removed), ShadowToast.getTextOfLatestToast());
		// Removal only takes the item off the wanted list; it stays in the catalogue.
		assertTrue(rows(startAll(), R.id.list).contains("Bread"));
	}

	@Test
	public void clearAsksAndEmptiesOnlyOnYes() {
		want("Bread", "Milk");
		ShowList list = start();
		click(list, R.id.clear_wanted_button);
		assertEquals(context.getString(R.string.msg_clear_wanted), message());
		press(DialogInterface.BUTTON_NEGATIVE);
		// No leaves both rows in place.
		assertEquals(List.of("Bread", "Milk"), rows(list, R.id.wantedlist));
		click(list, R.id.clear_wanted_button);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of(), rows(list, R.id.wantedlist));
		// Once the list is empty the empty-list message shows again.
		assertEquals(View.VISIBLE, list.findViewById(R.id.text_message).getVisibility());
	}

	@Test
	public void dragByGrabberReordersAndTheOrderIsSaved() {
		want("Apples", "Bread", "Milk");
		ShowList list = start();
		ListView view = list.findViewById(R.id.wantedlist);
		View grabber = view.getChildAt(0).findViewById(R.id.drag_icon);
		int x = grabber.getLeft() + grabber.getWidth() / 2;
		int y = grabber.getTop() + grabber.getHeight() / 2;
		// The same height inside the third row, so a release at to lands on position 2.
		int to = view.getChildAt(2).getTop() + y;
		touch(view, MotionEvent.ACTION_DOWN, 0, y);
		// A press at x 0 is outside the grabber, so no drag starts and the release changes
		// nothing.
		touch(view, MotionEvent.ACTION_UP, 0, to);
		assertEquals(List.of("Apples", "Bread", "Milk"), rows(list, R.id.wantedlist));
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_MOVE, x, to);
		touch(view, MotionEvent.ACTION_UP, x, to);
		// Dragging from 0 to 2 moves Apples from first to last: Apples, Bread, Milk becomes Bread,
		// Milk, Apples.
		assertEquals(List.of("Bread", "Milk", "Apples"), rows(list, R.id.wantedlist));
		// A fresh activity reads the order from the database, which shows that the drop was saved.
		assertEquals(List.of("Bread", "Milk", "Apples"), rows(start(), R.id.wantedlist));
	}

	@Test
	public void sortAlphabeticallyIsShownAndSaved() {
		want("Milk", "Apples", "Bread");
		ShowList list = start();
		// The menu item is found by its visible title.
		menu(list, "Sort Alphabetically");
		assertEquals(List.of("Apples", "Bread", "Milk"), rows(list, R.id.wantedlist));
		assertEquals(List.of("Apples", "Bread", "Milk"), rows(start(), R.id.wantedlist));
	}

	@Test
	public void addOpensCatalogueAndListRereadsOnReturn() {
		ShowList list = start();
		AllItems all = openCatalogue(list);
		type(all, "Kiwi");
		click(all, R.id.add_item_button);
		// The catalogue must have finished with a result; handing it back makes the list reread
		// the database.
		returnTo(list, all);
		assertEquals(List.of("Kiwi"), rows(list, R.id.wantedlist));
	}

	// --- Catalogue ---

	@Test
	public void filterKeepsNamesStartingWithTextInAnyCase() {
		AllItems all = startAll();
		EditText field = all.findViewById(R.id.add_item_text);
		// The placeholder is real text in the field until the field gains focus.
		assertEquals("add or filter", field.getText().toString());
		// The filter is a prefix match in any case, so "TO" still keeps Tomatoes.
		type(all, "TO");
		assertEquals(List.of("Tomatoes"), rows(all, R.id.list));
		// An empty filter brings back the whole catalogue in its original order.
		type(all, "");
		assertEquals(Arrays.asList(context.getResources().getStringArray(R.array.defaultItems)), rows(all, R.id.list));
	}

	@Test
	public void addIgnoresEmptyNameAndFlagsDuplicate() {
		AllItems all = startAll();
		type(all, "");
		click(all, R.id.add_item_button);
		// An empty name is ignored and the catalogue stays open.
		assertFalse(all.isFinishing());
		type(all, "Milk");
		click(all, R.id.add_item_button);
		assertEquals(context.getString(R.string.msg_dupe), message());
		assertFalse(all.isFinishing());
		// The filter "Milk" left in the field shows one row, so no second Milk was stored.
		assertEquals(1, rows(all, R.id.list).size());
	}

	@Test
	public void addSelectedJoinsWantedListAndCloses() {
		AllItems all = startAll();
		// Add Selected stays disabled until a row is ticked.
		assertFalse(all.findViewById(R.id.add_selected_button).isEnabled());
		tap(all, R.id.list, "Bread");
		tap(all, R.id.list, "Milk");
		click(all, R.id.add_selected_button);
		assertTrue(all.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(all).getResultCode());
		// Items join the wanted list in the order they were tapped.
		assertEquals(List.of("Bread", "Milk"), rows(start(), R.id.wantedlist));
	}

	@Test
	public void deleteSelectedAsksThenDeletesFromCatalogue() {
		AllItems all = startAll();
		tap(all, R.id.list, "Bread");
		click(all, R.id.delete_items_button);
		// Deletion asks first; the Yes press below is what deletes.
		assertEquals(context.getString(R.string.msg_delete_confirm), message());
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(rows(all, R.id.list).contains("Bread"));
		assertEquals(context.getString(R.string.msg_deleted), ShadowToast.getTextOfLatestToast());
		// A new catalogue activity reads from the database, so the deletion was stored.
		assertFalse(rows(startAll(), R.id.list).contains("Bread"));
	}

	@Test
	public void deleteRemovesOnlyTheSelectedRowOfTwoWithOneName() throws Exception {
		SimpleShopperDataAdapter data = new SimpleShopperDataAdapter(context);
		data.open();
		// A second Milk row goes straight into the catalogue, giving two rows with one name.
		data.insertNewItem("Milk");
		data.close();
		AllItems all = startAll();
		// indexOf picks the first Milk, so only that row is ticked.
		tap(all, R.id.list, "Milk");
		click(all, R.id.delete_items_button);
		press(DialogInterface.BUTTON_POSITIVE);
		// One Milk is left, so deletion goes by the selected row, not by name.
		assertEquals(1, Collections.frequency(rows(all, R.id.list), "Milk"));
	}

	// --- Options menu ---

	@Test
	public void settingsThemeShowsOnReturnToList() {
		ShowList list = start();
		menu(list, "Settings");
		IntentForResult opened = shadowOf(list).getNextStartedActivityForResult();
		// The settings screen is built from the intent the list sent, since Robolectric does not
		// start it.
		Settings settings = Robolectric.buildActivity(Settings.class, opened.intent).setup().get();
		ListPreference theme = (ListPreference) settings.findPreference(BaseActivity.PREF_THEME);
		// Theme value "2" is what the list shows by default.
		assertEquals("2", theme.getValue());
		assertTrue(settings.findPreference(BaseActivity.PREF_ALLOW_ANALYTICS) != null);
		theme.setValue("1");
		// The list restyles itself even on RESULT_CANCELED, reading the theme from preferences.
		shadowOf(list).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
		assertEquals(R.drawable.title_background_blue, drawn(list.findViewById(R.id.title_wanted)));
		assertEquals(R.drawable.button_bar_blue, drawn(list.findViewById(R.id.button_bar)));
		assertEquals(R.drawable.button_blue, drawn(list.findViewById(R.id.add_item_button)));
		// Restyling keeps the disabled alpha on Remove, which has nothing ticked.
		assertEquals(155, list.findViewById(R.id.remove_items_button).getBackground().getAlpha());
	}

	@Test
	public void goProOpensMarketLink() {
		ShowList list = start();
		menu(list, "Go Pro");
		assertEquals(context.getString(R.string.title_gopro), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		press(DialogInterface.BUTTON_POSITIVE);
		Intent market = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// Yes opens a market: link through ACTION_VIEW.
		assertEquals("market", market.getData().getScheme());
	}

	@Test
	public void quitFromCatalogueClosesWantedListToo() {
		ShowList list = start();
		AllItems all = openCatalogue(list);
		menu(all, "Quit");
		// Quit finishes the catalogue, and its result makes the wanted list finish as well.
		returnTo(list, all);
		assertTrue(list.isFinishing());
	}

	// --- Data ---

	@Test
	public void versionOneDatabaseIsUpgradedWithRowsKept() {
		File file = context.getDatabasePath("items.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
		// A hand-built version 1 schema, where the tobuy flag marks wanted rows.
		v1.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, item VARCHAR(255), tobuy INTEGER)");
		// Tea is wanted (tobuy 1) and Jam is not (tobuy 0).
		v1.execSQL("INSERT INTO items (item, tobuy) VALUES (?, 1), (?, 0)", new Object[] { "Tea", "Jam" });
		v1.setVersion(1);
		v1.close();
		// After the upgrade only Tea is on the wanted list, so the flag carried over.
		assertEquals(List.of("Tea"), rows(start(), R.id.wantedlist));
		// The catalogue lists Jam before Tea by name, though Tea was inserted first.
		assertEquals(List.of("Jam", "Tea"), rows(startAll(), R.id.list));
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// Opening through the app raised the stored schema version from 1 to 2.
		assertEquals(2, db.getVersion());
		db.close();
	}

	@Test
	public void adapterRefusesChangesWhileClosed() {
		SimpleShopperDataAdapter data = new SimpleShopperDataAdapter(context);
		data.open();
		// Items are read while the adapter is open, so later calls have real rows to pass.
		List<ListItem> items = data.getAllItems();
		data.close();
		// Reads on a closed adapter return an empty list rather than throwing.
		assertEquals(List.of(), data.getAllItems());
		// Each writing call throws SimpleShopperDataException once the adapter is closed.
		assertThrows(SimpleShopperDataException.class, () -> data.insertNewItem("Tea"));
		assertThrows(SimpleShopperDataException.class, () -> data.updateItem(items.get(0), 1));
		assertThrows(SimpleShopperDataException.class, () -> data.deleteSelected(items));
		assertThrows(SimpleShopperDataException.class, () -> data.clearWantedList());
	}

	// --- Helpers ---

	/** Puts the named catalogue items on the wanted list in this order, as the app stores them. */
	private void want(String... names) {
		SimpleShopperDataAdapter data = new SimpleShopperDataAdapter(context);
		data.open();
		List<ListItem> all = data.getAllItems();
		List<ListItem> wanted = new ArrayList<ListItem>();
		// Outer loop over the arguments keeps their order; every catalogue item with a matching
		// name is added, and a name with no match adds nothing.
		for (String name : names) {
			for (ListItem item : all) {
				if (item.getName().equals(name)) {
					wanted.add(item);
				}
			}
		}
		// Flag value 1 marks the items as wanted, then updateOrder stores the list's order.
		data.toggleWantedList(wanted, 1);
		data.updateOrder(wanted);
		data.close();
	}

	private ShowList start() {
		// setup runs the activity through create, start and resume, so its lists are filled.
		return Robolectric.buildActivity(ShowList.class).setup().get();
	}

	private AllItems startAll() {
		return Robolectric.buildActivity(AllItems.class).setup().get();
	}

	private List<String> rows(Activity activity, int listId) {
		// Idling first lets pending adapter updates finish before the rows are read.
		idle();
		ListView list = activity.findViewById(listId);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Reads the adapter, not the child views, so rows off screen are counted too.
			names.add(((ListItem) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	/** Presses Add on the wanted list and starts the catalogue from the intent that it sends. */
	private AllItems openCatalogue(ShowList list) {
		click(list, R.id.add_item_button);
		// peek leaves the intent queued, so returnTo can still take it with getNext.
		IntentForResult opened = shadowOf(list).peekNextStartedActivityForResult();
		assertEquals(BaseActivity.REQUEST_ALL_ITEMS, opened.requestCode);
		return Robolectric.buildActivity(AllItems.class, opened.intent).setup().get();
	}

	/** Hands the closed catalogue's result back to the wanted list, as the system does. */
	private void returnTo(ShowList list, AllItems all) {
		assertTrue(all.isFinishing());
		// Passes back the catalogue's own result code, with no data intent.
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, shadowOf(all).getResultCode(), null);
	}

	private void tap(Activity activity, int listId, String name) {
		ListView list = activity.findViewById(listId);
		// A name that is not listed gives -1.
		int position = rows(activity, listId).indexOf(name);
		// Child index equals adapter position only while the list is scrolled to the top.
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
	}

	private void click(Activity activity, int buttonId) {
		activity.findViewById(buttonId).performClick();
		idle();
	}

	/** Focuses the catalogue's field, which clears its placeholder, and types the text. */
	private void type(AllItems all, String text) {
		EditText field = all.findViewById(R.id.add_item_text);
		field.requestFocus();
		field.setText(text);
		idle();
	}

	private void menu(Activity activity, String title) {
		RoboMenu menu = new RoboMenu(activity);
		// Filled by the activity's own onCreateOptionsMenu, so titles match the real menu.
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				// A title with no match selects nothing and fails silently.
				activity.onOptionsItemSelected(menu.getItem(i));
			}
		}
		idle();
	}

	private void touch(View view, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Coordinates are in the view's own space; down time and event time are both now.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		idle();
	}

	private String message() {
		// Fails if the latest dialog was already dismissed.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void press(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// getButton returns null for a button the dialog lacks, which throws here.
		dialog.getButton(button).performClick();
		idle();
	}

	private int drawn(View view) {
		// The drawable resource the background was created from, compared with the theme's
		// resources.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private int analytics(String what) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			// Matched by prefix, since each message goes on to name the activity.
			count += item.msg.startsWith(what) ? 1 : 0;
		}
		return count;
	}

	private void idle() {
		// Runs every task queued on the main looper, including dialog and adapter work.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
