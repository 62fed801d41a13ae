package com.syrifen.lib.google.billing;

public class BillingHelperUtils {

	/**
	 * Reserved product ids that make the Billing API return static test responses
	 */
	public static class StaticResponses {

		public final static String CANCELED = "android.test.canceled";

		public final static String ITEM_UNAVAILABLE = "android.test.item_unavailable";

		public final static String PURCHASED = "android.test.purchased";

		public final static String REFUNDED = "android.test.refunded";
	}
}
