/*
 * Opens each of the four help pages from the help menu (state 10) and scrolls it to the end;
 * RIGHT_SOFT must return with that page's row still selected.
 */
package com.fenteza.mahjong;

import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest extends GameHarness {
    @Test
    public void helpPagesScrollAndReturn() {
        keys(FIRE, DOWN, DOWN, DOWN);
        assertEquals("continue is skipped while nothing is saved", 4, menu().cursor);
        keys(FIRE);
        assertEquals(10, MenuController.state);
        for (int page = 0; page < 4; page++) {
            keys(FIRE);
            assertEquals(40 + page, MenuController.state);
            // Forty DOWN presses are more than any page needs: subCursor stops five lines before
            // the end, or at 0 on a page shorter than five lines.
            for (int i = 0; i < 40; i++) {
                keys(DOWN);
            }
            assertEquals(Math.max(0, MahjongCanvas.helpTexts[page].length - 5), menu().subCursor);
            keys(RIGHT_SOFT);
            assertEquals(10, MenuController.state);
            assertEquals(page, menu().cursor);
            keys(DOWN);
        }
        keys(RIGHT_SOFT);
        assertEquals(4, MenuController.state);
        assertEquals(4, menu().cursor);
    }
}
