/*
 * Keeps a cursor and a window of visibleRows rows over up to 80 list items, and fills the items
 * from a binary stream. Each move changes cursor by one step and then calls clampScroll, so the
 * cursor stays inside the window; page moves repeat single steps. load reads an int count and
 * then, for each item, two bytes, two strings with int lengths and a tile list.
 */
package com.fenteza.mahjong;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ScrollList {
    int visibleRows = 7;
    int scrollTop = 0;
    int cursor = 0;
    ListItem[] items = new ListItem[80];
    int count = items.length;
    int pageSize = 15;
    int selectedIndex = 0;

    /**
     * Scrolls just enough to show the cursor. For example, with seven visible rows, scrollTop 0
     * and cursor 9, scrollTop becomes 3, so rows 3 to 9 show.
     */
    void clampScroll() {
        if (cursor < scrollTop) {
            scrollTop = cursor;
        }
        if (cursor >= scrollTop + visibleRows) {
            scrollTop = cursor - visibleRows + 1;
        }
    }

    void moveDown() {
        // A cursor of -1 means no selection, so it is not moved.
        if (cursor != -1 && (cursor + 1) < count) {
            cursor = cursor + 1;
        }
        clampScroll();
    }

    void moveUp() {
        if (cursor != -1 && cursor > 0) {
            cursor = cursor - 1;
        }

        clampScroll();
    }

    void pageDown() {
        // The cursor stops at the last item, so a page near the end moves fewer than seven rows.
        for (int i = 0; i < visibleRows; i++) {
            moveDown();
        }
    }

    void pageUp() {
        for (int i = 0; i < visibleRows; i++) {
            moveUp();
        }

    }

    private String readString(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0) {
            throw new IOException("string length out of range");
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < len; i++) {
            buffer.append(in.readChar());
        }
        return buffer.toString();
    }

    /**
     * Reads three groups of at most 8, 8 and 2 bytes into dest, one after another. A -1 byte ends
     * a group early and is not stored, and a full group has no terminator. For example, a first
     * group of 3, 4, -1 stores tiles 3 and 4, and the next group starts right after the -1.
     */
    private void readHand(DataInputStream in, byte[] dest) throws IOException {
        int count = 0;
        for (int i = 0; i < 8; i++) {
            byte tile = in.readByte();
            if (tile == -1) break;
            dest[count++] = tile;
        }
        for (int i = 0; i < 8; i++) {
            byte tile = in.readByte();
            if (tile == -1) break;
            dest[count++] = tile;
        }
        for (int i = 0; i < 2; i++) {
            byte tile = in.readByte();
            if (tile == -1) break;
            dest[count++] = tile;
        }
    }

    private void readItem(DataInputStream in, ListItem item) throws IOException {
        item.id = in.readByte();
        item.score = in.readByte();
        item.title = readString(in);
        item.text = readString(in);
        readHand(in, item.tiles);
    }

    public void load(InputStream src) throws IOException {
        DataInputStream in = new DataInputStream(src);
        int itemCount = in.readInt();
        // count changes only after this check, so a bad header leaves the list as it was.
        if (itemCount < 0 || itemCount > items.length) {
            throw new IOException("item count out of range");
        }
        count = itemCount;
        for (int i = 0; i < count; i++) {
            items[i] = new ListItem();
            readItem(in, items[i]);
        }
        src.close();

    }
}
