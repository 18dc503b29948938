/*
 * Shows one day's calorie journal for the current user: totals for calories consumed, burned and
 * the remaining balance, plus a sectioned list of food and exercise entries. onResume sends
 * unregistered or web users to wizard screens. Otherwise it loads the journal for myCalendarEntry
 * and either starts the initial-sync dialog or registers for journal notifications and starts
 * MyQueryTask. That task queries one cursor in the background, sums calories and builds
 * MyJournalAdapter, which groups rows into an exercise section followed by meal-type sections; on
 * the UI thread it installs the cursor, the adapter and the totals. Each list item keeps its
 * cursor position, so clicks, the context menu and deletes move myCursor back to that row and
 * rebuild the entry objects from it.
 */
package com.prilaria.android.mcc.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.mcc.MCCNotificationDispatch;
import com.prilaria.android.mcc.R;
import com.prilaria.android.mcc.database.journal.MCCDBJournalRequest;
import com.prilaria.android.mcc.model.MCCApplicationControlCenter;
import com.prilaria.android.mcc.model.MCCExercise;
import com.prilaria.android.mcc.model.MCCExerciseJournalEntry;
import com.prilaria.android.mcc.model.MCCFoodHistory;
import com.prilaria.android.mcc.model.MCCJournal;
import com.prilaria.android.mcc.model.MCCJournalEntry;
import com.prilaria.android.mcc.model.MCCMealType;
import com.prilaria.android.mcc.model.MCCUser;
import com.prilaria.android.mcc.sync.MCCDBJournalSyncWrapper;
import com.prilaria.android.mcc.util.DateUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

//*****************************************************************************
//		MCCJournalActivity.java
//=============================================================================
/**
 *		This class provides the activity for the MyCalorieCoach journal feature.
 *
 */
