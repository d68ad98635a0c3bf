/*
 * Scores fixed winning hands directly through MahjongFanCalculator, without the MIDlet, after its
 * tables are loaded once into the static calculator. Each hand is given as its concealed tiles
 * apart from the winning one, plus the winning tile and the melds as code arrays. The fans found
 * become names, which are sorted and joined with the total, and expect builds the same string, so
 * the order of fans does not matter. Tile codes follow GameServer.parseTiles: 0-8, 9-17 and 18-26
 * are the suits and 27-33 the honours, and the totals are sums of the Chinese official fan values.
 */
package com.fenteza.mahjong;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Scores hands with /res/Fan.png through checkWin, with the arguments MahjongTable passes. */
public class ScoringTest {
    static MahjongFanCalculator calculator;

    @BeforeClass
    public static void loadFanTable() throws Exception {
        MahjongFanCalculator.loadTables(ScoringTest.class.getResourceAsStream("/res/Fan.png"));
        calculator = new MahjongFanCalculator();
    }

    /** The player's hand as handCounts, melds as MahjongTable holds them, a win on a discard. */
    static String scoreOnDiscard(int[] hand, int winTile, int[] chows, int[] pungs, int[] meldedKongs, int[] concealedKongs) {
        byte[] counts = new byte[34];
        for (int tile : hand) {
            counts[tile]++;
        }
        assertTrue(calculator.checkWin(counts, (byte) winTile, (byte) 1, (byte) chows.length, (byte) pungs.length,
                (byte) meldedKongs.length, (byte) concealedKongs.length, melds(chows), melds(pungs), melds(meldedKongs),
                melds(concealedKongs)));
        String[] names = new String[calculator.fanResultCount];
        for (int i = 0; i < names.length; i++) {
            names[i] = MahjongFanCalculator.fanNames[calculator.fanResults[i]];
        }
        Arrays.sort(names);
        return Arrays.toString(names) + " " + calculator.totalScore;
    }

    /**
     * Copies up to four meld codes into a four-slot array; slots beyond tiles.length stay 0, and
     * the count passed beside it to checkWin says how many slots are used.
     */
    static byte[] melds(int[] tiles) {
        byte[] melds = new byte[4];
        for (int i = 0; i < tiles.length; i++) {
            melds[i] = (byte) tiles[i];
        }
        return melds;
    }

    static final int[] NONE = {};

    static String expect(String... fansThenTotal) {
        String[] names = Arrays.copyOf(fansThenTotal, fansThenTotal.length - 1);
        Arrays.sort(names);
        return Arrays.toString(names) + " " + fansThenTotal[fansThenTotal.length - 1];
    }

    @Test
    public void thirteenOrphansIsAWholeHandFanAndExcludesTheRest() {
        // One of each terminal and honour plus a pair of code 0, completed by 33, gives the
        // 88-point fan alone.
        assertEquals(expect("国士无双", "88"),
                scoreOnDiscard(new int[] {0, 0, 8, 9, 17, 18, 26, 27, 28, 29, 30, 31, 32}, 33, NONE, NONE, NONE, NONE));
    }

    @Test
    public void pungsAndTheKongsScoreAsMeldFans() {
        // claimed pung 1, melded kong 16, concealed kong 21, concealed pung 5, waiting on east
        assertEquals(expect("碰碰和", "双暗刻", "暗杠", "明杠", "单钓将", "12"),
                scoreOnDiscard(new int[] {5, 5, 5, 30}, 30, NONE, new int[] {1}, new int[] {16}, new int[] {21}));
    }

