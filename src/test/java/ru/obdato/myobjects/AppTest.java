package ru.obdato.myobjects;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as the launcher does and calls RealtorNative as the page's JavaScript does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Context context = RuntimeEnvironment.getApplication();
    protected ActivityController<MainActivity> controller;
    private int callbackId;

    @Before
    public void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    protected Intent launcher() {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    protected MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    protected ShadowWebView page() {
        return shadowOf(controller.get().getBridge().getWebView());
    }

    /** Posts the message the page's JS posts and returns the call's id. */
    protected String post(String method, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        JSONObject message = new JSONObject().put("callbackId", id).put("pluginId", "RealtorNative")
                .put("methodName", method).put("options", new JSONObject(options));
        Object handler = page().getJavascriptInterface("androidBridge");
        handler.getClass().getMethod("postMessage", String.class).invoke(handler, message.toString());
        return id;
    }

    /** The last message the bridge sent to the page, as fromNative receives it. */
    protected JSONObject toPage() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String js = page().getLastEvaluatedJavascript();
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** Calls a plugin method and returns the bridge's answer to that call. */
    protected JSONObject call(String method, String options) throws Exception {
        String id = post(method, options);
        JSONObject answer = toPage();
        if (!id.equals(answer.optString("callbackId"))) throw new AssertionError("no answer to " + method + ": " + answer);
        return answer;
    }
}