public class MCCJournalActivity extends MCCBaseActivity
									implements
										View.OnClickListener,
										MCCNotificationDispatch.MCCNotificationDispatchHandler
{
//	---------------------
//		Private Enums
//	---------------------
	
	private enum JournalViewItemClass
	{
		/**
		 * Default for m_itemClass; the click, context-menu and delete switches have no case for
		 * it, so an item of this class would do nothing there.
		 */
		NONE ,
		EXERCISE,
		FOOD;
		
	}
	
//	--- INNER CLASS: JournalViewItemMap -------------------------------------
	private class JournalViewItemMap extends HashMap<String,String>
	{
		private static final long serialVersionUID = 1L;

		//		---------------------------------
		//		Private members for this class
		//		---------------------------------
		
		private	JournalViewItemClass	m_itemClass = JournalViewItemClass.NONE;
		/**
		 * Position of the source row as returned by Cursor.getPosition() while the adapter was
		 * built; handlers pass it to myCursor.moveToPosition(), so it only matches the cursor this
		 * adapter was built from.
		 */
		private int						m_cursorRowId;
		/**
		 * Signed calorie value used for section header sums: an entry's calories for food, negated
		 * burned calories for exercise. It is kept as a float beside the formatted total string so
		 * the sums need no parsing.
		 */
		private float					m_totalValue;


		/**
		 * The four strings go under the TAG_ITEM_* keys, which SimpleAdapter reads through
		 * JournalColumnNames; row id, class and numeric total stay outside the map and are read
		 * back through the getters.
		 */
		public JournalViewItemMap( int cursorRowId,
									JournalViewItemClass itemClass,
									String title,
									String amount,
									String type,
									String total,
									float totalValue )
		{
			super();
			m_cursorRowId = cursorRowId;
			m_itemClass = itemClass;
			m_totalValue = totalValue;
			put( MCCJournalActivity.TAG_ITEM_TITLE, title );
			put( MCCJournalActivity.TAG_ITEM_AMOUNT, amount );
			put( MCCJournalActivity.TAG_ITEM_TYPE, type );
			put( MCCJournalActivity.TAG_ITEM_TOTAL, total );
		}
		
		
		public int getCursorRowId()
		{
			return ( m_cursorRowId );
		}
		
		
		public JournalViewItemClass getItemClass()
		{
			return ( m_itemClass );
		}
		
		
		public float getTotalValue()
		{
			return ( m_totalValue );
		}
	}
	
	
//	--- INNER CLASS: MyJournalAdapter -------------------------------------
	private class MyJournalAdapter extends SeparatedListAdapter
	{	
		//		---------------------------------
		//		Private members for this class
		//		---------------------------------
		private	List<JournalViewItemMap>						myExerciseItems = null;
		/**
		 * Food items grouped by meal type id; lists are created on first use in addFoodItem, so a
		 * meal type with no entries has no key and gets no section. The exercise list above
		 * likewise stays null until the first exercise row.
		 */
		private	HashMap< Integer, List<JournalViewItemMap> >	myMealTypeMap = new HashMap< Integer, List<JournalViewItemMap> >();

	
		/**
		 * All sections are built in the constructor, which MyQueryTask calls from doInBackground,
		 * so the cursor must still be open here.
		 */
		public MyJournalAdapter( Context context, Cursor journalCursor )
		{
			super( context, R.layout.separated_list_header );
			addSections( journalCursor );
		}

	
		/**
		 * Works in two passes: each cursor row is first classified and appended to the exercise
		 * list or its meal list, then one SimpleAdapter section is added per non-empty list,
		 * exercise first, then meal types in s_MealTypeList order.
		 */
		private void addSections( Cursor journalCursor )
		{
			MCCFoodHistory		food;
			MCCExercise			exercise;
			float				burned;
			
			//	Iterate through the cursor to build the stage lists...
			if ( journalCursor.moveToFirst() == true )
			{
				// The do-while runs only after moveToFirst succeeds, so an empty cursor yields no
				// items and no sections.
				do
				{
					//	NOTE: The following calls construct sub-objects from the data in the result cursor...
					MCCJournalEntry				journalEntry = new MCCJournalEntry( journalCursor, MCCDBJournalRequest.OFFSET_JOURNALENTRY );
					// Both entry objects are built before the row is classified; only one of them
					// is used for a given row.
					MCCExerciseJournalEntry		exerciseEntry = new MCCExerciseJournalEntry( journalCursor, MCCDBJournalRequest.OFFSET_EXERCISEJOURNALENTRY );
					
					food = asFoodHistoryItem( journalCursor );
					exercise = asExerciseItem( journalCursor );
					
					// Food is tested first, so a row with both a non-zero food-history id and a
					// non-zero exercise id is listed only as food; a row with neither is dropped.
					if ( food != null )
						this.addFoodItem( journalCursor.getPosition(), journalEntry, food );
					else
					if ( exercise != null )
					{
						// getCaloriesBurned rebuilds the entry and exercise from the cursor's
						// current row, so the cursor must not move between here and the add call.
						burned = MCCJournalActivity.this.getCaloriesBurned( myUser, journalCursor );
						this.addExerciseItem( journalCursor.getPosition(), exerciseEntry, exercise, burned );
					}
				}
				while( journalCursor.moveToNext() );
			}

			//	Now we should have all the Exercise Items and Food Items collected into lists.  Build the sections...
			if ( myExerciseItems != null )
			{
				//	Compute the header total...
				float headerTotal = 0;
				// Exercise totals are already negative, so items burning 150 and 200 give
				// headerTotal -350, which FormatFloat formats with 0 decimals into the "Exercise:"
				// header.
				for( JournalViewItemMap tempItem : myExerciseItems)
					headerTotal += tempItem.getTotalValue();
				
				String sectionHeaderName = "Exercise: " + MCCBaseActivity.FormatFloat( headerTotal, 0 );
				this.addSection( sectionHeaderName,
									new SimpleAdapter ( 	MCCJournalActivity.this,
			                                    			myExerciseItems,
			                                    			R.layout.mcc_journal_item,
			                                    			MCCJournalActivity.JournalColumnNames,
			                                    			MCCJournalActivity.JournalColumnResourceIds ) );
			}
			
			// Iterating the static meal-type list rather than the map keys fixes section order to
			// that list; a meal type id found only in the map gets no section.
			for( MCCMealType tempMealType : MCCJournalActivity.s_MealTypeList )
			{
				int mealTypeId = tempMealType.getmMealTypeId();
				List<JournalViewItemMap> myFoodItems = myMealTypeMap.get( mealTypeId );
				
				if ( myFoodItems != null )
				{
					//	Compute the header total...
					float headerTotal = 0;
					for( JournalViewItemMap tempItem : myFoodItems)
						headerTotal += tempItem.getTotalValue();
					
					String sectionHeaderName = MCCJournalActivity.s_MealTypeMap.get( mealTypeId ).getMealTypeName() + ": " + MCCBaseActivity.FormatFloat( headerTotal, 0 );
					this.addSection( sectionHeaderName,
										new SimpleAdapter ( 	MCCJournalActivity.this,
										                        myFoodItems,
										                        R.layout.mcc_journal_item,
										                        MCCJournalActivity.JournalColumnNames,
										                        MCCJournalActivity.JournalColumnResourceIds ) );
				}
			}
		}
		
		
		/**
		 * The item's total is the calories stored on the journal entry, e.g. an entry of 250 adds
		 * 250 to that meal's header; servings are formatted with 3 decimals and labelled with the
		 * food's serving unit.
		 */
		private void addFoodItem( int cursorRowId, MCCJournalEntry entry, MCCFoodHistory food )
		{	int mealTypeId = entry.getMealType().getmMealTypeId();
			Log.d( TAG, "addFoodItem() -- GOT MEAL TYPE ID = " + mealTypeId );
			List<JournalViewItemMap> myFoodItems = myMealTypeMap.get( mealTypeId );
			
			if ( myFoodItems == null )
			{
				myFoodItems = new LinkedList<JournalViewItemMap>();
				myMealTypeMap.put( mealTypeId, myFoodItems );
			}
			
			float totalValue = entry.getCalories();
			String title = food.getFoodName();
			String amount = MCCBaseActivity.FormatFloat( entry.getServings(), 3 );
			String type = food.getServingUnit();
			String total = MCCBaseActivity.FormatFloat( totalValue, 0 );

			myFoodItems.add( new JournalViewItemMap( cursorRowId,
															JournalViewItemClass.FOOD,
															title,
															amount,
															type,
															total,
															totalValue ) );
		}
		
		
		/**
		 * Negates burned so exercise counts against intake: burned 300 gives totalValue -300 and a
		 * total string from FormatFloat(-300, 0). The type column stays empty.
		 */
		private void addExerciseItem( int cursorRowId, MCCExerciseJournalEntry entry, MCCExercise exercise, float burned )
		{
			if ( myExerciseItems == null )
				myExerciseItems = new LinkedList<JournalViewItemMap>();

			float totalValue = -burned;
			String title = exercise.getExerciseName();
			String amount = "";
			String type = "";
			String total = MCCBaseActivity.FormatFloat( totalValue, 0 );
			
			// If durationToString throws IllegalArgumentException the item is still added, with an
			// empty amount.
			try
			{
				amount = MCCBaseActivity.durationToString( entry.getDuration() );
			} catch(IllegalArgumentException e)
			{
				Log.d( TAG, "addExerciseItem() -- ASSERT!  Invalid Exercise Duration" );
			}
			
			myExerciseItems.add( new JournalViewItemMap( cursorRowId,
														JournalViewItemClass.EXERCISE,
														title,
														amount,
														type,
														total,
														totalValue ) );
		}

		
		/**
		 * A food-history id of 0 read at OFFSET_FOODHISTORY marks a row with no food part; such
		 * rows yield null so addSections goes on to the exercise test.
		 */
		private MCCFoodHistory asFoodHistoryItem( Cursor journalCursor )
		{
			//	NOTE: The following call constructs the sub-object from the data in the result cursor...
			//	Essentially, this provides an easy mechanism for storing the result set data...
			MCCFoodHistory retItem = null;
			retItem = new MCCFoodHistory( journalCursor, MCCDBJournalRequest.OFFSET_FOODHISTORY );
			if ( retItem.getmFoodHistoryId() == 0 )
				retItem = null;
			
			return ( retItem );
		}

		
		/**
		 * Same test for the exercise columns: an exercise id of 0 yields null and the row is not
		 * treated as exercise.
		 */
		private MCCExercise asExerciseItem( Cursor journalCursor )
		{
			//	NOTE: The following call constructs the sub-object from the data in the result cursor...
			//	Essentially, this provides an easy mechanism for storing the result set data...
			MCCExercise retItem = null;
			retItem = new MCCExercise( journalCursor, MCCDBJournalRequest.OFFSET_EXERCISE );
			if ( retItem.getmExerciseId() == 0 )
				retItem = null;
			
			return ( retItem );
		}

	}
	
//	---------------------------------
//		Private members for this class
//	---------------------------------

	private static final String							TAG = "EDH::BaseApplication::MCC::JournalActivity";
	private static final String							TAG_ITEM_TITLE = "title";
	private static final String							TAG_ITEM_AMOUNT = "amount";
	private static final String							TAG_ITEM_TYPE = "type";
	private static final String							TAG_ITEM_TOTAL = "total";
	/**
	 * Parallel to JournalColumnResourceIds: SimpleAdapter copies map value i into view id i of
	 * mcc_journal_item, so both arrays must keep the same order and length.
	 */
	private static final String[]						JournalColumnNames = {		TAG_ITEM_TITLE,
																				TAG_ITEM_AMOUNT,
																				TAG_ITEM_TYPE,
																				TAG_ITEM_TOTAL
																			};
	private static final int[]							JournalColumnResourceIds = {	android.R.id.title,
																						R.id.mcc_unit_amount,
																						R.id.mcc_unit_type,
																						R.id.mcc_total
																				};
	/**
	 * Item id checked in onOptionsItemSelected to open MCCTestModule.
	 */
	private static final int							MENU_TEST = 0;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; they must differ from
	 * each other.
	 */
	private static final int	              			EDIT_DETAILS = 1;
	private static final int	              			SYNC_STATUS = 2;
	/**
	 * The only item the context menu adds, so onContextItemSelected treats any selection as a
	 * delete without checking the id.
	 */
	private static final int							CONTEXTMENU_DELETEITEM = 1;
		
	private TextView									mccTitleText;
	private TextView									mccConsumedValue;
	private TextView									mccBurnedValue;
	private TextView									mccBalanceValue;

	private Button										mccAddFoodButton;
	private Button										mccAddExerciseButton;
	private ImageButton									mccPreviousButton;
	private ImageButton									mccNextButton;
	
	/**
	 * The selected day; starts at DateUtil.getToday(), moves in 24-hour steps with the navigation
	 * buttons, and is reset from an edited entry's journal date.
	 */
	private Calendar									myCalendarEntry;

	/**
	 * Set only by MyQueryTask when a query returns rows; closed in onPause and at the start of
	 * each new query, so item handlers may find it null or positioned on another row.
	 */
	private Cursor										myCursor; //Result of Journal Query
	private ListView									myList;

	private MCCJournal									myJournal;
	private MCCUser										myUser;
	
	/**
	 * At most one query task is kept; queryJournal cancels the previous one before starting
	 * another.
	 */
	private MyQueryTask									myQueryTask;
	private boolean										myInitialSyncFailed = false;

	
//	--- PUBLIC FUNCTIONS	-------------------------------------------------------
	
	//*****************************************************************************
	//		onCreate
	public void onCreate( Bundle savedInstanceState )
	{
		Log.d( TAG, "::onCreate()" );
		super.onCreate( savedInstanceState, R.layout.mcc_journal );
		
		// The date is set here and not in onResume, so returning to this screen keeps the day the
		// user had moved to.
		myCalendarEntry = DateUtil.getToday();
		initFormControls();
	}

	
	//*****************************************************************************
	//		onResume
	@Override
	public void onResume()
	{
		super.onResume();
		
		//	First, make sure the user is imported...
		Intent intent;
		// Three outcomes: unregistered users go to the welcome wizard, web users go to the "need
		// more" wizard with update and go-home flags, and only the remaining users get their
		// journal loaded. The first two finish this activity.
		if ( !BaseApplication.getInstance().isUserRegistered() )
		{
			intent = new Intent(this, MCCWizardWelcomeActivity.class);
			startActivity (intent);
			finish();
		}
		else
		if ( ((MCCUser)BaseApplication.getInstance().getCurrentUser()).isWebUser() )
		{
			intent = new Intent(this, MCCWizardNeedMoreActivity.class);
			intent.putExtra( MCCWizardNeedMoreActivity.EXTRA_UPDATE, true );
			intent.putExtra( MCCWizardNeedMoreActivity.EXTRA_GOHOME, true );
			startActivity(intent);
			finish();
		}
		else
		{
			// myUser must be set before any query because MyQueryTask and getCaloriesBurned read
			// it.
			myUser = MCCApplicationControlCenter.getMCCUser();

			//	Get the journal for the selected date...
			myJournal = MCCDBJournalSyncWrapper.getJournal( myUser, myCalendarEntry.getTime(), true );

			//	Check the sync status of this user.
			MCCApplicationControlCenter controlCenter = (MCCApplicationControlCenter)BaseApplication.getInstance().getApplicationControlCenter();
			// Until the first sync completes, the progress dialog is shown instead, and no
			// notifications are registered and no query runs on this pass. After a failed one
			// (offline) the local journal is shown; the next start of this screen tries again.
			if ( controlCenter.getUserSyncStatus( myUser ) == false && !myInitialSyncFailed )
			{
				intent = new Intent( this, MCCInitialSyncProgressDialog.class );
				startActivityForResult(intent, SYNC_STATUS );
			}
			else
			{
				//	Register with the Global Notification Handler...
				MCCNotificationDispatch.getInstance().register( this, MCCNotificationDispatch.MCCNotificationType.MCCNotificationTypeJournal );
		
				// queryJournal is asynchronous, so only the title is set at once; the totals and
				// list are filled later in onPostExecute.
				queryJournal();
				updateForm();
			}
		}
	}


	/**
	 * Undoes onResume: unregisters, cancels any running query and releases the displayed cursor;
	 * onResume starts a fresh query on return.
	 */
	@Override
	public void onPause()
	{
		Log.d( TAG, "::onPause()" );

		//	UnRegister with the Global Notification Handler...
		MCCNotificationDispatch.getInstance().unRegister( this, MCCNotificationDispatch.MCCNotificationType.MCCNotificationTypeJournal );

		// cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so the task
		// closes its own cursor and never hands it to myCursor.
		if ( myQueryTask != null )
			myQueryTask.cancel( true );
		myQueryTask = null;
		if ( myCursor != null )
		{
			// Stop managing before closing so the activity no longer tracks a closed cursor.
			stopManagingCursor(myCursor);
		    myCursor.close();
		    myCursor = null;
		}
		super.onPause();
	}

	//*****************************************************************************
	//		onClick
	public void onClick(View view)
	{
		// mJournalId comes from myJournal, which follows the selected day, so new food or exercise
		// entries go into that day's journal.
		Bundle bundle = new Bundle();
		bundle.putInt( "mJournalId", myJournal.getmJournalId() );
		
		switch (view.getId())
		{
			case R.id.mccAddFoodButton:
				Intent foodsIntent = new Intent(this, MCCFoodsActivity.class);
				foodsIntent.putExtras(bundle);
				startActivity (foodsIntent);
				break;

			case R.id.mccAddExerciseButton:
				Intent exerciseIntent = new Intent(this, MCCAddExerciseActivity.class);
				exerciseIntent.putExtras(bundle);
				startActivity (exerciseIntent);
				break;

			case R.id.mccPreviousButton:
				// Steps back 24 hours with no lower bound, unlike Next, then fetches that date's
				// journal before re-querying.
				myCalendarEntry.add( Calendar.HOUR, -24 );
				myJournal = MCCDBJournalSyncWrapper.getJournal( myUser, myCalendarEntry.getTime(), true );
				queryJournal();
				updateForm();
				break;

			case R.id.mccNextButton:
				// Moves forward only while the new date is not past tomorrow: from today it can
				// reach tomorrow, from tomorrow it stays.
				if ( isNextJournalAvailable() == true )
				{
					myCalendarEntry.add( Calendar.HOUR, 24 );
					myJournal = MCCDBJournalSyncWrapper.getJournal( myUser, myCalendarEntry.getTime(), true );
					queryJournal();
					updateForm();
				}
				break;
				
			default:
				Toast.makeText(this, "Button Click!", Toast.LENGTH_SHORT).show();
				break;
		}
	}
	
	
	//*****************************************************************************
	//		onCreateOptionsMenu
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns true with no items added, so the options menu is enabled but empty.
		Log.d( TAG, "::onCreateOptionsMenu()" );
		
		return ( true );
	}

	
	//******************************************************************************
	//	onOptionsItemSelected
	/**
	* 	Selection of a menu item in the options menu.
	* 
	* 	@param item	- The menu item that was selected.
	* 
	*	@return			T:  This method returns true and consumes the selection.
	*	 				F:  The selection the item is not consumed.
	 */
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean success = true;
		
		switch ( item.getItemId() )
		{
			case MENU_TEST:
				Intent intent = new Intent( this, MCCTestModule.class );
				startActivity( intent );
				break;

			default:
				success = false;
				break;
		}
		
		return ( success );
	}
	
	
	//******************************************************************************
	//	onActivityResult
	/**
	 * 
	 *  Handles the results returned from the detail editors and the initial sync dialog.
	 **/
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		//	Examine the result code (also contains journal ID)
		switch( requestCode )
		{
			// Here the result code carries a journal id rather than RESULT_OK or RESULT_CANCELED:
			// any value of 1 or more moves the screen to that journal's date. RESULT_OK (-1) and
			// RESULT_CANCELED (0) leave the date alone. The list is rebuilt by onResume, which
			// runs after this callback.
			case EDIT_DETAILS:
				if ( (resultCode >= 1) )
				{
					Log.d( TAG, "onActivityResult() -- Journal Date Change!  New Journal ID=" + resultCode );
					MCCJournal tempJournal = MCCDBJournalRequest.getJournalById( getDBAdapter(), resultCode );
					if ( tempJournal != null )
						myCalendarEntry.setTime( tempJournal.getJournalDate() );
				}
				
				Log.d( TAG, "Return from EDIT_DETAILS" );
				break;

			case SYNC_STATUS:
				// Any result other than RESULT_OK, including a cancelled dialog, counts as a
				// failure, so the next onResume skips the dialog.
				myInitialSyncFailed = ( resultCode != RESULT_OK );
				Log.d( TAG, "Return from SYNC_STATUS" );
				break;
				
		}
	}
	

	//*****************************************************************************
	//		showAds (Ad Wrapper function)
	public boolean showAds()
	{
		return true;
	}

	
	//	--- INTERFACE: MCCNotificationDispatchHandler ---------------------------------
	
	public void handleNotification( MCCNotificationDispatch.MCCNotificationType notificationType )
	{
		// Only the list and totals are re-queried; the selected date and title are unchanged.
		queryJournal();
	}


	public void handleNotificationFailure( MCCNotificationDispatch.MCCNotificationType notificationType )
	{
		Log.e( TAG, "NEED TO HANDLE NOTIFICATION FAILURES." );
	}

	
