/*
 * Offers a two-entry menu of exercise sources and launches the activity paired with the tapped
 * row, forwarding the extras this screen was started with. listItems and intentItems are parallel
 * arrays read at the same list position, so a new entry must go into both at the same index. When
 * a launched screen reports RESULT_OK, this screen passes RESULT_OK up and closes too, so a
 * successful pick returns straight to whoever opened the menu; any other result leaves the menu
 * open.
 */
package com.prilaria.android.mcc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.prilaria.android.mcc.R;

public class MCCAddExerciseActivity extends MCCBaseActivity
{
	private static final String TAG = "EDH::BaseApplication::MCC::AddExerciseActivity";
	
	/**
	 * One request code serves every entry, so onActivityResult cannot tell which screen returned.
	 */
	private static final int PICK_DETAILS = 1;
	
	private static final String[] listItems = 
		{
			"Find Exercises",
			"Recently Added",
		};
	
	private static final Class<?>[] intentItems = 
		{
			MCCExerciseActivity.class,
			MCCRecentExerciseActivity.class,
		};
	
	private ListView myList;
    
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        Log.d(TAG,"::onCreate()");
        
        super.onCreate(savedInstanceState,R.layout.mcc_addexercise);
        
        initFormControls();
    }
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        if (PICK_DETAILS == requestCode) 
        {
	        if (RESULT_OK == resultCode)
			{
	        	setResult(RESULT_OK);
				finish();
			}
	    }
	}
	
	/**
	 * Returning true lets the base class show or hide the portrait-only ad view on resume and on
	 * rotation.
	 */
	public boolean showAds()
	{
		return true;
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
					
					Intent myIntent = new Intent(MCCAddExerciseActivity.this,intentItems[position]);
		
					myIntent.putExtras(b);
					startActivityForResult(myIntent,PICK_DETAILS);
				} 
				else
				{
					Toast.makeText(MCCAddExerciseActivity.this,"Not Implemented Yet!", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
