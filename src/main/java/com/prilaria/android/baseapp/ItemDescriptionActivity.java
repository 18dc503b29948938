/*
 * Shows one tip or glossary entry and lets the user step to the previous or next entry. On the
 * first onResume the module's "Type" setting picks the source. A tip comes straight from the
 * module's list at "item_index". A glossary entry is a subcategory of the list item at
 * "glossary_list_item_index". Title, copy, image, link and buttons are then styled from settings.
 * Stepping up or down starts a fresh instance of this activity with the neighbouring index, then
 * finishes the current one without animation.
 */
package com.prilaria.android.baseapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ScrollView;
import android.widget.TextView;

import com.prilaria.android.baseapp.helpers.EHPropertiesList;
import com.prilaria.android.baseapp.helpers.MultiversionAndroid;
import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.helpers.SbdContentParserHandlerTipsGlossary.ListItem;
import com.prilaria.android.baseapp.templates.ModuleActivity;
import com.prilaria.android.mcc.R;

public class ItemDescriptionActivity extends ModuleActivity {
	private static final String LOGTAG = "EDH::BaseApplication::ItemDescriptionActivity";
	
	private static final String TIPS_TITLE_PREFIX = "Tip for ";
	
	private String type; // either "Tips" or "Glossary"
	private int itemIndex; // Position of the item in its list (Tip / Glossary item)
	
	private int glossaryListItemIndex; // Position of the current list item in the glossary items list

	private ListItem item; // Current item (Tip or Glossary item)
	private ListItem glossaryListItem; // The current glossary list item

	/**
	 * Makes the setup in onResume run once per instance, so a later resume (for example after
	 * returning from the browser) does not re-read the intent or reattach listeners; it is cleared
	 * only at the end of that setup block.
	 */
	boolean firstLaunch = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		super.onCreate(savedInstanceState, intent, R.layout.module_description, "description_setting_name");

