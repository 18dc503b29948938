package com.prilaria.android.mcc.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.util.Log;

import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.mcc.MCCNotificationDispatch;
import com.prilaria.android.mcc.R;
import com.prilaria.android.mcc.database.MCCDBMealTypesRequest;
import com.prilaria.android.mcc.database.dbAdapter;
import com.prilaria.android.mcc.model.MCCMealType;
import com.prilaria.android.mcc.model.MCCUser;
import com.prilaria.android.mcc.sync.MCCDBUserSyncWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Multi-choice dialog of optional meal types. The checked rows start as the user's current types,
 * and OK saves the selection before calling back.
 */
public class MCCMealTimeConfigurationDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener,
		DialogInterface.OnMultiChoiceClickListener {
	
	private static final String TAG = "EDH::BaseApplication::MCC::MCCMealTimeConfigurationDialog";
	
	private List<MCCMealType> myMealTypes;
	
	private OnMealTimeSetListener myCallback;
	
	/**
	 * Keyed by meal type id and holding the current selection; it changes as items are checked or
	 * unchecked.
	 */
	private Map<Integer, MCCMealType> mSelectedMealTypesMap = null;
	private Map<Integer, MCCMealType> mAllMealTypesMap = null;
	/**
	 * Maps row position to meal type id, in the query's SortOrder order. Its key order gives the
	 * row order.
	 */
	private Map<Integer, Integer> mAllMealTypesSortedMap = null;
	private CharSequence[] mAllMealTypesItems = null;
	private boolean[] mAllMealTypesChecked = null;
	
	public MCCMealTimeConfigurationDialog(Context context, final OnMealTimeSetListener callback) {
		// Call base class - with same argument.
		super(context);
		
		// Set the callback for the entire class.
		myCallback = callback;
		init();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		Log.d(TAG, "::onClick() -- whichButton = " + Integer.toString(whichButton));
	}
	
	public interface OnMealTimeSetListener {
		public void onMealTimeSet(MCCMealTimeConfigurationDialog dialog, List<MCCMealType> types);
		
		public void onMealTimeCanceled(MCCMealTimeConfigurationDialog dialog);
	}
	
	private void loadAllMealTypes() {
		MCCUser user = (MCCUser) BaseApplication.getInstance().getApplicationControlCenter().getUser();
		
		myMealTypes = MCCDBMealTypesRequest.getMealTypesForUser(dbAdapter.getDBAdapter(), user);
		
		mSelectedMealTypesMap = new HashMap<Integer, MCCMealType>();
		
		for (MCCMealType value : myMealTypes) {
			mSelectedMealTypesMap.put(Integer.valueOf(value.getmMealTypeId()), value);
		}
		
		mAllMealTypesMap = new HashMap<Integer, MCCMealType>();
		mAllMealTypesSortedMap = new TreeMap<Integer, Integer>();
		
		Cursor mealTypeCursor = MCCDBMealTypesRequest.getOptionalMealTypes(dbAdapter.getDBAdapter());
		
		if (mealTypeCursor != null && mealTypeCursor.moveToFirst()) {
			do {
				MCCMealType mealType = new MCCMealType(mealTypeCursor, 0);
				
				mAllMealTypesMap.put(Integer.valueOf(mealType.getmMealTypeId()), mealType);
				// Keyed by the row's position: the query orders by SortOrder, and two types with
				// the same sort order both keep a row.
				mAllMealTypesSortedMap.put(Integer.valueOf(mAllMealTypesSortedMap.size()), Integer.valueOf(mealType.getmMealTypeId()));
				
				Log.d(TAG, "*** ADDING MEAL TYPE: " + Integer.toString(mealType.getmMealTypeId()) + "\t" + mealType.getMealTypeName());
				
			} while (mealTypeCursor.moveToNext());
			
			// Always close non-managed cursors.
			mealTypeCursor.close();
		}
		// Sized from all types; the sorted map holds one row for each.
		mAllMealTypesItems = new CharSequence[mAllMealTypesMap.size()];
		mAllMealTypesChecked = new boolean[mAllMealTypesMap.size()];
		
		// Loop over a sorted version of this! Iterator.next isn't guaranteed to be sorted.
		int i = 0;
		// Each row's index in this TreeMap iteration is the "which" index the click handler
		// receives.
		for (Integer keyId : mAllMealTypesSortedMap.keySet()) {
			int mealTypeId = (mAllMealTypesSortedMap.get(keyId)).intValue();
			String mealTypeName = (mAllMealTypesMap.get(Integer.valueOf(mealTypeId)).getMealTypeName());
			mAllMealTypesItems[i] = mealTypeName;
			
			if (isUserMealtype(mealTypeId)) {
				mAllMealTypesChecked[i] = true;
			} else {
				mAllMealTypesChecked[i] = false;
			}
			
			// still in the for loop.
			++i;
		}
	}
	
	private boolean isUserMealtype(int id) {
		return (null == mSelectedMealTypesMap) ? false : mSelectedMealTypesMap.containsKey(Integer.valueOf(id));
	}
	
	private void init() {
		loadAllMealTypes();
		setTitle(R.string.meal_time_title);
		setMultiChoiceItems(mAllMealTypesItems, mAllMealTypesChecked, this);
		// Make sure to wire up to negative and positive buttons.
		setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Always do this
				Log.d(TAG, "::onClick(Positive)");
				// Callback only if there is a listener.
				if (myCallback != null) {
					// Takes a snapshot of the selection at the moment OK is pressed.
					final List<MCCMealType> userMealTypes = new ArrayList<MCCMealType>(mSelectedMealTypesMap.values());
					
					// wait until the set meal types returns successfully
					MCCNotificationDispatch.getInstance().register(
							new MCCNotificationDispatch.MCCNotificationDispatchHandler() {
								
								@Override
								public void handleNotification(MCCNotificationDispatch.MCCNotificationType notificationType) {
									// The listener is called back only once the sync reports
									// success, and is unregistered after that.
									myCallback.onMealTimeSet(MCCMealTimeConfigurationDialog.this, userMealTypes);
									MCCNotificationDispatch.getInstance().unRegister(this,
											MCCNotificationDispatch.MCCNotificationType.MCCNotificationTypeUser);
								}
								
								@Override
								public void handleNotificationFailure(MCCNotificationDispatch.MCCNotificationType notificationType) {
									// in response to failure - just call cancel for now
									myCallback.onMealTimeCanceled(MCCMealTimeConfigurationDialog.this);
									MCCNotificationDispatch.getInstance().unRegister(this,
											MCCNotificationDispatch.MCCNotificationType.MCCNotificationTypeUser);
								}
							}, MCCNotificationDispatch.MCCNotificationType.MCCNotificationTypeUser);
					
					// The handler is registered first so the result of this call is not missed.
					MCCDBUserSyncWrapper.setMealTypes(userMealTypes, (MCCUser) BaseApplication.getInstance().getCurrentUser());
				}
				
			}
		});
		setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Always do this.
				Log.d(TAG, "::onClick(Negative)");
				
				if (myCallback != null) {
					myCallback.onMealTimeCanceled(MCCMealTimeConfigurationDialog.this);
				}
			}
		});
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		if (isChecked) {
			// Not selected, selecting... get the sorted key + update hashmap + items array.
			// .. Need to do sorted index here.
			int keyId = ((Integer) (mAllMealTypesSortedMap.keySet().toArray())[which]).intValue();
			int mealTypeId = mAllMealTypesSortedMap.get(Integer.valueOf(keyId)).intValue();
			MCCMealType mealType = (mAllMealTypesMap.get(Integer.valueOf(mealTypeId)));
			
			mSelectedMealTypesMap.put(Integer.valueOf(mealTypeId), mealType);
		} else {
			// Selected, unselecting... update hashmap and items array.
			// .. Need to do sorted index here.
			int keyId = ((Integer) (mAllMealTypesSortedMap.keySet().toArray())[which]).intValue();
			int mealTypeId = mAllMealTypesSortedMap.get(Integer.valueOf(keyId)).intValue();
			
			mSelectedMealTypesMap.remove(Integer.valueOf(mealTypeId));
		}
	}
}
