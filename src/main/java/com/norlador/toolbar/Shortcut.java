package com.norlador.toolbar;

/**
 * One toolbar entry of the panel configuration. The icon is short text drawn above the label; the
 * action is browser:home, browser:search, an http(s) URL or app:menu, and anything else only shows
 * the label.
 */
final class Shortcut {
    final String icon;
    final String label;
    final String action;

    Shortcut(String icon, String label, String action) {
        this.icon = icon;
        this.label = label;
        this.action = action;
    }
}
