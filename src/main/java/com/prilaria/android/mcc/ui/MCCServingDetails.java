/*
 * Shows one food's nutrition scaled to a chosen serving and lets the user add, edit, move or
 * delete the matching journal entry. onCreate wires the widgets and defaults the date to today.
 * onResume then loads the food and its journal from the launching intent, plus the entry's
 * servings and meal time when an entry id is given. The serving-size, date and meal-time dialogs
 * report back through the listener methods, which change the shared food item, calendar and meal
 * type and redraw the form. Done writes those values to the journal for the chosen date and
 * finishes with a result code; Delete removes an existing entry.
 */
package com.prilaria.android.mcc.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.prilaria.android.mcc.R;
import com.prilaria.android.mcc.database.MCCDBFoodRequest;
import com.prilaria.android.mcc.database.journal.MCCDBJournalRequest;
import com.prilaria.android.mcc.model.MCCApplicationControlCenter;
import com.prilaria.android.mcc.model.MCCFoodHistory;
import com.prilaria.android.mcc.model.MCCJournal;
import com.prilaria.android.mcc.model.MCCJournalEntry;
import com.prilaria.android.mcc.model.MCCMealType;
import com.prilaria.android.mcc.model.MCCUser;
import com.prilaria.android.mcc.sync.MCCDBJournalSyncWrapper;
import com.prilaria.android.mcc.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

