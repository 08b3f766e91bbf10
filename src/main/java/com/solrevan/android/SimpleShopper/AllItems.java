/*
 * Shows every item stored in the database as a checkable list and lets the user filter it by
 * typing a name prefix, add the typed name as a new item, delete checked items after a
 * confirmation dialog, or send checked items to the wanted list. The inherited mItems list and
 * cbva adapter are kept in step: redrawList, the text watcher and the row click handler each
 * replace or change mItems and then hand it to the adapter and notify it. The delete and
 * add-selected buttons are enabled only while at least one row is checked. Adding a new item or
 * adding checked items ends the activity with RESULT_OK.
 */
package com.solrevan.android.SimpleShopper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrevan.android.SimpleShopper.db.SimpleShopperDataException;
import com.solrevan.android.item.ListItem;
import com.solrevan.android.item.ListItemAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * All items activity, lists contents of item database so user can search, add,
 * and delete items.
 * 
 */
public class AllItems extends BaseActivity implements View.OnClickListener,
		TextWatcher, View.OnFocusChangeListener {

	private static final String TAG = "AllItems";
	private EditText mAddItemText;
	private ListView mListView;
	private Button mAddButton;
	private Button mDeleteButton;
	private Button mAddSelectedButton;
	private TextView mTitle;
	private RelativeLayout mBar;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.all_items);

		mAddItemText = (EditText) this.findViewById(R.id.add_item_text);
		mListView = (ListView) this.findViewById(R.id.list);
		mTitle = (TextView) this.findViewById(R.id.title_all_items);
		mBar = (RelativeLayout) this.findViewById(R.id.button_bar);
		mAddButton = (Button) this.findViewById(R.id.add_item_button);
		mDeleteButton = (Button) this.findViewById(R.id.delete_items_button);
		mAddSelectedButton = (Button) this.findViewById(R.id.add_selected_button);
		mAddButton.setOnClickListener(this);
		mAddSelectedButton.setOnClickListener(this);
		mDeleteButton.setOnClickListener(this);

		// load the default text format; onFocusChange compares against the same literal
		mAddItemText.setText("add or filter");
		mAddItemText.setTextColor(Color.LTGRAY);
		mAddItemText.addTextChangedListener(this);
		mAddItemText.setOnFocusChangeListener(this);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// The position indexes the current mItems, which is the same list last given to
				// the adapter, so it matches the visible row even while a filter is active.
				ListItem item = mItems.get(pos);
				Log.d(getClass().getName(), "Item clicked: " + item);
				// toggle item checked status
				item.setChecked(!item.getChecked());
				// update the array list to reflect checkbox changes
				mItems.set(pos, item);
				// Redraws the row so its checkbox shows the toggled state; the button state is
				// then recomputed from the adapter's checked items.
				cbva.notifyDataSetChanged();
				enableDisableButtons();
			}
		});

		// Runs before redrawList, which creates cbva and then calls enableDisableButtons to set
		// the dimmed or opaque alpha on the newly themed button backgrounds.
		setTheme();

		this.redrawList(true);
	}

	private void enableDisableButtons() {
		// enable delete button if stuff is selected
		if(cbva.getCheckedItems().size() > 0){
			mDeleteButton.setEnabled(true);
			mAddSelectedButton.setEnabled(true);
			// mutate() gives this button its own drawable state, so changing the alpha does not
			// also change other views that share the same background resource; 255 is fully opaque
			// and 155 shows the buttons dimmed.
			mDeleteButton.getBackground().mutate().setAlpha(255);
			mAddSelectedButton.getBackground().mutate().setAlpha(255);
		} else {
			mDeleteButton.setEnabled(false);
			mAddSelectedButton.setEnabled(false);
			mDeleteButton.getBackground().mutate().setAlpha(155);	
			mAddSelectedButton.getBackground().mutate().setAlpha(155);	
		}		
	}

	private void setTheme() {
		// theme comes from loadPrefs; a value matching none of the three constants leaves the
		// layout's own backgrounds in place.
		if(theme == THEME_SLATE){
			mTitle.setBackgroundResource(R.drawable.title_background_slate);
			mBar.setBackgroundResource(R.drawable.button_bar_slate);
			mAddButton.setBackgroundResource(R.drawable.button_slate);
			mDeleteButton.setBackgroundResource(R.drawable.button_slate);
			mAddSelectedButton.setBackgroundResource(R.drawable.button_slate);
		} else if (theme == THEME_FOREST){
			mTitle.setBackgroundResource(R.drawable.title_background_forest);
			mBar.setBackgroundResource(R.drawable.button_bar_forest);
			mAddButton.setBackgroundResource(R.drawable.button_forest);
			mDeleteButton.setBackgroundResource(R.drawable.button_forest);
			mAddSelectedButton.setBackgroundResource(R.drawable.button_forest);
		} else if(theme == THEME_BLUE){
			mTitle.setBackgroundResource(R.drawable.title_background_blue);
			mBar.setBackgroundResource(R.drawable.button_bar_blue);
			mAddButton.setBackgroundResource(R.drawable.button_blue);
			mDeleteButton.setBackgroundResource(R.drawable.button_blue);
			mAddSelectedButton.setBackgroundResource(R.drawable.button_blue);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Non-empty text narrows the list to prefix matches; clearing the text, including the
		// clear done by onFocusChange and after an add, reloads every item from the database.
		if (s != null && s.length() > 0) {
			mItems = getMatchingItems(s);
			cbva.setListItems(mItems);
			cbva.notifyDataSetChanged();
		} else {
			mItems = getDataAdapter().getAllItems();
			cbva.setListItems(mItems);
			cbva.notifyDataSetChanged();
		}
	}

	/**
	 * Returns all items whose name starts with the passed CharSequence, ignoring case
	 * @param s prefix to match
	 * @return matching items, empty if none
	 */
	private List<ListItem> getMatchingItems(CharSequence s) {
		List<ListItem> items = new ArrayList<ListItem>();
		// filter the full item list so removing characters widens the results again
		List<ListItem> allItems = getDataAdapter().getAllItems();
		if (allItems != null) {
			Iterator<ListItem> i = allItems.iterator();
			while (i.hasNext()) {
				ListItem item = i.next();
				if (item.getName().toLowerCase()
						.startsWith(s.toString().toLowerCase())) {
					items.add(item);
				}
			}
			return items;
		} else {
			return items;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// hasFocus is not checked, so this runs on both gaining and losing focus, but the text is
		// cleared only while it still equals the hint.
		switch (v.getId()) {
		case R.id.add_item_text:
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mAddItemText, InputMethodManager.SHOW_FORCED);
			if (mAddItemText.getText().toString().equals("add or filter")) {
				mAddItemText.setText("");
				mAddItemText.setTextColor(Color.BLACK);
			}
		}
	}

	/**
	 * Get all items from database and notify adapter listener to redisplay list
	 */
	@Override
	protected void redrawList(boolean setAdapter) {
		// Reopens the database before reading, since onPause and onStop close it; the result
		// always holds every item, so any typed filter is no longer applied to the list.
		this.getDataAdapter().open();
		mItems = this.getDataAdapter().getAllItems();
		// Only the first call from onCreate builds the adapter; later calls pass false and reuse
		// it.
		if (setAdapter) {
			cbva = new ListItemAdapter(this, TYPE_ITEMDB);
			mListView.setAdapter(cbva);
		}
		cbva.setListItems(mItems);
		cbva.notifyDataSetChanged();
		enableDisableButtons();
	}

	/**
	 * Check for duplicate items prior to inserting to the database.
	 * @param name Name of item to add
	 * @return True if duplicate found in list
	 */
	private boolean checkDupe(String name) {
		// Compares exact, case-sensitive names against mItems, the list currently shown. While the
		// text is "Milk", mItems holds every name starting with "milk" in any case, so an existing
		// "Milk" is in it and is found.
		Iterator<ListItem> i = mItems.iterator();
		while (i.hasNext()) {
			ListItem item = i.next();
			if (item.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_item_button:
			// Check for duplicates
			if (!mAddItemText.getText().toString().equals("")) {
				if (!checkDupe(mAddItemText.getText().toString())) {
					try {
						Log.i(TAG, "Adding new item - "
								+ mAddItemText.getText());
						long size = this.getDataAdapter().insertNewItem(
								mAddItemText.getText().toString());
						Log.i(TAG, "List size " + size);
						this.redrawList(false);
						mAddItemText.setText("");

						Toast toast = Toast.makeText(getApplicationContext(),
								R.string.msg_added, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 30);
						toast.show();
						// finish activity
						setResult(RESULT_OK);
						// The activity ends right after a successful insert; if the insert throws,
						// the error is only logged and the screen stays open.
						finish();
					} catch (SimpleShopperDataException exception) {
						Log.e(TAG, exception.getMessage());
					}
				} else {
					showDialog(DIALOG_DUPE);
				}
			}
			break;
		case R.id.delete_items_button:
			if (cbva.getCheckedItems().size() > 0) {
				Log.i(TAG, "Deleting from DB: " + cbva.getCheckedItems());
				// Deletion itself happens in the dialog's yes handler in BaseActivity, which reads
				// the checked items at the moment it is clicked.
				showDialog(DIALOG_CONFIRM_DELETE);
			}
			break;
		case R.id.add_selected_button:
			// add checked items to wanted list
			Log.i(TAG, "Adding to wanted list: " + cbva.getCheckedItems());
			this.getDataAdapter().toggleWantedList(cbva.getCheckedItems(), 1);
			// finish activity
			setResult(RESULT_OK);
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the settings request is handled: preferences are reloaded and the theme reapplied,
		// and because new backgrounds replace the old drawables the button alpha is set again
		// afterwards.
		if (requestCode == REQUEST_SETTINGS) {
			loadPrefs();
			setTheme();
			enableDisableButtons();
		}
	}
}
