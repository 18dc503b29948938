/*
 * A food search screen whose list is refilled by a background query on every resume and every
 * change to the search text. Each new query cancels the one still running, and a finished query
 * hands its cursor to the activity, which closes the previous cursor first. Tapping a result, or
 * either of the two buttons, opens another screen with this activity's extras. A RESULT_OK from
 * any of those screens closes this one with RESULT_OK as well.
 */
package com.prilaria.android.mcc.ui;

import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.prilaria.android.mcc.R;
import com.prilaria.android.mcc.database.MCCDBFoodRequest;
import com.prilaria.android.mcc.model.MCCApplicationControlCenter;
import com.prilaria.android.mcc.model.MCCFoodHistory;
import com.prilaria.android.mcc.model.MCCUser;

public class MCCFoodsActivity extends MCCBaseActivity {

	private static final String TAG = "EDH::BaseApplication::MCC::FoodsActivity";

	/**
	 * One request code serves all three child screens, so onActivityResult treats them alike.
	 */
	private final static int PICK_DETAILS = 1;

	private EditText searchText;
	private ListView myList;
	private MyQueryTask myQueryTask;
	/**
	 * Cursor currently shown by the list; onPostExecute is where it is replaced and closed.
	 */
	private CursorWrapper myCursor;
	private Button mccSelectDropDownButton;
	private Button mccAddCustomFoodButton;
	/**
	 * Limits the simulated tap to the first resume of this instance.
	 */
	private boolean searchTapped = false; 
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.d(TAG, "::onCreate()");

		super.onCreate(savedInstanceState, R.layout.mcc_foods);

