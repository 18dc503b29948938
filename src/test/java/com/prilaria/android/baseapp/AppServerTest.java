package com.prilaria.android.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.prilaria.android.baseapp.helpers.SbdSettings;
import com.prilaria.android.host.StandInServer;
import com.prilaria.android.host.StartApp;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the forum and newsletter tests share: the app as a new install (BaseApplication keeps its
 * first instance in a static, which would outlive the test's Application), the stand-in server the
 * test starts when it wants one, and bounded waits that idle the main looper.
 */
public abstract class AppServerTest {
	protected final StandInServer server = new StandInServer();
	/**
	 * The server is stopped only if this test started it. Tests that never call startServer leave
	 * it alone.
	 */
	private boolean serverUp;

	@Before
	public void newInstall() throws Exception {
		StartApp.newInstall();
		// Initializing after the new install means the settings this test reads belong to the
		// fresh instance.
		BaseApplication.getInstance().initialize();
	}

	@After
	public void stopServer() {
		if (serverUp) {
			server.stop();
		}
	}

	protected void startServer() throws Exception {
		server.start();
		serverUp = true;
	}

	protected static SbdSettings settings() {
		return BaseApplication.getInstance().getSbdSettings();
	}

	/** Runs the main looper (its clock too) until the condition holds; fails after 10 s. */
	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// The timeout runs on the wall clock. Each round also moves the looper's own clock on 50
		// ms, so delayed posts come due.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			// The condition is checked before the deadline, so a condition that holds on the last
			// round still passes.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// The short real sleep gives worker threads time to post their results to the main
			// looper.
			Thread.sleep(10);
		}
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The activity the screen started next (waiting for it), checked to be of the given type. */
	protected static Intent started(final Activity from, Class<? extends Activity> type) throws InterruptedException {
		final Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns. The array lets the lambda hand
		// that intent out, and only the first one started is checked.
		waitFor(type.getSimpleName() + " to start", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(type.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	protected static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
		return start(type, started(from, type));
	}

	protected static void click(Activity activity, int id) {
		assertTrue(activity.findViewById(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void tapRow(ListActivity activity, int position) {
		ListView list = activity.getListView();
		// The row passed in is a fresh one from the adapter, not the one on screen. Both position
		// and id are the position.
		list.performItemClick(row(activity, position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The row the screen's adapter makes for a position. */
	protected static View row(ListActivity activity, int position) {
		ListView list = activity.getListView();
		return list.getAdapter().getView(position, null, list);
	}

	protected static int rows(ListActivity activity) {
		// A screen that has not set an adapter yet counts as zero rows.
		return activity.getListAdapter() == null ? 0 : activity.getListAdapter().getCount();
	}

	/** Every non-empty text shown in a view, joined by "|". */
	protected static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder all = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View child = ((ViewGroup) view).getChildAt(i);
			// Children that are INVISIBLE or GONE add nothing. The visibility of the top view
			// itself is not checked.
			String text = child.getVisibility() == View.VISIBLE ? texts(child) : "";
			// A separator goes only between non-empty texts. For example, "A", "" and "B" join to
			// "A|B".
			all.append(all.length() > 0 && text.length() > 0 ? "|" : "").append(text);
		}
		return all.toString();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The alert (not a spinner) shown last, if it is still showing, or null. */
	protected static AlertDialog alertDialog() {
		AlertDialog alert = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// ProgressDialog is a subclass of AlertDialog, so it has to be left out by name. The
			// last match in shown order wins.
			alert = dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) ? (AlertDialog) dialog : alert;
		}
		return alert == null || !alert.isShowing() ? null : alert;
	}

	protected static String alert() {
		return alertDialog() == null ? null : shadowOf(alertDialog()).getMessage().toString();
	}

	/** Presses an alert's button (its handler runs on the main looper). */
	protected static void press(AlertDialog dialog, int button) {
		assertTrue(dialog.getButton(button).performClick());
		// The button's handler is posted, so the looper is idled for it to run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Whether a screen still shows a spinner of its own. Robolectric's removeDialog only drops the
	 * dialog from the activity's managed dialogs, without dismissing it, so that is what is checked.
	 */
	protected static boolean spinnerShowing() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only managed dialog ids 0 to 9 are looked up. A spinner counts only while it is
			// showing and still registered under one of them.
			for (int id = 0; dialog instanceof ProgressDialog && dialog.isShowing() && id < 10; id++) {
				if (shadowOf(dialog.getOwnerActivity()).getDialogById(id) == dialog) {
					return true;
				}
			}
		}
		return false;
	}

	protected static void assertStarted(Intent intent, Class<?> type) {
		assertNotNull(intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
	}
}
