package com.prilaria.android.baseapp.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.baseapp.helpers.EHPropertiesList;
import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.helpers.SbdSettings;
import com.prilaria.android.baseapp.templates.ModuleActivity;
import com.prilaria.android.mcc.R;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides the base Login Activity for all SBD apps
 * 
 */
public abstract class LoginActivity extends ModuleActivity implements LoginService.LoginServiceDelegate {
	
	private static final String TAG = "EDH::BaseApplication::LoginActivity";
	
	public static final String LOGIN_IGNORE = "LoginIgnore";
	
	public static final String EXTRA_ACTIVITY_FOR_RESULT = "ActivityForResult";
	
	/**
	 * Reference to form entities by name ({@link FormReference}
	 */
	private Map<String, FormReference> mFormReferences = new HashMap<String, FormReference>();

	/**
	 * Inflater for parsing form layout 
	 */
	private LayoutInflater mInflater = null;
	
	/**
	 * Whether the last failure was rejected credentials rather than a network problem
	 */
	private boolean mUserPasswordFail = false;
	
	/**
	 * Performs the actual login transaction for a valid and pre-validated login model
	 */
	private LoginService mLoginService = null;
	
	private EHPropertiesList mPropertiesList = null;
	
	private TextView mCurrentTextView = null;
	
	/**
	 * Model for the login and registration consumption in the UIView
	 */
	protected LoginModel mModel = null;
	
	/**
	 * Specifies the Activity/ModuleActivity that will be initiated once
	 * login has successfully completed.
	 */
	private Intent mCompleteIntent = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout and the "login" key go to the ModuleActivity onCreate overload, so the base
		// class sets up the screen before any findViewById below.
		super.onCreate(savedInstanceState, getIntent(),R.layout.login, "login");
		
		// Register viewing of this particular page based on if the webservices are configured for use
		BaseApplication application = BaseApplication.getInstance();
		application.logPageForKeys(this, "omniture", "channel");
		
		// Default result is cancelled; only loginComplete switches it to RESULT_OK, so backing out
		// reports a cancel to a caller that started this for a result.
		setResult(Activity.RESULT_CANCELED);
		// Need to retrieve the inflator
		mInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		
		// Create references to each of the password fields, and which field they will be 
		// validated against, if applicable
		EHPropertiesList activityPrefSet = getActivityPrefSet();
		
		// Configure app specific theme, if applicable
		configureWindowTitle();
		
		// Setup the Form Fields that will be used
		EHPropertiesList.ArrayHelper fieldsArray = activityPrefSet.getArray("fieldsArray");
		// Each item of fieldsArray is itself an array of field definitions and becomes one
		// bordered group of rows on the form.
		List<Object> fieldsArrayItems = fieldsArray.getItems();
		
		LinearLayout fieldsets = (LinearLayout) findViewById(R.id.fieldsets);
		for(Object item : fieldsArrayItems) {
			// Inflated with no parent, so the layout params may be null and are created below
			// before the margins are set.
			LinearLayout loginFields = (LinearLayout) mInflater .inflate(R.layout.login_fields, null);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) loginFields.getLayoutParams();
			if(params == null) {
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			// Leaves a 5 pixel gap above and below each group so stacked groups do not touch.
			params.bottomMargin = 5;
			params.topMargin = 5;
			loginFields.setLayoutParams(params);
			fieldsets.addView(loginFields);
			// The group is attached first, then filled; addSubViewItems also records each field in
			// mFormReferences.
			addSubViewItems(loginFields, item);
		}
		
		TextView instructionTextView = (TextView) findViewById(R.id.instruction_text);
		if(null != instructionTextView) {
		  // An empty string clears the label when no header text is configured.
		  String label = activityPrefSet.getString("login_header_label", "");
		  instructionTextView.setText(label);
		}
		
