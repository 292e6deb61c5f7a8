package com.dorrovo.v3x.google;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.dorrovo.googleplay.R;
import com.dorrovo.v3x.AppActivity;
import com.dorrovo.v3x.iab.google.BillingV2ImplGoogle;
import com.dorrovo.v3x.invites.firebase.FirebaseInvitesImpl;
import com.dorrovo.v3x.messaging.GCM.NotificationAPIImpl;
import com.dorrovo.v3x.messaging.NotificationAPI;

/**
 * The launcher activity on Google Play: AppActivity with the licence check, in-app purchases,
 * invites and push notifications.
 */
public class AppActivityGooglePlay extends AppActivity
{
    public LicenseCheck mLicenseCheck;
    public BillingV2ImplGoogle mPurchaseAPI;
    public FirebaseInvitesImpl mInviteAPI;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        mSingleton = this;
        // Registered before super.onCreate, so the check runs when the activity is created.
        mLicenseCheck = new LicenseCheck();
        mLicenseCheck.onCreate(this, Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID),
                getString(R.string.license_key));
        getApplication().registerActivityLifecycleCallbacks(mLicenseCheck);
        mPurchaseAPI = new BillingV2ImplGoogle(this);
        getApplication().registerActivityLifecycleCallbacks(mPurchaseAPI);
        mInviteAPI = new FirebaseInvitesImpl(this);
        getApplication().registerActivityLifecycleCallbacks(mInviteAPI);
        NotificationAPI.setAPI(new NotificationAPIImpl());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        mPurchaseAPI.onActivityResult(requestCode, resultCode, data);
        mInviteAPI.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Tells the user that the licence could not be verified.
     */
    public void onLicenseCheckFailed()
    {
        mLicenseCheck.mLicenseCheckerCallback.displayResult(R.string.text_license_check_failed);
    }
}
