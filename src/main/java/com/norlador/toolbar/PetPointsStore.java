package com.norlador.toolbar;

import android.content.Context;
import android.content.SharedPreferences;

/** Persists the coins collected from the overlay and the widget. */
final class PetPointsStore {

    private static final String PREFS = "pet_points";
    private static final String KEY_COINS = "coins";

    private PetPointsStore() {
    }

    static int get(Context context) {
        return preferences(context).getInt(KEY_COINS, 0);
    }

    static void add(Context context, int coins) {
        preferences(context).edit().putInt(KEY_COINS, get(context) + coins).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
