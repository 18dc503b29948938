/*
 * Runs the newsletter signup from app launch. StartApp.launch() must reach the signup screen on a
 * first start; a later start is checked by building the splash and seeing it open the start module
 * directly. With startServer() the subscription arrives on the server; without it, the signup is
 * kept in application settings and sent on a later start. Settings changed before firstStart(), as
 * in the date test, shape the signup screen that firstStart() opens.
 */
package com.prilaria.android.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;

import com.prilaria.android.baseapp.helpers.EHPropertiesList;
import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.host.StartApp;
import com.prilaria.android.mcc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The newsletter jobs from a first start, against the stand-in server's subscribe endpoint. */
@RunWith(RobolectricTestRunner.class)
public class NewsletterTest extends AppServerTest {

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> startModule() {
		// The start module's activity class comes from module settings, so the tests follow
		// whatever type module_v2_0 is configured as. The helper's result is not typed as an
		// Activity class, hence the unchecked cast.
		return (Class<? extends Activity>) SbdActivityHelper.getActivityClassForModule("module_v2_0");
	}

	/** A first start: the splash hands over to the signup screen. */
	private static SignupActivity firstStart() throws Exception {
		Activity reached = StartApp.launch();
		assertEquals(SignupActivity.class, reached.getClass());
		return (SignupActivity) reached;
	}

	/** A later start: the splash goes straight to the start module. */
	private static void laterStart() throws Exception {
		// This only passes if the splash starts the start module, which shows the signup screen is
		// not shown again.
		started(Robolectric.buildActivity(SplashActivity.class).setup().get(), startModule());
	}

	private static void signUp(SignupActivity signup, String email) {
		((EditText) signup.findViewById(R.id.enter_email)).setText(email);
		click(signup, R.id.signup_button);
	}

	private static void dismissAlert() {
		alertDialog().dismiss();
	}

	private static EHPropertiesList app() {
		return settings().getApplicationPrefSet();
	}

	@Test
	public void firstStartSignsUpAndThankYouGetsStarted() throws Exception {
		startServer();
		SignupActivity signup = firstStart();
		// Each malformed address raises the same alert and sends nothing, as the empty
		// subscription list then confirms.
		for (String bad : new String[] { "bob.example.com", "bob@example" }) {
			signUp(signup, bad);
			assertEquals("Please enter a valid email address.", alert());
			dismissAlert();
		}
		assertTrue(server.subscriptions().isEmpty());
		signUp(signup, "bob@example.com");
		ThankYouActivity thanks = next(signup, ThankYouActivity.class);
		assertEquals("bob@example.com", server.subscriptions().get(0).email);
		assertFalse(spinnerShowing());
		assertEquals("Thank you for signing up!", text(thanks, R.id.enter_email_label));
		click(thanks, R.id.get_started_button);
		assertStarted(shadowOf(thanks).getNextStartedActivity(), startModule());
		// Once signup is done, the next start skips the signup screen.
		laterStart();
	}

	@Test
	public void uncheckedGoesToStartModuleAndSignupIsNotShownAgain() throws Exception {
		SignupActivity signup = firstStart();
		((CheckBox) signup.findViewById(R.id.signup_free_southdiet)).setChecked(false);
		click(signup, R.id.signup_button);
		assertStarted(shadowOf(signup).getNextStartedActivity(), startModule());
		laterStart();
	}

	@Test
	public void serverDownStillThanksAndTheSavedSignupIsSentOnceLater() throws Exception {
		SignupActivity signup = firstStart();
		signUp(signup, "carol@example.com");
		next(signup, ThankYouActivity.class);
		assertFalse(spinnerShowing());
		// With no server, the full submit URL is saved with the email already filled in, together
		// with a needs-post flag.
		assertEquals("http://127.0.0.1:18089/newsletter/subscribe?email=carol@example.com",
				app().getString("newsletter_submit_string", null));
		assertTrue(app().getBoolean("newsletter_needs_post", false));
		startServer();
		laterStart();
		// The later start sends the saved request and clears the flag. The second start must not
		// send it again, so the server sees exactly one subscription.
		waitFor("the saved signup to be sent", () -> !app().getBoolean("newsletter_needs_post", true));
		laterStart();
		assertEquals(1, server.subscriptions().size());
		assertEquals("carol@example.com", server.subscriptions().get(0).email);
	}

	@Test
	public void dateOptionAsksForTheDateAndSendsIt() throws Exception {
		startServer();
		EHPropertiesList newsletter = settings().getPrefSet("newsletter");
		newsletter.putBoolean("enable_date", true);
		// Turning on the date option, with a link that has two %@ slots, makes the form require a
		// birth date and send it as the second value.
		newsletter.putString("newsletter_submit_link", "http://127.0.0.1:18089/newsletter/subscribe?email=%@&date=%@");
		SignupActivity signup = firstStart();
		assertEquals(View.VISIBLE, signup.findViewById(R.id.date_button).getVisibility());
		signUp(signup, "dana@example.com");
		assertEquals("Please select your baby's birth date.", alert());
		dismissAlert();
		click(signup, R.id.date_button);
		AlertDialog picker = alertDialog();
		((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(2011, 2, 4);
		press(picker, AlertDialog.BUTTON_POSITIVE);
		assertTrue(text(signup, R.id.date_label).contains("Mar 4, 2011"));
		click(signup, R.id.signup_button);
		next(signup, ThankYouActivity.class);
		assertEquals("dana@example.com", server.subscriptions().get(0).email);
		assertEquals("2011-03-04", server.subscriptions().get(0).date);
	}
}
