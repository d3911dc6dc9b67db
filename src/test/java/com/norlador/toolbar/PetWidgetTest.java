/*
 * Exercises the pet home-screen widget through Robolectric's AppWidgetManager shadow, along with
 * the launcher button that adds the widget. Pet state is aged by moving back the saved_at time in
 * the pet_status preferences, so the stats drawn reflect that many hours. Taps run a widget view's
 * click handler, idle the main looper, and then read the view the shadow shows for the same widget
 * id.
 */
package com.norlador.toolbar;

import static com.norlador.toolbar.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PetWidgetTest {
    /**
     * The shadow creates widgets from a provider and layout, and returns the view rendered for
     * each widget id.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));

    /**
     * commit writes at once, so the widget's next update reads the back-dated save time.
     */
    private static void savedHoursAgo(int hours) {
        app().getSharedPreferences("pet_status", 0).edit()
                .putLong("saved_at", System.currentTimeMillis() - Duration.ofHours(hours).toMillis()).commit();
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /**
     * Fetches the view again after idling, because the update that the click triggers redraws the
     * widget; the view passed in may be stale.
     */
    private View tap(int widgetId, int viewId) {
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        TestSupport.idle();
        return widgets.getViewFor(widgetId);
    }

    @Test
    public void widgetButtonPinsTheWidgetOrTellsHowToAddIt() {
        View screen = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        // When pinning is supported, the app asks the launcher and shows a confirmation toast;
        // otherwise it explains by toast how to add the widget by hand.
        widgets.setRequestPinAppWidgetSupported(true);
        TestSupport.click(screen, "Dodaj Pets Widget 3x2 na pulpit");
        assertEquals("Potwierdz dodanie widgetu 3x2 na pulpicie", ShadowToast.getTextOfLatestToast());
        widgets.setRequestPinAppWidgetSupported(false);
        TestSupport.click(screen, "Dodaj Pets Widget 3x2 na pulpit");
        assertEquals("Przytrzymaj puste miejsce na pulpicie, wybierz Widgety, potem Pets Widget 3x2", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void placedWidgetShowsThePetAndItsButtonsCareForIt() {
        // The coins are stored before the widget is created. With no saved_at written, the pet
        // starts at full stats and is awake.
        PetPointsStore.add(app(), 5);
        int id = widgets.createWidget(PetWidgetProvider.class, R.layout.pets_widget_2x2);
        View widget = widgets.getViewFor(id);
        assertEquals("100%", text(widget, R.id.widget_happiness_value));
        assertEquals("100%", text(widget, R.id.widget_overall_value));
        assertEquals("Swietnie", text(widget, R.id.widget_overall_status));
        assertEquals("5", text(widget, R.id.widget_coin_count));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_pet_awake_flipper).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.widget_pet_sleep_flipper).getVisibility());
        // The speech text is kept so the test can show later that petting does not change it.
        String speech = text(widget, R.id.widget_speech);

        // The state is aged by 10 hours before the drink tap. The redraw then shows hydration at
        // 85% and fullness at 60%, and the overall status drops from Swietnie to Dobrze.
        savedHoursAgo(10);
        widget = tap(id, R.id.widget_hydration_action);
        assertEquals("85%", text(widget, R.id.widget_hydration_value));
        assertEquals("60%", text(widget, R.id.widget_fullness_value));
        assertEquals("Dobrze", text(widget, R.id.widget_overall_status));

        // Petting adds one coin, taking the count from 5 to 6, and keeps the same speech.
        widget = tap(id, R.id.widget_pet_button);
        assertEquals("6", text(widget, R.id.widget_coin_count));
        assertEquals(speech, text(widget, R.id.widget_speech));
    }

    @Test
    public void neglectedPetWeakensToZeroAndRests() {
        // After 30 hours of neglect, health reaches 0%. The pet is then resting and shows the
        // sleep flipper instead of the awake one.
        savedHoursAgo(30);
        View widget = widgets.getViewFor(widgets.createWidget(PetWidgetProvider.class, R.layout.pets_widget_2x2));
        assertEquals("0%", text(widget, R.id.widget_health_value));
        assertEquals("Odpoczywa", text(widget, R.id.widget_overall_status));
        assertEquals(View.GONE, widget.findViewById(R.id.widget_pet_awake_flipper).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_pet_sleep_flipper).getVisibility());
    }
}
