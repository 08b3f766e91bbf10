package com.solrevan.android.SimpleShopper.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.solrevan.android.SimpleShopper.R;
import com.solrevan.android.item.ListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter used for all interaction with the SimpleShopper database
 *
 */
public class SimpleShopperDataAdapter {
	/**
	 * Tag used by every log call in the adapter; the helper logs under its own tag.
	 */
	private final static String TAG = "SimpleShopperDataAdapter";

	/**
	 * The schema already includes ord, so a fresh install at version 2 never goes through
	 * onUpgrade.
	 */
	private static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS items"
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ " item VARCHAR(255),"
			+ " ord INTEGER,"
			+ " tobuy INTEGER);";

	/**
	 * Column order matters: the readers use index 0 for _id and index 1 for item.
	 */
	private static final String[] QUERY_SELECT_ALL = { "_id", "item", "ord",
			"tobuy" };

	private SimpleShopperDataHelper mDataHelper;

	private SQLiteDatabase mDatabase;

	public SimpleShopperDataAdapter(Context ctx) {
		mDataHelper = new SimpleShopperDataHelper(ctx);
	}

	/**
	 * Opens the database for reading/writing
	 */
	public void open() {
		// Must be called before any other method; the others throw or log while mDatabase is null.
		mDatabase = mDataHelper.getWritableDatabase();
	}

	/**
	 * Closes the database
	 */
	public void close() {
		// Calling close twice, or before open, does nothing.
		if (mDatabase != null) {
			if (mDatabase.isOpen()) {
				mDatabase.close();
			}
			mDatabase = null;
		}
	}

