/*
 * Holds app-wide static values: a display width that stays null until setDisplayWidth runs, and
 * the PriceInfo categories.
 */
package com.velbevia.gudianshucheng.store.util;

public class GlobalValue {
    private static Integer displayWidth;

    public static enum PriceInfo {
        FREE,
        NORMAL,
        LIMITED_FREE,
        CUT,
        DOWNLOADABLE,
        UNKNOWN
    }

    public static Integer getDisplayWidth() {
        return displayWidth;
    }

    public static void setDisplayWidth(Integer displayWidth) {
        GlobalValue.displayWidth = displayWidth;
    }
}
