/*
 * Main screen: it hosts the settings fragment, start and stop buttons for ServiceFloating and a
 * banner ad, and it gates features on the premium state held by InAppManager. onCreate registers a
 * billing listener, starts billing and checks premium. It then either runs the automatic sign-in
 * flow, which ends in the auto-start check, or runs the auto-start check directly. Billing
 * callbacks re-run doCheckPremium, which drops the banner for premium users, rebuilds the menu and
 * refreshes the fragment's login view. Activity results go to billing first and then to the login
 * manager, and leaving without premium goes through an exit dialog.
 */
package com.syrifen.coc.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.syrifen.coc.App;
import com.syrifen.coc.R;
import com.syrifen.coc.fragment.FragSettings;
import com.syrifen.coc.manager.InAppManager;
import com.syrifen.coc.manager.LaunchManager;
import com.syrifen.coc.manager.LoginManager;
import com.syrifen.coc.manager.SettingsManager;
import com.syrifen.coc.service.ServiceFloating;
import com.syrifen.lib.google.ads.AdsHelperUtils;
import com.syrifen.lib.google.billing.BillingHelper;
import com.syrifen.lib.google.billing.util.Inventory;
import com.syrifen.lib.google.billing.util.Purchase;
import com.syrifen.lib.util.LogLib;

/**
 * Receives onLogin from the hosted FragSettings through its Callbacks interface, and pushes login
 * changes back to the fragment through doCheckLogin.
 */
public class ActMain extends ActionBarActivity 	implements FragSettings.Callbacks {

    private static final String TAG                 = ActMain.class.getSimpleName();

    private static final int RC_SIGN_IN             = 9999;

    /**
     * Stays null until the first doGoogleLogin call, so onStop and onActivityResult check it
     * before use.
     */
    private LoginManager loginManager;
    private RelativeLayout rlBanner;
    /**
     * doCheckPremium sets this to null once premium is detected, which is why every lifecycle
     * method checks it for null before touching it.
     */
    private AdView avBanner;

