/*
 * Collects a user's weight, height, gender and birthdate on one wizard screen with wheel pickers,
 * then opens the weight-goal step. onCreate seeds every wheel from the shared application user, or
 * from defaults, and then syncs each row's text. Tapping a row shows its picker in one shared
 * container and highlights that row. Wheel listeners call per-field change methods that format the
 * row text and write the value back to the user. Weight writes are delayed through a Handler, and
 * birthdates are clamped to at least 18 years ago.
 */
package com.prilaria.android.mcc.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.baseapp.templates.ModuleActivity;
import com.prilaria.android.mcc.R;
import com.prilaria.android.mcc.model.MCCUser;
import com.prilaria.android.mcc.util.DateUtil;

import java.util.Calendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class MCCWizardCalculateBMIActivity extends ModuleActivity {
  public static final String EXTRA_UPDATE = "Update";
  public static final String EXTRA_GOHOME = "GoHome";
  public static final int REQUEST_UPDATE = 0;
  private View mCurrentPicker = null;
  private View mPickerWeight = null;
  private WheelView mWeightWholeNumbersWheelView, mWeightDecimalsWheelView, mWeightUnitsWheelView;
  private static final int BIRTHDATE_START_YEAR = 1900;
  static final String[] sDecimals = new String[] { ".0", ".1", ".2", ".3", ".4", ".5", ".6", ".7", ".8", ".9" };
  private NumericWheelAdapter mWeightNumericAdapter;
  private View mPickerHeight = null;
  private NumericWheelAdapter mHeightFeetNumericAdapter, mHeightInchesNumericAdapter;
  private WheelView mHeightFeetWheelView, mHeightInchesWheelView;
  private View mPickerGender = null;
  private View mPickerBirthdate = null;
  private long mMaxBirthdateTime = 0;
  private WheelView mBirthdateDayWheelView, mBirthdateMonthWheelView, mBirthdateYearWheelView;
  private ArrayWheelAdapter<String> mBirthdateMonthAdapter;
  private NumericWheelAdapter mBirthdateDayAdapter, mBirthdateYearAdapter;
  private TextView mHeightValue;
  private TextView mWeightValue;
  private View mCurrentRowView = null;
  private TextView mBirthdateValue;
  private boolean mUserUpdate = false;
  private WheelView mGenderWheelView;
  private TextView mGenderValue;
  private ArrayWheelAdapter<String> mGenderAdapter;
  private MCCUser mCurrentUser = null;
  private View mPickers = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState, getIntent(), R.layout.mcc_wizard_calculate_bmi, "mcc_wizard");
    BaseApplication.getInstance().logPageForKeys(this, "omniture", "channel");
    // REQUEST_UPDATE is 0, the same value as RESULT_CANCELED, so leaving without finishing the
    // wizard reports a cancel to the caller.
    setResult(REQUEST_UPDATE);
    mUserUpdate = getIntent().getBooleanExtra(EXTRA_UPDATE, false);
    // A user is created and registered when none exists, so every later setter on mCurrentUser has
    // a target shared with the rest of the app.
    mCurrentUser = (MCCUser) BaseApplication.getInstance().getApplicationControlCenter().getUser();
    if (mCurrentUser == null) {
      mCurrentUser = new MCCUser(null);
      BaseApplication.getInstance().getApplicationControlCenter().setUser(mCurrentUser);
    }
    configureWindowTitle();

    Button nextButton = (Button) findViewById(R.id.next_button);
    getHelper().styleButton(nextButton);
    nextButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View arg0) {
        Intent intent = new Intent(MCCWizardCalculateBMIActivity.this, MCCWizardWeightGoalActivity.class);
        // Both flags are copied from this screen's intent, so the next step sees the same update
        // and go-home mode.
        intent.putExtra(MCCWizardCalculateBMIActivity.EXTRA_UPDATE, getIntent().getBooleanExtra(MCCWizardCalculateBMIActivity.EXTRA_UPDATE, false));
        intent.putExtra(MCCWizardCalculateBMIActivity.EXTRA_GOHOME, getIntent().getBooleanExtra(MCCWizardCalculateBMIActivity.EXTRA_GOHOME, false));
        startActivityForResult(intent, REQUEST_UPDATE);
      }
    });

    mPickers = findViewById(R.id.pickers);
    mPickers.setVisibility(View.GONE);
    mPickerWeight = findViewById(R.id.picker_weight);
    mPickerWeight.setVisibility(View.INVISIBLE);
    mPickerHeight = findViewById(R.id.picker_height);
    mPickerHeight.setVisibility(View.INVISIBLE);

    final View weightRow = findViewById(R.id.weight_row);
    TextView weightLabel = (TextView)weightRow.findViewById(R.id.text_label);
    weightLabel.setText("Current Weight");
    mWeightValue = (TextView)weightRow.findViewById(R.id.text_value);
    weightRow.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        showPicker(mPickerWeight);
        selectionChanged(weightRow, mWeightValue);
      }
    });

    final View heightRow = findViewById(R.id.height_row);
    TextView heightLabel = (TextView)heightRow.findViewById(R.id.text_label);
    heightLabel.setText("Height");
    mHeightValue = (TextView)heightRow.findViewById(R.id.text_value);
    heightRow.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        showPicker(mPickerHeight);
        selectionChanged(heightRow, mHeightValue);
      }
    });

    // The whole-pound wheel covers 100 to 400. A wheel index is therefore pounds minus 100.
    mWeightNumericAdapter = new NumericWheelAdapter(this, 100, 400, "%d");
    // Falls back from current weight to starting weight and then to 150 lbs. Any value at or below
    // zero counts as unset.
    float weight = mCurrentUser.getCurrentWeight();
    if (weight <= 0)
      weight = mCurrentUser.getStartingWeight();
    if (weight <= 0)
      weight = 150.0f;
    int weightWhole = Math.round(weight * 10.0f) / 10;
    // Keeps one decimal by rounding to the nearest tenth. For example, 172.38 gives whole 172 and
    // decimal 4, which are wheel indices 72 and 4.
    int weightDecimal = Math.round(weight * 10.0f) % 10;
    mWeightWholeNumbersWheelView = (WheelView) findViewById(R.id.weight_whole_numbers);
    mWeightWholeNumbersWheelView.setViewAdapter(mWeightNumericAdapter);
    // Index is pounds minus the adapter minimum. For example, 172 lbs gives index 72.
    mWeightWholeNumbersWheelView.setCurrentItem(weightWhole - mWeightNumericAdapter.getMinValue(), false);
    mWeightWholeNumbersWheelView.addChangingListener(new OnWheelChangedListener() {
      public void onChanged(WheelView wheel, int oldValue, int newValue) {
        weightChanged();
      }
    });

    mWeightDecimalsWheelView = (WheelView) findViewById(R.id.weight_decimals);
    mWeightDecimalsWheelView.setViewAdapter(new ArrayWheelAdapter<String>(this, sDecimals));
    mWeightDecimalsWheelView.setCurrentItem(weightDecimal);
    mWeightDecimalsWheelView.addChangingListener(new OnWheelChangedListener() {
      public void onChanged(WheelView wheel, int oldValue, int newValue) {
        weightChanged();
      }
    });

    mWeightUnitsWheelView = (WheelView) findViewById(R.id.weight_units);
    mWeightUnitsWheelView.setViewAdapter(new ArrayWheelAdapter<String>(this, new String[] { "lbs" }));
    // The units wheel holds only "lbs" and is disabled, so it is display only.
    mWeightUnitsWheelView.setEnabled(false);

    int height = mCurrentUser.getHeight();
    if (height <= 0)
      height = 67; // 5'7"
    // Splits total inches into feet and inches. For example, the default 67 gives floor(67/12.0) =
    // 5 feet and 67 - 60 = 7 inches.
    int heightFeet = (int)Math.floor(height / 12.0f);
    int heightInches = height - heightFeet * 12;
    // Feet run from 4 to 8, so a feet index is feet minus 4. Inches run from 0 to 11, so an inch
    // index equals its value.
    mHeightFeetNumericAdapter = new NumericWheelAdapter(this, 4, 8, "%d");
    mHeightInchesNumericAdapter = new NumericWheelAdapter(this, 0, 11, "%d");

    mHeightFeetWheelView = (WheelView) findViewById(R.id.height_feet);
    mHeightFeetWheelView.setViewAdapter(mHeightFeetNumericAdapter);
    mHeightFeetWheelView.setCurrentItem(heightFeet - mHeightFeetNumericAdapter.getMinValue());
    mHeightFeetWheelView.addChangingListener(new OnWheelChangedListener() {
      public void onChanged(WheelView wheel, int oldValue, int newValue) {
        heightChanged();
      }
    });

    mHeightInchesWheelView = (WheelView) findViewById(R.id.height_inches);
    mHeightInchesWheelView.setViewAdapter(mHeightInchesNumericAdapter);
    mHeightInchesWheelView.setCurrentItem(heightInches);
    mHeightInchesWheelView.addChangingListener(new OnWheelChangedListener() {
      public void onChanged(WheelView wheel, int oldValue, int newValue) {
        heightChanged();
      }
    });

    mPickerGender = findViewById(R.id.picker_gender);
    mPickerGender.setVisibility(View.INVISIBLE);

    final View genderRow = findViewById(R.id.gender_row);
    mGenderValue = (TextView)genderRow.findViewById(R.id.text_value);
    genderRow.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        showPicker(mPickerGender);
        selectionChanged(genderRow, mGenderValue);
      }
    });

    char gender = mCurrentUser.getGender();
    mGenderAdapter = new ArrayWheelAdapter<String>(this, new String[] {"Female", "Male"});
    mGenderWheelView = (WheelView)findViewById(R.id.gender_wheel);
    mGenderWheelView.setViewAdapter(mGenderAdapter);
    // Any stored gender other than 'M' selects Female. The genderChanged call at the end of
    // onCreate then writes 'F' back to the user.
    mGenderWheelView.setCurrentItem(gender == 'M' ? 1 : 0);
    mGenderWheelView.addChangingListener(new OnWheelChangedListener() {
      public void onChanged(WheelView wheel, int oldValue, int newValue) {
        genderChanged(newValue);
      }
    });
    TextView genderLabel = (TextView)genderRow.findViewById(R.id.text_label);
    genderLabel.setText("Gender");

    mPickerBirthdate = findViewById(R.id.picker_birthday);
    mPickerBirthdate.setVisibility(View.INVISIBLE);

    final View birthdateRow = findViewById(R.id.activity_level_row);
    mBirthdateValue = (TextView)birthdateRow.findViewById(R.id.text_value);
    birthdateRow.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        showPicker(mPickerBirthdate);
        selectionChanged(birthdateRow, mBirthdateValue);
      }
    });

    Calendar birthdate = Calendar.getInstance();
    Calendar maxBirthdate = Calendar.getInstance();
    // The latest birthdate allowed is today minus 18 years. It is captured once here and also used
    // as the default when the user has no birthdate.
    maxBirthdate.add(Calendar.YEAR, -18);
    mMaxBirthdateTime = maxBirthdate.getTimeInMillis();
    if (mCurrentUser.getBirthdate() != null)
      birthdate.setTime(mCurrentUser.getBirthdate());
    else
      birthdate.setTimeInMillis(mMaxBirthdateTime);
    // The year wheel ends at the year of that cutoff, so later years cannot be chosen at all.
    int finalYear = maxBirthdate.get(Calendar.YEAR);
    mBirthdateDayWheelView = (WheelView) findViewById(R.id.birthday_day_wheel);
    mBirthdateDayWheelView.setCurrentItem(birthdate.get(Calendar.DAY_OF_MONTH));
    mBirthdateDayWheelView.setCyclic(true);
    mBirthdateDayWheelView.addChangingListener(new OnWheelChangedListener() {
      public void onChanged(WheelView wheel, int oldValue, int newValue) {
        birthdateChanged();
      }
    });
    mBirthdateMonthAdapter = new ArrayWheelAdapter<String>(this, new String[] {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"});
    mBirthdateMonthWheelView = (WheelView) findViewById(R.id.birthday_month_wheel);
    mBirthdateMonthWheelView.setViewAdapter(mBirthdateMonthAdapter);
    mBirthdateMonthWheelView.setCurrentItem(birthdate.get(Calendar.MONTH));
    mBirthdateMonthWheelView.setCyclic(true);
    mBirthdateMonthWheelView.addChangingListener(new OnWheelChangedListener() {
      public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // Passes the current day (index plus 1) so the day can be clamped if the new month is
        // shorter.
        checkBirthdayDaysInMonth(mBirthdateDayWheelView.getCurrentItem() + 1);
        birthdateChanged();
      }
    });
    mBirthdateYearAdapter = new NumericWheelAdapter(this, BIRTHDATE_START_YEAR, finalYear, "%d");
    mBirthdateYearWheelView = (WheelView) findViewById(R.id.birthday_year_wheel);
    mBirthdateYearWheelView.setViewAdapter(mBirthdateYearAdapter);
    // The year index is the year minus 1900.
    mBirthdateYearWheelView.setCurrentItem(birthdate.get(Calendar.YEAR) - BIRTHDATE_START_YEAR);
    mBirthdateYearWheelView.addChangingListener(new OnWheelChangedListener() {
      public void onChanged(WheelView wheel, int oldValue, int newValue) {
        checkBirthdayDaysInMonth(mBirthdateDayWheelView.getCurrentItem() + 1);
        birthdateChanged();
      }
    });
    TextView birthdateLabel = (TextView)birthdateRow.findViewById(R.id.text_label);
    birthdateLabel.setText("Birthdate");

    // mLastDaysInMonth is still -1 here, so this call always installs the day adapter and selects
    // the stored day minus 1.
    checkBirthdayDaysInMonth(birthdate.get(Calendar.DAY_OF_MONTH));

    // Syncs every row's text and the user from the seeded wheels. A delay of 0 still posts the
    // weight update through the handler, so it runs after onCreate returns; the other three run at
    // once.
    weightChanged(0);
    heightChanged();
    genderChanged(mGenderWheelView.getCurrentItem());
    birthdateChanged();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // When the weight-goal step reports RESULT_OK, this screen passes RESULT_OK up and closes, so
    // success unwinds the whole wizard.
    if (requestCode == REQUEST_UPDATE && resultCode == RESULT_OK) {
      setResult(RESULT_OK);
      finish();
    }
  }

  /**
   * Day count the day adapter was last built for. A value of -1 means it has not been built yet.
   */
  private int mLastDaysInMonth = -1;

  // Rebuilds the day wheel when the selected month/year changes its length, clamping the current day.
  private void checkBirthdayDaysInMonth(int currentDay) {
    // The wheel index is 0-based, so 1 is added to get calendar months 1 to 12.
    int month = mBirthdateMonthWheelView.getCurrentItem() + 1;
    int daysInMonth = 31;
    if (month == 2) {
      int year = mBirthdateYearWheelView.getCurrentItem() + BIRTHDATE_START_YEAR;
      // Gregorian leap rule. For example, 2000 gives 29 days, while 1900 and 1999 give 28.
      daysInMonth = ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) ? 29 : 28;
    } else if (month == 4 || month == 6 || month == 9 || month == 11)
      daysInMonth = 30;
    // The adapter is rebuilt only when the month length differs from last time. A change from
    // March to May keeps the existing day wheel and selection.
    if (mLastDaysInMonth == -1 || mLastDaysInMonth != daysInMonth) {
      mBirthdateDayAdapter = new NumericWheelAdapter(this, 1, daysInMonth, "%d");
      mBirthdateDayWheelView.setViewAdapter(mBirthdateDayAdapter);
      // Clamps a day that no longer exists. For example, the 31st moving to April becomes 30,
      // which is index 29.
      while (currentDay > daysInMonth)
        currentDay--;
      mBirthdateDayWheelView.setCurrentItem(currentDay - 1);
      mLastDaysInMonth = daysInMonth;
    }
  }

  private ImageView mCurrentDropDownArrow = null;
  private TextView mCurrentValueTextView = null;

  /**
   * Restores the previous row to white with black text and the green arrow, then highlights the
   * new row with an opaque green and a transparent arrow. Passing null for both arguments only
   * clears the highlight.
   */
  private void selectionChanged(View v, TextView valueTextView) {
    if (mCurrentRowView != null) {
      mCurrentRowView.setBackgroundColor(Color.WHITE);
      if (mCurrentValueTextView != null)
        mCurrentValueTextView.setTextColor(Color.BLACK);
      if (mCurrentDropDownArrow != null) {
        mCurrentDropDownArrow.setImageResource(R.drawable.mcc_green_drop);
        mCurrentDropDownArrow = null;
      }
    }
    mCurrentRowView = v;
    if (mCurrentRowView != null) {
      mCurrentRowView.setBackgroundColor(0xFF9CBF31);
      // The arrow is looked up inside the row view, so each row must contain a view with the
      // drop_down_arrow id.
      mCurrentDropDownArrow = (ImageView)v.findViewById(R.id.drop_down_arrow);
      mCurrentDropDownArrow.setImageResource(R.drawable.mcc_green_drop_transparent);
    }
    mCurrentValueTextView = valueTextView;
    if (mCurrentValueTextView != null)
      mCurrentValueTextView.setTextColor(Color.WHITE);
  }

  /**
   * Only one picker is visible at a time, and the others are set INVISIBLE. Passing null hides the
   * whole pickers container with GONE.
   */
  private void showPicker(View picker) {
    if (mCurrentPicker != null)
      mCurrentPicker.setVisibility(View.INVISIBLE);
    mCurrentPicker = picker;
    if (mCurrentPicker != null) {
      mPickers.setVisibility(View.VISIBLE);
      mCurrentPicker.setVisibility(View.VISIBLE);
    } else
      mPickers.setVisibility(View.GONE);
  }

  private void genderChanged(int newValue) {
    mGenderValue.setText(newValue == 0 ? "Female" : "Male");
    // Index 0 maps to 'F' and any other index maps to 'M'. This matches the two-entry Female and
    // Male adapter.
    mCurrentUser.setGender(newValue == 0 ? 'F' : 'M');
  }

  private Calendar getBirthdate() {
    // The calendar starts as now, so the time of day is kept and only the date is replaced. The
    // month index is passed unchanged because Calendar months are also 0-based.
    Calendar newBirthdate = Calendar.getInstance();
    newBirthdate.set(mBirthdateYearWheelView.getCurrentItem() + BIRTHDATE_START_YEAR,
        mBirthdateMonthWheelView.getCurrentItem(),
        mBirthdateDayWheelView.getCurrentItem() + 1);
    return newBirthdate;
  }

  private void setBirthdate(long birthdateTime) {
    Calendar newBirthdate = Calendar.getInstance();
    newBirthdate.setTimeInMillis(birthdateTime);
    int year = newBirthdate.get(Calendar.YEAR);
    // Moves the year, month and day wheels, with animation, to match the given time. Day indices
    // are day minus 1.
    mBirthdateYearWheelView.setCurrentItem(year - BIRTHDATE_START_YEAR, true);
    int month = newBirthdate.get(Calendar.MONTH);
    mBirthdateMonthWheelView.setCurrentItem(month, true);
    int day = newBirthdate.get(Calendar.DAY_OF_MONTH);
    mBirthdateDayWheelView.setCurrentItem(day - 1, true);
  }

  private boolean validDate() {
    // A date is valid when it falls on or before the cutoff set in onCreate, meaning the user is
    // at least 18.
    return getBirthdate().getTimeInMillis() <= mMaxBirthdateTime;
  }

  private void birthdateChanged() {
    // A date later than the cutoff makes the wheels snap back to the cutoff. The value is then
    // re-read from the wheels, so the text and the user both get the clamped date.
    if (!validDate())
      setBirthdate(mMaxBirthdateTime);
    Calendar birthdate = getBirthdate();
    String birthdateText = DateUtil.getLongDateFormatter().format(birthdate.getTime());
    mBirthdateValue.setText(birthdateText);
    mCurrentUser.setBirthdate(birthdate.getTime());
  }

  private void weightChanged() {
    // Wheel scrolls wait 500 ms, so a fast spin produces one user update instead of one for each
    // step.
    weightChanged(500);
  }

  /**
   * The handler is created on the first weightChanged call. That first call happens during
   * onCreate, so the handler belongs to the thread running onCreate.
   */
  private boolean mCurrentWeightRunnableHandlerConfigured = false;
  private WeightChangedHandler mCurrentWeightRunnableHandler = null;

  private void weightChanged(int delay) {
    if (!mCurrentWeightRunnableHandlerConfigured) {
      mCurrentWeightRunnableHandlerConfigured = true;
      mCurrentWeightRunnableHandler = new WeightChangedHandler();
    }
    mCurrentWeightRunnableHandler.sendEmptyMessageDelayedWithCancel(WeightChangedHandler.MESSAGE_CHANGED, delay);
  }

  private class WeightChangedHandler extends Handler {
    public static final int MESSAGE_CHANGED = 0;

    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MESSAGE_CHANGED:
          // Joins the whole-pound text with the decimal suffix. For example, "172" and ".4" give
          // "172.4", which is parsed back to a float.
          String weightString = String.format("%s%s", mWeightNumericAdapter.getItemText(mWeightWholeNumbersWheelView.getCurrentItem()),
                                  sDecimals[mWeightDecimalsWheelView.getCurrentItem()]);
          mWeightValue.setText(weightString);
          float weight = Float.parseFloat(weightString);
          mCurrentUser.setCurrentWeight(weight);
          // Outside update mode, the starting weight follows every change of the current weight.
          if (!mUserUpdate)
            mCurrentUser.setStartingWeight(weight);
          break;
        default:
          super.handleMessage(msg);
          break;
      }
    }

    // Drops any pending message of the same kind so only the latest change is applied.
    public void sendEmptyMessageDelayedWithCancel(int what, int delay) {
      removeMessages(what);
      sendEmptyMessageDelayed(what, delay);
    }
  }

  private void heightChanged() {
    String height = String.format("%s'%s\"",
        mHeightFeetNumericAdapter.getItemText(mHeightFeetWheelView.getCurrentItem()),
        mHeightInchesNumericAdapter.getItemText(mHeightInchesWheelView.getCurrentItem()));
    mHeightValue.setText(height);
    // Converts the selection to total inches from the adapters' values. For example, 5'7" stores
    // 5*12 + 7 = 67.
    int heightInches = mHeightFeetNumericAdapter.getItemValue(mHeightFeetWheelView.getCurrentItem()) * 12 + 
                       mHeightInchesNumericAdapter.getItemValue(mHeightInchesWheelView.getCurrentItem());
    mCurrentUser.setHeight(heightInches);
  }

  @Override
  public boolean handleBackButton() {
    // Returns true after closing an open picker and clearing the row highlight. When no picker is
    // showing it returns false and does nothing else.
    if (mPickers.getVisibility() == View.VISIBLE) {
      showPicker(null);
      selectionChanged(null, null);
      return true;
    }
    return false;
  }

  @Override
  public boolean showAds() {
    return false;
  }

  @Override
  public String getWindowTitleText() {
    return "Calculate your BMI";
  }

  @Override
  public boolean isModuleEnabled() {
    return false;
  }

}
