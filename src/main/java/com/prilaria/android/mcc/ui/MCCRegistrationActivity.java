package com.prilaria.android.mcc.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.util.Log;

import com.prilaria.android.baseapp.BaseApplication;
import com.prilaria.android.baseapp.registration.RegistrationActivity;
import com.prilaria.android.mcc.MCCNotificationDispatch;
import com.prilaria.android.mcc.database.MCCDBUserRequest;
import com.prilaria.android.mcc.database.dbAdapter;
import com.prilaria.android.mcc.model.MCCUser;
import com.prilaria.android.mcc.sync.MCCDBUserSyncWrapper;

import org.json.JSONObject;

public class MCCRegistrationActivity extends RegistrationActivity implements MCCNotificationDispatch.MCCNotificationDispatchHandler
{
    private static final String TAG = "EDH::BaseApplication::MCC::RegistrationActivity";
    
    private static final int DIALOG_SYNC = 500;
    
    private JSONObject mRegisterResults = null;
    private String mEmailAddress = null;
    
    protected void registerUserWithModelSuccess(JSONObject results)
    {
        try
        {
            // The results are kept because completing registration in the superclass is deferred
            // until the user sync reports back.
            mRegisterResults = results; // Keep so we can call the super class after user sync'ing
            
            dbAdapter adapter = dbAdapter.getDBAdapter(this);
            MCCUser user = (MCCUser) BaseApplication.getInstance().getApplicationControlCenter().getUser();
            
            // An existing user with no email takes the entered email. In every other case a new
            // user is built from that email.
            if (user != null && user.getEmail() == null)
            {
                user.setEmail(mModel.getEmailAddress());
            }
            else
            {
                user = (MCCUser) BaseApplication.getInstance().getApplicationControlCenter().getNewUser(mModel.getEmailAddress());
            }
            
            user.setsUserId(results.getInt("UserId"));
            
            // Any stored user with this email is deleted before the insert, so there is a single
            // local record for the address.
            MCCDBUserRequest.deleteUserByEmail(adapter, user.getEmail());
            // The listener is registered before the insert so that the sync notification cannot
            // arrive before anyone is listening.
            MCCNotificationDispatch.getInstance().register(this, MCCNotificationDispatch.MCCNotificationType.MCCNotificationTypeUser);
            
            // The email is saved so syncComplete can reload the stored user by email.
            mEmailAddress = user.getEmail(); 
            
            MCCDBUserSyncWrapper.insertUser(user, true);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "registerUserWithModelSuccess failed", ex);
            registerFailed();
        }

        // super.registerUserWithModelSuccess() gets called after the user sync
    }

    @Override
    public void handleNotification(MCCNotificationDispatch.MCCNotificationType notificationType)
    {        
        syncComplete();
    }

    public void handleNotificationFailure(MCCNotificationDispatch.MCCNotificationType notificationType)
    {
        // Sync failed, but still log them in so they aren't forced to register every time if sync keeps failing!
        Log.w(TAG, "Sync failed on registration, but allowing the user to continue so they aren't foreced to create a new user.");
        
        syncComplete();
    }

    /**
     * Runs after both sync success and sync failure, so registration always completes once the
     * sync reports back.
     */
    private void syncComplete()
    {
    	// After we have sync'd our data, we load the stored user by e-mail, make it
    	// the current user, and then do the default stuff for finishing up the
    	// registration process.
        
        MCCUser user = MCCDBUserRequest.getUserByEmail(dbAdapter.getDBAdapter(this), mEmailAddress);
        BaseApplication.getInstance().getApplicationControlCenter().setUser(user);        
        
        super.registerUserWithModelSuccess(mRegisterResults);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        // Stops listening only when the screen is destroyed, so a sync that finishes while the
        // screen is paused still completes the registration.
        unRegisterUserEvents();
    } 
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog = null;

        switch (id) 
        {
        case DIALOG_SYNC:
            ProgressDialog progressDialog = new ProgressDialog(MCCRegistrationActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Sync'ing... this may take a moment");
            // The dialog cannot be cancelled, so the user cannot leave while the sync is still
            // running.
            progressDialog.setCancelable(false);
            dialog = progressDialog;
            break;
        default: 
            dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }    
    
    private void unRegisterUserEvents()
    {
        removeDialog(DIALOG_SYNC);
        MCCNotificationDispatch.getInstance().unRegister(this, MCCNotificationDispatch.MCCNotificationType.MCCNotificationTypeUser);
    }
    
}
