/*
 * Common base for the app's list screens: it loads theme and analytics preferences, lazily creates
 * the database adapter, and supplies the shared options menu, toasts and dialogs. Subclasses share
 * the mItems and cbva fields and must implement redrawList, which the delete and clear-list
 * dialogs call after changing the database. The database adapter is opened in onResume and closed
 * in onPause and onStop, while Flurry sessions start in onStart and end in onStop only when
 * analytics is enabled. Menu choices open settings for a result, show dialogs, or finish with
 * RESULT_QUIT.
 */
package com.solrevan.android.SimpleShopper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.solrevan.android.SimpleShopper.db.SimpleShopperDataAdapter;
import com.solrevan.android.SimpleShopper.db.SimpleShopperDataException;
import com.solrevan.android.item.ListItem;
import com.solrevan.android.item.ListItemAdapter;

import java.util.List;

public abstract class BaseActivity extends Activity {
	public static final String TAG = "BaseActivity";

	/**
	 * Menu ids are offsets from Menu.FIRST and are matched in onOptionsItemSelected.
	 */
	protected static final int MENU_SETTINGS = Menu.FIRST + 9;
	protected static final int MENU_QUIT = Menu.FIRST + 10;
	protected static final int MENU_GOPRO = Menu.FIRST + 11;
	protected static final int MENU_ABOUT = Menu.FIRST + 12;
	protected static final int MENU_SORT_ALPHA = Menu.FIRST + 13;

	/**
	 * Request codes passed to startActivityForResult; subclasses compare them in onActivityResult.
	 */
	public static final int REQUEST_ALL_ITEMS = 1;
	public static final int REQUEST_SETTINGS = 2;
	
	// return codes
	public static final int RESULT_QUIT = -100;
	
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog.
	 */
	protected static final int DIALOG_SETTINGS = 0;
	protected static final int DIALOG_CONFIRM_DELETE = 1;
	protected static final int DIALOG_GOPRO = 2;
	protected static final int DIALOG_ABOUT = 3;
	
	protected static final int DIALOG_CLEAR_LIST = 4;
	protected static final int DIALOG_DUPE = 5;
	protected static final int DIALOG_ACCEPT_ANALYTICS = 6;

	public static final int THEME_BLUE = 1;
	public static final int THEME_SLATE = 2;
	public static final int THEME_FOREST = 3;

	// Flurry analytics
	public static final String FLURRY_ID = "YOUR_FLURRY_API_KEY";

	// Properties
	public static final String PREF_THEME = "theme_id";
	public static final String PREF_ALLOW_ANALYTICS = "analytics";
	public static final String PREF_ANALYTICS_MESAGE_SHOWN = "analyticsMessageShown";
	
	// List types
	public static final int TYPE_WANTED = 2;
	public static final int TYPE_ITEMDB = 3;
	/**
	 * Holds one of the THEME_ constants once loadPrefs has run.
	 */
	protected int theme;
	protected boolean analytics = false;
	protected boolean analyticsMessageShown = false;

	protected SimpleShopperDataAdapter mDataAdapter;
	protected ListItemAdapter cbva;
	protected List<ListItem> mItems;
	protected SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before subclass setup, so theme and analytics are set by the time a subclass
		// applies its theme.
		loadPrefs();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (this.analytics) {
			FlurryAgent.onStartSession(this, FLURRY_ID);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		getDataAdapter().close();
		if (this.analytics) {
			FlurryAgent.onEndSession(this);
		}
	}

