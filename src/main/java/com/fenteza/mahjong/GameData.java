package com.fenteza.mahjong;

public class GameData {
    public long playerId = 0L;
    public int stage = 0;
    public int currentSlot = -1;
    public int score = 0;
    public int coins = 0;
    public boolean[] unlocked = {true, true, true, true, true, true, true, true};
    public boolean[] completed = {false, false, false, false, false, false, false, false};
    public byte[] trophies = {0, 0, 0, 0, 0};
    public int bestScore = 0;
    public int selectedSlot = -1;
    public int recordCount = 10;
    public int[] scores = new int[20];
    public byte[] kinds = new byte[20];
    public byte[][] names = new byte[10][50];
    public byte[] suits = new byte[20];
    public byte[][] extras = new byte[10][20];
}
