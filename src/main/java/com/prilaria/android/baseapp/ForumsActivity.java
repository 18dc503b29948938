/*
 * Displays forum entries fetched in the background by a FetchForumsListTask and lets the user open
 * one in PostsActivity. onCreate either adopts a task kept across a configuration change or starts
 * a new one against the environment-switched "forums_data_link" URL, and shows an indeterminate
 * progress dialog while it waits. The task reports back through setResponse, which dismisses that
 * dialog and rebuilds the adapter. The task's listener is detached in onPause and
 * onRetainNonConfigurationInstance and reattached in onResume, so a result reaches only a live
 * instance. onResume also shows an "Unpublished Posts" row when the database holds drafts.
 */
package com.prilaria.android.baseapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.prilaria.android.baseapp.helpers.FetchForumsListTask;
import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.helpers.SbdFeedParserHandlerForums;
import com.prilaria.android.baseapp.helpers.TextColorTextView;
import com.prilaria.android.baseapp.templates.ActivityModuleHost;
import com.prilaria.android.baseapp.templates.ModuleListActivity;
import com.prilaria.android.mcc.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Shows the list of forums fetched from the forums data link.
 */
public class ForumsActivity extends ModuleListActivity implements FetchForumsListTask.Listener {
	
	@SuppressWarnings("unused")
	private static final String LOGTAG = "EDH::BaseApplication::ForumsActivity";

	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog.
	 */
	private static final int DIALOG_NETWORK_ERROR = 0;
	
	private static final int DIALOG_PROGRESS = 2;
	/**
	 * True from when the progress dialog is built until setResponse removes it, so removeDialog is
	 * called only for a dialog that was created.
	 */
	private boolean showingDialog;