	/**
	 * Load preferences on start
	 */
	protected void loadPrefs() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The theme is stored as a string and parsed here; with no stored value it becomes "2",
		// THEME_SLATE, and a non-numeric stored string would throw NumberFormatException.
		theme = Integer.valueOf(prefs.getString(PREF_THEME, String.valueOf(THEME_SLATE)));
		analytics = prefs.getBoolean(PREF_ALLOW_ANALYTICS, false);
		analyticsMessageShown = prefs.getBoolean(PREF_ANALYTICS_MESAGE_SHOWN, false);
	}

	protected SimpleShopperDataAdapter getDataAdapter() {
		// The adapter is opened only when first created; later reopening is done by onResume and
		// by callers such as redrawList.
		if (mDataAdapter == null) {
			mDataAdapter = new SimpleShopperDataAdapter(this);
			mDataAdapter.open();
		}
		return mDataAdapter;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The third argument is the order: go-pro at 2, settings at 4, quit at 5.
		MenuItem gopro = menu.add(0, MENU_GOPRO, 2, R.string.menu_gopro);
		gopro.setIcon(R.drawable.green_up_big);

		MenuItem settings = menu.add(0, MENU_SETTINGS, 4, "Settings");
		settings.setIcon(android.R.drawable.ic_menu_manage);

		MenuItem quit = menu.add(0, MENU_QUIT, 5, R.string.menu_quit);
		quit.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_SETTINGS:
			Intent set = new Intent(this, Settings.class);
			startActivityForResult(set, REQUEST_SETTINGS);
			break;
		case MENU_ABOUT:
			showDialog(DIALOG_ABOUT);
			break;
		case MENU_GOPRO:
			showDialog(DIALOG_GOPRO);
			break;
		case MENU_QUIT:
			// quit with RESULT_QUIT so calling activities can respond
			setResult(RESULT_QUIT);
			finish();
			break;
		default:
			// Unknown ids return false so the platform's own menu handling still runs.
			result = false;
			break;
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		getDataAdapter().close();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getDataAdapter().open();
	}

	/**
	 * Convenience method to print toast to screen
	 * @param message text to show
	 * @param length duration which in this implementation is either Toast.LENGTH_SHORT or Toast.LENGTH_LONG
	 */
	protected void showToast(String message, int length){
		Toast toast = Toast.makeText(getApplicationContext(), message, length);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();
	}

	/**
	 * Defines the content for each of the different dialogs used.
	 * @param id dialog id
	 * @return the dialog, or null for an unknown id
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id by showDialog and then reused, so handlers read
		// state such as the checked items when they are clicked, not when the dialog is built.
		Dialog dialog;
		AlertDialog.Builder builder;
		switch (id) {
		case DIALOG_CONFIRM_DELETE:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.msg_delete_confirm).setCancelable(false).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						// Deletes the checked rows, then redrawList reloads the list from the
						// database; a failed delete is only logged and the list is not redrawn.
						getDataAdapter().deleteSelected(cbva.getCheckedItems());
						redrawList(false);
						Toast toast = Toast.makeText(getApplicationContext(), R.string.msg_deleted, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.show();
					} catch (SimpleShopperDataException exception) {
						Log.e(TAG, exception.getMessage());
					}

				}
			}).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			dialog = builder.create();
			break;
		case DIALOG_CLEAR_LIST:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.msg_clear_wanted).setCancelable(false).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {					
					try {
						getDataAdapter().clearWantedList();
						Toast toast = Toast.makeText(getApplicationContext(),
								R.string.msg_cleared, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.show();
						// The toast is shown before the redraw; a failure in clearWantedList skips
						// both and is only logged.
						redrawList(false);
					} catch(SimpleShopperDataException exception){
						Log.e(TAG, exception.getMessage());
					}
				}
			}).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			dialog = builder.create();
			break;
		case DIALOG_DUPE:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.msg_dupe).setCancelable(false).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Dismissing by id keeps the managed dialog available to be shown again on the
					// next duplicate.
					dismissDialog(DIALOG_DUPE);
				}
			});
			dialog = builder.create();
			break;
		case DIALOG_GOPRO:
			builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.green_up_big);
			builder.setTitle(R.string.title_gopro);
			builder.setMessage(R.string.msg_gopro);
			builder.setPositiveButton(R.string.btn_gopro, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent market = new Intent(Intent.ACTION_VIEW);
					market.setData(Uri.parse("market://search?q=pname:com.example.android.simpleshopperpro"));
					startActivity(market);
				}
			});
			dialog = builder.create();
			break;
		case DIALOG_ACCEPT_ANALYTICS:
			builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle("Data collection consent");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			StringBuilder message = new StringBuilder();
			message.append("Allow collection of anonymous usage data to help improve this app? No personally identifiable information is collected. Your shopping list items are not tracked, just general things like how often the app is opened, etc. Data will");
			message.append(" only be used by the developer to help improve this app.\n\nIt will never be shared with anyone else or used for any other purpose. It can be turned on or off at any time in the settings.");
			builder.setMessage(message.toString()).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// store consent and show confirm toast
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this);
					SharedPreferences.Editor editor = prefs.edit();
					// Stores both the consent and that the message was shown, so the question is
					// recorded as answered; commit writes synchronously before loadPrefs reads the
					// values back.
					editor.putBoolean(PREF_ANALYTICS_MESAGE_SHOWN, true);
					editor.putBoolean(PREF_ALLOW_ANALYTICS, true);
					editor.commit();
					dialog.dismiss();
					showToast("Anonymous data collection has been enabled. Thanks! You can disable this at any time in the settings.", Toast.LENGTH_LONG);
					loadPrefs();
					// start analytics
					if(analytics){
						// onStart has already run without a session, so one is started here as
						// soon as consent is given.
						FlurryAgent.onStartSession(BaseActivity.this, FLURRY_ID);
					}
				}
			}).setNegativeButton("Disable", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// store refusal and show cancel toast
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(PREF_ANALYTICS_MESAGE_SHOWN, true);
					editor.putBoolean(PREF_ALLOW_ANALYTICS, false);
					editor.commit();
					dialog.dismiss();
					// Refreshes the fields so later onStart and onStop calls skip Flurry.
					loadPrefs();
					showToast("Anonymous data collection has been disabled. You app will not send any data back to the developer. This can be enabled in the settings.", Toast.LENGTH_LONG);
				}
			});
			dialog = builder.create();
			break;
		case DIALOG_ABOUT:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.msg_about).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent market = new Intent(Intent.ACTION_VIEW);
					market.setData(Uri.parse("market://search?q=pub:\"Example Publisher\""));
					startActivity(market);
				}
			}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			dialog = builder.create();
			break;
		default:
			// Unknown ids return null, which the Activity treats as no dialog to show.
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Reloads mItems and pushes it to cbva; true must build and attach the adapter, as dialogs
	 * here call it with false and expect cbva to exist.
	 */
	protected abstract void redrawList(boolean setAdapter);
}
