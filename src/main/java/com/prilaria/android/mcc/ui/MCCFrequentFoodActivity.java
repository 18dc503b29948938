package com.prilaria.android.mcc.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.prilaria.android.mcc.R;
import com.prilaria.android.mcc.database.MCCDBFoodRequest;
import com.prilaria.android.mcc.model.MCCApplicationControlCenter;
import com.prilaria.android.mcc.model.MCCFoodHistory;
import com.prilaria.android.mcc.model.MCCUser;

/**
 * Lists the user's frequent foods; picking one opens serving details, and an OK result from there
 * finishes this activity with OK too.
 */
public class MCCFrequentFoodActivity extends MCCBaseActivity {
	
	private static final String TAG = "EDH::BaseApplication::MCC::FrequentFoodActivity";
	
	private static final int PICK_DETAILS = 1;
	
	private ListView myList = null;
	private CursorWrapper myCursor = null;
	private MyQueryTask myQueryTask = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle state) {
		Log.d(TAG, "::onCreate()");
		
		super.onCreate(state, R.layout.mcc_frequentfoods);
		initFormControls();
	}
	
	/** Called when the activity is resumed. */
	@Override
	public void onResume() {
		super.onResume();
		// Requery on every resume so the list reflects entries made while away.
		queryFoods();
	}
	
	/** Called when the activity is paused. */
	@Override
	public void onPause() {
		// Cancel the running query so its result is not applied after the activity is paused.
		if (null != myQueryTask)
			myQueryTask.cancel(true);
		myQueryTask = null;
		super.onPause();
	}
	
	/** Called when the serving details activity returns. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PICK_DETAILS:
			if (Activity.RESULT_OK == resultCode) {
				// Pass the OK result up so the caller knows a food was chosen and this list can
				// close.
				setResult(Activity.RESULT_OK);
				finish();
			}
			break;
		}
	}
	
	/** We should display ads in this activity. */
	@Override
	public boolean showAds() {
		return true;
	}
	
	private void initFormControls() {
		// Grab the list control.
		myList = (ListView) findViewById(android.R.id.list);
		
		// Setup the listener for when a list item is selected.
		myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter is always the SimpleCursorAdapter set in onPostExecute; the list has
				// no other adapter.
				SimpleCursorAdapter adapter = (SimpleCursorAdapter) parent.getAdapter();
				Cursor cursor = (Cursor) adapter.getItem(position);
				// The row cursor is already moved to this position by getItem, so column 0 onward
				// is read from the clicked row.
				MCCFoodHistory foodHistory = new MCCFoodHistory(cursor, 0);
				
				// Grab current intent for the extras.
				Intent intent = getIntent();
				// Reuses the extras this activity was started with and adds the chosen id, so
				// serving details gets both.
				Bundle extras = intent.getExtras();
				
				// Add the foodhistory_id to the extras.
				extras.putInt("mFoodHistoryId", foodHistory.getmFoodHistoryId());
				
				Intent pickDetails = new Intent(MCCFrequentFoodActivity.this, MCCServingDetails.class);
				pickDetails.putExtras(extras);
				startActivityForResult(pickDetails, PICK_DETAILS);
			}
			
		});
	}
	
	/**
	 * Only one query runs at a time; a new request cancels any earlier one still in progress.
	 */
	private void queryFoods() {
		if (null != myQueryTask)
			myQueryTask.cancel(true);
		myQueryTask = new MyQueryTask();
		myQueryTask.execute();
	}
	
	private class MyQueryTask extends AsyncTask<Void, Integer, Integer> {
		/**
		 * Written on the background thread and read in onPostExecute, which runs after
		 * doInBackground completes.
		 */
		private Cursor tempCursor = null;
		
		@Override
		protected void onPreExecute() {
			Log.d(TAG, "::MyQueryTask::onPreExecute()");
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			Log.d(TAG, "::MyQueryTask::onPostExecute()");
			
			// The previous cursor is closed before any new one is kept, even when the new query
			// returned no rows.
			if (null != myCursor) {
				// Make sure we close the old cursor.
				stopManagingCursor(myCursor);
				myCursor.close();
				myCursor = null;
			}
			
			// Only do this stuff if we actually got results.
			if (null != (tempCursor) && tempCursor.getCount() > 0) {
				myCursor = new MyFrequentFoodCursorWrapper(tempCursor);
				startManagingCursor(myCursor);
				
				// These names are resolved through the wrapper's fixed mapping, not through the
				// query's own column names.
				String from[] = new String[] { "FoodName", "ServingSize", "ServingUnit", "Calories" };
				
				SimpleCursorAdapter adapter = new SimpleCursorAdapter(MCCFrequentFoodActivity.this, R.layout.mcc_foods_item, myCursor, from, new int[] {
						android.R.id.title, R.id.text1, R.id.text2, R.id.text3 }) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						// Show calories rounded to a whole number.
						View rowView = super.getView(position, convertView, parent);
						TextView txtView = ((TextView) rowView.findViewById(R.id.text3));
						// Assumes the calories text always parses as a number; e.g. "152.6" is
						// shown as "153".
						float calories = (Float.parseFloat(txtView.getText().toString()));
						txtView.setText(Integer.toString(Math.round(calories)));
						
						return rowView;
					}
				};
				
				myList.setEmptyView(findViewById(R.id.mccListEmptyView));
				myList.setAdapter(adapter);
			} else if (null != tempCursor) {
				tempCursor.close();
			}
		}
		
		@Override
		protected void onCancelled() {
			Log.d(TAG, "::MyQueryTask::onCancelled()");
			if (null != tempCursor)
				tempCursor.close();
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			Log.d(TAG, "::MyQueryTask::doInBackground()");
			
			// Grab the currently logged in user.
			MCCUser user = MCCApplicationControlCenter.getMCCUser();
			// Integer.MAX_VALUE is passed as the limit so every frequent food is returned.
			tempCursor = MCCDBFoodRequest.getFrequentFoodsForUser(getDBAdapter(), user, Integer.MAX_VALUE);
			
			return 0;
		}
	}
	
	/**
	 * Cursor wrapper for column name mapping.
	 * <p>
	 * Maps the display column names of the frequent foods query to their fixed column indexes.
	 */
	private class MyFrequentFoodCursorWrapper extends MCCCursorWrapper {
		public MyFrequentFoodCursorWrapper(Cursor cursor) {
			super(cursor);
		}
		
		private final int INVALID_COLUMN_INDEX = -1;
		
		/**
		 * Helper method that maps column name to column number, or {@link #INVALID_COLUMN_INDEX} for names not mapped here.
		 */
		private int getMappingColumnIndex(String columnName) {
			// Fixed positions: FoodName 2, ServingSize 3, ServingUnit 4, Calories 5; these must
			// match the query's column order.
			return (columnName.equals("FoodName")) ? 2 : (columnName.equals("ServingSize")) ? 3
					: (columnName.equals("ServingUnit")) ? 4 : (columnName.equals("Calories")) ? 5 : INVALID_COLUMN_INDEX;
		}
		
		@Override
		public int getColumnIndex(String columnName) {
			// Try to map to correct column index. If that fails, return the index from the parent [Cursor] class.
			int index = getMappingColumnIndex(columnName);
			if (INVALID_COLUMN_INDEX == index) {
				// Names not in the fixed mapping fall back to the wrapped cursor's own lookup.
				index = super.getColumnIndex(columnName);
			}
			
			return index;
		}
		
		@Override
		public int getColumnIndexOrThrow(String columnName) {
			// Try to map to correct column index. If that fails, return the index from the parent [Cursor] class.
			int index = getMappingColumnIndex(columnName);
			if (INVALID_COLUMN_INDEX == index) {
				index = super.getColumnIndexOrThrow(columnName);
			}
			
			return index;
		}
	}
}
