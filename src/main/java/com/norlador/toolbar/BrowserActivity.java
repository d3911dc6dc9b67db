/*
 * Builds a one-screen browser. A navigation row (back, forward, address field, an optional AI
 * filter button and OK) sits above a WebView, and a vertical shortcut toolbar sits beside it and
 * can collapse into a side handle. onCreate builds the views, loads the intent's http(s) URL or
 * the home page, then draws the toolbar from the stored config and draws it again when a
 * background thread returns a refreshed one. In the AI-detector variant, each finished page load
 * reads the filter preference for that page. If it is enabled, the filter script is injected,
 * counts are polled after 900 ms and 2800 ms, and each result is saved to AiDetectionStatusStore.
 */
package com.norlador.toolbar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import org.json.JSONObject;

public class BrowserActivity extends Activity {
    /**
     * Used for first loads without a web URL, for the home shortcut, and when the search query
     * cannot be encoded.
     */
    private static final String HOME_URL = "https://www.google.com/";

    private WebView webView;
    private EditText address;
    private LinearLayout toolbar;
    private TextView sideHandle;
    private TextView aiFilterButton;
    /**
     * Tied to the main looper, so the delayed status polls run on the UI thread where the WebView
     * is touched. onDestroy removes every pending poll.
     */
    private Handler uiHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHandler = new Handler(Looper.getMainLooper());
        // render must come first: it creates webView, address and toolbar, which loadInitialUrl
        // and refreshToolbar use right after.
        render();
        loadInitialUrl(getIntent());
        refreshToolbar();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent. The existing WebView is
        // reused, and the new URL, or HOME_URL, replaces the current page.
        setIntent(intent);
        loadInitialUrl(intent);
    }

    private void render() {
        FrameLayout root = new FrameLayout(this);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(Color.WHITE);

        column.addView(createNavigation(), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(54)));

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView load http and https links itself. Any other
                // scheme goes to openExternal, and returning true stops the WebView from trying to
                // load it.
                Uri url = request.getUrl();
                if (isWebUrl(url)) {
                    return false;
                }
                openExternal(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Shows the URL the page finally settled on. Because this runs on every load, the
                // filter state is read again for each new page.
                address.setText(url);
                if (ToolbarVariant.isAiDetector(BrowserActivity.this)) {
                    applyAiFilterForCurrentPage();
                }
            }
        });

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.HORIZONTAL);
        // A height of 0 with weight 1 makes this row fill what the 54dp navigation bar leaves. In
        // the same way, the WebView takes the width left beside the 72dp toolbar.
        column.addView(content, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        content.addView(webView, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        toolbar = new LinearLayout(this);
        toolbar.setOrientation(LinearLayout.VERTICAL);
        toolbar.setGravity(Gravity.CENTER);
        toolbar.setPadding(dp(6), dp(6), dp(6), dp(6));
        content.addView(toolbar, new LinearLayout.LayoutParams(
                dp(72), LinearLayout.LayoutParams.MATCH_PARENT));

        root.addView(column, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        sideHandle = createSideHandle();
        FrameLayout.LayoutParams handleParams = new FrameLayout.LayoutParams(
                dp(48), dp(58));
        handleParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        root.addView(sideHandle, handleParams);
        // The handle starts hidden. The collapse button and the handle each hide themselves and
        // show the other, so only one of the two is visible at a time.
        sideHandle.setVisibility(View.GONE);

        setContentView(root);
    }

    private LinearLayout createNavigation() {
        LinearLayout nav = new LinearLayout(this);
        nav.setOrientation(LinearLayout.HORIZONTAL);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.setPadding(dp(6), dp(5), dp(6), dp(5));
        nav.setBackgroundColor(0xFFF2F4F7);
        nav.addView(navButton("<", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        }));
        nav.addView(navButton(">", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        }));

        address = new EditText(this);
        address.setSingleLine(true);
        address.setTextSize(14);
        address.setHint("Adres lub wyszukiwanie");
        address.setImeOptions(EditorInfo.IME_ACTION_GO);
        address.setPadding(dp(12), 0, dp(12), 0);
        GradientDrawable addressBackground = new GradientDrawable();
        addressBackground.setColor(Color.WHITE);
        addressBackground.setCornerRadius(dp(6));
        address.setBackground(addressBackground);
        address.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // IME actions usually arrive with a null event. A hardware Enter arrives as a key
                // event instead, once for key-down and once for key-up; only key-down loads.
                if (actionId == EditorInfo.IME_ACTION_GO
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        loadAddress(view.getText().toString());
                    }
                    // Key-up is consumed too, so the key-up event is not handled any further after
                    // key-down already loaded.
                    return true;
                }
                return false;
            }
        });
        // Width 0 with weight 1 gives the field all width left between the fixed 44dp buttons.
        nav.addView(address, new LinearLayout.LayoutParams(0, dp(42), 1));
        if (ToolbarVariant.isAiDetector(this)) {
            // The button exists only in the AI-detector variant. Elsewhere aiFilterButton stays
            // null, which updateAiFilterButton checks for.
            aiFilterButton = navButton(getString(R.string.ai_filter_off), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleAiFilterForCurrentDomain();
                }
            });
            aiFilterButton.setTextSize(10);
            aiFilterButton.setPadding(dp(3), dp(2), dp(3), dp(2));
            nav.addView(aiFilterButton);
        }
        nav.addView(navButton("OK", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadAddress(address.getText().toString());
            }
        }));
        return nav;
    }

    private void toggleAiFilterForCurrentDomain() {
        if (!ToolbarVariant.isAiDetector(this)) {
            return;
        }
        Uri uri = currentPageUri();
        String host = AiFilterPreferences.normalizedHost(uri);
        // With no usable host, for example before any page has loaded, the method stops after the
        // toast and writes no preference.
        if (host.isEmpty()) {
            Toast.makeText(this, R.string.ai_filter_no_domain, Toast.LENGTH_SHORT).show();
            return;
        }
        boolean enabled = AiFilterPreferences.toggle(this, uri);
        // Shows the new state with no count. The real hidden count comes later, from the callback
        // in injectAiContentFilter.
        updateAiFilterButton(enabled, 0);
        // Saves the new state with zero counts right away, so the stored status matches the toggle
        // even if the script never answers.
        AiDetectionStatusStore.save(this, enabled, uri, 0, 0);
        Toast.makeText(this, getString(enabled
                ? R.string.ai_filter_enabled_toast
                : R.string.ai_filter_disabled_toast, host), Toast.LENGTH_SHORT).show();
        if (enabled) {
            injectAiContentFilter();
        } else {
            // No callback is passed, because disabling needs no result back.
            webView.evaluateJavascript(AiContentFilterScript.disable(), null);
        }
    }

    private void applyAiFilterForCurrentPage() {
        if (!ToolbarVariant.isAiDetector(this)) {
            return;
        }
        boolean enabled = AiFilterPreferences.isEnabled(this, currentPageUri());
        updateAiFilterButton(enabled, 0);
        AiDetectionStatusStore.save(this, enabled, currentPageUri(), 0, 0);
        if (enabled) {
            injectAiContentFilter();
        }
    }

    private void injectAiContentFilter() {
        // The URL at the time of injection. Both the callback and the delayed polls compare it
        // with the current URL, so a result from a page the user has since left is dropped instead
        // of being shown for the new page.
        final String target = webView.getUrl();
        webView.evaluateJavascript(AiContentFilterScript.enable(), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (target == null || !target.equals(webView.getUrl())) {
                    return;
                }
                // evaluateJavascript reports its result as JSON text, so a number may arrive
                // quoted; parseJavascriptInteger removes the quotes.
                int hidden = parseJavascriptInteger(value);
                updateAiFilterButton(true, hidden);
                AiDetectionStatusStore.save(BrowserActivity.this, true, currentPageUri(), hidden, 0);
            }
        });
        // Two later polls pick up content that appears after the first injection. Each one checks
        // the URL and the preference again before reading counts.
        scheduleAiFilterStatus(target, 900);
        scheduleAiFilterStatus(target, 2800);
    }

    private void scheduleAiFilterStatus(final String target, long delayMillis) {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (webView == null || target == null || !target.equals(webView.getUrl())) {
                    return;
                }
                if (!AiFilterPreferences.isEnabled(BrowserActivity.this, currentPageUri())) {
                    return;
                }
                // false only updates the button and the store, without opening the menu.
                refreshAiDetectionStatus(false);
            }
        }, delayMillis);
    }

    /**
     * When openMenu is true, MainActivity starts only after the store has been saved, both in the
     * disabled branch and inside the script callback.
     */
    private void refreshAiDetectionStatus(final boolean openMenu) {
        final Uri uri = currentPageUri();
        if (!AiFilterPreferences.isEnabled(this, uri) || webView == null) {
            AiDetectionStatusStore.save(this, false, uri, 0, 0);
            if (openMenu) {
                startActivity(new Intent(this, MainActivity.class));
            }
            return;
        }
        webView.evaluateJavascript(AiContentFilterScript.statusDetails(), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // Index 0 holds the hidden count, index 1 the possible count.
                int[] counts = parseJavascriptCounts(value);
                updateAiFilterButton(true, counts[0]);
                AiDetectionStatusStore.save(BrowserActivity.this, true, uri, counts[0], counts[1]);
                if (openMenu) {
                    startActivity(new Intent(BrowserActivity.this, MainActivity.class));
                }
            }
        });
    }

    private void updateAiFilterButton(boolean enabled, int hidden) {
        if (aiFilterButton == null) {
            return;
        }
        // With enabled true and hidden 3, the text is ai_filter_count formatted with 3. With
        // enabled true and hidden 0, it is ai_filter_on. With enabled false, it is ai_filter_off
        // whatever the count.
        aiFilterButton.setText(enabled && hidden > 0
                ? getString(R.string.ai_filter_count, hidden)
                : getString(enabled ? R.string.ai_filter_on : R.string.ai_filter_off));
        aiFilterButton.setTextColor(enabled ? Color.WHITE : 0xFF59616E);
        aiFilterButton.setContentDescription(getString(enabled
                ? R.string.ai_filter_disable_description
                : R.string.ai_filter_enable_description));
        // A new drawable is built on each call, and its color follows the enabled state.
        GradientDrawable background = new GradientDrawable();
        background.setColor(enabled ? 0xFF176F69 : 0xFFE1E5EA);
        background.setCornerRadius(dp(7));
        aiFilterButton.setBackground(background);
    }

    private Uri currentPageUri() {
        String url = webView != null ? webView.getUrl() : null;
        // Returns null before the WebView exists or before any URL has loaded, and callers pass
        // that null on to AiFilterPreferences and the store.
        return url != null ? Uri.parse(url) : null;
    }

    private int parseJavascriptInteger(String value) {
        try {
            // A null value becomes the text "null", which fails to parse and gives 0. A quoted "7"
            // becomes 7, and a negative result such as -2 is clamped to 0.
            String normalized = String.valueOf(value).replace("\"", "").trim();
            return Math.max(0, Integer.parseInt(normalized));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private int[] parseJavascriptCounts(String value) {
        try {
            // Expects a JSON object. Missing or non-numeric keys give 0. A value that is not an
            // object, including "null", throws and falls back to {0, 0}.
            JSONObject object = new JSONObject(String.valueOf(value));
            return new int[] {
                    Math.max(0, object.optInt("hidden", 0)),
                    Math.max(0, object.optInt("possible", 0))
            };
        } catch (Exception ignored) {
            return new int[] {0, 0};
        }
    }

    private TextView navButton(String label, View.OnClickListener click) {
        TextView button = new TextView(this);
        button.setText(label);
        button.setTextSize(16);
        button.setTextColor(0xFF151922);
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(click);
        button.setContentDescription(label);
        button.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(44)));
        return button;
    }

    private void refreshToolbar() {
        // The stored config is drawn at once so the toolbar is never empty. The refresh runs on a
        // plain thread, and its result is posted back with runOnUiThread because views may only
        // change on the UI thread.
        renderToolbar(ConfigRepository.load(this));
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ToolbarConfig config = ConfigRepository.refresh(BrowserActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        renderToolbar(config);
                    }
                });
            }
        }).start();
    }

    private void renderToolbar(ToolbarConfig config) {
        // renderToolbar runs once for the stored config and again for the refreshed one, so the
        // old views are cleared first; without this the shortcuts would appear twice.
        toolbar.removeAllViews();
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(applyOpacity(config.background, config.opacity));
        toolbar.setBackground(drawable);
        // Each shortcut has height 0 and weight 1, so the shortcuts share the height equally, and
        // the collapse button below them keeps a fixed 38dp.
        for (int index = 0; index < config.shortcuts.size(); index++) {
            toolbar.addView(shortcutView(config.shortcuts.get(index), index == 0, config));
        }
        toolbar.addView(collapseButton());
    }

    private TextView collapseButton() {
        TextView button = new TextView(this);
        button.setText(">");
        button.setTextSize(22);
        button.setTextColor(0xFF151922);
        button.setGravity(Gravity.CENTER);
        button.setContentDescription("Ukryj toolbar do boku");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toolbar.setVisibility(View.GONE);
                sideHandle.setVisibility(View.VISIBLE);
            }
        });
        button.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(38)));
        return button;
    }

    private TextView createSideHandle() {
        TextView handle = new TextView(this);
        handle.setText("TB\n<");
        handle.setTextSize(14);
        handle.setTextColor(Color.WHITE);
        handle.setGravity(Gravity.CENTER);
        handle.setContentDescription("Pokaz toolbar");
        handle.setElevation(dp(8));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xFF151922);
        // The radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left. Only
        // the left corners are rounded, so the handle looks attached to the right edge where the
        // gravity places it.
        drawable.setCornerRadii(new float[] {
                dp(8), dp(8), 0, 0, 0, 0, dp(8), dp(8)
        });
        handle.setBackground(drawable);
        handle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sideHandle.setVisibility(View.GONE);
                toolbar.setVisibility(View.VISIBLE);
            }
        });
        return handle;
    }

    private LinearLayout shortcutView(final Shortcut shortcut, boolean first, ToolbarConfig config) {
        // Only the first shortcut is drawn in the active color; the rest use the foreground color.
        int color = first ? config.active : config.foreground;
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        item.setPadding(dp(3), dp(2), dp(3), dp(2));
        item.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        TextView icon = new TextView(this);
        icon.setText(shortcut.icon);
        icon.setTextSize(20);
        icon.setTextColor(color);
        icon.setGravity(Gravity.CENTER);
        item.addView(icon);

        TextView label = new TextView(this);
        label.setText(shortcut.label);
        label.setTextSize(10);
        label.setTextColor(color);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        item.addView(label);

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleShortcut(shortcut);
            }
        });
        return item;
    }

    /**
     * Exact actions are checked first, then http and https prefixes, then app:menu. Anything else,
     * including a null action, only shows the label in a toast.
     */
    private void handleShortcut(Shortcut item) {
        if ("browser:home".equals(item.action)) {
            webView.loadUrl(HOME_URL);
        } else if ("browser:search".equals(item.action)) {
            address.requestFocus();
            address.selectAll();
        } else if (item.action != null
                && (item.action.startsWith("https://") || item.action.startsWith("http://"))) {
            webView.loadUrl(item.action);
        } else if ("app:menu".equals(item.action)) {
            if (ToolbarVariant.isAiDetector(this)) {
                // In the AI variant, the counts are refreshed and saved before MainActivity opens.
                refreshAiDetectionStatus(true);
            } else {
                startActivity(new Intent(this, MainActivity.class));
            }
        } else {
            Toast.makeText(this, item.label, Toast.LENGTH_SHORT).show();
        }
    }

    private void loadInitialUrl(Intent intent) {
        Uri uri = intent != null ? intent.getData() : null;
        // Data with a scheme other than http or https is ignored, and the home page loads instead.
        webView.loadUrl(isWebUrl(uri) ? uri.toString() : HOME_URL);
    }

    private void loadAddress(String value) {
        String query = value == null ? "" : value.trim();
        if (query.isEmpty()) {
            return;
        }
        Uri uri = Uri.parse(query.contains("://") ? query : "https://" + query);
        if (uri.getHost() != null && uri.getHost().contains(".")) {
            webView.loadUrl(uri.toString());
            return;
        }
        try {
            // URLEncoder.encode with a charset name declares a checked exception, and that failure
            // falls back to the home page.
            webView.loadUrl("https://www.google.com/search?q="
                    + URLEncoder.encode(query, "UTF-8"));
        } catch (Exception ignored) {
            webView.loadUrl(HOME_URL);
        }
    }

    private boolean isWebUrl(Uri uri) {
        // The scheme is compared without regard to case, so HTTPS and Http count as web URLs,
        // while a null uri or scheme does not.
        return uri != null && uri.getScheme() != null
                && ("https".equalsIgnoreCase(uri.getScheme())
                        || "http".equalsIgnoreCase(uri.getScheme()));
    }

    private void openExternal(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // ActivityNotFoundException, thrown when no app handles the URI, is a
            // RuntimeException, so the catch below reports it with a toast.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (RuntimeException ignored) {
            Toast.makeText(this, "Nie mozna otworzyc tego adresu", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // The back key first steps through the WebView history and only then leaves the activity.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (uiHandler != null) {
            // Drops the pending 900 ms and 2800 ms polls so none of them runs against a destroyed
            // WebView.
            uiHandler.removeCallbacksAndMessages(null);
        }
        if (webView != null) {
            webView.stopLoading();
            // The client is detached before destroy, so page callbacks can no longer reach this
            // activity's views.
            webView.setWebViewClient(null);
            webView.destroy();
        }
        super.onDestroy();
    }

    private int dp(int value) {
        // The cast truncates: at density 2.75, dp(6) gives 16.5, which becomes 16.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    static int applyOpacity(int color, int opacity) {
        // Opacity is a percentage clamped to 30–100. For example, 50 gives 50*255/100 = 127, 0 is
        // raised to 30 and gives 76, and 150 is capped at 100 and gives 255.
        int alpha = Math.max(30, Math.min(100, opacity)) * 255 / 100;
        // The alpha byte of the color is replaced, and the RGB bits are kept.
        return (alpha << 24) | (color & 0x00FFFFFF);
    }
}
