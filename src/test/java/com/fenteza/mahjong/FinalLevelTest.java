/*
 * Sets stage 6 with level 6 completed instead of playing them, so level 7 can be chosen straight
 * away, and its round opens with 500 coins after the dialog. A round is then forced to a win as in
 * RoundTest. The level's dialog leads to the ending page and sets completed[7], and the finished
 * journey's round count is checked as the best, both locally and on the online list.
 */
package com.fenteza.mahjong;

import static org.junit.Assert.*;

import org.junit.Test;

/** Level 7 after level 6: its challenge starts at once, a win ends the journey with the ending text. */
public class FinalLevelTest extends GameHarness {
    @Test
    public void levelSevenFollowsLevelSixAndItsWinShowsTheEnding() {
        keys(FIRE, FIRE, FIRE);
        assertEquals(5, MenuController.state);
        menu().gameData.stage = 6;
        menu().gameData.completed[6] = true;
        keys(DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(7, menu().currentLevel);
        keys(FIRE);
        readDialog();
        assertEquals(26, MenuController.state);
        assertEquals(500, menu().gameData.coins);
        keys(LEFT_SOFT, UP, FIRE, RIGHT, FIRE, DOWN, DOWN, FIRE);
        assertEquals("the status page names the final level's place", 23, MenuController.state);
        keys(FIRE, RIGHT_SOFT, LEFT, DOWN, FIRE);
        assertEquals(18, MenuController.state);
        readDialog();
        assertEquals(26, MenuController.state);
        menu().game.startGame(311);
        // With 8 coins, the 8-point win that startGame(311) gives under FIRE alone leaves 0, which
        // RoundTest shows ends the level.
        menu().gameData.coins = 8;
        while (MenuController.state == 26) {
            keys(FIRE);
        }
        keys(FIRE);
        assertEquals(16, MenuController.state);
        readDialog();
        assertEquals(39, MenuController.state);
        assertTrue(menu().gameData.completed[7]);
        keys(FIRE);
        assertEquals("fire on the ending opens no help page", 39, MenuController.state);
        keys(DOWN, DOWN, DOWN, DOWN);
        assertEquals(MahjongCanvas.helpTexts[4].length - 5, menu().subCursor);
        keys(RIGHT_SOFT);
        assertEquals(4, MenuController.state);

        assertEquals("the first finished journey is the best", menu().gameData.roundCount, menu().gameData.bestRounds);
        while (menu().cursor != 3) {
            keys(DOWN);
        }
        keys(FIRE, DOWN, FIRE, FIRE);
        assertEquals(37, MenuController.state);
        assertEquals(menu().gameData.bestRounds, menu().rankList.rounds[0]);
        assertEquals(String.valueOf(menu().gameData.playerId), menu().rankList.names[0]);
    }
}
