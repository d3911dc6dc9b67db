package com.norlador.toolbar;

import static com.norlador.toolbar.TestSupport.app;
import static com.norlador.toolbar.TestSupport.click;
import static com.norlador.toolbar.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    private static final String HOME = "https://www.google.com/";

    private ActivityController<BrowserActivity> controller;
    private View screen;
    private WebView webView;

    private void open(String versionName, Uri link) {
        TestSupport.build(versionName);
        controller = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, link, app(), BrowserActivity.class)).setup();
        screen = controller.get().getWindow().getDecorView();
        webView = TestSupport.find(screen, WebView.class);
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    private void type(String text) {
        EditText address = TestSupport.find(screen, EditText.class);
        address.setText(text);
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    private boolean follows(String url) {
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        return !web().getWebViewClient().shouldOverrideUrlLoading(webView, request);
    }

    @Test
    public void opensHomeOrTheLinkItWasGivenAndLaterLinks() {
        open("1.0", null);
        assertEquals(HOME, webView.getUrl());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/later")));
        assertEquals("http://example.org/later", webView.getUrl());

        open("1.0", Uri.parse("https://example.org/start"));
        assertEquals("https://example.org/start", webView.getUrl());
    }

    @Test
    public void addressBarLoadsAddressesSearchesWordsAndIgnoresEmptyInput() {
        open("1.0", null);
        type("example.com/a");
        assertEquals("https://example.com/a", webView.getUrl());
        type("koty i psy");
        assertEquals("https://www.google.com/search?q=koty+i+psy", webView.getUrl());
        type("   ");
        assertEquals("https://www.google.com/search?q=koty+i+psy", webView.getUrl());

        web().pushEntryToHistory("https://example.com/a");
        web().pushEntryToHistory("https://example.com/b");
        click(screen, "<");
        assertEquals("https://example.com/a", webView.getUrl());
        click(screen, ">");
        assertEquals("https://example.com/b", webView.getUrl());
    }

    @Test
    public void nonWebLinksGoToAnotherAppOrToast() {
        open("1.0", null);
        assertTrue(follows("https://example.org/"));
        assertFalse(follows("mailto:pies@example.org"));
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(Uri.parse("mailto:pies@example.org"), intent.getData());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        shadowOf(app()).checkActivities(true);
        assertFalse(follows("intent:nic"));
        assertEquals("Nie mozna otworzyc tego adresu", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sideToolbarRunsShortcutsAndCollapsesToTheHandle() {
        open("1.0", Uri.parse("https://example.org/"));
        LinearLayout toolbar = (LinearLayout) withText(screen, "Start").getParent().getParent();
        click(screen, "Szukaj");
        assertTrue(TestSupport.find(screen, EditText.class).isFocused());
        click(screen, "Start");
        assertEquals(HOME, webView.getUrl());
        click(screen, "Menu");
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        toolbar.getChildAt(toolbar.getChildCount() - 1).performClick();
        assertEquals(View.GONE, toolbar.getVisibility());
        click(screen, "TB\n<");
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        assertEquals(0x4CFFFFFF, BrowserActivity.applyOpacity(0xFFFFFFFF, 10));
        assertEquals(0x7F123456, BrowserActivity.applyOpacity(0x00123456, 50));
        assertEquals(0xFF123456, BrowserActivity.applyOpacity(0x10123456, 250));
    }

    @Test
    public void aiButtonSwitchesTheFilterForThePageDomain() {
        open("1.0-ai", Uri.parse("https://news.example/a"));
        click(screen, app().getString(R.string.ai_filter_off));
        assertEquals("Filtr AI w\u0142\u0105czony dla news.example", ShadowToast.getTextOfLatestToast());
        assertEquals(AiContentFilterScript.enable(), web().getLastEvaluatedJavascript());
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("3");
        withText(screen, "AI 3");
        AiDetectionStatusStore.Status status = AiDetectionStatusStore.load(app());
        assertTrue(status.enabled);
        assertEquals("news.example", status.host);
        assertEquals(3, status.hidden);

        click(screen, "AI 3");
        assertEquals("Filtr AI wy\u0142\u0105czony dla news.example", ShadowToast.getTextOfLatestToast());
        assertEquals(AiContentFilterScript.disable(), web().getLastEvaluatedJavascript());
        assertFalse(AiDetectionStatusStore.load(app()).enabled);
        assertFalse(AiFilterPreferences.isEnabled(app(), Uri.parse("https://news.example/b")));
    }

    @Test
    public void aiButtonNeedsAPageWithADomain() {
        open("1.0-ai", null);
        webView.loadUrl("about:blank");
        click(screen, app().getString(R.string.ai_filter_off));
        assertEquals(app().getString(R.string.ai_filter_no_domain), ShadowToast.getTextOfLatestToast());
        assertNull(web().getLastEvaluatedJavascript());
    }

    @Test
    public void enabledDomainGetsTheFilterOnEveryPageAndItsStatusIsReadAgain() {
        AiFilterPreferences.setEnabled(app(), Uri.parse("https://news.example/"), true);
        open("1.0-ai", Uri.parse("https://news.example/a"));
        web().getWebViewClient().onPageFinished(webView, "https://news.example/a");
        assertEquals(AiContentFilterScript.enable(), web().getLastEvaluatedJavascript());

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(AiContentFilterScript.statusDetails(), web().getLastEvaluatedJavascript());
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("{\"hidden\":2,\"possible\":1}");
        AiDetectionStatusStore.Status status = AiDetectionStatusStore.load(app());
        assertEquals(2, status.hidden);
        assertEquals(1, status.possible);
        withText(screen, "AI 2");

        click(screen, "Menu");
        assertEquals(AiContentFilterScript.statusDetails(), web().getLastEvaluatedJavascript());
        assertNull(shadowOf(app()).getNextStartedActivity());
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("{\"hidden\":0,\"possible\":5}");
        assertEquals(5, AiDetectionStatusStore.load(app()).possible);
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }
}
