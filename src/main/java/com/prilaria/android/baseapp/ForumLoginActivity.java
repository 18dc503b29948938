/*
 * Shows a forum login form inside the generic module layout, styling its labels and buttons from
 * settings. The login button posts email, password and product id as form pairs to an
 * authentication link through a login task. The task reports back through setResponse. A null
 * response, an error flag, a non-200 status or a trimmed body of "0" counts as a failure.
 * Otherwise the body is kept as the login id and the activity finishes with RESULT_OK; if login
 * never succeeds, the result stays RESULT_CANCELED.
 */
package com.prilaria.android.baseapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.prilaria.android.baseapp.helpers.EHPropertiesList;
import com.prilaria.android.baseapp.helpers.ForumsLoginTask;
import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.helpers.SbdSettings;
import com.prilaria.android.baseapp.templates.ModuleActivity;
import com.prilaria.android.mcc.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements the login task's Listener so the task created in the login button handler can hand
 * its result to setResponse.
 */
public class ForumLoginActivity extends ModuleActivity implements ForumsLoginTask.Listener {
    /**
     * Intent extra key. When its value is non-empty, onCreate shows it in a popup dialog as soon
     * as the screen opens.
     */
    public static final String EXTRA_LOGIN_MESSAGE = "LoginMessage";
    /**
     * Holds the extra's text so onCreateDialog can build DIALOG_POPUP_MESSAGE from it.
     */
    private String mPopupMessage;

    /**
     * Application-wide preferences. They supply the remembered username and are written after a
     * successful login with remember-me checked.
     */
    private EHPropertiesList applicationPrefSet;
    private EHPropertiesList activityPrefSet;

    /**
     * Dialog ids used with showDialog and removeDialog and matched in onCreateDialog.
     * DIALOG_LOGIN_ERROR and DIALOG_INVALID_DATA show the same text but are reached from different
     * failure cases.
     */
    private static final int DIALOG_LOGIN_ERROR = 0;
    private static final int DIALOG_INVALID_DATA = 1;
    private static final int DIALOG_MAX_LOGIN_ATTEMPS = 2;
    private static final int DIALOG_LOGGING_IN = 3;
    private static final int DIALOG_POPUP_MESSAGE = 4;
    private static final int DIALOG_NETWORK_ERROR = 5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen from the generic module layout; the login form is inflated into its
        // body container further down.
        super.onCreate(savedInstanceState, getIntent(), R.layout.module_generic, "main_setting_name");
        // Records a page view using the activity's "omniture" and "channel" settings, or empty
        // strings when they are absent.
        BaseApplication.getInstance().logPage(getSbdSettings().getString(getActivityPrefSet(), "omniture", ""), getSbdSettings().getString(getActivityPrefSet(),"channel", ""));

        getHelper().setTextViewStyledText(R.id.title, getSbdSettings().getString(getActivityPrefSet(), "login_title", "Log In"), "title_font", "title_font_color", "title_font_size");

        applicationPrefSet = getSbdSettings().getApplicationPrefSet();
        activityPrefSet = getActivityPrefSet();

        // By default, set the result to 0 (which indicates
        // the login flow was cancelled)
        setResult(RESULT_CANCELED);

        ViewGroup body = (ViewGroup) findViewById(R.id.body);
        // Attaches the inflated form to body, which is why the form fields below are looked up
        // through body.
        getLayoutInflater().inflate(R.layout.forum_login, body, true);

        SbdActivityHelper.setTextViewStyledText(this, this, R.id.email_address_label, getHelper().getString("login_email_title", "Email address:"), "login_email_title_font", "login_email_title_font_color", "login_email_title_font_size");
        SbdActivityHelper.setTextViewStyledText(this, this, R.id.password_label, getHelper().getString("login_password_title", "Password:"), "login_password_title_font", "login_password_title_font_color", "login_password_title_font_size");
        SbdActivityHelper.setTextViewStyledText(this, this, R.id.remember_me_label, getHelper().getString("login_remember_title", "Remember me on this device"), "login_remember_title_font", "login_remember_title_font_color", "login_remember_title_font_size");

        // back button
        String backButtonImage = getHelper().getString("navigation_back_button", null);
        Drawable drawable = BaseApplication.getDrawableFromResourceName(backButtonImage, this);

