/*
 * Drives the food and exercise screens from end to end as a user would, starting from a registered
 * user and the journal, then checks the totals the journal shows. Each test opens a chain of
 * screens with next, acts on the innermost one, then hands results back down the chain so each
 * screen reports RESULT_OK and the journal resumes. The journal and menu fields carry screens
 * across helper calls, so openJournal must run first, and fromAddFoodMenu sets menu before any
 * chain that includes it is unwound. The ranking test skips the screens and queries the food
 * search directly, comparing the order of names.
 */
package com.prilaria.android.mcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.mcc.database.MCCDBFoodRequest;
import com.prilaria.android.mcc.database.MCCDBMealTypesRequest;
import com.prilaria.android.mcc.database.dbAdapter;
import com.prilaria.android.mcc.model.MCCFoodHistory;
import com.prilaria.android.mcc.model.MCCJournal;
import com.prilaria.android.mcc.model.MCCJournalEntry;
import com.prilaria.android.mcc.model.MCCUser;
import com.prilaria.android.mcc.sync.MCCDBJournalSyncWrapper;
import com.prilaria.android.mcc.ui.MCCAddExerciseActivity;
import com.prilaria.android.mcc.ui.MCCAddFoodActivity;
import com.prilaria.android.mcc.ui.MCCCustomFoodActivity;
import com.prilaria.android.mcc.ui.MCCCustomFoodDetailsActivity;
import com.prilaria.android.mcc.ui.MCCExerciseActivity;
import com.prilaria.android.mcc.ui.MCCExerciseDetails;
import com.prilaria.android.mcc.ui.MCCFoodsActivity;
import com.prilaria.android.mcc.ui.MCCFrequentFoodActivity;
import com.prilaria.android.mcc.ui.MCCRecentExerciseActivity;
import com.prilaria.android.mcc.ui.MCCRecentFoodActivity;
import com.prilaria.android.mcc.ui.MCCServingDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FoodExerciseTest extends AppTestBase {

	private Activity journal;
	/**
	 * The last Add Food or Add Exercise menu screen opened; tests pass it to backToJournal or
	 * returnResult in the order the screens were opened.
	 */
	private Activity menu;

	/**
	 * Waits until the journal's consumed figure reads consumed, so the checks that follow see
	 * loaded totals; waitUntil idles the main looper and fails after about five seconds.
	 */
	private void openJournal(String consumed) {
		journal = openJournal();
		waitUntil(() -> text(journal, R.id.mccConsumedValue).equals(consumed));
	}

	/** Journal > Add Food > More: the menu's row. */
	private <T extends Activity> T fromAddFoodMenu(Activity foods, int menuRow, Class<T> c) {
		click(foods, R.id.mccSelectDropDownButton);
		menu = next(foods, MCCAddFoodActivity.class);
		// As the tests use it, row 0 opens recent foods, 1 frequent foods and 2 custom foods.
		tapRow(menu, menuRow);
		return next(menu, c);
	}

	/** Done on the serving details, and each screen hands OK back down to the journal. */
	private void doneBackToJournal(Activity details, Activity... screens) {
		click(details, R.id.mccDoneButton);
		backToJournal(details, screens);
	}

	private void backToJournal(Activity finished, Activity... screens) {
		Activity child = finished;
		// Unwinds from the innermost screen, the last argument, toward the one the journal opened;
		// each screen must have finished with RESULT_OK, and its result is fed to the screen below
		// it.
		for (int i = screens.length - 1; i >= 0; i--) {
			assertEquals(Activity.RESULT_OK, returnResult(screens[i], child));
			child = screens[i];
		}
		// The outermost screen must be closing as well before the journal is resumed.
		assertTrue(child.isFinishing());
		back(journal);
	}

	/** Job 2: search, serving details, size and meal, Done; the entry is under its meal. */
	@Test
	public void addFoodBySearch() {
		registerUser();
		openJournal("0");
		click(journal, R.id.mccAddFoodButton);
		Activity foods = next(journal, MCCFoodsActivity.class);
		((EditText) foods.findViewById(android.R.id.edit)).setText("banana");
		waitUntil(() -> rowCount(foods) == 1);
		assertEquals("Banana", rowTitle(row(foods, 0)));
		assertEquals("105", ((TextView) row(foods, 0).findViewById(R.id.text3)).getText().toString());
		tapRow(foods, 0);
		MCCServingDetails details = next(foods, MCCServingDetails.class);
		assertEquals("Banana", text(details, R.id.mccDescription));
		assertEquals(View.GONE, details.findViewById(R.id.mccDeleteButton).getVisibility());
		setServings(details, 2);
		chooseMeal(details, "Dinner");
		assertEquals("2 medium", text(details, R.id.mccServingSizeButton));
		// Two servings of the 105-calorie banana: 2 × 105 = 210.
		assertEquals("210", text(details, R.id.mccCalories));
		doneBackToJournal(details, foods);
		waitUntil(() -> text(journal, R.id.mccConsumedValue).equals("210"));
		// The balance is the 1800 calorie target set by registerUser minus 210 consumed.
		assertEquals("1,590", text(journal, R.id.mccBalanceValue));
		assertEquals("Dinner: 210", rowTitle(row(journal, 0)));
		assertEquals("Banana", rowTitle(row(journal, 1)));
	}

	/** Job 3: copy yesterday's breakfast, re-add one of its foods, then a frequently added food. */
	@Test
	public void addFromRecentAndFrequent() {
		MCCUser user = registerUser();
		MCCJournal yesterday = MCCDBJournalSyncWrapper.getJournal(user, day(-1).getTime(), false);
		for (int food : new int[] { 22, 30 }) {	// two oatmeal 332, milk 122
			MCCJournalEntry entry = new MCCJournalEntry();
			entry.setFoodHistory(MCCDBFoodRequest.getFoodBymFoodHistoryId(dbAdapter.getDBAdapter(), food));
			entry.setMealType(MCCDBMealTypesRequest.getMealTypeById(dbAdapter.getDBAdapter(), 1));
			// Oatmeal gets two servings; calories are the per-serving value times servings, so the
			// 166-calorie oatmeal is stored as 332.
			entry.setServings(food == 22 ? 2 : 1);
			entry.setCalories(entry.getFoodHistory().getCalories() * entry.getServings());
			MCCDBJournalSyncWrapper.addJournalEntry(entry, yesterday);
		}
		openJournal("0");
		click(journal, R.id.mccAddFoodButton);
		Activity foods = next(journal, MCCFoodsActivity.class);
		Activity recent = fromAddFoodMenu(foods, 0, MCCRecentFoodActivity.class);
		// One Breakfast header plus its two foods.
		waitUntil(() -> rowCount(recent) == 3);
		assertEquals("Breakfast: 454", rowTitle(row(recent, 0)));
		View oatmeal = row(recent, findRow(recent, "Oatmeal, cooked"));
		assertEquals(" 166 calories", ((TextView) oatmeal.findViewById(R.id.mcc_calories_display)).getText().toString());
		assertEquals("332", ((TextView) oatmeal.findViewById(R.id.mcc_total)).getText().toString());	// the entry's two servings
		// The header button adds the whole meal, 332 + 122 = 454, with no serving details screen,
		// so recent is the innermost screen to unwind.
		row(recent, 0).findViewById(R.id.mccSelectHeaderButton).performClick();	// the whole meal
		backToJournal(recent, foods, menu);
		waitUntil(() -> text(journal, R.id.mccConsumedValue).equals("454"));

		click(journal, R.id.mccAddFoodButton);
		foods = next(journal, MCCFoodsActivity.class);
		Activity recent2 = fromAddFoodMenu(foods, 0, MCCRecentFoodActivity.class);
		// The breakfast copied to today adds three more rows.
		waitUntil(() -> rowCount(recent2) == 6);
		tapRow(recent2, findRow(recent2, "Milk, 2%"));
		MCCServingDetails details = next(recent2, MCCServingDetails.class);
		assertEquals("122", text(details, R.id.mccCalories));
		doneBackToJournal(details, foods, menu, recent2);
		// 454 + 122 for one more milk.
		waitUntil(() -> text(journal, R.id.mccConsumedValue).equals("576"));

		click(journal, R.id.mccAddFoodButton);
		foods = next(journal, MCCFoodsActivity.class);
		Activity frequent = fromAddFoodMenu(foods, 1, MCCFrequentFoodActivity.class);
		waitUntil(() -> rowCount(frequent) == 2);
		assertEquals("Milk, 2%", rowTitle(row(frequent, 0)));	// added three times
		tapRow(frequent, 0);
		details = next(frequent, MCCServingDetails.class);
		doneBackToJournal(details, foods, menu, frequent);
		// 576 + 122.
		waitUntil(() -> text(journal, R.id.mccConsumedValue).equals("698"));
	}

	/** Job 4: create a custom food (refusals first), log it, pick it from Custom Foods, delete it. */
	@Test
	public void customFoods() {
		MCCUser user = registerUser();
		openJournal("0");
		click(journal, R.id.mccAddFoodButton);
		Activity foods = next(journal, MCCFoodsActivity.class);
		click(foods, R.id.mccAddCustomFoodButton);
		Activity create = next(foods, MCCCustomFoodDetailsActivity.class);
		// Done with no name, then with no calories, keeps the screen open and shows a toast; the
		// details screen starts only after both are filled in.
		click(create, R.id.mccDoneButton);
		assertEquals("Please enter a food name", ShadowToast.getTextOfLatestToast());
		((EditText) create.findViewById(R.id.mcc_editFoodName)).setText("Grandma's apple pie");
		click(create, R.id.mccDoneButton);
		assertEquals("Please enter calories", ShadowToast.getTextOfLatestToast());
		((EditText) create.findViewById(R.id.mcc_editFoodCalories)).setText("320");
		((EditText) create.findViewById(R.id.mcc_editFoodTotalFat)).setText("14.6");
		setServings(create, 1);
		assertEquals("1 serving", text(create, R.id.mccServingSizeButton));
		click(create, R.id.mccDoneButton);
		MCCServingDetails details = next(create, MCCServingDetails.class);
		assertEquals("Grandma's apple pie", text(details, R.id.mccDescription));
		// 14.6 g of fat is shown rounded to 15.
		assertEquals("15", text(details, R.id.mccTotalFat));
		// create comes after foods because foods started it.
		doneBackToJournal(details, foods, create);
		waitUntil(() -> text(journal, R.id.mccConsumedValue).equals("320"));

		click(journal, R.id.mccAddFoodButton);
		foods = next(journal, MCCFoodsActivity.class);
		Activity custom = fromAddFoodMenu(foods, 2, MCCCustomFoodActivity.class);
		waitUntil(() -> rowCount(custom) == 1);
		tapRow(custom, 0);
		details = next(custom, MCCServingDetails.class);
		doneBackToJournal(details, foods, menu, custom);
		// The custom food logged twice: 320 + 320.
		waitUntil(() -> text(journal, R.id.mccConsumedValue).equals("640"));

		click(journal, R.id.mccAddFoodButton);
		foods = next(journal, MCCFoodsActivity.class);
		Activity custom2 = fromAddFoodMenu(foods, 2, MCCCustomFoodActivity.class);
		waitUntil(() -> rowCount(custom2) == 1);
		longPressDelete(custom2, 0);
		waitUntil(() -> rowCount(custom2) == 0);
		assertEquals(View.VISIBLE, custom2.findViewById(R.id.mccListEmptyView).getVisibility());
		// Checks the database as well, so the delete is more than a change to the list.
		assertEquals(0, MCCDBFoodRequest.getCustomFoodsForUser(dbAdapter.getDBAdapter(), user, 10).getCount());
	}

	/** Job 6: find an exercise A-Z and by category, set a duration, log it; add again from Recently Added; edit; delete. */
	@Test
	public void exercises() {
		MCCUser user = registerUser();
		openJournal("0");
		click(journal, R.id.mccAddExerciseButton);
		menu = next(journal, MCCAddExerciseActivity.class);
		tapRow(menu, 0);
		Activity search = next(menu, MCCExerciseActivity.class);
		waitUntil(() -> rowCount(search) == 16);	// 10 exercises under 6 letters
		assertEquals("A", rowTitle(row(search, 0)));
		((EditText) search.findViewById(android.R.id.edit)).setText("walk");
		waitUntil(() -> rowCount(search) == 3);
		assertEquals("W", rowTitle(row(search, 0)));
		((RadioButton) search.findViewById(R.id.mccCategoryButton)).setChecked(true);
		// Category mode regroups the same three rows under a Walking header.
		waitUntil(() -> rowCount(search) == 3 && "Walking".equals(rowTitle(row(search, 0))));
		tapRow(search, findRow(search, "Walking, 3.0 mph"));
		MCCExerciseDetails details = next(search, MCCExerciseDetails.class);
		assertEquals("Required", text(details, R.id.mccDurationButton));
		click(details, R.id.mccDoneButton);
		assertEquals("Please enter a duration", ShadowToast.getTextOfLatestToast());
		setDuration(details, 0, 30);
		assertEquals("30 Minutes", text(details, R.id.mccDurationButton));
		assertEquals("120", text(details, R.id.mccCaloriesText));	// 3.3 METS x 72.6 kg x 0.5 h
		// 160 lb is about 72.6 kg, the figure used above; 3.3 × 72.6 × 0.5 ≈ 119.8, shown as 120.
		assertEquals("160", text(details, R.id.mccBasedOnWeightValue));
		click(details, R.id.mccDoneButton);
		assertEquals(Activity.RESULT_OK, returnResult(search, details));
		assertEquals(Activity.RESULT_OK, returnResult(menu, search));
		assertTrue(menu.isFinishing());
		back(journal);
		waitUntil(() -> text(journal, R.id.mccBurnedValue).equals("-120"));
		// The 1800 target plus 120 burned.
		assertEquals("1,920", text(journal, R.id.mccBalanceValue));

		// registerUser returns the object it set on the control center, so the screens read this
		// weight.
		user.setCurrentWeight(200);	// calories burned follow the weight
		click(journal, R.id.mccAddExerciseButton);
		menu = next(journal, MCCAddExerciseActivity.class);
		tapRow(menu, 1);
		Activity recent = next(menu, MCCRecentExerciseActivity.class);
		waitUntil(() -> rowCount(recent) == 2);
		assertTrue(rowTitle(row(recent, 0)).startsWith("Today "));
		assertEquals("30 Minutes", ((TextView) row(recent, 1).findViewById(R.id.mcc_unit_amount)).getText().toString());
		tapRow(recent, 1);
		details = next(recent, MCCExerciseDetails.class);
		// At 200 lb, about 90.7 kg: 3.3 × 90.7 × 0.5 ≈ 149.7, shown as 150.
		assertEquals("150", text(details, R.id.mccCaloriesText));
		click(details, R.id.mccDoneButton);
		returnResult(recent, details);
		returnResult(menu, recent);
		back(journal);
		waitUntil(() -> text(journal, R.id.mccBurnedValue).equals("-300"));	// both at 200 lbs now

		tapRow(journal, 1);
		details = next(journal, MCCExerciseDetails.class);
		// One hour at 200 lb: 3.3 × 90.7 ≈ 299.
		setDuration(details, 1, 0);
		click(details, R.id.mccDoneButton);
		returnResult(journal, details);
		waitUntil(() -> text(journal, R.id.mccBurnedValue).equals("-449"));	// 1 h = 299, plus 150

		tapRow(journal, 1);
		details = next(journal, MCCExerciseDetails.class);
		click(details, R.id.mccDeleteButton);
		returnResult(journal, details);
		waitUntil(() -> rowCount(journal) == 2);

		// Signed out meanwhile: the details screen closes.
		int journalId = details.getIntent().getIntExtra("mJournalId", 0);
		// The deleted entry's journal id is read from its intent before sign-out; with no user,
		// the details screen finishes during setup.
		BaseApplication.getInstance().signoutCurrentUser();
		details = start(MCCExerciseDetails.class, new Intent().putExtra("mJournalId", journalId).putExtra("mExerciseId", 4));
		assertTrue(details.isFinishing());
	}

	/** Food search ranking: exact, then "term," prefixes, plurals, starts-with (own foods first); short terms start-with only. */
	@Test
	public void foodSearchRanking() {
		MCCUser user = registerUser();
		MCCFoodHistory pie = new MCCFoodHistory();
		pie.setFoodName("Apple pie");
		pie.setServingSize(1);
		pie.setServingUnit("slice");
		pie.setCalories(320);
		pie.setIsUserFood(true);
		pie.setIsActive(true);
		// A user's own food that starts with "Apple", to show that own foods rank ahead of other
		// starts-with matches.
		MCCDBJournalSyncWrapper.insertOrUpdateIfExistsFood(pie, user);
		// Exact and "apple," prefixes come first, then the plural, then starts-with matches with
		// the user's pie ahead of juice and applesauce.
		assertEquals(Arrays.asList("Apple, green", "Apple, raw, with skin", "Apples, dried", "Apple pie", "Apple juice",
				"Applesauce, unsweetened"), search("apple", user));
		assertEquals("Apple, green", search("green apple", user).get(0));
		// Two letters get starts-with matching only, so the user's pie leads.
		assertEquals(Arrays.asList("Apple pie", "Apple juice", "Apple, green", "Apple, raw, with skin", "Apples, dried",
				"Applesauce, unsweetened"), search("ap", user));
		assertEquals(Arrays.asList("Egg, scrambled", "Egg, whole, boiled"), search("egg", user));
	}

	private static List<String> search(String term, MCCUser user) {
		List<String> names = new ArrayList<String>();
		// Up to 100 rows; column 2 holds the food name that the assertions compare.
		Cursor c = MCCDBFoodRequest.smartSearchForFoodsWithTerm(dbAdapter.getDBAdapter(), term, user, 100);
		while (c.moveToNext())
			names.add(c.getString(2));
		c.close();
		return names;
	}
}
