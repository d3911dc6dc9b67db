package com.norlador.toolbar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Random;

/**
 * The Pets Widget 3x2. Its buttons send broadcasts back to this provider, which saves the change
 * and redraws every placed widget. The speech line is picked anew only on periodic updates.
 */
public class PetWidgetProvider extends AppWidgetProvider {
    private static final String ACTION_CARE = "com.norlador.toolbar.widget.CARE";
    private static final String ACTION_PET = "com.norlador.toolbar.widget.PET";
    private static final String EXTRA_NEED = "need";
    private static final String PREFS = "pet_widget";
    private static final String KEY_SPEECH = "speech";
    /** A need below this is what the pet talks about. */
    private static final int LOW_NEED = 30;

    /** Indexed as PetStatusStore's needs. */
    private static final int[] VALUE_IDS = {
            R.id.widget_happiness_value, R.id.widget_health_value,
            R.id.widget_hydration_value, R.id.widget_fullness_value
    };
    private static final int[] ACTION_IDS = {
            R.id.widget_happiness_action, R.id.widget_health_action,
            R.id.widget_hydration_action, R.id.widget_fullness_action
    };
    private static final String[][] NEED_LINES = {
            {"Nudze sie... pobawimy sie?", "Rzucisz mi pilke?"},
            {"Cos mnie boli, zajmiesz sie mna?", "Nie czuje sie najlepiej."},
            {"Pic mi sie chce!", "Miska z woda jest pusta..."},
            {"Burczy mi w brzuchu!", "Moze juz czas na obiad?"}
    };
    private static final String[] RESTING_LINES = {"Zzz... odpoczywam.", "Drzemka w budzie dobrze mi zrobi."};
    private static final String[] CONTENT_LINES = {"Hau! Jest super!", "Merdam ogonem, bo cie lubie!", "Dzieki za opieke!"};

    private static final Random RANDOM = new Random();

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        draw(context, manager, appWidgetIds, true);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_CARE.equals(intent.getAction())) {
            PetStatusStore.care(context, intent.getIntExtra(EXTRA_NEED, PetStatusStore.HAPPINESS));
        } else if (ACTION_PET.equals(intent.getAction())) {
            PetPointsStore.add(context, 1);
        } else {
            super.onReceive(context, intent);
            return;
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        draw(context, manager, manager.getAppWidgetIds(new ComponentName(context, PetWidgetProvider.class)), false);
    }

    private static void draw(Context context, AppWidgetManager manager, int[] appWidgetIds, boolean newSpeech) {
        PetStatusStore.Status status = PetStatusStore.load(context);
        String speech = speech(context, status, newSpeech);
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.pets_widget_2x2);
            for (int need = 0; need < VALUE_IDS.length; need++) {
                views.setTextViewText(VALUE_IDS[need], status.needs[need] + "%");
                views.setOnClickPendingIntent(ACTION_IDS[need], broadcast(context, ACTION_CARE, need));
            }
            views.setTextViewText(R.id.widget_overall_value, status.overall() + "%");
            views.setTextViewText(R.id.widget_overall_status,
                    status.resting() ? "Odpoczywa" : status.overall() >= 70 ? "Swietnie" : "Dobrze");
            views.setTextViewText(R.id.widget_coin_count, String.valueOf(PetPointsStore.get(context)));
            views.setViewVisibility(R.id.widget_pet_awake_flipper, status.resting() ? View.GONE : View.VISIBLE);
            views.setViewVisibility(R.id.widget_pet_sleep_flipper, status.resting() ? View.VISIBLE : View.GONE);
            views.setTextViewText(R.id.widget_speech, speech);
            views.setOnClickPendingIntent(R.id.widget_pet_button, broadcast(context, ACTION_PET, -1));
            manager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Keeps the last line unless a new one is asked for. A new line speaks of the lowest need when
     * one is low, else of resting, else of a content pet.
     */
    private static String speech(Context context, PetStatusStore.Status status, boolean newSpeech) {
        String kept = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SPEECH, null);
        if (!newSpeech && kept != null) {
            return kept;
        }
        int lowest = 0;
        for (int need = 1; need < status.needs.length; need++) {
            if (status.needs[need] < status.needs[lowest]) {
                lowest = need;
            }
        }
        String[] lines = status.needs[lowest] < LOW_NEED ? NEED_LINES[lowest]
                : status.resting() ? RESTING_LINES : CONTENT_LINES;
        String line = lines[RANDOM.nextInt(lines.length)];
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_SPEECH, line).apply();
        return line;
    }

    /** The request code keeps the four care intents, which differ only in their extra, apart. */
    private static PendingIntent broadcast(Context context, String action, int need) {
        Intent intent = new Intent(context, PetWidgetProvider.class).setAction(action).putExtra(EXTRA_NEED, need);
        return PendingIntent.getBroadcast(context, need + 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
