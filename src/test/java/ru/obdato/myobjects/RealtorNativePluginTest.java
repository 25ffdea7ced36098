/*
 * Covers the plugin methods other than call handling. Shared text and reminder intents are taken
 * once at start, or reach listeners while the app is running. Watched numbers and the notify
 * switch are stored where CallReceiver reads them. getCalls answers with permission and a since
 * filter, and permissions are checked and requested by alias.
 */
package ru.obdato.myobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.CallLog.Calls;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import stubs.CallLogProvider;

public class RealtorNativePluginTest extends AppTest {
    /**
     * Addressed to MainActivity directly, as plain text in EXTRA_TEXT.
     */
    private Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setClass(context, MainActivity.class)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    /**
     * Carries the extras a call reminder's content intent holds: client 42, a number and a 95 s
     * duration as a long.
     */
    private Intent reminder() {
        return new Intent(context, MainActivity.class).putExtra(CallReceiver.EXTRA_CLIENT, 42)
                .putExtra(CallReceiver.EXTRA_NUMBER, "+79123456789").putExtra(CallReceiver.EXTRA_DURATION, 95L);
    }

    @Test
    public void sharedAtStartIsTakenOnce() throws Exception {
        start(share("https://example.com/flat/1"));
        // org.json escapes '/' as "\/", hence the backslashes; the second take finds nothing.
        assertEquals("{\"text\":\"https:\\/\\/example.com\\/flat\\/1\"}", call("takeShared", "{}").getString("data"));
        assertEquals("{}", call("takeShared", "{}").getString("data"));
    }

    @Test
    public void emptySharedTextIsIgnored() throws Exception {
        start(share(""));
        // An empty share is not held, so there is nothing to take.
        assertEquals("{}", call("takeShared", "{}").getString("data"));
    }

    @Test
    public void sharedToRunningActivityGoesToListener() throws Exception {
        start(launcher());
        String listener = listen("shared");
        // A share to the running activity becomes a listener event, and is then not also held for
        // takeShared.
        controller.newIntent(share("flat 2"));
        JSONObject event = toPage(listener);
        assertEquals("flat 2", event.getJSONObject("data").getString("text"));
        assertEquals("{}", call("takeShared", "{}").getString("data"));
    }

    @Test
    public void watchedNumbersAndNotifySwitchAreStoredForCallReceiver() throws Exception {
        start(launcher());
        call("setWatchedNumbers", "{\"numbers\":[{\"key\":\"9123456789\",\"clientId\":7,\"name\":\"Анна\"}]}");
        call("setCallNotify", "{\"enabled\":false}");
        // Read back as CallReceiver would read them. The notify default is true, so reading false
        // proves the switch was written.
        SharedPreferences prefs = context.getSharedPreferences(CallReceiver.PREFS, Context.MODE_PRIVATE);
        JSONObject watched = new JSONArray(prefs.getString(CallReceiver.KEY_WATCHED, "[]")).getJSONObject(0);
        assertEquals("9123456789", watched.getString("key"));
        assertEquals(7, watched.getInt("clientId"));
        assertFalse(prefs.getBoolean(CallReceiver.KEY_NOTIFY, true));
    }

    @Test
    public void getCallsNeedsCallLogPermission() throws Exception {
        start(launcher());
        // Neither the call log nor its permission is set up, so the call fails with this message.
        JSONObject answer = call("getCalls", "{}");
        assertFalse(answer.getBoolean("success"));
        assertEquals("Нет доступа к журналу звонков", answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void getCallsAnswersRowsSinceNewestFirst() throws Exception {
        Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
        long now = System.currentTimeMillis();
        // Rows from a day, a minute and a second ago. since is one hour back, so only the last two
        // come back, newest first.
        logCall("+7 912 000-00-01", now - 86_400_000L, 10, Calls.INCOMING_TYPE);
        logCall("+7 912 000-00-02", now - 60_000, 0, Calls.MISSED_TYPE);
        logCall("+7 912 000-00-03", now - 1_000, 125, Calls.OUTGOING_TYPE);
        app.grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE);
        start(launcher());
        JSONObject answer = call("getCalls", "{\"since\":" + (now - 3_600_000L) + "}");
        JSONArray calls = answer.getJSONObject("data").getJSONArray("calls");
        assertEquals(2, calls.length());
        JSONObject newest = calls.getJSONObject(0);
        assertEquals("+7 912 000-00-03", newest.getString("number"));
        assertEquals("outgoing", newest.getString("type"));
        assertEquals(125, newest.getLong("duration"));
        assertEquals("Клиент", newest.getString("name"));
        assertEquals("missed", calls.getJSONObject(1).getString("type"));
    }

    @Test
    public void permissionsAreCheckedAndRequestedByAlias() throws Exception {
        MainActivity activity = start(launcher());
        JSONObject states = call("checkPermissions", "{}").getJSONObject("data");
        // Nothing is granted yet, so callLog reports prompt.
        assertEquals("prompt", states.getString("callLog"));
        assertTrue(states.has("notifications"));
        String request = post("requestPermissions", "{\"permissions\":[\"callLog\"]}");
        ShadowActivity.PermissionsRequest asked = await(shadowOf(activity)::getLastRequestedPermission);
        // The callLog alias stands for two permissions; both are granted below and answered with
        // 0, PERMISSION_GRANTED.
        assertEquals(2, asked.requestedPermissions.length);
        app.grantPermissions(asked.requestedPermissions);
        // The result is delivered by hand, since no system dialog answers here.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, 0});
        assertEquals("granted", toPage(request).getJSONObject("data").getString("callLog"));
    }

    @Test
    public void callFromReminderAtStartIsTakenOnce() throws Exception {
        start(reminder());
        JSONObject event = call("takeCallEvent", "{}").getJSONObject("data");
        assertEquals(42, event.getInt("clientId"));
        assertEquals("+79123456789", event.getString("number"));
        assertEquals(95, event.getLong("duration"));
        // The event is taken once; a second take gives the empty object.
        assertEquals("{}", call("takeCallEvent", "{}").getString("data"));
    }

    @Test
    public void callFromReminderToRunningActivityGoesToListener() throws Exception {
        start(launcher());
        String listener = listen("callEnded");
        // A reminder reaching the running activity goes to the callEnded listener.
        controller.newIntent(reminder());
        JSONObject event = toPage(listener);
        assertEquals(42, event.getJSONObject("data").getInt("clientId"));
    }
}
