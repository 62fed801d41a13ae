/*
 * Wraps an IabHelper to run in-app billing and sends each result to the registered OnIabListener
 * objects. startUp builds the helper and starts setup. When setup succeeds, the setup callback
 * calls handleSetup, notifies listeners and queries the inventory; that query's callback calls
 * handleQueryInventory and then onQuery. purchase launches the purchase flow, but its result
 * reaches the purchase callback only after the host activity passes it to handleActivityResult.
 * consume reads the inventory and consumes asynchronously. The helper, context and listener list
 * are shared by all calls, so startUp must come first, and dispose resets them.
 */
package com.syrifen.lib.google.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.syrifen.lib.R;
import com.syrifen.lib.google.billing.util.IabException;
import com.syrifen.lib.google.billing.util.IabHelper;
import com.syrifen.lib.google.billing.util.IabResult;
import com.syrifen.lib.google.billing.util.Inventory;
import com.syrifen.lib.google.billing.util.Purchase;
import com.syrifen.lib.message.ToastLib;
import com.syrifen.lib.net.Connectivity;
import com.syrifen.lib.util.LogLib;

import java.util.ArrayList;
import java.util.List;

/**
 * 인앱 결재를 관리 하는 Manager
 */
public abstract class BillingHelper {

	private static final String TAG = BillingHelper.class.getSimpleName();

	protected Context mContext;
	/**
	 * Licens Key
	 */
	private String mLicenseKey = null;

	private boolean isDebug = false;

	public enum IabRequestType {
		SetUp, QueryInventory, Purchase, Consume
	};

	/**
	 * Sent when a purchase is attempted offline. It is not among the codes the error dispatcher
	 * drops, so it reaches the listeners, without the billing toast.
	 */
	private static final int NETWORK_UNAVAILABLE = -9999;

	/**
	 * Request code handed to launchPurchaseFlow. The activity result carrying it must be passed to
	 * handleActivityResult for the purchase callback to run.
	 */
	private static final int REQUEST_CODE = 10001;
	private IabHelper mHelper;

	public BillingHelper(String licenseKey) {
		mLicenseKey = licenseKey;
	}

	public final boolean isDebug() {
		return isDebug;
	}

