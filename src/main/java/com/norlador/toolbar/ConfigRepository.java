package com.norlador.toolbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the toolbar configuration last fetched from the panel, as the panel's JSON text, in the
 * app's preferences. The panel_url preference points the fetch at another panel than the app's own
 * site, for example at the stand-in in stubs/.
 */
final class ConfigRepository {

    private static final String PREFS = "toolbar_config";
    private static final String KEY_JSON = "json";
    private static final String KEY_PANEL_URL = "panel_url";
    private static final String PANEL_URL = "https://app.example/toolbar-config.json";
    private static final int TIMEOUT_MILLIS = 5000;

    private static final ToolbarConfig DEFAULT = new ToolbarConfig(Color.WHITE, 0xFF151922, 0xFF176F69, 92,
            Arrays.asList(
                    new Shortcut("\u2302", "Start", "browser:home"),
                    new Shortcut("\u2315", "Szukaj", "browser:search"),
                    new Shortcut("\u2630", "Menu", "app:menu")));

    private ConfigRepository() {
    }

    /** The kept configuration; the built-in default when none is kept or it does not parse. */
    static ToolbarConfig load(Context context) {
        String json = preferences(context).getString(KEY_JSON, null);
        if (json != null) {
            try {
                return parse(json);
            } catch (Exception ignored) {
                // Falls through to the default.
            }
        }
        return DEFAULT;
    }

    /**
     * Blocks on the network, so callers run it off the main thread. Only a configuration that
     * parses is kept; any failure returns the one that was there.
     */
    static ToolbarConfig refresh(Context context) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(
                    preferences(context).getString(KEY_PANEL_URL, PANEL_URL)).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return load(context);
            }
            String json = read(connection.getInputStream());
            ToolbarConfig config = parse(json);
            preferences(context).edit().putString(KEY_JSON, json).apply();
            return config;
        } catch (Exception ignored) {
            return load(context);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** A missing field takes the default's value; a malformed one throws. */
    private static ToolbarConfig parse(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        List<Shortcut> shortcuts = DEFAULT.shortcuts;
        JSONArray items = object.optJSONArray("shortcuts");
        if (items != null) {
            shortcuts = new ArrayList<Shortcut>();
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.getJSONObject(index);
                shortcuts.add(new Shortcut(item.optString("icon", ""), item.optString("label", ""),
                        item.optString("action", "")));
            }
        }
        return new ToolbarConfig(
                color(object, "background", DEFAULT.background),
                color(object, "foreground", DEFAULT.foreground),
                color(object, "active", DEFAULT.active),
                object.optInt("opacity", DEFAULT.opacity),
                shortcuts);
    }

    private static int color(JSONObject object, String key, int fallback) throws JSONException {
        return object.has(key) ? Color.parseColor(object.getString(key)) : fallback;
    }

    private static String read(InputStream input) throws Exception {
        try (InputStream in = input) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
