/*
 * Drives the forum screens through Robolectric the way a user would: each test starts screens,
 * taps rows and buttons, then reads back row texts, alerts and the spinner using the inherited
 * helpers. The private helpers chain together: forums() waits for the forum list to fill, forum()
 * opens a forum from it, thread() opens a post from that, and drafts() reaches the
 * unpublished-posts list. Tests that need answers call startServer() first; tests that skip it see
 * the offline behaviour. signIn() writes the logged-in state straight into settings, so it must
 * run before a screen reads that state.
 */
package com.prilaria.android.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.helpers.SbdDatabase.DRAFT_SCHEMA;
import com.prilaria.android.host.StandInServer;
import com.prilaria.android.mcc.R;
import com.prilaria.android.mcc.ui.MCCLoginActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The forum jobs, each as a new user would do them, against the stand-in server's seeded forums. */
@RunWith(RobolectricTestRunner.class)
public class ForumsTest extends AppServerTest {
	/**
	 * Exact text of the offline alert. Tests compare it whole and poll until it appears, so any
	 * change to the app's wording breaks those waits.
	 */
	private static final String NETWORK = "Network Status - This feature requires a wifi or wireless connection to the internet.";

	private static Intent forumIntent(Class<? extends Activity> type) {
		// Every forum screen here gets the module_pname extra, looked up through settings from the
		// forum_main setting name, so the screen can find its module's settings.
		return new Intent(RuntimeEnvironment.getApplication(), type)
				.putExtra("module_pname", settings().getModulePnameFromMainSettingName("forum_main"));
	}

	/** The forums tab, once its feed has been answered. */
	private static ForumsActivity forums() throws Exception {
		final ForumsActivity forums = start(ForumsActivity.class, forumIntent(ForumsActivity.class));
		// The feed is answered off the main thread, so the list is polled until it has a row. With
		// the server down the list still gets a "No forums found." row, which is why the offline
		// test can use this helper too.
		waitFor("the forums", () -> rows(forums) > 0);
		return forums;
	}

	/** A forum's posts, opened from the forums tab. */
	private static PostsActivity forum(int position) throws Exception {
		ForumsActivity forums = forums();
		tapRow(forums, position);
		// next() picks up the activity that the tap started. Its posts are then polled for the
		// same way the forums were.
		final PostsActivity posts = next(forums, PostsActivity.class);
		waitFor("the posts", () -> rows(posts) > 0);
		return posts;
	}

	/**
	 * The same pattern one level down: tapping a post row opens another PostsActivity that holds
	 * that thread.
	 */
	private static PostsActivity thread(PostsActivity posts, int position) throws Exception {
		tapRow(posts, position);
		final PostsActivity thread = next(posts, PostsActivity.class);
		waitFor("the thread", () -> rows(thread) > 0);
		return thread;
	}

