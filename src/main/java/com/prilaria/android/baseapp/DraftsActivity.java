/*
 * Shows the stored drafts as a list split into a topics tab and a replies tab, lets the user
 * delete drafts in an edit mode, and reopens a tapped draft in the post editor. onResume reloads
 * every draft and rebuilds both lists. Every later change (tab switch, edit toggle, deletion) goes
 * back through the setListAdapter overload, which either installs a fresh ImageRowAdapter or shows
 * the empty-state layout. The current tab lives in the shared BaseApplication.topicsSelected flag,
 * which the adapter also reads when labelling rows. Each list holds nothing, one draft, or two or
 * more drafts followed by an empty padding map that the adapter hides.
 */
package com.prilaria.android.baseapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.prilaria.android.baseapp.helpers.EHPropertiesList;
import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.helpers.TextColorTextView;
import com.prilaria.android.baseapp.templates.ActivityModuleHost;
import com.prilaria.android.baseapp.templates.ModuleListActivity;
import com.prilaria.android.mcc.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DraftsActivity extends ModuleListActivity
{
	/**
	 * Every draft from the last onResume load, of both types; it is only used there to fill the
	 * two tab lists.
	 */
	private ArrayList<Map<String, Object>> listItems = null;
	/**
	 * Drafts whose type is 1, plus a trailing padding map when there are two or more; rebuilt on
	 * each onResume and trimmed in place by the delete confirmation.
	 */
	protected ArrayList<Map<String, Object>> replyItems;
	/**
	 * Drafts whose type is 0, padded and rebuilt the same way as replyItems.
	 */
	protected ArrayList<Map<String, Object>> topicItems;
	
	/**
	 * Read by the list click handler to choose between delete and open, and passed into each new
	 * adapter, which keeps it for its lifetime.
	 */
	protected boolean inEditMode = false;
	/**
	 * Row index chosen for deletion, kept between the click that opens the confirmation and the OK
	 * handler that removes that index; saved across recreation.
	 */
	private int itemClickPosition;
	
	private static final int DIALOG_REMOVE_CONFIRM = 0;
	private static final int DIALOG_NETWORK_ERROR = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, getIntent(), R.layout.module_drafts, "drafts_setting_name");

		// This setting set supplies the resource names of the images this screen draws.
		final EHPropertiesList sbds = getActivityPrefSet ();
		
		ImageView backButton = (ImageView)findViewById(R.id.navigation_back_button);
		String buttonImage = sbds.getString("navigation_back_button", null);
		Drawable d = BaseApplication.getDrawableFromResourceName(buttonImage, this);
		backButton.setBackgroundDrawable(d);
		backButton.setVisibility(View.INVISIBLE);
		SbdActivityHelper.configureHighlighButton (backButton);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				handleBackButton();
			}
		});

		final ImageView  draftsTopicsReplySelector = (ImageView)findViewById(R.id.drafts_topics_replies_selector);
		String  resourceName = sbds.getString("drafts_topics_selected_image", null);
		final Drawable topicImage = BaseApplication.getDrawableFromResourceName(resourceName, this);
		resourceName = sbds.getString("drafts_replies_selected_image", null);
		final Drawable replyImage = BaseApplication.getDrawableFromResourceName(resourceName, this);
		
		// The tab flag lives on BaseApplication, and the adapter reads it to label rows "Topic:"
		// or "Reply:", so it is reset to topics each time this screen is created, unless the
		// screen is recreated: then the tab and the row chosen for deletion are taken back.
		BaseApplication.topicsSelected = savedInstanceState == null || savedInstanceState.getBoolean("topicsSelected");
		itemClickPosition = savedInstanceState == null ? 0 : savedInstanceState.getInt("itemClickPosition");
		draftsTopicsReplySelector.setImageDrawable(BaseApplication.topicsSelected ? topicImage : replyImage);
		draftsTopicsReplySelector.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The shared tab flag is flipped before the adapter is rebuilt, because rows and
				// the empty-state title read that flag while being drawn.
				if (BaseApplication.topicsSelected)
				{
					BaseApplication.topicsSelected = false;
					((ImageView) v).setImageDrawable(replyImage);
					setListAdapter(DraftsActivity.this, replyItems, inEditMode);
				}
				else
				{
					BaseApplication.topicsSelected = true;
					((ImageView) v).setImageDrawable(topicImage);
					setListAdapter(DraftsActivity.this, topicItems, inEditMode);
				}
			}
		});

		resourceName = sbds.getString("edit_button", null);
		final Drawable editImage = BaseApplication.getDrawableFromResourceName(resourceName, this);
		resourceName = sbds.getString("done_button", null);
		final Drawable doneImage = BaseApplication.getDrawableFromResourceName(resourceName, this);
		ImageView editButton = (ImageView)findViewById(R.id.edit_button);
		editButton.setImageDrawable(editImage);
		SbdActivityHelper.configureHighlighButton (editButton);
		editButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The adapter fixes the edit flag when it is built, so after toggling, a new
				// adapter is made for the current tab to switch row layouts and remove buttons.
				if (inEditMode)
				{
					((ImageView) v).setImageDrawable(editImage);
					inEditMode = false;
				}
				else
				{
					((ImageView) v).setImageDrawable(doneImage);
					inEditMode = true;
				}
				if (BaseApplication.topicsSelected)
					setListAdapter(DraftsActivity.this, topicItems, inEditMode);
				else
					setListAdapter(DraftsActivity.this, replyItems, inEditMode);
			}
		});
		
	}

	@Override
	public void onResume()
	{
		super.onResume();
      // Fill out the sets of drafts by type
      listItems = BaseApplication.getInstance().getSbdDatabase().getDrafts(-1);
      
      // Fresh lists on every resume, so drafts saved or deleted in the editor show on return;
      // drafts whose type is neither 0 nor 1 are left out of both.
      replyItems = new ArrayList<Map<String,Object>>();
      topicItems = new ArrayList<Map<String,Object>>();
      
      for(Map<String,Object> item : listItems)
      {
    	  if(((Integer)item.get("type")).intValue() == 0)
    		  topicItems.add(item);
    	  if (((Integer)item.get("type")).intValue() == 1)
    		  replyItems.add(item);
      }
		// With more than one draft, add an empty hash to the item list
		// as an extra bottom padding row.
		if (replyItems.size() > 1)
		{
	    	// Example: three topic drafts become four entries, and the adapter draws rows 0 to 2
	    	// as top, middle and bottom and hides row 3. A single draft gets no padding and uses
	    	// the single-row background.
	    	Map<String, Object> listItem = new HashMap<String, Object>();
			replyItems.add(listItem);
		}
		if (topicItems.size() > 1)
		{
	    	Map<String, Object> listItem = new HashMap<String, Object>();
			topicItems.add(listItem);
		}
		if (BaseApplication.topicsSelected)
			setListAdapter(this, topicItems, inEditMode);
		else
			setListAdapter(this, replyItems, inEditMode);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Restored in onCreate, so a confirmation dialog brought back after recreation still
		// deletes the tapped row from the right tab.
		outState.putBoolean("topicsSelected", BaseApplication.topicsSelected);
		outState.putInt("itemClickPosition", itemClickPosition);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		Map<String, Object> item;

		//
		// If they are in edit mode ask to delete this item
		//
		if(inEditMode == true)
		{
			// Remembered for OkClickListener; the row is removed only after the user confirms.
			this.itemClickPosition = position;
			showDialog(DIALOG_REMOVE_CONFIRM);
		}
		else
		{
			// The position indexes the list of the tab now shown, which is the list the current
			// adapter was built from.
			if (BaseApplication.topicsSelected)
				item = topicItems.get(position);
			else
				item = replyItems.get(position);
			String  topicName = (String) item.get("topicName");
			// A row titled "No drafts found." in any letter case opens nothing; any other title,
			// or none, opens an editor.
			if (null == topicName || !topicName.equalsIgnoreCase("No drafts found."))
			{
				Intent intent;
				String parentId = (String) item.get("parentId");
				// A draft with no parent id, or an empty one, is a new topic and goes to the topic
				// editor; a non-empty parent id means a reply.
				if (null == parentId || 0 >= parentId.length())
					intent = new Intent(this, PostNewActivity.class);
				else
					intent = new Intent(this, PostNewReplyActivity.class);
				// The stored draft fields are handed on as extras, including the draft id under
				// DraftId and the title a second time under glossary_list_item_title.
				intent.putExtra("FolderIds", (String)item.get("folderIds") );
				intent.putExtra("FolderNames", (String)item.get("folderNames"));
				intent.putExtra("FolderDisplayNames", (String)item.get("folderDisplayNames"));
				intent.putExtra("FolderIndex", (Integer)item.get("folderIdIndex"));
				intent.putExtra("TopicName", (String)item.get("topicName"));
				intent.putExtra("PostMessage", (String)item.get("body"));
				intent.putExtra("DraftId", (Long) item.get("id"));
				intent.putExtra("post_message_id", parentId);
				intent.putExtra("post_creator", (String)item.get("creator"));
				intent.putExtra("reply_to", (String)item.get("repliedTo"));
				intent.putExtra("post_author", (String)item.get("author"));
				intent.putExtra("glossary_list_item_title", topicName);
				intent.putExtra("ForumLink", (String)item.get("link"));
				intent.putExtra("module_pname", (String)item.get("module"));
				startActivity(intent);
			}
		}
	}

	/**
	 * Callers pass the list of the current tab. An empty list clears the adapter and shows the
	 * no_items layout with the single-row background and a title naming the current tab.
	 */
	protected void setListAdapter(ListActivity context, ArrayList<Map<String, Object>> items, boolean inEditMode)
	{
		final LinearLayout no_items_layout = (LinearLayout)findViewById(R.id.no_items);
		if (items.size() != 0)
		{
			no_items_layout.setVisibility(View.INVISIBLE);
			
			ListAdapter adapter = new ImageRowAdapter(context, items, inEditMode);
			setListAdapter(adapter);
		}
		else
		{
	      // Clearing the adapter keeps rows of the previous list from staying on screen behind the
	      // empty-state layout.
	      setListAdapter(null);
			final EHPropertiesList aps = getSbdSettings().getApplicationPrefSet();
			final String buttonImage = aps.getString ("list_item_single", null);
			Drawable d = BaseApplication.getDrawableFromResourceName(buttonImage, this);
			no_items_layout.setBackgroundDrawable(d);
			TextColorTextView titleView = (TextColorTextView)no_items_layout.findViewById(R.id.item_title);
			if (BaseApplication.topicsSelected)
				SbdActivityHelper.setTextViewStyledText(this, titleView, "No Topics Drafted",
			"list_title_font",
			"list_title_font_color",
			"list_title_font_size");
			else
				SbdActivityHelper.setTextViewStyledText(this, titleView, "No Replies Drafted",
			"list_title_font",
		"list_title_font_color",
		"list_title_font_size");
			no_items_layout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Deletes the draft at itemClickPosition from the database and from the current tab's list,
	 * then rebuilds the adapter so backgrounds and padding match the new size.
	 */
	protected DialogInterface.OnClickListener OkClickListener = new DialogInterface.OnClickListener()
	{
        public void onClick(DialogInterface dialog, int whichButton)
        {
			if (BaseApplication.topicsSelected)
			{
				BaseApplication.getInstance().getSbdDatabase().deleteDraft((Long)topicItems.get(itemClickPosition).get("id"));
				
				topicItems.remove(DraftsActivity.this.itemClickPosition);

				// Example: two drafts plus padding are three entries; deleting one leaves two, so
				// the padding at index 1 goes and the remaining draft is drawn as a single row.
				// With three drafts, four entries drop to three and the padding stays.
				if(topicItems.size() == 2)
				{
					// Remove off the extra bottom padding item if we only have 1 item
					topicItems.remove(1);
				}
				setListAdapter(DraftsActivity.this, topicItems, DraftsActivity.this.inEditMode);
			}
			else
			{
				// Same steps as the topic branch, applied to the reply list.
				BaseApplication.getInstance().getSbdDatabase().deleteDraft((Long)replyItems.get(itemClickPosition).get("id"));

				replyItems.remove(DraftsActivity.this.itemClickPosition);

				if(replyItems.size() == 2)
				{
					// Remove off the extra bottom padding item if we only have 1 item
					replyItems.remove(1);
				}
				setListAdapter(DraftsActivity.this, replyItems, DraftsActivity.this.inEditMode);
			}
        }
    };

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// showDialog builds each id through this method the first time and reuses that dialog
		// afterwards; ids not matched here go to the superclass.
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_REMOVE_CONFIRM:
				// OK runs OkClickListener; Cancel has no listener, so it only closes the dialog
				// and nothing is deleted.
				dialog = new AlertDialog.Builder(DraftsActivity.this)
                                .setMessage("Would you like to delete this draft?")
                                .setPositiveButton("OK", OkClickListener)
                                .setNegativeButton("Cancel", null)
                                .create();
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
   @Override
   public boolean handleBackButton()
   {
      // Closes this screen; returning true reports the back press as handled.
      finish();
      return true;
   }

   @Override
   public boolean showAds()
   {
      return true;
   }
	
	/**
	 * Builds one row per draft map; the row's background depends on its position in the list, and
	 * the trailing padding entry is drawn invisible.
	 */
	public static class ImageRowAdapter extends ArrayAdapter<Map<String, Object>>
	{
		final ListActivity context;
		final ActivityModuleHost activityModuleHost;
		final ArrayList<Map<String, Object>> items;
		/**
		 * Fixed per adapter, which is why the activity builds a new adapter whenever edit mode
		 * changes.
		 */
		final boolean inEditMode;
		
		ImageRowAdapter(ListActivity context, ArrayList<Map<String, Object>> items, boolean inEditMode)
		{
			super(context, R.layout.list_row_title_image, items);
			this.context = context;
			// The context must also implement ActivityModuleHost; otherwise the cast on the next
			// line throws ClassCastException.
			assert(context instanceof ActivityModuleHost);
			this.activityModuleHost = (ActivityModuleHost) context;
			this.items = items;
			this.inEditMode = inEditMode;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;
			Map<String, Object> item = items.get(position);
			// A new row view is inflated on every call and convertView is not reused, so each row
			// gets its layout, button image and background afresh.
			LayoutInflater inflater = context.getLayoutInflater();
			if (inEditMode)
				view = inflater.inflate(R.layout.list_row_shorttitle_subtitle, null, false);
			else
				view = inflater.inflate(R.layout.list_row_title_subtitle, null, false);
			final ImageView removeButton = (ImageView)view.findViewById(R.id.remove_button);			
			final EHPropertiesList settings = activityModuleHost.getActivityPrefSet();
			String buttonImage = settings.getString("remove_button", null);
			Drawable d = BaseApplication.getDrawableFromResourceName(buttonImage, (Context)activityModuleHost);
			
			removeButton.setImageDrawable(d);
			// Outside edit mode the remove button keeps whatever visibility the inflated layout
			// gives it.
			if (inEditMode)
				removeButton.setVisibility(View.VISIBLE);
			// Pick the row background; the trailing padding row is hidden
			boolean hideRow = false;
			// A one-entry list gets the single style, row 0 the top style, the second-to-last row
			// the bottom style, the last row (the padding) is hidden, and all others use the
			// middle style. With five entries: 0 top, 1 and 2 middle, 3 bottom, 4 hidden.
			if (items.size() == 1)
			{
				final String buttonImageString = DraftsActivity.getSbdSettings().getApplicationPrefSet().getString("list_item_single", null);
				d = BaseApplication.getDrawableFromResourceName(buttonImageString, getContext());
				view.setBackgroundDrawable(d);
			}
			else if(position == 0)
			{
				final String buttonImageString = DraftsActivity.getSbdSettings().getApplicationPrefSet().getString("list_item_top", null);
				d = BaseApplication.getDrawableFromResourceName(buttonImageString, getContext());
				view.setBackgroundDrawable(d);
			}
			else if(position >= context.getListAdapter().getCount() - 2)
			{
				// Decorating last row
				if(position == context.getListAdapter().getCount() - 2)
				{
					final String buttonImageString = DraftsActivity.getSbdSettings().getApplicationPrefSet().getString("list_item_bottom", null);
					d = BaseApplication.getDrawableFromResourceName(buttonImageString, getContext());
					view.setBackgroundDrawable(d);
				}
				else
				{
					// The padding map has no dateCreated, so hiding it here also keeps the date
					// lookup below from running on it.
					hideRow = true;
					view.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			else
			{
				final String buttonImageString = DraftsActivity.getSbdSettings().getApplicationPrefSet().getString("list_item_middle", null);
				d = BaseApplication.getDrawableFromResourceName(buttonImageString, getContext());
				view.setBackgroundDrawable(d);				
			}
			
			if(hideRow)
			{
				view.setVisibility(View.INVISIBLE);
			}
			else
			{
				// The Long is unboxed to the millisecond count Date takes, so every visible row's
				// map must hold a Long under dateCreated.
				Date date = new Date((Long)item.get("dateCreated"));

				setupListItemView(view, (String)item.get("topicName"), date, activityModuleHost);
				SbdActivityHelper.configureHighlighButton (view, BaseApplication.getInstance().getListHighlightColor());
			}
						
			return view;
		}
		
		/**
		 * Puts the draft title in the subtitle view, and in the title view a "Topic:" or "Reply:"
		 * drafted line with the formatted date, chosen by the shared tab flag. With a null date
		 * the title view is removed from the layout.
		 */
		protected void setupListItemView(View view, String title, Date date, ActivityModuleHost activityModuleHost)
		{
			TextColorTextView  textSubView = (TextColorTextView) view.findViewById(R.id.item_subtitle);
	        SbdActivityHelper.setTextViewStyledText(activityModuleHost, textSubView, title,
	                "list_title_font",
	                "list_title_font_color",
	                "list_title_font_size");

			TextColorTextView textView = (TextColorTextView) view.findViewById(R.id.item_title);
			if (date != null)
			{
				SimpleDateFormat formatterDate = SbdActivityHelper.getDraftsDateFormat();
				String dateString = formatterDate.format(date);				
				SbdActivityHelper.setTextViewStyledText(
						activityModuleHost,
						textView,
						(BaseApplication.topicsSelected ? "Topic:" : "Reply:") + " drafted [" + dateString + "]",
						"list_date_font",
						"list_date_font_color",
						"list_date_font_size");
				textView.setVisibility(View.VISIBLE);
			}
			else
				textView.setVisibility(View.GONE);
		}
    }
}
