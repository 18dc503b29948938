/*
 * Walks the account flows end to end against the `server` field: the new-user wizard into
 * registration, registration errors, login with the initial journal sync, the need-more wizard for
 * web users, the key dates module and the terms link. ServerTestBase helpers start screens, type
 * into form rows found by their label, and poll with waitFor for work done on background threads.
 * Some tests change settings before starting a screen, and two use ActivityController to drive a
 * screen's lifecycle mid-flow.
 */
package com.prilaria.android.mcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.baseapp.WebBrowserActivity;
import com.prilaria.android.baseapp.helpers.EHPropertiesList;
import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.host.StandInServer;
import com.prilaria.android.mcc.database.MCCDBUserRequest;
import com.prilaria.android.mcc.database.dbAdapter;
import com.prilaria.android.mcc.database.journal.MCCDBJournalRequest;
import com.prilaria.android.mcc.model.MCCUser;
import com.prilaria.android.mcc.model.sync.MCCJournalSyncDTO;
import com.prilaria.android.mcc.sync.MCCBackgroundSyncThread;
import com.prilaria.android.mcc.ui.MCCInitialSyncProgressDialog;
import com.prilaria.android.mcc.ui.MCCJournalActivity;
import com.prilaria.android.mcc.ui.MCCLoginActivity;
import com.prilaria.android.mcc.ui.MCCRegistrationActivity;
import com.prilaria.android.mcc.ui.MCCWizardActivityLevelActivity;
import com.prilaria.android.mcc.ui.MCCWizardCalculateBMIActivity;
import com.prilaria.android.mcc.ui.MCCWizardDailyCalorieBudgetActivity;
import com.prilaria.android.mcc.ui.MCCWizardNeedMoreActivity;
import com.prilaria.android.mcc.ui.MCCWizardWeightGoalActivity;
import com.prilaria.android.mcc.ui.MCCWizardWelcomeActivity;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign-up, login, the need-more wizard, the key dates module and the terms link. */
public class AccountTest extends ServerTestBase {

