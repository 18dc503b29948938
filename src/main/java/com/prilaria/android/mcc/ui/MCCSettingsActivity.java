/*
 * Runs the settings screen, which shows the signed-in user's calorie budget, weight and email and
 * a button that signs in or out. Weight is edited on three wheels: whole pounds from 100 to 400, a
 * tenths digit, and a fixed "lbs" unit. Wheel moves are debounced through a Handler that updates
 * the label and the cached user after one second, while the save button writes the weight to the
 * current user and records a weight history entry. User notifications and each resume refresh the
 * labels through reloadValues, and user sync on resume is skipped while the meal time dialog is
 * open.
 */
package com.prilaria.android.mcc.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.templates.ModuleActivity;
import com.prilaria.android.mcc.MCCNotificationDispatch;
import com.prilaria.android.mcc.R;
import com.prilaria.android.mcc.model.MCCMealType;
import com.prilaria.android.mcc.model.MCCUser;
import com.prilaria.android.mcc.model.MCCUserWeightHistory;
import com.prilaria.android.mcc.sync.MCCDBUserSyncWrapper;

import java.util.Date;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class MCCSettingsActivity 
	extends ModuleActivity 
	implements MCCNotificationDispatch.MCCNotificationDispatchHandler, MCCMealTimeConfigurationDialog.OnMealTimeSetListener
{

	/**
	 * Id passed to showDialog, which builds the sign-in prompt in onCreateDialog.
	 */
	private static final int DIALOG_MUST_LOGIN = 0;
	
	/**
	 * Labels for the tenths wheel, where the index equals the tenths digit; they are appended to
	 * the whole-number text, so "172" and ".6" become "172.6" before parsing.
	 */
	static final String[] sDecimals = new String[] {
        ".0", ".1", ".2", ".3", ".4", ".5", ".6", ".7", ".8", ".9"
    };

	
	/**
	 * Container for all pickers; it is looked up in onResume, not in loadViews, so showPicker
	 * works only once onResume has run.
	 */
	private View 		mPickers = null;
	private View 		mPickerWeight = null;
	
	/**
	 * Picker now shown, or null; showPicker hides the previous one before replacing it.
	 */
	private View 		mCurrentPicker = null;
	
	private TextView	mCalorieBudget = null;
	private TextView 	mCurrentWeight = null;
	private Button 		mSignInButton = null;
	
	private TextView 	mEmailTextView = null;
	
	/**
	 * The value text and row highlighted by selectionChanged; both are reset to default colors
	 * when another selection, or none, is made.
	 */
	private TextView	mCurrentValueTextView = null;
	private View 		mCurrentRowView = null;
	
	private WheelView 	mWeightDecimalsWheelView;
	private WheelView 	mWeightUnitsWheelView;
	
	private WheelView 	mWeightWholeNumbersWheelView;
	
	/**
	 * Covers 100 to 400, so a wheel index is the weight minus 100; for example, 172 is index 72.
	 */
	private NumericWheelAdapter 	mWeightNumericAdapter;
	
	/**
	 * Replaced on a weight click and on save, and read by WeightChangedHandler, which writes the
	 * debounced weight into it.
	 */
	private MCCUser		mCurrentUser = null;

	/**
	 * Tracks lazy creation of the handler in weightChanged, so it is created at most once per
	 * activity.
	 */
	private boolean		mCurrentWeightRunnableHandlerConfigured = false;
	private WeightChangedHandler mCurrentWeightRunnableHandler = null;
	
	/**
	 * Set when the meal time dialog opens and cleared by either dialog callback; onResume skips
	 * the user sync while it is set.
	 */
	private boolean mWaitingForMealTimeDialog = false;
	
	/** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) 
    {
        // Sets up the layout through ModuleActivity; it must run before loadViews, which calls
        // findViewById.
        super.onCreate(savedInstanceState, getIntent(), R.layout.mcc_settings, "mcc_settings");

        
    	configureWindowTitle();
        loadViews();
        
        // Registered once here and removed when finishing or destroyed, so the activity keeps
        // getting updates while it is in the background.
        MCCNotificationDispatch.getInstance().register(this, MCCNotificationDispatch.MCCNotificationType.MCCNotificationTypeUser);
    }
    
    @Override
    public void onResume() 
    {
    	super.onResume();
    	
    	// Refreshes labels on each return, for example after the login or BMI wizard screens
    	// started from here.
    	reloadValues();
    	
    	//sync the user unless the meal time dialog is open
    	if (BaseApplication.getInstance().isUserRegistered() && !mWaitingForMealTimeDialog ) {
    		MCCUser user = (MCCUser)BaseApplication.getInstance().getCurrentUser();
    		MCCDBUserSyncWrapper.sendUserSync(user);
    	}

		// Only the container is hidden; mCurrentPicker keeps its old value until the next
		// showPicker call hides it.
		mPickers = findViewById(R.id.pickers);
		mPickers.setVisibility(View.GONE);
    }
    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		// Only DIALOG_MUST_LOGIN is built here; other ids are left to the superclass.
		switch (id) {
			
			case DIALOG_MUST_LOGIN:
				dialog = new AlertDialog.Builder(this)
					.setMessage("For access to this feature you must be registered and signed in.")
					.setTitle("Please Sign In")
					.setPositiveButton("Sign In",
						new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int whichButton) {
								Intent intent = new Intent(MCCSettingsActivity.this, MCCLoginActivity.class);
								// Uses startActivity, not startActivityForResult, so the result
								// reaches this screen only through onResume or a user
								// notification.
								intent.putExtra("ActivityForResult", true);
								MCCSettingsActivity.this.startActivity(intent);

							}
						})
					.setNegativeButton("Cancel", null)
					.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

        return dialog;
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		
		if (this.isFinishing()) {
			MCCNotificationDispatch.getInstance().unRegister(this, MCCNotificationDispatch.MCCNotificationType.MCCNotificationTypeUser);
		}
		
	}

	@Override
	public void onDestroy() 
	{
		// Destroyed without finishing, e.g. on a rotation: the new instance registers itself.
		MCCNotificationDispatch.getInstance().unRegister(this, MCCNotificationDispatch.MCCNotificationType.MCCNotificationTypeUser);
		super.onDestroy();
	}

	/**
	 * Called once from onCreate. loadWeightPicker must run before reloadValues, because it assigns
	 * mCurrentWeight, which reloadValues writes to.
	 */
	private void loadViews()
	{
		mEmailTextView = (TextView) findViewById(R.id.email_address);
		
		mSignInButton = (Button) findViewById(R.id.sign_in_button);
		// Toggles sign-in: an unregistered user goes to the login screen, and a registered one is
		// signed out. Any weight selection and picker are cleared first in both cases.
		mSignInButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				//clear any current selection
				selectionChanged(null, null);
				showPicker(null);

				if (!BaseApplication.getInstance().isUserRegistered()) {
					Intent intent = new Intent(MCCSettingsActivity.this, MCCLoginActivity.class);
					intent.putExtra("ActivityForResult", true);
					MCCSettingsActivity.this.startActivity(intent);
				}
				else {
					BaseApplication.getInstance().signoutCurrentUser();
					// Reloads at once so the labels and button switch to the signed-out state.
					reloadValues();
				}
				
				
			}
		});
		
		mCalorieBudget = (TextView) findViewById(R.id.calorie_text);
		mCalorieBudget.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!BaseApplication.getInstance().isUserRegistered()) {
					showDialog(DIALOG_MUST_LOGIN);
				}
				else {
					//clear any current selection
					selectionChanged(null, null);

					Intent intent = new Intent(MCCSettingsActivity.this, MCCWizardCalculateBMIActivity.class);
					// Opens the BMI wizard with EXTRA_UPDATE set; the new budget appears when
					// onResume reloads the values.
					intent.putExtra(MCCWizardCalculateBMIActivity.EXTRA_UPDATE, true);
					MCCSettingsActivity.this.startActivity(intent);
				}
				
			}
		});

		loadWeightPicker();
		
		View mealtimesRow = findViewById(R.id.mealtimes_row);
		mealtimesRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!BaseApplication.getInstance().isUserRegistered()) {
					showDialog(DIALOG_MUST_LOGIN);
				}
				else {
					// The flag is set before the dialog is shown, so an onResume that runs while
					// the dialog is open does not sync the user.
					mealTimeDialogWaiting();
					MCCMealTimeConfigurationDialog dlg = new MCCMealTimeConfigurationDialog(MCCSettingsActivity.this, MCCSettingsActivity.this);
					dlg.show();
				}
				
			}
		});

		//load the values
		reloadValues();
	}

	/**
	 * A replaced picker is made INVISIBLE, while the container is made GONE when picker is null;
	 * passing null closes everything.
	 */
	private void showPicker(View picker)
	{
		//if there is a picker selected, hide it
		if (mCurrentPicker != null) {
			mCurrentPicker.setVisibility(View.INVISIBLE);
		}
		
		//set the selected picker
		mCurrentPicker = picker;
		
		//if we have a picker selected then bring it into view
		if (mCurrentPicker != null) {
			mPickers.setVisibility(View.VISIBLE);
			mCurrentPicker.setVisibility(View.VISIBLE);
		}
		else {
			mPickers.setVisibility(View.GONE);
			
		}
	}
	
	/**
	 * Restores the previous row and value colors, then highlights the new ones; nulls just clear
	 * the highlight. As an ARGB int, 0xffffff has a zero alpha byte, so the restored background is
	 * transparent.
	 */
	private void selectionChanged(View v, TextView valueTextView)
	{
		if (mCurrentRowView != null) {
			mCurrentRowView.setBackgroundColor(0xffffff);
			if (mCurrentValueTextView != null) {
				mCurrentValueTextView.setTextColor(0xff969696);
			}
		}

		mCurrentRowView = v;
		if (mCurrentRowView != null) {
			mCurrentRowView.setBackgroundColor(0xff9cbf31);
		}
		
		mCurrentValueTextView = valueTextView;
		if (mCurrentValueTextView != null) {
			mCurrentValueTextView.setTextColor(0xffffffff);
		}
	}
	
	private void loadWeightPicker()
	{
		
        final View weightRow = findViewById(R.id.weight_row);
		mCurrentWeight = (TextView) findViewById(R.id.current_weight);
		mCurrentWeight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				if (!BaseApplication.getInstance().isUserRegistered()) {
					showDialog(DIALOG_MUST_LOGIN);
				}
				else {
					// The wheels start at the weight of the user signed in now, to the nearest tenth.
					mCurrentUser = (MCCUser)BaseApplication.getInstance().getCurrentUser();
					// Rounds to tenths before splitting, the same way as the initial wheel setup,
					// so the wheels match the label.
					int tenths = Math.round(mCurrentUser.getCurrentWeight() * 10.0f);
					mWeightWholeNumbersWheelView.setCurrentItem(tenths / 10 - mWeightNumericAdapter.getMinValue(), false);
					mWeightDecimalsWheelView.setCurrentItem(tenths % 10);
					showPicker( mPickerWeight );
					selectionChanged(weightRow, mCurrentWeight);
				}
				
			}
		});

		//get the weight picker
		mPickerWeight  = findViewById(R.id.picker_weight);
		// Stays hidden until a weight click passes it to showPicker.
		mPickerWeight.setVisibility(View.INVISIBLE);
		
        mWeightNumericAdapter = new NumericWheelAdapter(this, 100, 400, "%d");
        
        // Defaults used when no user is loaded: the wheels start at 100.0.
        int wholeNums = 100;
        int decimals = 0;
        
        // Read from the application control center, which may return null when nobody is stored.
        mCurrentUser = (MCCUser)BaseApplication.getInstance().getApplicationControlCenter().getUser();
        
        if (mCurrentUser != null) {
        	float currentWeightFloat = mCurrentUser.getCurrentWeight();
        	// The whole part comes from rounded tenths, so 172.96 gives 1730, which makes
        	// wholeNums 173 and decimals 0, not 172.
        	wholeNums = Math.round(currentWeightFloat * 10.0f) / 10;
        }

        if (mCurrentUser != null) {
        	float currentWeightFloat = mCurrentUser.getCurrentWeight();
        	// Rounds to the nearest tenth, as the label shows it. For example, 172.58 gives
        	// wholeNums 172 and decimals 6, and the wheel item is 172 - 100 = 72.
        	decimals = Math.round(currentWeightFloat * 10.0f) % 10;
        }
        
	    mWeightWholeNumbersWheelView = (WheelView) findViewById(R.id.weight_whole_numbers);
	    mWeightWholeNumbersWheelView.setViewAdapter(mWeightNumericAdapter);
	    mWeightWholeNumbersWheelView.setCurrentItem(wholeNums - mWeightNumericAdapter.getMinValue(), false);
	    
        // One listener is shared by both wheels, so a change on either wheel restarts the same
        // one-second delay.
        OnWheelChangedListener listener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				weightChanged();
			}
        };
        mWeightWholeNumbersWheelView.addChangingListener(listener);
        
        mWeightDecimalsWheelView = (WheelView) findViewById(R.id.weight_decimals);
        mWeightDecimalsWheelView.setViewAdapter(new ArrayWheelAdapter<String>(this, sDecimals));
        mWeightDecimalsWheelView.setCurrentItem(decimals);
        mWeightDecimalsWheelView.addChangingListener(listener);

        mWeightUnitsWheelView = (WheelView) findViewById(R.id.weight_units);
        // The single entry and the disabled wheel keep the unit fixed at pounds.
        String[] units = {"lbs"};
        mWeightUnitsWheelView.setViewAdapter(new ArrayWheelAdapter<String>(this, units));
        
        //disable interation
        mWeightUnitsWheelView.setEnabled(false);

		Button button = (Button) findViewById(R.id.save_button); 
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Joins the whole-number text and the decimal label; for example, index 72 and
				// index 6 give "172.6".
				String weightStr = String.format("%s%s", mWeightNumericAdapter.getItemText(mWeightWholeNumbersWheelView.getCurrentItem()), sDecimals[mWeightDecimalsWheelView.getCurrentItem()]);
				mCurrentWeight.setText(String.format("%s lbs", weightStr));
				
				float weight = Float.parseFloat(weightStr);
				// The user signed in now (null or replaced since onCreate, e.g. by a sync).
				mCurrentUser = (MCCUser)BaseApplication.getInstance().getCurrentUser();
				mCurrentUser.setCurrentWeight(weight);
				
				// Records the user id, the saved weight and the current time, and passes them with
				// the user to setWeightForUser.
				MCCUserWeightHistory userWeightHistory = new MCCUserWeightHistory(mCurrentUser.getsUserId(), mCurrentUser.getCurrentWeight(), new Date());
				MCCDBUserSyncWrapper.setWeightForUser(userWeightHistory, mCurrentUser);

				//clear any selection 
				selectionChanged(null, null);
				showPicker(null);
				
			}
		});
		
		//set the button background drawable if available
		Drawable drawable = BaseApplication.getDrawableFromResourceName("save_btn_small.png", this);
		if (drawable != null) {
			button.setBackgroundDrawable(drawable);
			button.setText("");
		}


	}

	/**
	 * Created from weightChanged, which runs in the wheel listener on the UI thread, so its
	 * messages are handled on that thread and can touch views. It updates only the label and the
	 * cached user; persisting is left to the save button.
	 */
	private class WeightChangedHandler extends Handler
	{
		public static final int MESSAGE_CHANGED = 0;
		
		public WeightChangedHandler()
		{
			
		}
		
        @Override
        public void handleMessage(Message msg) {

        	switch (msg.what) {

	        	case MESSAGE_CHANGED: {
					String weightStr = String.format("%s%s", mWeightNumericAdapter.getItemText(mWeightWholeNumbersWheelView.getCurrentItem()), sDecimals[mWeightDecimalsWheelView.getCurrentItem()]);
					mCurrentWeight.setText(String.format("%s lbs", weightStr));
					
					float weight = Float.parseFloat(weightStr);
					// mCurrentUser can be null if no user was stored when the picker loaded and no
					// weight click has happened since.
					if (mCurrentUser != null) {
						mCurrentUser.setCurrentWeight(weight);
					}
	        	}
        		
	        	break;
	        	
				default:
					super.handleMessage(msg);
					break;
        	}
        }
        
        /**
         * Removing pending messages with the same what first means a run of changes produces one
         * message, one delay after the last change.
         */
        public void sendEmptyMessageDelayedWithCancel(int what, int delayMS)
        {
			this.removeMessages(what);
			this.sendEmptyMessageDelayed(what, delayMS);
        }
	}
	
	
	private void weightChanged()
	{
		if (!mCurrentWeightRunnableHandlerConfigured) {
			mCurrentWeightRunnableHandlerConfigured = true;
			
			mCurrentWeightRunnableHandler = new WeightChangedHandler();
		}
		
		//each wheel change resets the delay, so the weight is only updated
		//one second after the user has stopped moving the wheel
		int WEIGHT_CHANGED_DELAY_MS = 1000;
		mCurrentWeightRunnableHandler.sendEmptyMessageDelayedWithCancel(WeightChangedHandler.MESSAGE_CHANGED, WEIGHT_CHANGED_DELAY_MS);
	}
	
	@Override
	public boolean handleBackButton() 
	{
		return false;
	}

	@Override
	public boolean showAds() 
	{
		return true;
	}

	@Override
	public String getWindowTitleText() 
	{
		return "Settings";
	}

	/**
	 * Posts reloadValues to the UI thread because it writes views; notifications of other types
	 * are ignored.
	 */
	public void handleNotification(MCCNotificationDispatch.MCCNotificationType notificationType) 
	{
		if (notificationType == MCCNotificationDispatch.MCCNotificationType.MCCNotificationTypeUser) 
		{
			runOnUiThread(new Runnable() {
				public void run() {
					reloadValues();
				}
			});
		}		
		
	}


	public void handleNotificationFailure(MCCNotificationDispatch.MCCNotificationType notificationType) 
	{
	}
	

	public void reloadValues()
	{
		if (BaseApplication.getInstance().isUserRegistered()) {
			MCCUser user = (MCCUser)BaseApplication.getInstance().getCurrentUser();
			
			mCalorieBudget.setText( Integer.toString(user.getCalorieTarget()) );
	
			// One decimal place, to match the tenths wheel.
			mCurrentWeight.setText( String.format("%.1f lbs", user.getCurrentWeight()) );
			
			mEmailTextView.setText( BaseApplication.getInstance().getCurrentUser().getEmail() );
			
	        // The helper's true result means the image was applied, so the text is cleared;
	        // otherwise a text label is shown.
	        if (BaseApplication.setButtonBackgroundDrawable(this, mSignInButton, "logout_btn.png", true)) {
	        	mSignInButton.setText("");
	        }
	        else {
	        	mSignInButton.setText("Sign Out");
	        }
		}
		else {
			
			mCalorieBudget.setText("");
	
			mCurrentWeight.setText("");
			
			mEmailTextView.setText("Please sign in to access all Settings.");
			
	        if (BaseApplication.setButtonBackgroundDrawable(this, mSignInButton, "login_btn.png", true)) {
	        	mSignInButton.setText("");
	        }
	        else {
	        	mSignInButton.setText("Sign In");
	        }
		}
        
        // Applied after either branch so the button is configured in both states.
        SbdActivityHelper.configureHighlighButton(mSignInButton);

	}
	
	private void mealTimeDialogComplete()
	{
		mWaitingForMealTimeDialog = false;		
	}
	
	private void mealTimeDialogWaiting()
	{
		mWaitingForMealTimeDialog = true;		
	}

	/**
	 * Both callbacks only clear the wait flag; the chosen meal types are not used here.
	 */
	public void onMealTimeSet(MCCMealTimeConfigurationDialog view, List<MCCMealType> userMealTypes) 
	{
		mealTimeDialogComplete();
	}

	public void onMealTimeCanceled(MCCMealTimeConfigurationDialog view) 
	{
		mealTimeDialogComplete();
	}

	
}
