/*
 * Plants a one-byte record under the record store name the fan list uses, so the stored copy is
 * damaged and the list must be downloaded. The test then browses the list and one fan's page,
 * stops the server and opens the list again, which can only succeed from the stored copy that
 * replaced the damaged one.
 */
package com.fenteza.mahjong;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class FanBrowserTest extends GameHarness {
    @Test
    public void theFanListIsDownloadedBrowsedAndKeptForTheNextVisit() throws Exception {
        RecordStore damaged = RecordStore.openRecordStore("FanShowPack", true);
        damaged.addRecord(new byte[1], 0, 1);
        damaged.closeRecordStore();
        keys(FIRE, DOWN, FIRE);
        assertEquals(6, MenuController.state);
        ScrollList list = menu().game.fanList;
        assertEquals(80, list.count);
        assertEquals(1, list.items[0].id);
        assertEquals(88, list.items[0].score);
        assertEquals(80, list.items[79].id);
        // From index 0, DOWN gives 1 and RIGHT jumps seven rows to 8, while on a fan's page RIGHT
        // steps by one.
        keys(DOWN, RIGHT);
        assertEquals(8, list.cursor);
        keys(FIRE);
        assertEquals(31, MenuController.state);
        keys(RIGHT);
        assertEquals("right shows the next fan", 9, list.cursor);
        assertEquals(10, list.items[9].id);
        assertEquals(14, countTiles(list.items[9].tiles));
        keys(LEFT, LEFT, RIGHT_SOFT);
        assertEquals(6, MenuController.state);
        assertEquals(7, list.cursor);
        keys(RIGHT_SOFT);
        assertEquals(4, MenuController.state);

        server.stop();
        keys(FIRE);
        assertEquals(6, MenuController.state);
        assertEquals("served from the record store", 80, menu().game.fanList.count);
        assertEquals("the damaged copy was replaced", 80, menu().game.fanList.items[79].id);
    }

    static int countTiles(byte[] tiles) {
        int count = 0;
        while (count < tiles.length && tiles[count] != -1) {
            count++;
        }
        return count;
    }
}