	@Test
	public void signUpThroughWizardAndRegistrationForm() throws Exception {
		// A new user's journal hands over to the wizard.
		MCCWizardWelcomeActivity welcome = next(start(MCCJournalActivity.class, null), MCCWizardWelcomeActivity.class);
		click(welcome, R.id.get_started_button);
		MCCWizardCalculateBMIActivity bmi = next(welcome, MCCWizardCalculateBMIActivity.class);
		click(bmi, R.id.weight_row);
		assertEquals(View.VISIBLE, bmi.findViewById(R.id.picker_weight).getVisibility());
		// Wheel positions count from each wheel's first value: item 80 on the whole-number wheel
		// gives 180, and item 5 on the decimals wheel gives .5, as the row shows.
		wheel(bmi, R.id.weight_whole_numbers).setCurrentItem(80);
		wheel(bmi, R.id.weight_decimals).setCurrentItem(5);
		// The row text is read only after time has been advanced.
		idleFor(600);
		assertEquals("180.5", rowValue(bmi, R.id.weight_row));
		// Back closes the picker and keeps the screen.
		bmi.onBackPressed();
		assertEquals(View.GONE, bmi.findViewById(R.id.pickers).getVisibility());
		assertFalse(bmi.isFinishing());
		click(bmi, R.id.height_row);
		// Feet item 1 with inches item 10 gives 5'10", so the feet wheel starts at 4.
		wheel(bmi, R.id.height_feet).setCurrentItem(1);
		wheel(bmi, R.id.height_inches).setCurrentItem(10);
		click(bmi, R.id.gender_row);
		wheel(bmi, R.id.gender_wheel).setCurrentItem(1);
		click(bmi, R.id.activity_level_row);
		// The birthday wheels fill the row named activity_level_row. Year item 80 is 1980 because
		// that wheel starts at 1900.
		wheel(bmi, R.id.birthday_year_wheel).setCurrentItem(1980 - 1900);
		wheel(bmi, R.id.birthday_day_wheel).setCurrentItem(30);
		// The leap-year February has 29 days, so the 31st chosen before switching month shows as
		// the 29th.
		wheel(bmi, R.id.birthday_month_wheel).setCurrentItem(1);
		assertEquals("February 29, 1980", rowValue(bmi, R.id.activity_level_row)); // the 31st, clamped to the month
		wheel(bmi, R.id.birthday_month_wheel).setCurrentItem(0);
		wheel(bmi, R.id.birthday_day_wheel).setCurrentItem(0);
		assertEquals("5'10\"", rowValue(bmi, R.id.height_row));
		assertEquals("Male", rowValue(bmi, R.id.gender_row));
		assertEquals("January 1, 1980", rowValue(bmi, R.id.activity_level_row));

		click(bmi, R.id.next_button);
		MCCWizardWeightGoalActivity goal = next(bmi, MCCWizardWeightGoalActivity.class);
		// This whole-number wheel also counts from 100, so item 70 gives a 170 lb goal.
		wheel(goal, R.id.weight_whole_numbers).setCurrentItem(70);
		assertEquals("170 lbs", rowValue(goal, R.id.weight_row));
		click(goal, R.id.next_button);
		MCCWizardActivityLevelActivity level = next(goal, MCCWizardActivityLevelActivity.class);
		// Level item 2 is Moderately Active, which the budget below multiplies by 1.4.
		wheel(level, R.id.activity_level_wheel).setCurrentItem(2);
		assertEquals("Moderately Active", rowValue(level, R.id.activity_level_row));
		click(level, R.id.next_button);
		MCCWizardDailyCalorieBudgetActivity budget = next(level, MCCWizardDailyCalorieBudgetActivity.class);
		// Male BMR x 1.4 (moderately active), 500 less to lose weight, to the nearest 25.
		int age = Calendar.getInstance().get(Calendar.YEAR) - 1980;
		// Weight goes in as lbs and height as inches, 70 for 5'10", with the age taken from the
		// current year.
		float bmr = (66.0f + 6.23f * 180.5f + 12.7f * 70 - 6.8f * age) * 1.4f;
		// BMR is cut to an int before 500 is subtracted, then rounded to a multiple of 25. For
		// example, 2130.6 becomes 2130, then 1630, then 1625.
		int target = Math.round(((int) bmr - 500) / 25f) * 25;
		assertEquals("" + target, rowValue(budget, R.id.calories_row));
		// Weekly loss is the daily gap between maintenance calories and the target, divided by
		// 500, shown to two decimals.
		assertEquals(String.format("%.2f lbs", (bmr - target) / 500), text(budget.findViewById(R.id.weight_lost)));
		assertEquals("Weight Lost Per Week:", text(budget.findViewById(R.id.weight_lost_label)));
		click(budget, R.id.next_button);

		MCCRegistrationActivity registration = next(budget, MCCRegistrationActivity.class);
		// Three faults at once: the email is malformed, the two passwords differ, and the terms
		// box is left unchecked.
		type(registration, "Email", "new user@example");
		type(registration, "Screen name", "newbie");
		type(registration, "Password", "secret1");
		type(registration, "Confirm", "secret2");
		click(registration, R.id.next_button);
		assertEquals("Please enter a valid email address", error(registration, "Email"));
		assertEquals("Does not match password", error(registration, "Confirm"));
		assertEquals("Please agree to complete registration", error(registration, "I agree to the Terms and Conditions"));
		// A form that shows errors starts nothing.
		assertNull(shadowOf(registration).getNextStartedActivity());

		type(registration, "Email", "new@example.com");
		type(registration, "Confirm", "secret1");
		check(registration, "I agree to the Terms and Conditions", true);
		// The newsletter box makes registration also subscribe the email, which is checked on the
		// server below.
		check(registration, "Send me the free newsletter", true);
		click(registration, R.id.next_button);
		assertNull(error(registration, "Email"));
		waitFor("registration to finish", registration::isFinishing);
		started(registration, MCCJournalActivity.class);

		// The server account carries the wizard's choices: 5'10" stored as 70 inches, gender M,
		// the 1.4 level, and the starting weight as the latest weight entry.
		StandInServer.User account = server.user("new@example.com");
		assertEquals("secret1", account.password);
		assertEquals("newbie", account.screenName);
		assertEquals(target, account.calorieTarget);
		assertEquals("M", account.gender);
		assertEquals(70, account.heightInches);
		assertEquals(170.0, account.targetWeight, 0.01);
		assertEquals(1.4, account.activityLevel, 0.01);
		assertEquals(180.5, account.weights.lastEntry().getValue(), 0.01);
		assertEquals("new@example.com", server.subscriptions().get(0).email);
		assertTrue(BaseApplication.getInstance().isUserRegistered());
	}

