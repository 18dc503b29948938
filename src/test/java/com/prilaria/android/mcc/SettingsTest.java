/*
 * Drives the settings screen against the test server for one account whose profile the server
 * holds. Each test builds the screen while signed out, signs in through the login screen, then
 * pauses and resumes the screen so it reloads the account, and waits for the resulting sync before
 * checking anything. Changes made on the screen are checked locally or on screen first, then
 * polled for on the server account, because the sync thread sends them in the background.
 */
package com.prilaria.android.mcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.host.StandInServer;
import com.prilaria.android.mcc.database.MCCDBUserRequest;
import com.prilaria.android.mcc.database.dbAdapter;
import com.prilaria.android.mcc.model.MCCUser;
import com.prilaria.android.mcc.ui.MCCLoginActivity;
import com.prilaria.android.mcc.ui.MCCSettingsActivity;
import com.prilaria.android.mcc.ui.MCCWizardCalculateBMIActivity;
import com.prilaria.android.mcc.ui.MCCWizardDailyCalorieBudgetActivity;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings tab: profile values, weight, calorie budget, meal times, sign out and in. */
public class SettingsTest extends ServerTestBase {
	/**
	 * Server-side copy of the user: tests set its fields to stand for edits made elsewhere and
	 * read them to see what a sync sent.
	 */
	private StandInServer.User account;
	private ActivityController<MCCSettingsActivity> controller;
	private MCCSettingsActivity settings;

	@Before
	public void member() {
		account = server.addAccount("set@example.com", "pw", "set");
		account.calorieTarget = 1800;
		account.gender = "F";
		account.heightInches = 65;
		account.startingWeight = 165;
		account.targetWeight = 140;
		account.activityLevel = 1.3;
		// Weights are keyed by epoch day; this single weight, three days old, is the current
		// weight after sign-in.
		account.weights.put(LocalDate.now().minusDays(3).toEpochDay(), 160.7);
		// The screen is created and resumed before anyone signs in, so it must pick up a user who
		// arrives later.
		controller = controller(MCCSettingsActivity.class, new Intent().putExtra("module_pname", "module_v2_1"));
		settings = controller.get();
	}

	/** Signs in from the settings screen, waits for it to show the account and for the sync that the resume queued. */
	private void signIn() throws Exception {
		// Signed out, the screen shows a prompt in place of the email and a Sign In button.
		assertEquals("Please sign in to access all Settings.", text(settings.findViewById(R.id.email_address)));
		assertEquals("Sign In", text(settings.findViewById(R.id.sign_in_button)));
		click(settings, R.id.sign_in_button);
		Intent intent = started(settings, MCCLoginActivity.class);
		assertTrue(intent.getBooleanExtra("ActivityForResult", false));
		logIn(intent, "set@example.com", "pw");
		// Pause and resume stand for returning from the login; the resume queues the sync waited
		// for below.
		controller.pause().resume();
		waitFor("the settings to show the account", () -> text(settings.findViewById(R.id.email_address)).equals("set@example.com"));
		waitForSyncs();
	}

