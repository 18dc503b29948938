/*
 * Shows a forum's posts or, when started with a post_link extra, one thread's messages; the mode
 * picks layout, settings name, title and fetch task. Both fetch tasks answer through setResponse
 * into showItems, which rebuilds listItems with a trailing null and sets a new PostRowAdapter. A
 * running fetch is handed over on rotation, detached in onPause and reattached in onResume.
 * Tapping a post opens this activity again in thread mode; new topic and reply go through login
 * when needed, and a successful editor return refetches. The chosen post and message are kept in
 * getSbdSettings for the next screen.
 */
package com.prilaria.android.baseapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.prilaria.android.baseapp.helpers.FetchPostDescriptionTask;
import com.prilaria.android.baseapp.helpers.FetchPostsListTask;
import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.helpers.SbdFeedParserHandlerPostDescription;
import com.prilaria.android.baseapp.helpers.SbdFeedParserHandlerPosts;
import com.prilaria.android.baseapp.helpers.TextColorTextView;
import com.prilaria.android.baseapp.templates.ModuleListActivity;
import com.prilaria.android.mcc.R;

/**
 * Lists the posts of the current forum. Started again with the post_link extra, it shows every
 * message of that post's thread instead, each with a reply button.
 */
public class PostsActivity extends ModuleListActivity implements FetchPostsListTask.Listener, FetchPostDescriptionTask.Listener {

	/**
	 * Dialog ids; the progress dialog is shown from onCreate until showItems removes it.
	 */
	private static final int DIALOG_NETWORK_ERROR = 0;
	private static final int DIALOG_PROGRESS = 2;
	/**
	 * Set when onCreateDialog builds the progress dialog and cleared when showItems removes it, so
	 * it is removed once per build.
	 */
	private boolean showingDialog;

	/**
	 * Login request codes resume the chosen action; editor request codes trigger a refetch on
	 * RESULT_OK.
	 */
	private static final int REQUEST_LOGIN_NEW_TOPIC = 1;
	private static final int REQUEST_LOGIN_REPLY = 2;
	private static final int REQUEST_NEW_TOPIC = 3;
	private static final int REQUEST_REPLY = 4;
	private static final String LOGIN_MESSAGE = "Please log in to post to the forums.";

	/** The thread's feed link in thread mode; null when the forum's posts are listed. */
	private String postLink;
	/** Running fetches, handed over on rotation like ForumsActivity's; null once answered. */
	private FetchPostsListTask postsFetch;
	private FetchPostDescriptionTask threadFetch;
	/** The posts feed's folder lists, trimmed, handed to the new topic screen. */
	private String folderIds = "";
	private String folderNames = "";
	private String folderDisplayNames = "";
	/** Posts entries, thread messages or a placeholder String; the trailing null is a blank cell. */
	private Object[] listItems = new Object[0];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		postLink = getIntent().getStringExtra(SbdActivityHelper.INTENT_EXTRA_POST_LINK);
		// Thread mode uses the post_description layout and description_setting_name; list mode
		// uses forum_list and list_setting_name.
		super.onCreate(savedInstanceState, getIntent(), postLink == null ? R.layout.forum_list : R.layout.post_description,
				postLink == null ? "list_setting_name" : "description_setting_name");
		BaseApplication.getInstance().logPage(getSbdSettings().getString(getActivityPrefSet(), "omniture", ""),
				getSbdSettings().getString(getActivityPrefSet(), "channel", ""));
		getHelper().setTextViewStyledText(R.id.title, getWindowTitleText(), "title_font", "title_font_color", "title_font_size");
		// Starts with an empty list until the first fetch answers.
		setListAdapter(new PostRowAdapter(listItems));