//	--- PRIVATE FUNCTIONS	-------------------------------------------------------
	
	
	//*****************************************************************************
	//		initFormControls
	private void initFormControls()
	{
		mccTitleText = (TextView) findViewById(R.id.mccTitleText);

		mccConsumedValue = (TextView) findViewById(R.id.mccConsumedValue);
		mccBurnedValue = (TextView) findViewById(R.id.mccBurnedValue);
		mccBalanceValue = (TextView) findViewById(R.id.mccBalanceValue);
		
		//	Button Processing
		mccAddFoodButton = (Button) findViewById(R.id.mccAddFoodButton);
		// All four buttons share this activity as listener; onClick tells them apart by view id.
		mccAddFoodButton.setOnClickListener( this );
		
		mccAddExerciseButton = (Button) findViewById(R.id.mccAddExerciseButton);
		mccAddExerciseButton.setOnClickListener( this );

		mccPreviousButton = (ImageButton) findViewById(R.id.mccPreviousButton);
		mccPreviousButton.setOnClickListener( this );

		mccNextButton = (ImageButton) findViewById(R.id.mccNextButton);
		mccNextButton.setOnClickListener( this );

		//	List
		myList =( ListView )findViewById( android.R.id.list );
		
		
		//	PROCESSING FOR ITEM OPERATIONS (not context menu)
		myList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// Any exception here, such as a failed cast or a null myCursor, is logged and the
				// click is ignored.
				try
				{
					SeparatedListAdapter adapter = (SeparatedListAdapter) parent.getAdapter();
					JournalViewItemMap item = (JournalViewItemMap)adapter.getItem( position );
					// The map holds only display strings, so the entry and food or exercise
					// objects are rebuilt from myCursor at the stored row position.
					if ( myCursor.moveToPosition( item.getCursorRowId() ) == true )
					{
						switch( item.getItemClass() )
						{
							case EXERCISE:
								{
									MCCExerciseJournalEntry exerciseEntry = new MCCExerciseJournalEntry( myCursor, MCCDBJournalRequest.OFFSET_EXERCISEJOURNALENTRY );
									MCCExercise exercise = new MCCExercise( myCursor, MCCDBJournalRequest.OFFSET_EXERCISE );
									handleEditExercise( exerciseEntry, exercise );
								}
								break;
							
							case FOOD:
								{
									MCCJournalEntry foodEntry = new MCCJournalEntry( myCursor, MCCDBJournalRequest.OFFSET_JOURNALENTRY );
									MCCFoodHistory food = new MCCFoodHistory( myCursor, MCCDBJournalRequest.OFFSET_FOODHISTORY );
									handleEditFood( foodEntry, food );
								}
								break;
						}
					}
				}
				
				catch ( Exception e )
				{
					Log.e ( TAG, "Error selecting an item in the list!  Position = " + position, e );
				}
			} 
		});
		
		
		//	PROCESSING FOR CONTEXT MENU
		myList.setOnCreateContextMenuListener( new View.OnCreateContextMenuListener()
			{
				public void onCreateContextMenu( ContextMenu menu,
													View view,
													ContextMenu.ContextMenuInfo menuInfo )
				{
					try
					{
						String menuTitle = null;
						// The menu info position is an adapter position, the same kind onItemClick
						// receives.
						AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
						int position = info.position;
						ListView theList = (ListView)view;		//	Use "view" to get the ListView.  Should be the same as "myList".	
						
						SeparatedListAdapter adapter = (SeparatedListAdapter) theList.getAdapter();
						JournalViewItemMap item = (JournalViewItemMap)adapter.getItem( position );
						
						if ( item != null )
						{
							if ( myCursor.moveToPosition( item.getCursorRowId() ) == true )
							{
								switch( item.getItemClass() )
								{
									case EXERCISE:
										{
											MCCExercise exercise = new MCCExercise( myCursor, MCCDBJournalRequest.OFFSET_EXERCISE );
											menuTitle = exercise.getExerciseName();
										}
										break;
									
									case FOOD:
										{
											MCCFoodHistory food = new MCCFoodHistory( myCursor, MCCDBJournalRequest.OFFSET_FOODHISTORY );
											menuTitle = food.getFoodName();
										}
										break;
								}
							}
						}
						

						// With no title (no item, row not found, or a NONE item) nothing is added
						// and the menu stays empty.
						if ( menuTitle != null )
						{
							menu.setHeaderTitle( menuTitle );
							menu.add( Menu.NONE, CONTEXTMENU_DELETEITEM, Menu.NONE, "Delete" );
						}
					}
					
					catch ( Exception e )
					{
						Log.e ( TAG, "Error creating a context menu!", e );
					}
				}
			}
		);
	}

	
	//*****************************************************************************
	//	onContextItemSelected
	/**
	* 
	* 	Selection of a menu option for an entry in the list; deletes the entry.
	* 
	* 	@param menuItem - the menu item that has been selected.
	* 
	*	@return true
	 */
	@Override
	public boolean onContextItemSelected( MenuItem menuItem )
	{
		try
		{
			// The delete goes through the sync wrapper, chosen by the item's class; the selection
			// is consumed even when the delete throws.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo();
			int position = info.position;
			SeparatedListAdapter adapter = (SeparatedListAdapter) myList.getAdapter();
			JournalViewItemMap item = (JournalViewItemMap)adapter.getItem( position );

			if ( myCursor.moveToPosition( item.getCursorRowId() ) == true )
			{
				switch( item.getItemClass() )
				{
					case EXERCISE:
						{
							//	Delete the exercise entry from the database...
							MCCExerciseJournalEntry exerciseEntry = new MCCExerciseJournalEntry( myCursor, MCCDBJournalRequest.OFFSET_EXERCISEJOURNALENTRY );
							MCCDBJournalSyncWrapper.removeExerciseJournalEntry( exerciseEntry );
						}
						break;
					
					case FOOD:
						{
							//	Delete the item from the database...
							MCCJournalEntry journalEntry = new MCCJournalEntry( myCursor, MCCDBJournalRequest.OFFSET_JOURNALENTRY );
							MCCDBJournalSyncWrapper.removeJournalEntry( journalEntry );
						}
						break;
				}
			}

			// Re-queries even if moveToPosition failed; the new task's onPreExecute closes the
			// cursor just read.
			queryJournal();
		}
		
		catch( Exception e )
		{
			Log.e ( TAG, "Error deleting an entry!", e );
		}
		
		return (true);
	}

	
	//*****************************************************************************
	//		handleEditFood
	/**
	 * Displays the Food Information Form (for editing an existing item).*/
	private void handleEditFood( MCCJournalEntry foodEntry, MCCFoodHistory food )
	{
		Log.d( TAG, "::handleEditFood() " + food.getFoodName() );
				
		Bundle bundle = new Bundle();
		// The journal id comes from the entry rather than myJournal; the editor's result code
		// comes back to onActivityResult under EDIT_DETAILS.
		bundle.putInt( "mJournalId", foodEntry.getJournalId() );
		bundle.putInt( "mFoodHistoryId", food.getmFoodHistoryId() );
		bundle.putInt( "mJournalEntryId", foodEntry.getmJournalEntryId() );

		Intent i = new Intent( this, MCCServingDetails.class );
		i.setAction( Intent.ACTION_EDIT );
		i.putExtras( bundle );
		startActivityForResult( i, EDIT_DETAILS );
	}

	
	//*****************************************************************************
	//		handleEditExercise
	/**
	 * Displays the Exercise Information Form (for editing an existing item).*/
	private void handleEditExercise( MCCExerciseJournalEntry exerciseEntry, MCCExercise exercise )
	{
		Log.d( TAG, "::handleEditExercise() " + exercise.getExerciseName() );
				
		Bundle bundle = new Bundle();
		// The exercise entry's id is read with getmJournalEntryId and sent as
		// mExerciseJournalEntryId.
		bundle.putInt( "mJournalId", exerciseEntry.getJournalId() );
		bundle.putInt( "mExerciseId", exercise.getmExerciseId() );
		bundle.putInt( "mExerciseJournalEntryId", exerciseEntry.getmJournalEntryId() );

		Intent i = new Intent( this, MCCExerciseDetails.class );
		i.setAction( Intent.ACTION_EDIT );
		i.putExtras( bundle );
		startActivityForResult( i, EDIT_DETAILS );
	}

	
	//*****************************************************************************
	//		getCaloriesBurned
	/**
	 * Computes the calories burned for the exercise in the current cursor row. */
	private float getCaloriesBurned( MCCUser user, Cursor journalCursor )
	{	//	NOTE: The following calls construct sub-objects from the data in the result cursor...
		//	Essentially, this provides an easy mechanism for storing the result set data...
		MCCExerciseJournalEntry	exerciseEntry = new MCCExerciseJournalEntry( journalCursor, MCCDBJournalRequest.OFFSET_EXERCISEJOURNALENTRY );
		MCCExercise				exercise = new MCCExercise( journalCursor, MCCDBJournalRequest.OFFSET_EXERCISE );

		// The duration is divided by 60 as a float, e.g. 90 becomes 1.5, and passed with the
		// user's current weight. This is called for every row by MyQueryTask and for exercise rows
		// by addSections.
		return ( exercise.getCaloriesBurned( user.getCurrentWeight(), (float)exerciseEntry.getDuration() / 60 ) );
	}
	

	//*****************************************************************************
	//		isNextJournalAvailable
	/**
	 * Determine if the Next button may advance the date.
	 * @return true if the day after the current entry is no later than tomorrow*/
	boolean isNextJournalAvailable()
	{
		boolean retVal = false;
    	
		// tomorrow is today plus 24 hours and test is the selected date plus 24 hours, so test <=
		// tomorrow holds when the selected date is at most today: selected today gives test equal
		// to tomorrow and true, selected tomorrow gives false.
		Calendar tomorrow = DateUtil.getToday();
		tomorrow.add( Calendar.HOUR, 24 );
		
		Calendar test = (Calendar)myCalendarEntry.clone();
		test.add( Calendar.HOUR, 24 );
		
		retVal = ( test.compareTo( tomorrow ) <= 0 );
		
		return ( retVal );
	}

	
	//	The following calls initiate a database request with an asynchronous handler
	
	private void queryJournal()
	{
		// Cancelling first keeps an older query from replacing newer results; the cancelled task
		// closes its own cursor.
		if ( myQueryTask != null )
			myQueryTask.cancel( true );
		
		myQueryTask = new MyQueryTask();
		// execute() must run on the UI thread; onPreExecute runs right away there and closes the
		// current cursor.
		myQueryTask.execute();
	}
		
	
	//*****************************************************************************
	//		updateForm
	/**
	 * Redisplays the selected date in the title. */
	private void updateForm()
	{
		// Only the title depends on the date here; the totals are written in onPostExecute.
		mccTitleText.setText( DateUtil.dateToDayOfWeekString( myCalendarEntry.getTime(), true ) );
	}
	
	
