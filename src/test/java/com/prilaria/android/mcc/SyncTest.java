/*
 * Checks that local changes reach the test server, that server changes come back into the local
 * database, and that both hold in locales with other decimal marks or digits. Every test starts
 * signed in as one account whose profile the server holds. Local writes go through the app's
 * screens or the sync wrappers, and the background sync thread sends them. Each check therefore
 * polls with waitFor until the server account or the local journal shows the expected state, and
 * several also wait for the server ids to be copied back onto local rows.
 */
package com.prilaria.android.mcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.host.StandInServer;
import com.prilaria.android.mcc.database.MCCDBExerciseHistoryRequest;
import com.prilaria.android.mcc.database.MCCDBExerciseRequest;
import com.prilaria.android.mcc.database.MCCDBFoodRequest;
import com.prilaria.android.mcc.database.MCCDBMealTypesRequest;
import com.prilaria.android.mcc.database.dbAdapter;
import com.prilaria.android.mcc.database.journal.MCCDBJournalRequest;
import com.prilaria.android.mcc.model.MCCExercise;
import com.prilaria.android.mcc.model.MCCExerciseJournalEntry;
import com.prilaria.android.mcc.model.MCCFoodHistory;
import com.prilaria.android.mcc.model.MCCJournal;
import com.prilaria.android.mcc.model.MCCJournalEntry;
import com.prilaria.android.mcc.model.MCCUser;
import com.prilaria.android.mcc.sync.MCCDBJournalSyncWrapper;
import com.prilaria.android.mcc.sync.MCCDBUserSyncWrapper;
import com.prilaria.android.mcc.ui.MCCCustomFoodDetailsActivity;
import com.prilaria.android.mcc.ui.MCCInitialSyncProgressDialog;
import com.prilaria.android.mcc.ui.MCCServingDetails;
import com.prilaria.android.mcc.ui.MCCWizardWelcomeActivity;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Journal, custom food and user syncs, and the rules they rest on. */
public class SyncTest extends ServerTestBase {
	private StandInServer.User account;
	/**
	 * Today's epoch day, the key of the server account's journals map.
	 */
	private long today = LocalDate.now().toEpochDay();

	@Before
	public void signedIn() throws Exception {
		account = server.addAccount("sync@example.com", "pw", "sync");
		account.calorieTarget = 1800;
		account.gender = "M";
		account.heightInches = 70;
		// No intent is passed; logIn returns once the login screen finishes, by which time the
		// user is synced.
		logIn(null, "sync@example.com", "pw");
	}

	private static MCCUser user() {
		// The current user, set by the login.
		return (MCCUser) BaseApplication.getInstance().getCurrentUser();
	}

	private static List<MCCJournalEntry> todaysEntries() {
		// Read from the local database, so it shows only what sync has stored.
		return MCCDBJournalRequest.getJournalForDate(dbAdapter.getDBAdapter(), user(), new Date()).getJournalEntries();
	}

	/** Adds a serving of a food to today's journal through the food details screen. */
	private static void addServing(Intent intent) {
		MCCServingDetails details = start(MCCServingDetails.class, intent);
		click(details, R.id.mccDoneButton);
		// The screen finishing is the sign that the entry was accepted.
		assertTrue(details.isFinishing());
	}

	private static Intent todaysJournal() {
		// The extra the food screens read to know which journal an entry goes to.
		return new Intent().putExtra("mJournalId", MCCDBJournalSyncWrapper.getJournal(user(), new Date(), false).getmJournalId());
	}

	@Test
	public void journalAndCustomFoodChangesReachServer() throws Exception {
		MCCCustomFoodDetailsActivity food = start(MCCCustomFoodDetailsActivity.class, todaysJournal());
		((EditText) food.findViewById(R.id.mcc_editFoodName)).setText("Grandma's apple pie");
		((EditText) food.findViewById(R.id.mcc_editFoodCalories)).setText("320");
		click(food, R.id.mccDoneButton);
		// Done on the custom food starts serving details for it, and accepting that adds one
		// serving to today.
		addServing(started(food, MCCServingDetails.class));
		waitFor("the entry on the server", () -> account.journals.containsKey(today) && account.journals.get(today).foods.size() == 1);
		StandInServer.FoodEntry entry = account.journals.get(today).foods.get(0);
		// The server entry refers to the custom food by its food history id, which also keys the
		// server's custom foods.
		JSONObject pie = account.customFoods.get(entry.foodHistoryId);
		assertEquals("Grandma's apple pie", pie.getString("FoodName"));
		assertEquals(320, entry.calories, 0.01);
		// The local entry takes the server's id once the answer is stored.
		waitFor("the server ids stored", () -> todaysEntries().get(0).getsJournalEntryId() == entry.id);
	}

