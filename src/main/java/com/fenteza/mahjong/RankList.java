/*
 * Holds ten leaderboard entries as parallel arrays that ServerSync.downloadRankList fills in
 * place; index i in every array belongs to entry i.
 */
package com.fenteza.mahjong;

public class RankList {
    public int[] scores = new int[10];
    public int[] rounds = new int[10];
    public byte[] fanCounts = new byte[10];
    public byte[][] fans = new byte[10][50];
    public String[] names = new String[10];
    public String[] scoreNames = new String[10];
    public byte[] tileCounts = new byte[10];
    public byte[][] tiles = new byte[10][20];
}
