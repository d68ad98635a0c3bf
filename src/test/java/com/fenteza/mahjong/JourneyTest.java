/*
 * JUnit runs these methods in name order, and each one starts on the screen the previous one left,
 * so together they make one journey and none can run alone. The journey goes from a new start
 * through level 1's dialogs, saving and loading in the system menu and continuing from the saved
 * game, on to level 2's card trade.
 */
package com.fenteza.mahjong;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One journey, from the main menu through the first levels, the system menu and the card trade. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JourneyTest extends GameHarness {
    @Test
    public void a_newJourneyShowsTheIntroThenTheLevelList() {
        keys(FIRE, FIRE);
        assertEquals(13, MenuController.state);
        keys(FIRE);
        assertEquals(5, MenuController.state);
        assertEquals("回到游戏", MahjongCanvas.menuItems[0]);
    }

    @Test
    public void b_levelListOffersReachedLevelsAndTheLevelMenu() {
        keys(DOWN);
        assertEquals("level 1 is not reached yet", 0, menu().currentLevel);
        keys(FIRE);
        assertEquals(16, MenuController.state);
        paint();
        assertTrue("the level's story has pages", canvas.tileNames.length > 1);
        // One FIRE turns the story to its second page while the last page is not yet reached;
        // readDialog then pages to the end and applies it, which sets stage and currentLevel to 1.
        keys(FIRE);
        assertEquals(1, menu().subCursor);
        assertFalse(menu().locked);
        readDialog();
        assertEquals(5, MenuController.state);
        assertEquals(1, menu().currentLevel);
        assertEquals(1, menu().gameData.stage);
        keys(FIRE);
        readDialog();
        assertEquals(15, MenuController.state);
        assertEquals(20, menu().gameData.score);
        // On level 1, RIGHT then DOWN stops at subCursor 1, LEFT then DOWN reaches 2, and RIGHT
        // from there keeps 2.
        keys(RIGHT, DOWN);
        assertEquals("trade is offered on level 2 only", 1, menu().subCursor);
        keys(LEFT, DOWN);
        assertEquals(2, menu().subCursor);
        keys(RIGHT);
        assertEquals(2, menu().subCursor);
        keys(UP, RIGHT_SOFT);
        assertEquals(5, MenuController.state);
    }

    @Test
    public void c_systemMenuSavesLoadsAndShowsStatusAndCards() {
        keys(FIRE);
        assertEquals(15, MenuController.state);
        keys(RIGHT, FIRE);
        assertEquals(17, MenuController.state);
        keys(FIRE);
        assertEquals(88, MenuController.state);
        assertFalse(menu().noSavedGame);
        keys(FIRE);
        assertEquals(17, MenuController.state);
        // The score is changed after the save, so reading 20 after the load shows that the saved
        // copy was restored.
        menu().gameData.score = 3;
        keys(DOWN, FIRE);
        assertEquals(14, MenuController.state);
        keys(FIRE);
        assertEquals(5, MenuController.state);
        assertEquals(20, menu().gameData.score);
        assertEquals(1, menu().currentLevel);

        keys(FIRE, RIGHT, FIRE, DOWN, DOWN, FIRE);
        assertEquals(23, MenuController.state);
        for (int i = 0; i < 6; i++) {
            keys(DOWN);
        }
        assertEquals(0, menu().subCursor);
        keys(FIRE);
        assertEquals(17, MenuController.state);
        keys(DOWN, DOWN, DOWN, FIRE);
        assertEquals(24, MenuController.state);
        keys(UP);
        assertEquals("card pages wrap", 8, menu().subCursor);
        keys(RIGHT_SOFT);
        assertEquals(17, MenuController.state);
    }

    @Test
    public void d_continueLoadsTheSavedLevel() {
        keys(RIGHT_SOFT);
        assertEquals(15, MenuController.state);
        keys(RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(4, MenuController.state);
        // currentLevel is cleared first, so the 1 seen after continue must come from the saved
        // game; cursor 1 can be selected now that a save exists.
        menu().currentLevel = 0;
        keys(DOWN);
        assertEquals(1, menu().cursor);
        keys(FIRE);
        assertEquals(5, MenuController.state);
        assertEquals(1, menu().currentLevel);
    }

    @Test
    public void e_cardTradeOnLevel2RefusesWhenShortAndAppliesATrade() {
        keys(DOWN, FIRE);
        assertEquals(2, menu().currentLevel);
        readDialog();
        assertEquals(15, MenuController.state);
        assertEquals("level 2 gives a free card", 1, menu().gameData.cards[0]);
        keys(RIGHT, DOWN, FIRE);
        assertEquals(19, MenuController.state);
        // 50 is the key code of digit 2. Two units on the row four down are refused when short:
        // confirmState 19 sends FIRE back to the trade page with the score still 20.
        keys(DOWN, DOWN, DOWN, DOWN, LEFT_SOFT, 50, FIRE);
        assertEquals(14, MenuController.state);
        assertEquals(19, MenuController.confirmState);
        keys(FIRE);
        assertEquals(19, MenuController.state);
        assertEquals(20, menu().gameData.score);
        // The second entry of 2 is accepted (confirmState 25): cards[0] goes from 1 to 3 and the
        // score from 20 to 16, which is two per unit.
        keys(LEFT_SOFT, 50, FIRE);
        assertEquals(25, MenuController.confirmState);
        keys(FIRE);
        assertEquals(19, MenuController.state);
        assertEquals(3, menu().gameData.cards[0]);
        assertEquals(16, menu().gameData.score);
        // 57 is digit 9, more than the 3 cards held.
        keys(RIGHT_SOFT, RIGHT, LEFT_SOFT, 57, FIRE);
        assertEquals("selling more cards than held is refused", 19, MenuController.confirmState);
    }
}
