/*
 * Describes one move: each setter sets state, which picks the label from stateTexts, and kind, and
 * fills only the tile slots it needs. The other slots keep their earlier values.
 */
package com.fenteza.mahjong;

public class MoveState {
    private static final String[] stateTexts = {"\u548c", "\u51fa", "\u5403", "\u6760", "\u6760", "\u78b0", "\u6478", "\u6760", ""};
    public int state = 0;
    public int kind = 0;
    public byte[] tiles = new byte[4];
    public byte extraTile = 0;

    /**
     * States three, four and seven map to the same text, and index eight, which no setter uses,
     * gives an empty string.
     */
    public String getLabel() {
        return stateTexts[state];
    }

    public void setWin() {
        state = 0;
        kind = 0;
    }

    public void setDiscard() {
        state = 1;
        kind = 0;
    }

    /**
     * Here tiles holds one tile followed by two index values, not three tiles.
     */
    public void setAddedKong(byte tile, byte pungIndex, byte handIndex) {
        state = 7;
        kind = 2;
        tiles[0] = tile;
        tiles[1] = pungIndex;
        tiles[2] = handIndex;
    }

    public void setMeldedKong(byte tile) {
        state = 3;
        kind = 3;
        tiles[2] = tiles[1] = tiles[0] = tile;
    }

    public void setDraw() {
        state = 6;
        kind = 0;
    }

    public void setConcealedKong(byte tile) {
        state = 4;
        kind = 4;
        tiles[3] = tiles[2] = tiles[1] = tiles[0] = tile;
    }

    public void setChow(byte tile, byte target, byte extra) {
        state = 2;
        kind = 2;
        tiles[0] = tile;
        tiles[1] = target;
        extraTile = extra;
    }

    public void setPung(byte tile) {
        state = 5;
        kind = 2;
        tiles[1] = tile;
        tiles[0] = tile;
    }
}
