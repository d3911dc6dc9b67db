/*
 * Drives MainActivity under Robolectric, with one test for each behaviour of its launcher screen.
 * Each test first fixes the build through TestSupport.build, which sets the package's versionName,
 * and then creates the activity. It reads and clicks views by their visible text through
 * TestSupport. Stored state, such as the coin count and the AI detection status, is written
 * through the app's stores before or between launches. Started activities and toasts are checked
 * through Robolectric shadows.
 */
package com.norlador.toolbar;

import static com.norlador.toolbar.TestSupport.app;
import static com.norlador.toolbar.TestSupport.click;
import static com.norlador.toolbar.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Uses the decor view as the root, so text searches cover everything in the activity's window.
     */
    private static View screen(ActivityController<MainActivity> controller) {
        return controller.get().getWindow().getDecorView();
    }

    /**
     * The versionName must be set before setup, because setup creates the activity and it should
     * see this build; returns that activity's root view.
     */
    private static View launch(String versionName) {
        TestSupport.build(versionName);
        return screen(Robolectric.buildActivity(MainActivity.class).setup());
    }

    @Test
    public void launcherScreenFitsEachBuild() {
        // The coins are stored before launch, so the pets screen should show 3 when it is first
        // drawn.
        PetPointsStore.add(app(), 3);
        List<String> pets = texts(launch("1.0"));
        assertTrue(pets.contains("Pets Toolbar"));
        assertTrue(pets.contains("Zebrane monety: 3"));
        assertTrue(pets.contains("Status: zgoda na nakladke jest wylaczona. Najpierw wybierz krok 1."));
        assertTrue(pets.contains("Dodaj Pets Widget 3x2 na pulpit"));

        // The classic build gets its own title and browser button, and its screen must not show
        // the widget button.
        List<String> classic = texts(launch("1.0-classic"));
        assertTrue(classic.contains("Toolbar klasyczny"));
        assertTrue(classic.contains("Otworz przegladarke Toolbar PPC"));
        assertFalse(classic.contains("Dodaj Pets Widget 3x2 na pulpit"));

        List<String> ai = texts(launch("1.0-ai"));
        assertTrue(ai.contains("Pets + Detektor AI"));
        assertTrue(ai.contains("Dodaj Pets Widget 3x2 na pulpit"));
        // Index 2 is the third visible TextView in depth-first order; in the AI build that is the
        // detector card, which starts in its waiting state.
        assertTrue(ai.get(2).startsWith("Detektor AI czeka na uruchomienie"));
    }

    @Test
    public void aiCardShowsEachState() {
        TestSupport.build("1.0-ai");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Uri page = Uri.parse("https://news.example/a");
        // Each row holds: detector enabled, count of blocked items, count of possible-AI items,
        // text the card must contain, and expected text colour. The third row checks only the line
        // that appears when both counts are nonzero.
        Object[][] states = {
                {false, 0, 0, "Detektor AI jest wy\u0142\u0105czony\nDomena: news.example", 0xFF536071},
                {true, 2, 0, "Wykryto prawdopodobn\u0105 tre\u015b\u0107 AI\nDomena: news.example\nMateria\u0142y obj\u0119te blokad\u0105: 2", 0xFF8A1C1C},
                {true, 2, 1, "Materia\u0142y obj\u0119te blokad\u0105: 2 \u2022 Mo\u017cliwe tre\u015bci AI: 1", 0xFF8A1C1C},
                {true, 0, 4, "Mo\u017cliwa tre\u015b\u0107 AI wymaga sprawdzenia\nDomena: news.example\nOznaczone materia\u0142y: 4", 0xFF5C4400},
                {true, 0, 0, "Detektor AI jest aktywny\nDomena: news.example", 0xFF0D5A54},
        };
        for (Object[] state : states) {
            AiDetectionStatusStore.save(app(), (Boolean) state[0], page, (Integer) state[1], (Integer) state[2]);
            // Pausing and resuming the activity comes before the check, so the card is looked at
            // again after each save.
            controller.pause().resume();
            // The card is found again by the text now at index 2; withText then returns that
            // TextView so its colour can be compared.
            TextView card = TestSupport.withText(screen(controller), texts(screen(controller)).get(2));
            assertTrue(card.getText().toString(), card.getText().toString().contains((String) state[3]));
            assertEquals(state[4], card.getCurrentTextColor());
        }
    }

    @Test
    public void defaultBrowserButtonAsksForRoleOrOpensSettings() {
        View screen = launch("1.0");
        // The RoleManager shadow lets the test choose whether the browser role is available and
        // whether it is already held.
        ShadowRoleManager roles = shadowOf(app().getSystemService(RoleManager.class));
        // While the role is unavailable, the button falls back to opening the default apps
        // settings screen.
        click(screen, "Ustaw jako domyslna przegladarke");
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS,
                shadowOf(app()).getNextStartedActivity().getAction());

        // Once the role is available but not held, the click starts a role request whose extra
        // names the browser role.
        roles.addAvailableRole(RoleManager.ROLE_BROWSER);
        click(screen, "Ustaw jako domyslna przegladarke");
        Intent request = shadowOf(app()).getNextStartedActivity();
        assertEquals(RoleManager.ROLE_BROWSER, request.getStringExtra(Intent.EXTRA_ROLE_NAME));

        // Once the role is held, the click only shows a toast; the null check proves no activity
        // was started.
        roles.addHeldRole(RoleManager.ROLE_BROWSER);
        click(screen, "Ustaw jako domyslna przegladarke");
        assertEquals("Toolbar PPC jest juz domyslna przegladarka", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void overlayPermissionButtonExplainsThenOpensSettings() {
        // The button first shows an explanation dialog, and the settings screen opens only from
        // the dialog's positive button.
        click(launch("1.0"), "1. Zezwol na wyswietlanie nad aplikacjami");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("aby pokazac animowanego pieska"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the button click posted to the main looper, before the started
        // activity is read.
        TestSupport.idle();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        // The settings intent names this app through a package URI, so the settings screen opens
        // on its entry.
        assertEquals(Uri.parse("package:com.norlador.toolbar"), intent.getData());
    }

    @Test
    public void privacyButtonOpensThePolicyPage() {
        // The privacy button starts an ACTION_VIEW intent on the policy page, with no dialog in
        // between.
        click(launch("1.0"), "Polityka prywatnosci");
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://app.example/privacy-policy.html"), intent.getData());
    }
}
