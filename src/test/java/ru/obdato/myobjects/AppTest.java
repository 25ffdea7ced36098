/*
 * Starts MainActivity under Robolectric and talks to the RealtorNative plugin the way the page's
 * script does, for the test classes that extend it. A test first calls start, and then post or
 * call. post wraps the arguments in a JSON message with a fresh callbackId and hands it to the
 * WebView's androidBridge interface. toPage then waits until the WebView's last evaluated
 * JavaScript names that id, and parses the JSON argument out of it. await drives the main looper
 * and polls, because answers arrive from other threads; lastRead carries over between toPage
 * calls.
 */
package ru.obdato.myobjects;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.CallLog.Calls;

import java.time.Duration;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as the launcher does and calls RealtorNative as the page's JavaScript does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The Robolectric application, used for system services, the content resolver and shared
     * preferences.
     */
    protected final Context context = RuntimeEnvironment.getApplication();
    /**
     * Its shadow, through which tests grant or deny permissions and look up registered receivers.
     */
    protected final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * Set by start; page(), listen, call and controller.newIntent all need start to have run
     * first.
     */
    protected ActivityController<MainActivity> controller;
    /**
     * Counts posted calls, so ids go "1", "2" and so on within one test.
     */
    private int callbackId;
    /**
     * The answer string toPage returned last, kept so the same evaluated script is not read twice.
     */
    private String lastRead;

    /**
     * Gives Robolectric a current WebView package before every test, so code that asks for one
     * finds it.
     */
    @Before
    public void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /**
     * The intent the home screen would send, resolved from the package's own manifest.
     */
    protected Intent launcher() {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    protected MainActivity start(Intent intent) {
        // setup() runs the activity through create, start, postCreate and resume and makes it
        // visible, so the bridge and its WebView exist once this returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /** Puts a row into the call log (the stand-in that the test registered). */
    protected void logCall(String number, long date, long duration, int type) {
        ContentValues row = new ContentValues();
        row.put(Calls.NUMBER, number);
        row.put(Calls.DATE, date);
        row.put(Calls.DURATION, duration);
        row.put(Calls.TYPE, type);
        // Every row gets this cached name, which the getCalls test reads back as the call's name.
        row.put(Calls.CACHED_NAME, "Клиент");
        context.getContentResolver().insert(Calls.CONTENT_URI, row);
    }

    protected ShadowWebView page() {
        return shadowOf(controller.get().getBridge().getWebView());
    }

    /** Posts the message the page's JS posts and returns the call's id. */
    protected String post(String method, String options) throws Exception {
        // Pre-increment, so the first call of a test gets "1".
        String id = String.valueOf(++callbackId);
        JSONObject message = new JSONObject().put("callbackId", id).put("pluginId", "RealtorNative")
                .put("methodName", method).put("options", new JSONObject(options));
        // The interface object's type is not named here, so its postMessage is found and invoked
        // by reflection.
        Object handler = page().getJavascriptInterface("androidBridge");
        handler.getClass().getMethod("postMessage", String.class).invoke(handler, message.toString());
        return id;
    }

    /** Adds a listener as the page does; plugin calls run in turn, so it is held once a later call answers. */
    protected String listen(String event) throws Exception {
        // The event name is pasted into the JSON as is, so it must need no escaping.
        String id = post("addListener", "{\"eventName\":\"" + event + "\"}");
        // Only the wait for this answer matters; its content is dropped.
        call("checkPermissions", "{}");
        return id;
    }

    protected static <T> T await(Supplier<T> what) throws InterruptedException {
        // A zero step runs the tasks already due without moving the looper's clock.
        return await(Duration.ZERO, what);
    }

    /**
     * Runs the main looper, its clock moved on by step each round, until what is awaited is there
     * (other threads may bring it), for 5 s at most.
     */
    protected static <T> T await(Duration step, Supplier<T> what) throws InterruptedException {
        // Real time bounds the loop: 5000 ms of wall clock with 10 ms sleeps. A 500 ms step can
        // therefore move the looper's clock far beyond 5 s before the loop gives up.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            T found = what.get();
            // Null means not yet, so callers that only wait on a condition return true or null.
            if (found != null) return found;
        }
        throw new AssertionError("waited 5 s in vain");
    }

    /**
     * Waits for the bridge's next message to the page for this callback id (plugins run on the
     * bridge's own thread) and returns it as fromNative receives it.
     */
    protected JSONObject toPage(String id) throws Exception {
        return toPage(id, Duration.ZERO);
    }

    protected JSONObject toPage(String id, Duration step) throws Exception {
        String js = await(step, () -> {
            String last = page().getLastEvaluatedJavascript();
            // Each message is a new string, so one already read is told apart by identity.
            return last != null && last != lastRead && last.contains("\"callbackId\":\"" + id + "\"") ? last : null;
        });
        lastRead = js;
        // For a script shaped like name({...}), the text between the first '(' and the last ')' is
        // the JSON object.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** Calls a plugin method and returns the bridge's answer to that call. */
    protected JSONObject call(String method, String options) throws Exception {
        return toPage(post(method, options));
    }
}
