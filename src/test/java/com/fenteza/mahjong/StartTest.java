/*
 * Checks the first screen after startup: state 3 with the base images loaded, then key 49 (digit
 * 1) opens the main menu with its background shown and continue greyed.
 */
package com.fenteza.mahjong;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameHarness {
    @Test
    public void logosThenSplashThenMainMenuOnAnyKey() {
        assertEquals(3, MenuController.state);
        assertNotNull("base images load inside the MIDlet's constructor", canvas.moreArrow);
        assertNotNull(canvas.woodenPanel);
        paint();
        keys(49);
        assertEquals(4, MenuController.state);
        assertNotNull(canvas.bgImage);
        assertTrue("nothing saved: continue is greyed", menu().noSavedGame);
    }
}
