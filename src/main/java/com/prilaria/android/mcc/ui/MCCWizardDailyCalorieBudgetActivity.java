/*
 * Lets the user choose a daily calorie target on a wheel and shows the weekly weight change that
 * target implies. The starting target comes from setCalorieBudgetForUser, which takes the user's
 * BMR (times an activity factor) and moves it 500 calories toward the goal weight. Each wheel move
 * calls caloriesChanged, which stores the target on the shared user and recomputes the weekly
 * figure. The next button either goes on to registration or, in update mode, saves a weight entry
 * and syncs the user. In that mode a sync notification, success or failure, ends the screen
 * through syncComplete.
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
import com.prilaria.android.mcc.MCCNotificationDispatch;
import com.prilaria.android.mcc.MCCNotificationDispatch.MCCNotificationType;
import com.prilaria.android.mcc.R;
import com.prilaria.android.mcc.database.MCCDBUserWeightRequest;
import com.prilaria.android.mcc.database.dbAdapter;
import com.prilaria.android.mcc.model.MCCUser;
import com.prilaria.android.mcc.model.MCCUserWeightHistory;
import com.prilaria.android.mcc.model.sync.MCCSyncDTO;
import com.prilaria.android.mcc.sync.MCCDBUserSyncWrapper;

import java.util.Calendar;
import java.util.Date;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericIncrementWheelAdapter;

public class MCCWizardDailyCalorieBudgetActivity extends ModuleActivity implements MCCNotificationDispatch.MCCNotificationDispatchHandler {
	
	/**
	 * Boolean extra: when true, the next button saves and syncs the existing user instead of
	 * opening registration.
	 */
	public final static String EXTRA_UPDATE = "Update";
	/**
	 * Boolean extra read in syncComplete: when true, the configured start module is launched
	 * before this screen finishes.
	 */
	public final static String EXTRA_GOHOME = "GoHome";
	public static final int REQUEST_UPDATE = 0;

	//wheels
	private WheelView mCaloriesUnitsWheelView;
	/**
	 * Maps wheel positions to calorie values: position n is 500 + 25 * n.
	 */
	private NumericIncrementWheelAdapter mCaloriesNumericAdapter;
	private WheelView mCaloriesWholeNumbersWheelView;

	//text views/buttons
	private TextView mCaloriesValue;
	
	private TextView mWeightLost = null;
	private TextView mWeightLostLabel = null;
	
	/**
	 * Which picker and which row are currently shown or highlighted; only showPicker and
	 * selectionChanged change these, so the previous one can be reset before a new one is set.
	 */
	private View mCurrentPicker = null;
	private View mPickerCalories = null;
	private View mCurrentRowView = null;
	private MCCUser mCurrentUser = null;
	private TextView mCurrentValueTextView = null;
	private ImageView mCurrentDropDownArrow = null;
	/**
	 * Tracks the sign last shown, so the label text is rewritten only when the sign flips.
	 */
	private boolean mWeightLostWasPositive = true;
		
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState, getIntent(), R.layout.mcc_wizard_daily_calorie_budget, "mcc_wizard");
	BaseApplication.getInstance().logPageForKeys(this, "omniture", "channel");
	
	// Default result; only the next button changes it to RESULT_OK.
	setResult(Activity.RESULT_CANCELED);
	
	//get or create current user
	mCurrentUser = (MCCUser) BaseApplication.getInstance().getApplicationControlCenter().getUser();
	if (mCurrentUser == null)
	{
		mCurrentUser = new MCCUser(null);
		BaseApplication.getInstance().getApplicationControlCenter().setUser(mCurrentUser);
	}

	// Recomputes the budget from the user's data each time the screen is created, replacing any
	// stored target, so it must run before the wheel is positioned from getCalorieTarget.
	setCalorieBudgetForUser(mCurrentUser);

	configureWindowTitle();

	//add button handler
	Button nextButton = (Button) findViewById(R.id.next_button);
	getHelper().styleButton(nextButton);
	nextButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			setResult(Activity.RESULT_OK);
			boolean update = getIntent().getBooleanExtra(EXTRA_UPDATE, false);
			if(!update)
			{
				Intent intent = new Intent(MCCWizardDailyCalorieBudgetActivity.this, MCCRegistrationActivity.class);
				startActivity(intent);
				finish();
			}
			else
			{
				//Register to be notified when sync is complete
				MCCNotificationDispatch dispatch = MCCNotificationDispatch.getInstance();
				// Registered before the sync starts, so its success or failure reaches
				// handleNotification or handleNotificationFailure, and both call syncComplete.
				dispatch.register(MCCWizardDailyCalorieBudgetActivity.this, MCCNotificationType.MCCNotificationTypeUser);
				
				mCurrentUser.setSyncStatusId(MCCSyncDTO.ActionUpdate);
				// Records the current weight, dated now, as a new history entry marked for add,
				// while the user row is marked for update.
				MCCUserWeightHistory weight = new MCCUserWeightHistory(mCurrentUser.getmUserId(), mCurrentUser.getCurrentWeight(), new Date());
				weight.setSyncStatusId(MCCSyncDTO.ActionAdd);
				MCCDBUserWeightRequest.addWeightForUser(dbAdapter.getDBAdapter(), weight, mCurrentUser);
				MCCDBUserSyncWrapper.updateUser(mCurrentUser);
			}
		}
	});
	
	//calories
	mPickerCalories = findViewById(R.id.picker_calories);
	mPickerCalories.setVisibility(View.VISIBLE);
	final View caloriesRow = findViewById(R.id.calories_row);
	TextView label = (TextView) caloriesRow.findViewById(R.id.text_label);
	label.setText("Daily Calorie Budget");
	mCaloriesValue = (TextView) caloriesRow.findViewById(R.id.text_value);
	caloriesRow.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showPicker(mPickerCalories);
			selectionChanged(caloriesRow, mCaloriesValue);
		}
	});
	// The wheel steps by CALORIE_INCREMENT (25) from 500 to 5000; the same step is the divisor
	// used when choosing the starting item.
	mCaloriesNumericAdapter = new NumericIncrementWheelAdapter(this, CALORIE_INCREMENT, 500, 5000, "%d");
	mCaloriesWholeNumbersWheelView = (WheelView) findViewById(R.id.calories_whole_numbers);
	mCaloriesWholeNumbersWheelView.setViewAdapter(mCaloriesNumericAdapter);
	// The target is a multiple of 25 after setCalorieBudgetForUser, so the division is exact: a
	// target of 1350 gives position (1350 - 500) / 25 = 34.
	mCaloriesWholeNumbersWheelView.setCurrentItem((mCurrentUser.getCalorieTarget() - mCaloriesNumericAdapter.getMinValue())/ CALORIE_INCREMENT, false);
	mCaloriesWholeNumbersWheelView.addChangingListener(new OnWheelChangedListener(){

		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			caloriesChanged();

		}
	});
	mCaloriesUnitsWheelView = (WheelView) findViewById(R.id.calories_units);
	String[] units = {"Calories Per Day"};
	mCaloriesUnitsWheelView.setViewAdapter(new ArrayWheelAdapter<String>(this, units));
	
	mWeightLost = (TextView) findViewById(R.id.weight_lost);
	mWeightLost.setTextColor(0xff9cbf31);
	
	mWeightLostLabel = (TextView) findViewById(R.id.weight_lost_label);
	// Run once by hand so the value text, the stored target and the weekly figure match the
	// starting wheel position before any change event.
	caloriesChanged();
}

