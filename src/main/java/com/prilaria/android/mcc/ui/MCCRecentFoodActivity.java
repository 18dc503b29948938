/*
 * Lists the current user's journals from the last seven days, with a header row for each meal type
 * followed by one row per entry of that meal. onResume loads the target journal from the
 * "mJournalId" extra and closes the screen if it is missing. It then runs queryFoods, which reads
 * journals on a background thread and builds the adapter on the UI thread. Tapping an entry row
 * opens MCCServingDetails for that food, while a header's button copies the whole meal into the
 * target journal. Both paths finish with RESULT_OK once something was added.
 */
package com.prilaria.android.mcc.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.prilaria.android.mcc.R;
import com.prilaria.android.mcc.database.dbAdapter;
import com.prilaria.android.mcc.database.journal.MCCDBJournalRequest;
import com.prilaria.android.mcc.model.MCCApplicationControlCenter;
import com.prilaria.android.mcc.model.MCCJournal;
import com.prilaria.android.mcc.model.MCCJournalEntry;
import com.prilaria.android.mcc.model.MCCMealType;
import com.prilaria.android.mcc.model.MCCUser;
import com.prilaria.android.mcc.sync.MCCDBJournalSyncWrapper;
import com.prilaria.android.mcc.util.DateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Class for select a recently eaten food.
 */
public class MCCRecentFoodActivity extends MCCBaseActivity {

	private static final String TAG = "EDH::BaseApplication::MCC::RecentFoodActivity";	
	
	/**
	 * Journal that chosen foods are added to; set in onResume and read by the meal header's button
	 * handler.
	 */
	private MCCJournal myJournal;
	
	/**
	 * Request code for MCCServingDetails, matched again in onActivityResult.
	 */
	private static final int PICK_DETAILS = 1;

	private ListView myList;

