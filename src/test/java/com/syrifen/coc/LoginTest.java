/*
 * Robolectric tests of Google sign-in and the saved-game data it writes. login() launches ActMain,
 * waits until the billing query has stored KEY_PREMIUM, forces premium, taps the login row of the
 * settings list and confirms. The sign-in then sets the "google" preference and writes this
 * device's UUID and registration id both into snapshot Snapshot-0 and into SaveManager. Other
 * tests cover auto start, the non-premium offer, sign-in failures, the SaveData merge rules and
 * which activity results ServiceHelper claims.
 */
package com.syrifen.coc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.syrifen.coc.activity.ActMain;
import com.syrifen.coc.dto.SaveData;
import com.syrifen.coc.manager.LoginManager;
import com.syrifen.coc.manager.SaveManager;
import com.syrifen.coc.manager.SettingsManager;
import com.syrifen.coc.service.ServiceFloating;
import com.syrifen.lib.google.gcm.GcmPreferences;
import com.syrifen.lib.google.service.ServiceHelper;
import com.syrifen.lib.util.InfoLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    /**
     * Uses the same preference file and key that billing stores premium under; commit writes it
     * before the caller goes on.
     */
    private static void premium() {
        Device.app().getSharedPreferences("IN_APP", Context.MODE_PRIVATE).edit().putBoolean("KEY_PREMIUM", true).commit();
    }

    private static boolean loggedIn() {
        return PreferenceManager.getDefaultSharedPreferences(Device.app()).getBoolean("google", false);
    }

    /**
     * Opens the snapshot the login writes to; the client argument is null here.
     */
    private static Snapshot snapshot() {
        return Games.Snapshots.open(null, "Snapshot-0", false).await().getSnapshot();
    }

    private static String snapshotText() throws Exception {
        return new String(snapshot().getSnapshotContents().readFully());
    }

    private static PreferenceFragment settings(Activity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.flFragment);
    }

    /** Opens the app, waits for the inventory, then taps Google login and answers OK. */
    private static ActMain login() throws Exception {
        ActMain activity = Device.<ActMain>launch().get();
        // The key appears once the query has stored its result. Only then is premium forced, so
        // the value the tap reads is true.
        Device.await(() -> Device.app().getSharedPreferences("IN_APP", 0).contains("KEY_PREMIUM"));
        premium();
        ListView list = settings(activity).getView().findViewById(android.R.id.list);
        // Position 1 of the settings list is the Google login row; a non-premium user gets the
        // Upgrade offer from the same tap.
        list.performItemClick(null, 1, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        Device.await(LoginTest::loggedIn);
        return activity;
    }

    @Test
    public void loginStoresThisDevicesRegistrationInTheSnapshotAndLocally() throws Exception {
        ActMain activity = login();
        // Exactly one device, this one, in the version 1.1 layout: its UUID maps to the
        // registration id from GcmPreferences.
        String expected = "{\"version\":\"1.1\",\"devices\":{\"" + InfoLib.getUUID(activity) + "\":\""
                + GcmPreferences.get(activity).getRegistrationId() + "\"}}";
        // Guards against both sides matching with an empty registration id.
        assertTrue(expected.contains("APA91"));
        assertEquals(expected, snapshotText());
        assertEquals(expected, SaveManager.get(activity).getSaveData().toString());
        assertFalse(settings(activity).findPreference("remote").isEnabled());
    }

    @Test
    public void loginKeepsOtherDevicesAndASecondLoginWritesNothing() throws Exception {
        // Seeds the snapshot with another device and commits it before login, so the login has to
        // merge rather than overwrite.
        Snapshot held = Games.Snapshots.open(null, "Snapshot-0", true).await().getSnapshot();
        held.getSnapshotContents().writeBytes("{\"version\":\"1.1\",\"devices\":{\"tablet\":\"reg-tablet\"}}".getBytes());
        Games.Snapshots.commitAndClose(null, held, SnapshotMetadataChange.EMPTY_CHANGE);

        ActMain activity = login();
        SaveData saved = new SaveData(snapshotText());
        assertEquals("reg-tablet", saved.getRegistrationId("tablet"));
        assertEquals(GcmPreferences.get(activity).getRegistrationId(), saved.getRegistrationId(InfoLib.getUUID(activity)));

        // The metadata object from the first login's write. Getting the same object afterwards
        // means the second login committed nothing.
        Object written = snapshot().getMetadata();
        // Clears the login flag and re-enables the remote row so the same tap runs the login
        // again. The device is already saved with the same id, so there is nothing new to write.
        SettingsManager.get(activity).setGoogleLogin(false);
        settings(activity).getPreferenceScreen().findPreference("remote").setEnabled(true);
        ListView list = settings(activity).getView().findViewById(android.R.id.list);
        list.performItemClick(null, 1, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        Device.await(LoginTest::loggedIn);
        assertSame(written, snapshot().getMetadata());
    }

    @Test
    public void aPremiumUserWithLoginSetLogsInFirstThenAutoStarts() throws Exception {
        // The game is registered and the user is premium, with the login and start preferences
        // already on. Launching should sign in first, fill the save data, then start the overlay.
        Device.installGame();
        premium();
        PreferenceManager.getDefaultSharedPreferences(Device.app()).edit()
                .putBoolean("google", true).putBoolean("start", true).commit();
        Device.launch();
        Device.await(() -> !SaveManager.get(Device.app()).getSaveData().isZero());
        assertTrue(loggedIn());
        assertNotNull(Device.nextStarted(ServiceFloating.class));
    }

    @Test
    public void aNonPremiumTapOnLoginOffersPremium() throws Exception {
        ActMain activity = Device.<ActMain>launch().get();
        ListView list = settings(activity).getView().findViewById(android.R.id.list);
        list.performItemClick(null, 1, 0);
        assertEquals("Upgrade", ShadowAlertDialog.getLatestAlertDialog()
                .getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void aCancelledSignInShowsTheErrorAndClearsTheLogin() throws Exception {
        ActMain activity = login();
        // Request 9001 comes back cancelled: the login flag is cleared and a dialog shows the
        // other-error message.
        shadowOf(activity).callOnActivityResult(9001, Activity.RESULT_CANCELED, null);
        Device.idle();
        assertFalse(loggedIn());
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.dialog_google_signin_other_error), message.getText().toString());
    }

    @Test
    public void aConnectionFailureWithoutResolutionEndsTheLogin() throws Exception {
        boolean[] done = {false};
        // The callback given to LoginManager sets done when the login ends.
        LoginManager login = new LoginManager(Device.<ActMain>launch().get(), () -> done[0] = true);
        login.onStart();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The listener field is private, so it is fetched by reflection and called directly with
        // SIGN_IN_REQUIRED and no PendingIntent, a failure with no resolution to start.
        Field failed = LoginManager.class.getDeclaredField("onConnectionFailedListener");
        failed.setAccessible(true);
        ((GoogleApiClient.OnConnectionFailedListener) failed.get(login))
                .onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null));
        assertTrue(done[0]);
        // The progress dialog shown by onStart is dismissed.
        assertFalse(progress.isShowing());
    }

    @Test
    public void saveDataRules() {
        SaveData data = new SaveData("{\"version\":\"1.1\",\"devices\":{\"a\":\"1\",\"b\":\"2\"}}");
        assertEquals(new HashSet<String>(Arrays.asList("1", "2")), new HashSet<String>(data.getRegistrationIds()));
        // toBytes and the byte constructor round-trip to the same text.
        assertEquals(data.toString(), new SaveData(data.toBytes()).toString());

        // Text that is not JSON gives zero data instead of throwing, but a version other than 1.1
        // throws with the version in its message.
        assertTrue(new SaveData("{not json").isZero());
        try {
            new SaveData("{\"version\":\"1.0\",\"devices\":{}}");
            throw new AssertionError("a wrong version must throw");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("1.0"));
        }

        SaveData other = new SaveData("{\"version\":\"1.1\",\"devices\":{\"b\":\"3\",\"c\":\"4\"}}");
        // On a shared id the argument wins: b becomes 3 from other, a stays 1, and c is added as
        // 4.
        SaveData union = data.unionWith(other);
        assertEquals("1", union.getRegistrationId("a"));
        assertEquals("3", union.getRegistrationId("b"));
        assertEquals("4", union.getRegistrationId("c"));

        // Returns true on a change and false when the id already holds that value.
        assertTrue(data.setRegistrationId("me", "9"));
        assertFalse(data.setRegistrationId("me", "9"));
        // me is kept out of the others list: the others are 1 and 2, while all ids count 3.
        assertEquals(new HashSet<String>(Arrays.asList("1", "2")), new HashSet<String>(data.getRegistrationIdsOthers()));
        assertEquals(3, data.getRegistrationIds().size());
    }

    @Test
    public void serviceHelperClaimsOnlyItsOwnResults() {
        ServiceHelper helper = ServiceHelper.get();
        // Its own request code is claimed whatever the result; 9001, the sign-in request above, is
        // left to others.
        assertTrue(helper.handleActivityResult(ServiceHelper.PLAY_SERVICES_RESOLUTION_REQUEST, Activity.RESULT_OK, null));
        assertTrue(helper.handleActivityResult(ServiceHelper.PLAY_SERVICES_RESOLUTION_REQUEST, Activity.RESULT_CANCELED, null));
        assertFalse(helper.handleActivityResult(9001, Activity.RESULT_OK, null));
    }
}