	/** What a login leaves behind (the app's login screen is the account issue's job). */
	private StandInServer.User signIn() {
		// The account is created on the server so that later posting, replying and logging in find
		// it. On the app side only settings change; the login screen is never used.
		StandInServer.User jane = server.addAccount("jane@example.com", "secret", "Jane D");
		settings().setUserLoggedIn();
		// The forum login id is stored as the string form of the server's numeric id. Posts made
		// afterwards are credited to this account's display name.
		settings().setForumUserLoginId("" + jane.id);
		return jane;
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Saving a draft finishes the editor at once, unlike posting. That is why isFinishing is
	 * asserted directly here instead of being waited for.
	 */
	private static void draftTopic(PostsActivity posts, String subject) throws Exception {
		click(posts, R.id.post_new_topic_button);
		PostNewActivity topic = next(posts, PostNewActivity.class);
		type(topic, R.id.post_topic, subject);
		type(topic, R.id.post_message, subject + " text");
		click(topic, R.id.savedraft_button);
		assertTrue(topic.isFinishing());
	}

	private static DraftsActivity drafts() throws Exception {
		ForumsActivity forums = forums();
		View unpublished = forums.findViewById(R.id.unpublished_posts);
		// The unpublished-posts header is expected to be visible here because a draft has been
		// stored. With no drafts it is GONE, as the first test and the draft-deletion test check.
		assertEquals(View.VISIBLE, unpublished.getVisibility());
		assertEquals("Unpublished Posts", texts(unpublished));
		assertTrue(unpublished.performClick());
		return next(forums, DraftsActivity.class);
	}

	@Test
	public void forumsTabListsTheForums() throws Exception {
		startServer();
		ForumsActivity forums = forums();
		assertEquals(3, rows(forums)); // two forums and the blank cell
		assertEquals("Getting Started", texts(row(forums, 0)));
		assertEquals("Weight Loss Support", texts(row(forums, 1)));
		// The spinner must be gone once the feed has been answered.
		assertFalse(spinnerShowing());
		assertEquals(View.GONE, forums.findViewById(R.id.unpublished_posts).getVisibility());
	}

	@Test
	public void serverDownShowsNetworkMessageAndDropsSpinner() throws Exception {
		// There is no startServer() here, so the feed request fails and the list shows its
		// empty-state row instead of forums.
		ForumsActivity forums = forums();
		assertEquals("No forums found.", texts(row(forums, 0)));
		assertEquals(NETWORK, alert());
		assertFalse(spinnerShowing());
	}

	/** With the server gone after the forums opened, each forum screen drops its spinner and says so. */
	@Test
	public void forumScreensTellOfALostConnection() throws Exception {
		startServer();
		signIn();
		PostsActivity posts = forum(0);
		PostsActivity thread = thread(posts, 0);
		assertTrue(row(thread, 1).findViewById(R.id.reply_button).performClick());
		// Both editor intents are captured while the server is still up, so the editors can be
		// restarted after it stops without going back through the lists.
		Intent replyEditor = started(thread, PostNewReplyActivity.class);
		click(posts, R.id.post_new_topic_button);
		Intent topicEditor = started(posts, PostNewActivity.class);
		// From here on every request fails. Each screen below must show the network alert and drop
		// its spinner, and each editor must stay open so the typed text is kept.
		server.stop();
		for (Intent list : new Intent[] { posts.getIntent(), thread.getIntent() }) {
			start(PostsActivity.class, list);
			waitFor("the network message", () -> NETWORK.equals(alert()));
			assertFalse(spinnerShowing());
			// Dismissed before the next screen starts, so the alert that screen raises is the one
			// being checked.
			alertDialog().dismiss();
		}
		PostNewActivity topic = start(PostNewActivity.class, topicEditor);
		type(topic, R.id.post_topic, "Lunch");
		type(topic, R.id.post_message, "Soup?");
		PostNewReplyActivity reply = start(PostNewReplyActivity.class, replyEditor);
		type(reply, R.id.reply, "Thanks!");
		for (Activity editor : new Activity[] { topic, reply }) {
			click(editor, R.id.post_button);
			waitFor("the network message", () -> NETWORK.equals(alert()));
			assertFalse(spinnerShowing());
			assertFalse(editor.isFinishing());
			alertDialog().dismiss();
		}
		ForumLoginActivity login = start(ForumLoginActivity.class, forumIntent(ForumLoginActivity.class));
		type(login, R.id.login_email, "jane@example.com");
		type(login, R.id.login_password, "secret");
		click(login, R.id.login_button);
		// signIn() set the logged-in flag earlier, so this wait only ends once the failed attempt
		// has cleared it.
		waitFor("the failed login", () -> !settings().isUserLoggedIn());
		assertFalse(spinnerShowing());
		assertFalse(login.isFinishing());
	}

	@Test
	public void forumListsPostsAndPostOpensItsThread() throws Exception {
		startServer();
		PostsActivity posts = forum(0);
		assertEquals(2, rows(posts));
		// Expected row texts are the row's views joined by "|". The date goes through the app's
		// own feedToDisplayDate, so the expectation is formatted the same way the row is.
		assertEquals("My first week|General Chat  " + SbdActivityHelper.feedToDisplayDate("2011-03-04 16:00:00 UTC"),
				texts(row(posts, 0)));
		PostsActivity thread = thread(posts, 0);
		assertEquals(3, rows(thread));
		assertEquals("From: Jane D|#1|" + SbdActivityHelper.feedToDisplayDate("2011-03-04 15:30:00 UTC") + "|Lost 3 lbs already!",
				texts(row(thread, 0)));
		assertEquals("From: Bob|#2|" + SbdActivityHelper.feedToDisplayDate("2011-03-04 16:00:00 UTC") + "|Great job!\nKeep it up.",
				texts(row(thread, 1)));
	}

	@Test
	public void newTopicAsksSignedOutUserToLogInFirstThenIsInTheForum() throws Exception {
		startServer();
		PostsActivity posts = forum(0);
		click(posts, R.id.post_new_topic_button);
		// While signed out, the new-topic button first asks the login screen for a result instead
		// of opening the editor.
		ShadowActivity.IntentForResult login = shadowOf(posts).getNextStartedActivityForResult();
		assertStarted(login.intent, MCCLoginActivity.class);
		signIn();
		// The login result is handed back by hand after signIn() has left the logged-in state. On
		// RESULT_OK the list then starts the topic editor.
		shadowOf(posts).receiveResult(login.intent, Activity.RESULT_OK, null);
		Intent editor = started(posts, PostNewActivity.class);
		PostNewActivity topic = start(PostNewActivity.class, editor);
		type(topic, R.id.post_topic, "Breakfast ideas");
		((Spinner) topic.findViewById(R.id.post_folder)).setSelection(1);
		type(topic, R.id.post_message, "Eggs or oats?");
		click(topic, R.id.post_button);
		waitFor("the post", topic::isFinishing);
		// The editor's result code is handed back to the list so the list refreshes. The new topic
		// is then polled for in the top row.
		shadowOf(posts).receiveResult(editor, shadowOf(topic).getResultCode(), null);
		waitFor("the topic in the list", () -> texts(row(posts, 0)).startsWith("Breakfast ideas|Recipes and Meals  "));
	}

	@Test
	public void replyAppearsInTheThread() throws Exception {
		startServer();
		signIn();
		PostsActivity thread = thread(forum(0), 0);
		// Row 1 is the second post, so the reply is addressed to that post's author, as the label
		// check shows.
		assertTrue(row(thread, 1).findViewById(R.id.reply_button).performClick());
		Intent editor = started(thread, PostNewReplyActivity.class);
		PostNewReplyActivity reply = start(PostNewReplyActivity.class, editor);
		assertEquals("Reply to: Bob", text(reply, R.id.reply_to_label));
		type(reply, R.id.reply, "Thanks Bob!");
		click(reply, R.id.post_button);
		waitFor("the reply", reply::isFinishing);
		shadowOf(thread).receiveResult(editor, shadowOf(reply).getResultCode(), null);
		// There is now one more row than before. The new reply sits just before the thread's
		// trailing row and is numbered #3, after the two seeded posts.
		waitFor("the reply in the thread", () -> rows(thread) == 4);
		String posted = texts(row(thread, 2));
		assertTrue(posted, posted.startsWith("From: Jane D|#3|") && posted.endsWith("|Thanks Bob!"));
	}

	@Test
	public void draftsAreSavedListedSwitchedAndReopened() throws Exception {
		startServer();
		signIn();
		PostsActivity posts = forum(0);
		draftTopic(posts, "Snack ideas");
		PostsActivity thread = thread(posts, 0);
		// Row 0 this time, so the reply draft is addressed to the first post's author.
		assertTrue(row(thread, 0).findViewById(R.id.reply_button).performClick());
		PostNewReplyActivity reply = next(thread, PostNewReplyActivity.class);
		type(reply, R.id.reply, "Well done!");
		click(reply, R.id.save_draft_button);
		assertTrue(reply.isFinishing());

		DraftsActivity drafts = drafts();
		assertEquals(1, rows(drafts));
		// The drafts list opens on topic drafts. The selector button switches it to reply drafts
		// and back again.
		assertTrue(texts(row(drafts, 0)).startsWith("Snack ideas|Topic: drafted ["));
		click(drafts, R.id.drafts_topics_replies_selector);
		assertTrue(texts(row(drafts, 0)).startsWith("My first week|Reply: drafted ["));
		tapRow(drafts, 0);
		// Tapping a reply draft reopens the reply editor with the saved text and the recipient
		// restored.
		PostNewReplyActivity reopened = next(drafts, PostNewReplyActivity.class);
		assertEquals("Well done!", text(reopened, R.id.reply));
		assertEquals("Reply to: Jane D", text(reopened, R.id.reply_to_label));
		click(drafts, R.id.drafts_topics_replies_selector);
		tapRow(drafts, 0);
		PostNewActivity topic = next(drafts, PostNewActivity.class);
		assertEquals("Snack ideas", text(topic, R.id.post_topic));
		assertEquals("Snack ideas text", text(topic, R.id.post_message));
	}

	@Test
	public void draftDeletedInEditModeAndPostedDraftLeavesTheList() throws Exception {
		startServer();
		signIn();
		PostsActivity posts = forum(0);
		draftTopic(posts, "First");
		draftTopic(posts, "Second");
		DraftsActivity drafts = drafts();
		assertEquals(3, rows(drafts)); // two drafts and the padding row
		// Edit mode turns a row tap into a delete prompt instead of opening the draft. Pressing
		// edit again leaves that mode.
		click(drafts, R.id.edit_button);
		tapRow(drafts, 0);
		assertEquals("Would you like to delete this draft?", alert());
		press(alertDialog(), AlertDialog.BUTTON_POSITIVE);
		// After the deletion one row is left: the remaining draft, with no padding row.
		assertEquals(1, rows(drafts));
		assertTrue(texts(row(drafts, 0)).startsWith("Second|"));
		click(drafts, R.id.edit_button);
		tapRow(drafts, 0);
		PostNewActivity topic = next(drafts, PostNewActivity.class);
		click(topic, R.id.post_button);
		waitFor("the post", topic::isFinishing);
		// The posted draft is removed from the database. getDrafts(-1) returns drafts of both
		// types, as the rotation test relies on.
		assertEquals(0, BaseApplication.getInstance().getSbdDatabase().getDrafts(-1).size());
		// The forum list now starts with the posted topic, and with no drafts left the unpublished
		// header is hidden again.
		assertTrue(texts(row(forum(0), 0)).startsWith("Second|"));
		assertEquals(View.GONE, forums().findViewById(R.id.unpublished_posts).getVisibility());
	}

	/**
	 * Writes a draft row straight to the database without using an editor. Type 0 lists as a topic
	 * and type 1 as a reply, as the selector step in the rotation test shows.
	 */
	private static void saveDraft(int type, String topicName) {
		Map<String, Object> draft = new HashMap<String, Object>();
		draft.put(DRAFT_SCHEMA.TYPE, type);
		draft.put(DRAFT_SCHEMA.TOPIC_NAME, topicName);
		draft.put(DRAFT_SCHEMA.FOLDER_ID_INDEX, 0);
		draft.put(DRAFT_SCHEMA.DATE_CREATED, 1299252600000L);
		BaseApplication.getInstance().getSbdDatabase().insertDraft(draft);
	}

	@Test
	public void draftChosenForDeletionIsTheOneDeletedAfterRotation() throws Exception {
		saveDraft(0, "Topic");
		saveDraft(1, "First");
		saveDraft(1, "Second");
		// setup() runs the full create, start and resume cycle, so the controller can later
		// recreate the screen the way a rotation would.
		ActivityController<DraftsActivity> controller = Robolectric.buildActivity(DraftsActivity.class, forumIntent(DraftsActivity.class)).setup();
		click(controller.get(), R.id.drafts_topics_replies_selector);
		click(controller.get(), R.id.edit_button);
		// Row 1 of the reply list is the second reply draft. It is the only draft expected to be
		// deleted after recreation.
		tapRow(controller.get(), 1);
		// recreate() saves state and builds a new instance, so the pending deletion choice has to
		// travel through that saved state.
		DraftsActivity drafts = controller.recreate().get();
		// The platform shows the confirmation again on the new screen; Robolectric keeps shown
		// dialogs out of the saved state, so it is shown here as the platform would.
		drafts.showDialog(0);
		press(alertDialog(), AlertDialog.BUTTON_POSITIVE);
		List<Map<String, Object>> left = BaseApplication.getInstance().getSbdDatabase().getDrafts(-1);
		// Only the chosen draft may go. The topic and the first reply remain, in the order they
		// were inserted.
		assertEquals(2, left.size());
		assertEquals("Topic", left.get(0).get(DRAFT_SCHEMA.TOPIC_NAME));
		assertEquals("First", left.get(1).get(DRAFT_SCHEMA.TOPIC_NAME));
	}

	@Test
	public void forumLoginRefusesWrongPasswordAndSignsInWithTheRightOne() throws Exception {
		startServer();
		StandInServer.User jane = server.addAccount("jane@example.com", "secret", "Jane D");
		final ForumLoginActivity login = start(ForumLoginActivity.class, forumIntent(ForumLoginActivity.class));
		type(login, R.id.login_email, "jane@example.com");
		type(login, R.id.login_password, "wrong");
		click(login, R.id.login_button);
		// The refusal arrives asynchronously, so the alert is polled for before its text is
		// compared.
		waitFor("the refusal", () -> alert() != null);
		assertEquals("Sorry, your email or password have not been recognized by our system.", alert());
		assertFalse(spinnerShowing());
		assertFalse(settings().isUserLoggedIn());
		alertDialog().dismiss();
		type(login, R.id.login_password, "secret");
		click(login, R.id.login_button);
		waitFor("the login", login::isFinishing);
		// On success the login screen returns RESULT_OK to its caller and stores the server's
		// account id as the forum login id.
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(settings().isUserLoggedIn());
		assertEquals("" + jane.id, settings().getForumUserLoginId());
	}
}
