/*
 * Robolectric tests of the main activity. They check what it shows on launch, that switch and seek
 * bar settings persist to the default shared preferences and come back on a second launch, and
 * that the start and stop buttons and the auto-start setting drive ServiceFloating. Each test
 * begins from Device.setUp, and Device.launch, installGame and nextStarted supply the activity,
 * the installed game and the checks on started services.
 */
package com.syrifen.coc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syrifen.coc.activity.ActMain;
import com.syrifen.coc.service.ServiceFloating;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActMainTest {

    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    private static PreferenceFragment settings(Activity activity) {
        // The settings list lives in the fragment placed in R.id.flFragment.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.flFragment);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensFromTheLauncherWithMenuSettingsAndButtons() throws Exception {
        ActMain activity = Device.<ActMain>launch().get();

        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.actionPremium));
        assertEquals("Start", text(activity, R.id.btnStart));
        assertEquals("Stop", text(activity, R.id.btnStop));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.avBanner).getVisibility());

        PreferenceGroup root = settings(activity).getPreferenceScreen();
        assertEquals("Remote", root.getPreference(0).getTitle());
        assertEquals("Google login", ((PreferenceGroup) root.getPreference(0)).getPreference(0).getTitle());
        // The second group holds five rows: start, screen, call, brightness and black screen.
        assertEquals(5, ((PreferenceGroup) root.getPreference(1)).getPreferenceCount());
        PreferenceGroup about = (PreferenceGroup) root.getPreference(2);
        assertEquals("1.0", about.getPreference(0).getSummary());
    }

    @Test
    public void settingsAreStoredAndShownAgain() throws Exception {
        ActMain activity = Device.<ActMain>launch().get();
        ListView list = settings(activity).getView().findViewById(android.R.id.list);
        // Flattened rows: 0 Remote, 1 login, 2 Settings, 3 start, 4 screen, 5 call, 6 brightness, 7 black screen.
        for (int row : new int[] {3, 4, 5, 7}) {
            // Each click toggles one switch, turning start and black screen on and screen and call
            // off, which means their checked defaults were off, on, on and off.
            list.performItemClick(null, row, 0);
        }
        SeekBar bar = seekBar(list);
        // The listener is called directly with fromUser true, as a drag would be, because only
        // user changes are stored.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 40, true);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(sp.getBoolean("start", false));
        // Each default passed to getBoolean is the opposite of the expected value, so a missing
        // key fails the check.
        assertFalse(sp.getBoolean("screen", true));
        assertFalse(sp.getBoolean("call", true));
        assertTrue(sp.getBoolean("blackScreen", false));
        assertEquals(40, sp.getInt("brightness", 0));

        // A second launch binds the preferences from storage again, checking that the stored
        // values are read back and not only written.
        ActMain again = Device.<ActMain>launch().get();
        PreferenceFragment fragment = settings(again);
        assertTrue(((SwitchPreference) fragment.findPreference("start")).isChecked());
        assertFalse(((SwitchPreference) fragment.findPreference("screen")).isChecked());
        assertTrue(((SwitchPreference) fragment.findPreference("blackScreen")).isChecked());
        ListView againList = fragment.getView().findViewById(android.R.id.list);
        assertEquals(40, seekBar(againList).getProgress());
        ViewGroup row = (ViewGroup) seekBar(againList).getParent();
        // The bar's sibling at index 1 is the value label.
        assertEquals("40%", ((TextView) row.getChildAt(1)).getText().toString());
    }

    private static SeekBar seekBar(ListView list) {
        // Row 6 is the brightness row, and getView builds a freshly bound view, which is why the
        // second list's bar shows the stored 40.
        View view = list.getAdapter().getView(6, null, list);
        // Follows SeekBarPreference's layout: child 1 of the row view is the bar's row, and its
        // child 0 is the bar.
        return (SeekBar) ((ViewGroup) ((ViewGroup) view).getChildAt(1)).getChildAt(0);
    }

    @Test
    public void startAndStopRunTheOverlayOnlyWhenTheGameIsInstalled() throws Exception {
        ActMain activity = Device.<ActMain>launch().get();
        activity.findViewById(R.id.btnStart).performClick();
        // Without the game installed, no overlay starts and the not-installed toast is shown.
        assertNull(Device.nextStarted(ServiceFloating.class));
        assertEquals(activity.getString(R.string.toast_not_installed), ShadowToast.getTextOfLatestToast());

        Device.installGame();
        activity.findViewById(R.id.btnStart).performClick();
        assertNotNull(Device.nextStarted(ServiceFloating.class));
        activity.findViewById(R.id.btnStop).performClick();
        assertEquals(ServiceFloating.class.getName(),
                shadowOf(Device.app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void autoStartStartsTheOverlayOnOpen() throws Exception {
        Device.installGame();
        // commit writes synchronously, so the setting is in place before the activity reads it on
        // launch.
        PreferenceManager.getDefaultSharedPreferences(Device.app()).edit().putBoolean("start", true).commit();
        Device.launch();
        assertNotNull(Device.nextStarted(ServiceFloating.class));
    }
}
