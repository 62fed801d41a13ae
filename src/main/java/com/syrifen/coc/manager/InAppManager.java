/*
 * Keeps a persisted premium flag in step with billing callbacks from BillingHelper, stored under
 * KEY_PREMIUM in the private preferences file named by IN_APP. An inventory query can set the flag
 * either way, while a completed purchase can only set it to true. Both paths require the purchase
 * to carry the premium SKU and to pass verifyDeveloperPayload. isPremium lets App.isPremium()
 * override the stored flag. Reads and writes go through mContext from the base class, and while it
 * is null they do nothing or report false.
 */
package com.syrifen.coc.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrifen.coc.App;
import com.syrifen.lib.google.billing.BillingHelper;
import com.syrifen.lib.google.billing.util.Inventory;
import com.syrifen.lib.google.billing.util.Purchase;
import com.syrifen.lib.util.LogLib;

public class InAppManager extends BillingHelper {

	@SuppressWarnings("unused")
	private static final String TAG = InAppManager.class.getSimpleName();

	private static final String BASE64_RSA_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAitiDSDNfRoWH5pVy+EOF0cZdqkSwOw/lFc0FxC+3H0cjCDer8ijDduuerIUeEbjjAiy7ph0EET97ahLytATh8P0Hww+oyGAI/OeOXHMTeDEvvQOxf49xupgO4jl7ttJG3k/Iip5vG3h+hH1+fkuUf+7620cRHAgkq8h1J6t+Ai3ZWKdbeRoVBvzeANhMof9eFje3fk+Rz+m7ij8pGshPv/YlFClDQcPZZ6pMVgwKrCBXxPzF4peX78MJKNWR3uHrzCb4qBTVbvyI1aVDaDnLiWIxgxyy5zlbJwlDHe/mbZ4XriOxA+gMZsCVQS6K3DvW271uXT6UuX9dKZUnGKlmSwIDAQAB";

	private static final String SKU = "com.syrifen.coc";
	/**
	 * Resolves to "com.syrifen.coc.premium"; both inventory lookup and purchase checks compare
	 * against this exact string.
	 */
	public static final String SKU_PREMIUM = SKU + ".premium";

	private static final String IN_APP = "IN_APP";
	private static final String KEY_PREMIUM = "KEY_PREMIUM";

	private static InAppManager sInAppManager;
	
	public InAppManager() {
		super(BASE64_RSA_KEY);
	}
	
	@Override
	protected void handleSetup() {
		
	}

	@Override
	protected void handleQueryInventory(Inventory inv) {
		// A null inventory leaves the stored flag untouched; otherwise a missing or unverified
		// premium purchase overwrites an earlier true with false.
		if (inv != null) {
			Purchase result = inv.getPurchase(SKU_PREMIUM);
			setPremium(result != null && verifyDeveloperPayload(result));
		}
	}

	@Override
	protected void handlePurchase(Purchase info) {
		// Never stores false, so only a later inventory query can clear the flag.
		if (info != null && SKU_PREMIUM.equals(info.getSku()) && verifyDeveloperPayload(info)) {
			LogLib.d("InAppManager",  "handlePurchase >>> PREMIUM");
			setPremium(true);
		}
	}

	@Override
	protected void handleConsume(Purchase purchase) {
		
	}

	@Override
	protected boolean verifyProducts(String productsId) {
		// Any other id, null included, is rejected.
		return SKU_PREMIUM.equals(productsId);
	}

	/**
	 * The holder class creates the instance when it is first loaded, under the JVM's
	 * class-initialisation locking; the static field only caches that reference.
	 */
	public static InAppManager get() {
		if (sInAppManager == null) {
			sInAppManager = SingletonHolder.holder;
		}
		
		return sInAppManager;
	}

	public boolean isPremium() {
		boolean result = false;

		if (App.isPremium()) {
			result = true;
		} else {
			if (mContext != null) {
				SharedPreferences sp = mContext.getSharedPreferences(IN_APP, Context.MODE_PRIVATE);
				result = sp.getBoolean(KEY_PREMIUM, false);
			}
		}
		
		return result;
	}
	
	private void setPremium(boolean premium) {
		if (mContext != null) {
			SharedPreferences sp = mContext.getSharedPreferences(IN_APP, Context.MODE_PRIVATE);
			sp.edit().putBoolean(KEY_PREMIUM, premium).apply();
		}
	}

	private static final class SingletonHolder {
		public static final InAppManager holder =  new InAppManager();
	}

}
