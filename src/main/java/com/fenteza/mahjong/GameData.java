/*
 * Mutable holder for one player's progress and score record rows; ServerSync.saveGame and loadGame
 * write and read these fields in a fixed order, and uploadRecord sends only row zero.
 */
package com.fenteza.mahjong;

public class GameData {
    public long playerId = 0L;
    public int stage = 0;
    public int currentLevel = -1;
    public int score = 0;
    public int coins = 0;
    public boolean[] unlocked = {true, true, true, true, true, true, true, true};
    public boolean[] completed = {false, false, false, false, false, false, false, false};
    public byte[] cards = {0, 0, 0, 0, 0};
    public int roundCount = 0;
    public int bestRounds = -1;
    /**
     * Number of leading record rows that saveGame writes and loadGame reads back.
     */
    public int recordCount = 10;
    public int[] scores = new int[20];
    public byte[] fanCounts = new byte[20];
    public byte[][] fans = new byte[10][50];
    public byte[] tileCounts = new byte[20];
    public byte[][] tiles = new byte[10][20];
}
