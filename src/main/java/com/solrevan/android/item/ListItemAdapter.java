/*
 * Keeps an in-memory list of ListItem objects and turns each one into a row view for a list
 * widget. Checked state is stored on the items themselves: setChecked, selectAll and deselectAll
 * change it, and getView and getCheckedItems read it back. Only selectAll and deselectAll notify
 * the widget; addItem, add, remove and setListItems leave that to the caller.
 */
package com.solrevan.android.item;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrevan.android.SimpleShopper.BaseActivity;
import com.solrevan.android.SimpleShopper.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter used for ListItems. Most of the work that has to do with the
 * items displayed in the ListViews are contained here.  
 * 
 */
public class ListItemAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;

	/*
	 * Type of the list; TYPE_WANTED shows the drag icon and strikes through
	 * checked items
	 */
	private int type;
	private List<ListItem> mItems = new ArrayList<ListItem>();

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param t : type of the list
	 */
	public ListItemAdapter(Context context, int t) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		type = t;
	}

	public void addItem(ListItem it) {
		mItems.add(it);
	}

	public void setListItems(List<ListItem> lit) {
		// The given list is kept by reference, not copied, so later changes made through either
		// holder are seen by both.
		mItems = lit;
	}

	public void remove(int location) {
		mItems.remove(location);
	}

	public void add(ListItem it, int location) {
		mItems.add(location, it);
	}

	public List<ListItem> getListItems() {
		return mItems;
	}

	public void sortAlpha() {
		// Order comes from ListItem's compareTo, which getPosition also uses for matching.
		Collections.sort(mItems);
	}

	public List<ListItem> getCheckedItems() {
		List<ListItem> checkedItems = new ArrayList<ListItem>();
		for (ListItem item : mItems) {
			if (item.getChecked()) {
				checkedItems.add(item);
			}
		}
		return checkedItems;
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public int getPosition(ListItem item) {
		int position = -1;
		int count = getCount();

		for (int i = 0; i < count; i++) {
			// Returns the first index whose item compares equal, or -1 when none does.
			if (item.compareTo((ListItem) getItem(i)) == 0) {
				position = i;
				break;
			}
		}
		return position;
	}

	public void setChecked(boolean check, int position) {
		mItems.get(position).setChecked(check);
	}

	public void selectAll() {
		for (ListItem item : mItems) {
			item.setChecked(true);
		}
		notifyDataSetInvalidated();
	}

	public void deselectAll() {
		for (ListItem item : mItems) {
			item.setChecked(false);
		}
		notifyDataSetInvalidated();
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	/*
	 * Position is used for ID
	 */
	public long getItemId(int position) {
		// Since the id is the index, an item's id changes whenever items before it are added,
		// removed or moved.
		return position;
	}

	/*
	 * Get the View for each ListItem
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItem item = mItems.get(position);
		View v = convertView;

		// A recycled row arrives as convertView; a new row is inflated only when there is none.
		if (v == null) {
			v = mInflater.inflate(R.layout.item, null);
		}
		
		CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkbox);
		TextView text = (TextView) v.findViewById(R.id.item_name);
		ImageView dragIcon = (ImageView) v.findViewById(R.id.drag_icon);

		text.setText(item.getName());
		checkBox.setChecked(item.getChecked());
		
		// Settings specific to the wanted list
		if (type == BaseActivity.TYPE_WANTED) {
			dragIcon.setVisibility(View.VISIBLE);
			// Both branches are needed: a recycled row may still carry the strike-through flag
			// from the item it showed before, so the flag is cleared for unchecked items.
			if (item.getChecked()) {
				text.setPaintFlags(text.getPaintFlags()
						| Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
				text.setPaintFlags(text.getPaintFlags()
						& (~Paint.STRIKE_THRU_TEXT_FLAG));
			}
		}
		return v;
	}
}
