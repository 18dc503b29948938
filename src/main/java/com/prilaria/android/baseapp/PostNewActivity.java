/*
 * Edits a forum topic and either posts it or stores it as a draft. onCreate runs the shared
 * setupEditor, then fills the subject from TopicName and the folder spinner from the comma list
 * FolderDisplayNames. Post builds a form of loginId, productId, subject and body, lets
 * addPostFields add the target, shows a blocking progress dialog and hands the form to
 * executePost; the task answers through setResponse into postFinished. The reply screen overrides
 * getDraftType, getFolderIndex, getTopicName, addPostFields and executePost, so post, postFinished
 * and saveDraft serve both screens.
 */
package com.prilaria.android.baseapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.prilaria.android.baseapp.helpers.ForumsPostTopicTask;
import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.helpers.SbdDatabase;
import com.prilaria.android.baseapp.helpers.SbdDatabase.DRAFT_SCHEMA;
import com.prilaria.android.baseapp.templates.ModuleActivity;
import com.prilaria.android.mcc.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Writes a new topic in one of the forum's folders, then posts it or saves it as a draft. Opened
 * from PostsActivity, or from DraftsActivity with the draft's text. PostNewReplyActivity reuses
 * the screen through the protected methods.
 */
public class PostNewActivity extends ModuleActivity implements ForumsPostTopicTask.Listener {

	/**
	 * Dialog ids for onCreateDialog; DIALOG_POSTING stays up until postFinished removes it and
	 * shows one of the other two on failure.
	 */
	private static final int DIALOG_NETWORK_ERROR = 0;
	private static final int DIALOG_POSTING = 1;
	private static final int DIALOG_POST_FAILED = 2;

	/**
	 * Request code for the login screen, matched in onActivityResult to resume posting.
	 */
	private static final int REQUEST_LOGIN = 1;

	/** Id of the draft being edited, or -1 when the post is not a saved draft. */
	private long draftId;
	/**
	 * Message field, found by the layout-specific id in setupEditor and read by post and
	 * saveDraft.
	 */
	private EditText body;
	private EditText topic;
	private Spinner folder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come first: setupEditor runs the base class setup with the layout, and only after
		// that can the views here be looked up.
		setupEditor(savedInstanceState, R.layout.post_new, "new_topic_setting_name", "topic_title", "New Topic",
				R.id.post_message, R.id.savedraft_button);
		topic = (EditText) findViewById(R.id.post_topic);
		topic.setText(getIntent().getStringExtra("TopicName"));