public class MCCServingDetails extends MCCBaseActivity implements 
	View.OnClickListener, 
	DatePickerDialog.OnDateSetListener, 
	MCCServingSizeDialog.OnServingSizeSetListener,
	MCCMealTimeDialog.OnMealTimeSetListener {
	
	private static final String TAG = "EDH::BaseApplication::MCC::ServingDetails";
	
	private static final int DATE_DIALOG_ID = 0;
	private static final int SERVINGSIZE_DIALOG_ID = 1;
	private static final int MEALTIME_DIALOG_ID = 2;
	
	private TextView mccDescription;
	
	private TextView mccCalories;
	private TextView mccTotalFat;
	private TextView mccSaturatedFat;
	private TextView mccCholesterol;
	private TextView mccSodium;
	private TextView mccCarbs;
	private TextView mccProtein;
	
	private Button mccServingSizeButton;
	private Button mccSelectDateButton;
	private Button mccMealTimeButton;
	private Button mccDeleteButton;
	private Button mccDoneButton;
	
	/**
	 * Serving size of the food as first read from the database; getMultiplier divides the chosen
	 * size by it to scale every nutrient value.
	 */
	private float	originalServingSize;
	private Calendar myCalendarEntry;
	private MCCMealType myMealType;
	
	private MCCFoodHistory myFoodItem;
	private MCCJournalEntry myJournalEntry;
	
	/**
	 * Set once a date is accepted in onDateSet, so that handleDoneButton removes and re-adds an
	 * existing entry instead of updating it in place.
	 */
	private boolean mDateChange = false;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "::onCreate()");
        
        super.onCreate(savedInstanceState, R.layout.mcc_servingdetails);

        // Must run before onResume, which writes into the calendar and the delete button that this
        // creates.
        initFormControls();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
        Intent intent = this.getIntent();
        Bundle b = intent.getExtras();
        
        // Without extras nothing is loaded, so the form keeps its empty fields and today's date.
        if(b != null) {
        	
        	int journalId = b.getInt("mJournalId");
        	int foodId = b.getInt("mFoodHistoryId");
        	int journalEntryId = b.getInt("mJournalEntryId");
        	float servingsParam = b.getFloat("Servings");
        	
        	// The food is re-read on every resume, replacing any serving size chosen earlier,
        	// while originalServingSize below is set only while still zero and so keeps the first
        	// value read.
        	myFoodItem = MCCDBFoodRequest.getFoodBymFoodHistoryId(getDBAdapter(), foodId);
        	if(myFoodItem == null) {
        		Log.d(TAG, "ASSERT!  Didn't find the food in the database!");
        		// finish only schedules the close; the else branch is what keeps the rest of this
        		// method from running with a null food.
        		finish();
        	}
        	else {
            	// For math
            	if(originalServingSize == 0)
            		originalServingSize = myFoodItem.getServingSize();
            	
                // Read the journal to get the date
            	MCCJournal journal = MCCDBJournalRequest.getJournalById(getDBAdapter(), journalId);
            	// With no journal for the given id there is no date to show, so the screen closes.
            	if(journal == null) {
            		finish();
            	}
            	else {    
            		// Default the date            		
            		myCalendarEntry.setTime(journal.getJournalDate());
            		
            		// Do we have a journal entry?
            		if(journalEntryId != 0) {
            			// An existing entry overrides the default servings and meal time; the
            			// listener methods are reused with a null dialog just to set the values
            			// and redraw.
            			Log.d(TAG, "Updating Serving");
            			
            			// We have a journal entry
            			myJournalEntry = journal.getJournalEntryById(journalEntryId);
            			// An entry id that this journal does not hold closes the screen before
            			// anything is drawn.
            			if(myJournalEntry == null) {
            				finish();
            				return;
            			}
            			// Default the servings            		
    	        		onServingSizeSet(null, myJournalEntry.getServings(), myFoodItem.getServingUnit());

		    	        // Default the meal time            			
    	        		onMealTimeSet(null, myJournalEntry.getMealType());
            		} 
            		else {
            			// No journal entry -- so no delete for you
            			mccDeleteButton.setVisibility(View.GONE);
            		}
            		
                	// getFloat returns 0 when the Servings extra is absent, so 0 means none was
                	// passed; a nonzero value wins over the entry's servings because it is applied
                	// last.
                	if(servingsParam != 0)
                		myFoodItem.setServingSize(servingsParam);
            		
            		// Update the screen
            		updateForm();
            	}
        	}
        }
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }
    
    /*
     * Button Handling
     */
	public void onClick(View v) {
		switch (v.getId())
        {
		case R.id.mccServingSizeButton:
			showDialog(SERVINGSIZE_DIALOG_ID);
			break;
			
		case R.id.mccDoneButton:
			handleDoneButton();
			break;
			
		case R.id.mccDeleteButton:
			handleDeleteButton();
			break;
			
		case R.id.mccSelectDateButton:
			showDialog(DATE_DIALOG_ID);
			break;
			
		case R.id.mccMealTimeButton:
			showDialog(MEALTIME_DIALOG_ID);
			break;
				
		default:
			break;
        }
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Android calls this only the first time each id is shown and reuses that dialog
		// afterwards, so the date, serving size and meal type passed in are the values current at
		// that first call.
		Dialog dialog = null;
		AlertDialog.Builder dlg = null;	
		switch (id) {
		case DATE_DIALOG_ID:
			// create a new DatePickerDialog with values you want to show  
			int year = myCalendarEntry.get(Calendar.YEAR);
			int monthOfYear = myCalendarEntry.get(Calendar.MONTH);
			int dayOfMonth = myCalendarEntry.get(Calendar.DAY_OF_MONTH);
			// Calendar months are zero-based, as DatePickerDialog expects, so the values pass
			// straight through.
			DatePickerDialog dpd = new DatePickerDialog(this, this, year, monthOfYear, dayOfMonth);
			dpd.setTitle("Set Date");
			dialog = dpd;
			break;
			
		case SERVINGSIZE_DIALOG_ID:
			// Creates a custom layout dialog that is managed by this class
			dialog = new MCCServingSizeDialog(this, this, myFoodItem.getServingSize(), myFoodItem.getServingUnit());
			break;
			
		case MEALTIME_DIALOG_ID:
			// Creates a custom layout dialog that is managed by this class
			dlg = new MCCMealTimeDialog(this, this, myMealType);
			// MCCMealTimeDialog is used as an AlertDialog builder; create() produces the dialog
			// that is shown.
			dialog = dlg.create();
			break;
		}
		return dialog;
	}
	
	/*
	 * Captures set date
	 */
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		
		// Reject dates further ahead than 24 hours from today
		Calendar tomorrow = DateUtil.getToday();
		// Example: tomorrow is today plus 24 hours at getToday's time of day, and test keeps that
		// same time but takes the picked date, so tomorrow compares equal and is accepted while
		// the day after is rejected.
		tomorrow.add(Calendar.HOUR, 24);
		
		Calendar test = DateUtil.getToday();
		test.set(year, monthOfYear, dayOfMonth);
		if(test.compareTo(tomorrow) > 0) {
			Toast.makeText(this, "Date too far in the future!", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// set changes only the date fields and keeps the calendar's time of day.
		myCalendarEntry.set(year, monthOfYear, dayOfMonth);
		updateForm();
		mDateChange = true;
	}
	
	/*
	 * Called from serving dialog -- fetches value.
	 */
	public void onServingSizeSet(MCCServingSizeDialog view, float size, String units) {
		// The chosen size replaces the food's serving size, so later multipliers, the displayed
		// values and the saved servings all use it.
		myFoodItem.setServingSize(size);
		myFoodItem.setServingUnit(units);
		
		updateForm();
	}
	
	/*
	 * Called from serving meal time dialog -- fetches value.
	 */
	public void onMealTimeSet(MCCMealTimeDialog view, MCCMealType mealType) {
		myMealType = mealType;
		updateForm();
	}
	
	public void onMealTimeCanceled(MCCMealTimeDialog view) { }
	
    @Override
    public boolean showAds() {
    	return true;
    }
        
    private void initFormControls() {

        // Default the calendar to today
        myCalendarEntry = DateUtil.getToday();
        // The default meal type comes from the current time; an existing entry overrides it in
        // onResume.
        myMealType = MCCMealTimeDialog.getMealTypeFromTime(myCalendarEntry);
        
    	// A fresh entry stands for a new serving; handleDoneButton adds rather than updates it
    	// while its id is zero, and handleDeleteButton ignores it.
    	myJournalEntry = new MCCJournalEntry();

    	/* View text fields */
        mccDescription = (TextView) findViewById(R.id.mccDescription);
        mccCalories = (TextView) findViewById(R.id.mccCalories);
        mccTotalFat = (TextView) findViewById(R.id.mccTotalFat);
        mccSaturatedFat = (TextView) findViewById(R.id.mccSaturatedFat);
        mccCholesterol = (TextView) findViewById(R.id.mccCholesterol);
        mccSodium = (TextView) findViewById(R.id.mccSodium);
        mccCarbs = (TextView) findViewById(R.id.mccCarbs);
        mccProtein = (TextView) findViewById(R.id.mccProtein);
                        
        /* View Buttons */
        mccServingSizeButton = (Button) findViewById(R.id.mccServingSizeButton);
        mccServingSizeButton.setOnClickListener(this);
        
        mccMealTimeButton = (Button) findViewById(R.id.mccMealTimeButton);
        mccMealTimeButton.setOnClickListener(this);
        
        mccSelectDateButton = (Button) findViewById(R.id.mccSelectDateButton);
        mccSelectDateButton.setOnClickListener(this);
        
        mccDoneButton = (Button) findViewById(R.id.mccDoneButton);
        mccDoneButton.setOnClickListener(this);
        
        mccDeleteButton = (Button) findViewById(R.id.mccDeleteButton);
        mccDeleteButton.setOnClickListener(this);
    }
        
    /**
     * Example: a food stored with serving size 1 and 200 calories, changed to 2.5, gives 2.5 and
     * shows 500 calories; with a base size of zero it returns 0 and every nutrient shows 0.
     */
    private float getMultiplier() {
    	if(originalServingSize != 0) {
    		return myFoodItem.getServingSize()/originalServingSize;
    	}
    	return 0;
    }
    
    /* Fill the form fields from the food item */
    private void updateForm() {
    	// Guards calls made before any food is loaded, such as onDateSet when onResume found no
    	// extras.
    	if(myFoodItem != null) {
	    	mccDescription.setText(myFoodItem.getFoodName());

	    	float multiplier = getMultiplier();
	    	
	    	// Each nutrient is scaled by the same multiplier before formatting.
	    	mccCalories.setText(FormatFloat(myFoodItem.getCalories()*multiplier, 0));
	    	mccTotalFat.setText(FormatFloat(myFoodItem.getTotalFat()*multiplier, 0));
	    	mccSaturatedFat.setText(FormatFloat(myFoodItem.getSaturatedFat()*multiplier, 0));
	    	mccCholesterol.setText(FormatFloat(myFoodItem.getCholesterol()*multiplier, 0));
	    	mccSodium.setText(FormatFloat(myFoodItem.getSodium()*multiplier, 0));
	    	mccCarbs.setText(FormatFloat(myFoodItem.getCarbs()*multiplier, 0));
	    	mccProtein.setText(FormatFloat(myFoodItem.getProtein()*multiplier, 0));
	    	
	    	String servingSize = floatToFractionString(this, myFoodItem.getServingSize()) + " " + myFoodItem.getServingUnit();
	    	mccServingSizeButton.setText(servingSize);
	    	
	    	// Format date
	    	Date date = myCalendarEntry.getTime();
	    	mccSelectDateButton.setText(DateUtil.dateToDayOfWeekString(date, true));
	    	
	    	mccMealTimeButton.setText(myMealType.getMealTypeName());
    	}
    }
    
    /* delete button handler */
    private void handleDeleteButton() {
    	// Only an existing entry can be deleted
    	if(myJournalEntry.getmJournalEntryId() != 0) {
    		// Only an entry with a nonzero id reaches here; with id zero the button does nothing
    		// and the screen stays open.
    		MCCDBJournalSyncWrapper.removeJournalEntry(myJournalEntry);
    		setResult(Activity.RESULT_OK);
    		finish();
    	}
    }
    
    /*
     * Gets the journal for the selected date and adds, moves or
     * updates the serving in it.
     */
    private void handleDoneButton() {
    	MCCUser user = MCCApplicationControlCenter.getMCCUser();
    	// Without a user the button silently does nothing and the screen stays open.
    	if(user == null)
    		return;
    	
    	// Check for existing meal
    	MCCJournal journal = MCCDBJournalRequest.getJournalForDate(getDBAdapter(),	user, myCalendarEntry.getTime());
    	// On a missing journal only an error is logged; nothing is saved and the screen stays
    	// open.
    	if(journal == null) {
    		Log.e(TAG, "ASSERT -- FAILED TO CREATE JOURNAL");
    	}
    	else {    		
    		// Add the journal entry to the database
        	int result = Activity.RESULT_OK;
        	float multiplier = getMultiplier();

        	// Fix up the journal entry
        	myJournalEntry.setCalories(myFoodItem.getCalories()*multiplier);
        	myJournalEntry.setDateCreated(myCalendarEntry.getTime());
        	myJournalEntry.setIsActive(true);
        	myJournalEntry.setJournalId(journal.getmJournalId());
        	myJournalEntry.setMealType(myMealType);
        	myJournalEntry.setFoodHistory(myFoodItem);
        	myJournalEntry.setServings(myFoodItem.getServingSize());
        	
        	// If we don't have a journal entry the id will be zero
        	if(myJournalEntry.getmJournalEntryId() == 0) {
	    		// Id zero means the entry was never saved, so it is added; otherwise a date change
	    		// removes it and adds it to the new date's journal, and anything else is updated
	    		// in place.
	    		MCCDBJournalSyncWrapper.addJournalEntry(myJournalEntry, journal);
        	}
        	
            // If the date changed, we need to remove it and create one
        	else if(mDateChange) {

        		// If we had previously created then delete
            	MCCDBJournalSyncWrapper.removeJournalEntry(myJournalEntry);
        		
        		// Should be good to re-add
	    		MCCDBJournalSyncWrapper.addJournalEntry(myJournalEntry, journal);      		
        		
        		// Set the journal we want the caller to use
        		result = journal.getmJournalId();
        	}
	    	else {       	
	    		// Just update    		
	    		MCCDBJournalSyncWrapper.updateJournalEntry(myJournalEntry);
	    	}
	    	
	    	// Done
	    	setResult(result);
	    	// setResult comes before finish so the caller receives the code.
	    	finish();
    	}
    }
}
