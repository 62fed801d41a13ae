/*
 * Robolectric tests of device-to-device messaging. Outgoing: ServiceFloating, when started or
 * destroyed, posts a HOLD or UNHOLD state to the registration ids of the other saved devices, and
 * GcmSendEndpoint captures each request with the reply it sent. Incoming: a RECEIVE broadcast
 * makes the app start GcmService, which receive() builds with that intent. Its handling sets
 * SaveManager's hold flag and restarts ServiceFloating, whose intent the test hands back to the
 * running overlay. The last two tests parse GcmResponse and GcmRequest.Data directly.
 */
package com.syrifen.coc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.syrifen.coc.gcm.GcmRequest;
import com.syrifen.coc.gcm.GcmResponse;
import com.syrifen.coc.gcm.GcmService;
import com.syrifen.coc.manager.SaveManager;
import com.syrifen.coc.service.ServiceAlarm;
import com.syrifen.coc.service.ServiceFloating;

import gcmendpoint.GcmSendEndpoint;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        // Starts the endpoint, then discards exchanges left from earlier until next(0) gives null.
        GcmSendEndpoint.start();
        while (GcmSendEndpoint.next(0) != null) { }
    }

    /**
     * The save data lists every device by id and registration; setGcmInfo marks "me" as this
     * device, so posts go only to the others.
     */
    private static void saved(String devices) {
        SaveManager.get(Device.app()).save("{\"version\":\"1.1\",\"devices\":{" + devices + "}}");
        SaveManager.get(Device.app()).setGcmInfo("me", "reg-me");
    }

    private static ServiceController<ServiceFloating> overlay() {
        return Robolectric.buildService(ServiceFloating.class).create().startCommand(0, 1);
    }

    /**
     * Takes the next captured request, waiting with a 10_000 timeout, and checks it went to reg-a
     * and reg-b. The ids are compared as a set since their order is not fixed. The length check
     * rules out a third id that a set built from the first two would miss.
     */
    private static JSONObject posted(String state) throws Exception {
        GcmSendEndpoint.Exchange exchange = GcmSendEndpoint.next(10_000);
        assertEquals("key=YOUR_GCM_API_KEY", exchange.authorization);
        JSONObject body = new JSONObject(exchange.body);
        JSONArray ids = body.getJSONArray("registration_ids");
        assertEquals(new HashSet<String>(Arrays.asList("reg-a", "reg-b")),
                new HashSet<String>(Arrays.asList(ids.getString(0), ids.getString(1))));
        assertEquals(2, ids.length());
        assertEquals("UPDATE_STATE", body.getString("collapse_key"));
        assertEquals("com.syrifen.coc", body.getString("restricted_package_name"));
        assertEquals(state, body.getJSONObject("data").getString("state"));
        assertTrue(body.getJSONObject("data").getLong("date") > 0);

        // Parses the endpoint's reply: both sends count as successes, and the first message id
        // begins with 0:.
        GcmResponse response = new GcmResponse().parse(exchange.reply);
        assertEquals(2, response.getSuccess());
        assertEquals(0, response.getFailure());
        assertEquals(2, response.getResults().size());
        assertTrue(response.getResults().get(0).getMessageId().startsWith("0:"));
        return body;
    }

    @Test
    public void theOverlayHoldsTheOtherDevicesAndUnholdsThemWhenItStops() throws Exception {
        saved("\"me\":\"reg-me\",\"a\":\"reg-a\",\"b\":\"reg-b\"");
        ServiceController<ServiceFloating> overlay = overlay();
        posted("HOLD");
        // Destroying the overlay sends the opposite state to the same devices.
        overlay.destroy();
        posted("UNHOLD");
    }

    @Test
    public void withNoOtherDeviceNothingIsSent() throws Exception {
        saved("\"me\":\"reg-me\"");
        overlay().destroy();
        // Only this device is saved, so no request arrives within 500.
        assertNull(GcmSendEndpoint.next(500));
    }

    /**
     * Extras come as key, value pairs: ("state", "HOLD") adds one extra, and an odd count fails on
     * the missing value.
     */
    private static Intent message(String... extras) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.syrifen.coc");
        for (int i = 0; i < extras.length; i += 2) message.putExtra(extras[i], extras[i + 1]);
        return message;
    }

    /**
     * The broadcast is handled on the main looper. The GcmService start it issues is then taken
     * from the queue and used to build and start the service.
     */
    private static ServiceController<GcmService> receive(String... extras) throws Exception {
        Device.app().sendBroadcast(message(extras));
        Device.idle();
        Intent started = Device.nextStarted(GcmService.class);
        return Robolectric.buildService(GcmService.class, started).create().startCommand(0, 1);
    }

    private static String logs() {
        return ShadowLog.getLogsForTag("GcmService").toString();
    }

    @Test
    public void holdAndUnholdReachTheRunningOverlay() throws Exception {
        ServiceController<ServiceFloating> overlay = overlay();
        // Lists ServiceFloating among the running services, so the message handling finds the
        // overlay running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(Device.app(), ServiceFloating.class);
        shadowOf((ActivityManager) Device.app().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        // Drops the ServiceAlarm start issued when the overlay started, so the checks below see
        // only the starts the messages cause.
        Device.nextStarted(ServiceAlarm.class);

        receive("collapse_key", "UPDATE_STATE", "state", "HOLD");
        Device.await(() -> SaveManager.get(Device.app()).isHold());
        // HOLD makes the app start ServiceFloating again. Its intent goes to the same controller
        // as start id 2, after which the alarm is cancelled and the state reads Hold.
        overlay.withIntent(awaitOverlayStarted()).startCommand(0, 2);
        assertEquals(ServiceAlarm.ACTION_ALARM_CANCEL, Device.nextStarted(ServiceAlarm.class).getAction());
        assertEquals("Hold", state());

        receive("collapse_key", "UPDATE_STATE", "state", "UNHOLD");
        Device.await(() -> !SaveManager.get(Device.app()).isHold());
        // UNHOLD reverses this: the alarm is set again and the state reads Stop.
        overlay.withIntent(awaitOverlayStarted()).startCommand(0, 3);
        assertEquals(ServiceAlarm.ACTION_ALARM_SET, Device.nextStarted(ServiceAlarm.class).getAction());
        assertEquals("Stop", state());
    }

    private static Intent awaitOverlayStarted() throws InterruptedException {
        // An array holder, since the lambda cannot assign a local.
        Intent[] started = new Intent[1];
        Device.await(() -> (started[0] = Device.nextStarted(ServiceFloating.class)) != null);
        return started[0];
    }

    private static String state() {
        WindowManager wm = (WindowManager) Device.app().getSystemService(Context.WINDOW_SERVICE);
        // The state label may sit in any overlay window, so each one is searched; the result is
        // null when none holds it.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            View state = window.findViewById(R.id.tvState);
            if (state != null) return ((TextView) state).getText().toString();
        }
        return null;
    }

    @Test
    public void aMessageWithoutStateOrWithUnknownValuesChangesNothingAndOtherTypesReachTheirHandlers() throws Exception {
        receive("collapse_key", "UPDATE_STATE");
        // The log line shows the message was handled; the extra idle lets its posted work run
        // before the checks.
        Device.await(() -> logs().contains("handleMessage >>>"));
        Device.idle();
        assertFalse(SaveManager.get(Device.app()).isHold());
        assertNull(Device.nextStarted(ServiceFloating.class));

        // Unknown keys and states are dropped, and the service goes on with the next message.
        ServiceController<GcmService> service = receive("collapse_key", "PING");
        service.withIntent(message("collapse_key", "UPDATE_STATE", "state", "PAUSE")).startCommand(0, 2);
        service.withIntent(message("collapse_key", "UPDATE_STATE", "state", "HOLD")).startCommand(0, 3);
        Device.await(() -> SaveManager.get(Device.app()).isHold());

        // message_type messages go to their own handlers, each of which logs under its name.
        receive("message_type", "deleted_messages", "total_deleted", "3");
        receive("message_type", "send_error", "error", "SERVICE_NOT_AVAILABLE");
        Device.await(() -> logs().contains("handleMessageDeleted") && logs().contains("handleMessageSendError"));
    }

    @Test
    public void responseParsingOfErrors() {
        GcmResponse response = new GcmResponse().parse("{\"multicast_id\":7,\"success\":0,\"failure\":1,"
                + "\"results\":[{\"error\":\"NotRegistered\"}]}");
        assertEquals(7, response.getMulticastId());
        assertEquals(1, response.getFailure());
        assertEquals(0, response.getCanonicalIds());
        GcmResponse.Result result = response.getResults().get(0);
        assertEquals("NotRegistered", result.getError());
        // getError(String) maps a name to the enum; unknown names and null give Unknown.
        assertEquals(GcmResponse.Result.Error.NotRegistered, result.getError(result.getError()));
        assertEquals(GcmResponse.Result.Error.Unknown, result.getError("Foo"));
        assertEquals(GcmResponse.Result.Error.Unknown, result.getError(null));
        // Text that is not JSON yields null; an empty object yields an empty result list.
        assertNull(new GcmResponse().parse("<html>"));
        assertTrue(new GcmResponse().parse("{}").getResults().isEmpty());
    }

    @Test
    public void dataGoesOutAsJsonAndParsesOnlyWhatIsThere() throws Exception {
        GcmRequest.Data data = new GcmRequest.Data(GcmRequest.Data.State.HOLD, 42L);
        assertEquals("{\"state\":\"HOLD\",\"date\":42}", data.toJson().toString());
        // parse sets only the fields present: the state changes to UNHOLD, the date stays 42, and
        // text that is not JSON leaves everything as it was.
        data.parse("{\"state\":\"UNHOLD\"}");
        assertEquals(GcmRequest.Data.State.UNHOLD, data.getState());
        assertEquals(42L, data.getDate());
        data.parse("not json");
        assertEquals(GcmRequest.Data.State.UNHOLD, data.getState());
    }
}
