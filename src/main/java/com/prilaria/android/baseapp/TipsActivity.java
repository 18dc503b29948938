/*
 * Builds a list screen from the module's list items, read from settings, and appends a null spacer
 * entry so that the list ends with an invisible row. ImageRowAdapter renders each row with a
 * title, a subtitle and an asset thumbnail. It picks a top, middle or bottom background for the
 * row by its position. Tapping a row opens ItemDescriptionActivity with the module name, the
 * tapped index and the real item count. The adapter reads each item back through the activity's
 * own list adapter, so it relies on being the adapter set in onCreate.
 */
package com.prilaria.android.baseapp;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.helpers.SbdContentParserHandlerTipsGlossary;
import com.prilaria.android.baseapp.helpers.TextColorTextView;
import com.prilaria.android.baseapp.templates.ActivityModuleHost;
import com.prilaria.android.baseapp.templates.ModuleListActivity;
import com.prilaria.android.mcc.R;

/**
 * Shows the list items of a module as image rows.
 */
public class TipsActivity
	extends ModuleListActivity
{
	/**
	 * Used by the nested adapter to log the thumbnail name whenever the bitmap for it cannot be
	 * loaded.
	 */
	private final static String LOGTAG = "EDH::BaseApplication::TipsActivity";

    //
    // FIELDS
    //

	SbdContentParserHandlerTipsGlossary.ListItem[] listItems = new SbdContentParserHandlerTipsGlossary.ListItem[0];
	
    //
    // MASTER LIFECYCLE EVENTS
    //    
    
    /**
     * Called when the activity is first created. 
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {            
        // Passes the row-list layout and the setting name to the module base class before any
        // settings or helper lookups are made.
        super.onCreate(savedInstanceState, getIntent(), R.layout.module_main, "main_setting_name");

        //
        // Configure views
        //
        getHelper().setTextViewStyledText(R.id.title, getSbdSettings().getString(getActivityPrefSet(), "title", "South Beach Diet"), "title_font", "title_font_color", "title_font_size");

        //
        // Log to Omniture
        //		
        BaseApplication.getInstance().logPage(getSbdSettings().getString(getActivityPrefSet(), "omniture", ""), getSbdSettings().getString(getActivityPrefSet(), "channel", ""));
       
        //
        // Configure the list view
        //      
        
        listItems = getSbdSettings().getListItemsForModule(getModulePrefSetName());
        
        // One extra slot holds the trailing null spacer: with 4 items the array has length 5,
        // indices 0 to 3 are copied and index 4 stays null; with no items the array is just
        // [null].
        SbdContentParserHandlerTipsGlossary.ListItem[] listItemsWithSpacer = new SbdContentParserHandlerTipsGlossary.ListItem[listItems.length + 1];
        System.arraycopy(listItems, 0, listItemsWithSpacer, 0, listItems.length);
        listItemsWithSpacer[listItems.length] = null;
                
        setListAdapter(new ImageRowAdapter(this, listItemsWithSpacer));
        
        // Configure the top margin of the list
        
        ListView listView = getListView();
        
        // The margin is applied only when a list view exists; the layout params are cast to
        // MarginLayoutParams, so the parent layout must supply that type.
        if (listView != null) {
        	String topMargin = getActivityPrefSet().getString("list_margin_top", "10");
        	ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
        	// The setting is in density-independent units: the default "10" at a density of 1.5
        	// gives 15 pixels, and a non-integer value makes parseInt throw NumberFormatException.
        	params.topMargin = (int)(Integer.parseInt(topMargin) * BaseApplication.getDensity());
        }
    }
   
    @Override
    public boolean handleBackButton()
    {
    	return false;
    }
    
    /**
     * Ads are enabled for this screen, unlike WebBrowserActivity.
     */
    public boolean showAds()
    {
    	return true;
    }
       
    @Override
    public void onResume() {
        super.onResume();
    }
     
    /**
     * Handle a click on the list.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        
        //
        // Launch the ItemDescriptionActivity for the selected item.
        //
        Intent launchIntent = new Intent(this, ItemDescriptionActivity.class);
        // Lets the description screen look up the same module's list items.
        launchIntent.putExtra("module_pname", getModulePrefSetName());
        // The position is passed unchanged; the spacer row, at index list_item_count, is
        // invisible and so cannot be tapped.
        launchIntent.putExtra("item_index", position);
        // The real item count, which excludes the spacer that the adapter holds.
        launchIntent.putExtra("list_item_count", listItems.length);
        startActivity(launchIntent);
    }
        
    /**
	 * ArrayAdapter for displaying image rows.
	 */
    public static class ImageRowAdapter
	extends ArrayAdapter<SbdContentParserHandlerTipsGlossary.ListItem>
    {
    	/**
    	 * Kept as a ListActivity so that getView can read items from its list adapter and inflate
    	 * rows with its layout inflater.
    	 */
    	final ListActivity context;
    	/**
    	 * The same object as context, cast so that the styling helper can read font settings from
    	 * it.
    	 */
    	final ActivityModuleHost activityModuleHost;
		final int count;
		
	    ImageRowAdapter(ListActivity context, SbdContentParserHandlerTipsGlossary.ListItem[] items)
	    {
	        super(context, R.layout.list_row_image_title_subtitle, items);
	        this.context = context;
	        assert context instanceof ActivityModuleHost;
	        // The cast throws ClassCastException if the activity is not an ActivityModuleHost,
	        // because assert statements are normally disabled at runtime.
	        this.activityModuleHost = (ActivityModuleHost)context;
	        this.count = items.length;
	    }
	 
	    /**
	     * Inflates a fresh row on every call and fills it from the item at position.
	     */
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
			// Goes through the activity's adapter, which is this adapter, and yields null for the
			// spacer.
			SbdContentParserHandlerTipsGlossary.ListItem item = (SbdContentParserHandlerTipsGlossary.ListItem)context.getListAdapter().getItem(position);
	        View view = context.getLayoutInflater().inflate(R.layout.list_row_image_title_subtitle, null, false);
	
	        // Background...            
	        boolean isPlaceHolder = false;
			// Position 0 takes the top background, the second-to-last adapter position (the last
			// real item) takes the bottom one, and the final position is the null spacer, drawn
			// transparent with no text or image; with no items the spacer alone is at position 0.
			if (position == 0 && item != null) {
			    String background = getSbdSettings().getApplicationPrefSet().getString("list_item_top", null);
			    // With no such preference, the row keeps the layout's own background.
			    if (background != null) {
			        Drawable backgroundDrawable = BaseApplication.getDrawableFromResourceName(background, getContext());				    
			        view.setBackgroundDrawable(backgroundDrawable);				    
			    }
			}
			else if (position >= (context.getListAdapter().getCount() - 2)) {
			    if (position == (context.getListAdapter().getCount() - 2)) { 
			        String background = getSbdSettings().getApplicationPrefSet().getString("list_item_bottom", null);
			        if (background != null) {
			            Drawable backgroundDrawable = BaseApplication.getDrawableFromResourceName(background, getContext());                    
			            view.setBackgroundDrawable(backgroundDrawable);                 
			        }
			    }
			    else {
			        // The flag makes the steps below skip item fields, which would be dereferenced
			        // on a null item.
			        isPlaceHolder = true;
			        view.setBackgroundColor(Color.TRANSPARENT);
			        view.setVisibility(View.INVISIBLE);
			    }
			}
			else {
			    // All rows between the first row and the last real row share the middle
			    // background.
			    String background = getSbdSettings().getApplicationPrefSet().getString("list_item_middle", null);
			    if (background != null) {
			        Drawable backgroundDrawable = BaseApplication.getDrawableFromResourceName(background, getContext());                    
			        view.setBackgroundDrawable(backgroundDrawable);                 
			    }
			}
			
			//
			// Title
			//
			TextColorTextView titleTextView = (TextColorTextView)view.findViewById(R.id.item_title);
			if (!isPlaceHolder) {
			    // The font, color and size come from the host's settings under the list title
			    // keys.
			    SbdActivityHelper.setTextViewStyledText(activityModuleHost, titleTextView, item.title, "list_title_font", "list_title_font_color", "list_title_font_size");
			}
			else {
				titleTextView.setText("");			    
			}
			
	        //
			// Subtitle
			//
			TextColorTextView subtitleTextView = (TextColorTextView)view.findViewById(R.id.item_subtitle);
			if (!isPlaceHolder) {
			    SbdActivityHelper.setTextViewStyledText(activityModuleHost, subtitleTextView, item.date, "list_subtitle_font", "list_subtitle_font_color", "list_subtitle_font_size");
			}
			else {
			    subtitleTextView.setText("");
			}
	
			//
			// Thumbnail
			//
			if (!isPlaceHolder) {
			    // The thumbnail is loaded from the application's assets by the item's path; on
			    // failure the image view keeps its layout default.
			    Bitmap bitmap = SbdActivityHelper.getAssetContentBitmap(context, item.thumbnail);
			    if (bitmap != null) {
			        ImageView imageView = (ImageView)view.findViewById(R.id.item_thumbnail);
			        imageView.setImageBitmap(bitmap);
			    }
			    else {
			        Log.e(LOGTAG, item.thumbnail);
			    }
			}
		
	        // Applied to every row, the invisible spacer included.
	        SbdActivityHelper.configureHighlighButton(view, BaseApplication.getInstance().getListHighlightColor());
	        return view;
	    }
	}  
}
