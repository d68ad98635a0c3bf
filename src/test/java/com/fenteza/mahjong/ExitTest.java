/*
 * Starts a journey, goes back to the main menu and picks the entry UP reaches (cursor 5).
 * RIGHT_SOFT declines the first confirmation and leaves MicroEmulator's current MIDlet in place;
 * two FIRE presses then end it.
 */
package com.fenteza.mahjong;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameHarness {
    @Test
    public void exitAsksOnceAJourneyStartedThenEndsTheMidlet() {
        keys(FIRE, FIRE, FIRE, RIGHT_SOFT);
        assertEquals(4, MenuController.state);
        keys(UP);
        assertEquals(5, menu().cursor);
        keys(FIRE);
        assertEquals(14, MenuController.state);
        assertEquals(11, MenuController.confirmState);
        keys(RIGHT_SOFT);
        assertEquals(4, MenuController.state);
        assertSame(MahjongTable.midlet, MIDletBridge.getCurrentMIDlet());
        keys(FIRE, FIRE);
        assertNotSame(MahjongTable.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