		// Setup the Submit Button
		Button nextButton = (Button) findViewById(R.id.next_button);
		// Configure the key button on this screen
	    this.getHelper().styleButton(nextButton);
		nextButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				submitLogin();
			}
		});
		
		Button needAccountButton = (Button) findViewById(R.id.need_account_button);
		Drawable btnDrawable = BaseApplication.getDrawableFromResourceName("black_register_button", this);
		if(null != btnDrawable) {
			// Only overrides the layout background when the named drawable resource exists in this
			// app.
			needAccountButton.setBackgroundDrawable(btnDrawable);
		}
		needAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands off to the registration screen and finishes this one, so back from
				// registration does not return here.
				Intent intent = new Intent(LoginActivity.this, BaseApplication.getInstance().getApplicationControlCenter().getRegistrationActivityClass());
				intent.putExtra("StartImmediately", true);
				startActivity(intent);
				finish();
			}
			
		});
		
		TextView forgotPasswordLink = (TextView) findViewById(R.id.forgot_password_link);
		forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 // With no configured link the tap does nothing.
				 String url = getActivityPrefSet().getString("forgot_password_link", null);
				 if (null != url) {
					 Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					 startActivity(browserIntent);
				 }
			}
			
		});
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	// ------------------------------------------------------------------------
	// Dialog Handling
	// ------------------------------------------------------------------------
	/**
	 * Defines the dialog types which may be created for this activity.
	 */
	private static final int DIALOG_SUBMITTING = 0;
	/**
	 * These ids are passed to showDialog and removeDialog; DIALOG_SUBMITTING is 0, and each id
	 * picks one case in onCreateDialog.
	 */
	private static final int DIALOG_SUBMIT_FAILED = 1;
	private static final int DIALOG_NEWSLETTER_FAIL = 2;
	private static final int DIALOG_NETWORK_OFFLINE = 3;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_SUBMITTING:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setIndeterminate(true);
				progressDialog.setMessage("Logging in... this may take a moment");
				progressDialog.setCancelable(false);
				dialog = progressDialog;
				break;
			case DIALOG_SUBMIT_FAILED:
				String message;
				// Chosen when the dialog is built; the OK button removes it rather than
				// dismissing, so the next failure rebuilds it and picks up the current
				// mUserPasswordFail.
				if (mUserPasswordFail) {
					message = "Sorry, your email address or password have not been recognized by our system";
				} else {
					message = "Sorry, could not access your account. Check your network connection and try again";
				}
				
			    dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {removeDialog(DIALOG_SUBMIT_FAILED);}})
				.create();
				break;
			case DIALOG_NEWSLETTER_FAIL:
				dialog = new AlertDialog.Builder(this)
				.setMessage("Could not sign up for newsletter. Check your network and try again.")
				.setNegativeButton("OK", null)
				.create();
				break;
			case DIALOG_NETWORK_OFFLINE:
				dialog = new AlertDialog.Builder(this)
				.setMessage("Network Status - This feature requires a wifi or wireless connection to the internet")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {removeDialog(id);}})
				.create();
				break;
			default:
				// Ids not handled here fall through to the base class dialogs.
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	public boolean handleBackButton() {
		return false;
	}
	
	/**
	 * Ads are never shown on this screen
	 */
	public boolean showAds() {
		return false;
	}
	
	/**
	 * Never include this view as active for the application
	 */
	public boolean isModuleEnabled() {
		return false;
	}
	
	/**
	 * Submits the login request to service and provides dialog interest to the user
	 */
	public void submitLogin() {
			// Hide any previously shown field errors
			resetErrors();
			
			
			// Closes the soft keyboard of the last focused text field so it does not cover the
			// progress or error dialog.
			if(mCurrentTextView != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mCurrentTextView.getWindowToken(), 0);
				mCurrentTextView = null;
			}
			
			// This will indicate if a field has failed
			if (validateFields()) {
					// Validation runs before the network check, so field errors show even when
					// offline.
					if(!isOnline()) {
							showDialog(DIALOG_NETWORK_OFFLINE);
					} else {
						// A new service per submit, built from the current preference set.
						mLoginService = new LoginService(this, getActivityPrefSet());
						// The progress dialog is shown before the request starts, so a failure
						// inside loginUserWithModel can remove it before the failure dialog opens.
						showDialog(DIALOG_SUBMITTING);
						loginUserWithModel();
					}
			}
	}
	
	/**
	 * Display an error based upon error received
	 */
	private void showFormError(FormReference formReference, String errorMessage) {
		
		// Set label text and visible
		if (formReference != null && formReference.errorFieldReference != null) {
			formReference.errorFieldReference.setText(errorMessage);
			formReference.errorFieldReference.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Validate the form before attempting to register/login
	 */
	private boolean validateFields() {
		// Every field is checked rather than stopping at the first failure, so all errors show at
		// once.
		boolean validateSuccess = true;
		
		// Loop through each item checking for fields we can validate
		Collection<FormReference> values = mFormReferences.values();

		// Iterate through the form fields to validate them
		for (FormReference formReference : values) {
			// If fieldProperty is emailAddress, check that it is not empty
			if ("emailAddress".equals(formReference.fieldProperty)) {
				// Only empty text fails; no format check is made on the email address.
				if(formReference.fieldReference != null && (formReference.fieldReference.getText() == null || formReference.fieldReference.getText().length() == 0)) {
					showFormError(formReference, "Please enter a valid email address");
					validateSuccess = false;
				}
			} else if ("username".equals(formReference.fieldProperty)) {
				if(formReference.fieldReference != null && (formReference.fieldReference.getText() == null || formReference.fieldReference.getText().length() == 0)) {
					showFormError(formReference, "Please enter a username");
					validateSuccess = false;
				}
			} else if ("password".equals(formReference.fieldProperty)) {
				if(formReference.fieldReference != null && (formReference.fieldReference.getText() == null || formReference.fieldReference.getText().length() == 0)) {
					showFormError(formReference, "Please enter a password");
					validateSuccess = false;
				}
			} else if ("confirmPassword".equals(formReference.fieldProperty)) {
				if(formReference.fieldReference != null && (formReference.fieldReference.getText() == null || formReference.fieldReference.getText().length() == 0)) {
					showFormError(formReference, "Please verify your password");
					validateSuccess = false;
				}
			} else if ("termsAndConditions".equals(formReference.fieldProperty)) {
				// The terms field counts only when it is a CheckBox; an unchecked box fails.
				if (formReference.fieldReference != null && (formReference.fieldReference instanceof CheckBox) ) {
					if(!((CheckBox)formReference.fieldReference).isChecked()) {
						showFormError(formReference, "Please agree to complete login");
						validateSuccess = false;
					}
				}
			}
		}
		
		return validateSuccess;
	}
	
	
	/**
	 * Builds the rows for one group of form fields and adds them to the parent view
	 * 
	 * @param v Parent view for adding children subviews
	 * @param fieldItemsObject Child properties to add as subviews
	 */
	private void addSubViewItems(ViewGroup v, Object fieldItemsObject) {
		// Loop through the form fields subviews
		EHPropertiesList.ArrayHelper fieldItems = (EHPropertiesList.ArrayHelper)fieldItemsObject;
		View rowView = null;

		// Each group gets its own vertical container, so rows stack and dividers apply per group.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout tableView = new LinearLayout(this);
		tableView.setOrientation(LinearLayout.VERTICAL);
		v.addView(tableView, params);

		List<Object> items = fieldItems.getItems();
		int itemsCount = items.size();

		// getting each field prop list
		mPropertiesList = getActivityPrefSet();
		
		for (int i=0; i<itemsCount; i++) {
			Object item = items.get(i);
			if(item instanceof EHPropertiesList) {
				EHPropertiesList fieldObject = (EHPropertiesList)item;
				
				// Missing keys read as empty strings; an unknown fieldType adds no row and no form
				// reference.
				String fieldType = fieldObject.getString("fieldType", "");
				String fieldLabel = fieldObject.getString("fieldLabel", "");
				final String placeholder = fieldObject.getString("placeholder", "");
				
				FormReference formReference = new FormReference();
				formReference.fieldProperty = fieldObject.getString("fieldProperty", "");
				
				rowView = null;
				
				// Determine if edit line field
				if ("TextFieldTableCell".equals(fieldType)) {
					
						rowView = mInflater.inflate(R.layout.registration_text_field, null);
						tableView.addView(rowView);
						
						TextView label = (TextView) rowView.findViewById(R.id.label);
						label.setText(fieldLabel);
						
						final EditText editText = (EditText) rowView.findViewById(R.id.edit);
						editText.setHint(placeholder);
						// Turns off keyboard suggestions for these fields.
						editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
						
						// Fields other than the password are pre-filled from the "__" prefixed
						// preference, for example "__emailAddress" saved by the last login
						// attempt.
						if(!"Password".equalsIgnoreCase(formReference.fieldProperty)) {
							String value = mPropertiesList.getString("__" + formReference.fieldProperty, null);
							if(null != value) {
								editText.setText(value);
							}
						}
						editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								if(hasFocus) {
									// Remembers the focused field so submitLogin can hide the
									// keyboard from its window.
									mCurrentTextView = editText;
								}								
							}
						});
						// Configure the text field based on it's contents
						if (formReference.fieldProperty != null && formReference.fieldProperty.toLowerCase().contains("password")) {
							editText.setTransformationMethod(new PasswordTransformationMethod());
						}
						formReference.fieldReference = editText;
						formReference.errorFieldReference = (TextView) rowView.findViewById(R.id.error_text_field);
				}
				// Determine if button field
				else if ("WebViewTableCell".equals(fieldType)) {
					rowView = mInflater.inflate(R.layout.registration_button_field, null);
					tableView.addView(rowView);
					SbdActivityHelper.configureHighlighButton(rowView, BaseApplication.getInstance().getListHighlightColor());
					Button button = (Button) rowView.findViewById(R.id.button);
					button.setText(fieldLabel);
					button.setHint(fieldObject.getString("placeholder", ""));
					// Button rows get no error label, so errors for them cannot be shown.
					formReference.fieldReference = button;
				}
				// Determine if check field
				else if ("UISwitchTableCell".equals(fieldType)) {
					rowView = mInflater.inflate(R.layout.registration_check_field, null);
					tableView.addView(rowView);
					TextView label = (TextView) rowView.findViewById(R.id.label);
					label.setText(fieldLabel);
					CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.checkbox);
					checkBox.setHint(fieldObject.getString("placeholder", ""));
					formReference.fieldReference = checkBox;
					formReference.errorFieldReference = (TextView) rowView.findViewById(R.id.error_text_field);
				}

				if (rowView != null) {
					// Keyed by fieldProperty; a later field with the same property replaces the
					// earlier one in the map.
					mFormReferences.put(formReference.fieldProperty, formReference);
					
					// Remove the divider from the last line
					if( i == itemsCount -1) {
						View dividerView = rowView.findViewById(R.id.divider);
						dividerView.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
	/**
	 * This will retrieve a string from the completed form based on it's property name.
	 * This is used for validation and respond to form messages for a particular parameter.
	 * @param fieldProperty This field will be matched to the reference dictionary
	 * @param emptyValue This is the value to return if the form field is either not found or otherwise empty
	 * @return Provided form field value
	 */
	private String getFormString(String fieldProperty, String emptyValue) {
		String results = emptyValue;
		// A null or empty property name returns emptyValue without a lookup.
		if(fieldProperty != null && fieldProperty.length() != 0) {
			
			FormReference formReference = mFormReferences.get(fieldProperty);
			try {			
				if(formReference != null) {
					// Blank text counts as missing and returns emptyValue, so the model gets null
					// rather than "" for empty fields.
					String text = formReference.fieldReference.getText().toString();
					if (text != null && text.length() > 0) {
						results = text;
					} else {
						Log.w(TAG, "getFormString(). Value not found: " + fieldProperty);
					}
				} else {
					Log.w(TAG, "getFormString(). Value not found: " + fieldProperty);
				}
			} catch (Exception e) {
				Log.e(TAG, "getFormString(). Value not found: " + fieldProperty);			
			}
		}
		
		return results;
	}
	
	/**
	 * Updates the authentication model and passes the model along to the upload service
	 */
	private void loginUserWithModel() {
		mModel = new LoginModel(getActivityPrefSet(), ModuleActivity.getSbdSettings());
		
		try {
			
			mModel.setEmailAddress(getFormString("emailAddress", null));
			mModel.setPassword(getFormString("password", null));
			
			// Overload preferences set with local value
			EHPropertiesList activityPrefSet = getActivityPrefSet();
			activityPrefSet.beginEditing();
			// Saves the entered email so the next screen opening pre-fills it.
			activityPrefSet.putString("__emailAddress", mModel.getEmailAddress());
			activityPrefSet.commitEditing();

			// Trigger actual login through LoginService
			mLoginService.loginUserWithModel(mModel);
			
		} catch (Exception e) {
			// An exception here is treated as a network-style failure, not rejected credentials.
			mUserPasswordFail = false;
			Log.e(TAG, "Failed to login user.", e);
			removeDialog(DIALOG_SUBMITTING);
			showDialog(DIALOG_SUBMIT_FAILED);
		}
	}
	
	/**
	 * Clears out the error fields for a refreshed entry 
	 */
	private void resetErrors() {
		Collection<FormReference> values = mFormReferences.values();
		
		// Iterate through all fields to reset each back to an inactive state
		for (FormReference formReference : values) {
			if (formReference.errorFieldReference != null) {
				formReference.errorFieldReference.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Uses the response HashMap to match against the let server define field 
	 * errors to mark which fields were invalid and provide optional feedback to the user
	 */
	private void handleFormError() {
		
		// Server field errors are keyed by fieldProperty; keys with no matching field or no error
		// label are skipped.
		LoginException loginException = mLoginService.getErrors();
		
		// Loop through each item checking for fields we can validate
		resetErrors();
		
		// Iterate through the form fields defined in the response
		if (loginException != null) {
			Map<String, String> userInfo = loginException.getUserInfo();
			
			for(String key : userInfo.keySet()) {
				FormReference formReference = mFormReferences.get(key);
				if (formReference != null) {			
					if (formReference.errorFieldReference != null) {
						String errorMessage = userInfo.get(key);
						formReference.errorFieldReference.setText(errorMessage);
						formReference.errorFieldReference.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
	
	/**
	 * Provide the intent identity for what Activity, ModuleActivity
	 * that will be activated once login has been successfully completed.
	 */
	protected void setCompleteIntent(Intent completeIntent) {
		mCompleteIntent = completeIntent;
	}
	
	/**
	 * Provide the intent identity for what Activity, ModuleActivity
	 * that will be activated once login has been successfully completed
	 */
	protected Intent getCompleteIntent() {
		
		
		// Built once and cached; a value from setCompleteIntent wins over the home module default.
		if(mCompleteIntent == null) {
			SbdSettings sbdSettings = SbdActivityHelper.getSbdSettings();
			EHPropertiesList applicationPreferences = sbdSettings.getApplicationPrefSet();
			
			// Defaults to the home screen at index 0 when no start page index is specified
			int homeModuleIndex = applicationPreferences.getInt("start_page_index", 0);
			
			@SuppressWarnings( { "static-access", "boxing" })
			String homeModulePname = String.format("module_v2_%d", homeModuleIndex);
			Class<?> activityClass = SbdActivityHelper.getActivityClassForModule(homeModulePname);
			Intent homeIntent = new Intent(this, activityClass);
			homeIntent.putExtra("module_pname", homeModulePname);
			homeIntent.putExtra("startModule", homeModuleIndex);
			
			mCompleteIntent = homeIntent;
		}
		
		return mCompleteIntent;
	}

	/**
	 * Delegate when successfully created a LoginModel datamodel
	 */
	protected void loginUserWithModelSuccess(int loginResult) {
		loginComplete();
	}
	
	/**
	 * If successful due to registration or login, should be kicked back to then navigate the 
	 * user to the appropriate screen.
	 */
	private void loginComplete() {
		
		removeDialog(DIALOG_SUBMITTING);
		
		Intent intent = getIntent();
		// The result is set before finish so the calling activity receives RESULT_OK.
		setResult(Activity.RESULT_OK);
		boolean activityForResult = intent.getBooleanExtra(EXTRA_ACTIVITY_FOR_RESULT, false);
		// When started for a result, the caller takes over and no next screen is launched.
		if (!activityForResult) {
			// Intent to be initiated once successfully logged in
			startActivity(getCompleteIntent());
		}
		finish();
		
	}
	
	/**
	 * Failed during the attempt to login with the data model
	 * @param userPasswordFail
	 */
	protected void loginFailed(boolean userPasswordFail) {
		mUserPasswordFail = userPasswordFail;
		removeDialog(DIALOG_SUBMITTING);
		showDialog(DIALOG_SUBMIT_FAILED);
	}

	// ------------------------------------------------------------------------
	// REST Service Callback
	// ------------------------------------------------------------------------
	
	@Override
	public void loginResultsWithStatus(boolean success, int loginResult) {
			if(!success) {
					handleFormError();
					// Stop the "Loading..." dialog
					removeDialog(DIALOG_SUBMITTING);
					// A result of 0 is taken as rejected credentials; other failure results show
					// only the field errors.
					if (loginResult == 0) {
						mUserPasswordFail = true;
						showDialog(DIALOG_SUBMIT_FAILED);
					}
			} else {
					// Only a completed LoginRequest leads on to success; other request types are
					// ignored.
					switch(mLoginService.getLoginRequestType()){
							case LoginRequest:
								loginUserWithModelSuccess(loginResult);
								break;
							default:
								break;
					}
			}
	}
	
	/**
	 * This class contains properties for each field on the login form. This class is broken
	 * into its own class so we can access its properties from a map.
	 *
	 */
	private class FormReference {
		/**
		 * The property name is also the key of this reference in mFormReferences.
		 */
		public String fieldProperty;
		public TextView fieldReference;
		public TextView errorFieldReference;
	}
}
