/*
 * Checks how the toolbar configuration fetched from the panel reaches the app. Each test points
 * the app at a local HttpServer from TestSupport.panel, which also writes that server's URL into
 * the toolbar_config preferences. Where a test needs to see the kept configuration first, it
 * starts the server later. BrowserActivity and MainActivity are driven through their views, and
 * ConfigRepository is called directly. Results that background fetches post are awaited with
 * TestSupport.waitFor.
 */
package com.norlador.toolbar;

import static com.norlador.toolbar.TestSupport.app;
import static com.norlador.toolbar.TestSupport.texts;
import static com.norlador.toolbar.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PanelConfigTest {
    /** Leaves out foreground, which takes the default's colour. */
    private static final String SERVED = "{\"background\":\"#FFFFFF\",\"active\":\"#C0392B\",\"opacity\":80,\"shortcuts\":["
            + "{\"icon\":\"W\",\"label\":\"Wiki\",\"action\":\"https://wiki.example/\"},"
            + "{\"icon\":\"N\",\"label\":\"Notatki\",\"action\":\"app:notes\"}]}";

    /**
     * Tests that swap servers reassign this field, so stopPanel stops the last one. Every test
     * assigns it, because stopPanel calls stop on it without a null check.
     */
    private HttpServer panel;

    @After
    public void stopPanel() {
        panel.stop(0);
    }

    /**
     * Collects the shortcut labels in list order, so whole configurations can be compared with one
     * assertEquals.
     */
    private static List<String> labels(ToolbarConfig config) {
        String[] labels = new String[config.shortcuts.size()];
        for (int index = 0; index < labels.length; index++) {
            labels[index] = config.shortcuts.get(index).label;
        }
        return Arrays.asList(labels);
    }

    @Test
    public void browserToolbarDrawsTheKeptConfigurationThenTheServedOne() throws Exception {
        // The server is created but not yet started, so the first draw must come from the kept or
        // default configuration while the fetch waits.
        panel = TestSupport.panel(200, SERVED);
        View screen = Robolectric.buildActivity(BrowserActivity.class).setup().get().getWindow().getDecorView();
        // Start, Szukaj and Menu are the shortcuts shown before any served configuration arrives.
        assertTrue(texts(screen).containsAll(Arrays.asList("Start", "Szukaj", "Menu")));
        panel.start();

        // Starting the server lets the pending fetch finish; the test polls until the served label
        // is drawn.
        TestSupport.waitFor(() -> texts(screen).contains("Wiki"));
        List<String> texts = texts(screen);
        // Exactly one other visible text lies between the two labels, which shows that the served
        // order is kept.
        assertEquals(texts.indexOf("Wiki") + 2, texts.indexOf("Notatki"));
        assertFalse(texts.contains("Start"));
        // Wiki takes the served active colour, while Notatki keeps the default foreground colour
        // because SERVED leaves foreground out.
        assertEquals(0xFFC0392B, withText(screen, "Wiki").getCurrentTextColor());
        assertEquals(0xFF151922, withText(screen, "Notatki").getCurrentTextColor());

        TestSupport.click(screen, "Wiki");
        // A web shortcut loads its URL in the browser's WebView, while the app:notes shortcut only
        // shows a toast with its label.
        assertEquals("https://wiki.example/", TestSupport.find(screen, WebView.class).getUrl());
        TestSupport.click(screen, "Notatki");
        assertEquals("Notatki", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshButtonKeepsTheServedConfigurationAndRestartsTheOverlay() throws Exception {
        panel = TestSupport.panel(200, SERVED);
        panel.start();
        // With the overlay permission granted, a refresh is expected to restart the overlay
        // service as well.
        ShadowSettings.setCanDrawOverlays(true);
        View screen = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        TestSupport.click(screen, "Odswiez konfiguracje z panelu");
        // The refresh finishes off the main thread, so the test waits for its success toast before
        // reading the stored configuration.
        TestSupport.waitFor(() -> "Konfiguracja odswiezona".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("Wiki", "Notatki"), labels(ConfigRepository.load(app())));
        // The overlay service is first stopped and then started again, so it picks up the new
        // configuration.
        assertEquals(ToolbarOverlayService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(ToolbarOverlayService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void failedFetchKeepsTheConfigurationThatWasThere() throws Exception {
        panel = TestSupport.panel(200, SERVED);
        panel.start();
        // This first refresh stores SERVED as the kept configuration that every failure below must
        // leave in place.
        ConfigRepository.refresh(app());
        // The failures are an HTTP 500, a truncated JSON body, and a colour value that is not a
        // hex code.
        for (Object[] failure : new Object[][] {{500, SERVED}, {200, "{\"shortcuts\":[oops"}, {200, "{\"active\":\"zielony\"}"}}) {
            // Each replacement server gets a new port and rewrites panel_url, so the next refresh
            // reaches it.
            panel.stop(0);
            panel = TestSupport.panel((Integer) failure[0], (String) failure[1]);
            panel.start();
            // A failed refresh returns the kept configuration and leaves the stored one as it was.
            assertEquals(Arrays.asList("Wiki", "Notatki"), labels(ConfigRepository.refresh(app())));
            assertEquals(Arrays.asList("Wiki", "Notatki"), labels(ConfigRepository.load(app())));
        }
    }
}
