package com.solrevan.android.SimpleShopper;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrevan.android.SimpleShopper.view.TouchListView;
import com.solrevan.android.item.ListItem;
import com.solrevan.android.item.ListItemAdapter;

/**
 * Class to show wanted items list.
 *
 */

public class ShowList extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "ShowList";

	private TouchListView mListView;
	private Button mAddButton;
	private Button mRemoveButton;
	private Button mClearWantedButton;
	private TextView mTextMessage;
	private TextView mTitle;
	private RelativeLayout mBar;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_list);
        
        mListView = (TouchListView) findViewById(R.id.wantedlist);
        mTextMessage = (TextView) findViewById(R.id.text_message);
        mTitle = (TextView) findViewById(R.id.title_wanted);
        mBar = (RelativeLayout)findViewById(R.id.button_bar);
        mAddButton = (Button) findViewById(R.id.add_item_button);
        mRemoveButton = (Button) findViewById(R.id.remove_items_button);
        mClearWantedButton = (Button) findViewById(R.id.clear_wanted_button);
        mAddButton.setOnClickListener(this);
        mRemoveButton.setOnClickListener(this);
        mClearWantedButton.setOnClickListener(this);
        mListView.setDropListener(onDrop);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
            {
        		// Item currently checked by user
        		ListItem item = mItems.get(position);
        		
        		Log.d(getClass().getName(), "Item clicked: " + item);

        		// Toggle it
       			item.setChecked(!item.getChecked());

        		// Update the one that was clicked
       			mItems.set(position, item);
       			
        		// Update the array for the UI
    			cbva.notifyDataSetChanged();
    			
    			// Disable buttons if no longer valid
        		enableDisableButtons();
            }
        });
        
        // Must follow the view lookups above and come before redrawList, which dims buttons on the
        // backgrounds set here.
        setTheme();

        // Show the analytics informational message if it has not been shown yet
        if (!analyticsMessageShown) 
        {
        	showDialog(DIALOG_ACCEPT_ANALYTICS);
        }
   
        // Display the list
		redrawList(true);
    }   
    	
	/**
	 * Clear is enabled whenever the wanted list has items, and Remove only when at least one item
	 * is checked. Disabled buttons are dimmed to alpha 155 of 255.
	 */
	private void enableDisableButtons()
	{
		// Check count of items in wanted list
		if (mItems != null && mItems.size() > 0)
		{
			mClearWantedButton.setEnabled(true);
			mClearWantedButton.getBackground().mutate().setAlpha(255);
		}
		else
		{
			mClearWantedButton.setEnabled(false);
			mClearWantedButton.getBackground().mutate().setAlpha(155);			
		}
		
		// Check count of items checked
		if (cbva.getCheckedItems().size() > 0)
		{
			mRemoveButton.setEnabled(true);
			mRemoveButton.getBackground().mutate().setAlpha(255);
		}
		else
		{
			mRemoveButton.setEnabled(false);
			mRemoveButton.getBackground().mutate().setAlpha(155);			
		}		
	}
  
    /**
     * Set the proper theme and background.
     */
    private void setTheme()
    {
		if (theme == THEME_SLATE)
		{
			// Only themes 1, 2 and 3 set backgrounds. Any other value leaves the views' current
			// backgrounds as they are.
			mTitle.setBackgroundResource(R.drawable.title_background_slate);
			mBar.setBackgroundResource(R.drawable.button_bar_slate);
			mAddButton.setBackgroundResource(R.drawable.button_slate);
			mRemoveButton.setBackgroundResource(R.drawable.button_slate);
			mClearWantedButton.setBackgroundResource(R.drawable.button_slate);		
		}
		else if (theme == THEME_FOREST)
		{
			mTitle.setBackgroundResource(R.drawable.title_background_forest);
			mBar.setBackgroundResource(R.drawable.button_bar_forest);
			mAddButton.setBackgroundResource(R.drawable.button_forest);
			mRemoveButton.setBackgroundResource(R.drawable.button_forest);		
			mClearWantedButton.setBackgroundResource(R.drawable.button_forest);
		}
		else if (theme == THEME_BLUE)
		{
			mTitle.setBackgroundResource(R.drawable.title_background_blue);
			mBar.setBackgroundResource(R.drawable.button_bar_blue);
			mAddButton.setBackgroundResource(R.drawable.button_blue);
			mRemoveButton.setBackgroundResource(R.drawable.button_blue);
			mClearWantedButton.setBackgroundResource(R.drawable.button_blue);
		}		
    }
    
	/**
	 * Rereads the wanted items from the database. Pass true only when cbva does not exist yet;
	 * false keeps the adapter and swaps its items.
	 */
	@Override
	protected void redrawList(boolean createAdapter)
	{
		// Open/get a connection to the database
		getDataAdapter().open();
		
		// Get the item list
		mItems = getDataAdapter().getAllToBuy();
		
		// Show the message only when the wanted list is empty
		if (mItems.size() == 0)
		{
			mTextMessage.setVisibility(View.VISIBLE);
			// Setting the height to 0 as well collapses the message, because INVISIBLE alone still
			// reserves its space.
			mTextMessage.setHeight(100);
		}
		else
		{
			mTextMessage.setVisibility(View.INVISIBLE);
			mTextMessage.setHeight(0);
		}

		// Set up the list adapter for the wanted list
		if (createAdapter)
		{
			cbva  = new ListItemAdapter(this,TYPE_WANTED);
			mListView.setAdapter(cbva);
		}
		cbva.setListItems(mItems);
		
		// Make sure UI reflects
		cbva.notifyDataSetChanged();
		
		// Disable buttons if no longer valid
		enableDisableButtons();
	}
	
    // Listener for button clicks
	public void onClick(View v)
	{
		switch(v.getId()) 
		{
		case R.id.add_item_button:
			Intent item = new Intent(this, AllItems.class);
			startActivityForResult(item,REQUEST_ALL_ITEMS);
			break;

		case R.id.remove_items_button:
			if (mItems.size() > 0 && cbva.getCheckedItems().size() > 0)
			{
				Log.i(TAG, "Removing from wanted list: " + cbva.getCheckedItems());

				// Move selected items back to all items list
				getDataAdapter().toggleWantedList(cbva.getCheckedItems(), 0);

	        	// Display message
	        	Toast removed = Toast.makeText(getApplicationContext(), R.string.msg_removed, Toast.LENGTH_SHORT);
	        	removed.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	        	removed.show();
	        	
				// Refresh list but keep mode
				redrawList(false);				
			}
			break;

		case R.id.clear_wanted_button:

			if (mItems.size() > 0)
			{
				// Ask to delete all items in the wanted list
				showDialog(DIALOG_CLEAR_LIST);
			}
			break;
		} 
	}
	
	/**
	 * Pass-through of results from AllItems activity. Whether it's the
	 * screen for add/remove, or the settings view, make sure to update.
	 */
    @Override
   	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// Both requests reload prefs and theme, but only the one from AllItems rereads the list.
    	if (requestCode == REQUEST_ALL_ITEMS)
    	{ 		
       	    // Keeps the soft keyboard hidden when coming back to this screen.
       	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
       	    
        	switch(resultCode)
        	{
        	// A quit is passed on to this screen's caller before finishing, so that screen gets the
        	// same quit code.
        	case RESULT_QUIT:
        		// Quit requested from the other screen
        		setResult(RESULT_QUIT);
        	 	finish();
        		break;
        	// OK and cancel are handled the same way, so the list is reread however AllItems was
        	// left.
        	case RESULT_OK:
        		loadPrefs();
        		// setBackgroundResource swaps the drawables, so the theme goes first and the
        		// dimming from enableDisableButtons in redrawList lands on the new backgrounds.
        		setTheme();
        		redrawList(false);
 	        	break;
        	case RESULT_CANCELED:

        		loadPrefs();
        		setTheme();
        		redrawList(false);
        		break;
        	}
    	}
    	else if (requestCode == REQUEST_SETTINGS)
    	{
    		loadPrefs();
    		setTheme();
    		enableDisableButtons();
    	}
    }
    
    /*** Options Menu ***/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	// The item ids here must match the cases in onOptionsItemSelected.
    	menu.add(0, MENU_SORT_ALPHA, 2, "Sort Alphabetically").setIcon(android.R.drawable.ic_menu_sort_alphabetically);
    	menu.add(0, MENU_GOPRO, 2, R.string.menu_gopro).setIcon(R.drawable.green_up_big);
    	menu.add(0, MENU_SETTINGS, 4, "Settings").setIcon(android.R.drawable.ic_menu_manage);
    	menu.add(0, MENU_QUIT, 5, R.string.menu_quit).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        return true;
    }

    /** Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {        
        case MENU_SORT_ALPHA:
        	// Sort alphabetically
        	cbva.sortAlpha();
			cbva.notifyDataSetChanged();
			// Save the order
			getDataAdapter().updateOrder(cbva.getListItems());
        	return true;      
        case MENU_GOPRO:
        	// Go pro
        	showDialog(DIALOG_GOPRO);
        	return true;        	
        case MENU_ABOUT:
        	// About
        	showDialog(DIALOG_ABOUT);
        	return true;        	
        case MENU_SETTINGS:
    		Intent settings = new Intent(this, Settings.class);
    		startActivityForResult(settings,REQUEST_SETTINGS);
    		return true;        	
        case MENU_QUIT:
        	// Quit
        	setResult(RESULT_QUIT);
        	finish();
        	return true;
        }
        return false;
    }
    
    private TouchListView.DropListener onDrop =
    	new TouchListView.DropListener() 
    {
        public void drop(int from, int to) 
        {
            // Reads the item before removing it, because the removal shifts later positions.
            ListItem item = (ListItem) cbva.getItem(from);
            
			// The index to is applied to the list after the item has been taken out.
			cbva.remove(from);
			cbva.add(item,to);
			cbva.notifyDataSetChanged();
			
			// Save the order
			getDataAdapter().updateOrder(cbva.getListItems());
        }
    };
}
