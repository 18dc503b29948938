/*
 * Lets the user choose a goal weight, in whole pounds from 100 to 400, on a wheel and stores it on
 * the shared user object. A suggested range is derived from the user's height, and its midpoint is
 * the starting value when no goal is set yet. Every wheel change calls weightChanged, which writes
 * the value to the user and the row text. The next button opens the activity-level step for a
 * result, and a RESULT_OK from it is passed back and closes this screen too.
 */
package com.prilaria.android.mcc.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.templates.ModuleActivity;
import com.prilaria.android.mcc.R;
import com.prilaria.android.mcc.model.MCCUser;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class MCCWizardWeightGoalActivity extends ModuleActivity {
	
	/**
	 * Boolean extras copied unchanged to the next wizard step.
	 */
	public final static String EXTRA_UPDATE = "Update";
	public final static String EXTRA_GOHOME = "GoHome";
	public static final int REQUEST_UPDATE = 0;

	//wheels
	private WheelView mWeightUnitsWheelView;
	/**
	 * Wheel position n stands for n + 100 pounds.
	 */
	private NumericWheelAdapter mWeightNumericAdapter;
	private WheelView mWeightWholeNumbersWheelView;

	//text views/buttons
	private TextView mWeightValue;
	
	private View mCurrentPicker = null;
	private View mPickerWeight = null;
	private View mCurrentRowView = null;
	private MCCUser mCurrentUser = null;
	private TextView mCurrentValueTextView = null;
	private ImageView mCurrentDropDownArrow = null;
		
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState, getIntent(), R.layout.mcc_wizard_weight_goal, "mcc_wizard");
	BaseApplication.getInstance().logPageForKeys(this, "omniture", "channel");
	// Stays canceled unless onActivityResult receives RESULT_OK from the next step.
	setResult(Activity.RESULT_CANCELED);
	
	//get or create current user
	mCurrentUser = (MCCUser) BaseApplication.getInstance().getApplicationControlCenter().getUser();
	if (mCurrentUser == null)
	{
		mCurrentUser = new MCCUser(null);
		BaseApplication.getInstance().getApplicationControlCenter().setUser(mCurrentUser);
	}
	
	configureWindowTitle();

	//add button handler
	Button nextButton = (Button) findViewById(R.id.next_button);
	getHelper().styleButton(nextButton);
	SbdActivityHelper.configureHighlighButton(nextButton);
	nextButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(MCCWizardWeightGoalActivity.this, MCCWizardActivityLevelActivity.class);
			intent.putExtra(EXTRA_UPDATE, getIntent().getBooleanExtra(EXTRA_UPDATE, false));
			intent.putExtra(EXTRA_GOHOME, getIntent().getBooleanExtra(EXTRA_GOHOME, false));
			// Started for a result so a successful end of the later steps can close this screen as
			// well.
			startActivityForResult(intent, REQUEST_UPDATE);
		}
	});
	
	TextView weightRange = (TextView) findViewById(R.id.weight_range);
	// Example with a height of 70: min round(0.027027 * 4900) = 132, max round(0.034139 * 4900) =
	// 167, shown as "132 - 167".
	String weightRangeString = String.format("%d - %d", calculateMinWeight(), calculateMaxWeight());
	weightRange.setText(weightRangeString);
			
	//weight
	mPickerWeight = findViewById(R.id.picker_weight);
	mPickerWeight.setVisibility(View.VISIBLE);
	final View weightRow = findViewById(R.id.weight_row);
	TextView label = (TextView) weightRow.findViewById(R.id.text_label);
	label.setText("Goal Weight");
	mWeightValue = (TextView) weightRow.findViewById(R.id.text_value);
	weightRow.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showPicker(mPickerWeight);
			selectionChanged(weightRow, mWeightValue);
			
		}
	});
	mWeightNumericAdapter = new NumericWheelAdapter(this, 100, 400, "%d");
	int weightWhole = 0;
	// A goal of 0 counts as unset and gets the midpoint of the range; otherwise any fraction is
	// dropped.
	if (mCurrentUser.getGoalWeight() == 0)
		weightWhole = getGoalWeight();
	else
		weightWhole = (int) Math.floor(mCurrentUser.getGoalWeight());
	mWeightWholeNumbersWheelView = (WheelView) findViewById(R.id.weight_whole_numbers);
	mWeightWholeNumbersWheelView.setViewAdapter(mWeightNumericAdapter);
	// Position is the weight minus 100, so 149 lbs is position 49.
	mWeightWholeNumbersWheelView.setCurrentItem(weightWhole - mWeightNumericAdapter.getMinValue(), false);
	mWeightWholeNumbersWheelView.addChangingListener(new OnWheelChangedListener(){

		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			weightChanged();

		}
	});
	mWeightUnitsWheelView = (WheelView) findViewById(R.id.weight_units);
	String[] units = {"lbs"};
	mWeightUnitsWheelView.setViewAdapter(new ArrayWheelAdapter<String>(this, units));
	
	// Run once so the row text and the user's goal match the starting wheel position.
	weightChanged();
}

