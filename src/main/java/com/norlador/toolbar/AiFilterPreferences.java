/*
 * Stores the AI filter on/off switch per host in private SharedPreferences under 'enabled.host.'
 * plus the normalized host, defaulting to off. normalizedHost also supplies the host key for
 * AiDetectionStatusStore, so both agree on host identity.
 */
package com.norlador.toolbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.net.IDN;
import java.util.Locale;

/** Persists the per-host AI-content filter switch. */
final class AiFilterPreferences {

    private static final String PREFS = "ai_content_filter";
    private static final String HOST_PREFIX = "enabled.host.";

    private AiFilterPreferences() {
    }

    static boolean isEnabled(Context context, Uri pageUrl) {
        String host = normalizedHost(pageUrl);
        return !host.isEmpty() && preferences(context).getBoolean(HOST_PREFIX + host, false);
    }

    /**
     * Flips the stored value and returns it re-read. With no usable host nothing is written and
     * false comes back.
     */
    static boolean toggle(Context context, Uri pageUrl) {
        boolean next = !isEnabled(context, pageUrl);
        setEnabled(context, pageUrl, next);
        return isEnabled(context, pageUrl);
    }

    static void setEnabled(Context context, Uri pageUrl, boolean enabled) {
        String host = normalizedHost(pageUrl);
        if (host.isEmpty()) {
            return;
        }
        preferences(context).edit().putBoolean(HOST_PREFIX + host, enabled).apply();
    }

    /**
     * Lowercases the host, drops trailing dots and converts internationalized names to ASCII under
     * STD3 rules, so 'Example.COM.' becomes 'example.com'. Null, empty or invalid hosts yield an
     * empty string, which every method here treats as having no host.
     */
    static String normalizedHost(Uri pageUrl) {
        if (pageUrl == null || pageUrl.getHost() == null) {
            return "";
        }
        String host = pageUrl.getHost().trim().toLowerCase(Locale.ROOT);
        while (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        if (host.isEmpty()) {
            return "";
        }
        try {
            return IDN.toASCII(host, IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