	/** The initial sync runs once though its screen pauses, resumes and rotates; for a synced user the screen reports success. */
	@Test
	public void initialSyncRunsOnce() throws Exception {
		// The sync queued by the login is drained first, so it is not counted.
		waitForSyncs();
		final int[] syncs = { 0 };
		// Success and failure both count, so a second run of the sync would show either way.
		MCCNotificationDispatch.getInstance().register(new MCCNotificationDispatch.MCCNotificationDispatchHandler() {
			public void handleNotification(MCCNotificationDispatch.MCCNotificationType type) {
				syncs[0]++;
			}
			public void handleNotificationFailure(MCCNotificationDispatch.MCCNotificationType type) {
				syncs[0]++;
			}
		}, MCCNotificationDispatch.MCCNotificationType.MCCNotificationTypeJournal);
		ActivityController<MCCInitialSyncProgressDialog> sync;
		synchronized (server) { // the server answers no sync until the screen has resumed again and been rotated
			sync = controller(MCCInitialSyncProgressDialog.class, null);
			// Pause, resume and rotation all happen while the first request is held, so a screen
			// that began a sync at each step would be counted more than once.
			sync.pause().resume().recreate();
		}
		waitFor("the initial sync", sync.get()::isFinishing);
		waitForSyncs();
		// Exactly one journal notification, success or failure.
		assertEquals(1, syncs[0]);
		assertEquals(Activity.RESULT_OK, shadowOf(sync.get()).getResultCode());
		// A new screen for a user already synced finishes from onCreate with RESULT_OK.
		MCCInitialSyncProgressDialog again = Robolectric.buildActivity(MCCInitialSyncProgressDialog.class).create().get();
		assertTrue(again.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
	}

	@Test
	public void returningFromBackgroundSendsUserSync() throws Exception {
		ActivityController<MCCWizardWelcomeActivity> screen = controller(MCCWizardWelcomeActivity.class, null);
		account.calorieTarget = 2000; // changed on the web meanwhile
		screen.pause();
		// Six seconds pass on the looper clock while paused, and the local target still holds the
		// old 1800.
		idleFor(6000);
		assertEquals(1800, user().getCalorieTarget());
		// Coming back from the background sends a user sync, which brings in 2000.
		screen.resume();
		waitFor("the user sync", () -> user().getCalorieTarget() == 2000);
	}

	@Test
	public void expiredTokenIsReplacedAndRequestRetried() throws Exception {
		// Every token the server issued is dropped, so the app's current token is no longer
		// accepted.
		server.clearTokens();
		account.calorieTarget = 2200;
		MCCDBUserSyncWrapper.sendUserSync(user());
		// 2200 arriving shows the request was retried with a new token.
		waitFor("the user sync", () -> user().getCalorieTarget() == 2200);
	}

	@Test
	public void serverJournalReplacesSyncedEntries() throws Exception {
		// Food history id 1 is the apple.
		addServing(todaysJournal().putExtra("mFoodHistoryId", 1));
		waitFor("the apple on the server", () -> account.journals.containsKey(today) && account.journals.get(today).foods.size() == 1);
		// A nonzero server id marks the entry as synced, the state in which a server journal
		// replaces it.
		waitFor("the apple synced", () -> todaysEntries().get(0).getsJournalEntryId() != 0);
		// Another device removes the apple and adds apple juice (food 5004, local id 4).
		account.journals.get(today).foods.clear();
		server.addFoodEntry(account, LocalDate.now(), 5004, 114, 1, 3);
		// Fetching with true brings the server's journal, whose apple juice replaces the synced
		// apple.
		MCCDBJournalSyncWrapper.getJournal(user(), new Date(), true);
		waitFor("the apple juice", () -> todaysEntries().size() == 1 && todaysEntries().get(0).getFoodHistoryId() == 4);
		// The calories come from the server entry: 114.
		assertEquals(114, todaysEntries().get(0).getCalories(), 0.01);
	}

	/** In a locale with its own digits and decimal separator (Persian), entries and a custom food are stored, synced and deleted. */
	@Test
	public void entriesSyncInLocaleWithOtherDigits() throws Exception {
		Locale locale = Locale.getDefault();
		// Persian writes numbers with its own digits and decimal separator.
		Locale.setDefault(Locale.forLanguageTag("fa-IR"));
		try {
			MCCFoodHistory pie = new MCCFoodHistory();
			pie.setFoodName("Pie");
			pie.setServingSize(1);
			pie.setServingUnit("slice");
			pie.setCalories(320.5f);
			pie.setIsActive(true);
			pie.setIsUserFood(true);
			pie.setSyncStatusId(1);
			MCCDBJournalSyncWrapper.insertOrUpdateIfExistsFood(pie, user());
			MCCJournal journal = MCCDBJournalSyncWrapper.getJournal(user(), new Date(), false);
			MCCJournalEntry apple = new MCCJournalEntry();
			apple.setFoodHistory(MCCDBFoodRequest.getFoodBymFoodHistoryId(dbAdapter.getDBAdapter(), 1));
			apple.setMealType(MCCDBMealTypesRequest.getMealTypeById(dbAdapter.getDBAdapter(), 1));
			apple.setCalories(142.5f);
			apple.setServings(1.5f);
			MCCDBJournalSyncWrapper.addJournalEntry(apple, journal);
			MCCExerciseJournalEntry walk = new MCCExerciseJournalEntry();
			walk.setExercise(MCCDBExerciseRequest.getExerciseBymExerciseId(dbAdapter.getDBAdapter(), 4));
			walk.setDuration(30);
			walk.setCurrentWeight(160.5f);
			MCCDBJournalSyncWrapper.addExerciseJournalEntry(walk, journal);
			// Both the food and the exercise entry must carry a server id, so both syncs have
			// answered.
			waitFor("the server ids stored", () -> {
				MCCJournal stored = MCCDBJournalRequest.getJournalForDate(dbAdapter.getDBAdapter(), user(), new Date());
				return stored.getJournalEntries().size() == 1 && stored.getJournalEntries().get(0).getsJournalEntryId() != 0
						&& stored.getExerciseJournalEntries().size() == 1 && stored.getExerciseJournalEntries().get(0).getsJournalEntryId() != 0;
			});
			// The decimals 142.5 and 320.5 reached the server as numbers, despite the Persian
			// formatting.
			assertEquals(142.5, account.journals.get(today).foods.get(0).calories, 0.01);
			assertEquals(320.5, account.customFoods.values().iterator().next().getDouble("Calories"), 0.01);
			// Removal goes through the sync wrapper, so the server copy is deleted as well.
			MCCDBJournalSyncWrapper.removeExerciseJournalEntry(MCCDBJournalRequest.getJournalForDate(dbAdapter.getDBAdapter(), user(), new Date()).getExerciseJournalEntries().get(0));
			// Reading with true takes the server's journal, which must have no exercise left.
			waitFor("the exercise deleted", () -> MCCDBJournalRequest.getJournalForDate(dbAdapter.getDBAdapter(), user(), new Date(), true).getExerciseJournalEntries().isEmpty());
			assertTrue(account.journals.get(today).exercises.isEmpty());
		} finally {
			Locale.setDefault(locale);
		}
	}

	/** A synced exercise whose category alone changed updates the stored one, in a decimal-comma locale. */
	@Test
	public void serverExerciseUpdatesStoredOne() throws Exception {
		Locale locale = Locale.getDefault();
		// German writes decimals with a comma, which the insert statement's METS must not take on.
		Locale.setDefault(Locale.GERMANY);
		try {
			// The exercise as the server sends it: the stored walk's name and METS, but category
			// 2.
			MCCExercise walk = new MCCExercise(new JSONObject().put("ExerciseID", 104).put("ExerciseCategoryID", 2).put("CategoryName", "Cycling")
					.put("ExerciseName", "Walking, 3.0 mph").put("ExerciseDescription", "Moderate pace").put("METS", 3.3)
					.put("ExerciseIntensity", "Light").put("Display", true));
			// The history request builds the insert-or-update statement, and it is run directly.
			dbAdapter.getDBAdapter().execSQL(MCCDBExerciseHistoryRequest.getQueryForInsertOrUpdateForSync(dbAdapter.getDBAdapter(), walk));
			MCCExercise stored = MCCDBExerciseRequest.getExerciseBymExerciseId(dbAdapter.getDBAdapter(), 4);
			// METS stays 3.3 in the comma locale, while the category changes to 2.
			assertEquals(3.3f, stored.getMETS(), 0.01f);
			assertEquals(2, stored.getExerciseCategoryId());
		} finally {
			Locale.setDefault(locale);
		}
	}
}
