/*
 * JUnit runs these methods in name order on one MIDlet, each starting from the screen the previous
 * method left. A level-1 challenge round is restarted with startGame(311) and 8 coins, so that
 * pressing FIRE alone reaches a known win. That win's score then feeds the level's end, the local
 * record board and, after registering with the server, the online rank list.
 */
package com.fenteza.mahjong;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A challenge on level 1: a round played by fire alone to a win, its score, and the local record board. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundTest extends GameHarness {
    static MahjongTable game() {
        return menu().game;
    }

    @Test
    public void a_aRoundPlayedToAWinIsScoredAndMovesPearls() {
        keys(FIRE, FIRE, FIRE, FIRE);
        readDialog();
        keys(FIRE);
        readDialog();
        keys(DOWN, FIRE);
        assertEquals(18, MenuController.state);
        assertEquals(50, menu().gameData.coins);
        readDialog();
        assertEquals(26, MenuController.state);
        game().startGame(311);
        menu().gameData.coins = 8;
        while (MenuController.state == 26) {
            keys(FIRE);
        }
        assertEquals(27, MenuController.state);
        assertEquals(0, game().resultCode);
        assertEquals(8, game().analyzer.totalScore);
        assertEquals(3, game().analyzer.fanResultCount);
        // The hand's total of 8 raises the score from 20 to 28 and lowers the coins from 8 to 0;
        // its 3 fans and 14 tiles fill the first record row.
        assertEquals(28, menu().gameData.score);
        assertEquals(0, menu().gameData.coins);
        assertEquals("the win enters the record table", 8, menu().gameData.scores[0]);
        assertEquals(3, menu().gameData.fanCounts[0]);
        assertEquals(14, menu().gameData.tileCounts[0]);
    }

    @Test
    public void b_theOpponentOutOfPearlsWinsTheLevel() {
        keys(FIRE);
        assertEquals(16, MenuController.state);
        readDialog();
        assertEquals(5, MenuController.state);
        assertTrue(menu().gameData.completed[1]);
        assertEquals("a win on level 1 leads on to level 3", 3, menu().gameData.stage);
    }

    @Test
    public void c_localHeroesListTheWinAndShowItsHand() {
        // RIGHT_SOFT leaves the level list for the main menu, where two DOWN presses open state
        // 33. FIRE then lists the local records (34), and a second FIRE shows the hand of entry 0
        // (45).
        keys(RIGHT_SOFT, DOWN, DOWN, FIRE);
        assertEquals(33, MenuController.state);
        keys(FIRE);
        assertEquals(34, MenuController.state);
        keys(FIRE);
        assertEquals(45, MenuController.state);
        assertEquals(0, menu().cursor);
        keys(RIGHT_SOFT, DOWN, FIRE);
        assertEquals(45, MenuController.state);
        assertEquals(1, menu().cursor);
        keys(RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(33, MenuController.state);
    }

    @Test
    public void d_onlineHeroesRegisterUploadAndListThePlayersGame() {
        // Opening the online page (35) yields a nonzero playerId from the server's register reply.
        // The next page (36) shows the uploaded 8-point game under that id, because the server
        // names each upload by its player id.
        keys(DOWN, FIRE);
        assertEquals(35, MenuController.state);
        assertTrue(menu().gameData.playerId != 0);
        keys(DOWN, FIRE);
        assertEquals(36, MenuController.state);
        assertEquals(8, menu().rankList.scores[0]);
        assertEquals(String.valueOf(menu().gameData.playerId), menu().rankList.scoreNames[0]);
        keys(FIRE);
        assertEquals(38, MenuController.state);
        assertEquals(3, menu().rankList.fanCounts[0]);
        assertEquals(14, menu().rankList.tileCounts[0]);
        keys(RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(35, MenuController.state);
    }
}