		initFormControls();
	}

	@Override
	public void onResume() {
		super.onResume();
		// could pop up busy dialog here _and_ is query is not cancelled then
		// dismiss and close
		queryFoods();
		// The soft keyboard is shown by faking a tap on the search field 200 ms later; searchTapped
		// limits this to the first resume.
		searchText.requestFocus();//perform a click to make the soft keyboard
		//appear (only do this the first time
		if(!searchTapped){
			Handler h = new Handler();
			h.postDelayed(new Runnable(){
				@Override
				public void run() {
					// A down event and an up event at the same time and position read as a tap on
					// the field.
					searchText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
					searchText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));				
				}
			}, 200L);
			searchTapped = true;
		}
	}

	@Override
	public void onPause() {

		// A query still running when the screen leaves is cancelled, so its cursor goes to
		// onCancelled to be closed rather than shown.
		if (myQueryTask != null) {
			myQueryTask.cancel(true);
		}
		myQueryTask = null;

		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		// Any child that ends with RESULT_OK ends this screen too, passing success up to its
		// caller; other results leave it open.
		if (PICK_DETAILS == requestCode) {
			if (resultCode == RESULT_OK) {
				// we got something bubbled up from lower level
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	@Override
	public boolean showAds() {
		return true;
	}

	private void initFormControls() {

		// connect myList to out
		myList = (ListView) findViewById(android.R.id.list);
		myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// on click, bring up details dialog
				SimpleCursorAdapter a = (SimpleCursorAdapter) adapterView
						.getAdapter();
				// The adapter's item is its cursor moved to the tapped row, which MCCFoodHistory
				// then reads.
				Cursor c = (Cursor) a.getItem(position);

				MCCFoodHistory fh = new MCCFoodHistory(c, 0);

				// just need to send entry id
				Intent i = getIntent();
				Bundle b = i.getExtras();
				// The child receives the extras this activity was started with, plus the chosen
				// food history id.
				b.putInt("mFoodHistoryId",
						fh.getmFoodHistoryId());
				Intent newIntent = new Intent(MCCFoodsActivity.this,
						MCCServingDetails.class);
				newIntent.putExtras(b);
				startActivityForResult(newIntent, PICK_DETAILS);

			}
		});

		searchText = (EditText) findViewById(android.R.id.edit);
		searchText.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				// Every edit starts a new query, and queryFoods cancels the previous one first, so
				// only the newest text's result reaches the list.
				queryFoods();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
		});

		mccAddCustomFoodButton = (Button) findViewById(R.id.mccAddCustomFoodButton);
		mccAddCustomFoodButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = getIntent();
				Bundle b = i.getExtras();
				Intent newIntent = new Intent(MCCFoodsActivity.this,
						MCCCustomFoodDetailsActivity.class);
				newIntent.putExtras(b);
				startActivityForResult(newIntent, PICK_DETAILS);
			}
		});

		mccSelectDropDownButton = (Button) findViewById(R.id.mccSelectDropDownButton);
		mccSelectDropDownButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = getIntent();
				Bundle b = i.getExtras();
				Intent newIntent = new Intent(MCCFoodsActivity.this,
						MCCAddFoodActivity.class);
				newIntent.putExtras(b);
				startActivityForResult(newIntent, PICK_DETAILS);
			}
		});

	}

	private void queryFoods() {
		if (myQueryTask != null) {
			myQueryTask.cancel(true);
		}
		myQueryTask = new MyQueryTask();
		myQueryTask.execute();

	}

	private class MyQueryTask extends AsyncTask<Void, Integer, Integer> {

		/**
		 * Owned by the task until onPostExecute wraps it into myCursor or closes it; onCancelled
		 * closes it if the task is cancelled.
		 */
		private Cursor tempCursor = null;
		/**
		 * Set for blank search text, where no database query runs.
		 */
		private boolean emptyQuery = false;

		@Override
		protected void onPreExecute() {

			Log.d(TAG, "::MyQueryTask::onPreExecute()");

		}

		@Override
		protected void onPostExecute(Integer result) {

			Log.d(TAG, "::MyQueryTask::onPostExecute()");

			// Runs on the UI thread; the old cursor is released before any new one is attached.
			if (myCursor != null) {
				stopManagingCursor(myCursor);
				myCursor.close();
				myCursor = null;
			}

			// Only a non-empty result is wrapped and bound to a new adapter; an empty one is just
			// closed.
			if (tempCursor != null && tempCursor.getCount() > 0) {
				myCursor = new MCCCursorWrapper(tempCursor);
				startManagingCursor(myCursor);

				String[] columns = new String[] { "FoodName",
						"ServingSize",
						"ServingUnit",
						"Calories" };
				SimpleCursorAdapter adapter = new SimpleCursorAdapter(
						MCCFoodsActivity.this, R.layout.mcc_foods_item,
						myCursor, columns, new int[] { android.R.id.title,
								R.id.text1, R.id.text2, R.id.text3 }) {
					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						View row = super.getView(position, convertView, parent);

						TextView tv = (TextView) row.findViewById(R.id.text3);
						// Calories arrive as text and are shown rounded to a whole number, so
						// 152.6 becomes 153.
						float caloriesOriginal = Float.parseFloat(tv.getText()
								.toString());
						tv.setText(Integer.toString(Math
								.round(caloriesOriginal)));
						return row;
					}
				};
				myList.setAdapter(adapter);

			} else if (tempCursor != null) {
				tempCursor.close();
			}

			myList.setEmptyView(findViewById(R.id.mccListEmptyView));

			// if query was empty, dont show anything! (even if we didnt hit db
			// already!)
			if (emptyQuery) {
				// For blank search text the empty view is hidden, so the screen shows nothing
				// rather than a no-results message.
				View v = findViewById(R.id.mccListEmptyView);
				if (v != null) {
					v.setVisibility(View.INVISIBLE);
				}
			}

		}

		@Override
		protected void onCancelled() {

			Log.d(TAG, "::MyQueryTask::onCancelled()");
			if (tempCursor != null) {
				tempCursor.close();
			}

		}

		@Override
		protected Integer doInBackground(Void... args) {

			Log.d(TAG, "::MyQueryTask::doInBackground()");

			// brief pause before querying
			try {
				// A cancel from the next keystroke interrupts this sleep. The exception is ignored
				// and the query still runs, but a cancelled task delivers to onCancelled, not
				// onPostExecute.
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}

			MCCUser u = MCCApplicationControlCenter.getMCCUser();
			// Surrounding spaces are trimmed, so text made only of spaces counts as an empty
			// query.
			String q = searchText.getText().toString().trim();
			if (q.length() > 0) {
				tempCursor = MCCDBFoodRequest
						.smartSearchForFoodsWithTerm(getDBAdapter(), q, u, 100);
			} else {
				emptyQuery = true;
			}

			// The return value is not used; results travel through the task's fields.
			return 0;
		}

	}

}
