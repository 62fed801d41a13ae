/*
 * Robolectric tests of in-app billing as seen from ActMain. setUp resets the device through
 * Device.setUp, keeps the InAppBillingStandIn it binds as the store, and registers a listener on
 * the InAppManager singleton that turns every billing callback into a short string in events. Each
 * test opens the activity with open(), which waits for the inventory query. It then drives the
 * premium dialog, activity results or the store directly, and checks events, toasts and isPremium.
 */
package com.syrifen.coc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.android.vending.billing.InAppBillingStandIn;
import com.syrifen.coc.activity.ActMain;
import com.syrifen.coc.manager.InAppManager;
import com.syrifen.lib.google.billing.BillingHelper;
import com.syrifen.lib.google.billing.util.Inventory;
import com.syrifen.lib.google.billing.util.Purchase;
import com.syrifen.lib.message.ToastLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Purchase data for the premium SKU in the JSON form the store hands back; it is given both to
     * the store and to a faked activity result.
     */
    private static final String PREMIUM = "{\"productId\":\"com.syrifen.coc.premium\",\"purchaseToken\":\"token-1\"}";

    private InAppBillingStandIn store;
    /**
     * Callbacks in arrival order. JUnit makes a new test instance per method, so each test starts
     * with an empty list. Errors are stored as type and code: a refused purchase with code 3
     * becomes "Purchase 3".
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        store = Device.setUp();
        // Registered after Device.setUp has disposed the manager, so only this test's callbacks
        // land in this instance's list.
        InAppManager.get().registerInAppListener(new BillingHelper.OnIabListener() {
            public void onSetup() { events.add("setup"); }
            public void onQuery(Inventory inv) { events.add("query"); }
            public void onPurchase(Purchase info) { events.add("purchase"); }
            public void onConsume(Purchase purchase) { events.add("consume " + purchase.getSku()); }
            public void onError(BillingHelper.IabRequestType type, int code, String message) { events.add(type + " " + code); }
        });
    }

    /**
     * Returns once the query callback has arrived, so premium state, banner and menu already
     * reflect the store's inventory; Device.await fails with "timed out" if it never comes.
     */
    private ActMain open() throws Exception {
        ActMain activity = Device.<ActMain>launch().get();
        Device.await(() -> events.contains("query"));
        return activity;
    }

    /**
     * Relies on the menu click showing its dialog at once, so the latest alert dialog is the
     * premium offer.
     */
    private static AlertDialog premiumDialog(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.actionPremium);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void awaitToast(String text) throws InterruptedException {
        Device.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void setupAndQueryLeaveANonPremiumUserWithBannerAndPremiumItem() throws Exception {
        ActMain activity = open();
        assertEquals("setup", events.get(0));
        assertFalse(InAppManager.get().isPremium());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlBanner).getVisibility());
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.actionPremium));
    }

    @Test
    public void upgradeAndTheInlineButtonStartAPurchaseThatTheStoreRefuses() throws Exception {
        ActMain activity = open();
        AlertDialog dialog = premiumDialog(activity);
        assertEquals("Upgrade", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(android.R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The store answers the purchase with code 3, which shows the billing error toast and
        // reports a Purchase error.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast(activity.getString(R.string.lib_billing_error));
        assertTrue(events.contains("Purchase 3"));

        // Toasts and events are reset so the second path, the button inside the dialog's own
        // layout, is judged alone: exactly one event, "Purchase 3".
        ShadowToast.reset();
        events.clear();
        premiumDialog(activity).findViewById(R.id.btnPremium).performClick();
        awaitToast(activity.getString(R.string.lib_billing_error));
        assertEquals("[Purchase 3]", events.toString());
        assertFalse(InAppManager.get().isPremium());
    }

    @Test
    public void withTheNetworkGoneAPurchaseReachesNoService() throws Exception {
        ActMain activity = open();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and the change broadcast, the app learns it is offline before the
        // purchase is tried.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.idle();

        premiumDialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals(activity.getString(R.string.lib_network_not_available), ShadowToast.getTextOfLatestToast());
        // Exactly one toast, the network message with no billing error on top; the reported error
        // code is -9999.
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(events.contains("Purchase -9999"));
    }

    @Test
    public void backAsANonPremiumUserOffersPremiumAndExitFinishes() throws Exception {
        ActMain activity = open();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anOwnedPurchaseWithoutAValidSignatureRevokesPremium() throws Exception {
        store.addPurchase(PREMIUM, "bm90IGEgc2lnbmF0dXJl");
        // The stored flag says premium, and commit writes it before launch. Yet an owned purchase
        // whose signature does not verify makes the query leave isPremium false.
        Device.app().getSharedPreferences("IN_APP", Context.MODE_PRIVATE).edit().putBoolean("KEY_PREMIUM", true).commit();
        open();
        assertFalse(InAppManager.get().isPremium());
    }

    @Test
    public void aPurchaseResultWithoutAValidSignatureIsRefused() throws Exception {
        ActMain activity = open();
        premiumDialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        // Drops the callbacks from opening and from the refused purchase, so only those caused by
        // the faked result count.
        events.clear();
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", PREMIUM).putExtra("INAPP_DATA_SIGNATURE", "bm90IGEgc2lnbmF0dXJl");
        // A successful result code with purchase data and a signature that does not verify, for
        // request code 10001. Neither a purchase callback nor premium may follow.
        shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, data);
        Device.idle();
        assertFalse(events.contains("purchase"));
        assertFalse(InAppManager.get().isPremium());
    }

    @Test
    public void consumeReachesTheStoreAndDisposeUnbinds() throws Exception {
        open();
        // Added after open(), so the inventory queried at start does not hold it. Consuming the
        // Purchase object still removes it from the store, as the empty list from getPurchases
        // with API version 3 shows.
        store.addPurchase(PREMIUM, "unsigned");
        InAppManager.get().consume(new Purchase(PREMIUM, "unsigned"));
        Device.await(() -> events.contains("consume com.syrifen.coc.premium"));
        assertTrue(store.getPurchases(3, "com.syrifen.coc", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());

        ToastLib.setDebug(true);
        // With ToastLib debug on, consuming by SKU shows the message for a product the manager
        // does not hold.
        InAppManager.get().consume(InAppManager.SKU_PREMIUM);
        assertEquals("Not have a products", ShadowToast.getTextOfLatestToast());

        // Counts earlier unbinds, so the check below sees exactly one more, caused by dispose.
        int unbound = shadowOf(Device.app()).getUnboundServiceConnections().size();
        InAppManager.get().dispose();
        assertEquals(unbound + 1, shadowOf(Device.app()).getUnboundServiceConnections().size());
        // After dispose the manager no longer claims request 10001: false maps to null, which the
        // assertion expects.
        assertNull(InAppManager.get().handleActivityResult(10001, Activity.RESULT_OK, null) ? "handled" : null);
    }
}
