/*
 * Hosts a test screen with four buttons that exercise app data. They fetch or create today's
 * journal, insert a custom food with random values, export the database to a fixed file, and show
 * the stored user's email, each reporting the outcome in a toast. A date held in three fields is
 * reset to today on each resume, feeds the date picker dialog, and is set back from that dialog,
 * which writes the formatted date onto the export button's label. A helper logs the meal type
 * chosen for each hour of the day.
 */
package com.prilaria.android.mcc.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Toast;

import com.prilaria.android.mcc.R;
import com.prilaria.android.mcc.database.MCCDBFoodHistoryRequest;
import com.prilaria.android.mcc.database.dbAdapter;
import com.prilaria.android.mcc.database.journal.MCCDBJournalRequest;
import com.prilaria.android.mcc.model.MCCApplicationControlCenter;
import com.prilaria.android.mcc.model.MCCFoodHistory;
import com.prilaria.android.mcc.model.MCCJournal;
import com.prilaria.android.mcc.model.MCCMealType;
import com.prilaria.android.mcc.model.MCCUser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * Implements the meal time dialog callbacks so that a chosen meal type is shown in a toast.
 */
public class MCCTestModule extends MCCBaseActivity implements MCCMealTimeDialog.OnMealTimeSetListener
{
	private static final String TAG = "EDH::BaseApplication::MMC::TestModule";
	
	//Date picker
	private int mYear;
	private int mMonth;
	private int mDay;
	/**
	 * Id for onCreateDialog, which builds a DatePickerDialog for it.
	 */
	private static final int DATE_DIALOG_ID = 0;
	
    /**
     * All four are looked up by generic test ids, and their labels are set in code, not in the
     * layout.
     */
    Button createJournalButton;	//Create a new journal entry for today
    Button randomFoodButton;
    Button exportDatabaseButton;
    Button currentUserButton;
    
