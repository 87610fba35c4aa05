/*
 * Takes logEvent calls and discards them.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Stand-in for the app's analytics service, which can't be had here: it takes the events and sends
 * nothing.
 */
public final class Analytics {
    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
    }
}
