/*
 * Lets the user create or edit one exercise journal entry: pick its day and duration, see the
 * calories burned at the user's current weight, then save or delete it. onCreate binds the views
 * and resets the working state. onResume needs that state to exist, and it loads the exercise, the
 * journal and an optional entry named in the launching intent's extras. The date picker and the
 * duration dialog write into the shared calendar and duration fields, and each change redraws the
 * form through updateForm. Done stores the entry through the sync wrapper and finishes with
 * RESULT_OK, or with the target journal's id after a move to another day.
 */
package com.prilaria.android.mcc.ui;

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
import com.prilaria.android.mcc.database.MCCDBExerciseRequest;
import com.prilaria.android.mcc.database.journal.MCCDBJournalRequest;
import com.prilaria.android.mcc.model.MCCApplicationControlCenter;
import com.prilaria.android.mcc.model.MCCExercise;
import com.prilaria.android.mcc.model.MCCExerciseJournalEntry;
import com.prilaria.android.mcc.model.MCCJournal;
import com.prilaria.android.mcc.model.MCCUser;
import com.prilaria.android.mcc.sync.MCCDBJournalSyncWrapper;
import com.prilaria.android.mcc.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

public class MCCExerciseDetails extends MCCBaseActivity implements
		android.view.View.OnClickListener, DatePickerDialog.OnDateSetListener,
		MCCExerciseDurationDialog.OnExerciseDurationSetListener {
	private static final String TAG = "EDH::BaseApplication::MCC::ExerciseDetails";

	/**
	 * Ids passed to showDialog and matched in onCreateDialog; the activity builds a managed dialog
	 * once per id and reuses it on later calls.
	 */
	private static final int DATE_DIALOG_ID = 0;
	private static final int EXERCISEDURATION_DIALOG_ID = 1;

	private TextView mccDescription;
	private Button mccSelectDateButton;
	private Button mccDurationButton;

	private TextView mccCaloriesText;
	private TextView mccBasedOnWeightValue;
	private Button mccDoneButton;
	private Button mccDeleteButton;

	/**
	 * Day the entry belongs to: today at first, then the journal's date in onResume, then whatever
	 * date the picker accepts.
	 */
	private Calendar myCalendarEntry;

	private MCCUser myUser;
	private MCCExercise myExerciseItem;
	private MCCExerciseJournalEntry myExerciseJournalEntry;
	/**
	 * Duration in minutes; zero means none chosen yet, and handleDoneButton refuses to save it.
	 */
	private int myExerciseDuration;

	/**
	 * Set once the user picks an accepted date, so saving an existing entry moves it to the new
	 * day instead of updating it in place.
	 */
	private boolean mDateChange = false;
	
	public void onCreate(Bundle savedInstanceState) {

		Log.d(TAG, "::onCreate()");

		super.onCreate(savedInstanceState, R.layout.mcc_exercisedetails);

		initFormControls();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Later steps read the user's weight, so with no user the activity closes; the return
		// stops the rest of onResume from running after finish().
		myUser = MCCApplicationControlCenter.getMCCUser();
		if (myUser == null){		
			finish();
			return;
		}

		// Read Bundle for ExerciseId and and JournalDay ID
		Intent i = getIntent();
		Bundle b = i.getExtras();
		if (b != null) {

			// Missing extras read as 0, which the code treats as none: entry id 0 means a new
			// entry, and duration 0 means no preset.
			int journalId = b.getInt("mJournalId");
			int exerciseId = b.getInt("mExerciseId");
			int exerciseJournalEntryId = b.getInt("mExerciseJournalEntryId");
			int durationMins = b.getInt("DurationMins");
			
			// populate obejects and form...
			myExerciseItem = MCCDBExerciseRequest.getExerciseBymExerciseId(
					getDBAdapter(), exerciseId);

			// An unknown journal id ends the screen; otherwise the calendar takes the journal's
			// date, which relies on initFormControls having created it in onCreate.
			MCCJournal j = MCCDBJournalRequest.getJournalById(getDBAdapter(),
					journalId);
			if (j == null)
			{
				finish();
			}
			else
			{
				// get our time stamp (for setting the date seletor)
				myCalendarEntry.setTime(j.getJournalDate());

				if (exerciseJournalEntryId != 0) {
					// if we were handed an ExerciseJournalEntryId, then we are
					// editing an existing Journal Day Item
	
					Log.d(TAG, "Updating Exercise");
					
					// The entry is looked up inside the loaded journal. If it is absent the screen
					// closes; if found, its duration feeds both the form and the duration dialog.
					myExerciseJournalEntry = j
							.getExerciseJournalEntryById(exerciseJournalEntryId);
					if (myExerciseJournalEntry == null)
					{
						finish();
						return;
					}
					myExerciseDuration = myExerciseJournalEntry.getDuration(); 
				} else {
					
					// A new entry has nothing to delete.
					mccDeleteButton.setVisibility(View.GONE);
					
					if(durationMins != 0)
					{
						// A preset duration goes through the same callback the duration dialog
						// uses, with null because no dialog is involved; the edit branch never
						// reads DurationMins.
						onExerciseDurationSet(null,durationMins);
						Log.d(TAG, "Got a Duration = " + durationMins);
					} 
				}
				updateForm();
			}
		}

	}

	@Override
	public void onPause() {

		super.onPause();
	}

	/**
	 * Every button registers this activity as its listener in initFormControls, so all taps arrive
	 * here.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mccDoneButton:
			handleDoneButton();
			break;
		case R.id.mccDeleteButton:
			handleDeleteButton();
			break;
		case R.id.mccSelectDateButton:
			showDialog(DATE_DIALOG_ID);
			break;
		case R.id.mccDurationButton:
			showDialog(EXERCISEDURATION_DIALOG_ID);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		switch (id) {
		case DATE_DIALOG_ID:
			// Calendar.MONTH and DatePickerDialog both count months from 0, so the values pass
			// straight through; they are read only when the dialog is first built.
			DatePickerDialog dd = new DatePickerDialog(this, this, myCalendarEntry.get(Calendar.YEAR), // Initial
																										// year
					myCalendarEntry.get(Calendar.MONTH), // Initial month
					myCalendarEntry.get(Calendar.DAY_OF_MONTH) // Initial day
			);
			d = dd;
			d.setTitle("Set Date");
			break;
		case EXERCISEDURATION_DIALOG_ID:
			// The starting minutes are taken when this dialog is first built; later shows reuse
			// it.
			d = new MCCExerciseDurationDialog(this, this ,myExerciseDuration);
			d.setTitle("Set Duration");
			break;
		}
		return d;
	}

	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {

		// Rejects dates after today plus 24 hours; test keeps the rest of getToday's fields and
		// only replaces year, month and day. With today as the 10th, picking the 12th shows the
		// toast and leaves the date alone, while the 10th or any earlier day is accepted.
		Calendar tomorrow = DateUtil.getToday();
		tomorrow.add(Calendar.HOUR, 24);

		Calendar test = DateUtil.getToday();
		test.set(year, monthOfYear, dayOfMonth);

		if (test.compareTo(tomorrow) > 0) {
			Toast.makeText(this, "Date too far in the future!",
					Toast.LENGTH_SHORT).show();
		} else {
			// Only an accepted pick changes the calendar and marks the entry as moved.
			myCalendarEntry.set(year, monthOfYear, dayOfMonth);
			updateForm();
			mDateChange = true; 
		}
	}

	/**
	 * Receives minutes from the duration dialog, or from onResume with a null dialog, then stores
	 * and redraws them.
	 */
	public void onExerciseDurationSet(
			MCCExerciseDurationDialog view,
			int minutes) {
		myExerciseDuration = minutes;
		updateForm();
	}

	/**
	 * Runs once from onCreate. It resets the calendar to today and the entry to a blank one, whose
	 * id of 0 later steps read as a new entry, then binds the views and wires every button to this
	 * activity.
	 */
	private void initFormControls() {
		
		// clear members...
		myCalendarEntry = DateUtil.getToday();
		myExerciseJournalEntry = new MCCExerciseJournalEntry();
		

		// controls
		mccDescription = (TextView) findViewById(R.id.mccDescription);

		mccCaloriesText = (TextView) findViewById(R.id.mccCaloriesText);
		mccBasedOnWeightValue = (TextView) findViewById(R.id.mccBasedOnWeightValue);

		// date
		mccSelectDateButton = (Button) findViewById(R.id.mccSelectDateButton);
		mccSelectDateButton.setOnClickListener(this);

		// durration
		mccDurationButton = (Button) findViewById(R.id.mccDurationButton);
		mccDurationButton.setOnClickListener(this);

		mccDoneButton = (Button) findViewById(R.id.mccDoneButton);
		mccDoneButton.setOnClickListener(this);

		mccDeleteButton = (Button) findViewById(R.id.mccDeleteButton);
		mccDeleteButton.setOnClickListener(this);
	}

	/**
	 * Nothing is drawn until the exercise is loaded, since the name and the calories come from it.
	 */
	private void updateForm() {

		if (myExerciseItem != null) {
			mccDescription.setText(myExerciseItem.getExerciseName());

			// date
			Date d = myCalendarEntry.getTime();
			mccSelectDateButton.setText(DateUtil.dateToDayOfWeekString(d, true));

			try
			{
				// When durationToString rejects the current minutes with IllegalArgumentException,
				// the button shows a prompt instead of failing the redraw.
				mccDurationButton.setText(durationToString(myExerciseDuration));
			}
			catch(IllegalArgumentException e)
			{
				// no usable duration yet
				mccDurationButton.setText("Required");				
			}
			
			// calories are calculated from the duration in hours
			float calories = myExerciseItem.getCaloriesBurned(
					myUser.getCurrentWeight(), myExerciseDuration / 60.0f);
			// The calories came from hours: 90 minutes become 90 / 60.0f = 1.5, and the float
			// divisor keeps the fraction that int division would drop.
			mccCaloriesText.setText(FormatFloat(calories, 0));
			mccBasedOnWeightValue.setText(FormatFloat(myUser.getCurrentWeight(),3));

		}
	}

	/**
	 * Deletion applies only to a stored entry with a non-zero id; for a new entry the tap does
	 * nothing. After removal the caller gets RESULT_OK.
	 */
	private void handleDeleteButton(){
		
		// only if this is an edit
		if(myExerciseJournalEntry.getmJournalEntryId() != 0)
		{
			MCCDBJournalSyncWrapper.removeExerciseJournalEntry(myExerciseJournalEntry);
			setResult(RESULT_OK);
			finish();					
		}
		
	}
	
	/**
	 * Saving needs a non-zero duration; otherwise a toast asks for one and the screen stays open.
	 */
	private void handleDoneButton() {

		// check our duration
		if (myExerciseDuration == 0) {
			Toast.makeText(MCCExerciseDetails.this,
					"Please enter a duration",
					Toast.LENGTH_LONG).show();
		} else {

			// 1. get/create journal for day
			MCCJournal j = MCCDBJournalRequest.getJournalForDate(
					getDBAdapter(), myUser, myCalendarEntry.getTime());		
			// If no journal comes back for the chosen date, the error is logged and the screen
			// stays open without saving.
			if (j == null)
			{
				Log.e(TAG,"ASSERT -- FAILED TO CREATE JOURNAL");
			}
			else
			{
				// 2. create or update entry as we need
				myExerciseJournalEntry.setCurrentWeight(myUser
						.getCurrentWeight());
				myExerciseJournalEntry.setDuration(myExerciseDuration);
				myExerciseJournalEntry
						.setExercise(myExerciseItem);
				// The journal id comes from the journal for the chosen date, so a moved entry is
				// tied to its new day before it is stored.
				myExerciseJournalEntry.setJournalId(j.getmJournalId());

				int result = RESULT_OK;  // meaning stay on whatever is the current date
				
				// An id of 0 marks an entry that is not yet stored, so it is added to the day's
				// journal.
				if (myExerciseJournalEntry.getmJournalEntryId() == 0) {
					MCCDBJournalSyncWrapper
							.addExerciseJournalEntry(
									myExerciseJournalEntry, j);
				} else {
					// A moved entry is removed and added again, and the result code becomes the
					// target journal's id; an entry that kept its date is updated in place.
					if(mDateChange)
					{
						// this was edited as a move, we need to refresh to the date we moved to!
						MCCDBJournalSyncWrapper
						.removeExerciseJournalEntry(myExerciseJournalEntry);
						MCCDBJournalSyncWrapper
						.addExerciseJournalEntry(
								myExerciseJournalEntry, j);
						result = j.getmJournalId(); 
					}
					else
					{
						MCCDBJournalSyncWrapper
						.updateExerciseJournalEntry(myExerciseJournalEntry);
					}
					
				}

				// The caller receives RESULT_OK, or the journal id after a move.
				setResult(result);
				finish();				
			}
		}
	}
	
}
