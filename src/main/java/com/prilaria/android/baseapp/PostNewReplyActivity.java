/*
 * Reuses the topic editor for a reply: onCreate runs setupEditor with the reply layout and labels
 * the message replied to, and the overridden hooks send messageId instead of folderId, take the
 * subject from the thread title extra, save type-1 drafts and post through
 * ForumsPostTopicRepyTask, whose answer reaches the shared postFinished.
 */
package com.prilaria.android.baseapp;

import android.os.Bundle;

import com.prilaria.android.baseapp.helpers.ForumsPostTopicRepyTask;
import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.mcc.R;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Writes a reply to one message of a thread, then posts it or saves it as a reply draft. Opened
 * from PostsActivity's reply buttons, or from DraftsActivity with the draft's text.
 */
public class PostNewReplyActivity extends PostNewActivity implements ForumsPostTopicRepyTask.Listener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// PostNewActivity.onCreate is not called, so its topic and folder views stay null;
		// getTopicName and getFolderIndex below read the intent instead.
		setupEditor(savedInstanceState, R.layout.post_new_reply, "new_reply_setting_name", "reply_title", "Reply",
				R.id.reply, R.id.save_draft_button);
		String replyTo = getIntent().getStringExtra(SbdActivityHelper.INTENT_EXTRA_POST_REPLY_TO);
		// The label is trimmed, then one space and the reply_to author are appended; a missing
		// author leaves just the label and the space.
		SbdActivityHelper.setTextViewStyledText(this, this, R.id.reply_to_label,
				getHelper().getString("reply_to_label", getString(R.string.post_reply_to_label)).trim() + " " + (replyTo != null ? replyTo : ""),
				"reply_font", "reply_font_color", "reply_font_size");
		SbdActivityHelper.setTextViewStyledText(this, this, R.id.reply_label,
				getHelper().getString("reply_body_label", getString(R.string.post_reply_label)),
				"reply_font", "reply_font_color", "reply_font_size");
		SbdActivityHelper.setTextViewStyledText(this, this, R.id.post_topic, getTopicName(),
				"topic_name_font", "topic_name_font_color", "topic_name_font_size");
	}

	@Override
	protected int getDraftType() {
		// Marks the saved draft as a reply.
		return 1;
	}

	@Override
	protected int getFolderIndex() {
		// No folder picker here; the index given by the opener is passed through to the draft.
		return getIntent().getIntExtra("FolderIndex", 0);
	}

	/**
	 * The title of the thread replied to.
	 */
	@Override
	protected String getTopicName() {
		return getIntent().getStringExtra(SbdActivityHelper.INTENT_EXTRA_GLOSSARY_LIST_ITEM_TITLE);
	}

	@Override
	protected void addPostFields(List<NameValuePair> requestBody) {
		requestBody.add(new BasicNameValuePair("messageId", getIntent().getStringExtra(SbdActivityHelper.INTENT_EXTRA_POST_MESSAGE_ID)));
	}

	@Override
	protected void executePost(List<NameValuePair> requestBody) {
		ForumsPostTopicRepyTask task = new ForumsPostTopicRepyTask(this);
		task.setBody(requestBody);
		task.execute(getHelper().getString("reply_submition_link", ""));
	}

	@Override
	public void setResponse(ForumsPostTopicRepyTask.Response response) {
		postFinished(response.error, response.responseStatusCode, response.rawResponse);
	}
}
