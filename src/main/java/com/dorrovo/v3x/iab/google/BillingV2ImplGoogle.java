package com.dorrovo.v3x.iab.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dorrovo.googleplay.R;
import com.dorrovo.v3x.Logger;
import com.dorrovo.v3x.iab.IabListener;
import com.dorrovo.v3x.iab.PurchaseAPI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wraps BillingClient and reports outcomes through QueueCallback. 2 is queued with IAB_COMPLETED,
 * 5 with IAB_ALREADY_ENTITLED, 3 after a consume, -1002 on user cancel, and -1003 otherwise.
 */
public class BillingV2ImplGoogle extends PurchaseAPI {
	
	static final String TAG = "PurchaseAPI/BillingV2Google";
	
	// The Google Play instance we use to communicate with Google Play
	private BillingClient mBillingClient;
	boolean mIsRestoringPurchase; 

	private final Activity mActivity;
	private boolean mIsServiceConnected;
	private PurchasesUpdatedListener mBillingPurchasesUpdatesListener;
	private AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener;
	private final List<Purchase> mPurchases = new ArrayList<>();
	private Set<String> mTokensToBeConsumed;
	private Hashtable<String,SkuDetails> mSkuDetails;
	private String defaultCurrency;
	public static final int BILLING_MANAGER_NOT_INITIALIZED  = -1;
	/**
	 * Stays -1 until the first setup result arrives.
	 */
	private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;
	private int mCurrentHandle;
	private String BASE_64_ENCODED_PUBLIC_KEY;

	/**
	 * An empty, non-numeric or out-of-int-range payload yields 0. Example: "17" gives 17; "abc"
	 * and "99999999999" give 0.
	 */
	private int PayloadToHandle(String payload) {
		int handle = 0;
		try {
			handle = Integer.parseInt(payload);
		} catch (NumberFormatException e) {

		}
		return handle;
	}

	/**
	 * Inverse of PayloadToHandle: 42 becomes "42".
	 */
	private String HandleToPayload(int handle) {
		return "" + handle;
	}

	@Override 
	public boolean IsSupported() {
        return true;
    }

	@Override
	public boolean RestoreTransactions(int handle) {
		// Only one handle is remembered, so a later request overwrites it before earlier callbacks
		// arrive.
		mCurrentHandle = handle;
		mIsRestoringPurchase = true;
		return queryPurchases();
	}

	@Override
	public boolean Purchase(int handle, String product, boolean confirm) {
		mCurrentHandle = handle;
		return initiatePurchaseFlow(ToPrivate(product), HandleToPayload(handle));
	}

	@Override
	public boolean Consume(int handle, String product) {
		boolean result = false;
		mCurrentHandle = handle;
		
		// Only purchases currently held in mPurchases are searched. The first match is consumed
		// and leaves mPurchases; with no match nothing happens and false is returned.
		for (Purchase purchase : mPurchases) {
			if (purchase.getSku().equals(ToPrivate(product))) {
				consumeAsync(purchase, product);
				mPurchases.remove(purchase);
				result = true;
				break;
			}
		}		
		return result;
	}
	
    @Override
    public void onCreate(IabListener iab, Map<String, String> payloads, String key) {
    	super.onCreate(iab, payloads);
    	BASE_64_ENCODED_PUBLIC_KEY = key;
		// Must exist before startClient, because the setup callback fills it.
		mSkuDetails = new  Hashtable<String,SkuDetails>();
		startClient();
	}

	@Override
	public String getCurrency() {
		return defaultCurrency;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		
	}

	@Override
	public void onActivityStarted(Activity activity) {
		
	}

	@Override
	public void onActivityResumed(Activity activity) {
		
	}

	@Override
	public void onActivityPaused(Activity activity) {
		
	}

	@Override
	public void onActivityStopped(Activity activity) {
		
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		Logger.d(TAG, "Destroying the manager.");

		// mBillingClient becomes null only here, and onQueryPurchasesFinished checks for that.
		if (mBillingClient != null && mBillingClient.isReady()) {
			mBillingClient.endConnection();
			mBillingClient = null;
		}  
	}

	public BillingV2ImplGoogle(Activity activity) {
		mActivity = activity;
		mBillingPurchasesUpdatesListener = new PurchasesUpdatedListener() {
			@Override
			public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
				finalizePurchasesUpdated(billingResult.getResponseCode(), purchases);
			}
		};

		acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
			@Override
			public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
			}
		};
	}
	
	public void startClient() {
		Logger.d(TAG, "<Google> Creating Billing client.");
		// The billing library refuses to build a client without enablePendingPurchases.
		mBillingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(mBillingPurchasesUpdatesListener).build();
		Logger.d(TAG, "<Google> Starting setup.");

		// Runs only after setup answers OK. Product details are requested before purchases so
		// initiatePurchaseFlow can find them.
		startServiceConnection(new Runnable() {
			@Override
			public void run() {
				Logger.d(TAG, "<Google> Setup successful. Querying inventory.");
				// IAP client is ready for use: query the product details first
				querySkuDetailsAsync(BillingClient.SkuType.INAPP, ToPrivateSkuList());

				if (areSubscriptionsSupported()) {
					// If Subscriptions are unsupported then we can skip querying for subs skus
					querySkuDetailsAsync(BillingClient.SkuType.SUBS, ToPrivateSubList());
				}
				queryPurchases();
			}
		});
	}

	/**
	 * Handle a result from querying of purchases and report the outcome
	 * through the queued callbacks
	 */
    private void finalizePurchasesUpdated(int resultCode, List<Purchase> purchases) {
    	if (resultCode == BillingClient.BillingResponseCode.OK) {
    		/**
    		 *  Good purchase flow
    		 */
            if (purchases == null || purchases.isEmpty()) {
            	// An OK result with no purchases still reports -1003 to the current handle; the
            	// toast is added only while restoring.
            	this.QueueCallback(this.mCurrentHandle, -1003, "");
    			
    			if (mIsRestoringPurchase)
    			{
	    			// The toast is posted to the main looper so it does not depend on the calling
	    			// thread having one.
	    			Handler handler = new Handler(Looper.getMainLooper());
	    			
	    			handler.post(new Runnable() {
						
						@Override
						public void run() {
			    			Toast.makeText(getContext(), getContext().getString(R.string.text_iab_restore_not_found_text), Toast.LENGTH_SHORT).show();
						}
					});
    			}
                
                return;
            }
            
            // Only purchases whose signature verifies are added to mPurchases. mPurchases is
            // cleared only by onQueryPurchasesFinished, and Consume takes out what it consumes, so
            // after a purchase update it can still hold earlier unconsumed entries, and each of
            // them is reported again below.
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
            
            for (Purchase purchase : mPurchases) {
            	if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					Logger.v(TAG, "<Google> IAB_COMPLETED " + purchase.getSku());
					// The handle comes from the purchase's developer payload, not mCurrentHandle;
					// an unparsable payload gives 0.
					this.QueueCallback(PayloadToHandle(purchase.getDeveloperPayload()), 2, this.ToPublicSku(purchase.getSku()));
					if (!purchase.isAcknowledged()) {
						// Google Play refunds purchases left unacknowledged, so every purchased
						// entry is acknowledged once.
						AcknowledgePurchaseParams acknowledgePurchaseParams =
								AcknowledgePurchaseParams.newBuilder()
										.setPurchaseToken(purchase.getPurchaseToken())
										.build();
						mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
					}
				}
				else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
					// Pending purchases are reported as -1003 with their SKU, not as completed.
					this.QueueCallback(PayloadToHandle(purchase.getDeveloperPayload()), -1003, this.ToPublicSku(purchase.getSku()));
				}
            }
			
		} else if (resultCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
			Logger.w(TAG, "<Google> onPurchasesUpdated() already owned");
			// Reports from mPurchases as currently held; no new query is made first.
			for (Purchase purchase : mPurchases) {

				if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					Logger.v(TAG, "<Google> IAB_ALREADY_ENTITLED " + purchase.getSku());
					this.QueueCallback(PayloadToHandle(purchase.getDeveloperPayload()), 5, this.ToPublicSku(purchase.getSku()));
				}
			}
		} else if (resultCode == BillingClient.BillingResponseCode.USER_CANCELED) {
			/**
			 * Handle a common result code from Google Play
			 */
			Logger.i(TAG, "<Google> onPurchasesUpdated() - user cancelled the purchase flow - skipping");
	        this.QueueCallback(this.mCurrentHandle, -1002, "");
	        
			Handler handler = new Handler(Looper.getMainLooper());
			
			handler.post(new Runnable() {
				
				@Override
				public void run() {
	    			Toast.makeText(getContext(), getContext().getString(R.string.text_iab_purchase_failed), Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			Logger.w(TAG, "<Google> onPurchasesUpdated() got unknown resultCode: " + resultCode);
	        this.QueueCallback(this.mCurrentHandle, -1003, "");
		}
    }
	
	/**
	 * Start a purchase flow
	 */
	public boolean initiatePurchaseFlow(final String id, final String payload) {
		final String skuId = id;		
		
		// Returns false until this SKU's details have arrived through querySkuDetailsAsync.
		if (!mSkuDetails.containsKey(skuId))
			return false;

    	// Launch the billing flow
	   	Runnable purchaseFlowRequest = new Runnable() {
		    @Override
		    public void run() {
		        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
		        		.setSkuDetails(mSkuDetails.get(skuId)).setDeveloperId(payload).build();
		        
		        mBillingClient.launchBillingFlow(mActivity, purchaseParams);
		    }
		};

        // Returns false when disconnected, yet the flow may still launch after reconnecting if
        // setup answers OK.
        return executeServiceRequest(purchaseFlowRequest);
    }

    /**
     * returns the current context
     */
	public Context getContext() {
		return mActivity;
	}

    /**
     * Calls the billing client functions to query sku details for the given item type.
     * SKU details are useful for displaying item names and price lists to the user, and are
     * required to make a purchase.
     */
    public boolean querySkuDetailsAsync(@BillingClient.SkuType final String itemType,
										final List<String> skuList) {
		// A null or empty list returns false without contacting the service.
		if ((skuList == null) || (skuList.isEmpty()))
			return false;
	
    	// Query the sku details
    	Runnable queryRequest = new Runnable() {
		    @Override
		    public void run() {
		        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		        params.setSkusList(skuList).setType(itemType);
		        mBillingClient.querySkuDetailsAsync(params.build(),
		            new SkuDetailsResponseListener() {
		                @Override
		                public void onSkuDetailsResponse(BillingResult billingResult,
						                                 List<SkuDetails> skuDetailsList) {
		                    // Process the result.
		                	for (SkuDetails details : skuDetailsList) {
		                		mSkuDetails.put(details.getSku(), details);
								Logger.v(TAG, String.format("<Google> Product: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
										  details.getTitle(), details.getType(), details.getSku(), details.getPrice(),
										  details.getDescription()));
								// Prices are stored under the public SKU name.
								PurchaseAPI.SetPriceForProduct(ToPublicSku(details.getSku()), details.getPrice());
								// Ends up as the currency of the last detail processed.
								defaultCurrency = details.getPriceCurrencyCode();
								Logger.v(TAG, "Currency is " + defaultCurrency);
							}
		                }
		            });
		    }
		};

        return executeServiceRequest(queryRequest);
    }
    
    /**
     * Start an async call to consume a purchase.
     */
    public void consumeAsync(Purchase purchase, final String productId) {
        // If we've already scheduled to consume this token - no action is needed
        if (mTokensToBeConsumed == null) {
        	mTokensToBeConsumed = new HashSet<>();
        } else if (mTokensToBeConsumed.contains(purchase.getPurchaseToken())) {
            Logger.i(TAG, "<Google> Token was already scheduled to be consumed - skipping...");
            return;
        }
        
        // Tokens are never removed, so each token is requested for consumption at most once per
        // instance.
        mTokensToBeConsumed.add(purchase.getPurchaseToken());

        // Generating Consume Response listener
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
            	// Queues 3 for mCurrentHandle whatever the response code is, using the product
            	// name passed to Consume.
            	PurchaseAPI.QueueCallback(mCurrentHandle, 3, productId);
            }
        };
        
        final String pt = purchase.getPurchaseToken(); 

        // Creating a runnable from the request to use it inside our connection retry policy below
        Runnable consumeRequest = new Runnable() {
            @Override
            public void run() {
                // Consume the purchase async
            	ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(pt).build();
            	
            	mBillingClient.consumeAsync(consumeParams, onConsumeListener);
            }
        };
        
        executeServiceRequest(consumeRequest);
    }
    
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }
    
    /**
     * Handles the purchase
     * <p>Note: for each purchase, we check if signature is valid on the client.
     * </p>
     * @param purchase Purchase to be handled
     */
    private void handlePurchase(Purchase purchase) {
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Logger.i(TAG, "<Google> Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }
        
        Logger.d(TAG, "<Google> Got a verified purchase: " + purchase);

        mPurchases.add(purchase);
    }
   
   private void onQueryPurchasesFinished(Purchase.PurchasesResult result) {
       // Have we been disposed of in the meantime? If so, or bad result code, then quit
       if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
           Logger.w(TAG, "Billing client was null or result code (" + result.getResponseCode() + ") was bad - quitting");
           this.QueueCallback(mCurrentHandle, -1003, "");
           return;
       }

       Logger.d(TAG, "Query inventory was successful.");
       
       // Cleared before finalizing, so mPurchases reflects this query plus any later updates.
       mPurchases.clear();
       finalizePurchasesUpdated(result.getResponseCode(), result.getPurchasesList());
   }
	
    /**
     * Check if subscriptions are supported for current client
     * <p>Note: This method does not automatically retry for RESULT_SERVICE_DISCONNECTED.
     * </p>
     */
    public boolean areSubscriptionsSupported() {
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Logger.w(TAG, "areSubscriptionsSupported() got an error response: " + billingResult);
        }
		return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }
    
   /**
   * Query in-app and subscription purchases and handle the combined result
   */
    public boolean queryPurchases() {
	   	Runnable queryToExecute = new Runnable() {
		    @Override
		    public void run() {
                // queryPurchases returns synchronously and blocks the calling thread, so the
                // elapsed time is logged.
                long time = System.currentTimeMillis();
                Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                Logger.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time)
                        + "ms");
                // If there are subscriptions supported, we add subscription rows as well
                if (areSubscriptionsSupported()) {
                    Purchase.PurchasesResult subscriptionResult
                            = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    Logger.i(TAG, "Querying purchases and subscriptions elapsed time: "
                            + (System.currentTimeMillis() - time) + "ms");
                    Logger.i(TAG, "Querying subscriptions result code: "
                            + subscriptionResult.getResponseCode()
                            + " res: " + subscriptionResult.getPurchasesList().size());

                    if (subscriptionResult.getResponseCode()
                            == BillingClient.BillingResponseCode.OK) {
                    	// Subscriptions are appended to the in-app result's list, so the in-app
                    	// response code is the one passed on.
                    	purchasesResult.getPurchasesList().addAll(
                    				subscriptionResult.getPurchasesList());
                    } else {
                        Logger.e(TAG, "Got an error response trying to query subscription purchases");
                    }
                } else if (purchasesResult.getResponseCode()
                        == BillingClient.BillingResponseCode.OK) {
                    Logger.i(TAG, "Skipped subscription purchases query since they are not supported");
                } else {
                    Logger.w(TAG, "queryPurchases() got an error response code: "
                                    + purchasesResult.getResponseCode());
                }

                onQueryPurchasesFinished(purchasesResult);
		    }
		};

        return executeServiceRequest(queryToExecute);
    }
    
	public void startServiceConnection(final Runnable executeOnSuccess) {
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				Logger.d(TAG, "<Google> Setup finished. Response code: " + billingResult);

				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					mIsServiceConnected = true;
					if (executeOnSuccess != null) {
						executeOnSuccess.run();
					}
				}
				// Stored after executeOnSuccess has run, so during that run
				// getBillingClientResponseCode still returns the previous value (-1 at first).
				mBillingClientResponseCode = billingResult.getResponseCode();
			}
			@Override
			public void onBillingServiceDisconnected() {
				mIsServiceConnected = false;
			}
		});
    }
    
    /**
     * Runs the request at once when connected. Otherwise it starts a new connection that runs the
     * request only if setup answers OK, and returns false; if setup fails, the request is never
     * run.
     */
    private boolean executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
            return true;
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
            return false;
        }
    }
    
    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     * <p>Note: It's strongly recommended to perform such check on your backend since hackers can
     * replace this method with "constant true" if they decompile/rebuild your app.
     * </p>
     */
    private boolean verifyValidSignature(String signedData, String signature) {
		// Any exception during verification counts as a bad signature, so the purchase is skipped.
		try {
			return ISecurity.verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, signedData, signature);
		} catch (Throwable t) {
            Logger.e(TAG, "<Google> Got an exception trying to validate a purchase: " + t);
            return false;
		}
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// No activity result is consumed here; purchase outcomes arrive through
		// mBillingPurchasesUpdatesListener.
		return false;
	}
}