@Override
protected void onActivityResult(int requestCode, int resultCode,
		Intent data) {
	
	// Passes a successful result back up the chain and closes, so each screen in the wizard closes
	// in turn.
	if(requestCode == REQUEST_UPDATE && resultCode == Activity.RESULT_OK)
	{
		setResult(Activity.RESULT_OK);
		finish();
	}
}

private int getGoalWeight()
{
	// Midpoint truncated: with 132 and 167 it is 299 / 2.0 = 149.5, giving 149.
	return (int)((calculateMaxWeight() + calculateMinWeight()) / 2.0);
}

private int calculateMinWeight()
{
	//weight in lbs for a bmi of 19 (19 / 703)
	return (int) Math.round(0.02702702702702703 * (float) mCurrentUser.getHeight() * (float) mCurrentUser.getHeight());  
}

private int calculateMaxWeight()
{
	//weight in lbs for a bmi of 24 (24 / 703)
	return (int) Math.round(0.034139402560455195 * (float) mCurrentUser.getHeight() * (float) mCurrentUser.getHeight());
}

/**
 * Resets the previous row's colors and arrow, then highlights the new row; nulls just clear the
 * highlight.
 */
private void selectionChanged(View v, TextView valueTextView)
{
	if (mCurrentRowView != null)
	{
		mCurrentRowView.setBackgroundColor(Color.WHITE);
		if (mCurrentValueTextView != null)
			mCurrentValueTextView.setTextColor(Color.BLACK);
		if (mCurrentDropDownArrow != null)
		{
			mCurrentDropDownArrow.setImageResource(R.drawable.mcc_green_drop);
			mCurrentDropDownArrow = null;
		}
	}
	
	mCurrentRowView = v;
	
	if (mCurrentRowView != null)
	{
		mCurrentRowView.setBackgroundColor(0xff9cbf31);
		
		mCurrentDropDownArrow = (ImageView) v.findViewById(R.id.drop_down_arrow);
		mCurrentDropDownArrow.setImageResource(R.drawable.mcc_green_drop_transparent);
	}
		
	mCurrentValueTextView = valueTextView;
	if (mCurrentValueTextView != null)
		mCurrentValueTextView.setTextColor(Color.WHITE);
}

private void showPicker(View picker)
{
	if (mCurrentPicker != null)
		mCurrentPicker.setVisibility(View.INVISIBLE);
	
	mCurrentPicker = picker;
	
	if (mCurrentPicker != null)
		mCurrentPicker.setVisibility(View.VISIBLE);
}

/**
 * The wheel value is stored as a float goal weight on the shared user, so later steps read the new
 * goal.
 */
private void weightChanged()
 {
	String format = "%s lbs";
	String weightString = String.format(format, mWeightNumericAdapter.getItemText(mWeightWholeNumbersWheelView.getCurrentItem()));
	mWeightValue.setText(weightString);
	
	float weightGoal = mWeightNumericAdapter.getItemValue(mWeightWholeNumbersWheelView.getCurrentItem());
	mCurrentUser.setGoalWeight(weightGoal);
}

@Override
public boolean handleBackButton() {
	// Returns true only when a picker was open, after hiding it and clearing the highlight;
	// otherwise false.
	boolean retVal = false;
	if (mCurrentPicker != null)
	{
		showPicker(null);
		selectionChanged(null, null);
		retVal = true;
	}
	
	return retVal;
}


@Override
public boolean showAds() {
	return false;
}

@Override
public String getWindowTitleText()
{
	return "Set Your Goal";
}

@Override
public boolean isModuleEnabled() {
	return false;
}
		
}
