/*
 * Lists the user's custom foods, reloading them on every resume through a background task whose
 * result replaces the list's cursor on the UI thread. Tapping a row opens serving details for that
 * food, the button opens the form for a new custom food, and the long-press menu deletes a food
 * and reloads. Any child screen that returns RESULT_OK closes this one with RESULT_OK as well. At
 * most one query task is live, because each new query and onPause cancel the previous one.
 */
package com.prilaria.android.mcc.ui;

import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.prilaria.android.mcc.R;
import com.prilaria.android.mcc.database.MCCDBFoodRequest;
import com.prilaria.android.mcc.model.MCCApplicationControlCenter;
import com.prilaria.android.mcc.model.MCCFoodHistory;
import com.prilaria.android.mcc.model.MCCUser;
import com.prilaria.android.mcc.sync.MCCDBJournalSyncWrapper;

public class MCCCustomFoodActivity extends MCCBaseActivity
{
	private static final String TAG = "EDH::BaseApplication::MCC::CustomFoodActivity";
	
	private static final int PICK_DETAILS = 1;
	private static final int CONTEXTMENU_DELETEITEM = 1;
	
	private ListView myList;
	private Button mccSelectDropDownButton;
	/**
	 * Backs the current adapter; it is closed and replaced each time a query finishes, so the list
	 * must always get an adapter over the newest cursor.
	 */
	private CursorWrapper myCursor;
	private MyQueryTask myQueryTask;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        Log.d(TAG,"::onCreate()");
        
        super.onCreate(savedInstanceState,R.layout.mcc_customfoods);
        