		ImageView backButton = (ImageView) findViewById(R.id.navigation_back_button);
		backButton.setImageDrawable(BaseApplication.getDrawableFromResourceName(getHelper().getString("navigation_back_button", null), this));
		SbdActivityHelper.configureHighlighButton(backButton, Color.argb(127, 255, 255, 255));
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishWithoutTransition();
			}
		});

		// The fetch task handed over by the previous instance before a rotation, or null on a
		// fresh start.
		Object retainedFetch = getLastNonConfigurationInstance();
		// Shown in both cases, since a reattached task still answers through setResponse, which
		// removes it.
		showDialog(DIALOG_PROGRESS);
		if (postLink == null) {
			BaseApplication.setCurrentSubActivity(this);
			ImageView newTopicButton = (ImageView) findViewById(R.id.post_new_topic_button);
			Drawable drawable = BaseApplication.getDrawableFromResourceName(getHelper().getString("post_new_topic_button", null), this);
			if (drawable != null) {
				newTopicButton.setImageDrawable(drawable);
			}
			SbdActivityHelper.configureHighlighButton(newTopicButton, Color.argb(127, 255, 255, 255));
			newTopicButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Logged-in users go straight to the editor; others log in first and
					// onActivityResult opens it.
					if (getSbdSettings().isUserLoggedIn()) {
						startNewTopic();
					}
					else {
						launchLogin(REQUEST_LOGIN_NEW_TOPIC);
					}
				}
			});
			// A retained list fetch is reattached instead of starting a second request.
			if (retainedFetch instanceof FetchPostsListTask) {
				postsFetch = (FetchPostsListTask) retainedFetch;
				postsFetch.setListener(this);
			}
			else {
				fetch();
			}
		}
		else if (retainedFetch instanceof FetchPostDescriptionTask) {
			threadFetch = (FetchPostDescriptionTask) retainedFetch;
			threadFetch.setListener(this);
		}
		else {
			fetch();
		}
	}

	/**
	 * Fetches the forum's posts, or in thread mode the thread's messages.
	 */
	private void fetch() {
		if (postLink == null) {
			postsFetch = new FetchPostsListTask(this);
			// The posts link comes from the current forum entry in settings.
			postsFetch.execute(getSbdSettings().getCurrentForumEntry().getForumPostsLink());
		}
		else {
			threadFetch = new FetchPostDescriptionTask(this);
			threadFetch.execute(postLink);
		}
	}

	/**
	 * The forum's title when listing posts, the post's title in thread mode.
	 */
	@Override
	public String getWindowTitleText() {
		return postLink == null ? getSbdSettings().getCurrentForumEntry().getTitle() : getSbdSettings().getCurrentPostEntry().getTitle();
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

		case DIALOG_PROGRESS:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setIndeterminate(true);
			showingDialog = true;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void setResponse(FetchPostsListTask.Response response) {
		// Cleared first, so rotation and pause no longer hand over or detach a finished task.
		postsFetch = null;
		// A null response or error flag counts as a failed fetch; the folder lists then keep their
		// earlier values, empty at first.
		boolean ok = response != null && !response.error;
		if (ok) {
			// Trimmed, e.g. " 12,15 " becomes "12,15"; the items inside are trimmed later by
			// PostNewActivity.
			folderIds = response.folderids.trim();
			folderNames = response.foldernames.trim();
			folderDisplayNames = response.folderdisplaynames.trim();
		}
		showItems(ok ? response.listItems : null, "No posts found.");
	}

	@Override
	public void setResponse(FetchPostDescriptionTask.Response response) {
		threadFetch = null;
		// Same handling for the thread's messages.
		showItems(response != null && !response.error ? response.listItems : null, "No messages found.");
	}

	/**
	 * A failed or empty fetch shows a single placeholder row and the network dialog.
	 */
	private void showItems(Object[] items, String emptyTitle) {
		if (showingDialog) {
			removeDialog(DIALOG_PROGRESS);
			showingDialog = false;
		}
		// e.g. an empty posts fetch gives {"No posts found."}, shown as a placeholder row.
		if (items == null || items.length == 0) {
			items = new Object[] { emptyTitle };
			showDialog(DIALOG_NETWORK_ERROR);
		}
		// append a null place-holder entry -- the list adapter shows it as a blank cell
		listItems = new Object[items.length + 1];
		// e.g. three posts become {p1, p2, p3, null}, four rows in all.
		System.arraycopy(items, 0, listItems, 0, items.length);
		// A new adapter over the new array; the old one still points at the previous array.
		setListAdapter(new PostRowAdapter(listItems));
	}

	public Object onRetainNonConfigurationInstance() {
		// Listeners are detached so the old instance gets no callback, and the new instance's
		// onCreate reattaches; a posts fetch wins, otherwise the thread fetch, or null, is
		// returned.
		if (postsFetch != null) {
			postsFetch.setListener(null);
			return postsFetch;
		}
		if (threadFetch != null) {
			threadFetch.setListener(null);
		}
		return threadFetch;
	}

	public void onPause() {
		super.onPause();
		// Detached so no response reaches the list while paused.
		if (postsFetch != null) {
			postsFetch.setListener(null);
		}
		if (threadFetch != null) {
			threadFetch.setListener(null);
		}
	}

	public void onResume() {
		super.onResume();
		// A fetch that finished while paused delivers its stored response here.
		if (postsFetch != null) {
			postsFetch.setListener(this);
		}
		if (threadFetch != null) {
			threadFetch.setListener(this);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Only posts open; placeholder, blank and message rows are ignored.
		if (listItems[position] instanceof SbdFeedParserHandlerPosts.Entry) {
			SbdFeedParserHandlerPosts.Entry entry = (SbdFeedParserHandlerPosts.Entry) listItems[position];
			// Stored for the thread-mode instance, which reads its title for the header and for
			// replies.
			getSbdSettings().setCurrentPostEntry(entry);
			Intent intent = new Intent(this, PostsActivity.class);
			// Passes this module's settings name on to the new screen.
			intent.putExtra("module_pname", getModulePrefSetName());
			intent.putExtra(SbdActivityHelper.INTENT_EXTRA_POST_LINK, entry.getPostDescriptionLink());
			startActivity(intent);
		}
	}

	private void launchLogin(int requestCode) {
		BaseApplication.getInstance().getApplicationControlCenter().launchLogin(this, this, LOGIN_MESSAGE, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every code needs RESULT_OK and a logged-in user; a cancelled login or an editor closed
		// by Cancel or Save Draft does nothing.
		if (resultCode == RESULT_OK && getSbdSettings().isUserLoggedIn()) {
			if (requestCode == REQUEST_LOGIN_NEW_TOPIC) {
				startNewTopic();
			}
			else if (requestCode == REQUEST_LOGIN_REPLY) {
				startReply();
			}
			else if (requestCode == REQUEST_NEW_TOPIC || requestCode == REQUEST_REPLY) {
				// Posted: fetch again so the new topic or reply shows.
				showDialog(DIALOG_PROGRESS);
				fetch();
			}
		}
	}

	private void startNewTopic() {
		Intent intent = new Intent(this, PostNewActivity.class);
		intent.putExtra("module_pname", getModulePrefSetName());
		intent.putExtra("FolderIds", folderIds);
		intent.putExtra("FolderNames", folderNames);
		intent.putExtra("FolderDisplayNames", folderDisplayNames);
		// The editor opens with the first folder selected.
		intent.putExtra("FolderIndex", 0);
		intent.putExtra("ForumLink", getSbdSettings().getCurrentForumEntry().getForumPostsLink());
		startActivityForResult(intent, REQUEST_NEW_TOPIC);
	}

	/**
	 * Replies to the message stored by the reply button, which survives a trip through login.
	 */
	private void startReply() {
		// Relies on a message having been stored; only reached after the reply button sets it.
		SbdFeedParserHandlerPostDescription.Entry message = getSbdSettings().getCurrentPostDescriptionEntry();
		Intent intent = new Intent(this, PostNewReplyActivity.class);
		intent.putExtra("module_pname", getModulePrefSetName());
		intent.putExtra(SbdActivityHelper.INTENT_EXTRA_POST_MESSAGE_ID, message.getMessageId());
		intent.putExtra(SbdActivityHelper.INTENT_EXTRA_POST_CREATOR, message.getCreator());
		intent.putExtra(SbdActivityHelper.INTENT_EXTRA_POST_AUTHOR, message.getAuthor());
		// The author doubles as the name shown after the reply-to label.
		intent.putExtra(SbdActivityHelper.INTENT_EXTRA_POST_REPLY_TO, message.getAuthor());
		// The post's title becomes the reply's subject through getTopicName.
		intent.putExtra(SbdActivityHelper.INTENT_EXTRA_GLOSSARY_LIST_ITEM_TITLE, getSbdSettings().getCurrentPostEntry().getTitle());
		intent.putExtra("ForumLink", getSbdSettings().getCurrentForumEntry().getForumPostsLink());
		startActivityForResult(intent, REQUEST_REPLY);
	}

	/**
	 * Posts and placeholders use list_row_title_subtitle, thread messages the post layout; rows get
	 * the single, top, middle or bottom background and the trailing null is an invisible cell.
	 */
	private class PostRowAdapter extends ArrayAdapter<Object> {
		PostRowAdapter(Object[] items) {
			super(PostsActivity.this, R.layout.list_row_title_subtitle, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are thread message entries, post entries, placeholder strings, or the trailing
			// null.
			Object item = getItem(position);
			View view;
			if (item instanceof SbdFeedParserHandlerPostDescription.Entry) {
				// Thread messages get the full post layout with a reply button.
				view = getLayoutInflater().inflate(R.layout.post, null, false);
				setupMessageView(view, (SbdFeedParserHandlerPostDescription.Entry) item, position);
			}
			else {
				view = getLayoutInflater().inflate(R.layout.list_row_title_subtitle, null, false);
				// Post entries and placeholder strings share the two-line row; the null tail gets
				// an empty one.
				if (item != null) {
					setupPostView(view, item);
				}
			}
			// The trailing null row is blank space below the list: transparent and invisible.
			if (item == null) {
				view.setBackgroundColor(Color.TRANSPARENT);
				view.setVisibility(View.INVISIBLE);
			}
			else {
				// getCount includes the trailing null, so 2 means one real row; e.g. with four
				// real rows (count 5), position 0 is top, 3 is bottom (5 - 2), 1 and 2 are middle.
				String background = getCount() == 2 ? "list_item_single" : position == 0 ? "list_item_top"
						: position == getCount() - 2 ? "list_item_bottom" : "list_item_middle";
				// Backgrounds come from the application-wide settings, not this module's; a
				// missing one keeps the layout's background.
				Drawable drawable = BaseApplication.getDrawableFromResourceName(getSbdSettings().getApplicationPrefSet().getString(background, null), getContext());
				if (drawable != null) {
					view.setBackgroundDrawable(drawable);
				}
				if (!(item instanceof SbdFeedParserHandlerPostDescription.Entry)) {
					// Message rows get no press highlight; tapping them does nothing, and the
					// reply button is their action.
					SbdActivityHelper.configureHighlighButton(view, BaseApplication.getInstance().getListHighlightColor());
				}
			}
			return view;
		}
	}

	private void setupPostView(View view, Object item) {
		// The post title goes into the item_subtitle view and the folder and date line into
		// item_title.
		TextColorTextView titleView = (TextColorTextView) view.findViewById(R.id.item_subtitle);
		TextColorTextView detailView = (TextColorTextView) view.findViewById(R.id.item_title);
		if (item instanceof SbdFeedParserHandlerPosts.Entry) {
			SbdFeedParserHandlerPosts.Entry entry = (SbdFeedParserHandlerPosts.Entry) item;
			SbdActivityHelper.setTextViewStyledText(this, titleView, entry.getTitle(),
					"list_title_font", "list_title_font_color", "list_title_font_size");
			// e.g. folder name, two spaces, then the pub date converted for display.
			SbdActivityHelper.setTextViewStyledText(this, detailView, entry.getFolderName() + "  " + SbdActivityHelper.feedToDisplayDate(entry.getPubDate()),
					"list_date_font", "list_date_font_color", "list_date_font_size");
		}
		else {
			SbdActivityHelper.setTextViewStyledText(this, titleView, (String) item,
					"list_title_font", "list_title_font_color", "list_title_font_size");
			// Placeholder rows show only the message text.
			detailView.setVisibility(View.GONE);
		}
	}

	private void setupMessageView(View view, final SbdFeedParserHandlerPostDescription.Entry message, int position) {
		Drawable headerBackground = BaseApplication.getDrawableFromResourceName(getHelper().getString("post_header_background", null), this);
		if (headerBackground != null) {
			view.findViewById(R.id.post_header).setBackgroundDrawable(headerBackground);
		}
		SbdActivityHelper.setTextViewStyledText(this, (TextColorTextView) view.findViewById(R.id.author),
				getString(R.string.post_author_from).trim() + " " + message.getAuthor(),
				"list_title_font", "list_title_font_color", "list_title_font_size");
		SbdActivityHelper.setTextViewStyledText(this, (TextColorTextView) view.findViewById(R.id.post_date),
				SbdActivityHelper.feedToDisplayDate(message.getPubDate()), "date_font", "date_font_color", "date_font_size");
		SbdActivityHelper.setTextViewStyledText(this, (TextColorTextView) view.findViewById(R.id.post_number),
				getString(R.string.post_number_prefix).trim() + (position + 1), "date_font", "date_font_color", "date_font_size");
		SbdActivityHelper.setTextViewStyledText(this, (TextColorTextView) view.findViewById(R.id.post_description),
				Html.fromHtml(message.getDescription()), "text_font", "text_font_color", "text_font_size");

		ImageView replyButton = (ImageView) view.findViewById(R.id.reply_button);
		Drawable drawable = BaseApplication.getDrawableFromResourceName(getHelper().getString("reply_button", null), this);
		if (drawable != null) {
			replyButton.setImageDrawable(drawable);
		}
		SbdActivityHelper.configureHighlighButton(replyButton, Color.argb(127, 255, 255, 255));
		replyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stored before the login check, so startReply after a login finds the same
				// message.
				getSbdSettings().setCurrentPostDescriptionEntry(message);
				if (getSbdSettings().isUserLoggedIn()) {
					startReply();
				}
				else {
					launchLogin(REQUEST_LOGIN_REPLY);
				}
			}
		});
	}

	@Override
	public boolean handleBackButton() {
		return false;
	}

	@Override
	public boolean showAds() {
		// Ads are shown on this list.
		return true;
	}
}
