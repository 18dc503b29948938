package com.prilaria.android.mcc.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.mcc.R;
import com.prilaria.android.mcc.database.MCCDBMealTypesRequest;
import com.prilaria.android.mcc.database.dbAdapter;
import com.prilaria.android.mcc.model.MCCMealType;
import com.prilaria.android.mcc.model.MCCUser;
import com.prilaria.android.mcc.util.DateUtil;

import java.util.Calendar;
import java.util.List;

/**
 * Builder for a single-choice list of the current user's meal types; OK reports the last selection
 * to the listener and Cancel reports a cancel.
 */
public class MCCMealTimeDialog extends AlertDialog.Builder implements
		DialogInterface.OnClickListener {
	/**
	 * Callback interface for an activity to use to set a time
	 */
	public interface OnMealTimeSetListener {
		/**
		 * @param meal_time_picker
		 *            The AlertDialog associated with this listener.
		 * @param meal_type
		 *            The MealType that was set
		 */
		void onMealTimeSet(MCCMealTimeDialog meal_time_picker,
				MCCMealType meal_type);

		void onMealTimeCanceled(MCCMealTimeDialog meal_time_picker);
	}

	/* Meal Type ID's */
	/**
	 * Breakfast eaten between 5am in the morning and lunchtime.
	 */
	public static final int MEAL_BREAKFAST = 1;
	/**
	 * Snack eaten between 5am and 7am in the morning.
	 */
	public static final int MEAL_EARLY_MORNING_SNACK = 2;
	/**
	 * Lunch eaten between 11am and late afternoon.
	 */
	public static final int MEAL_LUNCH = 3;
	/**
	 * Snack eaten between 11am and noon.
	 */
	public static final int MEAL_MIDMORNING_SNACK = 4;
	/**
	 * Snack, which could be eaten anytime and can overlap any other snack.
	 */
	public static final int MEAL_SNACK = 5;
	/**
	 * Dinner eaten after 5pm and before 11pm.
	 */
	public static final int MEAL_DINNER = 6;
	/**
	 * (GT Meal Type) Meal eaten after breakfast, but before lunchtime.
	 */
	public static final int MEAL_SECOND_BREAKFAST = 7;
	/**
	 * (GT Meal Type) Meal eaten after lunch but before 5:00pm in the afternoon.
	 */
	public static final int MEAL_LATE_LUNCH = 8;
	/**
	 * (GT Meal Type) Meal eaten after dinner but before midnight
	 */
	public static final int MEAL_LATE_DINNER = 9;
	/**
	 * (GT Meal Type) Meal eaten between 11pm and 2am
	 */
	public static final int MEAL_MIDNIGHT_SNACK = 10;

	/**
	 * Log Tag
	 */
	private static final String TAG = "EDH::BaseApplication::MCC::MealTimeDialog";

	/**
	 * The callback used to indicate the user is done filling in the meal time.
	 */
	private OnMealTimeSetListener myCallback;
	/**
	 * The current value.
	 */
	private MCCMealType myCurrentSelection;
	/**
	 * Meal Types available to this user
	 */
	private List<MCCMealType> myMealTypes;

	/**
	 * @param context
	 *            Parent.
	 * @param callBack
	 *            How parent is notified.
	 * @param inSelection
	 *            The initial selection.
	 */
	public MCCMealTimeDialog(Context context,
			OnMealTimeSetListener callBack, MCCMealType inSelection) {
		super(context);
		this.myCallback = callBack;
		if (null == inSelection) {
			// A null initial selection falls back to the meal type picked for the current time of
			// day.
			this.myCurrentSelection = MCCMealTimeDialog.getMealTypeFromTime(null);
		} else {
			this.myCurrentSelection = inSelection;
		}
		init(context);
	}

	/**
	 * @param context
	 *            Parent.
	 * @param callBack
	 *            How parent is notified.
	 * @param date
	 *            Time of day used to pick the initial meal type.
	 */
	public MCCMealTimeDialog(Context context,
			OnMealTimeSetListener callBack, Calendar date) {
		super(context);
		this.myCallback = callBack;
		// A null date is allowed; getMealTypeFromTime then uses today's date.
		this.myCurrentSelection = MCCMealTimeDialog.getMealTypeFromTime(date);
		init(context);
	}

	/**
	 * Handle a selection in the meal type list.
	 * 
	 * @param dialog
	 *            Dialog changing.
	 * @param whichButton
	 *            Index of the selected item.
	 */
	public void onClick(DialogInterface dialog, int whichButton) {
		Log.d(TAG,
				"::onClick() -- whichButton = "
						+ Integer.toString(whichButton));
		// Only non-negative indexes are list positions, so button codes never change the
		// selection.
		if (whichButton >= 0) {
			// The index maps straight into myMealTypes because the adapter rows were added in the
			// same order, including any appended entry.
			this.myCurrentSelection = this.myMealTypes.get(whichButton);
		}
	}

	/**
	 * Sets up required properties for the dialog box.
	 * 
	 * @param context
	 *            Parent
	 */
	private void init(Context context) {

		MCCUser user = (MCCUser) BaseApplication.getInstance()
				.getApplicationControlCenter().getUser();
		// The list is reloaded for each dialog, so appending to it below affects only this dialog.
		this.myMealTypes = MCCDBMealTypesRequest.getMealTypesForUser(
				dbAdapter.getDBAdapter(), user);
		int currentsel = -1;
		int i = 0;
		ArrayAdapter<String> list = new ArrayAdapter<String>(context,
				android.R.layout.select_dialog_singlechoice);
		for (MCCMealType type : this.myMealTypes) {
			list.add(type.getMealTypeName());
			// Only the first match is kept if the same meal type id appears more than once.
			if (-1 == currentsel) {
				if (type.getmMealTypeId() == this.myCurrentSelection.getmMealTypeId()) {
					currentsel = i;
				}
			}
			i++;
		}

		// The current selection must appear in the list; otherwise no row would be checked and OK
		// would still return a type the user cannot see.
		if (-1 == currentsel) {
			// The user's list lacks the current meal type, so append it.
			list.add(this.myCurrentSelection.getMealTypeName());
			currentsel = i;
			// Appended to both the adapter and myMealTypes so that index i refers to the same type
			// in each.
			this.myMealTypes.add(this.myCurrentSelection);
		}

		setTitle(R.string.meal_time_title);
		setSingleChoiceItems(list, currentsel, this);

		setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.d(TAG, "::onClick(Positive)");
						if (null != myCallback) {
							// The selection reported is the last one tapped, or the initial one if
							// nothing was tapped.
							myCallback.onMealTimeSet(
									MCCMealTimeDialog.this, MCCMealTimeDialog.this.myCurrentSelection);
						}

					}
				});

		setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.d(TAG, "::onClick(Negative)");
						if (null != myCallback) {
							myCallback.onMealTimeCanceled(MCCMealTimeDialog.this);
						}
					}
				});
	}

	/**
	 * Based on the passed in time, select the best meal type to return.
	 * 
	 * @param inTime
	 *            Default time to check.
	 * @return Meal Time that best matches the current time of day.
	 */
	public static MCCMealType getMealTypeFromTime(Calendar inTime) {
		/*
		 * Possible meal types are: MEAL_BREAKFAST, MEAL_EARLY_MORNING_SNACK,
		 * MEAL_LUNCH, MEAL_MIDMORNING_SNACK, MEAL_SNACK, MEAL_DINNER,
		 * MEAL_SECOND_BREAKFAST, MEAL_LATE_LUNCH, MEAL_LATE_DINNER,
		 * MEAL_MIDNIGHT_SNACK
		 */
		MCCUser user = (MCCUser) BaseApplication.getInstance()
				.getApplicationControlCenter().getUser();
		List<MCCMealType> mealTypes = MCCDBMealTypesRequest
				.getMealTypesForUser(dbAdapter.getDBAdapter(), user);

		// Only HOUR_OF_DAY is read, so the date part of inTime has no effect.
		Calendar time = (null == inTime) ? DateUtil.getToday() : inTime;
		// Hours outside every range, namely 16, 2, 3 and 4, keep MEAL_SNACK, as does 23 to 1 when
		// the user lacks MEAL_MIDNIGHT_SNACK.
		int meal = MCCMealTimeDialog.MEAL_SNACK;
		int hourOfDay = time.get(Calendar.HOUR_OF_DAY);
		// Optional types are chosen only if the user's list has them. For example, 9:30 gives
		// MEAL_SECOND_BREAKFAST if the user has it, and MEAL_BREAKFAST otherwise.
		if ((hourOfDay >= 5) && (hourOfDay < 11)) {
			meal = MCCMealTimeDialog.MEAL_BREAKFAST;
			if ((hourOfDay >= 5) && (hourOfDay < 7)
					&& isUserMealType(mealTypes, MCCMealTimeDialog.MEAL_EARLY_MORNING_SNACK)) {
				meal = MCCMealTimeDialog.MEAL_EARLY_MORNING_SNACK;
			} else if ((hourOfDay >= 9)
					&& isUserMealType(mealTypes, MCCMealTimeDialog.MEAL_SECOND_BREAKFAST)) {
				meal = MCCMealTimeDialog.MEAL_SECOND_BREAKFAST;
			}
		} else if ((hourOfDay >= 11) && (hourOfDay < 16)) {
			meal = MCCMealTimeDialog.MEAL_LUNCH;
			// At 11:xx MEAL_MIDMORNING_SNACK takes priority over lunch. From 14:00 to 15:59
			// MEAL_LATE_LUNCH is used if available.
			if ((hourOfDay >= 11) && (hourOfDay < 12)
					&& isUserMealType(mealTypes, MCCMealTimeDialog.MEAL_MIDMORNING_SNACK)) {
				meal = MCCMealTimeDialog.MEAL_MIDMORNING_SNACK;
			} else if ((hourOfDay >= 14)
					&& isUserMealType(mealTypes, MCCMealTimeDialog.MEAL_LATE_LUNCH)) {
				meal = MCCMealTimeDialog.MEAL_LATE_LUNCH;
			}
		} else if ((hourOfDay >= 17) && (hourOfDay < 23)) {
			meal = MCCMealTimeDialog.MEAL_DINNER;
			// From 20:00 to 22:59 MEAL_LATE_DINNER replaces dinner if the user has it.
			if ((hourOfDay >= 20)
					&& isUserMealType(mealTypes, MCCMealTimeDialog.MEAL_LATE_DINNER)) {
				meal = MCCMealTimeDialog.MEAL_LATE_DINNER;
			}
		} else {
			if ((hourOfDay >= 23) || (hourOfDay < 2)) {
				if (isUserMealType(mealTypes, MCCMealTimeDialog.MEAL_MIDNIGHT_SNACK)) {
					meal = MCCMealTimeDialog.MEAL_MIDNIGHT_SNACK;
				}
			}
			// Otherwise, it's the ole MCCMealTimeDialog.MEAL_SNACK. Yum.
		}
		// The result is looked up by id from all meal types, so MEAL_BREAKFAST, MEAL_LUNCH,
		// MEAL_DINNER and MEAL_SNACK can be returned even when the user's list lacks them.
		return MCCDBMealTypesRequest.getMealTypeById(
				dbAdapter.getDBAdapter(), meal);
	}

	/**
	 * Convenience method for testing whether a user has a specific meal type.
	 * 
	 * @param mealTypes
	 *            The list of possible meal types to choose from.
	 * @param selection
	 *            The Id of the meal type to search for.
	 * @return Whether the current user has the meal type.
	 */
	private static boolean isUserMealType(List<MCCMealType> mealTypes,
			int selection) {
		// A linear scan on id; an empty list always gives false.
		for (MCCMealType meal : mealTypes) {
			if (meal.getmMealTypeId() == selection) {
				return true;
			}
		}
		return false;
	}
}
