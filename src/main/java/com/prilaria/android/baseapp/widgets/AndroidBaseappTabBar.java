/*
 * Builds a horizontal tab bar as a single table row in which each added tab is a layered cell: an
 * unselected background image, a selected background image, a vertical icon-and-label column and a
 * bottom underline. configure stores the delegate and the resources that addTab reads when it
 * builds each tab, so it should run before tabs are added. Lists indexed by tab position let
 * setSelectedTab reset every tab and then highlight one index. A click reads the tapped view's
 * index tag, reselects that tab and tells the delegate.
 */
package com.prilaria.android.baseapp.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AndroidBaseappTabBar extends TableLayout {

	/**
	 * The one row holding a RelativeLayout per tab; addTab appends in call order, so column
	 * position equals tab index.
	 */
	private TableRow tableRow;
	/**
	 * When true, clicks still change the highlighted tab but the delegate is not called.
	 */
	private static boolean MONKEYTESTING = false;
	
	/**
	 * These lists are filled together by addTab, so index i in each refers to the tab added i-th;
	 * setSelectedTab looks them up by tab number.
	 */
	private List<ImageView> unSelectedIconList;
	private List<ImageView> selectedIconList;
	private List<ImageView> tabSelectedList;
	private List<ImageView> tabUnSelectedList;
	private List<TextView> textViewList;
	/**
	 * Index of the highlighted tab; onClick compares a tapped tag against it to ignore taps on the
	 * current tab.
	 */
	private int selectedTab;
	/**
	 * Receives the index of a tab the user tapped; it is not called when setSelectedTab is invoked
	 * directly.
	 */
	public interface AndroidBaseappTabBarDelegate {
		public void switchToTab(int index);
	}

	/**
	 * Set only by configure and called from onClick, so configure must run before the user can tap
	 * a tab unless MONKEYTESTING is true.
	 */
	private AndroidBaseappTabBarDelegate _delegate;
	/**
	 * These styling values are read by addTab at the moment each tab is built, so a later
	 * configure does not restyle tabs that already exist.
	 */
	private int _underlineColor;
	private int _tabSelectedResourceId;
	private int _tabUnSelectedResourceId;
	/**
	 * Overwritten by every addTab, so setSelectedTab recolours all labels with the last tab's
	 * colours, e.g. tabs added with red/blue then green/yellow all end up green when unselected
	 * and yellow when selected.
	 */
	private int _selectedTextColor;
	private int _unselectedTextColor;
	/**
	 * Both constructors build the same empty row and lists and attach the row as the table's only
	 * child.
	 */
	public AndroidBaseappTabBar(Context context) {
		super(context);
		selectedTab = 0;
		tableRow = new TableRow(getContext());
		unSelectedIconList = new ArrayList<ImageView>();
		selectedIconList = new ArrayList<ImageView>();
		tabSelectedList = new ArrayList<ImageView>();
		tabUnSelectedList = new ArrayList<ImageView>();
		textViewList = new ArrayList<TextView>();
		addView(tableRow);
		// Stretching and shrinking every column makes the tabs share the bar's width, widening to
		// fill it or narrowing when space is short.
		this.setShrinkAllColumns(true);
		this.setStretchAllColumns(true);
		
	}
	
	public AndroidBaseappTabBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		selectedTab = 0;
		tableRow = new TableRow(getContext());
		unSelectedIconList = new ArrayList<ImageView>();
		selectedIconList = new ArrayList<ImageView>();
		tabSelectedList = new ArrayList<ImageView>();
		tabUnSelectedList = new ArrayList<ImageView>();
		textViewList = new ArrayList<TextView>();
		addView(tableRow);
		this.setShrinkAllColumns(true);
		this.setStretchAllColumns(true);
	}

	/**
	 * The background resource does double duty: it paints the whole bar and becomes the unselected
	 * image behind each tab built afterwards.
	 */
	public void configure(AndroidBaseappTabBarDelegate delegate, int bgColorResourceId, int defaultTabSelectedResourceId,
			int underLineColor) {

		_underlineColor = underLineColor;
		setBackgroundResource(bgColorResourceId);
		_tabUnSelectedResourceId = bgColorResourceId;
		_tabSelectedResourceId = defaultTabSelectedResourceId;
		_delegate = delegate;
		
		}

	/**
	 * Resets every tab to its unselected look, then applies the selected look to tabIndex;
	 * tabIndex must be from 0 to the tab count minus one or the list lookups throw
	 * IndexOutOfBoundsException.
	 */
	public void setSelectedTab(int tabIndex) {
		
		for(ImageView currentTab: tabSelectedList) {
			currentTab.setVisibility(View.INVISIBLE);
		}
		for(ImageView currentIcon: selectedIconList) {
			currentIcon.setVisibility(View.GONE);
		}
		for(ImageView currentIcon: unSelectedIconList) {
			currentIcon.setVisibility(View.VISIBLE);
		}
		for(TextView currentTextView: textViewList) {
			currentTextView.setTextColor(_unselectedTextColor);
		}
		
		selectedTab = tabIndex;
		
		// The selected background was added to the tab cell after the unselected one, so it draws
		// on top when visible.
		ImageView currentSelectedTab = tabSelectedList.get(tabIndex);
		currentSelectedTab.setVisibility(View.VISIBLE);
		
		// Icons are swapped with GONE rather than INVISIBLE so the column holds only one icon slot
		// and the label stays directly beneath it.
		ImageView currentSelectedIcon = selectedIconList.get(tabIndex);
		currentSelectedIcon.setVisibility(View.VISIBLE);
		
		ImageView currentUnSelectedIcon = unSelectedIconList.get(tabIndex);
		currentUnSelectedIcon.setVisibility(View.GONE);
		
		TextView currentSelectedTextView = textViewList.get(tabIndex);
		currentSelectedTextView.setTextColor(_selectedTextColor);
	
	
	}

	/**
	 * Builds one tab and appends it as the next column; its index is the number of tabs already
	 * added, which is written into the views' tags for click handling.
	 */
	public void addTab(int unSelectedIconResourceId, int selectedIconResourceId,
			int unselectedTextColor, int selectedTextColor, String text) {

		Random randomGenerator = new Random(21341234);
		//Container view for the icon and the text
		RelativeLayout.LayoutParams iconTextParam = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		iconTextParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		LinearLayout iconTextView= new LinearLayout(getContext());
		iconTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		iconTextView.setLayoutParams(iconTextParam);
		iconTextView.setOrientation(LinearLayout.VERTICAL);
		
		//Set text views
		LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		_unselectedTextColor = unselectedTextColor;
		_selectedTextColor = selectedTextColor;
		TextView textView = new TextView(getContext());
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		textView.setText(text);
		textView.setTextColor(unselectedTextColor);
		// The size is in scaled pixels, and the black shadow, offset one pixel right and down,
		// adds contrast.
		textView.setTextSize(8f);
		textView.setShadowLayer(2, 1, 1, Color.BLACK);
		textView.setLayoutParams(textViewParams);
		textView.setId(randomGenerator.nextInt());
		textViewList.add(textView);
		
		//Set icon views
		LinearLayout.LayoutParams iconViewParam = new LinearLayout.LayoutParams(
				38, 38);
		
		// Both icons share one 38 by 38 pixel LayoutParams with FIT_XY, so every icon image is
		// stretched to that square whatever its shape.
		ImageView unSelectedIconView = new ImageView(getContext());
		unSelectedIconView.setImageResource(unSelectedIconResourceId);
		unSelectedIconView.setLayoutParams(iconViewParam);
		unSelectedIconView.setTag(unSelectedIconList.size());
		unSelectedIconView.setScaleType(ImageView.ScaleType.FIT_XY);
		unSelectedIconList.add(unSelectedIconView);
		
		ImageView selectedIconView = new ImageView(getContext());
		selectedIconView.setImageResource(selectedIconResourceId);
		selectedIconView.setLayoutParams(iconViewParam);
		selectedIconView.setTag(selectedIconList.size());
		// Starts hidden; setSelectedTab swaps it with the unselected icon.
		selectedIconView.setVisibility(View.GONE);
		selectedIconView.setOnClickListener(tabSelectedListener);
		selectedIconView.setScaleType(ImageView.ScaleType.FIT_XY);
		selectedIconList.add(selectedIconView);
		iconTextView.addView(unSelectedIconView);
		iconTextView.addView(selectedIconView);
		iconTextView.addView(textView);
		
		ImageView tabSelected = new ImageView(getContext());
		tabSelected.setImageResource(_tabSelectedResourceId);
		RelativeLayout.LayoutParams tabSelectedLayoutParam = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// Background images fill the whole tab cell and are stretched to it.
		tabSelected.setLayoutParams(tabSelectedLayoutParam);
		tabSelected.setScaleType(ImageView.ScaleType.FIT_XY);
		tabSelected.setTag(tabSelectedList.size());
		tabSelectedList.add(tabSelected);
		// INVISIBLE keeps the selected background in the layout, so showing it later causes no
		// size change.
		tabSelected.setVisibility(View.INVISIBLE);
		
		ImageView tabUnSelected = new ImageView(getContext());
		tabUnSelected.setImageResource(_tabUnSelectedResourceId);
		tabUnSelected.setLayoutParams(tabSelectedLayoutParam);
		tabUnSelected.setScaleType(ImageView.ScaleType.FIT_XY);
		tabUnSelected.setTag(tabUnSelectedList.size());
		// This background view carries the click listener, tagged with the tab index that onClick
		// reads.
		tabUnSelected.setOnClickListener(tabSelectedListener);
		tabUnSelectedList.add(tabSelected);
		
		//Underline view
		RelativeLayout.LayoutParams underlineParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, 2);
		// A strip 2 pixels tall pinned to the bottom of the tab, painted in the underline colour
		// from configure.
		underlineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		View underlineView = new View(getContext());
		underlineView.setBackgroundColor(_underlineColor);
		underlineView.setLayoutParams(underlineParams);
			
		//New relative layout to contain all the elements for this particular tab
		RelativeLayout tab = new RelativeLayout(getContext());
		// Add order sets drawing order, later children on top: unselected background, selected
		// background, icon and label, then underline.
		tab.addView(tabUnSelected);
		tab.addView(tabSelected);
		tab.addView(iconTextView);
		tab.addView(underlineView);
		tableRow.addView(tab);
		
		// When the first tab is added the list size is 1, so that tab is selected at once and the
		// bar starts with one tab highlighted.
		if(unSelectedIconList.size() == 1) {
			setSelectedTab(0);
		}
		
	
		
	
	}
	
	/**
	 * One listener is shared by all tabs; the tapped view's tag supplies its index.
	 */
	private android.view.View.OnClickListener tabSelectedListener = new OnClickListener() {
		
	
		public void onClick(View v) {
		
			// The tag is unboxed to int before comparing, so tapping the tab that is already
			// selected does nothing.
			if ((Integer) v.getTag() != selectedTab) {
				setSelectedTab((Integer) v.getTag());
				if(!MONKEYTESTING) {
					_delegate.switchToTab((selectedTab));
				}
			}
		}
	};
	
@Override
	
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		
		super.onLayout(changed, left, top, right, bottom);
		
	
	}
}