        // The back button closes the screen without changing the result, so the caller sees
        // RESULT_CANCELED.
        setBackButton(drawable, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithoutTransition();
            }
        });

        mEmail = (EditText) body.findViewById(R.id.login_email);
        // Prefills the email with the remembered forumUsername, or leaves it empty if none was
        // saved.
        SbdActivityHelper.setTextViewStyledText(this, mEmail, applicationPrefSet.getString("forumUsername", ""), "login_email_title_font", "login_email_title_font_color", "login_email_title_font_size");

        mPassword = (EditText) body.findViewById(R.id.login_password);
        SbdActivityHelper.setTextViewStyledText(this, mPassword, "", "login_password_title_font", "login_password_title_font_color", "login_password_title_font_size");
        // Enter on the password field only hides the keyboard; it returns true to consume the key
        // and does not submit the form.
        mPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed = false;
                if(keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
                    consumed = true;
                }
                return consumed;
            }
        });

        mRememberMe = (CheckBox)body.findViewById(R.id.login_remember_me);

        mLoginButton = (Button) body.findViewById(R.id.login_button);
        String loginButtonImage = getHelper().getString("login_button_image", null);
        drawable = BaseApplication.getDrawableFromResourceName(loginButtonImage, this);
        // With a configured image, the button uses it as its background and the default title
        // below becomes empty so text does not cover the image. Without one, it falls back to the
        // text "Login".
        if (drawable != null) {
            mLoginButton.setBackgroundDrawable(drawable);
        } else {
            mLoginButton.setText("Login");
        }
        // A configured login_button_title replaces whatever text was set just above.
        SbdActivityHelper.setTextViewStyledText(this, mLoginButton, getHelper().getString("login_button_title", drawable != null ? "" : "Login"), "login_button_font", "login_button_font_color", "login_button_font_size");
        // Highlight colour is white at alpha 127 of 255, about half transparent.
        SbdActivityHelper.configureHighlighButton(mLoginButton, Color.argb(127, 255, 255, 255));
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // is_testing picks the test link over the production link; both default to an
                // empty string.
                boolean is_testing = getHelper().getBoolean("is_testing", false);
                // Formatting with "%s" returns the chosen link unchanged.
                String authenticationUrl = String.format("%s", (is_testing ? getHelper().getString("test_login_authentication_link", "") :
                    getHelper().getString("login_authentication_link", "")));
                ForumsLoginTask loginTask = new ForumsLoginTask(ForumLoginActivity.this);

                // Values are sent exactly as typed, with no trimming of the email or password.
                List<NameValuePair> requestBody = new ArrayList<NameValuePair>();
                requestBody.add(new BasicNameValuePair("email", mEmail.getText().toString()));
                requestBody.add(new BasicNameValuePair("password", mPassword.getText().toString()));
                requestBody.add(new BasicNameValuePair("productId", getHelper().getString("productId", "")));

                // Shows the non-cancelable progress dialog before the task starts; setResponse
                // removes it when the task reports back.
                ForumLoginActivity.this.showDialog(DIALOG_LOGGING_IN);

                loginTask.setBody(requestBody);
                loginTask.execute(authenticationUrl);
            }
        });

        // The HTML comes from the application key "forum_login_lable_2". It is rendered in a
        // WebView with a transparent background so the screen shows through behind it.
        String bottomLabel =  getSbdSettings().getApplicationPrefSet().getString("forum_login_lable_2", "");
        WebView webView = (WebView) body.findViewById(R.id.bottom_text);
        webView.loadDataWithBaseURL("dummyscheme://dummypath", bottomLabel, "text/html", "utf-8", "");
        webView.setBackgroundColor(Color.TRANSPARENT);


        // Looked up on the whole activity rather than on body.
        Button cancelButton = (Button)findViewById(R.id.cancel_button);

        SbdActivityHelper.setTextViewStyledText(this, cancelButton, getHelper().getString("cancel_button_title", ""), "cancel_button_font", "cancel_button_font_color", "cancel_button_font_size");

        String cancelButtonImage = getHelper().getString("cancel_button_image", null);
        drawable = BaseApplication.getDrawableFromResourceName(cancelButtonImage, this);
        // When no image is configured, "Cancel" overrides any cancel_button_title set just above.
        if (drawable != null) {
            cancelButton.setBackgroundDrawable(drawable);
        } else {
            cancelButton.setText("Cancel");
        }
        SbdActivityHelper.configureHighlighButton(cancelButton, Color.argb(127, 255, 255, 255));
        // Like the back button, cancel leaves the result as RESULT_CANCELED.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithoutTransition();
            }
        });

        mPopupMessage = getIntent().getStringExtra(EXTRA_LOGIN_MESSAGE);
        if (mPopupMessage != null && mPopupMessage.length() > 0) {
            showDialog(DIALOG_POPUP_MESSAGE);
        }
    }

    /**
     * Creates a dialog box.
     * 
     * @param id The type of dialog box to create.
     * @return Dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The framework builds a managed dialog once per id and reuses it until removeDialog is
        // called. The popup therefore keeps the text of its first build. The progress dialog is
        // removed in setResponse, so each login attempt gets a fresh one.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_LOGIN_ERROR:
                dialog = new AlertDialog.Builder(this)
                .setMessage("Sorry, your email or password have not been recognized by our system.")
                .setPositiveButton("OK", null)
                .create();
                break;
            case DIALOG_INVALID_DATA:
                dialog = new AlertDialog.Builder(this)
                .setMessage("Sorry, your email or password have not been recognized by our system.")
                .setPositiveButton("OK", null)
                .create();
                break;
            case DIALOG_MAX_LOGIN_ATTEMPS:
                dialog = new AlertDialog.Builder(this)
                .setMessage("You have attempted to log in too many times unsuccessfully. For your security, we are blocking this email address for the next hour.")
                .setPositiveButton("OK", null)
                .create();
                break;
            case DIALOG_LOGGING_IN:
                // Indeterminate and not cancelable, so the user cannot leave it while the task is
                // still running.
                ProgressDialog progressDialog = new ProgressDialog(ForumLoginActivity.this);
                dialog = progressDialog;
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage("Logging in...");
                break;
            case DIALOG_POPUP_MESSAGE:
                dialog = new AlertDialog.Builder(this)
                    .setMessage(mPopupMessage)
                    .setPositiveButton("OK", null)
                    .create();
                break;
            case DIALOG_NETWORK_ERROR:
                dialog = new AlertDialog.Builder(this)
                .setMessage("Network Status - This feature requires a wifi or wireless connection to the internet.")
                .setPositiveButton("OK", null)
                .create();
                break;
            default:
                // Ids not handled here go to the superclass.
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Returns a string with white space characters removed from the start
     * and end of the string.
     *
     * @param str The string to trim.
     * @return String
     */
    private String whitespaceTrim(String str) {
        // Only space, tab, newline and carriage return are trimmed. For example, " 42\n" becomes
        // "42", an all-whitespace string becomes "", and null stays null.
        if (str == null)
            return null;

        // Create a buffer for removing chars
        StringBuffer buff = new StringBuffer(str);

        // Remove whitespace from the front of the string
        while (buff.length() > 0 && " \t\n\r".contains(buff.substring(0, 1))) {
            buff.delete(0, 1);
        }

        // Remove whitespace from the end of the string
        while (buff.length() > 0
                && " \t\n\r".contains(buff.substring(buff.length() - 1,
                        buff.length()))) {
            buff.deleteCharAt(buff.length() - 1);
        }

        // Return the string created by the buffer
        return buff.toString();
    }

    @Override
    public void setResponse(ForumsLoginTask.Response response) {
        removeDialog(DIALOG_LOGGING_IN);

        SbdSettings settings = getSbdSettings();

        String loginId;

        // A null response is given loginId "0" so the check below treats it as a failure. For
        // example, a body of "\n1234 " with status 200 trims to "1234" and succeeds, while a body
        // of "0" with status 200 fails.
        if (response != null)
            loginId = whitespaceTrim(response.rawResponse);
        else
            loginId = "0";

        if (response == null || response.error
                || response.responseStatusCode != HttpStatus.SC_OK || loginId.equals("0")) {
            // The failure path picks which dialog to show from the same response.
            handleFailedResponse(response);
        } else {
            Log.v("EDH::BaseApplication", "Login success!");

            // Remember-me persists the logged-in flag, username and login id together between
            // beginEditing and commitEditing. Without it, the control center's logoutUser is
            // called instead.
            if(mRememberMe.isChecked()){
                applicationPrefSet.beginEditing();
                applicationPrefSet.putBoolean("isUserLogedIn", true);
                applicationPrefSet.putString("forumUsername", mEmail.getText().toString());
                applicationPrefSet.putString("forumLoginId", loginId);
                applicationPrefSet.commitEditing();
            } else {
                BaseApplication.getInstance().getApplicationControlCenter().logoutUser();
            }

            // The session state in settings is set whether or not remember-me was checked.
            settings.setUserLoggedIn();
            settings.setForumUserLoginId(loginId);

            // The only place the result becomes RESULT_OK.
            setResult(RESULT_OK);
            finishWithoutTransition();
        }
    }

    private void handleFailedResponse(ForumsLoginTask.Response response) {
        SbdSettings settings = getSbdSettings();

        // Clears the logged-in state before any dialog is shown.
        settings.setUserNotLoggedIn();
        BaseApplication.getInstance().getApplicationControlCenter().logoutUser();

        // Status codes other than 200 and 500 show no dialog
        if (response == null) {
            // A null response shows the generic login error.
            showDialog(DIALOG_LOGIN_ERROR);
        } else {
            // A network error takes priority over the status code.
            if (response.networkError) {
                showDialog(DIALOG_NETWORK_ERROR);
            } else {
                switch (response.responseStatusCode) {
                    // Status 200 reaches here only when the error flag is set or the trimmed body
                    // is "0", and it shows the invalid-data dialog.
                    case HttpStatus.SC_OK:
                        showDialog(DIALOG_INVALID_DATA);
                        break;
                    case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                        // For status 500, the body text decides between the max-attempts message
                        // and the generic error.
                        if (response.rawResponse != null
                                && response.rawResponse.contains("Max login attempts")) {
                            showDialog(DIALOG_MAX_LOGIN_ATTEMPS);
                        } else {
                            showDialog(DIALOG_LOGIN_ERROR);
                        }
                        break;
                }
            }
        }
    }

    @Override
    public boolean handleBackButton() {
        return false;
    }

    @Override
    public boolean showAds() {
        return false;
    }



    /**
     * Read only when a login succeeds, in setResponse.
     */
    private CheckBox mRememberMe;

    /***
     * The email.
     */
    private EditText mEmail;

    /**
     * The password.
     */
    private EditText mPassword;

    /**
     * The login button that launches the login service.
     */
    private Button mLoginButton;
}