//	--- INNER CLASS: MyQueryTask ---		Async Task
	//*****************************************************************************
	//		MyQueryTask
	//
	private class MyQueryTask extends AsyncTask<Void, Integer, Integer>
	{
		//	Private context...
		private Cursor tempCursor = null;
		/**
		 * Sums filled in doInBackground and read in onPostExecute; a new task per query means they
		 * start at 0 each time.
		 */
		private float consumed = 0;
		private float burned = 0;
		/**
		 * Built on the worker thread and attached to the list on the UI thread in onPostExecute.
		 */
		private MyJournalAdapter myAdapter;
		
		protected void onPreExecute()
		{
			Log.d( TAG, "::MyQueryTask::onPreExecute()" );

			// The previous cursor is closed before the query starts, so until onPostExecute
			// myCursor is null and item handlers log and ignore clicks.
			if ( myCursor != null )
			{
				stopManagingCursor( myCursor );
			    myCursor.close();
			    myCursor = null;
			}
			return;
		}


		protected void onPostExecute( Integer result )
		{
			Log.d( TAG, "::MyQueryTask::onPostExecute()" );

			// Only a non-empty cursor becomes myCursor and is managed by the activity; an empty
			// one is closed.
			if ( ( tempCursor != null ) && (tempCursor.getCount() > 0) )
			{
				myCursor = tempCursor;
				MCCJournalActivity.this.startManagingCursor( myCursor );
				myList.setAdapter( myAdapter );		//	NOTE THAT THIS STORED ACROSS THE THREADS!
			}
			else
			{
				//	No entries for this day; clear the list of the previous results.
				if ( tempCursor != null )
					tempCursor.close();
				myList.setAdapter( myAdapter );
			}

			//	Update the journal stats...
			mccConsumedValue.setText( MCCBaseActivity.FormatFloat( consumed, 0 ) );
			// Burned is shown negated, matching the negative exercise totals in the list.
			mccBurnedValue.setText(  MCCBaseActivity.FormatFloat( -( burned ), 0 ) );
			// Burned calories are added back: target 2000, consumed 1500 and burned 300 give a
			// balance of 800.
			float balance = myUser.getCalorieTarget() - consumed + burned;
			mccBalanceValue.setText( MCCBaseActivity.FormatFloat( balance, 0 ) );
			
			return;
		}


		/**
		 * Runs instead of onPostExecute after cancel(); the cursor was never handed to myCursor,
		 * so it is closed here.
		 */
		protected void onCancelled()
		{
			Log.d( TAG, "::MyQueryTask::onCancelled()" );
			if ( tempCursor != null )
				tempCursor.close();
		}

		
		protected Integer doInBackground(Void... params)
		{
			Log.d( TAG, "::MyQueryTask::doInBackground()" );

			// myCalendarEntry is read on the worker thread when this line runs, so a date change
			// made before then decides which day is loaded.
			tempCursor = MCCDBJournalRequest.getJournalCursorForDate( MCCJournalActivity.this.getDBAdapter(), myUser, myCalendarEntry.getTime(), false );
			if ( tempCursor.moveToFirst() == true )
			{
				do
				{	//	NOTE: The following calls construct sub-objects from the data in the result cursor...
					//	Essentially, this provides an easy mechanism for storing the result set data...
					MCCJournalEntry				journalEntry = new MCCJournalEntry( tempCursor, MCCDBJournalRequest.OFFSET_JOURNALENTRY );
	    			
					// Each row adds its journal-entry calories and getCaloriesBurned for that row,
					// whatever its kind.
					consumed += journalEntry.getCalories();
	    			
					burned += MCCJournalActivity.this.getCaloriesBurned( myUser, tempCursor );
				}
				while( tempCursor.moveToNext() );
			}
			
			// The adapter walks the same cursor again from moveToFirst, so the cursor must still
			// be open; the loop above leaves it past the last row.
			myAdapter = new MyJournalAdapter( MCCJournalActivity.this, tempCursor );
			
			Log.d( TAG, "CONSUMED = " + consumed + "\tBURNED = " + burned );

			return( 0 );
		}
	}

} //End JournalActivity
