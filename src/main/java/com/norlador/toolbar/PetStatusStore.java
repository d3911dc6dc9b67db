package com.norlador.toolbar;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persists the pet's needs with the time they were saved. Each need falls with every full hour
 * since then, so the state read back already holds the time that passed.
 */
final class PetStatusStore {

    static final int HAPPINESS = 0;
    static final int HEALTH = 1;
    static final int HYDRATION = 2;
    static final int FULLNESS = 3;

    private static final String PREFS = "pet_status";
    private static final String[] KEYS = {"happiness", "health", "hydration", "fullness"};
    private static final String KEY_SAVED_AT = "saved_at";
    private static final long HOUR_MILLIS = 60L * 60L * 1000L;
    private static final int DECAY_PER_HOUR = 4;
    private static final int CARE_STEP = 25;
    /** The pet rests while its overall state is below this. */
    private static final int REST_BELOW = 40;

    private PetStatusStore() {
    }

    /** A new pet starts at 100 in every need and is saved at once, so its hours start now. */
    static Status load(Context context) {
        SharedPreferences preferences = preferences(context);
        long now = System.currentTimeMillis();
        if (!preferences.contains(KEY_SAVED_AT)) {
            Status fresh = new Status(new int[] {100, 100, 100, 100});
            save(context, fresh, now);
            return fresh;
        }
        long hours = Math.max(0L, (now - preferences.getLong(KEY_SAVED_AT, now)) / HOUR_MILLIS);
        int fall = (int) Math.min(100L, hours * DECAY_PER_HOUR);
        int[] needs = new int[KEYS.length];
        for (int need = 0; need < KEYS.length; need++) {
            needs[need] = Math.max(0, preferences.getInt(KEYS[need], 100) - fall);
        }
        return new Status(needs);
    }

    /** Raises one need by a fixed step, at most 100, and saves all four with the current time. */
    static void care(Context context, int need) {
        Status status = load(context);
        status.needs[need] = Math.min(100, status.needs[need] + CARE_STEP);
        save(context, status, System.currentTimeMillis());
    }

    private static void save(Context context, Status status, long savedAt) {
        SharedPreferences.Editor editor = preferences(context).edit().putLong(KEY_SAVED_AT, savedAt);
        for (int need = 0; need < KEYS.length; need++) {
            editor.putInt(KEYS[need], status.needs[need]);
        }
        editor.apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static final class Status {
        /** Indexed by HAPPINESS, HEALTH, HYDRATION and FULLNESS, each 0 to 100. */
        final int[] needs;

        Status(int[] needs) {
            this.needs = needs;
        }

        int overall() {
            return (needs[HAPPINESS] + needs[HEALTH] + needs[HYDRATION] + needs[FULLNESS]) / 4;
        }

        boolean resting() {
            return overall() < REST_BELOW;
        }
    }
}
