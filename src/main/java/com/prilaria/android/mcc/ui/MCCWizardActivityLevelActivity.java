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
import com.prilaria.android.baseapp.templates.ModuleActivity;
import com.prilaria.android.mcc.R;
import com.prilaria.android.mcc.model.MCCUser;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Wizard Activity Level of MCC.
 * 
 */
public class MCCWizardActivityLevelActivity extends ModuleActivity
{
    /** Request for Activity Result when the update mode is selected. */
    public static final int REQUEST_UPDATE = 0;
	
    /** Whether the activity is in update mode or in create mode. */
	public static final String EXTRA_UPDATE = "Update";
	
	/** Whether ends with the home. */
	public static final String EXTRA_GOHOME = "GoHome";
	
	/** The built-in minimum value for Activity Level. */
    private static final int ACTIVITY_LEVEL_MINIMUM = 1;
    
    /** The object to save the data entered by the user. */    
    private MCCUser mCurrentUser = null;
	
	/** The picker currently shown to enter a value. */
	private View mCurrentPicker = null;
	
	/** The picker for Activity Level. */
	private View mPickerActivityLevel = null;
	
	/** The row holder for the category, of which the picker is active to set the value. */
    private View mCurrentRowView = null;
    
    /** The value text holder for the picker, of which the picker is active to set the value. */
    private TextView mCurrentValueTextView = null;
    
    /** The tiny arrow holder for the category, of which the picker is active to set the value. */
    private ImageView mCurrentDropDownArrow = null;
    
	/** The wheel control to pick the activity level. */
	private WheelView mActivityLevelWheelView = null;
	
	/** The text view showing the selected activity level. */
	private TextView mActivityLevelValue = null;
	
    /** The adapter of the wheel for activity level. */
    private ArrayWheelAdapter<String> mActivityLevelAdapter = null;

