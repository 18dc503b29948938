/*
 * Shows a splash image and hides the version label while BaseApplication.initialize runs on a
 * background thread. When it ends, the task waits out the rest of a minimum display time, starts
 * Omniture and opens either the newsletter signup or the start module, then finishes the splash.
 * onConfigurationChanged reinflates the layout and sets the image and version again, using a
 * lowercase "v" and not calling setVisibility on the label.
 */
package com.prilaria.android.baseapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilaria.android.baseapp.helpers.SbdActivityHelper;
import com.prilaria.android.mcc.R;

public class SplashActivity extends Activity {
    private static final String LOGTAG = "EDH::BaseApplication::SplashActivity";
    /**
     * Minimum display time in milliseconds, counted from when the background task starts.
     */
    private static final int SPLASH_MINIMUM_DELAY = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        // The task starts before the views are filled; its onPostExecute runs on the main thread.
        new SplashBgTask().execute();

        TextView tv = (TextView) findViewById(R.id.splash_version);
        tv.setVisibility(View.INVISIBLE);
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // A versionName of "1.2" gives "V1.2"; the label stays invisible in this method.
            tv.setText(String.format("V%s", packageInfo.versionName));
        } catch (Exception e) {
            Log.e(LOGTAG, "onCreate exception.", e);
            e.printStackTrace();
        }
        
        ImageView splashImage = (ImageView) findViewById(R.id.splash_image);

        if (splashImage != null){        
            // Image comes from the "default.png" asset and is only set when the layout has the
            // view.
            Bitmap splashImageBitmap = SbdActivityHelper.getAssetContentBitmap(this,
                    "default.png");
            splashImage.setImageBitmap(splashImageBitmap);          
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.splash);

        TextView tv = (TextView) findViewById(R.id.splash_version);

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            tv.setText(String.format("v%s", packageInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        ImageView splashImage = (ImageView) findViewById(R.id.splash_image);
        if (splashImage != null) {
            Bitmap splashImageBitmap = SbdActivityHelper.getAssetContentBitmap(this,
                    "default.png");
            splashImage.setImageBitmap(splashImageBitmap);
        }
    }

    private class SplashBgTask extends AsyncTask<Void, Void, Void> {
        /**
         * Start time, set on the main thread in onPreExecute just before the background work.
         */
        private long start;

        @Override
        protected void onPreExecute() {
            start = System.currentTimeMillis();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // An initialization failure is only logged; navigation still happens afterwards.
            try {
                ((BaseApplication) getApplication()).initialize();
            } catch (Exception ex) {
                Log.e(LOGTAG, "Background initialization failed", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            long end = System.currentTimeMillis();
            // If initialization took 300 ms the wait is 700 ms; if it took 1500 ms the wait is 0.
            long delay = end - start < SPLASH_MINIMUM_DELAY ? SPLASH_MINIMUM_DELAY - (end - start)
                    : 0;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    
                    BaseApplication.getInstance().initOmniture();
                    
                    int startModule = SbdActivityHelper.getSbdSettings().getApplicationPrefSet().getInt("start_page_index", 0);
                    
                    // Index 0 gives "module_v2_0"; the name and the index both go into the intent
                    // as extras.
                    String modulePname = String.format("module_v2_%d", startModule);
                    Class<?> klass = SbdActivityHelper.getActivityClassForModule(modulePname);
                    // The newsletter signup comes first while it is set up and not yet answered;
                    // it opens the start module itself.
                    if (SbdActivityHelper.getSbdSettings().getApplicationPrefSet().getString("newsletter_setting_name", "").length() > 0
                            && !SbdActivityHelper.getSbdSettings().getApplicationPrefSet().getBoolean(SignupActivity.NEWSLETTER_SIGNUP_IGNORE, false)) {
                        klass = SignupActivity.class;
                    }
                    Intent intent = new Intent(SplashActivity.this, klass);
                    intent.putExtra("module_pname", modulePname);
                    intent.putExtra("startModule", startModule);
                    startActivity(intent);
                    // The splash is finished so Back does not return to it.
                    finish();
                }
            }, delay);
        }
    }
}
