/*
 * Shows the current module's glossary categories, read from settings rather than fetched, as a
 * list with a trailing blank placeholder row, and opens GlossarySubcategoryActivity for the tapped
 * category. Its ImageRowAdapter is public and static, so GlossarySubcategoryActivity reuses it for
 * subcategory lists, with the same placeholder convention.
 */
package com.prilaria.android.baseapp;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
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
 * The first activity shown when the user chooses Glossary on the main menu.
 * Shows the list of glossary categories.
 */
public class GlossaryActivity extends ModuleListActivity {
	
	@SuppressWarnings("unused")
	private static final String LOGTAG = "EDH::BaseApplication::GlossaryActivity";

	/**
	 * Categories as loaded from settings, without the placeholder.
	 */
	private SbdContentParserHandlerTipsGlossary.ListItem[] listItems = new SbdContentParserHandlerTipsGlossary.ListItem[0];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getIntent(), R.layout.module_main, "main_setting_name");
		BaseApplication.setCurrentActivity(this, getModulePrefSetName());
		BaseApplication.getInstance().logPage(getSbdSettings().getString(getActivityPrefSet(), "omniture", ""),
				getSbdSettings().getString(getActivityPrefSet(), "channel", ""));
		getHelper().setTextViewStyledText(R.id.title, getSbdSettings().getString(getActivityPrefSet(), "title", "South Beach Diet"),
				"title_font", "title_font_color", "title_font_size");
		// Must be non-null, because its length sizes the padded array below.
		listItems = getSbdSettings().getListItemsForModule(getModulePrefSetName());
		// append a null place-holder entry -- the list adapter shows it as a blank cell
		SbdContentParserHandlerTipsGlossary.ListItem[] itemsWithExtra = new SbdContentParserHandlerTipsGlossary.ListItem[listItems.length + 1];
		System.arraycopy(listItems, 0, itemsWithExtra, 0, listItems.length);
		itemsWithExtra[listItems.length] = null;
		setListAdapter(new ImageRowAdapter(this, itemsWithExtra));
		ListView listView = getListView();
		if (listView != null) {
			String listMarginTop = getActivityPrefSet().getString("list_margin_top", "10");
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
			// list_margin_top is in dips and must parse as an integer; e.g. "10" at density 2.0
			// gives a 20-pixel top margin.
			params.topMargin = (int)(Integer.parseInt(listMarginTop) * BaseApplication.getDensity());
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent intent = new Intent(this, GlossarySubcategoryActivity.class);
		intent.putExtra("module_pname", getModulePrefSetName());
		// The position is the category index that GlossarySubcategoryActivity passes back to
		// settings to load the same category.
		intent.putExtra("glossary_list_item_index", position);
		startActivity(intent);
	}

	/**
	 * Row adapter for ListItem arrays whose last element is a null placeholder; rows show a title,
	 * an optional subtitle taken from phase, and an asset thumbnail.
	 */
	public static class ImageRowAdapter extends ArrayAdapter<SbdContentParserHandlerTipsGlossary.ListItem> {
		final ListActivity context;
		final ActivityModuleHost activityModuleHost; // activityHelper to access settings used during rendering at getView time
		ImageRowAdapter(ListActivity context, SbdContentParserHandlerTipsGlossary.ListItem[] items) {
			super(context, R.layout.list_row_image_title_subtitle, items);
			this.context = context;
			assert context instanceof ActivityModuleHost;
			activityModuleHost = (ActivityModuleHost) context;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SbdContentParserHandlerTipsGlossary.ListItem item = (SbdContentParserHandlerTipsGlossary.ListItem) context.getListAdapter().getItem(position);
			// The subtitle layout is used only for a non-null item with a non-empty phase; the
			// null placeholder gets the title-only layout.
			boolean hasSubtitle = false;
			if (item != null) {
				hasSubtitle = TextUtils.isEmpty(item.phase) == false;
			}
			LayoutInflater inflater = context.getLayoutInflater();
			View view = null;
			if (hasSubtitle) {
				view = inflater.inflate(R.layout.list_row_image_title_subtitle, null, false);
			}
			else {
				view = inflater.inflate(R.layout.list_row_image_title, null, false);
			}
			boolean blankCell = false;
			// There is no single-row case here: position 0 always gets the top background, so with
			// one category (count 2) row 0 is the top and row 1 is the blank cell.
			if (position == 0) {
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

			// Any exception while filling the row is printed and hides that row instead of
			// propagating out of getView.
			try {
				// A null item hides its row even when it is not the last one.
				if (blankCell || item == null) {
					view.setVisibility(View.INVISIBLE);
				}
				else {	
					TextColorTextView titleView = (TextColorTextView) view.findViewById(R.id.item_title);
					SbdActivityHelper.setTextViewStyledText(activityModuleHost, titleView, item.title,
							"list_title_font", "list_title_font_color", "list_title_font_size");
					if (hasSubtitle) {
						TextColorTextView subtitleView = (TextColorTextView) view.findViewById(R.id.item_subtitle);
						SbdActivityHelper.setTextViewStyledText(activityModuleHost, subtitleView, item.phase,
								"list_subtitle_font", "list_subtitle_font_color", "list_subtitle_font_size");
					}
					
					// A missing thumbnail only logs the asset name; the row stays visible without
					// an image.
					Bitmap bitmap = SbdActivityHelper.getAssetContentBitmap(context, item.thumbnail);
					if (bitmap != null) {
						ImageView imageView = (ImageView) view.findViewById(R.id.item_thumbnail);
						imageView.setImageBitmap(bitmap);
					}
					else {
						Log.e(LOGTAG, item.thumbnail);
					}
				}
			} catch (Exception e) {
				view.setVisibility(View.INVISIBLE);
				e.printStackTrace();
			}
			// Applied to every row, hidden ones included.
			SbdActivityHelper.configureHighlighButton(view, BaseApplication.getInstance().getListHighlightColor());
			return view;
		}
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
