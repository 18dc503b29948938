/*
 * Collects a custom food from the user (name, calories, serving size and optional nutrient fields)
 * and checks it. It saves it as an active user food marked for sync, then opens the serving
 * details screen for the newly stored row. One MCCFoodHistory built in initFormControls holds the
 * edited state. The name and calories fields write into it on every edit through the TextWatcher
 * callbacks, the serving size dialog writes size and unit into it, and updateForm copies it back
 * into the controls on resume and after the dialog. The other nutrient fields are read only at
 * save time, and the details screen's result code is handed straight back to this screen's caller.
 */
package com.prilaria.android.mcc.ui;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.prilaria.android.mcc.R;
import com.prilaria.android.mcc.database.MCCDBFoodRequest;
import com.prilaria.android.mcc.model.MCCApplicationControlCenter;
import com.prilaria.android.mcc.model.MCCFoodHistory;
import com.prilaria.android.mcc.model.MCCUser;
import com.prilaria.android.mcc.model.sync.MCCSyncDTO;
import com.prilaria.android.mcc.sync.MCCDBJournalSyncWrapper;

public class MCCCustomFoodDetailsActivity extends MCCBaseActivity
	implements View.OnClickListener, MCCServingSizeDialog.OnServingSizeSetListener, TextWatcher
{
	private static final String TAG="EDH::BaseApplication::MCC::CustomFoodDetailsActivity";
	/**
	 * Request code for the serving details screen; onActivityResult acts only on results carrying
	 * this code.
	 */
	private static final int PICK_DETAILS = 1;
	
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	static final private int SERVINGSIZE_DIALOG_ID = 1;		
	
	private EditText mcc_editFoodName;
	private EditText mcc_editFoodCalories;
	private EditText mcc_editFoodTotalFat;
	private EditText mcc_editFoodSaturatedFat;
	private EditText mcc_editFoodCholesterol;
	private EditText mcc_editFoodSodium;
	private EditText mcc_editFoodTotalCarbs;
	private EditText mcc_editFoodProtein;
    private Button mccServingSizeButton;    
	private Button mccDoneButton;
	
    /**
     * The food being built; it is created in initFormControls, so every method that touches it
     * must run after onCreate.
     */
    private MCCFoodHistory myFoodItem;
    /**
     * True while the calories field holds any text, so a typed 0 still counts as entered; saving
     * is refused without it, and updateForm uses it to show 0 rather than blank the field.
     */
    private boolean userChangedCalories = false;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "::onCreate()");
        super.onCreate(savedInstanceState, R.layout.mcc_customfood_add);
        initFormControls();
    }

	@Override
	public void onResume()
	{
        super.onResume();
        // updateForm writes into the name and calories fields, which fires afterTextChanged and so
        // updateFoodItem, sending the values back into the model.
        updateForm();
	}


    @Override 
    public void onActivityResult (final int requestCode, final int resultCode, final Intent data)
    {
    	// Any result code, including a cancel, ends this screen so its caller sees the details
    	// screen's outcome directly.
    	if (PICK_DETAILS == requestCode)
    	{
    		// Propagate resultCode up the line
    		setResult(resultCode);
    		finish();
    	}
    }    

    @Override
    protected Dialog onCreateDialog(int id)
    {
        MCCServingSizeDialog result;
        switch(id) 
        {
        case SERVINGSIZE_DIALOG_ID:
            // The framework calls onCreateDialog only the first time an id is shown, so these size
            // and unit values seed the first dialog instance; the size starts at 1 from
            // initFormControls.
            result = new MCCServingSizeDialog(this, this, myFoodItem.getServingSize(), myFoodItem.getServingUnit());
            break;
        default:
            result = null;
        }
        
        return result;
    }
    
    /*
     * On OK from the ServingSizeDialog
     */
    @Override
    public void onServingSizeSet(MCCServingSizeDialog dialog, float servingSize, String servingUnit)
    {
    	myFoodItem.setServingSize(servingSize);
    	myFoodItem.setServingUnit(servingUnit);
    	// Refreshes the serving size button label with the new size and unit.
    	updateForm();
    }
    

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        switch (id)
        {
        case R.id.mccServingSizeButton:
            showDialog(SERVINGSIZE_DIALOG_ID);
        	break;

        case R.id.mccDoneButton:
        	// With no current user nothing is saved and the screen stays open.
        	MCCUser currentUser = MCCApplicationControlCenter.getMCCUser();
        	if (null != currentUser)
        	{
	            boolean saveWorked = saveCustomFoodToDatabase(currentUser);
	            if (saveWorked)
	            {
	            	// The just-inserted row is looked up only after a successful save, because the
	            	// details screen needs its database id.
	            	findRecentlyAddedFoodAndContinue(currentUser);
	            }
        	}
        	break;
        	
        default:
        	break;
		}
    }
    

	@Override
	public void afterTextChanged(Editable s)
	{
		// Both the name and calories fields register this watcher, so this runs on edits to
		// either, but the flag tracks only whether calories text is non-empty; clearing the
		// calories field sets it false and the save then asks for calories.
		userChangedCalories = (mcc_editFoodCalories.getText().length() > 0); 
		updateFoodItem();
	}
    
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

    
	private void updateFoodItem()
	{
		String foodName = mcc_editFoodName.getText().toString().trim();
		myFoodItem.setFoodName(foodName);
		
		String strCalories = mcc_editFoodCalories.getText().toString().trim();
		try
		{
			// Calories parse as an integer, so text such as "12.5" or an empty field fails and
			// leaves the previous value in the model.
			myFoodItem.setCalories(Integer.parseInt(strCalories));
		}
		catch (NumberFormatException nfe)
		{
			Log.d(TAG, "::updateFood() -- Parse Exception", nfe);
		}
	}
	
	
    private void initFormControls()
    {
    	mcc_editFoodName = (EditText) findViewById(R.id.mcc_editFoodName);
    	mcc_editFoodName.addTextChangedListener(this);
    	
    	mcc_editFoodCalories = (EditText) findViewById(R.id.mcc_editFoodCalories);
    	mcc_editFoodCalories.addTextChangedListener(this);

    	mcc_editFoodTotalFat = (EditText) findViewById(R.id.mcc_editFoodTotalFat);
    	mcc_editFoodSaturatedFat = (EditText) findViewById(R.id.mcc_editFoodSaturatedFat);
    	mcc_editFoodCholesterol = (EditText) findViewById(R.id.mcc_editFoodCholesterol);
    	mcc_editFoodSodium = (EditText) findViewById(R.id.mcc_editFoodSodium);
    	mcc_editFoodTotalCarbs = (EditText) findViewById(R.id.mcc_editFoodTotalCarbs);
    	mcc_editFoodProtein = (EditText) findViewById(R.id.mcc_editFoodProtein);

    	mccServingSizeButton = (Button) findViewById(R.id.mccServingSizeButton); 
    	mccServingSizeButton.setOnClickListener(this);

    	mccDoneButton = (Button) findViewById(R.id.mccDoneButton);
    	mccDoneButton.setOnClickListener(this);
        
        // Starts as an active user food with serving size 1; the unit stays unset until the dialog
        // or the save supplies one.
        myFoodItem = new MCCFoodHistory();
        myFoodItem.setIsUserFood(true);
        myFoodItem.setServingSize(1);
        myFoodItem.setIsActive(true);
    }
    
    
    private void updateForm()
    {
    	String servingSizeText;
    	mcc_editFoodName.setText(myFoodItem.getFoodName());
    	String servingUnit = getString(R.string.serving_unit_default);
    	if (null != myFoodItem.getServingUnit() && myFoodItem.getServingUnit().length() > 0)
    	{
    		servingUnit = myFoodItem.getServingUnit();
    	}
    	// Builds the button label from the size formatted as a fraction plus the unit, falling
    	// back to the default unit string when none is set.
    	servingSizeText = floatToFractionString(this, myFoodItem.getServingSize()) + " " + servingUnit ;
    	mccServingSizeButton.setText(servingSizeText);
		float calories = myFoodItem.getCalories();
		// A zero value is shown only once the user has typed into calories; otherwise the field is
		// blanked so a fresh form does not show 0.
		if (calories > 0  || userChangedCalories)
		{
			mcc_editFoodCalories.setText(FormatFloat(calories, 3));
		}
		else
		{
			mcc_editFoodCalories.setText("");
		}
    }


	private float getFloatControlValue(EditText editText)
	{
		String strValue = editText.getText().toString().trim();
		// Empty or non-numeric text yields 0, so optional nutrient fields left blank are saved as
		// 0.
		float fValue = 0;
		try
		{
			fValue = Float.parseFloat(strValue);
		}
		catch (NumberFormatException nfe)
		{
			Log.w(TAG, "Invalid value: " + strValue);
		}
		return fValue;
	}
    

    /**
     * @return whether the food was saved
     */
    private boolean saveCustomFoodToDatabase(MCCUser user)
    {
    	boolean result = false;

    	// The checks run in order and stop at the first failure, showing one toast and returning
    	// false without touching the database.
    	if (myFoodItem.getFoodName().length() == 0)
    	{
            Toast toast = Toast.makeText(this, "Please enter a food name", Toast.LENGTH_LONG);
            toast.show();
    	}
    	else if (myFoodItem.getServingSize() == 0)
    	{
            Toast toast = Toast.makeText(this, "Please enter a serving size", Toast.LENGTH_LONG);
            toast.show();
    	}
    	else if (!userChangedCalories)
    	{
            Toast toast = Toast.makeText(this, "Please enter calories", Toast.LENGTH_LONG);
            toast.show();
    	}
    	else
    	{
	        // An unset or empty unit is replaced by the default unit string before the row is
	        // stored.
	        if (null == myFoodItem.getServingUnit() || 0 == myFoodItem.getServingUnit().length())
	        {
	        	myFoodItem.setServingUnit(getString(R.string.serving_unit_default));
	        }
	        
	        myFoodItem.setTotalFat(getFloatControlValue(mcc_editFoodTotalFat));
	        myFoodItem.setSaturatedFat(getFloatControlValue(mcc_editFoodSaturatedFat));
	        myFoodItem.setCholesterol(getFloatControlValue(mcc_editFoodCholesterol));
	        myFoodItem.setSodium(getFloatControlValue(mcc_editFoodSodium));
	        myFoodItem.setCarbs(getFloatControlValue(mcc_editFoodTotalCarbs));
	        myFoodItem.setProtein(getFloatControlValue(mcc_editFoodProtein));
	        
	        // mark the food for syncing
	    	myFoodItem.setSyncStatusId(MCCSyncDTO.ActionAdd);
	        
	    	// Marked as an add for sync on the previous line, the food is written through the sync
	    	// wrapper for this user.
	    	MCCDBJournalSyncWrapper.insertOrUpdateIfExistsFood(myFoodItem, user);
	    	result = true;
    	}
    	
    	return result;
    }
    

    private void findRecentlyAddedFoodAndContinue(MCCUser user)
    {
	        // Get the last custom food for this user
    		Cursor myCursor = MCCDBFoodRequest.getLastCustomFoodForUser(getDBAdapter(), user);
    		// The query returns this user's last custom food, taken as the one just saved; if
    		// there is none, the screen simply closes.
    		if (null != myCursor && myCursor.moveToFirst())
    		{
	        	MCCFoodHistory foodItem = new MCCFoodHistory(myCursor, 0);
	        	// The row is copied into a model object first, so the cursor can be closed before
	        	// the next screen starts.
	        	myCursor.close();
	        	// Go on to the serving details screen
               	Intent intent = getIntent();
               	Bundle bundle = intent.getExtras();
               	// The details screen receives the extras this screen was started with, plus the
               	// new food's id.
               	bundle.putInt("mFoodHistoryId", foodItem.getmFoodHistoryId());
               	intent = new Intent(this, MCCServingDetails.class);
               	intent.putExtras(bundle);
               	startActivityForResult(intent, PICK_DETAILS);
    		}
    		else
    		{
    			finish();
    		}
    }
    
}
