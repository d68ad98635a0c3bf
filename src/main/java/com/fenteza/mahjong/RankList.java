package com.fenteza.mahjong;

public class RankList {
    public int[] scores = new int[10];
    public int[] rounds = new int[10];
    public byte[] flags = new byte[10];
    public byte[][] nameBytes = new byte[10][50];
    public String[] names = new String[10];
    public String[] titles = new String[10];
    public byte[] kinds = new byte[10];
    public byte[][] extraBytes = new byte[10][20];
}
