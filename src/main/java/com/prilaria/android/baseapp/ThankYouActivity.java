/*
 * Confirmation screen shown after a signup: it styles the "confirmation_text", sets the optional
 * footer and banner, the content image and a Get Started button that opens the start module and
 * finishes this screen. After 500 ms it scrolls to the bottom, and on a configuration change it
 * reinflates the layout and runs setupView again.
 */
package com.prilaria.android.baseapp;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.baseapp.templates.ModuleActivity;
import com.prilaria.android.mcc.R;

public class ThankYouActivity extends ModuleActivity  {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.setModulePrefSetName("Application");
		super.onCreate(savedInstanceState, R.layout.thank_you,
				"newsletter_setting_name");
		
		// Logs the page with the "omniture" and "channel" values, each blank when unset.
		BaseApplication.getInstance().logPage(getSbdSettings().getString(getActivityPrefSet(), "omniture", ""), getSbdSettings().getString(getActivityPrefSet(), "channel", ""));
		
		setupView();
	}

	protected void setupView() {

		// Set the confirmation text
		TextView enterEmailLabel = ((TextView) findViewById(R.id.enter_email_label));
		// The label shows "confirmation_text" in the instructions font, color and size.
		SbdActivityHelper.setTextViewStyledText(this, enterEmailLabel, getSbdSettings().getString(getActivityPrefSet(),"confirmation_text",""), "instructions_font", "instructions_font_color",
				"instructions_font_size");
		
		// Footer and banner are optional; any failure while setting them is swallowed and the view
		// keeps its layout default.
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
		
		// content_image
		ImageView contentImage = (ImageView) findViewById(R.id.content_image);
		String contentResourceName = getHelper().getString("content_image",
				null);
		Drawable contentDrawable = BaseApplication.getDrawableFromResourceName(contentResourceName,
				this);
		// Not wrapped like the footer and banner, so an exception here leaves setupView.
		contentImage.setImageDrawable(contentDrawable);


		// get_started_button
		Button getStartedButton = (Button) findViewById(R.id.get_started_button);
		String getStartedResourceName = getHelper().getString(
				"get_started_button", null);
		Drawable getStartedDrawable = BaseApplication.getDrawableFromResourceName(
				getStartedResourceName, this);
		getStartedButton.setBackgroundDrawable(getStartedDrawable);
		SbdActivityHelper.configureHighlighButton(getStartedButton, Color.argb(127, 255, 255, 255));
		getStartedButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Start module name comes from "start_page_index", e.g. index 1 gives
				// "module_v2_1", and it is passed as the "module_pname" extra.
				String modulePname = String.format("module_v2_%d", 
				        SbdActivityHelper.getSbdSettings().getApplicationPrefSet().getInt("start_page_index", 0));
				Class<?> klass = SbdActivityHelper.getActivityClassForModule(modulePname);
				Intent intent = new Intent(ThankYouActivity.this, klass);
				intent.putExtra("module_pname", modulePname);
				startActivity(intent);
				// Finishing means Back from the start module does not come back to this screen.
				finishWithoutTransition();
			}
		});
		
		// After 500 ms the scroll view moves to the bottom; a failure is ignored.
		new Handler().postDelayed(new Runnable() {			
			@Override
			public void run() {
				try{
				    ScrollView sv = (ScrollView)findViewById(R.id.scroll_view);
				    sv.fullScroll(ScrollView.FOCUS_DOWN);
				}
				catch(Exception ex)
				{}
			}
		}, 500);
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reinflating drops the old views, so setupView must run again to restyle them and rewire
        // the button.
        setContentView(R.layout.thank_you);
        setupView();
    }

	@Override
	public boolean handleBackButton() {
		return false;
	}

	@Override
	public boolean showAds() {

		return false;
	}
}
