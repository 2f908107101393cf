package com.solvalin.riskywars;

import android.content.Context;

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
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles all the interactions with Play Store (via Billing library), maintain connection to
 * it through BillingClient and cache temporary states/data if needed
 */
public class BillingManager implements
		PurchasesUpdatedListener,
		CallbackPauseResume,
		CallbackCreateDestroy {
	// Billing response codes
	private final int RESPONSE_CODE_DISCONNECTED = 99;
	/**
	 * Both failure codes share the value 99, so the native side gets the same code for a
	 * disconnected shop and for a consume request that threw.
	 */
	private final int RESPONSE_CODE_UNKNOWN = 99;

	private final VAActivity mActivity;

	/**
	 * Set to null only by destroy(), and only when the client was ready at that moment.
	 */
	private BillingClient mBillingClient;
	/**
	 * True after a setup that returned OK, false again after onBillingServiceDisconnected; every
	 * request goes through executeServiceRequest, which checks this flag.
	 */
	private boolean mIsServiceConnected;
	/**
	 * Set when a purchase flow starts and cleared by onPurchasesUpdated or checkNotCancelledBuy,
	 * so at most one result or cancel is posted per flow from these two paths.
	 */
	private boolean mIsBuyActive;
	/**
	 * Created on first use; tokens are never removed, so each token is consumed at most once per
	 * manager, even when the consumption fails.
	 */
	private Set<String> mTokensToBeConsumed = null;


	public BillingManager(VAActivity activity) {
		FirebaseCrashlyticsManager.logInfo("BillingManager.BillingManager: Creating Billing client.");

		// Init activity
		mActivity = activity;
		// Needed so that onResume runs checkNotCancelledBuy when the user comes back from the Play
		// purchase screen.
		mActivity.registerPauseResumeCallback(this);
		// destroy() ends the billing connection when the activity is destroyed.
		mActivity.registerCreateDestroyCallback(this);

		// Init billing client
		mBillingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(this).build();

		FirebaseCrashlyticsManager.logInfo("BillingManager.BillingManager: Starting setup.");

		// Start setup. This is asynchronous and the specified listener will be called once setup completes.
		startServiceConnection(new BillingExecuteMethod() {
			@Override
			public void onSuccess() {
				FirebaseCrashlyticsManager.logInfo("BillingManager.BillingManager: Setup successful. Querying inventory.");
				// Store that is ready.
				NativeManager.postNativeBillingOnInit(true);
			}

			@Override
			public void onDisconnected(int response) {
				FirebaseCrashlyticsManager.logError("BillingManager: Setup failed. Shop is disconnected");
			}
		});
	}

	/**
	 * Executes the specified method on success or on disconnect.
	 * Note: Starts connecting the service if it is not connected.
	 * @param methodToExecute Method to execute
	 */
	private void executeServiceRequest(final BillingExecuteMethod methodToExecute) {
		// When connected, the method runs at once on the caller's thread; otherwise each call
		// starts a new connection attempt that later runs onSuccess or onDisconnected.
		if(mIsServiceConnected) {
			methodToExecute.onSuccess();
		}
		else {
			FirebaseCrashlyticsManager.logInfo("BillingManager.executeServiceRequest while establishing the connection");
			// Try to start the service connection and then execute the method
			startServiceConnection(methodToExecute);
		}
	}

	private boolean existsPurchaseWithStatePurchased(List<Purchase> purchaseList) {
		if(purchaseList != null) {
			for(Purchase purchase : purchaseList) {
				if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					return true;
				}
			}
		}

		return false;
	}

	@SuppressWarnings("ConstantConditions")
	private String getPurchasesAsJson(List<Purchase> purchases) {
		JSONArray jsonArr = new JSONArray();

		for(Purchase purchase : purchases) {
			if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
				JSONObject jsonPurchase = new JSONObject();
				try {
					// Send the inner object normally (so there is no escaping)
					jsonPurchase.put("order", purchase.getOriginalJson());
					jsonPurchase.put("signature", purchase.getSignature());
					jsonPurchase.put("productId", purchase.getSku());
					jsonPurchase.put("type", "playstore");
					jsonArr.put(jsonPurchase);
				} catch (JSONException e) {
					FirebaseCrashlyticsManager.logException("BillingManager.getPurchasesAsJson: Failed!", e, true);
				}
			}
		}

		return jsonArr.toString();
	}

	/**
	 * A timeout is reported as success with "{}", an empty object, while OK sends a JSON array
	 * string. Any other code, or a disposed client, goes to the error callback with the bare code.
	 */
	private void onQueryPurchasesFinished(Purchase.PurchasesResult result) {
		// Have we been disposed of in the meantime? If so, or bad result code, then quit
		if ((mBillingClient != null) && (result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_TIMEOUT)) {
			FirebaseCrashlyticsManager.logInfo("BillingManager.onQueryPurchasesFinished: Billing timeout occurred. Proceeding normally.");
			NativeManager.postNativeBillingOnQueryPurchasesSuccess("{}");
		}
		else if ((mBillingClient != null) && (result.getResponseCode() == BillingClient.BillingResponseCode.OK)) {
			FirebaseCrashlyticsManager.logInfo("BillingManager.onQueryPurchasesFinished: Query inventory was successful.");

			NativeManager.postNativeBillingOnQueryPurchasesSuccess(getPurchasesAsJson(result.getPurchasesList()));
		}
		else {
			// Handle failures
			FirebaseCrashlyticsManager.logWarning("BillingManager.onQueryPurchasesFinished: Billing client was null or result code (" + result.getResponseCode() + ") was bad");
			NativeManager.postNativeBillingOnQueryPurchasesError(Integer.toString(result.getResponseCode()));
		}
	}

	/**
	 * Cuts at the first " (", e.g. "Gold Pack (My Game)" gives "Gold Pack"; a title with no " ("
	 * comes back unchanged.
	 */
	private String removeAdditionalInfo(String itemTitle) {
		// Play store creates item names for each item in the format:
		// ,,Full Name (Application Name)" so we cut the Application name part
		int index = itemTitle.indexOf(" (");
		if(index != -1) {
			itemTitle = itemTitle.substring(0, index).trim();
		}

		return itemTitle;
	}

	/**
	 * Runs on every resume; the flag is cleared first, so a cancel is posted at most once per
	 * purchase flow.
	 */
	public void checkNotCancelledBuy() {
		// If order is still not processed - then the buy flow was interrupted
		if(mIsBuyActive) {
			FirebaseCrashlyticsManager.logInfo("BillingManager.checkNotCancelledBuy executed.");

			// Stored flag is reset and we send the cancelled event to the native side
			mIsBuyActive = false;
			NativeManager.postNativeBillingCancel();
		}
	}

	/**
	 * purchaseData is nested JSON in which each level is a string to parse again: {"Order":
	 * "{\"order\": \"{\\\"purchaseToken\\\": ...}\"}"}. Every path posts exactly one
	 * postNativeBillingOnConsumed, except a duplicate token, which returns without posting.
	 */
	public void consumeAsync(String purchaseData, final String productId, final boolean isNewPurchase, final boolean isCancelled) {
		FirebaseCrashlyticsManager.logInfo("BillingManager.consumeAsync: Product " + productId + " triggered.");

		try {
			// Parse purchaseData (JSON) so we extract the purchase property
			// purchaseData.Order.order.purchaseToken
			JSONObject dataAsJson = new JSONObject(purchaseData);
			JSONObject orderAsJson = new JSONObject(dataAsJson.getString("Order"));
			JSONObject orderAsJson2 = new JSONObject(orderAsJson.getString("order"));
			final String purchaseToken = orderAsJson2.getString("purchaseToken");

			// Skip tokens that are already scheduled to be consumed
			if(mTokensToBeConsumed == null) {
				mTokensToBeConsumed = new HashSet<>();
			}
			else {
				if(mTokensToBeConsumed.contains(purchaseToken)) {
					// A duplicate is reported as a non-fatal exception and gets no consume
					// callback on the native side.
					FirebaseCrashlyticsManager.logException("BillingManager.consumeAsync: Token was already scheduled to be consumed - skipping...",  new Exception("BillingManager.consumeAsync: Token was already scheduled to be consumed - skipping..."), true);
					return;
				}
			}

			// Recorded before the asynchronous consume starts, so a second call with the same
			// token is skipped even while the first is still running.
			mTokensToBeConsumed.add(purchaseToken);

			// Create a listener that will be triggered when we find out the result of the consumption
			final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
				@Override
				public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
					if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
						String error = "BillingManager.onConsumeResponse: Purchase for token " + purchaseToken +
								" had response code " + billingResult.getResponseCode() + " for product " + productId +
								" purchase isNew " + isNewPurchase + " message " + billingResult.getDebugMessage();
						FirebaseCrashlyticsManager.logException(error, new Exception(error), true);
					}

					// Report the consumption result regardless of the response code
					NativeManager.postNativeBillingOnConsumed(billingResult.getResponseCode(), productId, isNewPurchase, isCancelled);
				}
			};

			// Execute on further processing when service is connected
			executeServiceRequest(new BillingExecuteMethod() {
				@Override
				public void onSuccess() {
					// Run the command and get the consumption response
					mBillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(),
							onConsumeListener);
				}

				@Override
				public void onDisconnected(int response) {
					FirebaseCrashlyticsManager.logError("ConsumeAsync for product " + productId + " failed because the shop connection is disconnected.");

					// The connection failed, so no consume request was sent; 99 marks the
					// disconnect for the native side.
					NativeManager.postNativeBillingOnConsumed(RESPONSE_CODE_DISCONNECTED, productId, isNewPurchase, isCancelled);
				}
			});
		}
		catch (Exception ignored) {
			// Something went wrong here, but the callback must still be sent
			NativeManager.postNativeBillingOnConsumed(RESPONSE_CODE_UNKNOWN, productId, isNewPurchase, isCancelled);
		}
	}

	/**
	 * The connection is ended and the client dropped only when isReady() is true; otherwise the
	 * client is kept.
	 */
	public void destroy() {
		FirebaseCrashlyticsManager.logInfo("BillingManager.destroy");

		// Very important! Avoid leaks!
		if (mBillingClient != null && mBillingClient.isReady()) {
			mBillingClient.endConnection();
			mBillingClient = null;
		}
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {
		checkNotCancelledBuy();
	}

	public String getShopLink() {
		return "market://details?id=" + mActivity.getPackageName();
	}

	public String getUserId() {
		return "";
	}

	public String getUserName() {
		return "";
	}

	public void initiatePurchaseFlow(final String skuId) {
		initiatePurchaseFlow(skuId, BillingClient.SkuType.INAPP);
	}

	public void initiatePurchaseFlow(final String skuId, final String billingType) {
		initiatePurchaseFlow(skuId, null, billingType);
	}

	public void initiatePurchaseFlow(final String skuId, final ArrayList<String> oldSkus, final String billingType) {
		FirebaseCrashlyticsManager.logInfo("BillingManager.initiatePurchaseFlow: Launching in-app purchase flow. Replace old SKU? " + (oldSkus != null));

		executeServiceRequest(new BillingExecuteMethod() {
			@Override
			public void onSuccess() {
				// Set flag that the buy started
				mIsBuyActive = true;

				// Purchases are done in 3 steps:
				// 1. Query the available details of this item
				// 2. Create the billing params object based on the details retrieved
				// 3. Launch the request based on the billing params
				//1.
				SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
						.setSkusList(Collections.singletonList(skuId)).setType(BillingClient.SkuType.INAPP).build();

				// Run the command and get the query result
				mBillingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult skuDetailResult,
													 List<SkuDetails> skuDetailsList) {
						//2.
						if (skuDetailResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							// No details were returned for the requested item
							if (skuDetailsList == null || skuDetailsList.isEmpty()) {
								NativeManager.postNativeBillingError(skuDetailResult.getResponseCode() + " " +skuDetailResult.getDebugMessage());
								return;
							}

							// Only one SKU was requested, so the first entry is the one to buy.
							BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();

							//3.
							BillingResult billingResult = mBillingClient.launchBillingFlow(mActivity, flowParams);
							// OK here only means the purchase screen opened; the purchase outcome
							// arrives later in onPurchasesUpdated.
							if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
								// Initial purchase flow had an error.
								NativeManager.postNativeBillingError(billingResult.getResponseCode() + " " +billingResult.getDebugMessage());
							}
						} else {
							NativeManager.postNativeBillingError(skuDetailResult.getResponseCode() + " " +skuDetailResult.getDebugMessage());
						}
					}
				});
			}

			@Override
			public void onDisconnected(int response) {
				FirebaseCrashlyticsManager.logError("BillingManager: Launching in-app purchase flow failed because shop is disconnected");

				// Connection error
				NativeManager.postNativeBillingError(Integer.toString(RESPONSE_CODE_DISCONNECTED));
			}
		});

	}

	/**
	 * Reflects the last setup or disconnect callback, not a live check of the client.
	 */
	public boolean isBillingAvailable() {
		return mIsServiceConnected;
	}

	public boolean isStoreAvailable(Context c)
	{
		// Checks Google Play services on the device, independently of the billing connection.
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(c) == ConnectionResult.SUCCESS;
	}

	@Override
	public void onCreate() {

	}

	@Override
	public void onDestroy() {
		destroy();
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// Cleared before reporting, so the next onResume does not also post a cancel for this
		// flow.
		mIsBuyActive = false;

		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			// Pending purchases are filtered out, so an OK with only pending purchases posts an
			// empty array "[]".
			NativeManager.postNativeBillingSuccess(getPurchasesAsJson(purchases));
		}
		else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
			// User clicked on the "Let's close this" button
			FirebaseCrashlyticsManager.logInfo("BillingManager.onPurchasesUpdated: User cancelled the purchase flow");

			NativeManager.postNativeBillingCancel();
		}
		else {
			FirebaseCrashlyticsManager.logWarning("BillingManager.onPurchasesUpdated: Unknown resultCode: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());

			// Unknown error (we cannot distinguish between user max item count reached, developer error, etc)
			NativeManager.postNativeBillingError(billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
		}
	}

	/**
	 * Query the current purchases
	 * Note: To be used after the previous purchase request was consumed
	 */
	public void queryPurchases() {
		// Intended to run after details were posted; querySkuDetailsAsync chains into it on
		// success.
		executeServiceRequest(new BillingExecuteMethod() {
			@Override
			public void onSuccess() {

				// Get purchases list
				long time = System.currentTimeMillis();
				// Synchronous call on the current thread; its duration is logged for that reason.
				Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
				FirebaseCrashlyticsManager.logInfo("BillingManager.queryPurchases: Elapsed time: " + (System.currentTimeMillis()- time) + "ms");

				if(purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					FirebaseCrashlyticsManager.logInfo("BillingManager.queryPurchases: Skipped subscription purchases query since they are not supported");
				}
				else {
					FirebaseCrashlyticsManager.logWarning("BillingManager.queryPurchases: got an error response code: " + purchasesResult.getResponseCode());
				}

				// Pass all the results back to the interface
				BillingManager.this.onQueryPurchasesFinished(purchasesResult);
			}

			@Override
			public void onDisconnected(int response) {
				FirebaseCrashlyticsManager.logError("BillingClientStateListener.queryPurchases failed because shop is disconnected");

				// Inventory query failed
				NativeManager.postNativeBillingOnQueryPurchasesError(Integer.toString(RESPONSE_CODE_DISCONNECTED));
			}
		});
	}

	/**
	 * Queries the details of several item types
	 * @param itemType Item type (See BillingClient.SkuType)
	 * @param itemSkus Item list
	 */
	@SuppressWarnings("ConstantConditions")
	public void querySkuDetailsAsync(final String itemType, final List<String> itemSkus) {
		// On OK, details are posted first and purchases queried second; on failure, purchases are
		// not queried.
		executeServiceRequest(new BillingExecuteMethod() {
			@Override
			public void onSuccess() {
				SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
				skuDetailsParamsBuilder
						.setSkusList(itemSkus)
						.setType(itemType);

				// Run the command and get the query result
				mBillingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
						// Success and we have the details, proceed
						if(result.getResponseCode()==BillingClient.BillingResponseCode.OK) {
							// Logs the number of requested SKUs, not the number returned.
							FirebaseCrashlyticsManager.logInfo("BillingManager.querySkuDetailsAsyns: Succeeded with " + itemSkus.size() + " items");

							JSONArray jsonArray = new JSONArray();
							// A serialization error stops the loop; the items added so far are
							// still posted as a success.
							try {
								for(SkuDetails skuDetails : skuDetailsList) {
									// Parse data into Json so we can send it back
									JSONObject jsonArrayItem = new JSONObject();

									jsonArrayItem.put("productid", skuDetails.getSku());
									jsonArrayItem.put("price", skuDetails.getPrice());
									// Price in micro-units, e.g. 1.99 becomes 1990000.
									jsonArrayItem.put("price_amount_micros", skuDetails.getPriceAmountMicros());
									jsonArrayItem.put("price_currency_code", skuDetails.getPriceCurrencyCode());
									jsonArrayItem.put("title", removeAdditionalInfo(skuDetails.getTitle()));
									jsonArrayItem.put("description", skuDetails.getDescription());

									jsonArray.put(jsonArrayItem);
								}
							} catch (JSONException e) {
								FirebaseCrashlyticsManager.logException("BillingManager.querySkuDetailsAsync: Failed!", e, true);
							}

							// Send the results back to the native side
							NativeManager.postNativeBillingOnQueryDetailsSuccess(jsonArray.toString());

							// When the details query is done, start the purchases query
							queryPurchases();
						}
						else {
							FirebaseCrashlyticsManager.logError("BillingManager.querySkuDetailsAsync: Failed with code" + result.getResponseCode() + " " + result.getDebugMessage());

							// Failed, forward this to the native side
							NativeManager.postNativeBillingOnQueryDetailsError(result.getResponseCode() + " " + result.getDebugMessage());
						}
					}
				});
			}

			@Override
			public void onDisconnected(int response) {
				FirebaseCrashlyticsManager.logError("BillingManager querySkuDetailsAsync because the service connection is disconnected");

				// Service connection failed, forward this to the native side
				NativeManager.postNativeBillingOnQueryDetailsError(Integer.toString(RESPONSE_CODE_DISCONNECTED));
			}
		});
	}

	/**
	 * Queries the details of several in-app items
	 * @param itemSkus In-app item list
	 */
	public void querySkuDetailsAsync(final List<String> itemSkus) {
		querySkuDetailsAsync(BillingClient.SkuType.INAPP, itemSkus);
	}
	/**
	 * Starts the setup process. This will start up all the asynchronous processes
	 * needed to connect to Google Play. After the setup is complete, the supplied
	 * listener will be notified.
	 */
	public void startServiceConnection(final BillingExecuteMethod methodToExecute) {
		// Each call registers its own listener; methodToExecute may be null. If the service drops
		// after a successful setup, the same method gets onDisconnected after its onSuccess.
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {

				FirebaseCrashlyticsManager.logInfo("BillingClientStateListener.onBillingSetupFinished: Setup finished. Response code: " + billingResult.getResponseCode() + " with " + billingResult.getDebugMessage());

				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					// The billing client is ready. You can query purchases here.
					mIsServiceConnected = true;
					// Service has set up successfully so do something here if needed
					if(methodToExecute != null) {
						methodToExecute.onSuccess();
					}
				}
				else {
					// Service disconnect so do something here if needed
					if(methodToExecute != null) {
						methodToExecute.onDisconnected(billingResult.getResponseCode());
					}
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				FirebaseCrashlyticsManager.logError(
						"BillingClientStateListener.onBillingServiceDisconnected");

				// Cleared so the next executeServiceRequest starts a new connection.
				mIsServiceConnected = false;

				// Service disconnect so do something here if needed
				if(methodToExecute != null) {
					methodToExecute.onDisconnected(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
				}
			}
		});
	}
}
