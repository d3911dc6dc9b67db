/*
 * Tests the floating toolbar service and the launcher buttons that start and stop it. overlay()
 * sets the build before creating the service. overlays() reads back the views the service added
 * through the WindowManager shadow, so tests can check and click them directly. Time-based coin
 * pay is driven by idling the main looper for set durations. Shortcut clicks are checked through
 * the next started activity or the latest toast.
 */
package com.norlador.toolbar;

import static com.norlador.toolbar.TestSupport.app;
import static com.norlador.toolbar.TestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ToolbarOverlayServiceTest {

    /**
     * Reads the views the service has added and not yet removed, as the WindowManager shadow
     * tracks them.
     */
    private static List<View> overlays(ToolbarOverlayService service) {
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * Runs only onCreate, so the overlay views exist without any start command being sent.
     */
    private static ServiceController<ToolbarOverlayService> overlay(String versionName) {
        TestSupport.build(versionName);
        return Robolectric.buildService(ToolbarOverlayService.class).create();
    }

    @Test
    public void enableButtonStartsTheOverlayOnlyWithPermissionAndDisableStopsIt() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View screen = main.get().getWindow().getDecorView();
        // Without the overlay permission, the enable button shows a toast and an explanation
        // dialog and starts no service.
        click(screen, "2. Wlacz toolbar");
        assertEquals("Najpierw wlacz zgode na wyswietlanie nad aplikacjami", ShadowToast.getTextOfLatestToast());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(app()).getNextStartedService());

        // Granting the permission lets the same button start the service; the disable button then
        // stops it.
        ShadowSettings.setCanDrawOverlays(true);
        click(screen, "2. Wlacz toolbar");
        assertEquals(ToolbarOverlayService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals("Toolbar wlaczony", ShadowToast.getTextOfLatestToast());
        click(screen, "3. Wylacz toolbar");
        assertEquals(ToolbarOverlayService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());

        ServiceController<ToolbarOverlayService> service = overlay("1.0");
        List<View> views = overlays(service.get());
        // The last view the service added is the dog; it must sit in an application-overlay
        // window.
        View dog = views.get(views.size() - 1);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) dog.getLayoutParams()).type);
        // Destroying the service must remove the dog view from the window manager.
        service.destroy();
        assertFalse(overlays(service.get()).contains(dog));
    }

    @Test
    public void dogTapAddsACoinThatTheLauncherShows() {
        // In the pets build, the first overlay view is the dog, drawn as a frame animation.
        ImageView dog = (ImageView) overlays(overlay("1.0").get()).get(0);
        assertTrue(dog.getDrawable() instanceof android.graphics.drawable.AnimationDrawable);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Tapping the dog stores a coin; the launcher shows it after a pause and resume.
        dog.performClick();
        main.pause().resume();
        assertTrue(TestSupport.texts(main.get().getWindow().getDecorView()).contains("Zebrane monety: 1"));
    }

    @Test
    public void restingDogSleeps() {
        // With the save time 20 hours back, the dog shows the sleep animation resource.
        app().getSharedPreferences("pet_status", 0).edit().putLong("saved_at", System.currentTimeMillis() - Duration.ofHours(20).toMillis()).commit();
        ImageView dog = (ImageView) overlays(overlay("1.0").get()).get(0);
        assertEquals(R.drawable.pet_anim_sleep, shadowOf(dog.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void classicBarPaysForOpenMinutesOnly() {
        View bar = overlays(overlay("1.0-classic").get()).get(0);
        // 61 seconds with the bar open pay one coin. The count shows pay for full minutes only.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(1, PetPointsStore.get(app()));
        // Collapsing with "v" stops the pay: three minutes pass with the count still at 1.
        click(bar, "v");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals(1, PetPointsStore.get(app()));
        // Reopening with "TB ^" resumes the pay: two more open minutes bring the total from 1 to
        // 3.
        click(bar, "TB ^");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(3, PetPointsStore.get(app()));
    }

    @Test
    public void classicShortcutsOpenTheAppAsNewTasks() throws Exception {
        // The served shortcuts cover three kinds: a web URL, app:menu and app:notes.
        HttpServer panel = TestSupport.panel(200, "{\"shortcuts\":[{\"icon\":\"W\",\"label\":\"Wiki\",\"action\":\"https://wiki.example/\"},"
                + "{\"icon\":\"M\",\"label\":\"Menu\",\"action\":\"app:menu\"},{\"icon\":\"N\",\"label\":\"Notatki\",\"action\":\"app:notes\"}]}");
        panel.start();
        // The refresh stores the configuration before the server stops, so the service reads the
        // kept copy when it builds its bar.
        ConfigRepository.refresh(app());
        panel.stop(0);
        View bar = overlays(overlay("1.0-classic").get()).get(0);
        click(bar, "Wiki");
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Uri.parse("https://wiki.example/"), intent.getData());
        // FLAG_ACTIVITY_NEW_TASK is needed because Android requires it when an activity is started
        // from a context that is not an activity, such as this service.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        click(bar, "Menu");
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // The app:notes shortcut starts nothing here; it only shows its label as a toast.
        click(bar, "Notatki");
        assertEquals("Notatki", ShadowToast.getTextOfLatestToast());
    }
}