	/** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) 
    {
    	Log.d(TAG, "::onCreate()");
    	
        super.onCreate(savedInstanceState, R.layout.mcc_test);

        createJournalButton = (Button)findViewById(R.id.test1);
        createJournalButton.setText("Create a Journal for today");
        createJournalButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) 
        	{
        		Date today = new Date();
        		MCCUser user = MCCApplicationControlCenter.getMCCUser();
        		if (user != null) {
        			// A null result is reported as a failure, and any non-null journal is reported
        			// as created.
        			MCCJournal journal = MCCDBJournalRequest.getJournalForDate(getDBAdapter(), user, today);
        			if (journal == null) {
        				Toast.makeText(MCCTestModule.this, "Failed to create a journal!", Toast.LENGTH_LONG).show();
        			}
        			else {
        				Toast.makeText(MCCTestModule.this, "Journal Created!", Toast.LENGTH_LONG).show();
        			}
        		}
        	}
        });
        
        randomFoodButton = (Button)findViewById(R.id.test2);
        randomFoodButton.setText("New Random Custom Food");
        randomFoodButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) 
        	{
        		MCCUser user = MCCApplicationControlCenter.getMCCUser();
        		if (user != null) {
        			Random r = new Random();
        			// Gives 0 to 9999, which is used for the name suffix and for every nutrient
        			// value.
        			int randomInt = r.nextInt(10000);
        			MCCFoodHistory food = new MCCFoodHistory();
        			food.setIsUserFood(true);
        			// This serving size is replaced by randomInt further down.
        			food.setServingSize(1.0f);
        			food.setIsActive(true);
        			food.setFoodName("RANDOMFOOD" + Integer.toString(randomInt));
        			food.setCalories(randomInt);
        			food.setCarbs(randomInt);
        			food.setCholesterol(randomInt);
        			food.setProtein(randomInt);
        			food.setSaturatedFat(randomInt);
        			food.setServingSize(randomInt);
        			food.setServingUnit("testunit(s)");
        			food.setSodium(randomInt);
        			food.setTotalFat(randomInt);
        			// Stored for the current user through the insert-or-update request, so a
        			// repeated name goes through the update path of that request.
        			MCCDBFoodHistoryRequest.insertOrUpdateIfExistsFood(getDBAdapter(), food, user);
        			Toast.makeText(MCCTestModule.this, "Created " + food.getFoodName(), Toast.LENGTH_SHORT).show();
        		}
        	}
        });        
        
        exportDatabaseButton = (Button)findViewById(R.id.test3);
        exportDatabaseButton.setText("Export Database");
        exportDatabaseButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) 
        	{
        		//Choose the path to export the database to.
        		String filePath = "/sdcard/MCCDB.exported";
        		File exportDatabaseFile = new File(filePath);
        		
        		String message = null;
        		try {
					FileOutputStream exportDatabaseFileOut = new FileOutputStream(exportDatabaseFile);
					
					//Export the DB
					if (dbAdapter.exportDatabase(exportDatabaseFileOut)) {
						message = "Exported Database to " + filePath;
					}
					else {
						message = "Unable to export Database to " + filePath; 
					}
				} catch (FileNotFoundException e) {
					message = "Unable to export database to " + filePath + " -- File Not Found";
				}
        		
        		//Show Message
        		Toast.makeText(MCCTestModule.this, message, Toast.LENGTH_SHORT).show();
        	}
        });
        
        currentUserButton = (Button)findViewById(R.id.test4);
        currentUserButton.setText("Current User");
        currentUserButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) 
        	{
        		// A fresh control center, initialized with this activity, is used here instead of
        		// the application's instance.
        		MCCApplicationControlCenter applicationControlCenter = new MCCApplicationControlCenter();
        		applicationControlCenter.initialize(MCCTestModule.this);
        		
        		MCCUser user = (MCCUser) applicationControlCenter.getUser();
        		// No user may be stored yet.
        		Toast.makeText(MCCTestModule.this, (user == null) ? "No current user" : user.getEmail(), Toast.LENGTH_SHORT).show();
        	}
        });
    }
    
	@Override
	public void onResume()
	{
    	super.onResume();
    	
		//Set the Date to be todays date (initially)
		final Calendar calendar = Calendar.getInstance();
		// Runs on every resume, so a date picked earlier is replaced by today's date.
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		mDay = calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Date Picker
	 */
	// the callback received when the user "sets" the date in the dialog
	private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, 
                                  int monthOfYear, int dayOfMonth) 
            {
                // Calendar months start at 0, and both the dialog and this listener use that
                // convention.
                mMonth = monthOfYear;
                mYear = year;
                mDay = dayOfMonth;
                
            	Date d = new Date(mYear, mMonth, mDay);
            	DateFormat formatter;
            	formatter=DateFormat.getDateInstance();
                String s = formatter.format(d);
                exportDatabaseButton.setText(s);
        		
            }
        };
        
    @Override
    protected Dialog onCreateDialog(int id) 
    {
    	Dialog d;
    	
        switch (id) 
        {
        case DATE_DIALOG_ID:
        	// Opens at the stored date, which is today unless a date was set since the last
        	// resume.
        	d = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
        	d.setTitle("Set Date");
        	break;
        default:
        	// Ids other than DATE_DIALOG_ID produce no dialog.
        	d = null;
        }
        return d;
    }
    
    /**
     * Sets only the hour on a calendar for now, so the minutes and date stay current. It logs one
     * line per hour, 0 to 23, in a single debug message.
     */
    private void logMealTimes()
    {
        Calendar calendar = Calendar.getInstance();
	
        StringBuilder buffer = new StringBuilder();
        for (int i = 0;i < 24;i++)
        {
	        calendar.set(Calendar.HOUR_OF_DAY, i);
	
	        MCCMealType mealtype = MCCMealTimeDialog.getMealTypeFromTime(calendar);
	        
	        buffer.append("Hour: ").append(Integer.toString(i) + "\t");
	        buffer.append(mealtype.getMealTypeName());
	        buffer.append("\n");
        }
        
        Log.d(TAG, buffer.toString());
    }
    
	//////////////////////////////////////////////////////////////////////////////////////////////
    //## ModuleActivity
	//////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean showAds() {
		return true;
	}

	/**
	 * Shows the chosen meal type's name; cancelling does nothing.
	 */
	public void onMealTimeSet(MCCMealTimeDialog view, MCCMealType mealType) {
		String msg = "Meal Time: " + mealType.getMealTypeName();
		Toast.makeText(MCCTestModule.this, msg, Toast.LENGTH_SHORT).show();
	}

	public void onMealTimeCanceled(MCCMealTimeDialog view) {
	}

}