	@Override
    public String getWindowTitleText()
    {
    	return "Activity Level";
    }   

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, getIntent(), R.layout.mcc_wizard_activity_level, "mcc_wizard");
        BaseApplication.getInstance().logPageForKeys(this, "omniture", "channel");
        
        // Defaults to cancelled, so leaving this screen any way other than a completed next step
        // reports no change to the caller.
        setResult(Activity.RESULT_CANCELED);
        
		mCurrentUser = (MCCUser)BaseApplication.getInstance().getApplicationControlCenter().getUser();
		// A fresh user is created and registered when none exists yet, so later wizard screens
		// read and write the same object.
		if (mCurrentUser == null)
		{
			mCurrentUser = new MCCUser(null);
			BaseApplication.getInstance().getApplicationControlCenter().setUser(mCurrentUser);
		}
	        
        configureWindowTitle();
        
        Button button = (Button)findViewById(R.id.next_button);
        getHelper().styleButton(button);
        
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
        		Intent intent = new Intent(MCCWizardActivityLevelActivity.this, MCCWizardDailyCalorieBudgetActivity.class);
        		// Both flags are passed through unchanged, so the next screen runs in the same
        		// mode and ends the same way as this one.
        		intent.putExtra(EXTRA_UPDATE, MCCWizardActivityLevelActivity.this.getIntent().getBooleanExtra(EXTRA_UPDATE, false));
        		intent.putExtra(EXTRA_GOHOME, MCCWizardActivityLevelActivity.this.getIntent().getBooleanExtra(EXTRA_GOHOME, false));
                startActivityForResult(intent, REQUEST_UPDATE);
            }
        });  
		//////////////////////////////////////// Activity Level Picker /////////////////////////////
		mPickerActivityLevel = findViewById(R.id.picker_activity_level);
        // The picker is made visible here, but mCurrentPicker stays null until a row is clicked,
        // so the back button is not consumed before then.
        mPickerActivityLevel.setVisibility(View.VISIBLE);
        
        final View activityLevelRow = findViewById(R.id.activity_level_row);
        TextView labelTextView = (TextView)activityLevelRow.findViewById(R.id.text_label);
        labelTextView.setText("Activity Level");
        
        mActivityLevelValue = (TextView)activityLevelRow.findViewById(R.id.text_value);   

        activityLevelRow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPicker(mPickerActivityLevel);
                selectionChanged(activityLevelRow, mActivityLevelValue);
            }
        });    
        
        String activityLevels[] = { 
        	"Sedentary", "Lightly Active", "Moderately Active", "Very Active", "Extra Active"
        };
        mActivityLevelAdapter = new ArrayWheelAdapter<String>(this, activityLevels);
        mActivityLevelWheelView = (WheelView)findViewById(R.id.activity_level_wheel);
        mActivityLevelWheelView.setViewAdapter(mActivityLevelAdapter);
        // The wheel is zero-based while the stored level starts at ACTIVITY_LEVEL_MINIMUM, so a
        // stored level of 3 selects index 2, "Moderately Active". A stored level outside 1..5
        // gives an index outside the five entries.
        mActivityLevelWheelView.setCurrentItem(mCurrentUser.getActivityLevel() - ACTIVITY_LEVEL_MINIMUM, false);
        mActivityLevelWheelView.addChangingListener(new OnWheelChangedListener()
        {
            public void onChanged(WheelView wheel, int oldValue, int newValue)
            {
            	activityLevelChanged();
            }
        });
        
        // Called once by hand so the value text and the user's stored level match the wheel before
        // any change event fires. A level the wheel adjusted on setup is written back here.
        activityLevelChanged();
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful result from the next wizard step closes this screen. It then passes
        // RESULT_OK back, so the whole chain of wizard screens unwinds.
        if ((requestCode == REQUEST_UPDATE) && (resultCode == Activity.RESULT_OK))
        {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

	@Override
    public boolean isModuleEnabled()
    {
        return false;
    }
	
    @Override
    public boolean showAds()
    {
        return false;
    }
	
    //////////////////////////////////// Internal Mechanism /////////////////////////

    /**
     * Changes the selection to the specified row.  This also marks the row so that
     * it appears selected.
     *
     * @param v The view to select.
     * @param valueTextView The text field to update.
     */
    private void selectionChanged(View v, TextView valueTextView)
    {
        // The previous row is restored to its unselected colours before the new row is
        // highlighted. Passing null as v clears the selection without selecting anything.
        if (mCurrentRowView != null)
        {
            mCurrentRowView.setBackgroundColor(Color.WHITE);
            if (mCurrentValueTextView != null)
            {
                mCurrentValueTextView.setTextColor(Color.BLACK);
            }
            if (mCurrentDropDownArrow != null)
            {
                mCurrentDropDownArrow.setImageResource(R.drawable.mcc_green_drop);
                // The arrow reference is cleared so a later call with a null row does not reset it
                // again.
                mCurrentDropDownArrow = null;
            }
        }
        mCurrentRowView = v;
        if (mCurrentRowView != null)
        {
            mCurrentRowView.setBackgroundColor(0xFF9CBF31);
            // Any non-null row passed here must contain a drop_down_arrow view.
            mCurrentDropDownArrow = (ImageView)v.findViewById(R.id.drop_down_arrow);
            mCurrentDropDownArrow.setImageResource(R.drawable.mcc_green_drop_transparent);
        }
        mCurrentValueTextView = valueTextView;
        if (mCurrentValueTextView != null)
        {
            mCurrentValueTextView.setTextColor(Color.WHITE);
        }
    }

    /**
     * Shows the value picker.
     *
     * @param picker The picker to show.
     */
    private void showPicker(View picker)
    {
        if (mCurrentPicker != null)
        {
            // Only one picker is shown at a time. Passing null hides the current one and leaves
            // none active.
            mCurrentPicker.setVisibility(View.INVISIBLE);
        }
        mCurrentPicker = picker;
        if (mCurrentPicker != null)
        {
            mCurrentPicker.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Set the value on changing the Activity Level.
     */
    private void activityLevelChanged()
    {
    	mActivityLevelValue.setText(mActivityLevelAdapter.getItemText(mActivityLevelWheelView.getCurrentItem()));
    	// This is the inverse of the offset applied when the wheel is set up: index 0 is saved as
    	// level 1 and index 4 as level 5.
    	mCurrentUser.setActivityLevel(mActivityLevelWheelView.getCurrentItem() + ACTIVITY_LEVEL_MINIMUM);
    }
    
    @Override
    public boolean handleBackButton()
    {
        boolean handled = false;
        // While a picker is open, back only closes it and clears the row highlight. The screen
        // stays open until back is pressed again.
        if (mCurrentPicker != null)
        {
            showPicker(null);
            selectionChanged(null, null);
            handled = true;
        }        
        
        return handled;
    }
}
