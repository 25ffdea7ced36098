/*
 * Calls the plugin's grab method against a page served by a local HttpServer, with StubWebView
 * doing the loading. Hidden grabs are timed on the main looper's clock. A complete page must be
 * answered after at least 2.5 s, and a response that never ends is answered at about 35 s with
 * what has been read. Visible grabs open a dialog: its Забрать button returns the page, while
 * Отмена or Back answer "cancelled" and close it.
 */
package ru.obdato.myobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubWebView;

@Config(shadows = StubWebView.class)
public class GrabTest extends AppTest {
    private static final String PAGE = "<html><head></head><body><h1>Квартира, 2 комнаты</h1></body></html>";
    private final CountDownLatch stopped = new CountDownLatch(1);
    private HttpServer server;
    private String url;
    /**
     * Volatile because the server's thread writes it and the test thread reads it.
     */
    private volatile boolean asked;

    /** Serves PAGE, and at /endless its start on a response that never ends. */
    @Before
    public void serveAndStart() throws Exception {
        // Port 0 lets the system pick a free port; the URL reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked = true;
            boolean endless = exchange.getRequestURI().getPath().equals("/endless");
            byte[] page = PAGE.getBytes(StandardCharsets.UTF_8);
            // Length 0 makes the body chunked with no set end, so the page never finishes.
            exchange.sendResponseHeaders(200, endless ? 0 : page.length);
            OutputStream body = exchange.getResponseBody();
            // indexOf counts chars but is used as a byte count. This holds because everything
            // before <h1> is ASCII, so both counts agree.
            body.write(page, 0, endless ? PAGE.indexOf("<h1>") : page.length);
            body.flush();
            if (endless) try { stopped.await(); } catch (InterruptedException ignored) { }
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/flat";
        start(launcher());
    }

    @After
    public void stopServing() {
        stopped.countDown();
        server.stop(0);
    }

    /** Grabs the page hidden, the main looper's clock moved on by step each round once the page is asked for. */
    private JSONObject grabHidden(String page, Duration step) throws Exception {
        String id = post("grab", "{\"url\":\"" + page + "\"}");
        // Waits until the server has been asked, so clock steps only start once the load is under
        // way.
        await(() -> asked ? true : null);
        return toPage(id, step).getJSONObject("data");
    }

    @Test
    public void hiddenGrabAnswersSettledPageAndNeedsUrl() throws Exception {
        long started = SystemClock.uptimeMillis();
        JSONObject taken = grabHidden(url, Duration.ofMillis(500));
        long waited = SystemClock.uptimeMillis() - started;
        // SystemClock follows the looper's clock here, so this measures the time stepped through,
        // in 500 ms rounds.
        assertTrue(waited >= 2500 && waited < 35_000);
        assertEquals(PAGE, taken.getString("html"));
        assertEquals(url, taken.getString("url"));
        // A grab without a url fails at once.
        assertEquals("url required", call("grab", "{}").getJSONObject("error").getString("message"));
    }

    @Test
    public void hiddenGrabOfUnfinishedPageIsTakenAtTimeout() throws Exception {
        long started = SystemClock.uptimeMillis();
        String endless = url.replace("/flat", "/endless");
        // 5 s steps: the 35 s mark is passed by at most one step, hence the bound below 40 s.
        JSONObject taken = grabHidden(endless, Duration.ofSeconds(5));
        long waited = SystemClock.uptimeMillis() - started;
        assertTrue(waited >= 35_000 && waited < 40_000);
        // The answer holds only the markup read before the response stalled.
        assertEquals(PAGE.substring(0, PAGE.indexOf("<h1>")), taken.getString("html"));
        assertEquals(endless, taken.getString("url"));
    }

    /** Opens the visible dialog and returns its bar: Отмена, the hint and Забрать объявление, above the page. */
    private ViewGroup openDialog() throws Exception {
        // The dialog's content holds one root: child 0 is the bar, child 1 the WebView.
        ViewGroup root = (ViewGroup) ((ViewGroup) await(ShadowDialog::getLatestDialog)
                .findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup bar = (ViewGroup) root.getChildAt(0);
        assertEquals("Отмена", ((TextView) bar.getChildAt(0)).getText().toString());
        assertEquals("Пройдите проверку, затем нажмите «Забрать»", ((TextView) bar.getChildAt(1)).getText().toString());
        assertEquals("Забрать объявление", ((TextView) bar.getChildAt(2)).getText().toString());
        WebView page = (WebView) root.getChildAt(1);
        // StubWebView sets progress to 100 only once the load has finished.
        await(() -> page.getProgress() == 100 ? page : null);
        return bar;
    }

    @Test
    public void visibleGrabTakesPageShownInDialog() throws Exception {
        String id = post("grab", "{\"url\":\"" + url + "\",\"visible\":true}");
        // Child 2 is Забрать.
        openDialog().getChildAt(2).performClick();
        JSONObject taken = toPage(id).getJSONObject("data");
        assertEquals(PAGE, taken.getString("html"));
        assertEquals(url, taken.getString("url"));
        // Taking the page also closes the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void visibleGrabCancelledByButtonOrBack() throws Exception {
        String id = post("grab", "{\"url\":\"" + url + "\",\"visible\":true}");
        openDialog().getChildAt(0).performClick();
        assertEquals("cancelled", toPage(id).getJSONObject("error").getString("message"));
        Dialog first = ShadowDialog.getLatestDialog();
        assertFalse(first.isShowing());
        id = post("grab", "{\"url\":\"" + url + "\",\"visible\":true}");
        // Without this wait, getLatestDialog could still return the first dialog, already
        // dismissed.
        await(() -> ShadowDialog.getLatestDialog() != first ? true : null);
        openDialog();
        ShadowDialog.getLatestDialog().onBackPressed();
        assertEquals("cancelled", toPage(id).getJSONObject("error").getString("message"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