    @Test
    public void aStraightInOneSuitIsAPatternFanOverItsParts() {
        // Codes 0-8 form the straight, 31 is a dragon pung and 14 is a single wait on the pair: 16
        // + 2 + 2 + 1 + 1 = 22.
        assertEquals(expect("清龙", "箭刻", "门前清", "单钓将", "缺一门", "22"),
                scoreOnDiscard(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 31, 31, 31, 14}, 14, NONE, NONE, NONE, NONE));
    }

    @Test
    public void oneSuitIsCountedOverHalfFlushNoHonoursAndOneVoidSuit() {
        // A melded run 9-11 and concealed pungs 12 and 16 are all in one suit: full flush 24, two
        // concealed pungs 2 and single wait 1 make 27.
        assertEquals(expect("清一色", "双暗刻", "单钓将", "27"),
                scoreOnDiscard(new int[] {12, 12, 12, 13, 14, 15, 16, 16, 16, 17}, 17, new int[] {9}, NONE, NONE, NONE));
    }

    @Test
    public void identicalRunsAboveALowerRunStillScorePureDoubleChow() {
        assertEquals(expect("箭刻", "门前清", "一般高", "缺一门", "单钓将", "7"),
                scoreOnDiscard(new int[] {9, 10, 11, 21, 22, 23, 21, 22, 23, 31, 31, 31, 27}, 27, NONE, NONE, NONE, NONE));
    }

    @Test
    public void theBestSplitIsScoredAloneNotMixedWithAnother() {
        // three pungs in a row outscore the three identical runs the same tiles make
        assertEquals(expect("一色三节高", "三暗刻", "碰碰和", "幺九刻", "混一色", "门前清", "55"),
                scoreOnDiscard(new int[] {23, 23, 23, 24, 24, 24, 25, 25, 25, 26, 26, 30, 30}, 30, NONE, NONE, NONE, NONE));
    }

    @Test
    public void aPungCompletedByTheDiscardIsNotConcealedThoughARunStartsAboveIt() {
        // Discard 10 completes pung 10, so only pungs 14 and 27 count as concealed, and all four
        // 14s are used without a kong: 2 + 2 + 1 + 6 + 2 = 13.
        assertEquals(expect("双暗刻", "四归一", "幺九刻", "混一色", "门前清", "13"),
                scoreOnDiscard(new int[] {10, 10, 11, 11, 12, 13, 14, 14, 14, 14, 27, 27, 27}, 10, NONE, NONE, NONE, NONE));
    }

    @Test
    public void aConcealedHandWonOnADiscardKeepsItsConcealedAndWaitFans() {
        // 13 completes a pung from the discard, leaving 20 and 32 concealed: 2 + 2 + 1 + 2 = 7.
        assertEquals(expect("双暗刻", "箭刻", "缺一门", "门前清", "7"),
                scoreOnDiscard(new int[] {9, 10, 11, 11, 11, 13, 13, 20, 20, 20, 32, 32, 32}, 13, NONE, NONE, NONE, NONE));
        // 10 fills the middle of 9-11 for the closed wait; pung 0 is the only pung, so no
        // concealed-pung fan is scored: 1 + 1 + 1 + 1 + 2 = 6.
        assertEquals(expect("坎张", "幺九刻", "无字", "缺一门", "门前清", "6"),
                scoreOnDiscard(new int[] {0, 0, 0, 3, 3, 3, 4, 4, 5, 5, 6, 9, 11}, 10, NONE, NONE, NONE, NONE));
    }

    @Test
    public void sevenPairsRunningIntoTheNextSuitAreNotConsecutive() {
        // Codes 6-8 end one suit and 9-12 begin the next, so the pairs run on by code but not by
        // rank.
        String score = scoreOnDiscard(new int[] {6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12}, 12, NONE, NONE, NONE, NONE);
        assertTrue(score, score.startsWith("[七对,") && !score.contains("连七对"));
    }

    @Test
    public void aHandWithoutAnyFanScoresChickenHand() {
        // A melded run 1-3, pung 13, run 21-23, pair 27 and 14 completing 14-16 leave no other
        // fan, which gives 8.
        assertEquals(expect("无番和", "8"),
                scoreOnDiscard(new int[] {21, 22, 23, 15, 16, 27, 27}, 14, new int[] {1}, new int[] {13}, NONE, NONE));
    }
}
