/*
 * Links Firebase invitations to InviteAPI in both directions and acts only for the one activity
 * passed to the constructor. When that activity starts, it reads any dynamic link from the
 * activity's intent and forwards the deep link and invitation id to
 * InviteAPI.onReceivedInvitation. onInviteClicked launches the invitation screen under
 * REQUEST_SEND_INVITE, and onActivityResult later matches that code and reports each sent id
 * through onCompletedInvitation. The lifecycle callbacks run only once this object is registered
 * with the Application.
 */
package com.dorrovo.v3x.invites.firebase;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.appinvite.FirebaseAppInvite;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.dorrovo.googleplay.R;
import com.dorrovo.v3x.InviteAPI;
import com.dorrovo.v3x.Logger;
import com.dorrovo.v3x.google.ResultCodes;

public class FirebaseInvitesImpl
		extends InviteAPI
		implements Application.ActivityLifecycleCallbacks {
	private static final String TAG = FirebaseInvitesImpl.class.getSimpleName();

	// Codes de requête pour l'envoi de l'invitation
	private static final int REQUEST_SEND_INVITE = ResultCodes.RC_APP_INVITE;
	private static final int RESULT_OK = Activity.RESULT_OK;

	private Context mContext;

	public FirebaseInvitesImpl(Context context) {
		mContext = context;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		// This is an identity check, so it passes only when the constructor was given this very
		// activity; an application context would never match.
		if (activity != mContext) {
			return;
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
		if (activity != mContext) {
			return;
		}

		// Check for App Invite invitations and forward them to InviteAPI.
        Intent intent = activity.getIntent();
        // The listener is bound to the activity, so it is dropped if the activity stops before the
        // lookup finishes.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent)
                .addOnSuccessListener(activity, new OnSuccessListener<PendingDynamicLinkData>() {
					@Override
					public void onSuccess(PendingDynamicLinkData data) {
						// Data is null when the intent carries no dynamic link.
						if (data != null) {
							Uri deepLink = data.getLink();
							FirebaseAppInvite invite = FirebaseAppInvite.getInvitation(data);
							// A dynamic link that is not an invitation gives null here and is not
							// forwarded.
							if (invite != null) {
								String invitationId = invite.getInvitationId();
								InviteAPI.onReceivedInvitation(deepLink.toString(),
															   invitationId);
							}
						}
					}
				});
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (activity != mContext) {
			return;
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		if (activity != mContext) {
			return;
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (activity != mContext) {
			return;
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		if (activity != mContext) {
			return;
		}
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		if (activity != mContext) {
			return;
		}
	}

    @Override
	public void onInviteClicked(Activity activity, String title, String message,
								String deepLink, String customImage,
								String callToAction) {
		// Send the intent
		Intent intent = new AppInviteInvitation.IntentBuilder(title)
				.setMessage(message)
				.setDeepLink(Uri.parse(deepLink))
				.setCustomImage(Uri.parse(customImage))
				.setCallToActionText(callToAction)
				.setOtherPlatformsTargetApplication(1,
						activity.getString(R.string.ios_app_client_id))
				.build();
		// The request code is what lets onActivityResult pick this result out from others.
		activity.startActivityForResult(intent, REQUEST_SEND_INVITE);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.d(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);

		// Results for other request codes pass through untouched, since the same method may see
		// every result of the activity.
		if(requestCode == REQUEST_SEND_INVITE) {
			// Get the invitation IDs of all sent messages
			if (resultCode == RESULT_OK) {
				// A single send may cover several recipients, so each returned id is reported
				// once.
				for (String id : AppInviteInvitation.getInvitationIds(resultCode, data)) {
					Logger.d(TAG, "onActivityResult: sent invitation " + id);
					onCompletedInvitation(id);
				}
			} else {
				// A cancelled invitation screen lands here as well as a real failure.
				Logger.e(TAG, "onActivityResult: App Invite failed");
			}
		}
	}
}