	/**
	 * Gets all items from the database that are marked to be bought.
	 * 
	 * @return the items to buy, ordered by their list order
	 */
	public List<ListItem> getAllToBuy() {
		// On any error the failure is only logged, and whatever rows were read so far are
		// returned.
		List<ListItem> items = new ArrayList<ListItem>();
		Cursor c = null;
		try {
			mDatabase.beginTransaction();
			if (mDatabase != null && mDatabase.isOpen()) {
				// Only rows with tobuy exactly 1 are listed. Rows with ord 0 or NULL sort ahead of
				// reordered rows, which start at 1.
				c = mDatabase.query("items", QUERY_SELECT_ALL, "tobuy = 1",
						null, null, null, "ord");
				Log.d(TAG, c.getCount() + " items in wanted list");
				if (c.getCount() > 0) {
					for (int i = 0; i < c.getCount(); i++) {
						c.moveToNext();
						// Items always start unchecked; the checked state is never stored.
						ListItem cur = new ListItem(c.getInt(0), c.getString(1),
								false);
						items.add(cur);
					}
				}
				mDatabase.setTransactionSuccessful();
			} else {
				throw new SimpleShopperDataException("Database is not open");
			}
		} catch (Exception e) {
			Log.e(TAG, "Error in getAllToBuy: " + e.getMessage());
		} finally {
			mDatabase.endTransaction();
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return items;
	}

	/**
	 * Gets all items in the database.
	 * 
	 * @return all items, ordered by name
	 */
	public List<ListItem> getAllItems() {
		// Errors are logged, not thrown; the caller gets a partial or empty list.
		List<ListItem> items = new ArrayList<ListItem>();
		Cursor c = null;
		try {
			if (mDatabase != null && mDatabase.isOpen()) {
				c = mDatabase.query("items", QUERY_SELECT_ALL, null, null,
						null, null, "item");
				Log.d(TAG, c.getCount() + " items in all items list");
				if (c.getCount() > 0) {
					for (int i = 0; i < c.getCount(); i++) {
						c.moveToNext();
						ListItem cur = new ListItem(c.getInt(0), c.getString(1),
								false);
						items.add(cur);
					}
				}
			} else {
				throw new SimpleShopperDataException("Database is not open");
			}
		} catch (Exception e) {
			Log.e(TAG, "Error in getAllItems: " + e.getMessage());
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return items;
	}

	/**
	 * Sets the new status to be bought given the List<ListItems>
	 * 
	 * @param selectedItems
	 * @param newStatus
	 */
	public void toggleWantedList(List<ListItem> selectedItems, int newStatus) {
		// All updates share one transaction. If any update throws, setTransactionSuccessful is
		// skipped and endTransaction rolls back every change.
		try {
			mDatabase.beginTransaction();
			for (ListItem item : selectedItems) {
				// Order 0 places toggled items ahead of reordered items, whose stored ord starts
				// at 1.
				item.setOrder(0);
				updateItem(item, newStatus);
				Log.i(TAG, "Updated: " + item);
			}
			mDatabase.setTransactionSuccessful();
		} catch (SimpleShopperDataException ex) {
			Log.e(TAG, ex.getMessage());
		} finally {
			mDatabase.endTransaction();
		}
	}

	/**
	 * Deletes the selected items.
	 * 
	 * @param selectedItems
	 * @throws SimpleShopperDataException
	 *             if the database is not open
	 */
	public void deleteSelected(List<ListItem> selectedItems)
			throws SimpleShopperDataException {
		// Rows are matched by id, so another row with the same name stays. No transaction wraps
		// the loop.
		for (ListItem item : selectedItems) {
			String[] whereArgs = { String.valueOf(item.getId()) };
			Log.i(TAG, "Deleting: " + item.getName());
			if (mDatabase != null && mDatabase.isOpen()) {
				mDatabase.delete("items", "_id = ?", whereArgs);
			} else {
				throw new SimpleShopperDataException("Database is not open");
			}
		}
	}

	/**
	 * Sets all items in the database to not be bought.
	 * 
	 * @return The number of rows cleared
	 * @throws SimpleShopperDataException
	 *             if the database is not open
	 */
	public int clearWantedList() throws SimpleShopperDataException {
		ContentValues values = new ContentValues(2);
		values.put("tobuy", 0);
		values.put("ord", 0);
		int rowsAffected = 0;
		if (mDatabase != null && mDatabase.isOpen()) {
			// A null where clause updates every row, so the count is all rows, not only those that
			// were wanted.
			rowsAffected = mDatabase.update("items", values, null, null);
		} else {
			throw new SimpleShopperDataException("Database is not open");
		}
		return rowsAffected;
	}

	/**
	 * Modifies the to buy status of a given item
	 * 
	 * @param item
	 * @param status
	 *            - Possible values are 0 - bought, 1 - to buy
	 * @return The number of rows updated
	 * @throws SimpleShopperDataException
	 *             if the database is not open
	 */
	public int updateItem(ListItem item, int status)
			throws SimpleShopperDataException {
		// ord is written from the item too, so set its order before calling.
		String[] whereArgs = { String.valueOf(item.getId()) };
		ContentValues values = new ContentValues(1);
		values.put("ord", item.getOrder());
		values.put("tobuy", status);
		int rowsAffected = 0;
		if (mDatabase != null && mDatabase.isOpen()) {
			rowsAffected = mDatabase.update("items", values, "_id = ?",
					whereArgs);
		} else {
			throw new SimpleShopperDataException("Database is not open");
		}
		return rowsAffected;
	}

	public void updateOrder(List<ListItem> items) {
		Log.d(this.getClass().getName(), "Updating order:" + items);
		// One ContentValues is reused; each put replaces the previous ord.
		ContentValues values = new ContentValues(1);
		try {
			mDatabase.beginTransaction();

			for (int i = 0; i < items.size(); i++) {
				ListItem item = items.get(i);
				item.setOrder(i);
				// Stored ord is one-based: index 0 is written as 1 and index 2 as 3, while the
				// item keeps 0 and 2.
				values.put("ord", item.getOrder() + 1);
				String[] whereArgs = { String.valueOf(item.getId()) };
				mDatabase.update("items", values, "_id = ?", whereArgs);
			}
			mDatabase.setTransactionSuccessful();
		} catch(Exception ex) {
			// Any failure skips setTransactionSuccessful, so none of the new order is kept.
			Log.e(TAG, ex.getMessage());
		} finally {
			mDatabase.endTransaction();
		}
	}

	/**
	 * Inserts a new item into the database
	 * 
	 * @param name
	 * @return Returns the row ID of the inserted item
	 * @throws SimpleShopperDataException
	 *             if the database is not open
	 */
	public long insertNewItem(String name) throws SimpleShopperDataException {
		Log.d(TAG, "Inserting: " + name);
		ContentValues values = new ContentValues(2);
		values.put("item", name);
		values.put("tobuy", 1);
		long returnId = 0;
		if (mDatabase != null && mDatabase.isOpen()) {
			// ord is left NULL for new rows. insert returns -1 if the row cannot be added.
			returnId = mDatabase.insert("items", "item", values);
		} else {
			throw new SimpleShopperDataException("Database is not open");
		}

		return returnId;
	}

	/**
	 * Database helper class
	 */
	static class SimpleShopperDataHelper extends SQLiteOpenHelper {
		private final static String TAG = "SimpleShopperDataHelper";
		private final static String DB_NAME = "items.db";
		/**
		 * Raising this needs a matching branch in onUpgrade; only 1 to 2 is handled.
		 */
		private final static int DB_VERSION = 2;

		private Context mContext;

		/**
		 * Constructor
		 * 
		 * @param context
		 *            : The Context used to open the database and read resources
		 */
		public SimpleShopperDataHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
			mContext = context;
			Log.d(TAG, "Instantiating");
		}

		/**
		 * Creates the database with 1 basic table. Populates the items with an
		 * initial list provided in the defaultItems resource array
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "Creating...");
			db.execSQL(SQL_CREATE_TABLE);
			initialPopulate(db);
		}

		/**
		 * Upgrades the version. Version 2 adds the ord column.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int prevVers, int newVers) {
			if (prevVers == 1 && newVers == 2) {
				db.execSQL("ALTER TABLE items ADD COLUMN ord INTEGER");
				// Existing rows would otherwise hold NULL in the new column.
				db.execSQL("UPDATE items SET ord=0");
			}
		}

		/**
		 * Initially populates the items table with the defaultItems resource
		 * array
		 * 
		 * @param db
		 */
		private void initialPopulate(SQLiteDatabase db) {

			String[] defaultItems = mContext.getResources().getStringArray(
					R.array.defaultItems);

			for (int i = 0; i < defaultItems.length; i++) {
				ContentValues values = new ContentValues(2);
				values.put("item", defaultItems[i]);
				// Default items start off the wanted list with ord NULL.
				values.put("tobuy", 0);
				db.insert("items", "item", values);
				Log.d(TAG, "Inserting: " + defaultItems[i]);
			}
		}
	}
}
