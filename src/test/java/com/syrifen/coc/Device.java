/*
 * Test harness shared by every test class here. setUp returns the app to a known state: it clears
 * static fields of the singletons by reflection, empties the Snapshots store and binds a new
 * InAppBillingStandIn as the billing service. It must run before launch or any manager use. launch
 * opens the launcher activity, and installGame makes GAME launchable. idle, await and nextStarted
 * drive the main looper and read the queue of started services.
 */
package com.syrifen.coc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.android.vending.billing.InAppBillingStandIn;
import com.google.android.gms.games.snapshot.Snapshots;
import com.syrifen.coc.manager.InAppManager;
import com.syrifen.coc.manager.SaveManager;
import com.syrifen.coc.manager.SettingsManager;
import com.syrifen.lib.google.billing.BillingHelper;
import com.syrifen.lib.google.gcm.GcmPreferences;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The device the app runs on in tests and in the start: the Play Store's billing stand-in is
 * bound, and the app's singletons start from this run's fresh preferences.
 */
public final class Device {
    /**
     * Package that installGame registers as launchable; the alarm tests expect the started game
     * activity to belong to it.
     */
    public static final String GAME = "com.supercell.clashofclans";

    private Device() {}

    public static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    public static InAppBillingStandIn setUp() throws Exception {
        // Disposed before its fields are cleared, so the previous test's billing connection is
        // ended first.
        InAppManager.get().dispose();
        // Static fields survive between tests in one JVM, so each named one is set to null before
        // the test starts.
        clear(SettingsManager.class, "sSp");
        clear(SaveManager.class, "sSp");
        clear(GcmPreferences.class, "sSp");
        clear(GcmPreferences.class, "sContext");
        // mContext is declared on BillingHelper but set on the InAppManager instance, which is
        // therefore a BillingHelper.
        Field context = BillingHelper.class.getDeclaredField("mContext");
        context.setAccessible(true);
        context.set(InAppManager.get(), null);
        // Snapshots keeps saved games in a static map; clearing it stops one test's snapshot from
        // reaching the next.
        Field store = Snapshots.class.getDeclaredField("store");
        store.setAccessible(true);
        ((Map<?, ?>) store.get(null)).clear();

        InAppBillingStandIn billing = new InAppBillingStandIn();
        // Any bind to this component receives the billing object as its service.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        return billing;
    }

    /**
     * Nulls a static field by name; a missing name throws NoSuchFieldException.
     */
    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Opens the app's launcher activity, as the home screen does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch() throws Exception {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The launcher component's class decides T; a caller asking for another type fails with
        // ClassCastException when it uses the activity.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, then idle runs whatever
        // they posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    public static void installGame() {
        ComponentName main = new ComponentName(GAME, GAME + ".GameApp");
        // The activity plus a MAIN/LAUNCHER filter let the package manager find a launch intent
        // for GAME.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** The next start of the given service, passing over other started services; null when none. */
    public static Intent nextStarted(Class<?> service) {
        // Each call pops started services off the queue, so any starts of other services it passes
        // over are lost to later calls.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) return i;
        }
        return null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each pause, for up to 500 rounds of a 10 ms sleep and a
        // looper idle, about five seconds in all. After that it fails with "timed out".
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
            idle();
        }
        throw new AssertionError("timed out");
    }
}
