package com.fenteza.mahjong;

/**
 * One fan of the fan list: its number, value, name, description and example tiles. tiles holds
 * up to 8 + 8 + 2 codes; unused slots stay -1.
 */
public class ListItem {
    public byte id;
    public byte score;
    public String title;
    public String text;
    public byte[] tiles = new byte[18];

    public ListItem() {
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = -1;
        }
    }
}
