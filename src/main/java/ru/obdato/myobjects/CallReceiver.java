/*
 * Reacts to phone-state broadcasts: on a change to idle it waits 2.5 seconds, then reads the
 * newest call-log row on a worker thread. If that call ended within five minutes and its last ten
 * digits match a watched client, it records the row id, forwards an event to the live plugin and
 * posts a reminder notification. Shared preferences hold the last seen state, the watched list,
 * the notify switch and the last notified call id.
 */
package ru.obdato.myobjects;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Приёмник системного broadcast'а PHONE_STATE: ловит завершение звонка и
 * напоминает записать итог разговора. Работает, если выдано READ_CALL_LOG.
 */
public class CallReceiver extends BroadcastReceiver {
    /**
     * Package-private, like KEY_NOTIFY, KEY_WATCHED and the EXTRA_ keys, so other classes in the
     * package can reach the same names.
     */
    static final String PREFS = "realtor_calls";
    static final String KEY_NOTIFY = "notify_calls";
    /**
     * Holds a JSON array of objects read for "key", "clientId" and "name"; "key" is compared
     * against phoneKey output.
     */
    static final String KEY_WATCHED = "watched";
    private static final String KEY_STATE = "last_state";
    /**
     * Call-log row id of the last reminded call; the default -1 means none yet.
     */
    private static final String KEY_NOTIFIED = "last_notified";
    private static final String CHANNEL = "client_calls";
    static final String EXTRA_CLIENT = "ro_call_client";
    static final String EXTRA_NUMBER = "ro_call_number";
    static final String EXTRA_DURATION = "ro_call_duration";

    /**
     * Any type other than outgoing or incoming is labelled "missed".
     */
    static String typeName(int t) {
        if (t == CallLog.Calls.OUTGOING_TYPE) return "outgoing";
        if (t == CallLog.Calls.INCOMING_TYPE) return "incoming";
        return "missed";
    }

