/*
 * Serves as the shared base for the MCC screens. It requests a title-less window and hands the
 * layout and a per-class settings key to ModuleActivity. On the first creation in the process, it
 * loads meal types and exercise categories into static lookups that every subclass reads. It also
 * toggles a portrait-only ad view on resume and rotation for subclasses whose showAds returns
 * true. The static helpers format numbers, minute durations and fractional servings for display.
 */
package com.prilaria.android.mcc.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.database.SQLException;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.baseapp.templates.ModuleActivity;
import com.prilaria.android.mcc.R;
import com.prilaria.android.mcc.database.MCCDBMealTypesRequest;
import com.prilaria.android.mcc.database.dbAdapter;
import com.prilaria.android.mcc.model.MCCMealType;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MCCBaseActivity extends ModuleActivity
{
	protected static final String TAG = "EDH::BaseApplication::MCC::BaseActivity";
	
	/**
	 * Static, so the lookup load runs once per process rather than once per screen; it is set only
	 * after both maps are built.
	 */
	private static boolean s_Initialized = false;
	
	protected static List<MCCMealType> s_MealTypeList = null;
	protected static HashMap<Integer,MCCMealType> s_MealTypeMap = null;
	protected static HashMap<Integer,String> s_ExerciseCategoryMap = null;
	
	protected void onCreate(Bundle savedInstanceState, int contentViewLayoutId)
	{
		Log.d(TAG,"::onCreate()");
		// Android needs window features requested before content is set, so this comes ahead of
		// the base call that is given the layout id.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// getActivitySettingNameKey runs here, before super.onCreate, and depends only on the
		// runtime class name.
		super.onCreate(savedInstanceState, contentViewLayoutId, getActivitySettingNameKey());

		if(!s_Initialized)
			static_initialize(getDBAdapter());
        
        BaseApplication.getInstance().logPageForKeys(this, "omniture", "channel");
	}
	
	@Override
    public void onResume()
    {
    	Log.d(TAG,"::onResume()");
        super.onResume();
        // Passing null makes the handler read the current configuration, so the ad view matches
        // the orientation the screen resumed in.
        handleAdConfigurationChanged(null);
    }
	
	@Override
	public void onPause()
	{
		Log.d(TAG,"::onPause()");  
		super.onPause();
	}
	
	@Override
	public void onStop()
	{
		Log.d(TAG,"::onStop()");
        super.onStop();
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig)
    {
		// Given newConfig directly, the ad view's visibility follows the orientation being
		// switched to.
		handleAdConfigurationChanged(newConfig);
		super.onConfigurationChanged(newConfig);
    }
    
    private void handleAdConfigurationChanged(Configuration newConfig)
    {
        if(showAds())
        {
            View vwAdPortraitOnly = this.findViewById(R.id.ad_portrait_only_contents);

            // Layouts without this view are left untouched.
            if (vwAdPortraitOnly != null)
            {
                if (newConfig == null)
                {
                    newConfig = getResources().getConfiguration();
                }

                if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    vwAdPortraitOnly.setVisibility(View.VISIBLE);
                }
                else
                {
                    vwAdPortraitOnly.setVisibility(View.GONE);
                }
            }
        }
	}
	
    @Override
    public boolean showAds()
    {
        return false;
    }

    @Override
    public boolean handleBackButton()
    {
        return false;
    }
    
    @Override
    public String getAdVariables()
    {
        return "";
    }
	
	@Override
	public boolean isModuleEnabled()
	{
		return false;
	}
	
	private void static_initialize(dbAdapter myDBAdapter)
	{
		// Meal types are loaded once and then indexed by id; if two share an id, the later one in
		// the list wins.
		s_MealTypeList = MCCDBMealTypesRequest.getMealTypes(myDBAdapter);

		s_MealTypeMap = new HashMap<Integer, MCCMealType>();

		for(MCCMealType mealType : s_MealTypeList)
		{
			s_MealTypeMap.put(mealType.getmMealTypeId(), mealType);
		}

        // Keys follow array order, so reordering the resource renumbers every category.
        String exerciseCategories[] = getResources().getStringArray(R.array.exercise_categories);

        s_ExerciseCategoryMap = new HashMap<Integer, String>();

        for(int i = 0; i < exerciseCategories.length; ++i)
        {
            String category = exerciseCategories[i];

            // categories start at 1.
            s_ExerciseCategoryMap.put(i+1, category);
        }
		
		s_Initialized = true;
	}
	
	/**
	 * Returns null when opening throws SQLException; the error is only logged, so callers receive
	 * the null.
	 */
	protected dbAdapter getDBAdapter()
	{
		dbAdapter myDBAdapter = null;
		
		try
		{
			// Opening database
			myDBAdapter = dbAdapter.getDBAdapter(this);
		}
		catch(SQLException e)
		{
			Log.e(TAG,"::getDBAdapter() Failed!");
		}
		
		return myDBAdapter;
	}
	
	/**
	 * Builds grouped integer digits plus up to digits optional decimals, e.g. digits 2 gives
	 * "###,###,###.##", so 1234.5 prints "1,234.5" with no trailing zero. A digits value of zero
	 * or less drops the fraction, rounded by DecimalFormat's default half-even mode.
	 */
	public static final String FormatFloat(Float numToFormat, int digits)
	{
		String pattern = "###,###,###";
		
		if(digits > 0)
		{
			pattern += ".";
			
			for(int i = 0; i < digits; ++i)
			{
				pattern += "#";
			}
		}
		
		DecimalFormat myFormatter = new DecimalFormat(pattern);
		
		return myFormatter.format(numToFormat);
	}
	
	/**
	 * Takes minutes: 125 splits into 2 and 5 and gives "2 Hours, 5 Minutes", 60 gives "1 Hour",
	 * and 1 gives "1 Minute". Zero throws IllegalArgumentException.
	 */
	public static final String durationToString(int duration) throws IllegalArgumentException
	{
		String output = "";
		
		int hours = duration / 60;
		int minutes = duration % 60;
		
		if(hours == 0 && minutes == 0)
			throw new IllegalArgumentException("Invalid: 0");
		
		String hourOutput = "";
		
		if(hours > 0)
			hourOutput = String.format("%d %s%s", hours, "Hour", (hours > 1) ? "s" : "");
		
		String minuteOutput = "";
		
		if(minutes > 0)
			minuteOutput = String.format("%d %s%s", minutes, "Minute", (minutes > 1) ? "s" : "");
		
		if(hours != 0)
		{
			if(minutes == 0)
				minuteOutput = hourOutput;
			else
				minuteOutput = hourOutput + ", " + minuteOutput;
		}
			
		output = minuteOutput;
		
		return output;
	}
	
	/**
	 * Splits value into whole and fractional parts and looks the remainder up in the serving
	 * fraction resources by exact float equality, pairing each value with the label at the same
	 * index. With whole part 1 and a matched label L the result is "1 L", with whole part 0 it is
	 * " L" with a leading space, and a whole number such as 2.0 gives "2".
	 */
	public static final String floatToFractionString(Context ctx, float value)
	{
		int numNotFrac = (int)value;
		float fracRemainder = value - numNotFrac;
		
		String reply = Integer.toString(numNotFrac);
		String fractionReply = "";
		
		if(numNotFrac == 0)
			reply = "";
		
		if(fracRemainder > 0)
		{
			String fractionList[] = ctx.getResources().getStringArray(R.array.serving_unit_fraction_array);
			String fractionValues[] = ctx.getResources().getStringArray(R.array.serving_unit_fraction_array_values);
			
			for(int i = 0; i<fractionValues.length; ++i)
			{
				Float f = Float.parseFloat(fractionValues[i]);

				// f is a boxed Float compared with a primitive float, so it is unboxed and
				// compared by value, not by reference.
				if(f == fracRemainder)
				{
					if(f != 0)
						fractionReply = " " + fractionList[i];
					
					break;
				}
			}
		}
		
		if(fracRemainder > 0 && fractionReply.length() == 0)
		{
			// Fallback shows the whole value with up to two decimals, e.g. 1.3 gives "1.3".
			return FormatFloat(value, 2);
		}
		
		return reply + fractionReply;
	}
	/**
	 * Filled lazily on the first call and then shared by every instance.
	 */
	private static boolean sActivityClassToPlistNameInitialized = false;
	private static final Map<String,String> sActivityClassToPlistName = new HashMap<String,String>();
	

	public String getActivitySettingNameKey()
	{
		if(!sActivityClassToPlistNameInitialized)
		{
			sActivityClassToPlistNameInitialized = true;
			
			sActivityClassToPlistName.put("MCCAddExerciseActivity", "mcc_addexercise");
			sActivityClassToPlistName.put("MCCAddFoodActivity", "mcc_searchfoods");
			sActivityClassToPlistName.put("MCCCustomFoodActivity", "mcc_food_custom");
			sActivityClassToPlistName.put("MCCCustomFoodDetailsActivity", "mcc_add_custom_foods");
			sActivityClassToPlistName.put("MCCExerciseActivity", "mcc_searchexercises");
			sActivityClassToPlistName.put("MCCExerciseDetails", "mcc_exercisedetails");
			sActivityClassToPlistName.put("MCCFoodsActivity", "mcc_searchfoods");
			sActivityClassToPlistName.put("MCCFrequentExerciseActivity", "mcc_searchexercises");
			sActivityClassToPlistName.put("MCCFrequentFoodActivity", "mcc_food_frequentlyadded");
			sActivityClassToPlistName.put("MCCJournalActivity", "mcc_journal");
			sActivityClassToPlistName.put("MCCRecentExerciseActivity", "mcc_exercise_recentlyadded");
			sActivityClassToPlistName.put("MCCRecentFoodActivity", "mcc_food_recentlyadded");
			sActivityClassToPlistName.put("MCCServingDetails", "mcc_fooddetails");
		}
		
		// Keyed by simple class name, so a subclass under any other name gets the default key
		// below.
		String result = sActivityClassToPlistName.get(getClass().getSimpleName());
		
		if(result == null)
		{
			result = "journal_settings_name";
		}
		
		return result;
	}
}
