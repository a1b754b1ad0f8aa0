package com.callanex.manage;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Test helper: a MockWebServer stands for the API and image servers (through the server setting),
 * answering each script with the JSON set for it, and records what the app sent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MockWebServer server;
    protected final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    protected final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws IOException {
        answer("DB_UpdateFCM_11.php", "{\"result\":\"OK\",\"credits\":\"2\"}");
        answer("DB_GMS_Lastsj.php", "{\"result\":\"OK\",\"subscriptions\":0,\"credits\":\"2\"}");
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                List<String> path = request.getRequestUrl().pathSegments();
                MockResponse answer = answers.get(path.get(path.size() - 1));
                return answer != null ? answer : new MockResponse().setBody("{\"result\":\"OK\"}");
            }
        });
        server.start();
        System.setProperty("callanex.server", server.url("/").toString());
        Dashboard.dataChanged = 0;
        Dashboard.pendingPurchase = 0;
        Dashboard.email = "";
    }

    @After
    public void stopServer() throws IOException {
        System.clearProperty("callanex.server");
        server.shutdown();
    }

    protected void answer(String script, String json) {
        answers.put(script, new MockResponse().setBody(json));
    }

    protected List<RecordedRequest> sent(String script) {
        return requests.stream().filter(r -> r.getPath().contains("/" + script)).collect(Collectors.toList());
    }

    /** Waits for the app to send a request to this script and returns the last one. */
    protected RecordedRequest awaitRequest(String script) {
        pump(() -> !sent(script).isEmpty());
        List<RecordedRequest> all = sent(script);
        return all.get(all.size() - 1);
    }

    /** Starts Dashboard as Splash does and waits for the list's answer. */
    protected Dashboard startDashboard() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Dashboard.class)
                .putExtra("country", "US").putExtra("baseapi", server.url("/").toString());
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class, intent).setup().get();
        pump(() -> !sent("DB_GMS_Lastsj.php").isEmpty() && !ListFragment.tvSubs.getText().toString().equals(dashboard.getString(R.string.srefreshing)));
        return dashboard;
    }

    /** Lays the view out on a phone-sized screen, so that lists make their rows. */
    protected static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
    }

    /** Clicks the view and runs what the click posted. */
    protected static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void pump(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first view of this type under root, depth first. */
    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The message of the dialog shown last, or "" when none is showing. */
    protected static String latestDialogText() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return "";
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
