/*
 * Shows the subcategories of one glossary category, chosen by the "module_pname" and
 * "glossary_list_item_index" extras, through GlossaryActivity's row adapter, and opens
 * ItemDescriptionActivity for the tapped item. loadGlossaryListItem has to run before the title,
 * list and click handling, since each reads glossaryListItem or its index.
 */
package com.prilaria.android.baseapp;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.helpers.SbdContentParserHandlerTipsGlossary;
import com.prilaria.android.baseapp.templates.ModuleListActivity;
import com.prilaria.android.mcc.R;

/**
 * Shows the items of one glossary category.
 */
public class GlossarySubcategoryActivity extends ModuleListActivity {
	
	private SbdContentParserHandlerTipsGlossary.ListItem[] listItems = new SbdContentParserHandlerTipsGlossary.ListItem[0];
	private SbdContentParserHandlerTipsGlossary.ListItem glossaryListItem = null;
	
	/**
	 * Category index from the intent, passed on unchanged to ItemDescriptionActivity.
	 */
	private int glossaryListItemIndex;

	private void loadGlossaryListItem() {
   		Intent intent = getIntent();
   		String modulePrefSetName = intent.getStringExtra("module_pname");
		if (modulePrefSetName ==null || modulePrefSetName.length()==0) {
			modulePrefSetName = getModulePrefSetName(); // fall back to this activity's own module when no extra was sent
		}
		// A missing index falls back to 0, the first category.
		glossaryListItemIndex = intent.getIntExtra("glossary_list_item_index", 0);
		// Must yield a non-null item, because onCreate and getWindowTitleText read its title
		// directly.
		glossaryListItem = getSbdSettings().getListItemForModule(modulePrefSetName, glossaryListItemIndex);
		ListView listView = getListView();
		if (listView != null) {
			String listMarginTop = getActivityPrefSet().getString("list_margin_top", "10");
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
			params.topMargin = (int)(Integer.parseInt(listMarginTop) * BaseApplication.getDensity());
		}

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		super.onCreate(savedInstanceState, intent, R.layout.module_list, "list_setting_name");
		BaseApplication.setCurrentSubActivity(this);
		BaseApplication.getInstance().logPage(getSbdSettings().getString(getActivityPrefSet(), "omniture", ""),
				getSbdSettings().getString(getActivityPrefSet(), "channel", ""));
		loadGlossaryListItem();
		getHelper().setTextViewStyledText(R.id.title, glossaryListItem.title,
				"title_font", "title_font_color", "title_font_size");
		// Must be non-null, because its length sizes the padded array below.
		listItems = glossaryListItem.getSubcategories();
		// append a null place-holder entry -- the list adapter shows it as a blank cell
		SbdContentParserHandlerTipsGlossary.ListItem[] itemsWithExtra = new SbdContentParserHandlerTipsGlossary.ListItem[listItems.length + 1];
		System.arraycopy(listItems, 0, itemsWithExtra, 0, listItems.length);
		itemsWithExtra[listItems.length] = null;
		setListAdapter(new GlossaryActivity.ImageRowAdapter(this, itemsWithExtra));

		ImageView backButton = (ImageView) findViewById(R.id.navigation_back_button);
		// The back button is hidden but still gets its drawable, highlight and click handler.
		backButton.setVisibility(View.INVISIBLE);
		
		String resourceName = getHelper().getString("navigation_back_button", null);
		Drawable drawable = BaseApplication.getDrawableFromResourceName(resourceName, this);
		backButton.setImageDrawable(drawable);
		
		// Highlight is white at alpha 127, about half transparent.
		SbdActivityHelper.configureHighlighButton(backButton, Color.argb(127, 255, 255, 255));
		backButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						handleBackButton();
					}
				}
			);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent intent = new Intent(this, ItemDescriptionActivity.class);
		intent.putExtra("module_pname", getModulePrefSetName());
		intent.putExtra("glossary_list_item_index", glossaryListItemIndex);
		intent.putExtra("item_index", position);
		// Passes the real item count, excluding the placeholder row.
		intent.putExtra("list_item_count", listItems.length);
		startActivity(intent);
	}
	
	@Override
	public boolean handleBackButton() {
		// Closes this screen without a transition animation and reports the back press as handled.
		finishWithoutTransition();
		return true;
	}

	@Override
	public boolean showAds() {
		return true;
	}

	@Override
	public String getWindowTitleText() {
		// Loads the category on demand when the title is requested before onCreate has loaded it.
		if (glossaryListItem == null) {
			loadGlossaryListItem();
		}
		return glossaryListItem.title;
	}
}
