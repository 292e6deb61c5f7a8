/*
 * Runs a Play licensing check tied to the lifecycle of the app's main activity. onCreate(Context,
 * String, String) must run first to build the checker and its callback; until then mChecker is
 * null and the lifecycle hooks do nothing. Creating AppActivity.mSingleton starts checkAccess, and
 * destroying it shuts the checker down. A denial reaches onLicenseCheckFailed unless it is one of
 * the first five RETRY denials; allow and applicationError only return or log.
 */
package com.dorrovo.v3x.google;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.dorrovo.googleplay.R;
import com.dorrovo.v3x.AppActivity;
import com.dorrovo.v3x.Logger;

public class LicenseCheck implements Application.ActivityLifecycleCallbacks {

	static final String TAG = "LicenseCheck";

	AppLicenseCheckerCallback mLicenseCheckerCallback;
    LicenseChecker mChecker;

    // Generate 20 random bytes, and put them here.
    private static final byte[] SALT = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0
    };

    class AppLicenseCheckerCallback implements LicenseCheckerCallback {

    	/**
    	 * Counts RETRY denials over this callback's whole life and is never reset.
    	 */
    	private int mRetry;
    	Context mContext;
    	
    	/**
    	 * The context is later cast to Activity, so it must be an Activity or the callbacks throw
    	 * ClassCastException.
    	 */
    	public AppLicenseCheckerCallback(Context context) {
			mContext = context;
		}

		@Override
        public void allow(int reason) {
            if (((Activity) mContext).isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
        }

        @Override
        public void dontAllow(int reason) {
    		Logger.v(TAG, "dontAllow: "+reason);
            if (((Activity) mContext).isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            
            // The first five RETRY replies (mRetry 0 to 4) are only counted; the sixth, with
            // mRetry at 5, falls through to the failure report. Any other reason fails at once.
            if ((reason == Policy.RETRY) && (mRetry < 5))
            {
            	mRetry++;
            	return;
            }
            
            ((AppActivityGooglePlay)AppActivity.mSingleton).onLicenseCheckFailed();
        }

        @Override
        public void applicationError(int errorCode) {
    		Logger.v(TAG, "applicationError: "+errorCode);
        }
        
        public void displayResult(int messageId)
        {
        	// The AlertDialog.Builder constructor that takes a theme exists only from API 11, so
        	// older devices get no dialog.
        	if (Build.VERSION.SDK_INT < 11)
        		return;
        	
    		AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
					R.style.AppCompatAlertDialogStyle);
    		builder.setMessage(mContext.getString(messageId))
    		       .setCancelable(false)
                   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                       }
                   });
    		AlertDialog alert = builder.create();
    		alert.show();        	
        }
    }

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		// Events from any activity other than the main singleton are ignored.
		if (activity != AppActivity.mSingleton)
			return;
		
		if (mChecker != null)
		{
		    mChecker.checkAccess(mLicenseCheckerCallback);
		}
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		if (activity != AppActivity.mSingleton)
			return;
		
		if (mChecker != null)
		{
            mChecker.onDestroy();
		}
	}
	
	@Override
	public void onActivityPaused(Activity activity) {
		
	}

	@Override
	public void onActivityResumed(Activity activity) {
		
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity,
			Bundle outState) {
		
	}

	@Override
	public void onActivityStarted(Activity activity) {
		
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	public void onCreate(Context context, final String deviceId, final String key) {
        // Construct the LicenseChecker with a Policy.
		mLicenseCheckerCallback = new AppLicenseCheckerCallback(context);
        mChecker = new LicenseChecker(
            context, new ServerManagedPolicy(context,
                new AESObfuscator(SALT, context.getPackageName(), deviceId)),
            		key);
	}
}