    /**
     * Registered in onCreate before billing startUp and unregistered in onDestroy.
     */
    private BillingHelper.OnIabListener onInAppListener = new BillingHelper.OnIabListener() {

        @Override
        public void onSetup() {
            LogLib.d(TAG, "onSetup >>> ");
        }

        @Override
        public void onQuery(Inventory inventory) {
            LogLib.d(TAG, "onQuery >>> inventory : "+inventory);
            // A finished inventory query can change the premium state, so the banner, menu and
            // login view are resynced.
            doCheckPremium();
        }

        @Override
        public void onPurchase(Purchase info) {
            LogLib.d(TAG, "onPurchase >>> info : " + info);
            // Resyncing first means the isPremium check below already sees the new purchase; the
            // toast appears only when the purchase made the user premium.
            doCheckPremium();
            if(InAppManager.get().isPremium()) {
                Toast.makeText(ActMain.this, R.string.toast_premium, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onConsume(Purchase purchase) {
            LogLib.d(TAG, "onConsume >>> Purchase : " + purchase);
        }

        @Override
        public void onError(BillingHelper.IabRequestType requestType, int errorCode, String errorMessage) {
            LogLib.d(TAG, "onError >>> type : " + requestType + " / errorCode : " + errorCode + " / errorMessage : " + errorMessage);
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both buttons share this listener, and the view id picks the action.
            switch (v.getId()) {
                case R.id.btnStart:
                    onStartService();
                    break;
                case R.id.btnStop:
                    onStopService();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main);

        // KitKat ~ Lollipop
        if(Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
            int actionBarHeight = getResources().getDimensionPixelSize(tv.resourceId);

            // Stays 0 when the platform defines no status_bar_height dimen, because getIdentifier
            // then returns 0.
            int statusBarHeight = 0;
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }

            getWindow().getDecorView().findViewById(android.R.id.content).setPadding(0, actionBarHeight + statusBarHeight, 0, 0);
        }

        findViewById(R.id.btnStart).setOnClickListener(onClickListener);
        findViewById(R.id.btnStop).setOnClickListener(onClickListener);

        // Adds the fragment only on a fresh start. After recreation the fragment manager restores
        // the existing FragSettings, and adding it again would stack a second copy in flFragment.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.flFragment, FragSettings.newInstance())
                    .commit();
        }

        rlBanner = (RelativeLayout) findViewById(R.id.rlBanner);
        avBanner = (AdView) findViewById(R.id.avBanner);
        // In debug builds, banner ad events are shown as toasts.
        if(App.isDebug()) {
            avBanner.setAdListener(new AdsHelperUtils.AdsToastListener(this));
        }

        // Inapp
        InAppManager.get().registerInAppListener(onInAppListener);
        InAppManager.get().startUp(this);
        // Reads the premium state InAppManager already holds; onQuery and onPurchase run the same
        // check again when billing reports.
        boolean isPremium = doCheckPremium();
        // Premium users with the login setting enabled go through the automatic sign-in flow,
        // whose callback runs doCheckAutoStart when it finishes. Everyone else gets the auto-start
        // check at once.
        if (isPremium && SettingsManager.get(this).isGoogleLogin()) {
            doGoogleLogin(true);
        } else {
            doCheckAutoStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a banner that still exists and is visible is resumed; after premium the view is
        // null.
        if (avBanner != null && avBanner.getVisibility() == View.VISIBLE) {
            avBanner.resume();
        }
    }

    @Override
    protected void onPause() {
        // The ad is paused before super.onPause, mirroring the order in onResume.
        if (avBanner != null && avBanner.getVisibility() == View.VISIBLE) {
            avBanner.pause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Forwards onStop to the current login manager, if doGoogleLogin has created one.
        if (loginManager != null) {
            loginManager.onStop();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Skipped when doCheckPremium has already destroyed the banner and set it to null.
        if (avBanner != null && avBanner.getVisibility() == View.VISIBLE) {
            avBanner.destroy();
        }
        InAppManager.get().unregisterInAppListener(onInAppListener);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing gets the first chance at the result and the login manager the second. Only
        // results neither one handles reach the superclass.
        if (InAppManager.get().handleActivityResult(requestCode, resultCode, data)) {
            return;
        } else if (loginManager != null && loginManager.handleActivityResult(requestCode, resultCode, data)) {
            return;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Without premium, back shows the premium dialog in exit mode: its positive button
        // finishes the activity, and cancel keeps the user here.
        if (!InAppManager.get().isPremium()) {
            showDialogPremium(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The premium action appears only for non-premium users. doCheckPremium invalidates the
        // menu, so it is rebuilt without the action after a purchase.
        if (!InAppManager.get().isPremium()) {
            getMenuInflater().inflate(R.menu.premium, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the premium action, which is handled here; other items take the
        // superclass result.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.actionPremium:
                showDialogPremium(false);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onLogin() {
        // Premium users get the sign-in prompt. Others are shown the upgrade dialog instead.
        if (InAppManager.get().isPremium()) {
            showDialogRemote();
        } else {
            showDialogPremium(false);
        }
    }

    private void onStartService() {
        // Capture mode starts the service without checking that the target package is installed.
        if (App.isCapture()) {
            startService(new Intent(this, ServiceFloating.class));
        } else {
            // A non-null result from isInstalled counts as installed; otherwise a toast is shown
            // instead of starting the service.
            if (LaunchManager.isInstalled(this, "com.supercell.clashofclans") != null) {
                startService(new Intent(this, ServiceFloating.class));
            } else {
                Toast.makeText(this, R.string.toast_not_installed, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void onStopService() {
        // Stopping also requires the package check to pass, so when it fails the service is not
        // stopped and a toast is shown.
        if (LaunchManager.isInstalled(this, "com.supercell.clashofclans") != null) {
            stopService(new Intent(this, ServiceFloating.class));
        } else {
            Toast.makeText(this, R.string.toast_not_installed, Toast.LENGTH_LONG).show();
        }
    }

    private void doPurchasePremium() {
        InAppManager.get().purchase(this, InAppManager.SKU_PREMIUM, "");
    }

    /**
     * Syncs the UI with the premium state. Premium hides the banner and destroys the ad view once;
     * otherwise a new ad is requested. Either way the menu and the fragment's login state are
     * refreshed.
     */
    private boolean doCheckPremium() {
        boolean isPremium = InAppManager.get().isPremium();
        if (isPremium) {
            // A null banner here means it was already removed, so a later premium check skips
            // straight to the menu and login refresh.
            if (avBanner != null) {
                rlBanner.setVisibility(View.GONE);
                avBanner.destroy();
                avBanner = null;
            }
        } else {
            // Each non-premium check requests a new ad, for example after every inventory query.
            if (avBanner != null) {
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                avBanner.loadAd(adRequest);
            }
        }

        // Triggers onCreateOptionsMenu again so the premium action matches the current state.
        supportInvalidateOptionsMenu();
        doCheckLogin();

        // onCreate uses this value to choose between automatic sign-in and the auto-start check.
        return isPremium;
    }

    private void doCheckLogin() {
        // The fragment can be missing here, for example before the add transaction in onCreate has
        // run, so it is checked for null and for its type.
        Fragment f = getFragmentManager().findFragmentById(R.id.flFragment);
        if (f != null && f instanceof FragSettings) {
            FragSettings fs = (FragSettings) f;
            fs.doCheckLogin();
        }
    }

    private void doCheckAutoStart() {
        // Starts the floating service without a tap when the auto-start setting is on, with the
        // same install check as the start button.
        if (SettingsManager.get(this).isAutoStart()) {
            onStartService();
        }
    }

    private void doGoogleLogin(final boolean isAutoSignFlow) {
        // Each call stops and replaces any earlier LoginManager. onStop and onActivityResult always
        // use the latest one.
        if (loginManager != null) {
            loginManager.onStop();
        }
        loginManager = new LoginManager(this, new LoginManager.Callback() {
            @Override
            public void onResult() {
                // isAutoSignFlow is true for the sign-in started from onCreate, which then runs
                // the auto-start check. It is false for the manual sign-in started from the remote
                // dialog.
                doCheckLogin();
                if (isAutoSignFlow) {
                    doCheckAutoStart();
                }
            }
        });
        // The new manager is started right after it is created, so its callback may arrive any
        // time afterwards.
        loginManager.onStart();
    }

    /**
     * isExit switches the positive button between exit, which finishes the activity, and upgrade,
     * which starts the purchase. The button inside the layout starts the purchase in both modes.
     */
    private void showDialogPremium(final boolean isExit) {
        final LinearLayout contents = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_dialog_premium, null, false);
        // setCancelable(false) means back and outside touches do not close the dialog, so it can
        // close only through its buttons.
        final Dialog dialog = new AlertDialog.Builder(this)
                .setView(contents)
                .setPositiveButton(isExit ? R.string.exit : R.string.upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (isExit) {
                            finish();
                        } else {
                            doPurchasePremium();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(false)
                .create();

        // The in-layout button dismisses the dialog before starting the purchase, so the billing
        // screen opens without the dialog behind it.
        Button btnPremium = (Button) contents.findViewById(R.id.btnPremium);
        btnPremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                doPurchasePremium();
            }
        });

        dialog.show();
    }

    private void showDialogRemote() {
        // Confirming starts a manual sign-in, which refreshes the login view but does not run the
        // auto-start check.
        new AlertDialog.Builder(this)
                .setMessage(R.string.dialog_google_login)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        doGoogleLogin(false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

}
