package com.prilaria.android.mcc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.mcc.database.MCCDBUserRequest;
import com.prilaria.android.mcc.database.dbAdapter;
import com.prilaria.android.mcc.model.MCCApplicationControlCenter;
import com.prilaria.android.mcc.model.MCCUser;
import com.prilaria.android.mcc.sync.MCCDBUserSyncWrapper;
import com.prilaria.android.mcc.ui.MCCInitialSyncProgressDialog;
import com.prilaria.android.mcc.ui.MCCJournalActivity;
import com.prilaria.android.host.StartApp;

import java.util.Calendar;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Shared steps of the journal, food and exercise tests: a fresh copy of the asset database, a
 * registered user made as registration makes it, and driving screens the way the app chains them.
 * Syncs go to the stand-in server; when it is not running they fail and are only notified.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final String EMAIL = "ann@example.com";

	/** A new install: BaseApplication keeps its first instance in a static, the adapter its database. */
	@Before
	public void newInstall() throws Exception {
		// The adapter keeps its open database across tests, so it is closed before newInstall
		// copies the asset database, or this test would read the previous test's data.
		dbAdapter.closeDBAdapter();
		StartApp.newInstall();
	}

	/** As MCCRegistrationActivity does after the wizard: new user, insert with its weight, reload. */
	protected MCCUser registerUser() {
		MCCApplicationControlCenter cc = (MCCApplicationControlCenter) BaseApplication.getInstance().getApplicationControlCenter();
		MCCUser user = (MCCUser) cc.getNewUser(EMAIL);
		user.setsUserId(4242);
		user.setGender('F');
		user.setHeight(65);
		user.setStartingWeight(160);
		user.setCurrentWeight(160);
		user.setGoalWeight(140);
		user.setCalorieTarget(1800);
		// Deleting by email first keeps a single user with this email if registration runs twice
		// in one install.
		MCCDBUserRequest.deleteUserByEmail(dbAdapter.getDBAdapter(), EMAIL);
		MCCDBUserSyncWrapper.insertUser(user, true);
		// Reloading returns the user as stored, and that object, not the one built above, becomes
		// the current user.
		user = MCCDBUserRequest.getUserByEmail(dbAdapter.getDBAdapter(), EMAIL);
		cc.setUser(user);
		return user;
	}

	/** Opens the journal; a new user's first visit runs the initial sync, which fails offline. */
	protected Activity openJournal() {
		Activity journal = start(MCCJournalActivity.class, new Intent());
		Activity sync = next(journal, MCCInitialSyncProgressDialog.class);
		waitUntil(sync::isFinishing);
		returnResult(journal, sync);
		return journal;
	}

	/**
	 * Keyed by identity, so each started activity maps to its own controller whatever its equals
	 * does.
	 */
	private final Map<Activity, ActivityController<?>> controllers = new IdentityHashMap<Activity, ActivityController<?>>();

	protected <T extends Activity> T start(Class<T> c, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** Starts the next activity of class c that the app started, with the app's intent. */
	protected <T extends Activity> T next(Activity parent, Class<T> c) {
		Intent intent;
		// Intents the app started for other classes are skipped. When the queue runs dry, fail
		// throws, so a null intent is never dereferenced.
		do {
			intent = shadowOf(parent).getNextStartedActivity();
			if (intent == null)
				fail("expected " + c.getSimpleName() + " to be started");
		} while (!c.getName().equals(intent.getComponent().getClassName()));
		// The parent is paused as the system would pause it when the child comes to the front.
		controllers.get(parent).pause();
		return start(c, intent);
	}

	/** Hands a finished child's result back to its parent, as the system does; returns the result code. */
	protected int returnResult(Activity parent, Activity child) {
		int result = shadowOf(child).getResultCode();
		// The child's own starting intent is handed back, so the parent gets the request it made.
		shadowOf(parent).receiveResult(child.getIntent(), result, shadowOf(child).getResultIntent());
		back(parent);
		return result;
	}

	/** The parent comes back to the front. */
	protected void back(Activity parent) {
		controllers.get(parent).resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			// Idling each round delivers results posted to the main thread by background work. The
			// 20 ms sleep gives that work time to run, and 5 s is the limit.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// BooleanSupplier callers cannot take a checked exception, so the interrupt is
				// rethrown unchecked.
				throw new RuntimeException(e);
			}
		}
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The list row at position, made by the screen's adapter (so its layout is filled in). */
	protected static View row(Activity a, int position) {
		ListView list = (ListView) a.findViewById(android.R.id.list);
		// A null convertView makes the adapter build a new view on each call, so a returned row is
		// not the one on screen.
		return list.getAdapter().getView(position, null, list);
	}

	protected static int rowCount(Activity a) {
		ListAdapter adapter = ((ListView) a.findViewById(android.R.id.list)).getAdapter();
		// Before the screen sets its adapter, the list counts as empty.
		return adapter == null ? 0 : adapter.getCount();
	}

	protected static void tapRow(Activity a, int position) {
		ListView list = (ListView) a.findViewById(android.R.id.list);
		list.performItemClick(row(a, position), position, list.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A long press's context menu: the list builds the menu, then its "Delete" item is chosen. */
	protected static void longPressDelete(Activity a, int position) {
		ListView list = (ListView) a.findViewById(android.R.id.list);
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row(a, position), position,
				list.getAdapter().getItemId(position));
		// The activity reads the position from the item's menu info, so the item carries the same
		// info a long press on the row would build.
		a.onContextItemSelected(new RoboMenuItem(1) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Text of a row: an entry's title or a section header's title. */
	protected static String rowTitle(View row) {
		View t = row.findViewById(android.R.id.title);
		if (t == null)
			t = row.findViewById(R.id.list_header_title);
		// Null when the row has neither title, and findRow then passes over that row.
		return (t == null) ? null : ((TextView) t).getText().toString();
	}

	protected static int findRow(Activity a, String title) {
		for (int i = 0; i < rowCount(a); i++)
			if (title.equals(rowTitle(row(a, i))))
				return i;
		fail("no row " + title);
		// Never reached, because fail throws.
		return -1;
	}

	/** The serving size dialog: whole servings, OK. */
	protected static void setServings(Activity a, int whole) {
		click(a, R.id.mccServingSizeButton);
		Dialog d = dialog();
		((Spinner) d.findViewById(R.id.mcc_pickunits)).setSelection(whole);
		d.findViewById(R.id.mcc_okButton).performClick();
	}

	/** The meal dialog: tap the meal, OK. */
	protected static void chooseMeal(Activity a, String meal) {
		click(a, R.id.mccMealTimeButton);
		AlertDialog d = (AlertDialog) dialog();
		ListView list = d.getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (meal.equals(list.getItemAtPosition(i)))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The date dialog: pick the day, OK. */
	protected static void chooseDate(Activity a, Calendar day) {
		click(a, R.id.mccSelectDateButton);
		DatePickerDialog d = (DatePickerDialog) dialog();
		// Calendar.MONTH is zero-based, as updateDate expects, so it is passed unchanged.
		d.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The duration dialog: hours and minutes, Save. */
	protected static void setDuration(Activity a, int hours, int minutes) {
		click(a, R.id.mccDurationButton);
		Dialog d = dialog();
		((Spinner) d.findViewById(R.id.mcc_hours)).setSelection(hours);
		((Spinner) d.findViewById(R.id.mcc_minutes)).setSelection(minutes);
		d.findViewById(R.id.mcc_saveButton).performClick();
	}

	protected static Calendar day(int offset) {
		// The current time of day is kept, and only the date moves by offset days.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		return c;
	}
}
