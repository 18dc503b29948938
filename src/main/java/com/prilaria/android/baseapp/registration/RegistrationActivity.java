/*
 * Builds a sign-up form from the activity's preference set and drives a chain of server requests
 * that registers the user. Each fieldset in "fieldsArray" is inflated into its own container.
 * Every field that yields a view is recorded in mFormReferences under its fieldProperty, and
 * validation, value reading and server error display all look fields up there. Submitting
 * validates locally, then asks a RegistrationService for a token. The service answers through
 * registrationResultsWithStatus, which moves from token to registration to optional newsletter
 * signup and finally opens the start module.
 */
package com.prilaria.android.baseapp.registration;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.baseapp.WebBrowserActivity;
import com.prilaria.android.baseapp.helpers.EHPropertiesList;
import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.templates.ModuleActivity;
import com.prilaria.android.mcc.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class RegistrationActivity extends ModuleActivity implements
		RegistrationService.RegistrationServiceDelegate {
	
	private static final String LOGTAG = "EDH::BaseApplication::RegistrationActivity";

	/**
	 * Ids passed to showDialog; onCreateDialog builds the matching dialog, and any other id goes
	 * to the superclass.
	 */
	private static final int DIALOG_SUBMITTING = 0;
	private static final int DIALOG_SUBMIT_FAILED = 1;
	private static final int DIALOG_NEWSLETTER_FAIL = 2;
	
	public static final String REGISTRATION_IGNORE = "RegistrationIgnore";
	
	/**
	 * Keyed by fieldProperty, so a later field with the same property replaces the earlier entry;
	 * only fields that produced a view are added.
	 */
	private Map<String, FormReference> mFormReferences = new HashMap<String, FormReference>();
	private LayoutInflater mInflater = null;
	
	/**
	 * Replaced on each submit; every later step of the request chain reads this instance.
	 */
	private RegistrationService mRegistrationService = null;
	
	/**
	 * Field that last gained focus, set by each text field's focus listener; submitRegistration
	 * uses it to hide the soft keyboard and then clears it.
	 */
	private TextView mCurrentTextView = null;
	
	/**
	 * Built from the form once a token arrives; the newsletter step reads its email address.
	 */
	protected RegistrationModel mModel = null;

	/**
	 * Server message from the last failed reply, shown in the submit-failed dialog; null when the
	 * reply had no body or no "Message" entry.
	 */
	private String mLastMessage = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getIntent(), R.layout.registration, "registration");
		
		BaseApplication baseApp = BaseApplication.getInstance();
		
 		baseApp.logPageForKeys(this, "omniture", "channel");

 		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		EHPropertiesList prefs = getActivityPrefSet();
		this.configureWindowTitle();
		
		// Each item of this array is itself an array of field definitions and becomes one
		// fieldset; addSubViewItems casts it as such.
		EHPropertiesList.ArrayHelper array = prefs.getArray("fieldsArray");
		List<Object> fieldArray = array.getItems();
		
		final LinearLayout fieldsets = (LinearLayout) findViewById(R.id.fieldsets);
		
		for (Object fieldItems : fieldArray) {
			
			final LinearLayout registrationFields = (LinearLayout) mInflater.inflate(R.layout.registration_fields, null);

			// Inflating with a null parent leaves no layout params, so default full-width,
			// wrap-height params are made before the 5-pixel margins are set.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) registrationFields.getLayoutParams();
			if (lp == null) {
				lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			lp.bottomMargin = 5;
			lp.topMargin = 5;
			registrationFields.setLayoutParams(lp);
			
			
			// The container is attached before it is filled; addSubViewItems adds a vertical list
			// of cells inside it.
			fieldsets.addView(registrationFields);
			addSubViewItems(registrationFields, fieldItems);
		}
		
		TextView instructionTextView = (TextView) findViewById(R.id.instruction_text);

		if (instructionTextView != null) {
			instructionTextView.setText(prefs.getString("registration_header_label", ""));
		}
		
		final Button nextButton = (Button) findViewById(R.id.next_button);
		this.getHelper().styleButton(nextButton);
				
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submitRegistration();
			}
		});
		
		final Button haveAccountButton = (Button) findViewById(R.id.have_account_button);
		
		// When the lookup returns null the button keeps the background from its layout.
		Drawable signinButtonDrawable = BaseApplication.getDrawableFromResourceName("black_signin_button", this);

		if (signinButtonDrawable != null) {
			haveAccountButton.setBackgroundDrawable(signinButtonDrawable);
		} 

		
		haveAccountButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switching to sign-in replaces this screen: the login activity class comes from
				// the application control center and this activity finishes.
				Intent intent = new Intent(RegistrationActivity.this, BaseApplication.getInstance().getApplicationControlCenter().getLoginActivityClass());
				startActivity(intent);
				
				RegistrationActivity.this.finish();
			}
		});
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			// Not cancelable, so it stays until removeDialog is called when the request chain ends
			// or fails.
			case DIALOG_SUBMITTING: {
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;
				progressDialog.setIndeterminate(true); 
				progressDialog.setMessage("Registering... this may take a moment");
				progressDialog.setCancelable(false);
			}
			break;

			case DIALOG_SUBMIT_FAILED: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				// The message uses mLastMessage as it is when the dialog is first built; removing
				// the dialog on OK discards the cached instance, so the next failure builds it
				// again with the new message.
				dialog = builder.setMessage(String.format("Registration failed. %s", mLastMessage != null ? mLastMessage : ""))
					.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							RegistrationActivity.this.removeDialog(DIALOG_SUBMIT_FAILED);
						}
					}).create();
			}
			break;
			
			case DIALOG_NEWSLETTER_FAIL: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				dialog = builder.setMessage("Could not sign up for newsletter but you have successfully registered.")
					.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Dismissing this notice still finishes registration and opens the
							// start module, since the account itself was created.
							RegistrationActivity.this.registrationComplete();
						}
					}).create();
			}
			break;
			
			default: {
				dialog = super.onCreateDialog(id);
			}
			break;
		}
		
		return dialog;
	}
	
	@Override
	public boolean handleBackButton() {
		return false;
	}
	
	@Override
	public boolean showAds() {
		return false;
	}
	
	@Override
	public boolean isModuleEnabled() {
		return false;
	}
	
	public void submitRegistration() {
		// Errors from an earlier attempt are hidden first, so only the ones found now are visible.
		resetErrors();
		
		// Hides the soft keyboard opened for the focused field before any dialog appears.
		if (mCurrentTextView != null) {

			InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mCurrentTextView.getWindowToken(), 0);

			mCurrentTextView = null;
		}
		
		if (validateFields()) {
            mRegistrationService = new RegistrationService(this, this.getActivityPrefSet());
			
			try {
				// Starts the chain, and the reply is handled in registrationResultsWithStatus. A
				// RegistrationException thrown here goes straight to the failure dialog, so the
				// progress dialog is shown only when no exception is thrown.
				mRegistrationService.getToken();

				showDialog(DIALOG_SUBMITTING);				
			} catch (RegistrationException e) {
				e.printStackTrace();
				
				showDialog(DIALOG_SUBMIT_FAILED);
			}
	
		}
	}

	private void showFormError(FormReference ref, String message) {

		if (ref != null && ref.errorFieldReference != null) {
			ref.errorFieldReference.setText(message);
			ref.errorFieldReference.setVisibility(View.VISIBLE);
		}
	}
	

	private boolean validEmail(String value) {
		
		boolean success = false; 
		
		if (value != null) {
		
			if (value.contains(" ") == false) {
			
				int atIndex = value.indexOf("@");
				
				if (atIndex != -1) {
					
					
					String domain = value.substring(atIndex + 1, value.length());
					
					if (domain.length() >= 3) {
					 
						int periodIndex = domain.indexOf(".");
						
						if (periodIndex != -1) {
							success = true;
						}

					}
					

				}
			}
		}
		
		return success;
	}
	
	/**
	 * Checks each recorded field by its fieldProperty and shows an error under every failing field
	 * rather than stopping at the first. Returns false if any check failed; fields with other
	 * properties are not checked.
	 */
	private boolean validateFields() {
		boolean results = true;
		String password = null;
		String confirmPassword = null;
		FormReference confirmPasswordReference = null;
		boolean ignoreConfirmPassword = false;
		
		for (FormReference ref : mFormReferences.values()) {
			
			if ("emailAddress".equals(ref.fieldProperty)) {
				// An empty email and a malformed one show the same message.
				if (ref.fieldReference != null && (ref.fieldReference.getText() == null || ref.fieldReference.getText().length() == 0)) {
					
					showFormError(ref, "Please enter a valid email address");
					
					results = false;
				} else if (ref.fieldReference != null && ref.fieldReference.getText() != null && this.validEmail(ref.fieldReference.getText().toString()) == false) {
					
					showFormError(ref, "Please enter a valid email address");
					
					results = false;
				}	
				
			} else if ("username".equals(ref.fieldProperty)) {
				if (ref.fieldReference != null && (ref.fieldReference.getText() == null || ref.fieldReference.getText().length() == 0)) {
					showFormError(ref, "Please enter a username");
					
					results = false;
				}	
			} else if ("password".equals(ref.fieldProperty)) {
				password = ref.fieldReference.getText().toString();
				
				if (ref.fieldReference != null && (ref.fieldReference.getText() == null || ref.fieldReference.getText().length() == 0)) {
					
					showFormError(ref, "Please enter a password");
					
					results = false;
				}	
			} else if ("confirmPassword".equals(ref.fieldProperty)) {
				confirmPassword = ref.fieldReference.getText().toString();
				confirmPasswordReference = ref;
				
				if (ref.fieldReference != null && (ref.fieldReference.getText() == null || ref.fieldReference.getText().length() == 0)) {
					
					showFormError(ref, "Please verify your password");
					
					results = false;
					// An empty confirmation already has its own error, so the mismatch check below
					// is skipped.
					ignoreConfirmPassword = true;
				}

			} else if ("termsAndConditions".equals(ref.fieldProperty)) {
				
				// Only a checkbox can satisfy this rule; a terms field of another type is not
				// checked.
				if (ref.fieldReference != null && ref.fieldReference instanceof CheckBox) {
					CheckBox checkbox = (CheckBox) ref.fieldReference;
					
					if (checkbox.isChecked() == false) {
						showFormError(ref, "Please agree to complete registration");
						
						results = false;
					}
				}
				
			}
			
		}
		
		// Comparison happens only when both a password field and a confirm field exist.
		if (ignoreConfirmPassword == false && password != null && confirmPasswordReference != null && password.equals(confirmPassword) == false) {
			showFormError(confirmPasswordReference, "Does not match password");
			results = false;
		}
		

		return results;
	}
	
	/**
	 * Adds one vertical list to v and fills it with a cell for each field definition in
	 * fieldsObjects, which must be an EHPropertiesList.ArrayHelper. Items that are not property
	 * lists, unknown fieldTypes and web cells without a targetURL produce no cell and no form
	 * reference.
	 */
	private void addSubViewItems(ViewGroup v, Object fieldsObjects) {
		EHPropertiesList.ArrayHelper fieldsList = (EHPropertiesList.ArrayHelper) fieldsObjects;
		
		FormReference formReference;
		
		View cellView = null;
		
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		LinearLayout tableView = new LinearLayout(this);
		tableView.setOrientation(LinearLayout.VERTICAL);
		
		v.addView(tableView, lp);
		
		List<Object> items = fieldsList.getItems();
		
		final int itemsCount = items.size();
		
		EHPropertiesList propertiesList = getActivityPrefSet();
		 
		for (int index = 0; index < itemsCount; index++) {
			
			Object item = items.get(index);
			
			if (item instanceof EHPropertiesList) {
				final EHPropertiesList fieldObject = (EHPropertiesList) item;
				
				final String fieldType = fieldObject.getString("fieldType", "");
				final String fieldLabel = fieldObject.getString("fieldLabel", "");
				final String placeholder = fieldObject.getString("placeholder", "");
				
				formReference = new FormReference();
				formReference.fieldProperty = fieldObject.getString("fieldProperty", "");
				final String formRefKey = formReference.fieldProperty;
				
				cellView = null;
				
				
				if ("TextFieldTableCell".equals(fieldType) == true) {
					
					cellView = mInflater.inflate(R.layout.registration_text_field, null);
					
					tableView.addView(cellView);
					
					TextView label = (TextView) cellView.findViewById(R.id.label);
					label.setText(fieldLabel);
					
					final EditText editText = (EditText) cellView.findViewById(R.id.edit);

					editText.setHint(placeholder);		
					editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					// Prefills from the preference saved under "__" plus the property.
					// registerUserWithModel stores "__emailAddress" and "__username", so those two
					// come back filled in after a registration attempt.
					editText.setText(propertiesList.getString("__" + formReference.fieldProperty, null));
					
					editText.setOnFocusChangeListener(new OnFocusChangeListener() {

						@Override
						public void onFocusChange(View view, boolean hasFocus) {
							if (hasFocus == true) {
								mCurrentTextView = editText;
							}
						}
					
					});
					
					// Matched case-insensitively, so both "password" and "confirmPassword" are
					// masked.
					if (formRefKey != null && formRefKey.toLowerCase().contains("password")) {
						editText.setTransformationMethod(new PasswordTransformationMethod());
					}

					formReference.fieldReference = editText;
					// Error label that showFormError and handleFormError fill for this field.
					formReference.errorFieldReference = (TextView) cellView.findViewById(R.id.error_text_field); 
					
				} else if ("WebViewTableCell".equals(fieldType) == true) {
					// Without a target URL no button is made, and the field is left out of
					// mFormReferences.
					final String targetUrl = fieldObject.getString("targetURL", null);
					
					if (targetUrl != null && targetUrl.length() > 0) {
						
						cellView = mInflater.inflate(R.layout.registration_button_field, null);
						
						SbdActivityHelper.configureHighlighButton(cellView, BaseApplication.getInstance().getListHighlightColor());
						tableView.addView(cellView);
					
						Button button = (Button) cellView.findViewById(R.id.button);
						button.setText(fieldLabel);
						
						String placeHolder = fieldObject.getString("placeholder", "");
						
						if (placeHolder != null && placeHolder.length() > 0) {
							button.setHint(placeHolder);
						}

						button.setTextColor(Color.BLACK);
						
						SbdActivityHelper.configureHighlighButton(button, BaseApplication.getInstance().getListHighlightColor());
						
						button.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(RegistrationActivity.this, WebBrowserActivity.class);
	
								intent.putExtra(WebBrowserActivity.EXTRA_URL, targetUrl);
								intent.putExtra(WebBrowserActivity.EXTRA_TITLE, fieldLabel);
								
								startActivity(intent);
								
							}
						});
						
						// Recorded with no error label, so errors keyed to this property are not
						// displayed.
						formReference.fieldReference = button;
					}

				} else if ("UISwitchTableCell".equals(fieldType) == true) {
					cellView = mInflater.inflate(R.layout.registration_check_field, null);
					
					tableView.addView(cellView);
					
					TextView label = (TextView) cellView.findViewById(R.id.label);
					label.setText(fieldLabel);
					
					CheckBox checkField = (CheckBox) cellView.findViewById(R.id.checkbox); 
					checkField.setHint(fieldObject.getString("placeholder", ""));
					
					formReference.fieldReference = checkField;
					formReference.errorFieldReference = (TextView) cellView.findViewById(R.id.error_text_field);
				}
				
				if (cellView != null) { // We added a field
					
					mFormReferences.put(formRefKey, formReference);

					if (index == itemsCount - 1) { // last item: hide its bottom divider

						View divider = cellView.findViewById(R.id.divider);
						
						divider.setVisibility(View.GONE);

					}

				}
			}
		}
		
	}
	
	/**
	 * Returns the text of the field recorded for property, or defaultValue when there is no such
	 * field or its text is empty; an exception while reading is logged and also yields
	 * defaultValue.
	 */
	private String getFormString(String property, String defaultValue) {
		String result;
		
		FormReference ref = mFormReferences.get(property);
		
		try {
			if (ref != null) {
				result = ref.fieldReference.getText().toString();
				
				if (result != null && result.length() > 0) {
					return result;
				}
			}
		
			Log.w(LOGTAG, "getFormString(). Value not found: " + property);
		} catch (Exception e) {
			Log.e(LOGTAG, "getFormString(). Value not found: " + property);
		}
		
		result = defaultValue;
		
		return result;
		
	}
	
	/**
	 * Reads the checked state when the property's field is a checkbox; any other field, or none,
	 * yields defaultValue.
	 */
	private boolean getFormBoolean(String property, boolean defaultValue) {
		boolean result;
		
		FormReference ref = mFormReferences.get(property);
		
		try {
			if (ref != null && ref.fieldReference instanceof CheckBox) {
				CheckBox field = (CheckBox) ref.fieldReference;
				
				result = field.isChecked();
			} else {
				Log.w(LOGTAG, "getFormBoolean(). Value not found: " + property);
				
				result = defaultValue;
			}
		} catch (Exception e) {
			Log.e(LOGTAG, "getFormBoolean(). Value not found: " + property);

			result = defaultValue;
		}
		
		return result;
		
	}
	
	/**
	 * Runs when the token request succeeds. The token is the "Message" entry of the reply, and a
	 * missing entry throws and ends in registerFailed like any other exception here. Empty form
	 * fields go into the model as null.
	 */
	private void registerUserWithModel(JSONObject results) {
		
		mModel = new RegistrationModel(this.getActivityPrefSet(), ModuleActivity.getSbdSettings());
		
		try {
			
			String token = results.getString("Message");
			
			mModel.setToken(token);
			mModel.setEmailAddress(this.getFormString("emailAddress", null));
			mModel.setUsername(this.getFormString("username", null));
			mModel.setPassword(this.getFormString("password", null));
			mModel.setConfirmPassword(this.getFormString("confirmPassword", null));
			mModel.setTermsAndConditions(this.getFormBoolean("termsAndConditions", false));
			mModel.setSignupForNewsletter(this.getFormBoolean("signupForNewsletter", false));
			
			EHPropertiesList prefs = this.getActivityPrefSet();
			
			// Email and username are saved so the form can prefill them next time; the password
			// fields are not saved.
			prefs.beginEditing();
			prefs.putString("__emailAddress", mModel.getEmailAddress());
			prefs.putString("__username", mModel.getUsername());
			prefs.commitEditing();
			
			// The reply to this request is handled by the RegistrationRequest case of
			// registrationResultsWithStatus.
			mRegistrationService.registerUserWithModel(mModel);
			
		} catch (Exception e) {
			Log.e(LOGTAG, "Failed to register user.", e);
		
			registerFailed();
		}
		
	}
	
	private void resetErrors() {
		for (FormReference ref : mFormReferences.values()) {
			if (ref.errorFieldReference != null) {
				ref.errorFieldReference.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Shows each message from the service's error map under the field whose fieldProperty equals
	 * its key; keys without a matching field or error label are skipped here.
	 */
	private void handleFormError() {
		RegistrationException errors = mRegistrationService.getErrors();
		
		resetErrors();
		if (errors != null) {
			Map<String, String> errorMap = errors.getUserInfo();
			String key;
			FormReference ref;
			String message;
			
			for (Iterator<String> iterator = errorMap.keySet().iterator(); iterator.hasNext();) {
				key = iterator.next();
				ref = mFormReferences.get(key);
				
				if (ref != null && ref.errorFieldReference != null) {
					message = errorMap.get(key);

					ref.errorFieldReference.setText(message);
					ref.errorFieldReference.setVisibility(View.VISIBLE);
				}
			}
			
		} 
	}
	
	/**
	 * Goes on to the newsletter step only when a "signupForNewsletter" checkbox exists and is
	 * checked, reading the box itself rather than the model; otherwise the flow ends here.
	 */
	protected void registerUserWithModelSuccess(JSONObject results) {
		FormReference ref = mFormReferences.get("signupForNewsletter");
		boolean signupforNewsletter = false;
		
		if (ref != null && ref.fieldReference instanceof CheckBox) {
			CheckBox field = (CheckBox) ref.fieldReference;
			if (field.isChecked()) {
				signupforNewsletter = true;
			} 
		} 

		if (signupforNewsletter == true) {
			signupUserForNewletterWithEmailAddress();
		} else 
			registrationComplete();
		
	}
	
	/**
	 * Called when building or sending the registration throws; the progress dialog is removed
	 * before the failure dialog shows.
	 */
	protected void registerFailed() {
		this.removeDialog(DIALOG_SUBMITTING);
		
		showDialog(DIALOG_SUBMIT_FAILED);
	}

	/**
	 * Ends the flow by opening the start module named from the application's "start_page_index"
	 * setting and finishing this screen. With index 2 the name is "module_v2_2", which selects the
	 * activity class and is passed with the index as extras.
	 */
	private void registrationComplete() {
		
		this.removeDialog(DIALOG_SUBMITTING);

		int startModuleIndex = SbdActivityHelper.getSbdSettings().getApplicationPrefSet().getInt("start_page_index", 0);
		
		String startModuleName = String.format("module_v2_%d", startModuleIndex);
		Class<?> moduleActivityClass = SbdActivityHelper.getActivityClassForModule(startModuleName);
		Intent moduleActivityIntent = new Intent(this, moduleActivityClass);
		
		moduleActivityIntent.putExtra("module_pname", startModuleName);
		moduleActivityIntent.putExtra("startModule", startModuleIndex);
		
		startActivity(moduleActivityIntent);
		finish();
	}
	
	/**
	 * A RegistrationException raised when starting the signup shows the newsletter notice and then
	 * ends the flow directly.
	 */
	private void signupUserForNewletterWithEmailAddress() {
		try {
			mRegistrationService.signupUserForNewletterWithEmailAddress(mModel.getEmailAddress());
		} catch (RegistrationException e) {
			Log.e(LOGTAG, "signupUserForNewletterWithEmailAddress failed", e);
			
			showDialog(DIALOG_NEWSLETTER_FAIL);
			
			registrationComplete();
		}
	}
	
	/**
	 * Delegate callback for every service reply: results carries the reply body, and the service's
	 * current request type decides which step handles a success.
	 */
	@Override
	public void registrationResultsWithStatus(boolean success, JSONObject results) {
		boolean continueWithRegistration = true;
		
		// On failure the chain stops. Field errors from the service are shown, and a dialog
		// appears when there is no results body or when the error is not one of a field (it is
		// kept under "registration"), as with a newsletter failure.
		if (success == false) {

			continueWithRegistration = false;
			
			try {
				mLastMessage = null;
				
				if (results != null) {
					// If the body has no "Message" entry, the exception is logged and mLastMessage
					// stays null.
					mLastMessage = results.getString("Message");
				}
			} catch (Exception ex) {
				Log.e(LOGTAG, "registrationResultsWithStatus error", ex);
			}

			handleFormError();

			this.removeDialog(DIALOG_SUBMITTING);
			
			// getUserInfo creates an empty map when none exists, so a reply without a
			// "registration" error shows no dialog and leaves only the field errors.
			if (results == null || mRegistrationService.getErrors().getUserInfo().containsKey("registration")) {
				if (mRegistrationService.getRegistrationRequestType() == RegistrationRequestTypes.NewletterSignupRequest) {
					showDialog(DIALOG_NEWSLETTER_FAIL);
				} else {
					showDialog(DIALOG_SUBMIT_FAILED);
				}
			}

		} 
		
		if (continueWithRegistration) {
			// Each successful reply moves the chain one step: token, then registration, then
			// newsletter signup.
			switch (mRegistrationService.getRegistrationRequestType()) {
				case GetTokenRequest:
					registerUserWithModel(results);
					
					break;
				case RegistrationRequest:
					registerUserWithModelSuccess(results);
					
					break;
				case NewletterSignupRequest:
					registrationComplete();
					
					break;
			}
		}
	}
	
	/**
	 * Ties a field's view and error label to its fieldProperty; fieldReference is typed TextView
	 * so it can hold the EditText, Button or CheckBox that each cell type provides.
	 */
	private class FormReference {
		public String fieldProperty;
		public TextView fieldReference;
		public TextView errorFieldReference;
	}
}
