/*
 * Loads only the document, on a daemon thread, running none of its scripts or subresources. Its
 * outerHTML is the raw text read, not the parsed DOM a real WebView serializes.
 */
package stubs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device's WebView renderer, which Robolectric lacks: a shadow that gets a page's
 * markup as a WebView does (the WebViewClient's shouldInterceptRequest first, else the file: or
 * http: URL itself, off the main thread), reports the page finished to the WebViewClient on the
 * main looper, and answers document.documentElement.outerHTML with the markup read so far,
 * JSON-encoded. Other scripts are only recorded. Tests that need it name it in @Config(shadows).
 */
@Implements(WebView.class)
public class StubWebView extends ShadowWebView {
    @RealObject private WebView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile String markup = "";
    private volatile int progress;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        markup = "";
        progress = 0;
        WebViewClient client = getWebViewClient();
        Thread load = new Thread(() -> {
            try (InputStream in = open(client, url)) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; markup = page.toString(StandardCharsets.UTF_8)) {
                    page.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // A failed load still finishes, with what it got.
            }
            main.post(() -> {
                // Progress goes straight from 0 to 100, where a real WebView reports steps in
                // between.
                progress = 100;
                if (client != null) client.onPageFinished(view, url);
            });
        });
        load.setDaemon(true);
        load.start();
    }

    private InputStream open(WebViewClient client, String url) throws IOException {
        Uri uri = Uri.parse(url);
        // A WebView asks for "/" where the URL has no path.
        Uri asked = TextUtils.isEmpty(uri.getPath()) ? uri.buildUpon().path("/").build() : uri;
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getUrl" -> asked;
                    case "getMethod" -> "GET";
                    case "getRequestHeaders" -> new HashMap<String, String>();
                    default -> method.getName().equals("isForMainFrame");
                });
        WebResourceResponse response = client == null ? null : client.shouldInterceptRequest(view, request);
        return response != null ? response.getData() : new URL(url).openStream();
    }

    @Implementation
    protected int getProgress() {
        return progress;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (callback != null && script.equals("document.documentElement.outerHTML")) {
            String result = JSONObject.quote(markup);
            main.post(() -> callback.onReceiveValue(result));
        }
    }
}
