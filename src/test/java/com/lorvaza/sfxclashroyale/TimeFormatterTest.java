/*
 * Checks TimeFormatter.format on millisecond positions: 65999 truncates to 65 s, giving 1:05, and
 * 3725000 is 1 h 2 min 5 s.
 */
package com.lorvaza.sfxclashroyale;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
    @Test
    public void formatsPositionsAsTheScreensShowThem() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }
}
