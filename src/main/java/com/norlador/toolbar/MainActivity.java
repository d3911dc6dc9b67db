/*
 * Builds the start screen in code for one of three variants picked through ToolbarVariant: AI
 * detector, pets or classic. Its buttons open the in-app browser, ask for the default browser
 * role, guide the user to the overlay permission, start or stop ToolbarOverlayService, pin the pet
 * widget, refresh configuration and open the privacy policy. render runs once from onCreate and
 * keeps the status TextViews in fields. updateStatus rewrites them on every onResume, so coin
 * count, overlay permission and AI detector state changes made elsewhere show up on return. The
 * toolbar service is started only once overlay permission is granted.
 */
package com.norlador.toolbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {
    private static final String PRIVACY_URL = "https://app.example/privacy-policy.html";
    /**
     * Assigned in render. aiDetectionStatus stays null unless the AI variant is active, and
     * updateAiDetectionStatus uses that null to skip its work.
     */
    private TextView pointsStatus;
    private TextView aiDetectionStatus;

    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after returning from overlay settings, the browser or the role dialog, where
        // permission, coins or detector state may have changed while this activity was paused.
        updateStatus();
    }

    private void render() {
        // The two checks are independent. For the title, description, browser button and notice,
        // the AI check takes priority over pets.
        final boolean pets = ToolbarVariant.isPets(this);
        final boolean aiDetector = ToolbarVariant.isAiDetector(this);
        ScrollView scrollView = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(36, 42, 36, 42);
        // The whole screen is built without a layout resource. The ScrollView keeps the lower
        // buttons reachable when the column is taller than the screen.
        scrollView.addView(root);

        TextView title = new TextView(this);
        // Nested ternary: AI first, then pets, otherwise classic. The description, browser button
        // label and notice below use the same order.
        title.setText(aiDetector ? "Pets + Detektor AI" : pets ? "Pets Toolbar" : "Toolbar klasyczny");
        title.setTextSize(30);
        title.setTextColor(0xFF151922);
        title.setGravity(Gravity.START);
        root.addView(title);

        TextView description = new TextView(this);
        description.setText(aiDetector
                ? "Osobna wersja Pets Toolbar z lokalnym detektorem tre\u015bci AI we wbudowanej przegl\u0105darce. Filtr mo\u017cna w\u0142\u0105cza\u0107 lub wy\u0142\u0105cza\u0107 osobno dla ka\u017cdej domeny, a ka\u017cdy ukryty materia\u0142 mo\u017cna ods\u0142oni\u0107. Detekcja jest probabilistyczna i mo\u017ce si\u0119 myli\u0107."
                : pets
                ? "Animowany piesek jest widoczny nad innymi aplikacjami. W Pets Widget 3x2 pupil sam merda ogonem, mruga i dyszy, a przy slabszym stanie spokojnie odpoczywa. Ikony pokazuja jego szczescie, zdrowie, nawodnienie, najedzenie i stan ogolny."
                : "Klasyczny pasek skrotow jest widoczny na dole ekranu nad innymi aplikacjami. Za kazda aktywna minute dostajesz monete. Pasek mozna zwinac do subtelnej dolnej zakladki.");
        description.setTextSize(16);
        description.setTextColor(0xFF536071);
        description.setPadding(0, 18, 0, 24);
        root.addView(description);

        // The status card is created only for the AI variant. Its text, colour and rounded
        // background are filled later by updateAiDetectionStatus.
        if (aiDetector) {
            aiDetectionStatus = new TextView(this);
            aiDetectionStatus.setTextSize(15);
            aiDetectionStatus.setPadding(18, 16, 18, 16);
            LinearLayout.LayoutParams aiLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            aiLp.setMargins(0, 0, 0, 18);
            aiDetectionStatus.setLayoutParams(aiLp);
            root.addView(aiDetectionStatus);
        }

        pointsStatus = new TextView(this);
        pointsStatus.setTextSize(18);
        pointsStatus.setTextColor(0xFF16835D);
        pointsStatus.setPadding(0, 0, 0, 18);
        root.addView(pointsStatus);

        status = new TextView(this);
        status.setTextSize(15);
        status.setTextColor(0xFF151922);
        status.setPadding(0, 0, 0, 18);
        root.addView(status);
        // Must come after pointsStatus and status are assigned. onResume calls it again right
        // after onCreate, which only rewrites the same texts.
        updateStatus();

        root.addView(button(
                aiDetector ? "Otw\u00f3rz przegl\u0105dark\u0119 z detektorem AI" : pets ? "Otworz przegladarke Pets Toolbar" : "Otworz przegladarke Toolbar PPC",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(MainActivity.this, BrowserActivity.class));
                    }
                }));

        root.addView(button("Ustaw jako domyslna przegladarke", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestDefaultBrowser();
            }
        }));

        root.addView(button("1. Zezwol na wyswietlanie nad aplikacjami", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings are not opened directly. The dialog explains the permission first, and
                // only its positive button launches the overlay settings screen.
                showOverlayDisclosure();
            }
        }));

        root.addView(button("2. Wlacz toolbar", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startToolbar();
            }
        }));

        root.addView(button("3. Wylacz toolbar", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping needs no permission check. A stop request for a service that is not
                // running has no effect.
                stopService(new Intent(MainActivity.this, ToolbarOverlayService.class));
                Toast.makeText(MainActivity.this, "Toolbar wylaczony", Toast.LENGTH_SHORT).show();
            }
        }));

        // Shown whenever isPets is true, which includes AI builds whose versionName lacks
        // "classic".
        if (pets) root.addView(button("Dodaj Pets Widget 3x2 na pulpit", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPetWidget();
            }
        }));

        root.addView(button("Odswiez konfiguracje z panelu", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ConfigRepository.refresh runs on a worker thread. The service restart and Toast
                // are posted back with runOnUiThread because Toasts and service calls here belong
                // on the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ConfigRepository.refresh(MainActivity.this);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Stop then start, so the overlay service is started anew after
                                // the refresh. startToolbar still requires the overlay permission
                                // and shows the disclosure dialog instead if it is missing.
                                stopService(new Intent(MainActivity.this, ToolbarOverlayService.class));
                                startToolbar();
                                Toast.makeText(MainActivity.this, "Konfiguracja odswiezona", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }).start();
            }
        }));

        root.addView(button("Polityka prywatnosci", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_URL)));
            }
        }));

        TextView notice = new TextView(this);
        notice.setText(aiDetector
                ? "Przycisk AI przy pasku adresu steruje filtrem aktualnej domeny. Analiza odbywa si\u0119 lokalnie w przegl\u0105darce aplikacji; tre\u015b\u0107 stron nie jest przesy\u0142ana do serwera Toolbar PPC. Brak wykrycia nie potwierdza, \u017ce materia\u0142 stworzy\u0142 cz\u0142owiek."
                : pets
                ? "Kazde krotkie tapniecie w pieska daje +1 monete. Potrzeby zmieniaja sie z czasem i sa zapisywane lokalnie. Dymki sa losowe, zalezne od stanu pupila i nie zmieniaja sie po kazdym dotknieciu."
                : "Klasyczny toolbar dziala poziomo na dole ekranu. Aktywne uzywanie daje +1 monete co minute, a licznik jest zapisywany lokalnie na telefonie.");
        notice.setTextSize(14);
        notice.setTextColor(0xFF536071);
        notice.setPadding(0, 24, 0, 0);
        root.addView(notice);

        // setContentView runs once per activity instance, so the view fields assigned above stay
        // valid until the activity is recreated.
        setContentView(scrollView);
    }

    private void showOverlayDisclosure() {
        // Unlike render, this looks only at isPets, so an AI build gets the pets wording whenever
        // isPets returns true.
        String appName = ToolbarVariant.isPets(this) ? "Pets Toolbar" : "Toolbar klasyczny";
        String overlayName = ToolbarVariant.isPets(this) ? "animowanego pieska" : "dolny pasek skrotow";
        String message = appName + " potrzebuje zgody Androida na wyswietlanie nad innymi aplikacjami, aby pokazac " + overlayName + ".\n\n"
                + "Aplikacja nie uzywa Accessibility Service, nie czyta tresci ekranu, nie zapisuje historii przegladania i nie przechwytuje wpisywanych danych.\n\n"
                + "Zgode mozesz wylaczyc w ustawieniach Androida w dowolnym momencie.";
        new AlertDialog.Builder(this)
                .setTitle("Zgoda na nakladke")
                .setMessage(message)
                .setPositiveButton("Przejdz do ustawien", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package: URI opens the overlay permission page for this app rather
                        // than the list of all apps.
                        startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
                    }
                })
                .setNegativeButton("Anuluj", null)
                .show();
    }

    private void startToolbar() {
        // The overlay cannot be shown without this permission. The user gets a long Toast and is
        // sent back through the disclosure dialog instead of starting the service.
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "Najpierw wlacz zgode na wyswietlanie nad aplikacjami", Toast.LENGTH_LONG).show();
            showOverlayDisclosure();
            return;
        }

        startService(new Intent(this, ToolbarOverlayService.class));
        // Updates the status line at once instead of waiting for the next onResume.
        updateStatus();
        Toast.makeText(this, "Toolbar wlaczony", Toast.LENGTH_SHORT).show();
    }

    private void requestDefaultBrowser() {
        // RoleManager exists only from Android 10 (API 29). Older versions fall straight through
        // to the default apps settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = (RoleManager) getSystemService(ROLE_SERVICE);
            // If the role manager is null or the browser role is unavailable, control also falls
            // through to the settings screen. Otherwise the method returns after either telling
            // the user the role is already held or launching the system role request.
            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_BROWSER)) {
                if (roleManager.isRoleHeld(RoleManager.ROLE_BROWSER)) {
                    Toast.makeText(this, "Toolbar PPC jest juz domyslna przegladarka", Toast.LENGTH_SHORT).show();
                } else {
                    startActivityForResult(roleManager.createRequestRoleIntent(RoleManager.ROLE_BROWSER), 301);
                }
                return;
            }
        }
        // Fallback when the browser role cannot be requested directly.
        startActivity(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS));
    }

    private void requestPetWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        ComponentName provider = new ComponentName(this, PetWidgetProvider.class);
        // requestPinAppWidget returning true only means the launcher will ask the user, hence the
        // Toast asking for confirmation. An unsupported launcher or a false result both end in the
        // manual instructions below.
        if (manager.isRequestPinAppWidgetSupported()) {
            if (manager.requestPinAppWidget(provider, null, null)) {
                Toast.makeText(this, "Potwierdz dodanie widgetu 3x2 na pulpicie", Toast.LENGTH_LONG).show();
                return;
            }
        }
        Toast.makeText(this, "Przytrzymaj puste miejsce na pulpicie, wybierz Widgety, potem Pets Widget 3x2", Toast.LENGTH_LONG).show();
    }

    private void updateStatus() {
        updateAiDetectionStatus();
        // The coin count is read from PetPointsStore on every call, so taps or minutes earned
        // elsewhere appear on return.
        if (pointsStatus != null) pointsStatus.setText("Zebrane monety: " + PetPointsStore.get(this));
        // status is null only before render has created it.
        if (status == null) return;
        if (Settings.canDrawOverlays(this)) {
            status.setText("Status: zgoda na nakladke jest wlaczona. Kliknij Wlacz toolbar, aby pokazac pasek.");
        } else {
            status.setText("Status: zgoda na nakladke jest wylaczona. Najpierw wybierz krok 1.");
        }
    }

    private void updateAiDetectionStatus() {
        // Null for non-AI variants, so nothing happens there.
        if (aiDetectionStatus == null) return;
        AiDetectionStatusStore.Status value = AiDetectionStatusStore.load(this);
        // A new drawable is built on each call, so the corner radius and the state colour are set
        // together before setBackground.
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(12.0F);
        // Branch order sets priority: no domain yet, then filter off, then hidden items, then
        // possible items only, then nothing found. For example, enabled with hidden 3 and possible
        // 1 shows the red blocking card with the possible count appended, while hidden 0 and
        // possible 2 shows the amber review card.
        if (value.host.isEmpty()) {
            aiDetectionStatus.setText("Detektor AI czeka na uruchomienie\nOtw\u00f3rz przegl\u0105dark\u0119 i w\u0142\u0105cz filtr AI dla wybranej domeny.");
            aiDetectionStatus.setTextColor(0xFF536071);
            background.setColor(0xFFF0F2F5);
        } else if (!value.enabled) {
            aiDetectionStatus.setText("Detektor AI jest wy\u0142\u0105czony\nDomena: " + value.host + "\nW\u0142\u0105cz filtr przyciskiem AI obok paska adresu.");
            aiDetectionStatus.setTextColor(0xFF536071);
            background.setColor(0xFFF0F2F5);
        } else if (value.hidden > 0) {
            // The possible count is appended only when it is positive, so hidden 4 with possible 0
            // shows just the blocked count.
            String possible = value.possible > 0 ? " \u2022 Mo\u017cliwe tre\u015bci AI: " + value.possible : "";
            aiDetectionStatus.setText("Wykryto prawdopodobn\u0105 tre\u015b\u0107 AI\nDomena: " + value.host + "\nMateria\u0142y obj\u0119te blokad\u0105: " + value.hidden + possible);
            aiDetectionStatus.setTextColor(0xFF8A1C1C);
            background.setColor(0xFFFFE7E5);
        } else if (value.possible > 0) {
            aiDetectionStatus.setText("Mo\u017cliwa tre\u015b\u0107 AI wymaga sprawdzenia\nDomena: " + value.host + "\nOznaczone materia\u0142y: " + value.possible);
            aiDetectionStatus.setTextColor(0xFF5C4400);
            background.setColor(0xFFFFF3CD);
        } else {
            aiDetectionStatus.setText("Detektor AI jest aktywny\nDomena: " + value.host + "\nNie wykryto materia\u0142\u00f3w spe\u0142niaj\u0105cych pr\u00f3g oznaczenia.");
            aiDetectionStatus.setTextColor(0xFF0D5A54);
            background.setColor(0xFFE5F4F2);
        }
        aiDetectionStatus.setBackground(background);
    }
    /**
     * Builds every button on this screen: full width, wrapped height, with text kept in the case
     * it was given, stacked by the vertical root.
     */
    private Button button(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }
}
