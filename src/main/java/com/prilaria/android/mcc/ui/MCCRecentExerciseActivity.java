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
import com.prilaria.android.mcc.model.MCCExerciseJournalEntry;
import com.prilaria.android.mcc.model.MCCJournal;
import com.prilaria.android.mcc.model.MCCUser;
import com.prilaria.android.mcc.sync.MCCDBJournalSyncWrapper;
import com.prilaria.android.mcc.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Lists the exercise journal entries from the last seven days, grouped under a header row per
 * journal. A header copies the whole day into the target journal, and an entry row opens the
 * details screen for that exercise.
 */
public class MCCRecentExerciseActivity extends MCCBaseActivity {
	/*
	 * Logging tag
	 */
	private final static String TAG = "EDH::BaseApplication::MCC::RecentExerciseActivity";
	/**
	 * Request code for returning from MCCExerciseDetails
	 */
	private static final int PICK_DETAILS = 1;

	/**
	 * Class for maintaining data on the adapter.
	 */
	private class ListRow {
		/**
		 * A header row holds all of its day's entries; an entry row holds exactly one, read at
		 * index 0.
		 */
		private ArrayList<MCCExerciseJournalEntry> m_journalEntries;
		private MCCJournal m_journal;

		/**
		 * Constructor for this class.
		 * 
		 * @param inJournal
		 *            The date of this list row. If null, this is the exercise
		 *            entry itself.
		 */
		public ListRow(MCCJournal inJournal) {
			m_journalEntries = new ArrayList<MCCExerciseJournalEntry>();
			this.m_journal = inJournal;
		}

		/**
		 * @return the journalEntries
		 */
		public List<MCCExerciseJournalEntry> getJournalEntries() {
			return m_journalEntries;
		}

		/**
		 * Adds this exercise journal entry
		 * 
		 * @param inEntry
		 *            The entry to add.
		 */
		public void addJournalEntry(MCCExerciseJournalEntry inEntry) {
			m_journalEntries.add(inEntry);
		}

		/**
		 * @return the journal
		 */
		public MCCJournal getJournal() {
			return m_journal;
		}

		/**
		 * @return whether this row is a date header row
		 */
		public boolean isDay() {
			return (this.m_journal != null);
		}
	}

	/**
	 * ArrayAdapter for the list
	 */
	private class RecentExerciseAdapter extends ArrayAdapter<ListRow> {

