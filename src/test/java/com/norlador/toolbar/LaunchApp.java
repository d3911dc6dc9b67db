package com.norlador.toolbar;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: launches MainActivity as Android's launcher would and prints what its
 * screen shows. Run by name (see README); -Dvariant=pets|classic|ai picks the build.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() {
        String variant = System.getProperty("variant", "pets");
        TestSupport.build("classic".equals(variant) ? "1.0-classic" : "ai".equals(variant) ? "1.0-ai" : "1.0");
        Activity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        for (String text : TestSupport.texts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
    }
}