		folder = (Spinner) findViewById(R.id.post_folder);
		ArrayAdapter<String> folders = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getList("FolderDisplayNames"));
		folders.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		folder.setAdapter(folders);
		// Out-of-range indexes keep the spinner's default; e.g. index 4 with three folders, or any
		// index with no folders, selects nothing new.
		int folderIndex = getIntent().getIntExtra("FolderIndex", 0);
		if (folderIndex >= 0 && folderIndex < folders.getCount()) {
			folder.setSelection(folderIndex);
		}
	}

	/**
	 * Sets up what the topic and reply screens share: heading, back button, message text from
	 * PostMessage, and the Post, Save Draft and Cancel buttons.
	 */
	protected void setupEditor(Bundle savedInstanceState, int layoutId, String settingNameKey, String titleKey,
			String defaultTitle, int bodyId, int saveDraftButtonId) {
		// Runs the base class setup with the chosen layout and settings name; views are looked up
		// only after it.
		super.onCreate(savedInstanceState, getIntent(), layoutId, settingNameKey);
		BaseApplication.getInstance().logPage(getSbdSettings().getString(getActivityPrefSet(), "omniture", ""),
				getSbdSettings().getString(getActivityPrefSet(), "channel", ""));
		getHelper().setTextViewStyledText(R.id.title, getHelper().getString(titleKey, defaultTitle), "title_font", "title_font_color", "title_font_size");

		setBackButton(BaseApplication.getDrawableFromResourceName(getHelper().getString("navigation_back_button", null), this),
				new View.OnClickListener() {
			public void onClick(View v) {
				finishWithoutTransition();
			}
		});

		// A DraftId extra marks an edited draft; without it, -1 makes saveDraft insert a new row
		// and postFinished leave the drafts untouched.
		draftId = getIntent().getLongExtra("DraftId", -1);
		body = (EditText) findViewById(bodyId);
		body.setText(getIntent().getStringExtra("PostMessage"));

		setupButton(R.id.post_button, "post_button_image", "post_button", new View.OnClickListener() {
			public void onClick(View v) {
				post();
			}
		});
		setupButton(saveDraftButtonId, "save_draft_button_image", "save_button", new View.OnClickListener() {
			public void onClick(View v) {
				saveDraft();
			}
		});
		setupButton(R.id.cancel_button, "cancel_button_image", "cancel_button", new View.OnClickListener() {
			public void onClick(View v) {
				finishWithoutTransition();
			}
		});
	}

	/**
	 * The image and title settings replace the layout's own only when they are set.
	 */
	private void setupButton(int buttonId, String imageKey, String keyPrefix, View.OnClickListener listener) {
		Button button = (Button) findViewById(buttonId);
		Drawable drawable = BaseApplication.getDrawableFromResourceName(getHelper().getString(imageKey, null), this);
		if (drawable != null) {
			button.setBackgroundDrawable(drawable);
		}
		String title = getHelper().getString(keyPrefix + "_title", null);
		if (title != null) {
			SbdActivityHelper.setTextViewStyledText(this, button, title, keyPrefix + "_font", keyPrefix + "_font_color", keyPrefix + "_font_size");
		}
		// Half-transparent white (alpha 127) as the press highlight.
		SbdActivityHelper.configureHighlighButton(button, Color.argb(127, 255, 255, 255));
		button.setOnClickListener(listener);
	}

	/**
	 * Splits a comma list extra such as FolderIds; a missing or empty extra gives no items.
	 */
	protected String[] getList(String extraName) {
		String list = getIntent().getStringExtra(extraName);
		// e.g. "12, 15" gives {"12", " 15"}; items are not trimmed here, so callers trim.
		return list == null || list.length() == 0 ? new String[0] : list.split(",");
	}

	/**
	 * Draft type stored by saveDraft: 0 for topics, 1 in the reply screen.
	 */
	protected int getDraftType() {
		return 0;
	}

	protected int getFolderIndex() {
		return folder.getSelectedItemPosition();
	}

	protected String getTopicName() {
		return topic.getText().toString();
	}

	protected void addPostFields(List<NameValuePair> requestBody) {
		String[] ids = getList("FolderIds");
		int index = getFolderIndex();
		// folderId is the FolderIds entry at the spinner position, trimmed: FolderIds "12, 15"
		// with position 1 sends "15"; a position of -1 or past the ids sends an empty string.
		requestBody.add(new BasicNameValuePair("folderId", index >= 0 && index < ids.length ? ids[index].trim() : ""));
	}

	protected void executePost(List<NameValuePair> requestBody) {
		// is_testing switches to the test submission link; a missing link setting gives an empty
		// URL.
		String url = getHelper().getBoolean("is_testing", false) ? getHelper().getString("test_post_submition_link", "")
				: getHelper().getString("post_submition_link", "");
		ForumsPostTopicTask task = new ForumsPostTopicTask(this);
		task.setBody(requestBody);
		task.execute(url);
	}

	/**
	 * A signed-out user is sent to log in first; onActivityResult posts once that succeeded.
	 */
	private void post() {
		if (!getSbdSettings().isUserLoggedIn()) {
			// The login screen reports back through onActivityResult with REQUEST_LOGIN; the form
			// is built only after that.
			BaseApplication.getInstance().getApplicationControlCenter().launchLogin(this, this,
					"Please log in to post to the forums.", REQUEST_LOGIN);
			return;
		}
		List<NameValuePair> requestBody = new ArrayList<NameValuePair>();
		requestBody.add(new BasicNameValuePair("loginId", getSbdSettings().getForumUserLoginId()));
		requestBody.add(new BasicNameValuePair("productId", getHelper().getString("productId", "")));
		requestBody.add(new BasicNameValuePair("subject", getTopicName()));
		requestBody.add(new BasicNameValuePair("body", body.getText().toString()));
		// Subclass hook: the topic adds folderId, the reply adds messageId.
		addPostFields(requestBody);
		// Shown before the task starts, so the non-cancelable dialog is up for the whole request.
		showDialog(DIALOG_POSTING);
		executePost(requestBody);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Posts only after a successful login; a cancelled login leaves the text in the editor
		// unsent.
		if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && getSbdSettings().isUserLoggedIn()) {
			post();
		}
	}

	@Override
	public void setResponse(ForumsPostTopicTask.Response response) {
		// Passes the topic task's result to the shared handler.
		postFinished(response.error, response.responseStatusCode, response.rawResponse);
	}

	/**
	 * Success is HTTP 200 with a body other than "0"; a posted draft is then removed from the
	 * drafts.
	 */
	protected void postFinished(boolean error, int statusCode, String rawResponse) {
		// The progress dialog goes in every case, before the outcome is shown.
		removeDialog(DIALOG_POSTING);
		// e.g. status 200 with body "1" succeeds; 200 with " 0\n" trims to "0" and fails; a null
		// body or any other status also fails.
		if (!error && statusCode == HttpStatus.SC_OK && rawResponse != null && !rawResponse.trim().equals("0")) {
			if (draftId != -1) {
				BaseApplication.getInstance().getSbdDatabase().deleteDraft(draftId);
			}
			// RESULT_OK tells PostsActivity to fetch its list again.
			setResult(RESULT_OK);
			finishWithoutTransition();
		}
		else {
			// A transport error gets the network dialog, a refused post the post-failed dialog;
			// the editor stays open so the text can be sent again.
			showDialog(error ? DIALOG_NETWORK_ERROR : DIALOG_POST_FAILED);
		}
	}

	/**
	 * Stores the post with the extras it was opened with, updating the draft it came from, and
	 * closes the screen.
	 */
	private void saveDraft() {
		Intent intent = getIntent();
		// Keys come from DRAFT_SCHEMA; the opening extras are stored too, so the draft can reopen
		// with the same folders, parent message and link.
		Map<String, Object> draft = new HashMap<String, Object>();
		draft.put(DRAFT_SCHEMA.TYPE, Integer.valueOf(getDraftType()));
		draft.put(DRAFT_SCHEMA.CREATOR, intent.getStringExtra("post_creator"));
		draft.put(DRAFT_SCHEMA.FOLDER_IDs, intent.getStringExtra("FolderIds"));
		draft.put(DRAFT_SCHEMA.FOLDER_NAMEs, intent.getStringExtra("FolderNames"));
		draft.put(DRAFT_SCHEMA.FOLDER_DISPLAY_NAMEs, intent.getStringExtra("FolderDisplayNames"));
		// The topic screen stores the spinner position, the reply screen the FolderIndex extra it
		// was opened with.
		draft.put(DRAFT_SCHEMA.FOLDER_ID_INDEX, Integer.valueOf(getFolderIndex()));
		draft.put(DRAFT_SCHEMA.TOPIC_NAME, getTopicName());
		draft.put(DRAFT_SCHEMA.BODY, body.getText().toString());
		draft.put(DRAFT_SCHEMA.PARENT_ID, intent.getStringExtra("post_message_id"));
		draft.put(DRAFT_SCHEMA.REPLIED_TO, intent.getStringExtra("reply_to"));
		draft.put(DRAFT_SCHEMA.LINK, intent.getStringExtra("ForumLink"));
		draft.put(DRAFT_SCHEMA.MODULE, getModulePrefSetName());
		draft.put(DRAFT_SCHEMA.AUTHOR, intent.getStringExtra("post_author"));
		// Set on update as well, so a re-saved draft carries the latest save time.
		draft.put(DRAFT_SCHEMA.DATE_CREATED, Long.valueOf(System.currentTimeMillis()));
		SbdDatabase database = BaseApplication.getInstance().getSbdDatabase();
		// An edited draft is updated under its id; a new one is inserted.
		if (draftId != -1) {
			draft.put(DRAFT_SCHEMA.ID, Long.valueOf(draftId));
			database.updateDraft(draft);
		}
		else {
			database.insertDraft(draft);
		}
		// Closes without RESULT_OK, so PostsActivity does not refetch after a draft save.
		finishWithoutTransition();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_NETWORK_ERROR:
			dialog = new AlertDialog.Builder(this)
			.setMessage("Network Status - This feature requires a wifi or wireless connection to the internet.")
			.setPositiveButton("OK", null)
			.create();
			break;

		case DIALOG_POST_FAILED:
			dialog = new AlertDialog.Builder(this)
			.setMessage("Sorry, your post could not be submitted.")
			.setPositiveButton("OK", null)
			.create();
			break;

		case DIALOG_POSTING:
			// Not cancelable, so a second Post cannot start while one is in flight; postFinished
			// removes it.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage("Posting...");
			dialog = progressDialog;
			break;

		default:
			// Other ids fall back to the base class.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean handleBackButton() {
		return false;
	}

	@Override
	public boolean showAds() {
		// No ads on the editor.
		return false;
	}
}
