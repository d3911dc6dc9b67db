/*
 * Helpers shared by the tests and LaunchApp: setting the build variant, walking view trees by
 * visible text, running the main looper, and serving a panel configuration over HTTP. texts,
 * withText and click all go through textViews, which collects visible TextViews depth-first.
 * Because of that, the three agree on order and on what counts as shown. click and waitFor both
 * call idle, which runs the tasks queued on the main looper, so posted work takes effect.
 */
package com.norlador.toolbar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Shared steps of the tests and of LaunchApp. */
final class TestSupport {
    private TestSupport() {
    }

    /**
     * Returns the Application that Robolectric sets up for the current test.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sets the versionName that the build's manifest carries: "1.0", "1.0-classic" or "1.0-ai". */
    static void build(String versionName) {
        // Changes the PackageInfo held by the shadow package manager in place. Call it before
        // creating an activity or service that should read the new versionName.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = versionName;
    }

    /**
     * Searches depth-first, with the root itself checked first; returns the first match or null
     * when none is found.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) {
            T found = find(((ViewGroup) view).getChildAt(index), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Appends to found in pre-order. A ViewGroup that is not VISIBLE hides its whole subtree, even
     * from children that are visible themselves.
     */
    static List<TextView> textViews(View view, List<TextView> found) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                textViews(((ViewGroup) view).getChildAt(index), found);
            }
        }
        return found;
    }

    static List<String> texts(View root) {
        List<String> texts = new ArrayList<String>();
        for (TextView view : textViews(root, new ArrayList<TextView>())) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    /**
     * Returns the first matching TextView in textViews order. The failure message lists every
     * visible text, so a failed lookup shows what the screen held instead.
     */
    static TextView withText(View root, String text) {
        for (TextView view : textViews(root, new ArrayList<TextView>())) {
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        throw new AssertionError("no view shows " + text + " in " + texts(root));
    }

    /** Clicks the view that shows the text, or the shortcut item around it, and runs what it posts. */
    static void click(View root, String text) {
        // If the text view has no click listener, its direct parent is clicked instead; only one
        // level up is tried.
        View view = withText(root, text);
        (view.hasOnClickListeners() ? view : (View) view.getParent()).performClick();
        idle();
    }

    static void idle() {
        // Runs every task already due on the main looper, including tasks those tasks post;
        // clock-delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until a background thread's result has been posted and drawn. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for at most 10 seconds. Each round idles first, so a result the
        // background thread has posted is drawn before the condition is checked.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    /**
     * A panel on 127.0.0.1 that answers every request with the status and body given once it is
     * started; until then a fetch waits.
     */
    static HttpServer panel(int status, String body) throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Registering the handler at "/" gives every path the same status and body.
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The Content-Length is the exact UTF-8 byte count of the body, so readers see the
            // whole body and no more.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        // Points the app at this server's real port through the panel_url preference; commit makes
        // the change visible before the test goes on.
        app().getSharedPreferences("toolbar_config", 0).edit()
                .putString("panel_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/toolbar-config.json").commit();
        return server;
    }
}