		public RecentExerciseAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ListRow object = this.getItem(position);
			// Header rows are the ones with a journal. The same test is used in getItemViewType,
			// so a recycled convertView always matches the row kind.
			boolean isDay = object.getJournal() != null;
			/*
			 * Only two types of views are needed, so the isDay flag
			 * decides which view we should build.
			 */

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (isDay) {
					view = inflater.inflate(
							R.layout.separated_list_header_ex, null);
				} else {
					view = inflater.inflate(R.layout.mcc_journal_item, null);
				}
			} else {
				view = convertView;
			}
			if (isDay) {
				TextView title = (TextView) view
						.findViewById(R.id.list_header_title);
				// Prefixes "Today " only for the current date, for example "Today " followed by
				// the formatted short date.
				String headerText = "";
				if (DateUtil.isToday(object.getJournal().getJournalDate())) {
					headerText = "Today ";
				}
				headerText = headerText
						+ DateUtil.getShortDateLongFormatter().format(
								object.getJournal().getJournalDate());
				title.setText(headerText);
				Button button = (Button) view
						.findViewById(R.id.mccSelectHeaderButton);
				// The row is carried on the button's tag because the button may be reused for a
				// different row.
				button.setTag(object);
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ListRow object = (ListRow) v.getTag();
						Log.d(TAG,
								"Load the whole day into the journal! meal="
										+ object.getJournal().getJournalDate());
						List<MCCExerciseJournalEntry> journalEntries = object
								.getJournalEntries();
						for (MCCExerciseJournalEntry entry : journalEntries) {
							// Each copied entry is re-pointed at the target journal before it is
							// added, so the day is added to myJournal, not back to its source.
							entry.setJournalId(myJournal.getmJournalId());
							MCCDBJournalSyncWrapper.addExerciseJournalEntry(
									entry, myJournal);
						}
						setResult(RESULT_OK);
						finish();
					}
				});
				// Right now, there is no text in the select button.
				button.setText("");
			} else {
				// This is a single exercise entry.
				MCCExerciseJournalEntry journalEntry = object
						.getJournalEntries().get(0);
				TextView title = (TextView) view.findViewById(android.R.id.title);
				title.setText(journalEntry.getExercise().getExerciseName());
				TextView unit = (TextView) view.findViewById(R.id.mcc_unit_amount);
				unit.setText(durationToString(journalEntry.getDuration()));
				TextView unitType = (TextView) view.findViewById(R.id.mcc_unit_type);
				unitType.setText("");
				TextView total = (TextView) view.findViewById(R.id.mcc_total);
				// Calories burned are shown as a negative number. The duration is treated as
				// minutes and divided by 60 to pass hours, so 30 minutes becomes 0.5 hours.
				int calories = -Math.round(journalEntry.getExercise()
						.getCaloriesBurned(journalEntry.getCurrentWeight(),
								journalEntry.getDuration() / 60.0F));
				total.setText(Integer.toString(calories));
			}
			return view;
		}

		/**
		 * @see android.widget.ArrayAdapter#getViewTypeCount()
		 */
		@Override
		public int getViewTypeCount() {
			// Two view types, header 0 and entry 1, let the ListView recycle each layout only for
			// its own kind.
			return 2;
		}

		/**
		 * @see android.widget.ArrayAdapter#getItemViewType(int)
		 */
		@Override
		public int getItemViewType(int position) {
			ListRow object = this.getItem(position);
			return (object.getJournal() != null) ? 0 : 1;
		}
	}

	/**
	 * The View that is used to display our stuff.
	 */
	private ListView myList;
	/**
	 * Journal to which we're adding.
	 */
	private MCCJournal myJournal = null;

	/**
	 * Called when the activity is created.
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "::onCreate()");
		super.onCreate(savedInstanceState, R.layout.mcc_recentexercises);
		initFormControls();
	}

	/**
	 * Called when entering this screen.
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		// Both a missing extras bundle and an unknown journal id end the screen, since there is no
		// journal to add to.
		if (null == extras) {
			finish();
		} else {
			int journalId = extras.getInt("mJournalId");
			myJournal = MCCDBJournalRequest.getJournalById(
					this.getDBAdapter(), journalId);
			if (null == myJournal) {
				finish();
			} else {
				// The query runs on each resume, so the list is rebuilt when returning to the
				// screen.
				this.queryExercises();
			}
		}
	}

	/**
	 * Called when exiting this screen.
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Handle return from ExerciseDetails.
	 * 
	 * @see android.app.Activity#onActivityResult()
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (PICK_DETAILS == requestCode) {
			// A successful details screen ends this one too, passing RESULT_OK back to the caller.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	@Override
	public boolean showAds() {
		return true;
	}

	/**
	 * Finds the list view and opens the exercise details when an entry row
	 * is tapped.
	 */
	private void initFormControls() {
		this.myList = (ListView) findViewById(android.R.id.list);
		this.myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				ListRow row = (ListRow) MCCRecentExerciseActivity.this.myList
						.getAdapter().getItem(position);
				if (!row.isDay()) {
					Log.d(TAG, "Load the one journal entry into the journal!");
					MCCExerciseJournalEntry journalEntry = row
							.getJournalEntries().get(0);
					Intent intent = getIntent();
					Bundle extras = intent.getExtras();
					// The incoming extras, including mJournalId, are passed on with the exercise
					// id and duration added.
					extras.putInt("mExerciseId", journalEntry
							.getExercise().getmExerciseId());
					extras.putInt(
							"DurationMins",
							journalEntry.getDuration());
					Log.d(TAG,
							"Set Duration = " + journalEntry.getDuration());
					intent = new Intent(
							MCCRecentExerciseActivity.this,
							MCCExerciseDetails.class);
					intent.putExtras(extras);
					startActivityForResult(intent, PICK_DETAILS);
				}
			}
		});
	}

	/**
	 * Asynchronously query all of this user's journal history.
	 */
	private void queryExercises() {
		/*
		 * List of this users journals.
		 */
		final List<MCCJournal> journals = new ArrayList<MCCJournal>();
		AsyncTask<Void, Integer, Integer> task = new AsyncTask<Void, Integer, Integer>() {
			protected Integer doInBackground(Void... v) {
				MCCUser user = MCCApplicationControlCenter.getMCCUser();
				Calendar today = DateUtil.getToday();
				Calendar past = DateUtil.getToday();
				// Steps back seven calendar days from today's date, a seven-day range ending today.
				past.add(Calendar.DATE, -7);
				journals.addAll(MCCDBJournalRequest.getJournalsForDateRange(
						dbAdapter.getDBAdapter(), user, past.getTime(), today
								.getTime(), false));
				return 0;
			}

			// Runs on the UI thread once the query finishes, so the adapter and list are built
			// here, not in doInBackground.
			protected void onPostExecute(Integer result) {
				RecentExerciseAdapter adapter = new RecentExerciseAdapter(
						MCCRecentExerciseActivity.this.getBaseContext());
				for (MCCJournal journal : journals) {
					// Journals with no exercise entries get no header, so empty days never appear.
					if (journal.getExerciseJournalEntries().size() > 0) {
						ListRow row = new ListRow(journal);
						adapter.add(row);
						for (MCCExerciseJournalEntry entry : journal
								.getExerciseJournalEntries()) {
							ListRow entryRow = new ListRow(null);
							adapter.add(entryRow);
							// Each entry goes into both the day header, for whole-day copying, and
							// its own single-entry row.
							row.addJournalEntry(entry);
							entryRow.addJournalEntry(entry);
						}
					}
				}

				MCCRecentExerciseActivity.this.myList
						.setEmptyView(findViewById(R.id.mccListEmptyView));
				MCCRecentExerciseActivity.this.myList.setAdapter(adapter);
			}
		};
		task.execute();
	}
}