@Override
public void onPause() {
	super.onPause();
	
	// Only unregistered when the screen is really closing, so a pause during a sync still receives
	// the notification.
	if(isFinishing())
		MCCNotificationDispatch.getInstance().unRegister(this, MCCNotificationType.MCCNotificationTypeUser);
}


/**
 * Resets the previous row's background, text color and arrow, then highlights the new row; passing
 * nulls just clears the highlight.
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
 * Reads the value at the wheel's current position, writes it to the user as the new target, and
 * derives the weekly change from it.
 */
private void caloriesChanged()
 {
	String format = "%s";
	String caloriesString = String.format(format, mCaloriesNumericAdapter.getItemText(mCaloriesWholeNumbersWheelView.getCurrentItem()));
	mCaloriesValue.setText(caloriesString);
	
	int calories = mCaloriesNumericAdapter.getItemValue(mCaloriesWholeNumbersWheelView.getCurrentItem());
	mCurrentUser.setCalorieTarget(calories);
	
	float weightLost = calculateWeightLossPerWeek(mCurrentUser);
	// Zero counts as loss, so the label reads "Lost" at break-even.
	if (weightLost >= 0.0f)
	{
		if (!mWeightLostWasPositive)
			mWeightLostLabel.setText("Weight Lost Per Week:");
		mWeightLostWasPositive = true;
	}
	else
	{
		if (mWeightLostWasPositive)
			mWeightLostLabel.setText("Weight Gained Per Week:");
		mWeightLostWasPositive = false;
	}

	// The magnitude is shown; the label carries the direction, e.g. -1.2 shows as "1.20 lbs" under
	// "Weight Gained Per Week:".
	mWeightLost.setText(String.format("%.2f lbs", Math.abs(weightLost)));
		
}

@Override
public boolean handleBackButton() {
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
	return "Daily Calorie Budget";
}

/**
 * Year difference, less one if this year's birthday is still ahead: born in December 1990 and
 * checked in June 2020 gives 30 - 1 = 29.
 */
