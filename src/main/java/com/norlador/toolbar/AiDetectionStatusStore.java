/*
 * Keeps a single snapshot of the AI filter's state and counters in private SharedPreferences,
 * tagged with the page host produced by AiFilterPreferences.normalizedHost. Each save overwrites
 * the previous snapshot, so only the most recent host's status is kept, and Status.host tells
 * which host the counts belong to.
 */
package com.norlador.toolbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

/** Persists the latest AI-filter status together with the host it belongs to. */
final class AiDetectionStatusStore {

    private static final String PREFS = "ai_detection_status";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_HOST = "host";
    private static final String KEY_HIDDEN = "hidden";
    private static final String KEY_POSSIBLE = "possible";
    private static final String KEY_UPDATED_AT = "updated_at";

    private AiDetectionStatusStore() {
    }

    /**
     * Writes nothing when the URL has no usable host, leaving the earlier snapshot in place.
     * Negative counts are clamped to 0, and the write time is stored in epoch milliseconds. apply
     * commits asynchronously.
     */
    static void save(Context context, boolean enabled, Uri pageUrl,
            int hiddenCount, int possibleCount) {
        String host = AiFilterPreferences.normalizedHost(pageUrl);
        if (host.isEmpty()) {
            return;
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_ENABLED, enabled)
                .putString(KEY_HOST, host)
                .putInt(KEY_HIDDEN, Math.max(0, hiddenCount))
                .putInt(KEY_POSSIBLE, Math.max(0, possibleCount))
                .putLong(KEY_UPDATED_AT, System.currentTimeMillis())
                .apply();
    }

    /**
     * Missing values default to disabled, an empty host, zero counts and updatedAt 0, which marks
     * a snapshot that was never saved.
     */
    static Status load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        return new Status(
                preferences.getBoolean(KEY_ENABLED, false),
                preferences.getString(KEY_HOST, ""),
                Math.max(0, preferences.getInt(KEY_HIDDEN, 0)),
                Math.max(0, preferences.getInt(KEY_POSSIBLE, 0)),
                preferences.getLong(KEY_UPDATED_AT, 0L));
    }

    /**
     * Snapshot returned by load; a null host is stored as an empty string.
     */
    static final class Status {
        final boolean enabled;
        final String host;
        final int hidden;
        final int possible;
        final long updatedAt;

        Status(boolean enabled, String host, int hidden, int possible,
                long updatedAt) {
            this.enabled = enabled;
            this.host = host == null ? "" : host;
            this.hidden = hidden;
            this.possible = possible;
            this.updatedAt = updatedAt;
        }
    }
}
