package com.norlador.toolbar;

import java.util.List;

/** Toolbar look and shortcuts as the panel serves them. Colours are ARGB, opacity is a percent. */
final class ToolbarConfig {
    final int background;
    final int foreground;
    final int active;
    final int opacity;
    final List<Shortcut> shortcuts;

    ToolbarConfig(int background, int foreground, int active, int opacity, List<Shortcut> shortcuts) {
        this.background = background;
        this.foreground = foreground;
        this.active = active;
        this.opacity = opacity;
        this.shortcuts = shortcuts;
    }
}
