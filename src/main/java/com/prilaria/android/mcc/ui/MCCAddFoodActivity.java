/*
 * Shows a menu of four food sources and opens the activity at the tapped position, passing along
 * the extras this screen received. Unlike the exercise menu, it closes as soon as any launched
 * screen returns. It forwards RESULT_OK only when the child reported it; otherwise Android's
 * default RESULT_CANCELED goes back to the caller.
 */
package com.prilaria.android.mcc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.prilaria.android.mcc.R;

public class MCCAddFoodActivity extends MCCBaseActivity
{
	private static final String TAG = "EDH::BaseApplication::MCC::AddFoodActivity";
	
	/**
	 * One request code serves all four entries, so results are handled alike whichever entry was
	 * chosen.
	 */
	private static final int PICK_DETAILS = 1;
	
	private static final String[] listItems = 
		{
			"Recently Added",
			"Frequently Added",
			"Custom Foods",
			"Create Custom Food",
		};
	
	/**
	 * Parallel to listItems: position 2 opens the list of custom foods, and position 3 opens the
	 * form for creating one.
	 */
	private static final Class<?>[] intentItems = 
		{
			MCCRecentFoodActivity.class,
			MCCFrequentFoodActivity.class,
			MCCCustomFoodActivity.class,
			MCCCustomFoodDetailsActivity.class,
		};
	
	private ListView myList;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        Log.d(TAG,"::onCreate()");
        
        super.onCreate(savedInstanceState,R.layout.mcc_addfood);
        
        initFormControls();
    }
	
	@Override
    public void onResume()
    {
        super.onResume();
        // Runs after super.onResume on every resume and anchors the window to the top-right
        // corner.
        getWindow().setGravity(Gravity.TOP | Gravity.RIGHT);
    }
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        if (PICK_DETAILS == requestCode) 
        {
        	if(resultCode == RESULT_OK)
			{
	        	setResult(RESULT_OK);
			}
        	
    		// Sits outside the RESULT_OK check, so a cancelled child also closes this menu.
    		finish();
		}
	}
	
	private void initFormControls()
	{
		myList = (ListView)findViewById(android.R.id.list);

		myList.setAdapter(new ArrayAdapter(this,android.R.layout.simple_list_item_1,listItems));

		myList.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if(intentItems[position] != null)
				{
					Intent i = getIntent();
			        Bundle b = i.getExtras();
					
					Intent myIntent = new Intent(MCCAddFoodActivity.this,intentItems[position]);
		
					myIntent.putExtras(b);
					startActivityForResult(myIntent,PICK_DETAILS);
				} 
				else
				{
					Log.d(TAG,"ASSERT! Not Implemented Yet!");
				}
			}
		});
	}
}
