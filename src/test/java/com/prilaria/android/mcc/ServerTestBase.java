package com.prilaria.android.mcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.prilaria.android.baseapp.SplashActivity;
import com.prilaria.android.host.StandInServer;
import com.prilaria.android.mcc.database.dbAdapter;
import com.prilaria.android.mcc.request.MCCJSONRequest;
import com.prilaria.android.mcc.sync.MCCBackgroundSyncThread;
import com.prilaria.android.mcc.ui.MCCLoginActivity;
import com.prilaria.android.mcc.ui.MCCWizardActivityLevelActivity;
import com.prilaria.android.mcc.ui.MCCWizardCalculateBMIActivity;
import com.prilaria.android.mcc.ui.MCCWizardDailyCalorieBudgetActivity;
import com.prilaria.android.mcc.ui.MCCWizardWeightGoalActivity;
import com.prilaria.android.host.StartApp;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import kankan.wheel.widget.WheelView;

/**
 * Runs the app against the stand-in server, which each test starts on the port the settings name.
 * The app's process-wide state (database, notification handlers, sync token) outlives a test in
 * the same sandbox, so it is reset here. The sync thread works in the background: tests wait for
 * what it leads to, idling the main looper meanwhile, within a bound.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
	protected StandInServer server;

	@Before
	public void startServer() throws Exception {
		StartApp.newInstall();
		// Cleared before the splash runs, so it registers with a fresh dispatch and not with
		// handlers left by an earlier test.
		setStatic(MCCNotificationDispatch.class, "s_instance", null);
		setStatic(MCCJSONRequest.class, "s_currentToken", null);
		// Closed so the next getDBAdapter opens this test's database.
		dbAdapter.closeDBAdapter();
		server = new StandInServer();
		server.start();
		// The app starts at the splash, which loads the settings.
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		long end = System.currentTimeMillis() + 20000;
		while (shadowOf(splash).getNextStartedActivity() == null) {
			assertTrue("the splash did not finish", System.currentTimeMillis() < end);
			// Advances the looper clock so the splash's delayed work runs. The sleep gives
			// background threads real time.
			idleFor(100);
			Thread.sleep(10);
		}
	}

	@After
	public void stopServer() throws Exception {
		// Syncs still queued would otherwise run in the next test.
		waitForSyncs();
		// Stopped only after the syncs drain, so none of them reaches a stopped server.
		server.stop();
		dbAdapter.closeDBAdapter();
		// Drops handlers that activities of this test registered.
		setStatic(MCCNotificationDispatch.class, "s_instance", null);
	}

	/** Waits until the sync thread has run every queued sync and waits for the next (queue empty, thread waiting). */
	public static void waitForSyncs() throws Exception {
		final MCCBackgroundSyncThread thread = MCCBackgroundSyncThread.getInstance();
		// Reads the private field by name, so renaming m_queue in the thread breaks this.
		final BlockingQueue<?> queue = (BlockingQueue<?>) field(MCCBackgroundSyncThread.class, "m_queue").get(thread);
		// An empty queue alone is not enough: the thread may have taken the last sync and still be
		// running it. WAITING means it is blocked waiting for the next one.
		waitFor("the sync queue to drain", () -> queue.isEmpty() && thread.getState() == Thread.State.WAITING);
	}

	private static Field field(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		// The fields read here are not public.
		field.setAccessible(true);
		return field;
	}

	private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
		field(owner, name).set(null, value);
	}

	/** Idles the main looper until the condition holds; fails after 20 s. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idles before each check, so callbacks the background threads posted to the main
			// thread have run.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Checked after the condition, so a condition that holds right at the deadline still
			// passes.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Lets the main looper's clock run on, e.g. past a debounce. */
	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		return controller(type, intent).get();
	}

	public static <T extends Activity> ActivityController<T> controller(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume.
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** The next activity the app started (oldest first), checked to be of the given type. */
	public static Intent started(Activity from, Class<? extends Activity> type) {
		// Each call takes the intent off the queue, so a second call returns the next started
		// activity.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(type.getSimpleName() + " not started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	public static <T extends Activity> T next(Activity from, Class<T> type) {
		return start(type, started(from, type));
	}

	/** From the BMI step, Next through weight goal and activity level to the daily calorie budget. */
	public static MCCWizardDailyCalorieBudgetActivity toBudget(MCCWizardCalculateBMIActivity bmi) {
		click(bmi, R.id.next_button);
		MCCWizardWeightGoalActivity goal = next(bmi, MCCWizardWeightGoalActivity.class);
		click(goal, R.id.next_button);
		MCCWizardActivityLevelActivity level = next(goal, MCCWizardActivityLevelActivity.class);
		click(level, R.id.next_button);
		return next(level, MCCWizardDailyCalorieBudgetActivity.class);
	}

	public static void click(Activity activity, int id) {
		// performClick returns false when no click listener is set, so this also fails for a view
		// that does nothing.
		assertTrue(activity.findViewById(id).performClick());
	}

	public static WheelView wheel(Activity activity, int id) {
		return (WheelView) activity.findViewById(id);
	}

	/** The value shown in a wizard row. */
	public static String rowValue(Activity activity, int rowId) {
		return text(activity.findViewById(rowId).findViewById(R.id.text_value));
	}

	public static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** The form row (registration_text_field or _check_field) labelled so. */
	public static View formRow(Activity activity, String label) {
		View row = findLabelled(activity.getWindow().getDecorView(), label);
		assertNotNull("no form row " + label, row);
		return row;
	}

	private static View findLabelled(View view, String label) {
		// Depth-first; the first label with this text wins.
		if (view.getId() == R.id.label && label.equals(text(view))) {
			// The label sits two levels below the row's root view, so a layout change here breaks
			// every form lookup.
			return (View) view.getParent().getParent();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findLabelled(((ViewGroup) view).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static void type(Activity activity, String label, String value) {
		((EditText) formRow(activity, label).findViewById(R.id.edit)).setText(value);
	}

	public static void check(Activity activity, String label, boolean checked) {
		((CheckBox) formRow(activity, label).findViewById(R.id.checkbox)).setChecked(checked);
	}

	/** The error shown under a form row, or null when it is hidden. */
	public static String error(Activity activity, String label) {
		View error = formRow(activity, label).findViewById(R.id.error_text_field);
		// Null, not empty text, when the error is hidden.
		return error.getVisibility() == View.VISIBLE ? text(error) : null;
	}

	/** Signs in through the login screen and waits until it has finished (the user is synced). */
	public static MCCLoginActivity logIn(Intent intent, String email, String password) throws InterruptedException {
		final MCCLoginActivity login = start(MCCLoginActivity.class, intent);
		type(login, "Email", email);
		type(login, "Password", password);
		click(login, R.id.next_button);
		// Finishing is the only thing waited for; syncs it queued may still be running.
		waitFor("the login to finish", () -> login.isFinishing());
		return login;
	}
}
