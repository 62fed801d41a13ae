/*
 * Setup binds the billing service and keeps its interface in mService. Every later call reaches it
 * through service(), which turns a missing connection into a RemoteException and so into code
 * -1001. A purchase takes two steps: launchPurchaseFlow saves the request code and listener, and
 * the activity's result must then be passed to handleActivityResult. Inventory and consume calls
 * run on a new thread and report through post, which drops the callback once dispose has run.
 */
package com.syrifen.lib.google.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (version 3) for one app. Asynchronous results
 * are reported on the main thread. A purchase is accepted only when its signature verifies
 * against the public key this helper was given.
 */
public class IabHelper {
	private static final String TAG = IabHelper.class.getSimpleName();

	/**
	 * Codes the service itself returns; the helper's own codes below are negative.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String BUY_INTENT = "BUY_INTENT";
	private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Tied to the main looper, so callbacks sent through post run on the main thread whichever
	 * thread calls post.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Volatile because the worker threads and the posted callbacks read these while the main
	 * thread writes them.
	 */
	private volatile boolean mDisposed = false;
	private volatile IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Request code and listener of the purchase in progress; a new launchPurchaseFlow replaces
	 * both.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A connection that arrives after dispose is ignored, and the setup listener is
				// never called.
				if (mDisposed) return;
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// The setup result is the in-app support check, so 0 means the service is both
					// bound and supporting in-app items.
					response = service().isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// If the bind fails, the listener is called at once with code 3, before startSetup
		// returns.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device"));
		}
	}

	public void dispose() {
		logDebug("Disposing.");
		// Set first, so callbacks already posted and a connection that arrives late are both
		// dropped.
		mDisposed = true;
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// Stored before the service call, so handleActivityResult can match the returned result to
		// this flow.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		int response;
		try {
			Bundle buyIntentBundle = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, extraData);
			response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
				// On success the listener is not called here; handleActivityResult calls it once
				// the purchase activity returns.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (RemoteException e) {
			response = IABHELPER_REMOTE_EXCEPTION;
		} catch (IntentSender.SendIntentException e) {
			response = IABHELPER_SEND_INTENT_FAILED;
		}
		// Reached for a non-zero response or a caught exception: -1001 when the service is missing
		// or the call fails, and -1004 when the buy intent cannot be sent.
		listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
	}

	/**
	 * Takes the result of the purchase flow; returns false for any other request.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		// Cleared before the call, so each flow reports only once and a repeated result returns
		// false.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		IabResult result;
		Purchase purchase = null;
		// A missing response extra counts as 0, and missing data gives -1002, so RESULT_OK with
		// null data ends as "Problem purchasing item" with code -1002.
		int response = data != null ? data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) : IABHELPER_BAD_RESPONSE;
		// The order decides the code: a non-OK activity result reports -1005 whatever the
		// response, then a non-zero response passes through, and only a 0 response reaches the
		// signature check.
		if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled");
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(response, "Problem purchasing item");
		} else {
			String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
			String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
			if (!verifyPurchase(purchaseData, signature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
			} else {
				try {
					purchase = new Purchase(purchaseData, signature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data");
				}
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * The owned purchases whose signatures verify. Sku details are not queried.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		Inventory inv = new Inventory();
		String continueToken = null;
		try {
			do {
				// The token is null for the first page and then the one the previous page
				// returned; the loop ends when a page returns a null or empty token.
				Bundle ownedItems = service().getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
				int response = ownedItems.getInt(RESPONSE_CODE);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					throw new IabException(new IabResult(response, "Error refreshing inventory"));
				}
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatureList = ownedItems.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
				// The two lists are read in step, pairing the data at index i with the signature
				// at index i.
				for (int i = 0; i < purchaseDataList.size(); i++) {
					if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
						// Purchases with the same product id replace each other in the Inventory
						// map, so a later page wins.
						inv.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
					} else {
						logDebug("Purchase signature verification FAILED. Not adding item.");
					}
				}
				continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
			} while (!TextUtils.isEmpty(continueToken));
		} catch (RemoteException e) {
			throw new IabException(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory"));
		} catch (JSONException e) {
			throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory"));
		}
		return inv;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful");
				Inventory inv = null;
				try {
					inv = queryInventory(false, null);
				} catch (IabException e) {
					result = e.getResult();
				}
				// Copied into finals for the Runnable; on failure the inventory stays null and the
				// result carries the exception's code.
				final IabResult finalResult = result;
				final Inventory finalInv = inv;
				post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, finalInv);
					}
				});
			}
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int response;
				try {
					// Consumes by the purchase's token and passes the response through as it is,
					// so 0 means consumed.
					response = service().consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// The listener later gets the same Purchase it was given, with a message naming
				// its product id.
				final IabResult result = new IabResult(response, "Consuming " + purchase.getSku());
				post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	private IInAppBillingService service() throws RemoteException {
		// Read once into a local, so a disconnect on another thread between the check and the
		// return cannot produce null.
		IInAppBillingService service = mService;
		if (service == null) {
			throw new RemoteException("Billing service is not connected");
		}
		return service;
	}

	private void post(final Runnable runnable) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Checked when the callback runs, not when it is posted, so a dispose in between
				// still drops it.
				if (!mDisposed) runnable.run();
			}
		});
	}

	/**
	 * True only when signature is a valid SHA1withRSA signature of signedData under this helper's
	 * public key.
	 */
	private boolean verifyPurchase(String signedData, String signature) {
		// Null or empty data or signature fails before any key work.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			// The key is decoded and built again for each check, and a key string that is not
			// valid Base64 or not an X.509 RSA key makes every check return false through the
			// catch below.
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			logDebug("Signature check failed : " + e);
			return false;
		}
	}

	private void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}
}