	@Test
	public void signUpWithTakenEmailShowsServerMessage() throws Exception {
		// The email is registered on the server first, so only the server can refuse it. Its
		// message appears under the Email row and the form stays open.
		server.addAccount("taken@example.com", "pw", "first");
		MCCRegistrationActivity registration = start(MCCRegistrationActivity.class, null);
		type(registration, "Email", "taken@example.com");
		type(registration, "Screen name", "second");
		type(registration, "Password", "pw2");
		type(registration, "Confirm", "pw2");
		check(registration, "I agree to the Terms and Conditions", true);
		click(registration, R.id.next_button);
		waitFor("the refusal", () -> error(registration, "Email") != null);
		assertEquals("This email address is already registered", error(registration, "Email"));
		assertFalse(registration.isFinishing());
	}

	/** Fills in a new account, but its confirm-password row, and agrees to the terms. */
	private static MCCRegistrationActivity fillIn(MCCRegistrationActivity registration, String email, boolean newsletter) {
		type(registration, "Email", email);
		type(registration, "Screen name", "someone");
		type(registration, "Password", "pw");
		check(registration, "I agree to the Terms and Conditions", true);
		check(registration, "Send me the free newsletter", newsletter);
		return registration;
	}

	@Test
	public void newsletterRefusedAfterRegistrationSaysSoAndGoesOn() throws Exception {
		// A newsletter link the service refuses: it names no email.
		SbdActivityHelper.getSbdSettings().getPrefSet("newsletter")
				.putString("newsletter_submit_link_release", "http://127.0.0.1:18089/newsletter/subscribe?list=%@");
		final MCCRegistrationActivity registration = fillIn(start(MCCRegistrationActivity.class, null), "news@example.com", true);
		type(registration, "Confirm", "pw");
		click(registration, R.id.next_button);
		// Registration still counts as done: once the alert is answered with its negative button,
		// the screen finishes and opens the journal.
		final String refused = "Could not sign up for newsletter but you have successfully registered.";
		waitFor("the newsletter refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& refused.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor("registration to finish", registration::isFinishing);
		started(registration, MCCJournalActivity.class);
	}

	@Test
	public void formWithoutConfirmFieldRegisters() throws Exception {
		// The first group of fields without its last, the confirm-password row.
		SbdActivityHelper.getSbdSettings().getPrefSetForNonModule("registration").putInt("fieldsArray[0].count", 3);
		final MCCRegistrationActivity registration = fillIn(start(MCCRegistrationActivity.class, null), "solo@example.com", false);
		click(registration, R.id.next_button);
		waitFor("registration to finish", registration::isFinishing);
		assertEquals("pw", server.user("solo@example.com").password);
	}

	@Test
	public void formTextFieldsTakeText() {
		EditText email = (EditText) formRow(start(MCCRegistrationActivity.class, null), "Email").findViewById(R.id.edit);
		EditorInfo keyboard = new EditorInfo();
		// onCreateInputConnection fills EditorInfo with the field's input type, and its class bits
		// must be text.
		email.onCreateInputConnection(keyboard);
		assertEquals(InputType.TYPE_CLASS_TEXT, keyboard.inputType & InputType.TYPE_MASK_CLASS);
	}

	@Test
	public void logInRefusesWrongPasswordThenSyncsProfileAndTwoWeeksOfJournals() throws Exception {
		StandInServer.User account = server.addAccount("member@example.com", "right", "member");
		account.calorieTarget = 1800;
		account.gender = "F";
		account.heightInches = 65;
		account.startingWeight = 160;
		account.targetWeight = 140;
		account.activityLevel = 1.3;
		LocalDate today = LocalDate.now();
		// Entries 13 and 20 days back fall on either side of the two-week window that the initial
		// sync pulls: the first is expected locally, the second is not.
		server.addFoodEntry(account, today, 5001, 95, 1, 1);
		server.addFoodEntry(account, today.minusDays(13), 5004, 114, 1, 3);
		server.addFoodEntry(account, today.minusDays(20), 5006, 105, 1, 6);

		final MCCLoginActivity login = start(MCCLoginActivity.class, null);
		type(login, "Email", "member@example.com");
		type(login, "Password", "wrong");
		click(login, R.id.next_button);
		final String refused = "Sorry, your email address or password have not been recognized by our system";
		waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& refused.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		// Answering the refusal leaves the login screen open for another try.
		refusal.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(login.isFinishing());

		type(login, "Password", "right");
		click(login, R.id.next_button);
		waitFor("the login to finish", login::isFinishing);
		MCCUser user = (MCCUser) BaseApplication.getInstance().getCurrentUser();
		assertEquals(account.id, user.getsUserId());
		assertEquals(1800, user.getCalorieTarget());
		assertEquals('F', user.getGender());

		// The journal runs the initial sync first, then lists what it brought.
		ActivityController<MCCJournalActivity> journal = controller(MCCJournalActivity.class, started(login, MCCJournalActivity.class));
		// The journal starts the initial sync screen first. Its RESULT_OK shows that the sync
		// completed.
		final MCCInitialSyncProgressDialog sync = next(journal.get(), MCCInitialSyncProgressDialog.class);
		waitFor("the initial sync", sync::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(sync).getResultCode());
		assertEquals(1, entries(user, today.minusDays(13)));
		assertEquals(0, entries(user, today.minusDays(20)));
		// The journal is cycled through pause and resume after the sync has stored its data, and
		// then its list is polled until it fills.
		journal.pause().resume();
		final ListView list = (ListView) journal.get().findViewById(android.R.id.list);
		waitFor("the journal's list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// Items are matched by text through listed(), which compares each item's string form.
		assertTrue(listed(list.getAdapter(), "Apple, raw, with skin"));
	}

	@Test
	public void webUserIsTakenThroughNeedMoreWizard() throws Exception {
		server.addAccount("web@example.com", "pw", "web");
		MCCLoginActivity login = logIn(null, "web@example.com", "pw");
		// An account created with only an email, password and name logs in as a web user. That
		// leads to the need-more wizard with Update set, not to the journal.
		Intent intent = started(login, MCCWizardNeedMoreActivity.class);
		assertTrue(intent.getBooleanExtra("Update", false));
		MCCWizardNeedMoreActivity needMore = start(MCCWizardNeedMoreActivity.class, intent);
		click(needMore, R.id.get_started_button);
		MCCWizardCalculateBMIActivity bmi = next(needMore, MCCWizardCalculateBMIActivity.class);
		final MCCWizardDailyCalorieBudgetActivity budget = toBudget(bmi);
		// toBudget fills the wizard steps up to the budget screen. The target shown there is what
		// the server must receive.
		int target = Integer.parseInt(rowValue(budget, R.id.calories_row));
		click(budget, R.id.next_button);
		waitFor("the profile to sync", budget::isFinishing);
		started(budget, MCCJournalActivity.class);
		StandInServer.User account = server.user("web@example.com");
		assertEquals(target, account.calorieTarget);
		assertEquals("F", account.gender);
		// Completing the wizard clears the web-user flag on the current user.
		assertFalse(((MCCUser) BaseApplication.getInstance().getCurrentUser()).isWebUser());
	}

	@Test
	public void keyDatesModuleOpensRegistration() {
		EHPropertiesList module = SbdActivityHelper.getSbdSettings().getModulePrefSet("module_v2_9");
		// Retyping module_v2_9 as keydates makes the module lookup give the key dates screen,
		// which hands straight over to the wizard welcome and finishes.
		module.putString("Type", "keydates");
		Class<?> screen = SbdActivityHelper.getActivityClassForModule("module_v2_9");
		Activity keyDates = start(screen.asSubclass(Activity.class), new Intent().putExtra("module_pname", "module_v2_9"));
		started(keyDates, MCCWizardWelcomeActivity.class);
		assertTrue(keyDates.isFinishing());
	}

	@Test
	public void termsLinkOpensWebBrowser() {
		MCCRegistrationActivity registration = start(MCCRegistrationActivity.class, null);
		// R.id.button on the registration form is the terms link. It opens the in-app browser with
		// Url and Title extras.
		click(registration, R.id.button);
		Intent intent = started(registration, WebBrowserActivity.class);
		assertEquals("http://127.0.0.1:18089/account/terms", intent.getStringExtra("Url"));
		assertEquals("Terms and Conditions", intent.getStringExtra("Title"));
		WebBrowserActivity browser = start(WebBrowserActivity.class, intent);
		assertEquals(View.VISIBLE, browser.findViewById(R.id.window_title).getVisibility());
		assertEquals("Terms and Conditions", text(browser.findViewById(R.id.window_title_text)));
		// Robolectric's WebView shadow records the last URL loaded, so the load is checked without
		// any network.
		assertEquals("http://127.0.0.1:18089/account/terms", shadowOf((WebView) browser.findViewById(R.id.web_view)).getLastLoadedUrl());
	}

	@Test
	public void calorieBudgetArithmetic() {
		// Female, 160 lbs, 65 in, 30 years, sedentary: BMR 1515.5 x 1.2 = 1818.
		MCCUser user = new MCCUser("rule@example.com");
		user.setGender('F');
		user.setCurrentWeight(160);
		user.setHeight(65);
		Calendar birth = Calendar.getInstance();
		birth.add(Calendar.YEAR, -30);
		user.setBirthdate(birth.getTime());
		user.setActivityLevel(1);
		user.setGoalWeight(140);
		// A goal below the current weight subtracts 500 from BMR times activity, an equal goal
		// keeps it, and a higher goal adds 500. Each result is then rounded to the nearest 25.
		MCCWizardDailyCalorieBudgetActivity.setCalorieBudgetForUser(user);
		assertEquals(1325, user.getCalorieTarget()); // 1818 - 500 = 1318, to the nearest 25
		user.setGoalWeight(160);
		MCCWizardDailyCalorieBudgetActivity.setCalorieBudgetForUser(user);
		assertEquals(1825, user.getCalorieTarget()); // kept at BMR
		user.setGoalWeight(180);
		MCCWizardDailyCalorieBudgetActivity.setCalorieBudgetForUser(user);
		assertEquals(2325, user.getCalorieTarget()); // 1818 + 500 = 2318
	}

	/** Registration waits for its user sync; pausing meanwhile must not lose the sync's answer. */
	@Test
	public void registrationPausedDuringItsUserSyncStillCompletes() throws Exception {
		// A sync ahead in the queue holds the sync thread until the screen has paused.
		final CountDownLatch hold = new CountDownLatch(1);
		MCCBackgroundSyncThread.getInstance().addSyncToQueue(new MCCJournalSyncDTO() {
			@Override
			public MCCUser getUser() {
				try {
					// The wait is capped, so the sync thread is freed after 20 seconds even if
					// countDown is never reached. An interrupt just ends the wait early.
					hold.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				return super.getUser();
			}
		});
		ActivityController<MCCRegistrationActivity> controller = controller(MCCRegistrationActivity.class, null);
		MCCRegistrationActivity registration = fillIn(controller.get(), "new@example.com", false);
		type(registration, "Confirm", "pw");
		click(registration, R.id.next_button);
		// The user row in the local database shows that registration has reached its user sync.
		// Only then is the screen paused and the held sync released.
		waitFor("the user stored", () -> MCCDBUserRequest.getUserByEmail(dbAdapter.getDBAdapter(), "new@example.com") != null);
		controller.pause();
		hold.countDown();
		// Finishing after the pause shows that the sync's answer was kept and acted on once the
		// thread was freed.
		waitFor("registration to finish", registration::isFinishing);
		started(registration, MCCJournalActivity.class);
	}

	@Test
	public void registrationFormNeedsEveryField() {
		MCCRegistrationActivity registration = start(MCCRegistrationActivity.class, null);
		// Pressing next on an empty form flags the screen name, password and confirm rows
		// together.
		click(registration, R.id.next_button);
		assertEquals("Please enter a username", error(registration, "Screen name"));
		assertEquals("Please enter a password", error(registration, "Password"));
		assertEquals("Please verify your password", error(registration, "Confirm"));
	}

	private static int entries(MCCUser user, LocalDate day) {
		// Converted at local midnight so the Date names the same calendar day as the LocalDate
		// used when seeding.
		Date date = Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
		return MCCDBJournalRequest.getJournalForDate(dbAdapter.getDBAdapter(), user, date).getJournalEntries().size();
	}

	private static boolean listed(ListAdapter adapter, String text) {
		for (int i = 0; i < adapter.getCount(); i++) {
			// Comparing string forms lets this work whatever item type the adapter holds.
			if (String.valueOf(adapter.getItem(i)).contains(text)) {
				return true;
			}
		}
		return false;
	}
}
