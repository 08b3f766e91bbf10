package com.solrevan.android.SimpleShopper;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solrevan.android.item.ListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the launcher activity, ShowList, in Robolectric and prints what its screen shows. It is
 * the README's start command, not a test: it asserts nothing and the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		ShowList screen = Robolectric.buildActivity(ShowList.class).setup().visible().get();
		System.out.println("== " + ((TextView) screen.findViewById(R.id.title_wanted)).getText() + " ==");
		ListAdapter rows = ((ListView) screen.findViewById(R.id.wantedlist)).getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			System.out.println("[ ] " + ((ListItem) rows.getItem(i)).getName());
		}
		if (rows.getCount() == 0) {
			System.out.println(((TextView) screen.findViewById(R.id.text_message)).getText());
		}
		if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
			ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
			System.out.println("-- dialog: " + dialog.getTitle() + " --\n" + dialog.getMessage());
		}
	}
}
