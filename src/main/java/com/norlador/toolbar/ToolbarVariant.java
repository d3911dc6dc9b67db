/*
 * Derives the build variant from package metadata, queried again on each call. isPets reads
 * versionName, and isAiDetector reads the package name and then versionName. The flags are
 * independent, so an AI build also counts as pets unless its versionName says classic.
 */
package com.norlador.toolbar;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

final class ToolbarVariant {
    private ToolbarVariant() {}

    static boolean isPets(Context context) {
        // Pets is the default; a versionName containing "classic" selects the classic toolbar.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null || !info.versionName.toLowerCase().contains("classic");
        } catch (PackageManager.NameNotFoundException ignored) {
            return true;
        }
    }

    static boolean isAiDetector(Context context) {
        final String packageName = context.getPackageName();
        // A package name ending in ".ai" decides alone. Otherwise versionName must contain "-ai",
        // compared in lower case.
        if (packageName != null && packageName.toLowerCase().endsWith(".ai")) return true;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null && info.versionName.toLowerCase().contains("-ai");
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }
}