		// Reports the page view with the "omniture" and "channel" values of this activity's pref
		// set, each defaulting to an empty string.
		BaseApplication.getInstance().logPage(getSbdSettings().getString(getActivityPrefSet(), "omniture", ""), getSbdSettings().getString(getActivityPrefSet(), "channel", ""));
	}
	
	@Override
	public void onResume() {
		super.onResume();

		if(firstLaunch) {
			Intent intent = getIntent();

			type = getModulePrefSet().getString("Type", "");

			itemIndex = intent.getIntExtra("item_index", 0);
			// When no count is passed it defaults to itemIndex, which disables the down button:
			// with itemIndex 3 and count 3, the test 3 < 2 fails.
			int count = intent.getIntExtra("list_item_count", itemIndex);

			glossaryListItemIndex = intent.getIntExtra("glossary_list_item_index", 0);
			
			// Type is matched ignoring case; any other value, including the empty default, ends in
			// the IllegalArgumentException below.
			if (type.equalsIgnoreCase("Tips")) {
				item = getSbdSettings().getListItemForModule(getModulePrefSetName(), itemIndex);
				getHelper().setTextViewStyledText(R.id.title, 
						ItemDescriptionActivity.TIPS_TITLE_PREFIX + item.date,
						"date_font",
						"date_font_color",
						"date_font_size");	
			} else if (type.equalsIgnoreCase("Glossary")) {
				glossaryListItem = getSbdSettings().getListItemForModule(getModulePrefSetName(), glossaryListItemIndex);
				Log.v("EDH::BaseApplication", String.format("modulePrefSet: %s, glossaryListItemIndex: %d, itemIndex: %d, count: %d", getModulePrefSetName(), glossaryListItemIndex, itemIndex, count));
				ListItem[] subcategories = glossaryListItem.getSubcategories();
				// The assert only runs when assertions are enabled, so an out-of-range index is
				// handled by the catch, which logs the module name and both indices.
				assert itemIndex < subcategories.length;
				try {
					item = subcategories[itemIndex];
				} catch (java.lang.ArrayIndexOutOfBoundsException e) {
					Log.e(LOGTAG, getModulePrefSetName() + " " + glossaryListItemIndex + " " + itemIndex);
				}

				getHelper().setTextViewStyledText(R.id.title, 
						glossaryListItem.title,
						"category_font",
						"category_font_color",
						"category_font_size");
			} else {
				throw new IllegalArgumentException(type);
			}
			
			getHelper().setTextViewStyledText(R.id.item_title, 
					item.title,
					"title_font",
					"title_font_color",
					"title_font_size");

			getHelper().setTextViewStyledText(R.id.item_copy, 
					item.copy,
					"text_font",
					"text_font_color",
					"text_font_size");

			// The image is loaded from the asset path in item.image; if no bitmap comes back, the
			// path is logged and the image view keeps its layout defaults.
			Bitmap bitmap = getHelper().getAssetContentBitmap(item.image);
			if (bitmap == null) {
				Log.e(LOGTAG, item.image);
			} else {
				ImageView image = (ImageView) findViewById(R.id.item_image);

				image.setBackgroundColor(Color.WHITE);
				// The 3-pixel padding over a white background draws a white frame around the
				// bitmap, which FIT_XY stretches to fill the rest of the view.
				image.setPadding(3, 3, 3, 3);
				image.setImageBitmap(bitmap);
				image.setScaleType(ScaleType.FIT_XY);
			}
			
			TextView textView = (TextView) findViewById(R.id.item_linktext);
			textView.setPadding(0, 20, 0, 0);
			// LinkMovementMethod makes links inside the styled link text clickable, while the
			// click listener below opens item.linkurl for a tap on the view itself.
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			getHelper().setTextViewStyledText(R.id.item_linktext,
					item.linktext,
					"link_font",
					"link_font_color",
					"link_font_size");
			textView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent browserIntent = new Intent(
							Intent.ACTION_VIEW, 
							Uri.parse(item.linkurl));
					startActivity(browserIntent);
				}
			});

			ScrollView scrollView = (ScrollView)findViewById(R.id.item_scrollview);
			scrollView.setVerticalScrollBarEnabled(false);
			scrollView.setHorizontalScrollBarEnabled(false);
			
			final String modulePrefSetName = getModulePrefSetName();
			Log.v("EDH::BaseApplication", String.format("Module name: %s", modulePrefSetName));
			// Button drawables come from the module's "description_setting_name" pref set; a
			// missing name yields no drawable, so the layout's own image stays.
			EHPropertiesList myPrefs = getSbdSettings().getModulePrefSet(modulePrefSetName, "description_setting_name");
			
			// Configure navigation and options buttons
			String resourceName;
			
			ImageView imageView = (ImageView)findViewById(R.id.navigation_back_button);
			// The back button is hidden, though it still gets the highlight and a click handler
			// that routes to handleBackButton.
			imageView.setVisibility(View.INVISIBLE);
			
			resourceName = myPrefs.getString("navigation_back_button", null);
			Drawable backButtonDrawable = BaseApplication.getDrawableFromResourceName(resourceName, this);
			if (backButtonDrawable != null) {
				imageView.setImageDrawable(backButtonDrawable);
			}

			SbdActivityHelper.configureHighlighButton(imageView, 
					Color.argb(127, 255, 255, 255));
			imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					handleBackButton();
				}
			});
			
			ImageView upButton = (ImageView)findViewById(R.id.option_up_button);
			resourceName = myPrefs.getString("option_up_button", null);
			Drawable upNavDrawable = BaseApplication.getDrawableFromResourceName(resourceName, this);
			if (upNavDrawable != null) {
				upButton.setImageDrawable(upNavDrawable);
			}
			// Up works only when a previous entry exists; at itemIndex 0 the button is disabled
			// and gets no listener.
			if (itemIndex > 0) {
				SbdActivityHelper.configureHighlighButton(upButton, 
						Color.argb(127, 255, 255, 255));
				upButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The new instance receives the module name, the neighbouring index, the
						// unchanged count and the glossary index, so it rebuilds the same list
						// context; finishing without transition and overriding the pending
						// transition with 0, 0 makes the swap look like an in-place update.
						Intent intent = new Intent(ItemDescriptionActivity.this, ItemDescriptionActivity.class);
						intent.putExtra("module_pname", getModulePrefSetName());
						intent.putExtra("item_index", itemIndex - 1);
						intent.putExtra("list_item_count", count);
						intent.putExtra("glossary_list_item_index", glossaryListItemIndex);
						ItemDescriptionActivity.this.startActivity(intent);
						ItemDescriptionActivity.this.finishWithoutTransition();
						MultiversionAndroid.getInstance().activityOverridePendingTransition(ItemDescriptionActivity.this, 0, 0);
					}
				});
			} else {
				upButton.setEnabled(false);
			}

			ImageView downButton = (ImageView)findViewById(R.id.option_down_button);
			resourceName = myPrefs.getString("option_down_button", null);
			Drawable downNavDrawable = BaseApplication.getDrawableFromResourceName(resourceName, this);
			if (downNavDrawable != null) {
				downButton.setImageDrawable(downNavDrawable);
			}
			// Down works while itemIndex < count - 1: with count 5, entries 0 to 3 can step down
			// and entry 4 cannot.
			if (itemIndex < (count - 1)) {
				SbdActivityHelper.configureHighlighButton(downButton, 
						Color.argb(127, 255, 255, 255));
				downButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ItemDescriptionActivity.this, ItemDescriptionActivity.class);
						intent.putExtra("module_pname", getModulePrefSetName());
						intent.putExtra("item_index", itemIndex + 1);
						intent.putExtra("list_item_count", count);
						intent.putExtra("glossary_list_item_index", glossaryListItemIndex);
						ItemDescriptionActivity.this.startActivity(intent);
						ItemDescriptionActivity.this.finishWithoutTransition();
						MultiversionAndroid.getInstance().activityOverridePendingTransition(ItemDescriptionActivity.this, 0, 0);
					}
				});
			} else {
				downButton.setEnabled(false);
			}

			// Unlike the button drawables, the background name is read through the helper rather
			// than from myPrefs.
			resourceName = getHelper().getString("option_buttons_background", null);				
			Drawable backgroundDrawable = BaseApplication.getDrawableFromResourceName(resourceName, this);
			getHelper().setViewBackground(R.id.option_buttons_background, backgroundDrawable);
			
			// With a title bar, the option buttons view is moved out of the navigation row into
			// the title bar's right side, and the emptied row is hidden; both views must exist for
			// this to happen.
			if (hasTitleBar()) {
				ViewGroup row = (ViewGroup)findViewById(R.id.navigation_row);
				View optionView = findViewById(R.id.option_buttons_background);
				if ((optionView != null) && (row != null)) {
					row.removeView(optionView);
					row.setVisibility(View.GONE);
					
					// The title bar already exists and it needs re-configuration
					configureWindowTitleRightView(optionView);
				}
			}
			firstLaunch = false;
		} 
	}
	
	@Override
	public boolean handleBackButton() {
		// Closes with no exit animation, the same way the up and down buttons leave the current
		// instance.
		finishWithoutTransition();
		return true;
	}

	@Override
	public boolean showAds() {
		return true;
	}

	@Override
	public String getWindowTitleText() {
		// Type and the glossary index are read afresh here instead of from the fields, which are
		// only filled in during onResume.
		final String type = getModulePrefSet().getString("Type", "");
		
		if (type.equalsIgnoreCase("Tips")) {
			// The tip title uses the activity pref set's "date", not item.date as in onResume;
			// without it the base class title is used.
			String date = getActivityPrefSet().getString("date", null);
			if (date != null) {
				return String.format(TIPS_TITLE_PREFIX + "%s", date);
			}			
		} else if (type.equalsIgnoreCase("Glossary")) {
			final Intent intent = getIntent();
			int glossaryListItemIndex = intent.getIntExtra("glossary_list_item_index", 0);
			
			// A glossary title is the parent list item's title, the same text onResume puts in
			// R.id.title.
			ListItem listItem = getSbdSettings().getListItemForModule(getModulePrefSetName(), glossaryListItemIndex);
			
			return listItem.title; 
		}
		
		return super.getWindowTitleText();
	}
}