        initFormControls();
    }
	
	@Override
    public void onResume()
    {
        super.onResume();
        queryFoods();
    }
	
	@Override
	public void onPause()
	{
	    // Cancelling here keeps a query that finishes after pausing from swapping cursors;
	    // onResume starts a fresh one.
	    if(myQueryTask != null)
	        myQueryTask.cancel(true);
        
	    myQueryTask = null;
	    super.onPause();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        if (PICK_DETAILS == requestCode)
		{
	        if(resultCode == RESULT_OK)
			{
	        	setResult(RESULT_OK);
				finish();
			}
		}
	}
	
	public boolean showAds()
	{
		return true;
	}
	
	private void initFormControls()
	{
		myList = (ListView) findViewById(android.R.id.list);

		myList.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				SimpleCursorAdapter adapter = (SimpleCursorAdapter) parent.getAdapter();
				// The adapter moves the cursor to this row, so the food history built from it
				// describes the tapped food.
				Cursor cursor = (Cursor) adapter.getItem(position);
				MCCFoodHistory item = new MCCFoodHistory(cursor, 0);

				Intent i = getIntent();
				// Android returns a copy of the extras, so adding the id changes only the bundle
				// sent to the details screen, not this screen's intent.
				Bundle b = i.getExtras();
				
				b.putInt("mFoodHistoryId", item.getmFoodHistoryId());

				Intent myIntent = new Intent(MCCCustomFoodActivity.this, MCCServingDetails.class);

				myIntent.putExtras(b);
				startActivityForResult(myIntent, PICK_DETAILS);
			}
		});

		myList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
			{
				AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;

				int position = info.position;

				ListView lv = (ListView) v;

				SimpleCursorAdapter adapter = (SimpleCursorAdapter) lv.getAdapter();
				Cursor cursor = (Cursor) adapter.getItem(position);
				MCCFoodHistory item = new MCCFoodHistory(cursor, 0);

				String title = item.getFoodName();

				// Rows without a food name get no header and no Delete entry.
				if (title != null)
				{
					menu.setHeaderTitle(title);
					menu.add(Menu.NONE, CONTEXTMENU_DELETEITEM, Menu.NONE, "Delete");
				}
			}
		});
		
		mccSelectDropDownButton = (Button) findViewById(R.id.mccSelectDropDownButton);
        
		mccSelectDropDownButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Intent i = getIntent();
				Bundle b = i.getExtras();

				Intent myIntent = new Intent(MCCCustomFoodActivity.this, MCCCustomFoodDetailsActivity.class);

				myIntent.putExtras(b);
				startActivityForResult(myIntent, PICK_DETAILS);
			}
		});
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		// Only one context item exists, so the item id is not checked; the row comes from the menu
		// info position against the live adapter.
		AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();

		int position = info.position;

		SimpleCursorAdapter adapter = (SimpleCursorAdapter) myList.getAdapter();
		Cursor cursor = (Cursor) adapter.getItem(position);

		MCCUser user = MCCApplicationControlCenter.getMCCUser();
		
		MCCFoodHistory foodItem = new MCCFoodHistory(cursor, 0);
		MCCDBJournalSyncWrapper.deleteCustomFood(foodItem, user);
		// Reloads so the deleted row disappears; queryFoods cancels any query still running.
		queryFoods();
		return (true);
	}
	
	private void queryFoods()
	{
		if(myQueryTask != null)
			myQueryTask.cancel(true);
		
		myQueryTask = new MyQueryTask();
		myQueryTask.execute();
	}
	
	/**
	 * Loads in doInBackground, then adopts or closes the cursor on the UI thread; if the task is
	 * cancelled, onCancelled closes it instead.
	 */
	private class MyQueryTask extends AsyncTask<Void, Integer, Integer> 
	{
		Cursor tempCursor = null;
		
		@Override
		protected void onPreExecute()
		{
			Log.d(TAG,"::MyQueryTask::onPreExecute()");
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			Log.d(TAG,"::MyQueryTask::onPostExecute()");
			
			if(myCursor != null)
			{
				// stopManagingCursor comes first so the activity stops tracking the cursor it is
				// about to close.
				stopManagingCursor(myCursor);
				myCursor.close();
				myCursor = null;
			}
			
			// An empty result is handled like a failed query: the cursor is closed and the list is
			// cleared.
			if(tempCursor != null && tempCursor.getCount() > 0)
			{
				myCursor = new MCCCursorWrapper(tempCursor);
				startManagingCursor(myCursor);
			}
			else
			{
				if(tempCursor != null)
					tempCursor.close();
				tempCursor = null;
				// the previous cursor is closed, so the list must not keep using it
				myList.setAdapter(null);
			}
			
			// Non-null here only for a non-empty result, which myCursor now wraps and the adapter
			// reads.
			if(tempCursor != null)
			{
				String[] fromColumns = { "FoodName", "ServingSize", "ServingUnit", "Calories" };

				SimpleCursorAdapter adapter = new SimpleCursorAdapter(MCCCustomFoodActivity.this, 
						R.layout.mcc_foods_item, myCursor,fromColumns, 
						new int[] { android.R.id.title, R.id.text1, R.id.text2, R.id.text3 })
				{
					// Shows the calories column rounded to a whole number, so "152.6" becomes
					// "153"; text that does not parse as a float makes getView throw
					// NumberFormatException.
					public View getView(int position, View convertView, ViewGroup parent) 
					{
						View row = super.getView(position, convertView, parent);
						TextView tView = (TextView) row.findViewById(R.id.text3);
						float num = Float.parseFloat(tView.getText().toString());

						tView.setText(Integer.toString(Math.round(num)));
						return row;
					}
				};

				myList.setEmptyView(findViewById(R.id.mccListEmptyView));
				myList.setAdapter(adapter);
			}
		}
		
		@Override
		protected void onCancelled()
		{
			Log.d(TAG,"::MyQueryTask::onCancelled()");
			if(tempCursor != null)
				tempCursor.close();
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			Log.d(TAG,"::MyQueryTask::doInBackground()");
			MCCUser user = MCCApplicationControlCenter.getMCCUser();
			// Runs off the UI thread, so the database is opened and queried here rather than in
			// onPostExecute.
			tempCursor = MCCDBFoodRequest.getCustomFoodsForUser(getDBAdapter(), user, Integer.MAX_VALUE);
			return 0;
		}
	}
}