	/**
	 * This Activiy's onCreate method.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "::onCreate()");
		
		// The layout passed here must contain android.R.id.list, because initFormControls looks it
		// up straight afterwards.
		super.onCreate(savedInstanceState, R.layout.mcc_recentfoods);
		initFormControls();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		Intent myIntent = getIntent();
		Bundle extras = myIntent.getExtras();

		// Without extras there is no target journal, so the screen closes without querying.
		if (extras == null){
			this.finish();
		} else {
			int myJournalId = extras.getInt("mJournalId");
			// Runs on every resume, so coming back from MCCServingDetails reloads the journal and
			// rebuilds the list through queryFoods.
			this.myJournal = MCCDBJournalRequest.getJournalById(this.getDBAdapter(), myJournalId);
			if (myJournal == null){
				this.finish();
			} else {
				queryFoods();
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an accepted serving closes this screen; a cancelled one leaves the user on the
		// list.
		if (PICK_DETAILS == requestCode && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			this.finish();
		}
	}

	@Override
	public boolean showAds() {
		return true;
	}	
	
	private void initFormControls() {
		myList = (ListView) findViewById(android.R.id.list);

		myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			/**
			 * If a journal entry row is clicked, open its serving details;
			 * meal rows are handled by their own select button.
			 */
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				ListRow row = (ListRow) myList.getAdapter().getItem(position);
				// Header rows are list items too, but clicks on them are ignored here; their
				// button does the work.
				if (!row.isMeal()) {
					Log.d(TAG, "Load the one journal entry into the journal!");
					// An entry row always holds exactly one entry, as built in onPostExecute.
					MCCJournalEntry entry = row.getJournalEntries().get(0);
					
					Intent thisIntent = getIntent();
					// Forwards this screen's incoming extras, including mJournalId, together with
					// the chosen food and its servings.
					Bundle extras = thisIntent.getExtras();		
					extras.putInt("mFoodHistoryId", entry.getFoodHistory().getmFoodHistoryId());
					extras.putFloat("Servings", entry.getServings());
					
					Intent myIntent = new Intent(MCCRecentFoodActivity.this,
							MCCServingDetails.class);
					myIntent.putExtras(extras);
					startActivityForResult(myIntent, PICK_DETAILS);
				}
			}
		});
	}
	
	private class RecentFoodAdapter extends ArrayAdapter<ListRow> {
		public RecentFoodAdapter(Context context) {
			super(context, 0);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListRow object = getItem(position);
			boolean isMeal = object.getJournal() != null;
			
			// Because getViewTypeCount and getItemViewType split headers from entries, a recycled
			// convertView already has the right layout for this row.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				if (isMeal){
					convertView = inflater.inflate(R.layout.separated_list_header_ex, null);
				} else {
					convertView = inflater.inflate(R.layout.mcc_journal_item, null);
				}
			}
			
			if (isMeal){
				String text = DateUtil.dateToDayOfWeekString(object.getJournal()
						.getJournalDate(), false);
				
				Button selectButton = (Button) convertView.findViewById(R.id.mccSelectHeaderButton);
				selectButton.setText(text);
				// The row travels in the tag, so the click handler acts on the row bound last
				// rather than on one captured earlier.
				selectButton.setTag(object);
				selectButton.setOnClickListener( new View.OnClickListener() {
					public void onClick(View v) {						
						ListRow row = (ListRow) v.getTag();
						
						Log.d(TAG, "Load the whole meal into the journal! meal=" + row.getMealType().getMealTypeName());
						List<MCCJournalEntry> entries = row.getJournalEntries();
						for(MCCJournalEntry entry : entries){
							// Entries loaded from past journals are changed in place to point at
							// the target journal and today's date before being added.
							entry.setJournalId(myJournal.getmJournalId());
							entry.setDateCreated(DateUtil.getToday().getTime());
							MCCDBJournalSyncWrapper.addJournalEntry(entry, myJournal);
						}
						setResult(RESULT_OK);
						finish();
					}
				});				

				// For example, entries of 120.4 and 250.3 calories give a header reading "<meal
				// name>: 371".
				float total = 0;
				for (MCCJournalEntry entry : object.getJournalEntries()) {
					total += entry.getCalories();
				}

				TextView headerTitle = (TextView) convertView
						.findViewById(R.id.list_header_title);
				headerTitle.setText(object.getMealType().getMealTypeName() + ": "
						+ Math.round(total));
			} else {
				MCCJournalEntry entry = object.getJournalEntries().get(0);

				TextView foodName = (TextView) convertView.findViewById(android.R.id.title);
				foodName.setText(entry.getFoodHistory().getFoodName());

				TextView unitAmount = (TextView) convertView
						.findViewById(R.id.mcc_unit_amount);
				unitAmount.setText(Float.toString(entry.getServings()));

				TextView unitType = (TextView) convertView
						.findViewById(R.id.mcc_unit_type);
				unitType.setText(entry.getFoodHistory().getServingUnit());

				TextView caloriesDisplay = (TextView) convertView
						.findViewById(R.id.mcc_calories_display);
				// Shows the food's calories per serving, while the total below shows the calories
				// stored on the entry.
				caloriesDisplay.setText(" "
						+ Math.round(entry.getFoodHistory().getCalories())
						+ " calories");

				TextView total = (TextView) convertView
						.findViewById(R.id.mcc_total);
				total.setText(Integer.toString(Math.round(entry
						.getCalories())));
			}

			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			ListRow object = getItem(position);
			// Returns 0 for headers and 1 for entries; both values must stay below the count of 2
			// from getViewTypeCount.
			return object.getJournal() != null ? 0 : 1;
		}
	}	
	
	private void queryFoods() {
		// Filled on the background thread and read in onPostExecute, which AsyncTask runs only
		// after doInBackground has returned.
		final List<MCCJournal> journals = new ArrayList<MCCJournal>();
		AsyncTask<Void, Integer, Integer> task = new AsyncTask<Void, Integer, Integer>() {
			@Override
			protected Integer doInBackground(final Void... arg0) {
				MCCUser user = MCCApplicationControlCenter.getMCCUser();
				Calendar todayCal = DateUtil.getToday();
				Calendar startCal = DateUtil.getToday();
				// Goes back seven calendar days from today, whatever the length of those days.
				startCal.add(Calendar.DATE, -7);
				journals.addAll(MCCDBJournalRequest.getJournalsForDateRange(dbAdapter.getDBAdapter(), user, startCal.getTime(), todayCal.getTime(), false));
				
				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
				RecentFoodAdapter adapter = new RecentFoodAdapter(
						MCCRecentFoodActivity.this.getBaseContext());

				for(MCCJournal journal : journals) {
					
					// Groups this journal's entries by meal type, keeping each meal's entries in
					// their original order.
					HashMap<MCCMealType, ArrayList<MCCJournalEntry>> meals = new HashMap<MCCMealType, ArrayList<MCCJournalEntry>>();
					for (MCCJournalEntry entry : journal.getJournalEntries()) {
						ArrayList<MCCJournalEntry> journalList = meals.get(entry.getMealType());
						if (journalList == null){
							meals.put(entry.getMealType(),
										new ArrayList<MCCJournalEntry>());
							journalList = meals.get(entry.getMealType());
						}
						journalList.add(entry);
					}
					Object[] keys = meals.keySet().toArray();
					// Arrays.sort needs the meal types to be mutually Comparable, or it throws
					// ClassCastException.
					Arrays.sort(keys);
					for(int i = 0; i < keys.length; i++) {
						// Reads the sorted keys from the end, so meal types appear in descending
						// order; with keys [a, b, c], i = 0 picks c and i = 2 picks a.
						MCCMealType mtype = (MCCMealType)keys[(keys.length-1)-i];
						ListRow mrow = new ListRow(journal, mtype);
						adapter.add(mrow); // Add the meal type row

						for (MCCJournalEntry entry : meals.get(mtype)) {
							// A null journal makes this an entry row, which gets one entry, while
							// the header row collects every entry of its meal.
							ListRow erow = new ListRow(null, mtype);
							adapter.add(erow); // Add journal entries
							
							mrow.addJournalEntry(entry);
							erow.addJournalEntry(entry);
						}						
					}
				}
				// The empty view shows when no journal in the range has any entries, so the
				// adapter has no rows.
				myList.setEmptyView(findViewById(R.id.mccListEmptyView));
				myList.setAdapter(adapter);
			}
		};
		task.execute();
	}
	
	/**
	 * One list row: a meal header when a journal is set, holding all entries of that meal,
	 * otherwise a single entry.
	 */
	private class ListRow {
		private ArrayList<MCCJournalEntry> m_journalEntries = new ArrayList<MCCJournalEntry>();
		private MCCMealType m_mealType;
		private MCCJournal m_journal;

		public ListRow(MCCJournal journal, MCCMealType mealType) {
			this.m_mealType = mealType;
			this.m_journal = journal;
		}

		public List<MCCJournalEntry> getJournalEntries() {
			return m_journalEntries;
		}

		public void addJournalEntry(MCCJournalEntry entry) {
			m_journalEntries.add(entry);
		}
		
		public MCCJournal getJournal() {
			return this.m_journal;
		}
		
		public MCCMealType getMealType() {
			return this.m_mealType;
		}
		
		public boolean isMeal() {
			return this.m_journal != null;
		}
	}
}
