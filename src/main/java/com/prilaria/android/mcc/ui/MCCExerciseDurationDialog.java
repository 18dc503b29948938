/*
 * A dialog for choosing an exercise duration, with an hours spinner (0 to 23) and a minutes
 * spinner (0 to 59), both fed by an in-memory cursor rather than a database. When the dialog is
 * built, the starting duration in minutes is split across the two spinners. On Save the two
 * selections are combined back into minutes and handed to the listener before the dialog closes,
 * while Cancel only closes it.
 */
package com.prilaria.android.mcc.ui;

import android.app.Dialog;
import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import com.prilaria.android.mcc.R;

public class MCCExerciseDurationDialog extends Dialog implements
		View.OnClickListener {
	private static final String TAG = "EDH::BaseApplication::MCC::ExerciseDurationDialog";

	private Button mcc_saveButton;
	private Button mcc_cancelButton;
	private Spinner mcc_hours;
	private Spinner mcc_minutes;

	private static final String HOUR = "Hour";
	private static final String MINUTE = "Minute";

	private OnExerciseDurationSetListener myCallBack;
	private int myExerciseDuration;

	/**
	 * Field initializers run after super(context) and before the constructor body, so these
	 * cursors exist by the time init calls loadSpinners.
	 */
	private Cursor myHoursCursor = new DurationCursor(24, HOUR);
	private Cursor myMinutesCursor = new DurationCursor(60, MINUTE);

	public MCCExerciseDurationDialog(Context context, int exerciseDuration) {
		super(context);

		init(exerciseDuration);
	}

	public MCCExerciseDurationDialog(Context context,
			OnExerciseDurationSetListener callBack, int exerciseDuration) {
		super(context);
		myCallBack = callBack;
		init(exerciseDuration);
	}

	/**
	 * Save falls through into the Cancel case, so both dismiss. With no listener, as after the
	 * two-argument constructor, Save reads nothing and only closes.
	 */
	public void onClick(View v) {
		Log.d(TAG, "::onClick");
		switch (v.getId()) {
		case R.id.mcc_saveButton:
			if (myCallBack != null) {
				updateExerciseDurationFromSliders();
				myCallBack.onExerciseDurationSet(MCCExerciseDurationDialog.this, myExerciseDuration);
			}
			// falls through to dismiss
		case R.id.mcc_cancelButton:
			dismiss();
			break;
		}
	}

	private void init(int exerciseDuration) {
		setContentView(R.layout.mcc_exercise_duration);

		myExerciseDuration = exerciseDuration;
		
		mcc_saveButton = (Button) findViewById(R.id.mcc_saveButton);
		mcc_saveButton.setOnClickListener(this);

		mcc_cancelButton = (Button) findViewById(R.id.mcc_cancelButton);
		mcc_cancelButton.setOnClickListener(this);

		loadSpinners();

	}

	/**
	 * A one-column cursor whose row at position n reports n from every numeric getter, so the
	 * selected position is the value itself. getString gives labels such as 1 Hour or 5 Minutes,
	 * dropping the plural s only for 1.
	 */
	private class DurationCursor extends AbstractCursor {

		/**
		 * Named _id because CursorAdapter requires a column of that name.
		 */
		public static final String COLUMN_NAME = "_id";

		private String[] columnNames = { COLUMN_NAME };
		private int cursorIndex = 0;
		private int mMaxValue = 0;
		private String mDurationType = "";

		DurationCursor(int max, String durationType) {
			mDurationType = durationType;
			mMaxValue = max;
		}

		@Override
		public String[] getColumnNames() {
			return columnNames;
		}

		@Override
		public int getCount() {
			return mMaxValue;
		}

		@Override
		public double getDouble(int column) {
			return cursorIndex;
		}

		@Override
		public float getFloat(int column) {
			return cursorIndex;
		}

		@Override
		public int getInt(int column) {
			return cursorIndex;
		}

		@Override
		public long getLong(int column) {
			return cursorIndex;
		}

		@Override
		public short getShort(int column) {
			return (short) cursorIndex;
		}

		@Override
		public String getString(int column) {
			return Integer.toString(cursorIndex) + " " + mDurationType
					+ (cursorIndex == 1 ? "" : "s");
		}

		@Override
		public boolean isNull(int column) {
			// Only column 0 exists, and it always has a value.
			return column == 0 ? false : true;
		}

		@Override
		public boolean onMove(int oldPosition, int newPosition) {
			// AbstractCursor tracks the position itself; recording it here is what makes the
			// getters return the new row's number.
			cursorIndex = newPosition;
			return true;
		}
	}

	private void loadSpinners() {

		Log.d(TAG, "::loadSpinners()");

		// The stored minutes are split between the two spinners: 135 selects position 2 on hours
		// and 15 on minutes.
		int durationHours = myExerciseDuration / 60; // integer math... no
														// rounding
		int durationMins = myExerciseDuration % 60;

		mcc_hours = (Spinner) findViewById(R.id.mcc_hours);
		String[] from = { DurationCursor.COLUMN_NAME };
		int[] to = { android.R.id.text1 };

		SimpleCursorAdapter hours = new SimpleCursorAdapter(getContext(),
				android.R.layout.simple_spinner_item, myHoursCursor, from, to);
		hours.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mcc_hours.setAdapter(hours);
		mcc_hours.setPrompt("Hours");
		mcc_hours.setSelection(durationHours);

		mcc_minutes = (Spinner) findViewById(R.id.mcc_minutes);
		SimpleCursorAdapter mins = new SimpleCursorAdapter(getContext(),
				android.R.layout.simple_spinner_item, myMinutesCursor, from, to);
		mins.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mcc_minutes.setAdapter(mins);
		mcc_minutes.setPrompt("Minutes");
		mcc_minutes.setSelection(durationMins);

	}

	private void updateExerciseDurationFromSliders() {

		// SimpleCursorAdapter returns its cursor moved to the selected row, so getInt(0) yields
		// that row's number; 2 hours and 15 minutes give 2 * 60 + 15 = 135.
		Cursor c = (Cursor) mcc_hours.getSelectedItem();
		int hours = c.getInt(0);

		c = (Cursor) mcc_minutes.getSelectedItem();
		int minutes = c.getInt(0);

		myExerciseDuration = (hours * 60) + minutes;

		Log.d(TAG, "::updateExerciseDurationFromSliders() -- value = "
				+ myExerciseDuration);
	}

	public interface OnExerciseDurationSetListener {
		void onExerciseDurationSet(MCCExerciseDurationDialog view,
				int minutes);
	}

}
