/*
 * Connects the game's purchase requests to the in-app purchasing SDK and reports each outcome
 * through rlxApplication.onIabPurchaseResult. onCreate stores the context; onStart then builds the
 * observer from that context and registers it with PurchasingManager. Purchase is accepted only
 * after the SDK calls onSdkAvailable. It then posts the request to the main thread and records the
 * returned request id against the SKU, so that onPurchaseResponse can map the response status to a
 * result code for the right SKU. mCurrentSku is shared by Purchase, its posted runnable and the
 * observer, which uses it as a fallback.
 */
package com.dorrovo.nogravity.amazon;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.dorrovo.nogravity.rlxApplication;
import com.dorrovo.v3x.InAppPurchase;

import java.util.Hashtable;

public class AmazonIabImpl extends InAppPurchase {
	// Purchase observer
    private class BillingObserver extends BasePurchasingObserver {
        final String TAG="AmazonIab";
        /**
         * Maps each request id returned by initiatePurchaseRequest to its numeric SKU, so a
         * response reaches the SKU that started it even if a later Purchase call has changed
         * mCurrentSku.
         */
        Hashtable<String,Integer> PurchaseIdToSku;
        /**
         * Set only in onSdkAvailable; Purchase refuses every request while this is false.
         */
        Boolean mAvailable=false;
        
        public BillingObserver(Context inContext) {
			super(inContext);
			PurchaseIdToSku=new Hashtable<String,Integer>();
		}

		@Override
        public void onItemDataResponse(ItemDataResponse itemDataResponse) {
        }
        
        @Override
        public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
            Log.v(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
            Log.v(TAG, "RequestId:" + getUserIdResponse.getRequestId());
            Log.v(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
            new GetUserIdAsyncTask().execute(getUserIdResponse);
        }
        
        @Override
        public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        	// Falls back to the most recently requested SKU when the response's request id was
        	// never recorded.
        	int sku=mCurrentSku;
        	String requestId= purchaseResponse.getRequestId();
        	if (PurchaseIdToSku.containsKey(requestId))
        		sku=PurchaseIdToSku.get(requestId);
        	PurchaseResponse.PurchaseRequestStatus status=purchaseResponse.getPurchaseRequestStatus();
        	Log.v(TAG, "onPurchaseResponse: "+status);
        	switch (status) {
        	// An item the user already owns is reported with the same code 0 as a new purchase;
        	// INVALID_SKU gives -1005 and every other status gives -1003.
        	case SUCCESSFUL:
        	case ALREADY_ENTITLED:
        		rlxApplication.onIabPurchaseResult(sku, 0);
        		break;
        	case INVALID_SKU:
        		rlxApplication.onIabPurchaseResult(sku, -1005);
        		break;
        	default:
        		rlxApplication.onIabPurchaseResult(sku, -1003);
        		break;
        	}
        }

        @Override
        public void onSdkAvailable(boolean isSandboxMode) {
            Log.v(TAG, "onSdkAvailable received: Response -" + isSandboxMode);
            // The user id answer arrives later in onGetUserIdResponse, which passes it to
            // GetUserIdAsyncTask off the main thread.
            PurchasingManager.initiateGetUserIdRequest();
            mAvailable=true;
        }
        
    }
    
    private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean>  {

        final String TAG="AmazonIab";

        @Override
        protected Boolean doInBackground(GetUserIdResponse... params) {
            boolean success=false;
            GetUserIdResponse response=params[0];
            // Only the SUCCESSFUL status counts as success; any other status is logged.
            if (response.getUserIdRequestStatus()==GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
                response.getUserId();
               success=true;
            } else {
                Log.v(TAG, "onGetUserIdResponse: Unable to get user ID.");  
            }
            return success;
  
        }
    }
    
    BillingObserver mObserver;
    Context mContext;
    int mCurrentSku;
	
	@Override
	public Boolean RestoreTransactions() {
		return false;
	}

	@Override
	public String GetPrice(int lSku) {
		return null;
	}

	@Override
	public Boolean Purchase(int sku) {
        // mObserver is null until onStart runs, and mAvailable stays false until the SDK responds;
        // either case reports -1004 at once and returns false.
        if (mObserver!=null && mObserver.mAvailable) {
            this.mCurrentSku=sku;
            // The request is issued on the main looper's thread, so true below only means it was
            // posted, not that it succeeded.
            Handler mHandler = new Handler(mContext.getMainLooper());
            mHandler.post(new Runnable() {
              @Override
              public void run() {
                 //call methods to interact with the GUI here
            	  try {
                      // The runnable reads mCurrentSku when it runs, not the sku argument, and
                      // sends it as a decimal string, e.g. 7 becomes "7".
                      String orderID= PurchasingManager.initiatePurchaseRequest("" + mCurrentSku);
                      mObserver.PurchaseIdToSku.put(orderID, mCurrentSku);
            	  } catch (Throwable e) {
            		  rlxApplication.onIabPurchaseResult(mCurrentSku, -1005);
            	  }
              }
            });
        	return true;
        } else {
    		rlxApplication.onIabPurchaseResult(sku, -1004);
    		return false;
        }
	}

	@Override
	public Boolean IsSupported() {
		return true;
	}

	@Override
	public void onCreate(Context in_Context) {
		this.mContext=in_Context;
	}

	@Override
	public void onStart() {
        // Depends on mContext from onCreate, so onCreate must run before onStart.
        mObserver = new BillingObserver(mContext);
        PurchasingManager.registerObserver(mObserver);
	}

	@Override
	public void onResume() {

	}

	@Override
	public Boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return null;
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
	}

}
