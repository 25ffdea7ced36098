/*
 * Checks what happens after a phone call ends. A call-log row is written, and the phone-state
 * broadcasts are sent. Then the test checks the callEnded event reaching the page, the reminder
 * notification and the intent that notification opens. Before each test, the call log is
 * registered and its permissions and notification permission are granted. The app is started with
 * a callEnded listener, and Anna's key 9123456789 is watched as client 7. That setup is what every
 * test expects to match or miss.
 */
package ru.obdato.myobjects;

import static android.telephony.TelephonyManager.EXTRA_STATE_IDLE;
import static android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog.Calls;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.CallLogProvider;

public class CallReceiverTest extends AppTest {
    private final NotificationManager notifications =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The callbackId of the addListener call; toPage(listener) waits for events sent under it.
     */
    private String listener;

    @Before
    public void openAppWatchingAnna() throws Exception {
        // Registers CallLogProvider under authority call_log so that Calls.CONTENT_URI resolves to
        // it.
        Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
        app.grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.POST_NOTIFICATIONS);
        start(launcher());
        listener = listen("callEnded");
        call("setWatchedNumbers", "{\"numbers\":[{\"key\":\"9123456789\",\"clientId\":7,\"name\":\"Анна\"}]}");
    }

    private void logEnded(String number, long endedAgoMs, long duration, int type) {
        // Start time is chosen so the call ended endedAgoMs ago. For example, endedAgoMs 1000 and
        // duration 125 give a start 126 000 ms before now.
        logCall(number, System.currentTimeMillis() - endedAgoMs - duration * 1000, duration, type);
    }

    /** Sends the system's phone-state broadcasts and lets CallReceiver's delayed check run to its end. */
    private void phone(String... states) throws Exception {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        for (String state : states) {
            // A fresh copy per state, with the looper idled after each, so the receiver sees the
            // states one at a time and in order.
            context.sendBroadcast(new Intent(intent).putExtra(TelephonyManager.EXTRA_STATE, state));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Moves the looper's clock on 2.5 s so that work the receiver posted with a delay comes
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        BroadcastReceiver receiver = app.getReceiversForIntent(intent).get(0);
        BroadcastReceiver.PendingResult pending = shadowOf(receiver).getOriginalPendingResult();
        // A receiver that went async leaves a pending result; the test waits for its future to
        // finish. When there is none, nothing was deferred.
        if (pending != null) await(() -> shadowOf(pending).getFuture().isDone() ? true : null);
        // Runs whatever the finished work posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> posted() {
        return shadowOf(notifications).getAllNotifications();
    }

    @Test
    public void endedCallWithWatchedClientReachesPageAndReminds() throws Exception {
        // The spelled-out number must still reduce to Anna's key, and 125 s is what the text below
        // shows as 2 min 5 s.
        logEnded("+7 (912) 345-67-89", 1000, 125, Calls.INCOMING_TYPE);
        phone(EXTRA_STATE_OFFHOOK, EXTRA_STATE_IDLE);
        JSONObject event = toPage(listener).getJSONObject("data");
        assertEquals(7, event.getInt("clientId"));
        assertEquals("+7 (912) 345-67-89", event.getString("number"));
        assertEquals(125, event.getLong("duration"));
        assertTrue(event.getBoolean("live"));
        Notification n = posted().get(0);
        assertEquals(R.drawable.ic_stat_call, n.getSmallIcon().getResId());
        assertEquals("Разговор с клиентом: Анна", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Длительность 2 мин 5 с. Запишите, о чём договорились", n.extras.getString(Notification.EXTRA_TEXT));
        // The notification's content intent opens MainActivity with the client id and duration as
        // extras.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(7, open.getIntExtra(CallReceiver.EXTRA_CLIENT, 0));
        assertEquals(125, open.getLongExtra(CallReceiver.EXTRA_DURATION, 0));
    }

    @Test
    public void remindsOnlyOfRecentWatchedCallsOncePerRowAndStateChange() throws Exception {
        // Each row is newer than the last, as only the newest row is looked at.
        logEnded("89123456789", 6 * 60_000, 60, Calls.OUTGOING_TYPE);
        // This call ended six minutes ago, and no reminder is expected for it.
        phone(EXTRA_STATE_OFFHOOK, EXTRA_STATE_IDLE);
        logEnded("+7 912 000-00-00", 1000, 60, Calls.OUTGOING_TYPE);
        // A recent call, but to a number that is not watched.
        phone(EXTRA_STATE_OFFHOOK, EXTRA_STATE_IDLE);
        assertEquals(0, posted().size());
        logEnded("89123456789", 1000, 0, Calls.OUTGOING_TYPE);
        phone(EXTRA_STATE_OFFHOOK, EXTRA_STATE_IDLE);
        // An outgoing call lasting 0 s is reminded as missed.
        assertEquals("Пропущенный звонок: Анна", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
        notifications.cancelAll();
        // A state change with no newer row must not remind again of the row already handled.
        phone(EXTRA_STATE_OFFHOOK, EXTRA_STATE_IDLE);
        logEnded("89123456789", 500, 0, Calls.MISSED_TYPE);
        // IDLE after IDLE is no state change, so even a new missed row brings no reminder.
        phone(EXTRA_STATE_IDLE);
        assertEquals(0, posted().size());
    }

    @Test
    public void eventWithoutNotificationWhenRemindersOffOrNotAllowed() throws Exception {
        call("setCallNotify", "{\"enabled\":false}");
        logEnded("89123456789", 1000, 60, Calls.INCOMING_TYPE);
        phone(EXTRA_STATE_OFFHOOK, EXTRA_STATE_IDLE);
        // With reminders off, the page still gets the event.
        assertEquals(7, toPage(listener).getJSONObject("data").getInt("clientId"));
        call("setCallNotify", "{\"enabled\":true}");
        app.denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        logEnded("89123456789", 500, 60, Calls.INCOMING_TYPE);
        phone(EXTRA_STATE_OFFHOOK, EXTRA_STATE_IDLE);
        // The same holds without notification permission: an event but no notification.
        assertEquals(7, toPage(listener).getJSONObject("data").getInt("clientId"));
        assertEquals(0, posted().size());
    }

    @Test
    public void nothingWithoutCallLogPermission() throws Exception {
        app.denyPermissions(Manifest.permission.READ_CALL_LOG);
        logEnded("89123456789", 1000, 60, Calls.INCOMING_TYPE);
        phone(EXTRA_STATE_OFFHOOK, EXTRA_STATE_IDLE);
        assertEquals(0, posted().size());
        // No event is held for takeCallEvent either, so its data is the empty object.
        assertEquals("{}", call("takeCallEvent", "{}").getString("data"));
    }

    @Test
    public void keyMatchesEverySpellingOfOneNumber() {
        // Both the +7 and the 8 prefix reduce to the same ten-digit key; null gives the empty key.
        assertEquals("9123456789", CallReceiver.phoneKey("+7 (912) 345-67-89"));
        assertEquals("9123456789", CallReceiver.phoneKey("8 912 345 67 89"));
        assertEquals("", CallReceiver.phoneKey(null));
    }

    @Test
    public void durationTextDropsSecondsFromAnHour() {
        // 3725 s is 1 h 2 min 5 s; from an hour up, the seconds are dropped.
        assertEquals("1 ч 2 мин", CallReceiver.formatDuration(3725));
        assertEquals("2 мин 5 с", CallReceiver.formatDuration(125));
        assertEquals("45 с", CallReceiver.formatDuration(45));
    }
}
