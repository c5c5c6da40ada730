/*
 * Names seven page colour themes, each with a fixed integer code.
 */
package com.sylanix.apps.bengal.history.india

enum class PageLayout(val value: Int) {
    Day(0),
    Night(1),
    Sepia(2),
    DarkGrey(3),
    LiteGrey(4),
    Green(5),
    ClassicPaper(6);

    companion object {
        /**
         * Scans the constants in order; an unknown code such as 7 returns null instead of
         * throwing.
         */
        fun of(value: Int): PageLayout? {
            for (e in PageLayout.values()) {
                if (e.value == value) return e
            }
            return null
        }
    }
}
