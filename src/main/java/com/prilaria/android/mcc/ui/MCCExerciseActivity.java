/*
 * Shows a searchable list of exercises split into sections, either by first letter or by category
 * depending on a radio button, and opens the exercise details screen for a tapped row. Each
 * search-text change, radio toggle or resume cancels any pending MyQueryTask and starts a new one.
 * Its background step runs the database search and builds a MyExerciseAdapter; its post-execute
 * step swaps the new cursor into myCursor and the adapter into the list. Rows are
 * ExerciseViewItemMap entries that remember their cursor position, so a click moves myCursor to
 * that row to read the exercise.
 */
package com.prilaria.android.mcc.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;

import com.prilaria.android.mcc.R;
import com.prilaria.android.mcc.database.MCCDBExerciseRequest;
import com.prilaria.android.mcc.model.MCCApplicationControlCenter;
import com.prilaria.android.mcc.model.MCCExercise;
import com.prilaria.android.mcc.model.MCCUser;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class MCCExerciseActivity extends MCCBaseActivity
	implements android.widget.CompoundButton.OnCheckedChangeListener
{
	private static final String TAG="EDH::BaseApplication::MCC::ExerciseActivity";
	private static final int PICK_DETAILS = 1;
	
	private ListView myList;
	private MyQueryTask myQueryTask;
	private EditText searchText;
    /**
     * Cursor behind the list on screen; it is replaced only in onPostExecute, read by the item
     * click listener, and null when the last search found nothing.
     */
    private Cursor myCursor;
    private RadioButton mccA_ZButton;
    
	/**
	 * SimpleAdapter mapping: the "ExerciseName" value in each row map goes to the title view
	 * listed in ExerciseColumnResourceIds.
	 */
	private static final String[] ExerciseColumnNames = new String[] 
	{ 
		"ExerciseName"
	};
	
	private static final int[] ExerciseColumnResourceIds = new int[] 
	{ 
		android.R.id.title
	};		

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "::onCreate()");
        super.onCreate(savedInstanceState, R.layout.mcc_search_exercise);
        initFormControls();
    }

	@Override
	public void onResume()
	{
        super.onResume();
        queryExercise();
	}


	@Override
	public void onPause()
	{
	    // Cancels any pending search when the screen leaves; a canceled task closes its own cursor
	    // in onCancelled.
	    if (null != myQueryTask)
	    {
			myQueryTask.cancel(true);
	    }
	    myQueryTask = null;
	 	super.onPause();
	}

	
	@Override 
    public void onActivityResult (final int requestCode, final int resultCode, final Intent data)
    {
    	// Cancels or other results from the details screen leave this screen open so the user can
    	// pick again.
    	if ((PICK_DETAILS == requestCode) && (resultCode == RESULT_OK))
    	{
    		// Propagate resultCode up the line
    		setResult(RESULT_OK);
    		finish();
    	}
    }
	
	
	/**
	 * Fires on both check and uncheck of the A–Z button, so switching the grouping either way
	 * rebuilds the sections.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Whether it was checked or unchecked, requery
		queryExercise();
	}


	@Override
	public boolean showAds()
	{
		return true;
	}
    
	
    private void initFormControls()
    {
		myList = (ListView) findViewById(android.R.id.list);
		myList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		        {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
			    		SeparatedListAdapter adapter = (SeparatedListAdapter)parent.getAdapter();
			    		ExerciseViewItemMap exerciseItem = (ExerciseViewItemMap) adapter.getItem(position);
			    		// The stored row position is valid for myCursor because the adapter being
			    		// clicked was built from that same cursor.
			    		if (myCursor.moveToPosition(exerciseItem.getCursorRowId()))
			    		{
				    		// Pass the exercise id on to the details screen
				    		MCCExercise exercise = new MCCExercise(myCursor, 0);
				    		Intent intent = getIntent();
				    		Bundle bundle = intent.getExtras();
				    		// The details screen receives this screen's incoming extras plus the
				    		// chosen exercise id.
				    		bundle.putInt("mExerciseId", exercise.getmExerciseId());
			                intent = new Intent(MCCExerciseActivity.this, MCCExerciseDetails.class);
			                intent.putExtras(bundle);
			                startActivityForResult(intent, PICK_DETAILS);
			    		}
					}
		        }
		);		
		searchText = (EditText) findViewById(android.R.id.edit);
		searchText.addTextChangedListener(new TextWatcher()
			{
				@Override
		        public void afterTextChanged(Editable s)
				{
			    	queryExercise();
			    }

				@Override
		        public void	beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
		 	}
		);
	    mccA_ZButton = (RadioButton) findViewById(R.id.mccA_ZButton);
	    mccA_ZButton.setOnCheckedChangeListener(this);
    }    

    
    private void queryExercise()
    {
	    // A canceled task's onPostExecute does not run, so only the most recently started query
	    // can replace the list.
	    if (null != myQueryTask)
	    {
			myQueryTask.cancel(true);
	    }
		myQueryTask = new MyQueryTask();
		myQueryTask.execute();
	}
    
    
    private class MyQueryTask extends AsyncTask<Void, Integer, Integer>
    {
    	private MyExerciseAdapter myAdapter;
    	/**
    	 * Set in doInBackground, then either taken over in onPostExecute or closed in onCancelled.
    	 */
    	private Cursor tempCursor = null;
    	
    	@Override
		protected void onPreExecute()
   		{
    		Log.d(TAG, "::MyQueryTask::onPreExecute()");
 		}

    	@Override
		protected void	onPostExecute(Integer result)
    	{
    		Log.d(TAG, "::MyQueryTask::onPostExecute()");
    		// The old cursor is unmanaged before closing so the activity no longer tracks a closed
    		// cursor.
    		if (null != myCursor)
    		{
    			stopManagingCursor(myCursor);
    			myCursor.close();
        		myCursor = null;	   
        		myList.setAdapter(null);
    		}
    		    		
    		// Only set the new cursor and list if we got results
    		if (null != tempCursor && tempCursor.getCount() > 0)
    		{
	    		// The new cursor becomes activity-managed and backs the click listener's lookups.
	    		myCursor = tempCursor;
	    		startManagingCursor(myCursor);			
	    		myList.setAdapter(myAdapter);
    		}
    		else if (null != tempCursor)
    			tempCursor.close();
    		// The empty view shows whenever no adapter was set because the search returned no
    		// rows.
    		myList.setEmptyView(findViewById(R.id.mccListEmptyView));
    	}
    	
    	@Override
        protected void onCancelled() 
    	{ 
    		Log.d(TAG, "::MyQueryTask::onCancelled()");
    		if (null != tempCursor)
    			tempCursor.close();
    	}
    	
    	@Override
    	protected Integer doInBackground(Void... params)
    	{
    		Log.d(TAG, "::MyQueryTask::doInBackground()");
			try
			{
				// cancel(true) interrupts this sleep; the exception is ignored and the query still
				// runs, but a canceled task's cursor is then closed in onCancelled instead of
				// being shown.
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
			}
			MCCUser user = MCCApplicationControlCenter.getMCCUser();
	        String query = searchText.getText().toString().trim();
	        // The search term is trimmed and Integer.MAX_VALUE is passed as the limit.
	        tempCursor = MCCDBExerciseRequest.searchForExercisesWithTerm(getDBAdapter(), query, user, Integer.MAX_VALUE);
    		// The adapter is built here, off the UI thread, and reads the radio button state at
    		// that moment to choose the grouping.
    		myAdapter = new MyExerciseAdapter(MCCExerciseActivity.this, tempCursor);
    		return 0;
        }
    }  
    
    
	/**
	 * Row map for SimpleAdapter: the name under "ExerciseName" plus the cursor position used to
	 * map a click back to its row.
	 */
	private class ExerciseViewItemMap extends HashMap<String,String>
	{
		private static final long serialVersionUID = 1L;
		private int m_cursorRowId;
		
		public ExerciseViewItemMap(int cursorRowId, String exerciseName)
		{
			m_cursorRowId = cursorRowId;
			put("ExerciseName", exerciseName);
		}
		
		public int getCursorRowId()
		{
			return m_cursorRowId;
		}
	}
	
	
	private class MyExerciseAdapter
		extends SeparatedListAdapter
	{
		/**
		 * Keyed by letter index in A–Z mode or by category id otherwise; addSections turns only
		 * keys 0 to 25 into sections.
		 */
		private HashMap<Integer, List<ExerciseViewItemMap>> myExerciseMap = new HashMap<Integer, List<ExerciseViewItemMap>>();
		
		public MyExerciseAdapter(Context context, Cursor cursor)
		{
			super(context, R.layout.separated_list_header);
			addSections(cursor);
		}
		
		private void addSections(Cursor cursor)
		{
			if (cursor.moveToFirst())
			{
				do
				{
					
					MCCExercise exercise = new MCCExercise(cursor, 0);
					// Rows whose exercise id is 0 are skipped.
					if (exercise.getmExerciseId() != 0)
					{
						addExerciseItem(cursor.getPosition(), exercise);
					}
				}
				while (cursor.moveToNext());
			}
			
			
			// Loop through all the groups and create an adapter for those that have
			// items.
			for (int i=0; i < 26; i++)
			{
				// Keys are visited in ascending order, so sections appear A to Z or by category
				// id; in A–Z mode a name starting with '1' gets key '1' - 'A' = 49 - 65 = -16 and
				// is never shown.
				List<ExerciseViewItemMap> exercises = myExerciseMap.get(i);
				if (null != exercises)
				{
					String section;
					if (mccA_ZButton.isChecked())
					{
						char letter = (char) ('A' + i);
						section = Character.toString(letter);
					}
					else
					{
						// Section title is looked up in s_ExerciseCategoryMap by the category id
						// key.
						section = s_ExerciseCategoryMap.get(i);
					}
		    		ListAdapter adapter = new SimpleAdapter(MCCExerciseActivity.this, exercises, R.layout.mcc_exercise_item, ExerciseColumnNames, ExerciseColumnResourceIds);
		    		addSection(section, adapter);
				}
			}
		}		
		
		
    	private void addExerciseItem(int cursorRowId, MCCExercise exercise)
    	{
    		int key;
    		if (mccA_ZButton.isChecked())
    		{
	    		// The key is the upper-cased first letter's offset from 'A', e.g. "rowing" gives
	    		// 'R' - 'A' = 17.
	    		char firstLetter = exercise.getExerciseName().toUpperCase().charAt(0);
	    		key = firstLetter - 'A';
    		}
    		else
    		{
    			key = exercise.getExerciseCategoryId();
    		}
    		// One LinkedList per key keeps rows in cursor order within each section.
    		List<ExerciseViewItemMap> exerciseList = myExerciseMap.get(key);
			if (exerciseList == null)
			{
				Log.d(TAG, "::addExercise() -- Adding TYPE="+Integer.toString(key));
				exerciseList = new LinkedList<ExerciseViewItemMap>();
				myExerciseMap.put(key, exerciseList);
			}
			String exerciseName = exercise.getExerciseName();
    		ExerciseViewItemMap item = new ExerciseViewItemMap(cursorRowId, exerciseName);
    		exerciseList.add(item);
    	}
	}

}
