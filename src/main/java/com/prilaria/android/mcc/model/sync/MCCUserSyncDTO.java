package com.prilaria.android.mcc.model.sync;

import android.util.Log;

import com.prilaria.android.mcc.model.MCCMealType;
import com.prilaria.android.mcc.model.MCCUser;
import com.prilaria.android.mcc.model.MCCUserWeightHistory;
import com.prilaria.android.mcc.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MCCUserSyncDTO extends MCCSyncDTO {
	// variables on the sync object that must be set
	private List<MCCMealType> m_mealTypes = new ArrayList<MCCMealType>();
	private List<MCCUserWeightHistory> m_userWeightArray = new ArrayList<MCCUserWeightHistory>();

	public MCCUserSyncDTO() {
	}

	// set up when we get the syncObject returned from the server.
	public MCCUserSyncDTO(JSONObject json, MCCUser user) {
		super(json, user);

		try {
			// set up user object with the data from the json
			if (json.optInt("CalorieTarget") != 0)
				user.setCalorieTarget(json.getInt("CalorieTarget"));
			
			if (json.optInt("HeightFt") != 0) {
				// Height is kept in inches: 5 ft 7 in gives 5*12+7 = 67.
				int heightInInches = json.getInt("HeightFt") * 12;
				heightInInches += json.optInt("HeightIn");
				user.setHeight(heightInInches);
			}
			
			if (json.optDouble("ActivityLevel", 0) != 0) {
				user.setActivityLevel(MCCUser.getActivityLevelTypeFromFactor((float) json.getDouble("ActivityLevel")));
			}
			
			if (json.optDouble("StartingWeight", 0) != 0) {
				user.setStartingWeight((float) json.getDouble("StartingWeight"));
			}
			
			if (json.optDouble("TargetWeight", 0) != 0) {
				user.setGoalWeight((float) json.getDouble("TargetWeight"));
			}
			
			// The server may send a JSON null, which getString returns as the text "null", or an
			// empty string, so those are skipped too.
			if (json.getString("Gender") != null && !json.getString("Gender").equals("null") && json.getString("Gender").length() > 0) {
				// Only the first character of gender is kept.
				user.setGender(json.getString("Gender").charAt(0));
			}
			
			if (json.getString("BirthDate") != null && !json.getString("BirthDate").equals("null")) {
				user.setBirthdate(JSONUtil
						.getDateFromJSONString(json.getString("BirthDate")));
			}

			// set up meal types
			JSONArray mealTypesArray = json.getJSONArray("MealTypeIDs");
			for (int i = 0; i < mealTypesArray.length(); i++) {
				MCCMealType mealType = new MCCMealType();
				mealType.setsMealTypeId(mealTypesArray.getInt(i));
				m_mealTypes.add(mealType);
			}

			// set up user weight history
			JSONArray userWeightHistoryArray = json
					.getJSONArray("WeightHistory");
			for (int i = 0; i < userWeightHistoryArray.length(); i++) {
				JSONObject jsonObject = userWeightHistoryArray.getJSONObject(i);
				MCCUserWeightHistory item = new MCCUserWeightHistory(
						jsonObject);
				m_userWeightArray.add(item);
			}
		} catch (JSONException je) {
			Log.e("JSON Error", je.getMessage(), je);
		}
		Log.d("debug", "loaded syncDTo");
	}

	public String getSyncRequestMethod() {
		return "/v2/SyncUserSettings";
	}

	public JSONObject getJSONForSync() {

		JSONObject syncObject = super.getJSONForSync();

		// set up the user settings object in the sync object

		JSONObject userSettings = new JSONObject();
		try {

			// only send the user settings when the user was added or updated...

			// special handling for gender, as it may not be set up and will be a null
			// character.

			if (m_user.getSyncStatusId() == MCCSyncDTO.ActionAdd
					|| m_user.getSyncStatusId() == MCCSyncDTO.ActionUpdate) {
				if (m_user.getCalorieTarget() != 0)
					userSettings.put("CalorieTarget", m_user.getCalorieTarget());
				if (m_user.getHeight() != 0) {
					// Inches are split back into feet and inches: 67 gives 5 ft 7 in.
					userSettings.put("HeightFt", m_user.getHeight() / 12);
					userSettings.put("HeightIn", m_user.getHeight() % 12);
				}
				if (m_user.getActivityLevel() != 0) {
					float activityFactor = MCCUser
							.getActivityLevelFactorFromLevel(m_user
									.getActivityLevelEnum());
					userSettings.put("ActivityLevel", "" + activityFactor);
				}
				if (m_user.getGoalWeight() != 0)
					userSettings.put("TargetWeight", ""
							+ m_user.getGoalWeight());
				if (m_user.getStartingWeight() != 0)
					userSettings.put("StartingWeight", ""
							+ m_user.getStartingWeight());
				// A null character or 'X' means gender was never chosen, so it is left out.
				if (m_user.getGender() != '\0' && m_user.getGender() != 'X')
					userSettings.put("Gender", "" + m_user.getGender());
				if (m_user.getBirthdate() != null
						&& JSONUtil.getJSONStringForDate(m_user
								.getBirthdate()) != null)
					userSettings
							.put("BirthDate", JSONUtil
									.getJSONStringForDate(m_user.getBirthdate()));
			}
			// add the weight history

			if (!m_userWeightArray.isEmpty()) {
				JSONArray userWeightArray = new JSONArray();

				for (MCCUserWeightHistory userWeightHistory : m_userWeightArray) {
					userWeightArray.put(userWeightHistory.getJSONObject());
				}
				userSettings.put("WeightHistory", userWeightArray);
			}

			if (!m_mealTypes.isEmpty()) {
				// set up the mealTypes array in JSON

				JSONArray mealTypesArray = new JSONArray();

				for (MCCMealType mealType : m_mealTypes) {
					mealTypesArray.put(mealType.getsMealTypeId());
				}
				userSettings.put("MealTypeIDs", mealTypesArray);
			}
			// add the userSettings dictionary to the sync object
			syncObject.put("UserSettings", userSettings);

			// sync object also has the last sync date
			syncObject.put("LastSyncDate", JSONUtil
					.getJSONStringForDate(m_user.getLastSyncDate()));

		} catch (JSONException je) {
			Log.e("JSON Error", je.getMessage(), je);
			return syncObject;
		}

		return syncObject;
	}

	public List<MCCMealType> getMealTypes() {
		return m_mealTypes;
	}

	public List<MCCUserWeightHistory> getUserWeightArray() {
		return m_userWeightArray;
	}

}