private static int calculateAge(Date birthDate) {
    
    Calendar dateOfBirth = Calendar.getInstance();
    dateOfBirth.setTime(birthDate);                 // assigns calendar to given date 
 
    // Find today's date
    final Calendar today = Calendar.getInstance();
 
    // Finding total years difference
    int age = today.get(Calendar.YEAR) - dateOfBirth.get(Calendar.YEAR);
 
    // set birthday with current year
    dateOfBirth.add(Calendar.YEAR, age);
    if (today.before(dateOfBirth)) {
        // If birthday still yet to come in current year the age will be 1 years less
        age--;
    }
 
    return age;
}

/**
 * Any gender value other than 'M' takes the second formula; the result is scaled by the factor for
 * the user's activity level.
 */
private static float calculateBMRForUser(MCCUser user)
{
	float bmr = 0;
	int age = calculateAge(user.getBirthdate());
	//male
	if (user.getGender() == 'M')
	{
		//  66 + 6.23 * weight + 12.7 * height - 6.8 * age	
		bmr = 66.0f + 6.23f * user.getCurrentWeight() + 12.7f * user.getHeight() - 6.8f * age;
	}
	else 
	{
		//655 + 4.35 * weight + 4.7 * height - 4.7 * age	
		bmr = 655.0f + 4.35f * user.getCurrentWeight() + 4.7f * user.getHeight() - 4.7f * age;
	}
	
	bmr *= MCCUser.getActivityLevelFactorFromLevel(user.getActivityLevelEnum());
	return bmr;
}

private static float calculateWeightLossPerWeek(MCCUser user)
{
	float weightLost = 0;
	float bmr = calculateBMRForUser(user);
	// 3500 / 7 is integer division, giving 500, so a BMR of 2000 with a target of 1500 gives 1.0
	// per week; results between -0.05 and 0 are then set to 0.
	weightLost = (bmr - user.getCalorieTarget()) / (3500 / 7);
	//if the weight gained is really small (fractional) then set it to 0
	if (weightLost < 0 &&  weightLost > -.05)
		weightLost = 0;
	return weightLost;
}

/**
 * Example: a BMR of 1862.4 becomes 1862, minus 500 when current weight is above goal gives 1362,
 * and rounding 1362 / 25 = 54.48 to 54 gives 1350; equal weights keep the BMR value.
 */
public static void setCalorieBudgetForUser(MCCUser user)
{
	float bmr = calculateBMRForUser(user);
	//set default calorie budget
	user.setCalorieTarget((int) bmr);
	if (user.getCurrentWeight() > user.getGoalWeight())
	{
		//decrease calorie budget by 500 calories per day for weight loss
		user.setCalorieTarget(user.getCalorieTarget() - 500);
	}
	else if (user.getGoalWeight() > user.getCurrentWeight())
	{
		//increase calorie budget by +500 calories per day for weight gain 
		user.setCalorieTarget(user.getCalorieTarget() + 500);
	}
	
	//Reset the user estimated calorie budget to the nearest increment 
	user.setCalorieTarget(Math.round(user.getCalorieTarget() / (float) CALORIE_INCREMENT) * CALORIE_INCREMENT);
}


/**
 * The calorie wheel's step, and the multiple the default budget is rounded to.
 */
private static final int CALORIE_INCREMENT = 25;

@Override
public boolean isModuleEnabled() {
	return false;
}

@Override
public void handleNotification(MCCNotificationType notificationType) {
	syncComplete();
	
}

/**
 * Unregisters, optionally opens the start module, then always finishes, whether the sync succeeded
 * or failed.
 */
private void syncComplete()
{
	
	//Unregister when sync is complete
	MCCNotificationDispatch dispatch = MCCNotificationDispatch.getInstance();
	dispatch.unRegister(this, MCCNotificationType.MCCNotificationTypeUser);
	
	if(getIntent().getBooleanExtra(EXTRA_GOHOME, false))
	{
    	// The start page index (default 0) selects the module preference name, for example index 0
    	// gives "module_v2_0", which is resolved to its activity class.
    	int startModule = SbdActivityHelper.getSbdSettings().getApplicationPrefSet().getInt("start_page_index", 0);
    	String modulePname = String.format("module_v2_%d", startModule);
    	Class<?>  klass = SbdActivityHelper.getActivityClassForModule(modulePname);
    	Intent homeIntent = new Intent(MCCWizardDailyCalorieBudgetActivity.this, klass);
    	homeIntent.putExtra("module_pname", modulePname);
    	homeIntent.putExtra("startModule", startModule);
    	startActivity(homeIntent);
	}

	finish();
}

@Override
public void handleNotificationFailure(MCCNotificationType notificationType) {
	syncComplete();
	
}
	
}
