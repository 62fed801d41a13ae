/*
 * Robolectric tests of the ServiceFloating overlay and the ServiceAlarm it works with. start()
 * builds and starts the service, marks every overlay window visible and runs 20 ms of the main
 * looper. windows() then lists the windows in the order they were added, indexed by the constants
 * below. Settings go into default preferences before start, and touches are synthetic
 * MotionEvents. Phone-state and screen-off broadcasts make the app start ServiceFloating again,
 * and deliver() hands that intent to the same controller. alarm() runs ServiceAlarm with the
 * intent it was started with.
 */
package com.syrifen.coc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syrifen.coc.manager.SaveManager;
import com.syrifen.coc.service.ServiceAlarm;
import com.syrifen.coc.service.ServiceFloating;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    // Windows in the order ServiceFloating adds them.
    private static final int DIM = 0, MINI = 1, CONTROL = 2, BTN = 3, BLACK = 4;

    /**
     * Set by start(); deliver() and the tests' destroy calls need it, so start must come first.
     */
    private ServiceController<ServiceFloating> overlay;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        Device.installGame();
    }

    private void settings(String key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(Device.app()).edit();
        // Takes Booleans and Integers only; any other value fails the Integer cast.
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value); else e.putInt(key, (Integer) value);
        e.commit();
    }

    private ServiceFloating start() {
        overlay = Robolectric.buildService(ServiceFloating.class, new Intent(Device.app(), ServiceFloating.class))
                .create().startCommand(0, 1);
        // The device shows the overlay windows.
        for (View window : windows()) window.getViewRootImpl().dispatchAppVisibility(true);
        // Gives work posted during start and the visibility change 20 ms of main-looper time to
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return overlay.get();
    }

    private void deliver(Intent intent) {
        assertNotNull(intent);
        // Every delivery reuses start id 2.
        overlay.withIntent(intent).startCommand(0, 2);
        Device.idle();
    }

    private static List<View> windows() {
        WindowManager wm = (WindowManager) Device.app().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private static WindowManager.LayoutParams params(int window) {
        return (WindowManager.LayoutParams) windows().get(window).getLayoutParams();
    }

    private static View view(int window, int id) {
        return windows().get(window).findViewById(id);
    }

    private static boolean touchable(int window) {
        // A window takes touches while FLAG_NOT_TOUCHABLE is clear.
        return (params(window).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    private static void touch(View view, long downTime, long time, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, x, y, 0));
    }

    private static void tap(View view, long at) {
        // A down, then an up 50 ms later at the same point: a tap, not a drag.
        touch(view, at, at, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, at, at + 50, MotionEvent.ACTION_UP, 10, 10);
    }

    @Test
    public void windowsOpenWithTheBlackScreenUntilADoubleTap() {
        settings("blackScreen", true);
        start();
        assertEquals(5, windows().size());
        // With blackScreen on, the black window starts opaque and catches touches.
        assertEquals(1f, params(BLACK).alpha, 0f);
        assertTrue(touchable(BLACK));

        long t = SystemClock.uptimeMillis();
        tap(windows().get(BLACK), t);
        // Two taps 150 ms apart count as a double tap and lift the black window, leaving it
        // transparent and passing touches through.
        tap(windows().get(BLACK), t + 150);
        assertEquals(0f, params(BLACK).alpha, 0f);
        assertFalse(touchable(BLACK));
    }

    @Test
    public void blackScreenSettingOffLeavesItLifted() {
        start();
        assertEquals(0f, params(BLACK).alpha, 0f);
        assertFalse(touchable(BLACK));
    }

    @Test
    public void lockDimsAtTheStoredBrightnessAndDisablesTheControls() {
        settings("brightness", 40);
        start();
        assertEquals(0f, params(DIM).alpha, 0f);
        assertFalse(touchable(DIM));

        ((CheckBox) view(CONTROL, R.id.cbLock)).setChecked(true);
        assertEquals(1f, params(DIM).alpha, 0f);
        // Brightness 40 is stored as a whole number and applied to the dim window as 40/100 = 0.4
        // screen brightness.
        assertEquals(0.4f, params(DIM).screenBrightness, 0.001f);
        assertTrue(touchable(DIM));
        // While locked, the control window is disabled and close is not clickable.
        assertFalse(windows().get(CONTROL).isEnabled());
        assertFalse(view(CONTROL, R.id.ibClose).isClickable());

        // While locked a tap on the button does not stop the overlay.
        tap(windows().get(BTN), SystemClock.uptimeMillis());
        assertFalse(shadowOf(overlay.get()).isStoppedBySelf());
    }

    @Test
    public void alphaBarKeepsTheControlsBetweenAQuarterAndOpaque() {
        start();
        SeekBar bar = (SeekBar) view(CONTROL, R.id.sbAlpha);
        // Progress 32 of 255 would be about 0.125, yet both windows get 0.25, and at that alpha
        // the button window lets touches through. At 255, alpha is 1 and the button takes touches
        // again.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 32, true);
        assertEquals(0.25f, params(CONTROL).alpha, 0f);
        assertEquals(0.25f, params(BTN).alpha, 0f);
        assertFalse(touchable(BTN));
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 255, true);
        assertEquals(1f, params(CONTROL).alpha, 0f);
        assertTrue(touchable(BTN));
    }

    @Test
    public void closeStopsTheOverlay() {
        start();
        view(CONTROL, R.id.ibClose).performClick();
        // isStoppedBySelf shows the service called stopSelf.
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf());
    }

    @Test
    public void tapOnTheButtonStopsTheOverlay() {
        start();
        tap(windows().get(BTN), SystemClock.uptimeMillis());
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf());
    }

    @Test
    public void dragMovesTheControlsAndKeepsThemOnScreen() {
        start();
        View btn = windows().get(BTN);
        long t = SystemClock.uptimeMillis();
        touch(btn, t, t, MotionEvent.ACTION_DOWN, 100, 100);
        // Moving far up-left pins the control window at 0, 0.
        touch(btn, t, t + 100, MotionEvent.ACTION_MOVE, -5000, -5000);
        assertEquals(0, params(CONTROL).x);
        assertEquals(0, params(CONTROL).y);
        // Moving far down-right stops x at the display width minus the control window's width.
        touch(btn, t, t + 200, MotionEvent.ACTION_MOVE, 5000, 5000);
        WindowManager wm = (WindowManager) Device.app().getSystemService(Context.WINDOW_SERVICE);
        assertEquals(wm.getDefaultDisplay().getWidth() - windows().get(CONTROL).getWidth(), params(CONTROL).x);
        touch(btn, t, t + 300, MotionEvent.ACTION_UP, 5000, 5000);
        // A drag is no tap.
        assertFalse(shadowOf(overlay.get()).isStoppedBySelf());
    }

    @Test
    public void miniShowsTheMiniControlAndATapOnItBringsTheControlsBack() {
        start();
        // Mini hides the control and button windows and shows the mini window; a tap on the mini
        // window swaps them back.
        view(CONTROL, R.id.ibMini).performClick();
        assertEquals(View.VISIBLE, windows().get(MINI).getVisibility());
        assertEquals(View.GONE, windows().get(CONTROL).getVisibility());
        assertEquals(View.GONE, windows().get(BTN).getVisibility());

        tap(windows().get(MINI), SystemClock.uptimeMillis());
        assertEquals(View.GONE, windows().get(MINI).getVisibility());
        assertEquals(View.VISIBLE, windows().get(CONTROL).getVisibility());
    }

    @Test
    public void trialCountsDownAndEndsAfterThreeHours() {
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one second the countdown from three hours reads 02:59:5x. Three more hours of
        // looper time end the trial and stop the service.
        assertTrue(((TextView) view(BTN, R.id.cWakefulTime)).getText().toString().startsWith("02:59:5"));
        assertFalse(shadowOf(overlay.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf());
    }

    /** A phone-state broadcast, then the overlay's delayed update until the dim window's alpha is as given. */
    private void phone(String state, float alpha) throws InterruptedException {
        Device.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        Device.idle();
        deliver(Device.nextStarted(ServiceFloating.class));
        // Up to 100 rounds of a 10 ms real sleep plus 100 ms of looper time wait for the dim
        // alpha. The loop gives up silently, and the caller's asserts decide.
        for (int i = 0; i < 100 && params(DIM).alpha != alpha; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void ringingHidesTheWindowsAndIdleBringsThemBack() throws Exception {
        settings("blackScreen", true);
        start();
        ((CheckBox) view(CONTROL, R.id.cbLock)).setChecked(true);
        // Ringing takes every window except the mini one to alpha 0 and makes them untouchable.
        phone(TelephonyManager.EXTRA_STATE_RINGING, 0f);
        for (int window : new int[] {DIM, CONTROL, BTN, BLACK}) {
            assertEquals(0f, params(window).alpha, 0f);
            assertFalse(touchable(window));
        }
        // Idle restores them: the dim window returns to 1 because the lock is still on, the black
        // screen is opaque again and the button is touchable.
        phone(TelephonyManager.EXTRA_STATE_IDLE, 1f);
        assertEquals(1f, params(CONTROL).alpha, 0f);
        assertEquals(1f, params(BLACK).alpha, 0f);
        assertTrue(touchable(BTN));
    }

    @Test
    public void aCallStateArrivingAsTheOverlayClosesChangesNothing() throws Exception {
        start();
        // A state change with no state extra, then real time for delayed work to begin, then
        // destroy. Two seconds of looper time must run without an exception.
        deliver(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        Thread.sleep(200);
        overlay.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void callSettingOffLeavesTheOverlayAlone() throws Exception {
        settings("call", false);
        start();
        Device.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        Device.idle();
        // With call off, the ringing broadcast starts no ServiceFloating.
        assertNull(Device.nextStarted(ServiceFloating.class));
    }

    @Test
    public void screenOffBringsTheBlackScreenAndSetsTheAlarm() {
        settings("blackScreen", true);
        start();
        long t = SystemClock.uptimeMillis();
        tap(windows().get(BLACK), t);
        tap(windows().get(BLACK), t + 150);
        // The black screen is lifted first, then the ServiceAlarm starts queued so far are
        // dropped, so the check below sees only the one screen off causes.
        Device.nextStarted(ServiceAlarm.class);

        Device.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Device.idle();
        deliver(Device.nextStarted(ServiceFloating.class));
        // Screen off makes the black window opaque again and sets the alarm.
        assertEquals(1f, params(BLACK).alpha, 0f);
        assertEquals(ServiceAlarm.ACTION_ALARM_SET, Device.nextStarted(ServiceAlarm.class).getAction());
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE));
    }

    private static void alarm(Intent intent) {
        // Builds ServiceAlarm with the intent it was started with, then starts it once.
        Robolectric.buildService(ServiceAlarm.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void alarmWarnsBringsTheGameBackAndIsSetAgain() {
        start();
        // Starting the overlay queues a ServiceAlarm start, and running it schedules an alarm
        // 180_000 ms, three minutes, after now. The clock does not move before the check, so the
        // equality holds.
        alarm(Device.nextStarted(ServiceAlarm.class));
        ShadowAlarmManager.ScheduledAlarm due = alarms().peekNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 180_000, due.getTriggerAtMs());

        // Firing the alarm starts ServiceAlarm again. It sends ServiceFloating a WARNING, starts
        // the game, sends a LAUNCH and leaves exactly one alarm scheduled.
        alarms().fireAlarm(due);
        alarm(Device.nextStarted(ServiceAlarm.class));
        Intent warning = Device.nextStarted(ServiceFloating.class);
        assertEquals(ServiceAlarm.ACTION_WARNING, warning.getAction());
        assertEquals(Device.GAME, shadowOf(Device.app()).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(ServiceAlarm.ACTION_LAUNCH, Device.nextStarted(ServiceFloating.class).getAction());
        assertEquals(1, alarms().getScheduledAlarms().size());

        // The warning reaches an overlay that is showing its mini window; the test passes if the
        // delivery throws nothing.
        view(CONTROL, R.id.ibMini).performClick();
        deliver(warning);

        overlay.destroy();
        // Destroying the overlay starts ServiceAlarm once more, and running it leaves no alarm
        // scheduled.
        alarm(Device.nextStarted(ServiceAlarm.class));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmDoesNothingWhileHeld() {
        start();
        alarm(Device.nextStarted(ServiceAlarm.class));
        // With hold on, the fired alarm starts neither the overlay nor the game.
        SaveManager.get(Device.app()).setHold(true);
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        alarm(Device.nextStarted(ServiceAlarm.class));
        assertNull(Device.nextStarted(ServiceFloating.class));
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
    }
}
