/*
 * Runs the newsletter signup screen: an email field, an opt-in checkbox, an optional date-and-time
 * picker and a sign-up button. With the box checked, a tap checks the date and the email, fills
 * the "newsletter_submit_link" template through AboutActivity.IosStringFormatFilter, shows a
 * progress dialog and runs NewsletterSignupTask, whose result comes back through setResponse.
 * Success and network failure both mark the signup as answered and open ThankYouActivity, and a
 * network failure also saves the submit string so the application can post it later. With the box
 * unchecked, the screen marks the signup as declined and opens the start module. The static fields
 * keep the picked date and the last submit string across rebuilds of the view.
 */
package com.prilaria.android.baseapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.prilaria.android.baseapp.helpers.EHPropertiesList;
import com.prilaria.android.baseapp.helpers.NewsletterSignupTask;
import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.templates.ModuleActivity;
import com.prilaria.android.mcc.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SignupActivity extends ModuleActivity implements NewsletterSignupTask.Listener {
    
    /**
     * Set to true in the application preference set once the user has answered or declined;
     * SplashActivity reads it and skips this screen while it is true.
     */
    public static final String NEWSLETTER_SIGNUP_IGNORE = "NEWSLETTER_SIGNUP_IGNORE";
    
    /**
     * Ids passed to showDialog and mapped to dialogs in onCreateDialog.
     */
    private final static int DIALOG_SIGNING_UP = 0;
    private final static int DIALOG_NETWORK_ERROR = 1;
    private final static int DIALOG_ERROR = 2;
    private final static int DIALOG_BAD_EMAIL = 3;
    private final static int DIALOG_NO_DOB = 4;

    /**
     * Last filled submit template; setResponse saves it for a later post when the network fails,
     * so it is set before the task starts.
     */
    static protected String submitString;
    protected EditText emailEditText;
    protected CheckBox signupFreeCheckBox;
    protected RelativeLayout dateButton;
    protected TextView dateLabel;
    /**
     * Display text of the picked date, null until the first Ok in the picker; being static, it
     * restores the label text after setupView runs again.
     */
    protected static String formattedDate; 

    /**
     * Date picker dialog, built on the first tap and reused afterwards, so the pickers keep the
     * last chosen values.
     */
    protected AlertDialog alert;
    /**
     * Picked date as "yyyy-MM-dd"; it stays null until Ok is pressed, and while "enable_date" is
     * on a null value blocks submission with the birth date dialog.
     */
    private static String dateString;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.setModulePrefSetName("Application");
        super.onCreate(savedInstanceState, R.layout.signup,
                "newsletter_setting_name");

        // Logs the page with the "omniture" and "channel" values of this activity's preference
        // set, each blank when unset.
        BaseApplication.getInstance().logPage(
                getSbdSettings().getString(getActivityPrefSet(), "omniture", ""),
                getSbdSettings().getString(getActivityPrefSet(), "channel", ""));

        // setupView also runs again from onConfigurationChanged after the layout is reinflated.
        setupView();
    }
    
    @SuppressWarnings("deprecation")
    protected void setupView() {
        // Style the email input
        EditText emailEditText = ((EditText) findViewById(R.id.enter_email));
        // Passes empty text, so only the font, color and size from the "input_font" keys apply to
        // the field.
        SbdActivityHelper.setTextViewStyledText(this, emailEditText, "", "input_font", "input_font_color",
                "input_font_size");

        // Set the instructions text
        TextView enterEmailLabel = ((TextView) findViewById(R.id.enter_email_label));
        SbdActivityHelper.setTextViewStyledText(this, enterEmailLabel, getSbdSettings().getString(
                getActivityPrefSet(), "instructions_text", ""), "instructions_font",
                "instructions_font_color", "instructions_font_size");
        
        // Footer and banner are optional: any failure while looking up or setting the image is
        // swallowed and the view keeps its layout default.
        try
        {
            ImageView footerImage =  (ImageView)findViewById(R.id.footer_image);
            String footerResourceName = getHelper().getString("footer", null);
            Drawable footerDrawable = BaseApplication.getDrawableFromResourceName(footerResourceName, this);
            footerImage.setImageDrawable(footerDrawable);
            
        }
        catch(Exception ex)
        {
         
        }
        
        try
        {
            ImageView bannerImage =  (ImageView)findViewById(R.id.banner);
            String bannerResourceName = getHelper().getString("banner_image", null);
            Drawable bannerDrawable = BaseApplication.getDrawableFromResourceName(bannerResourceName, this);
            bannerImage.setImageDrawable(bannerDrawable);
        }
        catch(Exception ex)
        {
         
        }
        
        try
        {            
            // The date block only shows when "enable_date" is true; otherwise both views are
            // hidden and the sign-up tap skips the date check.
            dateButton =  (RelativeLayout)findViewById(R.id.date_button);
            dateLabel =  (TextView)findViewById(R.id.date_label);
            
            //enable date button
            if(getSbdSettings().getBoolean(getActivityPrefSet(), "enable_date", false))
            {              
                
                String dateButtonResourceName = getHelper().getString("set_date_button_image", "");
                Drawable dateButtonDrawable = BaseApplication.getDrawableFromResourceName(dateButtonResourceName, this);            
                dateButton.setBackgroundDrawable(dateButtonDrawable);
                
                final String setDateButtonText = getHelper().getString("set_date_button_text", "");
                // Shows the picked date with a "Date:" prefix if one exists in this process,
                // otherwise the configured button text.
                dateLabel.setText(formattedDate == null ? setDateButtonText : "Date:      " + formattedDate);
                
                SbdActivityHelper.configureHighlighButton(dateButton, Color.argb(127, 255, 255, 255));
                
                dateButton.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {    
                         
                        LayoutInflater inflater  = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);                    
                        
                        // The dialog is created once per activity instance; later taps only show
                        // it again.
                        if(alert == null){
                            
                            AlertDialog.Builder builder = new AlertDialog.Builder(SignupActivity.this);    
                            
                            builder.setTitle(setDateButtonText); 
                            
                            View dialogView = inflater.inflate(R.layout.date_time_picker_dialog, null);                 
                            
                            final DatePicker dp = (DatePicker)dialogView.findViewById(R.id.date_picker);
                            final TimePicker tp = (TimePicker)dialogView.findViewById(R.id.time_picker);
                            
                            builder.setView(dialogView);                            
                            
                            DialogInterface.OnClickListener OkClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface,int which) { 
                                    // The Date is built from the picked day, month and year at
                                    // once, so no field rolls over; seconds and milliseconds are
                                    // zero.
                                    Date date = new Date(dp.getYear() - 1900, dp.getMonth(), dp.getDayOfMonth()); // Date years are offset from 1900
                                    date.setHours(tp.getCurrentHour());
                                    date.setMinutes(tp.getCurrentMinute());
                                    
                                    // "hh" with "a" gives 12-hour time, so 14:30 is shown as
                                    // "02:30 PM"; names and order follow the default locale.
                                    SimpleDateFormat formatter = new SimpleDateFormat("E MMM d, yyyy hh:mm a");
                                    
                                    formattedDate = formatter.format(date);
                                    if (formattedDate != null)
                                        dateLabel.setText("Date:      " + formattedDate);
                                    
                                    SimpleDateFormat dateStringFormatter = new SimpleDateFormat("yyyy-MM-dd");
                                    
                                    // Only Ok sets the date values; Cancel dismisses the dialog
                                    // and leaves any earlier choice in place.
                                    dateString = dateStringFormatter.format(date);
                                    
                                }
                            };
                            
                          
                            builder.setPositiveButton("Ok", OkClickListener);
                            builder.setNegativeButton("Cancel", null);
                            
                            alert = builder.create();      
                        }
                        
                        alert.show();
       
                    }
                });
            }
            else {
                dateButton.setVisibility(View.GONE);
                dateLabel.setVisibility(View.GONE);
            }
        }
        catch(Exception ex)
        {
            // A failure here is printed and the remaining views are still set up.
            ex.printStackTrace();
        }
        
        // content_image
        ImageView contentImage = (ImageView) findViewById(R.id.content_image);
        String contentResourceName = getHelper().getString("content_image", null);
        Drawable contentDrawable = BaseApplication.getDrawableFromResourceName(contentResourceName,
                this);
        contentImage.setImageDrawable(contentDrawable);
        
        // Set free_email_label
        TextView freeEmailLabel = ((TextView) findViewById(R.id.free_email_label));
        freeEmailLabel.setText(getHelper().getString("free_email_text", null));
        
        this.signupFreeCheckBox = (CheckBox)findViewById(R.id.signup_free_southdiet);        
        // The listener is empty; the checkbox state is read only when the sign-up button is
        // tapped.
        signupFreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }  
        });

        Button signUpButton = (Button) findViewById(R.id.signup_button);
        String signUpResourceName = getHelper().getString("signup_button", null);
        Drawable signUpDrawable = BaseApplication.getDrawableFromResourceName(signUpResourceName,
                this);
        signUpButton.setBackgroundDrawable(signUpDrawable);
        SbdActivityHelper.configureHighlighButton(signUpButton, Color.argb(127, 255, 255, 255));
        signUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                
                // Checked means opting in and submitting; unchecked means declining and going
                // straight to the start module.
                if(signupFreeCheckBox.isChecked()){
                    
                    // A date is required first whenever "enable_date" is on.
                    if(getSbdSettings().getBoolean(getActivityPrefSet(), "enable_date", false) && dateString == null){
                        showDialog(DIALOG_NO_DOB);
                    }
                    else{
                        // validate email        
                        String emailString = emailEditText.getText().toString();            
                        boolean validEmail = true;
                        
                        int at = emailString.indexOf("@");
                        
                        if(at >= 0){                            
                            int dot = emailString.indexOf(".", at);
                            if(dot < 0)
                                validEmail = false;
                        }
                        else
                            validEmail = false;    
                        
                        if(!validEmail)
                            showDialog(DIALOG_BAD_EMAIL);
                        else{
                            
                            StringBuffer sb;
                            
                            // The trimmed email is the first template argument; with "enable_date"
                            // on, dateString is passed as the second.
                            if(getSbdSettings().getBoolean(getActivityPrefSet(), "enable_date", false))
                                sb = new AboutActivity.IosStringFormatFilter(getSbdSettings().getString(getActivityPrefSet(),
                                    "newsletter_submit_link", ""), new String[] {
                                    emailEditText.getText().toString().trim(), dateString }).filter();
                            else
                                sb = new AboutActivity.IosStringFormatFilter(getSbdSettings().getString(getActivityPrefSet(),
                                    "newsletter_submit_link", ""), new String[] {
                                    emailEditText.getText().toString().trim() }).filter();
                            
                            submitString = sb.toString();
                            
                            NewsletterSignupTask signupTask = new NewsletterSignupTask(
                                    SignupActivity.this);
                            
                            // The progress dialog is shown before the task runs; setResponse
                            // removes it whatever the outcome.
                            showDialog(DIALOG_SIGNING_UP);
                            signupTask.execute(submitString);
                            
                        }
                    }                                    
                }
                else{
                    // set pref flag
                    markEmailSignupIgnore();
                        
                    
                    // Start module name comes from "start_page_index", e.g. index 2 gives
                    // "module_v2_2", and it is also passed as the "module_pname" extra.
                    String modulePname = String.format("module_v2_%d",
                            SbdActivityHelper.getSbdSettings().getApplicationPrefSet()
                                    .getInt("start_page_index", 0));
                    Class<?> klass = SbdActivityHelper.getActivityClassForModule(modulePname);
                    Intent intent = new Intent(SignupActivity.this, klass);
                    intent.putExtra("module_pname", modulePname);
                    startActivity(intent);
                    // Finishing removes this screen, so Back from the start module does not return
                    // here.
                    finishWithoutTransition();
                }
            }
        });
        
        
        // After 500 ms the scroll view is moved to the bottom; a failure to find or scroll it is
        // ignored.
        new Handler().postDelayed(new Runnable() {            
            @Override
            public void run() {  
                try{
                    ScrollView sv = (ScrollView)findViewById(R.id.scroll_view);
                    sv.fullScroll(ScrollView.FOCUS_DOWN);
                }
                catch(Exception ex){}
            }
        }, 500);
    }
    
    private void markEmailSignupIgnore() {
        
        getSbdSettings().getApplicationPrefSet().putBoolean(NEWSLETTER_SIGNUP_IGNORE, true);
        
    }
    
    /**
     * Called by the framework on the first showDialog for an id; the dialog is kept and reused
     * until removeDialog discards it. Ids it does not know go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_SIGNING_UP:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            // The progress dialog cannot be cancelled, so the user waits until setResponse removes
            // it.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Sending...");
            break;
        case DIALOG_NETWORK_ERROR:
            dialog = new AlertDialog.Builder(this)
                    .setMessage("Network Status - This feature requires a wifi or wireless connection to the internet.")
                    .setPositiveButton("OK", null).create();
            break;
        case DIALOG_ERROR:
            dialog = new AlertDialog.Builder(this)
                    .setMessage("Signup unsuccessful. Check your data and try again.")
                    .setPositiveButton("OK", null).create();
            break;
        case DIALOG_BAD_EMAIL:
            dialog = new AlertDialog.Builder(this)
                    .setMessage("Please enter a valid email address.")
                    .setPositiveButton("OK", null).create();
            break;
        case DIALOG_NO_DOB:
            dialog = new AlertDialog.Builder(this)
                    .setMessage("Please select your baby's birth date.")
                    .setPositiveButton("OK", null).create();
            break;
        default:
            dialog = super.onCreateDialog(id);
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

    /**
     * A response counts as success only when it is non-null, has no error flag and its raw text
     * contains ">0</string>". A null response or a network error takes the deferred path: the
     * submit string and a needs-post flag are saved in one edit, the signup is marked answered,
     * ThankYouActivity opens and the application is asked to post. Any other failure shows the
     * error dialog and keeps the screen open so the user can retry.
     */
    @Override
    public void setResponse(NewsletterSignupTask.Response response) {
        // removeDialog rather than dismiss, so the next submit builds a fresh progress dialog.
        removeDialog(DIALOG_SIGNING_UP);
        if(response == null || response.error || !response.rawResponse.contains(">0</string>")) {
            
            if(response == null || response.networkError){
                                
                // save post string
                EHPropertiesList preferences = getSbdSettings().getApplicationPrefSet();
                preferences.beginEditing();
                preferences.putString("newsletter_submit_string", submitString);
                preferences.putBoolean("newsletter_needs_post", true);
                // The string and flag are committed together before the post job is triggered, so
                // the job can read them.
                preferences.commitEditing();
                
             // set pref flag
                markEmailSignupIgnore();
                Intent intent = new Intent(SignupActivity.this, ThankYouActivity.class);
                startActivity(intent);
                
                // trigger job to post
                BaseApplication.getInstance().checkNeedsNewsLetterPost();
                
                finishWithoutTransition();
                
            }
            else
                showDialog(DIALOG_ERROR);
        }
        else {
            // set pref flag
            markEmailSignupIgnore();
            Intent intent = new Intent(SignupActivity.this, ThankYouActivity.class);
            startActivity(intent);
            finishWithoutTransition();
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The layout is reinflated and rewired by hand; the static date fields keep the label
		// text, and the cached picker dialog is reused.
		setContentView(R.layout.signup);
		setupView();
	}
}
