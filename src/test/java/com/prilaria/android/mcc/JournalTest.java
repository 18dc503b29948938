/*
 * Exercises the journal screen, entry details, meal-time defaults, serving text, the notification
 * dispatch and database setup against the local database alone. Each journal test registers a
 * user, seeds entries straight through the sync wrappers, then opens the journal activity and
 * waits until its title and consumed total match the expected day. The screen helpers openJournal,
 * row, findRow, tapRow and waitUntil come from the base class. waitForTotals polls title and total
 * together, so a check never reads the previous day's numbers.
 */
package com.prilaria.android.mcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.prilaria.android.mcc.database.MCCDBExerciseRequest;
import com.prilaria.android.mcc.database.MCCDBFoodRequest;
import com.prilaria.android.mcc.database.MCCDBMealTypesRequest;
import com.prilaria.android.mcc.database.dbAdapter;
import com.prilaria.android.mcc.database.journal.MCCDBJournalRequest;
import com.prilaria.android.mcc.model.MCCExerciseJournalEntry;
import com.prilaria.android.mcc.model.MCCJournal;
import com.prilaria.android.mcc.model.MCCJournalEntry;
import com.prilaria.android.mcc.model.MCCUser;
import com.prilaria.android.mcc.sync.MCCDBJournalSyncWrapper;
import com.prilaria.android.mcc.sync.MCCDBUserSyncWrapper;
import com.prilaria.android.mcc.ui.MCCBaseActivity;
import com.prilaria.android.mcc.ui.MCCMealTimeDialog;
import com.prilaria.android.mcc.ui.MCCServingDetails;
import com.prilaria.android.mcc.ui.MCCTestModule;
import com.prilaria.android.mcc.util.DateUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class JournalTest extends AppTestBase {

	/**
	 * Adds one full serving of a stored food to the given day's journal, taking calories and
	 * servings from the food's own record, so the consumed total grows by that food's listed
	 * calories (the banana adds 105).
	 */
	private static void addFood(MCCUser user, Calendar day, int foodId, int mealTypeId) {
		MCCJournal journal = MCCDBJournalSyncWrapper.getJournal(user, day.getTime(), false);
		MCCJournalEntry entry = new MCCJournalEntry();
		entry.setFoodHistory(MCCDBFoodRequest.getFoodBymFoodHistoryId(dbAdapter.getDBAdapter(), foodId));
		entry.setMealType(MCCDBMealTypesRequest.getMealTypeById(dbAdapter.getDBAdapter(), mealTypeId));
		entry.setCalories(entry.getFoodHistory().getCalories());
		entry.setServings(entry.getFoodHistory().getServingSize());
		MCCDBJournalSyncWrapper.addJournalEntry(entry, journal);
	}

	/**
	 * The title the journal screen shows for a day, built with the same date helper, so the test
	 * need not hard-code a weekday.
	 */
	private static String title(Calendar day) {
		return DateUtil.dateToDayOfWeekString(day.getTime(), true);
	}

	/**
	 * Title and total are checked together, because matching the total alone could pass on a
	 * different day with the same sum, such as two empty days.
	 */
	private static void waitForTotals(Activity journal, String title, String consumed) {
		waitUntil(() -> text(journal, R.id.mccTitleText).equals(title) && text(journal, R.id.mccConsumedValue).equals(consumed));
	}

	/** Job 1: today's totals against the target; previous and next day, not past tomorrow. */
	@Test
	public void journalByDay() {
		MCCUser user = registerUser();
		addFood(user, day(0), 6, 1);	// Banana, 105, breakfast
		MCCExerciseJournalEntry walk = new MCCExerciseJournalEntry();
		walk.setExercise(MCCDBExerciseRequest.getExerciseBymExerciseId(dbAdapter.getDBAdapter(), 4));	// Walking, 3.3 METS
		walk.setDuration(60);
		walk.setCurrentWeight(160);
		// The walk goes into the journal for the current date, so both the walk and the banana
		// show on the first page.
		MCCDBJournalSyncWrapper.addExerciseJournalEntry(walk, MCCDBJournalSyncWrapper.getJournal(user, new java.util.Date(), false));

		Activity journal = openJournal();	// offline: the initial sync fails, the local journal shows
		waitForTotals(journal, title(day(0)), "105");
		// 160 lbs = 72.6 kg x 3.3 METS x 1 h = 239 burned; 1800 - 105 + 239 left
		assertEquals("-239", text(journal, R.id.mccBurnedValue));
		// The balance is shown with a grouping separator: 1800 - 105 + 239 = 1934 appears as
		// 1,934.
		assertEquals("1,934", text(journal, R.id.mccBalanceValue));
		// Rows come in sections, exercise first: a header with the section total, then its
		// entries, then the breakfast header and the banana.
		assertEquals("Exercise: -239", rowTitle(row(journal, 0)));
		assertEquals("Walking, 3.0 mph", rowTitle(row(journal, 1)));
		assertEquals("1 Hour", text(row(journal, 1), R.id.mcc_unit_amount));
		assertEquals("Breakfast: 105", rowTitle(row(journal, 2)));
		assertEquals("Banana", rowTitle(row(journal, 3)));

		click(journal, R.id.mccPreviousButton);
		// Yesterday has no entries, so consumed is 0 and the balance is the full target.
		waitForTotals(journal, title(day(-1)), "0");
		assertEquals("1,800", text(journal, R.id.mccBalanceValue));
		click(journal, R.id.mccNextButton);
		waitForTotals(journal, title(day(0)), "105");
		click(journal, R.id.mccNextButton);
		waitForTotals(journal, title(day(1)), "0");
		// Tomorrow is the last reachable day, so a further Next leaves title and totals unchanged.
		click(journal, R.id.mccNextButton);	// not past tomorrow
		waitForTotals(journal, title(day(1)), "0");
	}

	private static String text(View v, int id) {
		return ((android.widget.TextView) v.findViewById(id)).getText().toString();
	}

	/** Job 5: edit servings and meal, move to another day, delete by long press and from the details. */
	@Test
	public void editMoveAndDeleteFoodEntries() {
		MCCUser user = registerUser();
		addFood(user, day(0), 6, 1);	// Banana 105, breakfast
		addFood(user, day(0), 1, 5);	// Apple 95, snack
		Activity journal = openJournal();
		// Two foods on one day: 105 + 95 = 200 consumed.
		waitForTotals(journal, title(day(0)), "200");

		// Tapping a logged entry opens its serving details, where Delete is visible.
		tapRow(journal, findRow(journal, "Banana"));
		MCCServingDetails details = next(journal, MCCServingDetails.class);
		assertEquals(View.VISIBLE, details.findViewById(R.id.mccDeleteButton).getVisibility());
		// Two servings of the 105-calorie banana show 210, and choosing Lunch moves it under a new
		// meal header.
		setServings(details, 2);
		chooseMeal(details, "Lunch");
		assertEquals("210", text(details, R.id.mccCalories));
		click(details, R.id.mccDoneButton);
		assertEquals(Activity.RESULT_OK, returnResult(journal, details));
		// The new total is 210 + 95 = 305.
		waitForTotals(journal, title(day(0)), "305");
		// The row just above the banana is its meal header, now Lunch with the doubled calories.
		assertEquals("Lunch: 210", rowTitle(row(journal, findRow(journal, "Banana") - 1)));

		tapRow(journal, findRow(journal, "Apple, raw, with skin"));
		details = next(journal, MCCServingDetails.class);
		// Moving the apple to yesterday leaves 210 on today's page and 95 on yesterday's.
		chooseDate(details, day(-1));
		click(details, R.id.mccDoneButton);
		assertTrue(returnResult(journal, details) >= 1);	// the new journal's id: the journal goes to that day
		waitForTotals(journal, title(day(-1)), "95");

		// A long press deletes without going through the details screen, and yesterday drops back
		// to 0.
		longPressDelete(journal, findRow(journal, "Apple, raw, with skin"));
		waitForTotals(journal, title(day(-1)), "0");

		click(journal, R.id.mccNextButton);
		waitForTotals(journal, title(day(0)), "210");
		tapRow(journal, findRow(journal, "Banana"));
		details = next(journal, MCCServingDetails.class);
		click(details, R.id.mccDeleteButton);
		assertEquals(Activity.RESULT_OK, returnResult(journal, details));
		waitForTotals(journal, title(day(0)), "0");
		// Deleting the last entry leaves no rows at all, meal headers included.
		assertEquals(0, rowCount(journal));
	}

	/** Job 7: the test module's buttons. */
	@Test
	public void testModule() {
		Activity test = start(MCCTestModule.class, new Intent());
		// Before any user exists, the fourth button only reports that there is none; after
		// registration it shows the user's email.
		click(test, R.id.test4);
		assertEquals("No current user", ShadowToast.getTextOfLatestToast());
		MCCUser user = registerUser();
		click(test, R.id.test1);
		assertEquals("Journal Created!", ShadowToast.getTextOfLatestToast());
		// The first button's journal is checked in the database, not only through its toast.
		assertNotNull(MCCDBJournalRequest.getJournalForDate(dbAdapter.getDBAdapter(), user, new java.util.Date(), false));
		click(test, R.id.test2);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Created RANDOMFOOD"));
		// Exactly one custom food exists afterwards, counted with a limit of 10.
		assertEquals(1, MCCDBFoodRequest.getCustomFoodsForUser(dbAdapter.getDBAdapter(), user, 10).getCount());
		click(test, R.id.test3);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("/sdcard/MCCDB.exported"));
		click(test, R.id.test4);
		assertEquals(EMAIL, ShadowToast.getTextOfLatestToast());
	}

	/** The meal a new entry defaults to, from the hour; optional meals only if the user chose them. */
	@Test
	public void mealFromTimeOfDay() {
		MCCUser user = registerUser();
		int[] hours = { 6, 9, 11, 14, 16, 19, 21, 0 };
		// Without optional meals each hour maps to a basic meal: 6 and 9 give 1, 11 and 14 give 3,
		// 16 and midnight give 5, 19 and 21 give 6.
		assertEquals(Arrays.asList(1, 1, 3, 3, 5, 6, 6, 5), mealsAt(hours));
		// Giving the user every meal type turns on the optional ones, so the eight hours now map
		// to eight different meals.
		MCCDBUserSyncWrapper.setMealTypes(new ArrayList<>(MCCDBMealTypesRequest.getMealTypes(dbAdapter.getDBAdapter())), user);
		assertEquals(Arrays.asList(2, 7, 4, 8, 5, 6, 9, 10), mealsAt(hours));
	}

	/**
	 * Sets only the hour on today's calendar, so minutes and seconds stay at the current time, and
	 * collects the meal id the dialog picks, in input order.
	 */
	private static List<Integer> mealsAt(int[] hours) {
		List<Integer> meals = new ArrayList<Integer>();
		for (int h : hours) {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, h);
			meals.add(MCCMealTimeDialog.getMealTypeFromTime(c).getmMealTypeId());
		}
		return meals;
	}

	/** Serving sizes: listed fractions by name, others as a decimal number. */
	@Test
	public void servingSizeText() {
		// 2.5 becomes a whole part plus a listed fraction, 0.25 has no whole part and keeps the
		// leading space, 1.3 has no listed fraction and prints as a decimal, and 3 prints bare.
		assertEquals("2 1/2", MCCBaseActivity.floatToFractionString(RuntimeEnvironment.getApplication(), 2.5f));
		assertEquals(" 1/4", MCCBaseActivity.floatToFractionString(RuntimeEnvironment.getApplication(), 0.25f));
		assertEquals("1.3", MCCBaseActivity.floatToFractionString(RuntimeEnvironment.getApplication(), 1.3f));
		assertEquals("3", MCCBaseActivity.floatToFractionString(RuntimeEnvironment.getApplication(), 3f));
	}

	/** A handler may unregister itself while an event is dispatched; the others still get it. */
	@Test
	public void handlerUnregistersDuringEvent() {
		final List<String> calls = new ArrayList<String>();
		final MCCNotificationDispatch dispatch = MCCNotificationDispatch.getInstance();
		final MCCNotificationDispatch.MCCNotificationType type = MCCNotificationDispatch.MCCNotificationType.MCCNotificationTypeUser;
		class Handler implements MCCNotificationDispatch.MCCNotificationDispatchHandler {
			final String name;
			Handler(String name) { this.name = name; }
			public void handleNotification(MCCNotificationDispatch.MCCNotificationType t) {
				calls.add(name);
				// Removing itself from inside the callback changes the handler list while the
				// dispatch walks it; b still being called shows that a's removal skips nobody.
				dispatch.unRegister(this, t);
			}
			public void handleNotificationFailure(MCCNotificationDispatch.MCCNotificationType t) {
				calls.add(name + " failed");
			}
		}
		dispatch.register(new Handler("a"), type);
		dispatch.register(new Handler("b"), type);
		dispatch.fireEvent(type);
		// The second event and the failure find no handlers left, so calls stays at a then b, in
		// registration order.
		dispatch.fireEvent(type);
		dispatch.fireEventFailure(type);
		assertEquals(Arrays.asList("a", "b"), calls);
	}

	/** Registration in a decimal-comma locale stores the user's weights as numbers. */
	@Test
	public void registrationInCommaLocale() {
		Locale locale = Locale.getDefault();
		// Germany writes decimals with a comma, yet the weights must still reach SQLite as
		// numbers.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals(160f, registerUser().getCurrentWeight(), 0.01f);
			// typeof gives the storage class of each value, so two numeric columns give realreal,
			// while a weight stored as text would give text.
			Cursor c = dbAdapter.getDBAdapter().rawQuery("select typeof(GoalWeight) || typeof(StartingWeight) from mUser", null);
			assertTrue(c.moveToFirst());
			assertEquals("realreal", c.getString(0));
			c.close();
		} finally {
			// The default locale is process-wide, so it is restored for the tests that follow.
			Locale.setDefault(locale);
		}
	}

	/** A database of an older version is replaced by the bundled one before it is opened. */
	@Test
	public void olderDatabaseReplacedByBundledOne() {
		// The adapter is closed first, so the next getDBAdapter must open the file afresh.
		dbAdapter.closeDBAdapter();
		File file = RuntimeEnvironment.getApplication().getDatabasePath("MCCDatabase");
		file.delete();
		file.getParentFile().mkdirs();
		// A database with version 2 and none of the app's tables is written at the app's database
		// path.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("create table mOld (x)");
		old.setVersion(2);
		old.close();
		// Ten meal types can only come from the bundled copy, since the file written here has no
		// meal table.
		assertEquals(10, MCCDBMealTypesRequest.getMealTypes(dbAdapter.getDBAdapter()).size());
	}
}