	@Test
	public void showsProfileAndSyncsNewWeight() throws Exception {
		signIn();
		assertEquals("1800", text(settings.findViewById(R.id.calorie_text)));
		assertEquals("160.7 lbs", text(settings.findViewById(R.id.current_weight)));
		assertEquals("Sign Out", text(settings.findViewById(R.id.sign_in_button)));

		click(settings, R.id.current_weight);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.pickers).getVisibility());
		// The wheels show the weight of the user who signed in after the screen opened.
		assertEquals(60, wheel(settings, R.id.weight_whole_numbers).getCurrentItem());
		assertEquals(7, wheel(settings, R.id.weight_decimals).getCurrentItem());
		// Items 55 and 5 give 155.5.
		wheel(settings, R.id.weight_whole_numbers).setCurrentItem(55);
		wheel(settings, R.id.weight_decimals).setCurrentItem(5);
		click(settings, R.id.save_button);
		assertEquals("155.5 lbs", text(settings.findViewById(R.id.current_weight)));
		assertEquals(View.GONE, settings.findViewById(R.id.pickers).getVisibility());
		assertEquals(155.5f, MCCDBUserRequest.getUserByEmail(dbAdapter.getDBAdapter(), "set@example.com").getCurrentWeight(), 0.01f);
		// The local value is saved at once, but the server gets it later under today's epoch day,
		// hence the wait.
		waitFor("the weight on the server", () -> Double.valueOf(155.5).equals(account.weights.get(LocalDate.now().toEpochDay())));
	}

	@Test
	public void calorieBudgetOpensWizardInUpdateModeAndSyncsResult() throws Exception {
		signIn();
		click(settings, R.id.calorie_text);
		Intent intent = started(settings, MCCWizardCalculateBMIActivity.class);
		// With Update set, the wizard edits the existing profile, and its weight row starts at the
		// user's 160.7.
		assertTrue(intent.getBooleanExtra("Update", false));
		MCCWizardCalculateBMIActivity bmi = start(MCCWizardCalculateBMIActivity.class, intent);
		assertEquals("160.7", rowValue(bmi, R.id.weight_row));
		final MCCWizardDailyCalorieBudgetActivity budget = toBudget(bmi);
		// The calorie wheel starts at 500 in steps of 25: (1500 - 500) / 25 gives item 40.
		wheel(budget, R.id.calories_whole_numbers).setCurrentItem((1500 - 500) / 25);
		assertEquals("1500", rowValue(budget, R.id.calories_row));
		click(budget, R.id.next_button);
		waitFor("the budget to sync", budget::isFinishing);
		// The budget screen finishes only after its sync, so the server value can be checked
		// without waiting.
		assertEquals(1500, account.calorieTarget);
		waitFor("the settings to show it", () -> text(settings.findViewById(R.id.calorie_text)).equals("1500"));
	}

	@Test
	public void mealTimesAddAndDropOptionalMeals() throws Exception {
		signIn();
		// Late Lunch is meal id 8 on the server: checking it adds the id and unchecking removes
		// it.
		chooseMeal("Late Lunch", true);
		waitFor("the meal on the server", () -> account.mealTypeIds.contains(8));
		waitForSyncs(); // the sync that sent it reloads the user when its answer comes
		chooseMeal("Late Lunch", false);
		waitFor("the meal gone from the server", () -> !account.mealTypeIds.contains(8));
	}

	/**
	 * Opens the meal dialog, toggles the named meal after checking it is in the opposite state,
	 * and confirms with the positive button.
	 */
	private void chooseMeal(String meal, boolean checked) throws Exception {
		click(settings, R.id.mealtimes_row);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (meal.equals(list.getItemAtPosition(i).toString())) {
				View row = list.getAdapter().getView(i, null, list); // marks the user's meals checked
				assertEquals(!checked, list.isItemChecked(i));
				// performItemClick flips the checked state as a tap would.
				list.performItemClick(row, i, i);
			}
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** A rotation destroys the screen without finishing it: only the new one listens for user changes. */
	@Test
	public void rotatedScreenListensOnce() throws Exception {
		// recreate destroys the first screen without finishing it and builds a new one from the
		// same controller.
		controller.recreate();
		Field handlers = MCCNotificationDispatch.class.getDeclaredField("m_handlers");
		handlers.setAccessible(true);
		Map<?, ?> byType = (Map<?, ?>) handlers.get(MCCNotificationDispatch.getInstance());
		// The handler map is keyed by the type's name; its user list must hold only the new
		// screen, so the destroyed one has unregistered.
		assertEquals(Arrays.asList(controller.get()), byType.get("MCCNotificationTypeUser"));
	}

	@Test
	public void signOutAndInAgain() throws Exception {
		signIn();
		click(settings, R.id.sign_in_button);
		// Sign out drops the registered user and blanks the budget.
		assertFalse(BaseApplication.getInstance().isUserRegistered());
		assertEquals("", text(settings.findViewById(R.id.calorie_text)));
		signIn();
		// Signing in again brings the budget back from the server.
		assertEquals("1800", text(settings.findViewById(R.id.calorie_text)));
	}

	/** In a decimal-comma locale the weights the sign-in brings from the server are stored as numbers. */
	@Test
	public void signInInCommaLocaleKeepsDecimalWeights() throws Exception {
		account.targetWeight = 140.5;
		// A weight newer than the three-day-old one, so after sign-in it must be the current
		// weight.
		account.weights.put(LocalDate.now().minusDays(1).toEpochDay(), 158.5);
		Locale locale = Locale.getDefault();
		// German writes decimals with a comma, so the .5 values are where locale formatting could
		// go wrong.
		Locale.setDefault(Locale.GERMANY);
		try {
			signIn();
			MCCUser user = MCCDBUserRequest.getUserByEmail(dbAdapter.getDBAdapter(), "set@example.com");
			assertEquals(140.5f, user.getGoalWeight(), 0.01f);
			assertEquals(158.5f, user.getCurrentWeight(), 0.01f);
		} finally {
			Locale.setDefault(locale);
		}
	}
}
