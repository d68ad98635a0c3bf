/*
 * Talks to a game server over HTTP POST and keeps game progress in RMS record stores. Each network
 * method writes a request with DataOutputStream and hands it to postWithWait. That method runs
 * httpPost on a worker thread through the static url and body fields and polls until there is a
 * reply or a timeout. A reply starts with an int status, where 0 means success. saveGame and
 * loadGame write and read two record stores in the same field order. Most errors are caught, which
 * leaves defaults or empty results.
 */
package com.fenteza.mahjong;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

/**
 * Instances serve only as the worker threads that postWithWait starts. run stores the reply in
 * rsp.
 */
public class ServerSync implements Runnable {
    private static final String SERVER_URL = "http://game-server.example:80/MickeyServer/";
    /**
     * This is null while the request is pending. run sets it, or the postWithWait timeout does,
     * and either one ends the poll loop.
     */
    private byte[] rsp;
    /**
     * These static fields hand the request to the worker thread. A non-null url also marks a
     * request as in flight.
     */
    private static String url;
    private static byte[] body;

    /**
     * Closes each non-null stream and ignores close failures, so one failing close does not skip
     * the rest.
     */
    private static final void closeAll(ByteArrayOutputStream latch, DataInputStream in, DataOutputStream out) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception _ex) {
            }
        }
        if (out != null) {
            try {
                out.close();
            } catch (Exception _ex) {
            }
        }
        if (latch != null) {
            try {
                latch.close();
            } catch (Exception _ex) {
            }
        }
    }

    /**
     * The length prefix is one signed byte, followed by that many two-byte chars. A negative
     * length gives an empty string, because the loop does not run.
     */
    public static String readString(DataInputStream in) throws IOException {
        int len = in.readByte();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < len; i++) {
            buffer.append(in.readChar());
        }
        return buffer.toString();
    }

    /**
     * Writes the format that readString reads: a length byte and then each char as two bytes.
     */
    public static void writeString(DataOutputStream out, String value) throws IOException {
        out.writeByte(value.length());
        for (int i = 0; i < value.length(); i++) {
            out.writeChar(value.charAt(i));
        }
    }

    /**
     * Sends a short fixed string and returns the long id from a reply with status 0. It returns 0
     * for an empty reply, a non-zero status or any exception.
     */
    public static final long register() {
        String url = new StringBuffer().append(SERVER_URL).append("register").toString();
        DataOutputStream out = null;
        ByteArrayOutputStream latch = new ByteArrayOutputStream();
        DataInputStream in = null;
        long result = 0L;
        try {
            out = new DataOutputStream(latch);
            writeString(out, "S40");
            out.flush();
            byte[] response = postWithWait(url, latch.toByteArray());
            in = new DataInputStream(new ByteArrayInputStream(response));
            // An empty reply, from the timeout or a failed HTTP request, skips parsing and keeps
            // result at 0.
            if (response.length != 0) {
                int code = in.readInt();
                if (code == 0) {
                    result = in.readLong();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeAll(latch, in, out);
            // Because the return sits in finally, the method still returns result after a caught
            // exception.
            return result;
        }
    }

    /**
     * Sends the player id, bestRounds and record row zero only: the score int, the fan count byte,
     * all 50 fan bytes, the tile count byte and all 20 tile bytes. The reply status is read but
     * not acted on, and any exception is ignored.
     */
    public static final void uploadRecord(GameData data) {
        String url = SERVER_URL + "upload";
        DataOutputStream out = null;
        ByteArrayOutputStream latch = new ByteArrayOutputStream();
        DataInputStream in = null;
        try {
            out = new DataOutputStream(latch);
            out.writeLong(data.playerId);
            out.writeInt(data.bestRounds);
            int i = 0;
            out.writeInt(data.scores[i]);
            out.writeByte(data.fanCounts[i]);
            // Full fixed-width rows are written whatever the count bytes hold, so the request
            // length does not depend on them.
            out.write(data.fans[i], 0, data.fans[i].length);
            out.writeByte(data.tileCounts[i]);
            out.write(data.tiles[i], 0, data.tiles[i].length);
            out.flush();
            byte[] response = postWithWait(url, latch.toByteArray());
            in = new DataInputStream(new ByteArrayInputStream(response));
            if (response.length != 0) {
                int code = in.readInt();
                if (code == 0) {
                }
            }
        } catch (Exception ex) {
        } finally {
            closeAll(latch, in, out);
        }
    }

    /**
     * Posts an empty body. On status 0 it reads ten round and name pairs, then ten score entries,
     * straight into list. An exception midway leaves the entries read so far in place.
     */
    public static void downloadRankList(RankList list) {
        String url = SERVER_URL + "ranklist";
        DataOutputStream out = null;
        ByteArrayOutputStream latch = new ByteArrayOutputStream();
        DataInputStream in = null;
        try {
            byte[] response = postWithWait(url, "".getBytes());
            in = new DataInputStream(new ByteArrayInputStream(response));
            if (response.length != 0) {
                int code = in.readInt();
                if (code == 0) {
                    for (int i = 0; i < 10; i++) {
                        list.rounds[i] = in.readInt();
                        list.names[i] = readString(in);
                    }
                    // Each entry here reads the score, the fan count, the tile count and then both
                    // fixed rows of 50 and 20 bytes. This order differs from the interleaved order
                    // that uploadRecord and saveGame write.
                    for (int i = 0; i < 10; i++) {
                        list.scores[i] = in.readInt();
                        list.fanCounts[i] = in.readByte();
                        list.tileCounts[i] = in.readByte();
                        in.read(list.fans[i], 0, list.fans[i].length);
                        in.read(list.tiles[i], 0, list.tiles[i].length);
                        list.scoreNames[i] = readString(in);
                    }
                }
            }
        } catch (Exception ex) {
        } finally {
            closeAll(latch, in, out);
        }
    }

    /**
     * Rewrites both stores from data. The first store holds the progress fields and the second
     * holds bestRounds, recordCount and recordCount record rows. loadGame reads them back in the
     * same order, so any field change must be made in both methods.
     */
    public static final void saveGame(GameData data) {
        RecordStore store = null;
        try {
            try {
                try {
                    // Deleting and recreating each store means it holds one record, which gets id
                    // 1 in a new store; loadGame reads exactly that record.
                    RecordStore.deleteRecordStore("MickeyData");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    RecordStore.deleteRecordStore("MickeyRec");
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
                store = RecordStore.openRecordStore("MickeyData", true);
                ByteArrayOutputStream latch = new ByteArrayOutputStream();
                latch.reset();
                DataOutputStream out = new DataOutputStream(latch);
                out.writeLong(data.playerId);
                out.writeInt(data.stage);
                out.writeInt(data.currentLevel);
                out.writeInt(data.score);
                out.writeInt(data.coins);
                for (int i = 0; i < data.unlocked.length; i++) {
                    out.writeBoolean(data.unlocked[i]);
                }
                for (int i = 0; i < data.completed.length; i++) {
                    out.writeBoolean(data.completed[i]);
                }
                for (int i = 0; i < data.cards.length; i++) {
                    out.writeByte(data.cards[i]);
                }
                out.writeInt(data.roundCount);
                store.addRecord(latch.toByteArray(), 0, latch.size());
                store.closeRecordStore();
                // Setting this to null keeps the finally block from closing the first store a
                // second time.
                store = null;
                out.close();
                out = null;
                latch = null;
                latch = new ByteArrayOutputStream();
                store = RecordStore.openRecordStore("MickeyRec", true);
                out = new DataOutputStream(latch);
                out.writeInt(data.bestRounds);
                out.writeInt(data.recordCount);
                // Each row takes 4 + 1 + 50 + 1 + 20 = 76 bytes, so ten rows add 760 bytes after
                // the two header ints.
                for (int i = 0; i < data.recordCount; i++) {
                    out.writeInt(data.scores[i]);
                    out.writeByte(data.fanCounts[i]);
                    out.write(data.fans[i], 0, data.fans[i].length);
                    out.writeByte(data.tileCounts[i]);
                    out.write(data.tiles[i], 0, data.tiles[i].length);
                }
                store.addRecord(latch.toByteArray(), 0, latch.size());
                out.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads record 1 of each store in the order saveGame wrote it. The loop body runs once,
     * because both of its paths return. If the first store cannot be opened, noSavedGame is set on
     * the canvas state and store stays null. The next getRecord call then throws, and the catch
     * returns with data unchanged. A failure later on returns with data partly updated.
     */
    public static final void loadGame(GameData data) {
        RecordStore store = null;
        try {
            for (; ; ) {
                try {
                    try {
                        store = RecordStore.openRecordStore("MickeyData", false);
                    } catch (Exception ex) {
                        MahjongTable.midlet.canvas.state.noSavedGame = true;
                    }
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                    data.playerId = in.readLong();
                    data.stage = in.readInt();
                    data.currentLevel = in.readInt();
                    data.score = in.readInt();
                    data.coins = in.readInt();
                    for (int i = 0; i < data.unlocked.length; i++) {
                        data.unlocked[i] = in.readBoolean();
                    }
                    for (int i = 0; i < data.completed.length; i++) {
                        data.completed[i] = in.readBoolean();
                    }
                    // Reads exactly five, the length of the default cards array that saveGame
                    // writes.
                    for (int i = 0; i < 5; i++) {
                        data.cards[i] = in.readByte();
                    }
                    data.roundCount = in.readInt();
                    in.close();
                    in = null;
                    store.closeRecordStore();
                    store = RecordStore.openRecordStore("MickeyRec", false);
                    in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                    data.bestRounds = in.readInt();
                    data.recordCount = in.readInt();
                    for (int i = 0; i < data.recordCount; i++) {
                        data.scores[i] = in.readInt();
                        data.fanCounts[i] = in.readByte();
                        // Fresh rows are made for each record before they are read, and the loop
                        // below also replaces the rows from recordCount to 9. No stale bytes from
                        // earlier loads remain in rows 0 to 9.
                        data.fans[i] = new byte[50];
                        data.tiles[i] = new byte[20];
                        in.read(data.fans[i], 0, data.fans[i].length);
                        data.tileCounts[i] = in.readByte();
                        in.read(data.tiles[i], 0, data.tiles[i].length);
                    }
                    for (int i = data.recordCount; i < 10; i++) {
                        data.fans[i] = new byte[50];
                        data.tiles[i] = new byte[20];
                    }
                    in.close();
                    in = null;
                    return;
                } catch (Exception ex) {
                    return;
                }
            }
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns null if another request is already pending. Otherwise it starts a worker and blocks
     * the caller. Every 500 ms it repaints the canvas, so the screen keeps drawing. After more
     * than 90000 ms, about 180 polls, it sets an empty reply itself.
     */
    public static final byte[] postWithWait(String url, byte[] body) throws IOException {
        // only one request may be in flight at a time
        if (ServerSync.url != null) {
            return null;
        }
        ServerSync worker = new ServerSync();
        ServerSync.url = url;
        ServerSync.body = body;
        long start = new Date().getTime();
        new Thread(worker).start();
        while (worker.rsp == null) {
            try {
                MahjongTable.midlet.canvas.repaint();
                MahjongTable.midlet.canvas.serviceRepaints();
                Thread.sleep(500L);
                long now = new Date().getTime();
                if (now - start > 90000L) {
                    worker.rsp = new byte[0];
                }
            } catch (Exception ex1) {
            }
        }
        // Clearing url lets the next call start a request.
        ServerSync.url = null;
        ServerSync.body = null;
        return worker.rsp;
    }

    /**
     * POSTs body with fixed headers and returns the whole response body. A status other than 200
     * throws, but the return in finally turns that exception, like any other, into the empty array
     * that result starts as.
     */
    private static final byte[] httpPost(String url, byte[] body) throws IOException {
        HttpConnection conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
        conn.setRequestMethod("POST");
        // This header repeats the host and port of SERVER_URL.
        conn.setRequestProperty("X-Online-Host", "game-server.example:80");
        conn.setRequestProperty("Accept-Charset", "utf-8");
        conn.setRequestProperty("Accept", "text/plain");
        conn.setRequestProperty("Connection", "Close");
        byte[] result = new byte[0];
        InputStream in = null;
        OutputStream out = null;
        try {
            if (body != null) {
                out = conn.openOutputStream();
                if (out != null) {
                    out.write(body);
                    out.flush();
                }
            }
            int code = conn.getResponseCode();
            if (code != 200) {
                throw new IOException(new StringBuffer().append(conn.getResponseCode()).append(" ").append(conn.getResponseMessage()).toString());
            }
            in = conn.openInputStream();
            if (in != null) {
                result = readStream(in);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (conn != null) {
                conn.close();
            }
            if (out != null) {
                out.close();
            }
            // a failed request yields an empty response
            return result;
        }
    }

    /**
     * Copies the stream one byte at a time until read returns -1, then returns the collected
     * bytes.
     */
    private static final byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream latch = new ByteArrayOutputStream();
        int data = -1;
        do {
            data = in.read();
            if (data != -1) {
                latch.write(data);
            } else {
                byte[] result = latch.toByteArray();
                latch.close();
                return result;
            }
        } while (true);
    }

    /**
     * This is the worker thread body. Any exception still sets rsp to an empty array, so the poll
     * loop in postWithWait ends.
     */
    public void run() {
        try {
            rsp = httpPost(url, body);
        } catch (Exception ex) {
            rsp = new byte[0];
        }
    }

    /**
     * Returns resource bytes cached in a record store and downloads them again when the cache is
     * missing or has an unexpected length. The method returns an empty array on a non-zero status
     * or any exception, and it also returns an empty array when the reply itself is empty.
     */
    public static byte[] loadResource(boolean mahjong) {
        String fileName = mahjong ? "FanShowPack.png" : "Dialog40.png";
        String recordName = mahjong ? "FanShowPack" : "Dialog";
        byte[] result = null;
        DataOutputStream out = null;
        ByteArrayOutputStream latch = new ByteArrayOutputStream();
        DataInputStream in = null;
        try {
            try {
                RecordStore store = RecordStore.openRecordStore(recordName, false);
                try {
                    result = store.getRecord(1);
                } finally {
                    store.closeRecordStore();
                }
                // Only these two exact lengths count as a valid cache. Any other length is handled
                // like a missing store and refetched.
                if (result.length != 6644 && result.length != 12207) {
                    throw new Exception("buf length error");
                }
            } catch (Exception ex) {
                // missing or damaged cache: fetch the resource from the server and store it
                out = new DataOutputStream(latch);
                writeString(out, fileName);
                out.flush();
                result = postWithWait(SERVER_URL + "getres", latch.toByteArray());
                in = new DataInputStream(new ByteArrayInputStream(result));
                if (result.length != 0) {
                    int code = in.readInt();
                    if (code == 0) {
                        try {
                            RecordStore.deleteRecordStore(recordName);
                        } catch (Exception ex2) {
                        }
                        RecordStore store = RecordStore.openRecordStore(recordName, true);
                        // The first four bytes hold the status int, so they are neither stored nor
                        // returned. For example, a 100-byte reply caches and returns 96 bytes.
                        store.addRecord(result, 4, result.length - 4);
                        store.closeRecordStore();
                        byte[] ret = new byte[result.length - 4];
                        System.arraycopy(result, 4, ret, 0, result.length - 4);
                        result = ret;
                    } else {
                        result = new byte[0];
                    }
                }
            }
        } catch (Exception ex) {
            result = new byte[0];
        } finally {
            closeAll(latch, in, out);
            // Because the return sits in finally, the caller always gets result, even after a
            // caught exception.
            return result;
        }
    }
}