	/**
	 * Fetch in flight, or null once its response has been handled; handed to the next instance by
	 * onRetainNonConfigurationInstance.
	 */
	private FetchForumsListTask fetch;
	/**
	 * Real forum entries without the trailing placeholder, so list positions index this array
	 * directly, as onListItemClick relies on; starts empty so the first adapter has no rows.
	 */
	private SbdFeedParserHandlerForums.Entry[] listItems = new SbdFeedParserHandlerForums.Entry[0];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getIntent(), R.layout.module_main, "main_setting_name");
		BaseApplication.setCurrentActivity(this, getModulePrefSetName());
		BaseApplication.getInstance().logPage(getSbdSettings().getString(getActivityPrefSet(), "omniture", ""),
				getSbdSettings().getString(getActivityPrefSet(), "channel", ""));
		// Non-null only when this instance replaces one destroyed by a configuration change that
		// returned its task from onRetainNonConfigurationInstance.
		Object retainedFetch = getLastNonConfigurationInstance();
		startForumsListFetch((FetchForumsListTask) retainedFetch);
		getHelper().setTextViewStyledText(R.id.title, getSbdSettings().getString(getActivityPrefSet(), "title", "South Beach Diet"),
				"title_font", "title_font_color", "title_font_size");
		// Shows no rows until setResponse installs an adapter over the fetched entries.
		setListAdapter(new ImageRowAdapter(this, listItems));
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
			// The flag is set here because building this dialog means showDialog(DIALOG_PROGRESS)
			// has run; removeDialog discards it, so the next showDialog builds it again.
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
	
	private void startForumsListFetch(FetchForumsListTask fetch) {
		// The progress dialog is shown in both branches, including for a retained task that may
		// already be partway done.
		showDialog(DIALOG_PROGRESS);
		// Reusing the retained task avoids a second request; only its listener has to be pointed
		// at this new instance.
		if (fetch != null && fetch instanceof FetchForumsListTask) {
			this.fetch = fetch;
			this.fetch.setListener(this);
		}
		else {
			String link = getSbdSettings().environmentSwitchedURLStringForKey("forums_data_link", getActivityPrefSet());
			this.fetch = new FetchForumsListTask(this);
			this.fetch.execute(link);
		}
	}
	
	@Override
	public void setResponse(FetchForumsListTask.Response response) {
		if (showingDialog) {
			removeDialog(DIALOG_PROGRESS);
			showingDialog = false;
		}
		// A null response counts as an error: the list becomes one "No forums found." entry and
		// the network-error dialog is shown.
		if (response == null || response.error) {
			if (response != null) {
				// Logs at most the first 500 characters of the raw response; for a null raw
				// response the bound of 3 keeps the substring inside the text "null".
				Log.w(LOGTAG, "listener reponse error=" + response.error + " response=" + String.valueOf(response.rawResponse).substring(0, Math.min(500, response.rawResponse != null ? response.rawResponse.length() : 3)) + "... listItems=" + response.listItems);
			}
			listItems = new SbdFeedParserHandlerForums.Entry[1];
			SbdFeedParserHandlerForums.Entry entry = new SbdFeedParserHandlerForums.Entry();
			entry.setTitle("No forums found.");
			listItems[0] = entry;
			showDialog(DIALOG_NETWORK_ERROR);			
			showDialog(DIALOG_NETWORK_ERROR);
		}
		else {
			Log.i(LOGTAG, "listener reponse error=" + response.error + " response=" + String.valueOf(response.rawResponse).substring(0, Math.min(500, response.rawResponse != null ? response.rawResponse.length() : 3)) + "... listItems=" + response.listItems);
			// A successful response whose listItems is null leaves the current listItems
			// unchanged.
			if (!response.error && response.listItems != null) {
				listItems = response.listItems;
				// An empty but valid list gets the same placeholder entry and error dialog as a
				// failed fetch.
				if (listItems.length == 0) {
					listItems = new SbdFeedParserHandlerForums.Entry[1];
					SbdFeedParserHandlerForums.Entry entry = new SbdFeedParserHandlerForums.Entry();
					entry.setTitle("No forums found.");
					listItems[0] = entry;
					showDialog(DIALOG_NETWORK_ERROR);
				}
			}
		}
		// append a null place-holder entry -- the list adapter shows it as a blank cell
		SbdFeedParserHandlerForums.Entry[] itemsWithExtra = new SbdFeedParserHandlerForums.Entry[listItems.length + 1];
		System.arraycopy(listItems, 0, itemsWithExtra, 0, listItems.length);
		itemsWithExtra[listItems.length] = null;
		// Counts include the null placeholder, so 3 forums give the adapter 4 items, the last
		// drawn as a blank cell.
		setListAdapter(new ImageRowAdapter(this, itemsWithExtra));
		
		// With the task cleared, later pause and resume leave it alone, and a rotation after this
		// point starts a fresh fetch because nothing is retained.
		fetch = null; 
	}
	
	/**
	 * Called by the framework before a configuration-change restart; the returned task reaches the
	 * next instance's onCreate through getLastNonConfigurationInstance, which reattaches it.
	 */
	public Object onRetainNonConfigurationInstance() {
		if (fetch != null) {
			fetch.setListener(null); // prevent leaks and/or crashes from listener called to and old UI leftover from a previous configuration
		}
        return fetch;
    }
	
	public void onPause() { // consider what happens during "framework induced restarts" like screen rotation
		super.onPause();
		if (fetch != null) {
			fetch.setListener(null); // prevent leaks and/or crashes from listener called to and old UI leftover from a previous configuration
		}
	}
	
	public void onResume() {
		super.onResume();
		BaseApplication application = BaseApplication.getInstance();
		// Logs with the module preference set, while onCreate logs with the activity preference
		// set.
		application.logPage(getModulePrefSet().getString("omniture", ""), getModulePrefSet().getString("channel", ""));
		// consider what happens during "framework induced restarts" like screen rotation
		if (fetch != null) {
			fetch.setListener(this); // prevent leaks and/or crashes from listener called to and old UI leftover from a previous configuration
		}
		ArrayList<Map<String, Object>> drafts = application.getSbdDatabase().getDrafts(-1);
		mUnpublishedButton = findViewById(R.id.unpublished_posts);
		// With drafts, the button takes the list view's side margins, a fixed top margin of 20 and
		// a bottom margin from settings.
		if (drafts.size() > 0) {
			ViewGroup listView = (ViewGroup) findViewById(android.R.id.list);
			LinearLayout.LayoutParams listViewParams = (LinearLayout.LayoutParams) listView.getLayoutParams();
			
			mUnpublishedButton.findViewById(R.id.item_title).setPadding(0, 0, 0, 0);
			
			String resourceName = getSbdSettings().getApplicationPrefSet().getString("list_item_single", null);
			Drawable listItemSingleDrawable = BaseApplication.getDrawableFromResourceName(resourceName, this);
			if (listItemSingleDrawable != null) {
				mUnpublishedButton.setBackgroundDrawable(listItemSingleDrawable);
			}		
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// start from the list view's margins, then use a fixed top margin
			// and an optional bottom margin from settings
			params.setMargins(listViewParams.leftMargin, listViewParams.topMargin, listViewParams.rightMargin, listViewParams.bottomMargin);
			
			params.topMargin = 20;
			
			// The setting must parse as an integer and is used as-is, without density scaling; it
			// defaults to the copied list bottom margin, so a list bottom margin of 8 gives "8"
			// and leaves it unchanged.
			String bottomMargin = getActivityPrefSet().getString("unpublished_posts_bottom_margin_dip", Integer.toString(params.bottomMargin));
			if (bottomMargin != null && bottomMargin.length()>0) {
				params.bottomMargin = Integer.parseInt(bottomMargin);
			}
			
			mUnpublishedButton.setLayoutParams(params);
			
			// Only the first draft's type decides what a click does.
			final Map<String, Object> draft = drafts.get(0);
			
			SbdActivityHelper.configureHighlighButton(mUnpublishedButton, application.getListHighlightColor());
			
			mUnpublishedButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Opens DraftsActivity only for type 0 or 1; for any other type the click does
					// nothing.
					if (((Integer) draft.get("type")).intValue() == 0
						|| ((Integer) draft.get("type")).intValue() == 1) {
						
						Intent intent = new Intent(ForumsActivity.this, DraftsActivity.class);
						intent.putExtra("module_pname", getModulePrefSetName());
						startActivity(intent);
					}
				}
			});

			setupListItemView(mUnpublishedButton, "Unpublished Posts", this);
			
			TextColorTextView titleView = (TextColorTextView) mUnpublishedButton.findViewById(R.id.item_title);
			// Runs after setupListItemView, so this 6-pixel top and bottom padding is the last
			// applied.
			titleView.setPadding(titleView.getPaddingLeft(), 6, titleView.getPaddingRight(), 6);
			
			mUnpublishedButton.setVisibility(View.VISIBLE);
		}
		else {
			// Without drafts the button is hidden and the list's top margin becomes
			// list_margin_top in dips times the density, e.g. "10" at density 1.5 gives 15 pixels.
			if (mUnpublishedButton != null) {
				mUnpublishedButton.setVisibility(View.GONE);
		

				ListView listView = getListView();
				if (listView != null) {
					String listMarginTop = getActivityPrefSet().getString("list_margin_top", "10");
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
					params.topMargin = (int)(Integer.parseInt(listMarginTop) * BaseApplication.getDensity());
				}
			}
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The adapter's items begin with the same entries as listItems, so the position indexes it
		// directly; the placeholder entry is recognised by its title, ignoring case, and does
		// nothing.
		if (!listItems[position].getTitle().equalsIgnoreCase("No forums found.")) {
			// Settings carries the chosen entry to PostsActivity; the intent passes only the
			// module name and position.
			getSbdSettings().setCurrentForumEntry(listItems[position]);
			Intent intent = new Intent(this, PostsActivity.class);
			intent.putExtra("module_pname", getModulePrefSetName());
			intent.putExtra("glossary_list_item_index", position);
			startActivity(intent);
		}
	}

	/**
	 * Unpublished Posts row, looked up again on each onResume.
	 */
	private View mUnpublishedButton = null;
	
	/**
	 * Draws each entry as a title row whose background depends on where the row sits in the list.
	 */
	public static class ImageRowAdapter extends ArrayAdapter<SbdFeedParserHandlerForums.Entry> {
		final ListActivity context;
		final ActivityModuleHost activityModuleHost; // activityHelper to access settings used during rendering at getView time
		ImageRowAdapter(ListActivity context, SbdFeedParserHandlerForums.Entry[] items) {
			super(context, R.layout.list_row_title_image, items);
			this.context = context;
			assert context instanceof ActivityModuleHost;
			activityModuleHost = (ActivityModuleHost) context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reads the item through the activity's current list adapter rather than this
			// adapter's own array.
			SbdFeedParserHandlerForums.Entry item = (SbdFeedParserHandlerForums.Entry) context.getListAdapter().getItem(position);
			LayoutInflater inflater = context.getLayoutInflater();
			// A new row is inflated on every call; convertView is not reused.
			View view = inflater.inflate(R.layout.list_row_title_image, null, false);
			boolean blankCell = false;
			// Counts include the trailing placeholder, so for 3 forums the count is 4: position 0
			// gets the top background, 1 the middle, 2 (count minus 2) the bottom, and 3 (count
			// minus 1) is the transparent blank cell; the single-row background applies only when
			// the count is 1.
			if (position == 0 && context.getListAdapter().getCount() == 1) {
				String resourceName = getSbdSettings().getApplicationPrefSet().getString("list_item_single", null);
				Drawable drawable = BaseApplication.getDrawableFromResourceName(resourceName, getContext());
				if (drawable != null) {
					view.setBackgroundDrawable(drawable);
				}
			}
			else if (position == 0) {
				String resourceName = getSbdSettings().getApplicationPrefSet().getString("list_item_top", null);
				Drawable drawable = BaseApplication.getDrawableFromResourceName(resourceName, getContext());
				if (drawable != null) {
					view.setBackgroundDrawable(drawable);
				}
			}
			else if (position >= context.getListAdapter().getCount() - 2) {
				if (position == context.getListAdapter().getCount() - 2) {
					String resourceName = getSbdSettings().getApplicationPrefSet().getString("list_item_bottom", null);
					Drawable drawable = BaseApplication.getDrawableFromResourceName(resourceName, getContext());
					if (drawable != null) {
						view.setBackgroundDrawable(drawable);
					}					
				}
				else {
					blankCell = true;
					view.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			else {
				String resourceName = getSbdSettings().getApplicationPrefSet().getString("list_item_middle", null);
				Drawable drawable = BaseApplication.getDrawableFromResourceName(resourceName, getContext());
				if (drawable != null) {
					view.setBackgroundDrawable(drawable);
				}
			}

			// The blank cell is invisible but still takes up its height.
			if (blankCell) {
				view.setVisibility(View.INVISIBLE);
			}
			else {
				setupListItemView(view, item.getTitle(), activityModuleHost);
				SbdActivityHelper.configureHighlighButton(view, BaseApplication.getInstance().getListHighlightColor());
			}
			return view;
		}
	}
	
	/**
	 * Hides the row's image and styles the title with the host's list title font, colour and size
	 * settings.
	 */
	private static void setupListItemView(View view, String title,
			ActivityModuleHost activityModuleHost) {

		TextColorTextView titleView = (TextColorTextView) view.findViewById(R.id.item_title);
		ImageView imageView = (ImageView) view.findViewById(R.id.item_image);
		imageView.setVisibility(View.GONE);

		SbdActivityHelper.setTextViewStyledText(activityModuleHost, titleView, title,
				"list_title_font", "list_title_font_color", "list_title_font_size");

	}
	
	@Override
	public boolean handleBackButton() {
		return false;
	}

	@Override
	public boolean showAds() {
		return true;
	}

	
}