    /**
     * Keeps digits only, then the last ten, so "+7 912 345-67-89" and "8 (912) 3456789" both give
     * "9123456789"; null gives "", and shorter numbers stay whole.
     */
    static String phoneKey(String p) {
        if (p == null) return "";
        String d = p.replaceAll("\\D", "");
        if (d.length() >= 10) d = d.substring(d.length() - 10);
        return d;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) return;
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (state == null) return;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // With the IDLE default, a first IDLE broadcast is ignored, while a first RINGING or
        // OFFHOOK counts as a change.
        String prev = prefs.getString(KEY_STATE, TelephonyManager.EXTRA_STATE_IDLE);
        // Repeated broadcasts of the same state are dropped; the new state is saved before the
        // idle check, so non-idle states are remembered too.
        if (state.equals(prev)) return;
        prefs.edit().putString(KEY_STATE, state).apply();
        // Нужен именно переход → IDLE (звонок завершился).
        if (!TelephonyManager.EXTRA_STATE_IDLE.equals(state)) return;
        // Keeps the broadcast alive after onReceive returns; the finally block releases it even
        // when checkLastCall throws.
        final PendingResult pending = goAsync();
        // Небольшая задержка: в журнал звонков запись появляется не мгновенно.
        new Handler(Looper.getMainLooper()).postDelayed(() -> new Thread(() -> {
            // Any exception, such as an unparsable watched list, is swallowed, and no reminder is
            // shown.
            try { checkLastCall(ctx); } catch (Exception ignored) {
            } finally { pending.finish(); }
        }).start(), 2500);
    }

    private void checkLastCall(Context ctx) throws Exception {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) return;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSONArray watched = new JSONArray(prefs.getString(KEY_WATCHED, "[]"));
        if (watched.length() == 0) return; // отслеживаемых клиентов нет

        String[] proj = {CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE,
                CallLog.Calls.DURATION, CallLog.Calls.TYPE};
        // Sorted by date descending, so the first row is the most recent call; the column indexes
        // below follow proj order.
        try (Cursor c = ctx.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                proj, null, null, CallLog.Calls.DATE + " DESC")) {
            if (c == null || !c.moveToFirst()) return;
            long id = c.getLong(0);
            String number = c.getString(1);
            long date = c.getLong(2);
            // DATE is the start in milliseconds and DURATION is in seconds, so a 90 s call started
            // at T ends at T+90000 and passes the check until T+390000.
            long duration = c.getLong(3);
            String type = typeName(c.getInt(4));
            // Только свежие звонки (до 5 минут после окончания).
            if (System.currentTimeMillis() - (date + duration * 1000L) > 5 * 60 * 1000L) return;
            // Several idle transitions can see the same newest row; this stops a second reminder
            // for it.
            if (prefs.getLong(KEY_NOTIFIED, -1) == id) return; // уже напоминали
            String key = phoneKey(number);
            for (int i = 0; i < watched.length(); i++) {
                JSONObject w = watched.getJSONObject(i);
                if (!key.equals(w.optString("key"))) continue;
                // Saved before the event or notification, so the call counts as handled even with
                // notifications off; only the first matching entry is used.
                prefs.edit().putLong(KEY_NOTIFIED, id).apply();
                int clientId = w.optInt("clientId");
                String name = w.optString("name", "Клиент");
                // Приложение открыто — передаём событие в WebView.
                RealtorNativePlugin active = RealtorNativePlugin.instance;
                // The static instance is read once into a local, so the later main-thread post
                // uses the same object.
                if (active != null && active.getActivity() != null
                        && !active.getActivity().isFinishing()) {
                    JSObject payload = new JSObject();
                    payload.put("clientId", clientId);
                    payload.put("number", number);
                    payload.put("duration", duration);
                    payload.put("live", true);
                    // Posted to the main looper because this code runs on the worker thread.
                    new Handler(Looper.getMainLooper()).post(() -> active.emitCall(payload));
                }
                // Notifications are on unless the flag was explicitly stored as false.
                if (prefs.getBoolean(KEY_NOTIFY, true)) notify(ctx, clientId, name, number, type, duration);
                break;
            }
        }
    }

    private void notify(Context ctx, int clientId, String name, String number, String type, long duration) {
        // Returns silently on Android 13+ without POST_NOTIFICATIONS; on Android 8+ the channel is
        // created only if absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Звонки клиентов", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Напоминание записать итог разговора с клиентом");
            nm.createNotificationChannel(ch);
        }
        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra(EXTRA_CLIENT, clientId);
        open.putExtra(EXTRA_NUMBER, number);
        open.putExtra(EXTRA_DURATION, duration);
        // The request code is clientId, so each client has its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras on a repeat call.
        PendingIntent pi = PendingIntent.getActivity(ctx, clientId, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // A zero-length call, for example an unanswered outgoing one, is also shown as missed.
        boolean missed = "missed".equals(type) || duration == 0;
        String title = missed ? "Пропущенный звонок: " + name : "Разговор с клиентом: " + name;
        String text = missed
                ? "Нажмите, чтобы открыть карточку клиента"
                : "Длительность " + formatDuration(duration) + ". Запишите, о чём договорились";

        // Auto-cancels on tap and disappears after one hour.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_call)
                .setColor(0xFF1C5A43)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setAutoCancel(true)
                .setTimeoutAfter(60L * 60 * 1000)
                .setContentIntent(pi);
        try {
            // The id 7000 + clientId makes a newer reminder for the same client replace the older
            // one.
            NotificationManagerCompat.from(ctx).notify(7000 + clientId, b.build());
        } catch (SecurityException ignored) { }
    }

    /**
     * 45 gives "45 с", 125 gives "2 мин 5 с", and 3725 gives m = 62, so "1 ч 2 мин" with the
     * seconds dropped.
     */
    static String formatDuration(long sec) {
        long m = sec / 60, s = sec % 60;
        if (m >= 60) return (m / 60) + " ч " + (m % 60) + " мин";
        return m > 0 ? m + " мин " + s + " с" : s + " с";
    }
}
