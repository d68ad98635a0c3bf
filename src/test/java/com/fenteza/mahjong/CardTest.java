/*
 * Plays from the main menu into level 2 by key codes, takes one more card in the level menu, then
 * opens a round where the held cards are offered before play. One card swaps three tiles for new
 * ones and another flips the canvas. The pearl status is then opened from the round menu and the
 * round is left. Each assertion reads static state that the earlier keys left, so no step can be
 * moved.
 */
package com.fenteza.mahjong;

import static org.junit.Assert.*;

import org.junit.Test;

/** Cards at a round's start on level 2, then the in-round menu. */
public class CardTest extends GameHarness {
    @Test
    public void cardsAreOfferedAtTheRoundsStartAndTheRoundMenuWorks() {
        keys(FIRE, FIRE, FIRE, FIRE);
        readDialog();
        keys(FIRE);
        readDialog();
        keys(RIGHT_SOFT, DOWN, FIRE);
        readDialog();
        // 49 is the key code of digit 1, so one unit is entered on the row two below the first;
        // with level 2's free card in the first slot this gives cards {1, 0, 1, 0, 0}.
        keys(RIGHT, DOWN, FIRE, DOWN, DOWN, LEFT_SOFT, 49, FIRE, FIRE, RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(15, MenuController.state);
        assertArrayEquals(new byte[] {1, 0, 1, 0, 0}, menu().gameData.cards);
        keys(LEFT, UP, DOWN, FIRE);
        assertEquals(18, MenuController.state);
        readDialog();
        assertEquals("cards held: the choice comes first", 29, MenuController.state);
        MahjongTable game = menu().game;

        keys(DOWN, DOWN, DOWN, FIRE);
        assertEquals("no halve-loss card: a notice", 88, MenuController.state);
        keys(FIRE, DOWN, DOWN, FIRE);
        assertEquals(30, MenuController.state);
        int wall = 0;
        for (byte count : game.wallCounts) {
            wall += count;
        }
        keys(FIRE, FIRE, FIRE);
        int wallAfter = 0, hand = 0;
        for (int i = 0; i < 34; i++) {
            wallAfter += game.wallCounts[i];
            hand += game.handCounts[i];
        }
        assertEquals("three tiles swapped for new ones", wall - 3, wallAfter);
        assertEquals(14, hand);
        keys(FIRE);
        assertEquals(29, MenuController.state);
        keys(FIRE);
        assertTrue("see-through shows the opponent's hand", canvas.flipped);
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0}, menu().gameData.cards);
        keys(RIGHT_SOFT);
        assertEquals(26, MenuController.state);

        keys(LEFT_SOFT);
        assertEquals(28, MenuController.state);
        keys(FIRE);
        assertEquals("pearl status", 88, MenuController.state);
        keys(FIRE);
        assertEquals(26, MenuController.state);
        keys(LEFT_SOFT, UP, FIRE);
        assertEquals("leaving the round returns to the level menu", 15, MenuController.state);
    }
}