	public final void setDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}

	public static interface OnIabListener {
		void onSetup();

		void onQuery(Inventory inv);

		void onPurchase(Purchase info);

		void onConsume(Purchase purchase);

		void onError(IabRequestType requestType, int errorCode, String errorMessage);
	}

	/**
	 * Created by the first registerInAppListener call, and cleared and set to null by dispose. The
	 * dispatcher below iterates it directly.
	 */
	private List<OnIabListener> onInAppListeners;

	public final boolean registerInAppListener(OnIabListener listener) {
		if (onInAppListeners == null) {
			onInAppListeners = new ArrayList<OnIabListener>();
		}
		// A null listener is ignored and reported as false. The same listener added twice is
		// stored twice and receives each event twice.
		return listener != null ? onInAppListeners.add(listener) : false;
	}

	public final boolean unregisterInAppListener(OnIabListener listener) {
		// Removes only the first matching entry, and returns false before any registration.
		return onInAppListeners != null && listener != null ? onInAppListeners.remove(listener) : false;
	}

	/**
	 * 상속 클래스에서 사용할 ========================================
	 */
	protected final OnIabListener onAbstractInAppListener = new OnIabListener() {

		@Override
		public void onSetup() {
			for (OnIabListener onInAppListener : onInAppListeners) {
				if (onInAppListener != null) {
					onInAppListener.onSetup();
				}
			}
		}

		@Override
		public void onQuery(Inventory inv) {
			for (OnIabListener onInAppListener : onInAppListeners) {
				if (onInAppListener != null) {
					onInAppListener.onQuery(inv);
				}
			}
		}

		@Override
		public void onPurchase(Purchase info) {
			for (OnIabListener onInAppListener : onInAppListeners) {
				if (onInAppListener != null) {
					onInAppListener.onPurchase(info);
				}
			}
		}

		@Override
		public void onConsume(Purchase purchase) {
			for (OnIabListener onInAppListener : onInAppListeners) {
				if (onInAppListener != null) {
					onInAppListener.onConsume(purchase);
				}
			}
		}

		@Override
		public void onError(IabRequestType requestType, int errorCode, String errorMessage) {
			// Chooses by code what listeners see. Codes 1 and 3 to 8 show the billing error toast
			// and are then forwarded. Unlisted codes, for example 0, 2 or -9999, are forwarded
			// without that toast. The dropped codes include the -1 this class uses itself, so
			// "Need start up first" or a failed payload check reaches no listener. The debug toast
			// after the switch runs for every code.
			switch (errorCode) {
				// Helper-internal errors and -1 are not forwarded to the listeners
				case -1010:
				case -1009:
				case -1008:
				case -1007:
				case -1006:
				case -1005:
				case -1004:
				case -1003:
				case -1002:
				case -1001:
				case -1000:
				case -1:
					break;
				case 1:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
					ToastLib.simpleToastShort(mContext, R.string.lib_billing_error);
					// falls through
				default:
					for (OnIabListener onInAppListener : onInAppListeners) {
						if (onInAppListener != null) {
							onInAppListener.onError(requestType, errorCode, errorMessage);
						}
					}
					break;
			}

			ToastLib.d(mContext, errorMessage);
		}
	};

	/**
	 * Call back 
	 */
	private IabHelper.OnIabSetupFinishedListener onIabSetUpFinishedListener =
			new IabHelper.OnIabSetupFinishedListener() {
				public final void onIabSetupFinished(IabResult result) {
					LogLib.d(TAG, "onIabSetupFinished >>> Setup finished. :");
					// On failure the inventory query never starts, so listeners get onError but no
					// onSetup or onQuery.
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						onAbstractInAppListener.onError(
								IabRequestType.SetUp,
								result.getResponse(),
								"Problem setting up in-app billing : " + result.getMessage());
						return;
					}
					// The subclass hook runs before listeners hear onSetup, and the inventory
					// query starts last.
					handleSetup();

					onAbstractInAppListener.onSetup();
					// IAB is fully set up. Now, let's get an inventory of stuff we own.
					if (mHelper != null) {
						LogLib.d(TAG, "onIabSetupFinished >>> SetUp successful. Querying inventory. : ");
						mHelper.queryInventoryAsync(queryInventoryFinishedListener);
					}
				}
			};
	private IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener =
			new IabHelper.QueryInventoryFinishedListener() {
				@Override
				public final void onQueryInventoryFinished(IabResult result, Inventory inv) {
					LogLib.d(TAG, "onQueryInventoryFinished >>> Query inventory finished. : ");
					// Results arriving after dispose are dropped without any callback.
					if (mHelper != null) {
						if (result.isFailure()) {
							onAbstractInAppListener.onError(
									IabRequestType.QueryInventory,
									result.getResponse(),
									"Failed to query inventory : " + result.getMessage());
							return;
						}
						LogLib.d(TAG, "onQueryInventoryFinished >>> Query inventory was successful. : ");
						handleQueryInventory(inv);
						onAbstractInAppListener.onQuery(inv);
					}
				}
			};
	protected abstract void handleQueryInventory(Inventory inv);

	private IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener =
			new IabHelper.OnIabPurchaseFinishedListener() {
				public final void onIabPurchaseFinished(IabResult result, Purchase info) {
					LogLib.d(TAG, "onIabPurchaseFinished >>> Purchase finished. : ");
					if (mHelper != null) {
						if (result.isFailure()) {
							onAbstractInAppListener.onError(
									IabRequestType.Purchase,
									result.getResponse(),
									"Error purchasing : " + result.getMessage());
							return;
						}
						// The default check accepts every purchase. A subclass override that
						// returns false turns the purchase into error code -1, which the
						// dispatcher does not forward.
						if (!verifyDeveloperPayload(info)) {
							onAbstractInAppListener.onError(
									IabRequestType.Purchase,
									-1,
									"Error purchasing. Authenticity verification failed. : ");
							return;
						}
						LogLib.d(TAG, "onIabPurchaseFinished >>> Purchase successful. : " + info.toString());
						handlePurchase(info);
						onAbstractInAppListener.onPurchase(info);
					}
				}
			};
	private IabHelper.OnConsumeFinishedListener onConsumeFinishedListener =
			new IabHelper.OnConsumeFinishedListener() {
				public final void onConsumeFinished(Purchase purchase, IabResult result) {
					LogLib.d(TAG,
							"onConsumeFinished >>> Consumption finished. : " + purchase + " / result : " + result);
					if (mHelper != null) {
						if (result.isFailure()) {
							onAbstractInAppListener.onError(
									IabRequestType.Consume,
									result.getResponse(),
									"Error while consuming : " + result.getMessage());
							return;
						}
						LogLib.d(TAG,
								"onConsumeFinished >>> Consumption successful. Provisioning : "
										+ purchase.toString());
						handleConsume(purchase);
						onAbstractInAppListener.onConsume(purchase);
					}
				}
			};

	/**
	 * @category AbstractInAppManager : if you want custom instruction , extend this class
	 */

	protected abstract boolean verifyProducts(String productsId);

	/**
	 * Checks a purchase by its SKU through the subclass's string check.
	 */
	protected final boolean verifyProducts(Purchase purchase) {
		return verifyProducts(purchase.getSku());
	}

	protected abstract void handleSetup();

	protected abstract void handleConsume(Purchase purchase);

	protected abstract void handlePurchase(Purchase purchase);

	protected boolean verifyDeveloperPayload(Purchase purchase) {
		return true;
	}

	public final void startUp(Context context) {
		// With an empty key only a log line is written, so no setup or listener callback follows.
		if (!TextUtils.isEmpty(mLicenseKey)) {
			LogLib.d(TAG, "startUp >>> Starting setup : ");

			// Create the helper, passing it our context and the public key to verify signatures with
			if (mHelper == null) {
				// The context is kept only when a new helper is built. Calling startUp again while
				// a helper exists does nothing, even with a different context.
				mContext = context;
				mHelper = new IabHelper(context, mLicenseKey);

				// Debug logging is set only here, so setDebug must be called before startUp to
				// take effect.
				mHelper.enableDebugLogging(isDebug);

				mHelper.startSetup(onIabSetUpFinishedListener);
			}

		} else {
			LogLib.d(TAG, "startUp >>> Must be sure to set the license key");
		}
	}

	public final void dispose() {
		// After dispose, startUp can build a fresh helper, but listeners must be registered again
		// because the list is discarded.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;

			onInAppListeners.clear();
			onInAppListeners = null;
		}
	}

	public final boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false before startUp or after dispose. Otherwise the helper decides whether the
		// result belongs to its purchase flow.
		return mHelper != null ? mHelper.handleActivityResult(requestCode, resultCode, data) : false;
	}

	public final void purchase(Activity act, String productsId, String payload) {
		// A product id rejected by the subclass is only logged, and no listener is told.
		if (verifyProducts(productsId)) {
			// When offline, verifyConnectivity shows the network toast and listeners get -9999.
			if (!verifyConnectivity()) {
				onAbstractInAppListener.onError(IabRequestType.Purchase, NETWORK_UNAVAILABLE,
						"Network is unavailable");
				return;
			}

			LogLib.d(TAG, "purchase >>> productsId : " + productsId);

			if (mHelper != null) {
				mHelper.launchPurchaseFlow(act, productsId, REQUEST_CODE, onIabPurchaseFinishedListener,
						payload);
			} else {
				onAbstractInAppListener.onError(IabRequestType.Purchase, -1,
						"Need start up first");
			}
		} else {
			LogLib.d("InAppManager", "verifyCharacter >>> Invalid products : " + productsId);
		}
	}

	public final void consume(String productsId) {

		if (verifyProducts(productsId)) {
			if (!verifyConnectivity()) {
				// Unlike purchase, offline consumption stops after the network toast with no error
				// callback.
				return;
			}
			LogLib.d(TAG, "consume >>> productsId : " + productsId);
			if (mHelper != null) {
				try {
					// Gets owned purchases as a return value rather than through a listener, then
					// consumes the matching one asynchronously. A missing product or null
					// inventory is reported as -1, which listeners never see.
					Inventory inv = mHelper.queryInventory(false, null);
					if (inv != null) {
						if (inv.hasPurchase(productsId)) {
							mHelper.consumeAsync(inv.getPurchase(productsId), onConsumeFinishedListener);
						} else {
							onAbstractInAppListener.onError(IabRequestType.Consume, -1,
									"Not have a products");
						}
					} else {
						onAbstractInAppListener.onError(IabRequestType.Consume, -1,
								"Need start up first");
					}

				} catch (IabException e) {
					// The helper's response code decides, through the dispatcher, whether
					// listeners are told.
					onAbstractInAppListener.onError(IabRequestType.Consume, e.getResult().getResponse(),
							e.getLocalizedMessage());
				}

			} else {
				onAbstractInAppListener.onError(IabRequestType.Consume, -1,
						"Need start up first");
			}

		} else {
			LogLib.d("InAppManager", "verifyCharacter >>> Invalid products : " + productsId);
		}
	}

	public final void consume(Purchase purchase) {

		if (verifyProducts(purchase)) {
			if (!verifyConnectivity()) {
				return;
			}
			LogLib.d(TAG, "consume >>> purchase : " + purchase);
			// Unlike the product-id overload, this one returns silently when there is no helper.
			if (mHelper != null) {
				mHelper.consumeAsync(purchase, onConsumeFinishedListener);
			}

		} else {
			LogLib.d("InAppManager", "verifyCharacter >>> Invalid products : " + purchase.toString());
		}
	}

	/**
	 * @category 네트워크 상태를 체크해서 메시지를 표시해준다.
	 * @return 네트워크 상태를 리턴
	 */
	private boolean verifyConnectivity() {

		// Check the network status
		boolean isOnline = Connectivity.isOnline();

		if (!isOnline) {
			// The toast needs the context saved by startUp, so before startUp an offline check
			// only logs.
			if (mContext != null) {
				ToastLib.simpleToastShort(mContext, R.string.lib_network_not_available);
			}
		}
		LogLib.d(TAG, "verifyConnectivity >>> isOnline : " + isOnline);

		return isOnline;
	}
}
