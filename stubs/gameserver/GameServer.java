// Stand-in for the game's server, which is not rebuilt: a plain loopback HTTP server answering the
// game's register, upload, ranklist and getres requests. MicroEmulator reaches it through the JVM
// settings -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<its port>. Usage: GameServer <port>.
package gameserver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GameServer {
    /** A player's latest upload: the fewest rounds of a finished journey and the best game. */
    static class Upload {
        String name;
        int rounds;
        int total;
        byte fanCount;
        byte[] fans = new byte[50];
        byte tileCount;
        byte[] tiles = new byte[20];
    }

    private final HttpServer server;
    private final Map<Long, Upload> uploads = new LinkedHashMap<Long, Upload>();
    private long nextPlayerId = System.currentTimeMillis() % 1000000;
    private final byte[] fanList;
    private final byte[] dialogs;

    public GameServer(int port) throws IOException {
        fanList = pad(encodeFanList());
        dialogs = pad(encodeDialogs());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(Integer.parseInt(args[0]));
        System.out.println("game server stand-in on 127.0.0.1:" + server.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/register")) {
            readString(in);
            out.writeInt(0);
            synchronized (this) {
                out.writeLong(++nextPlayerId);
            }
        } else if (path.endsWith("/upload")) {
            long playerId = in.readLong();
            Upload upload = new Upload();
            upload.name = String.valueOf(playerId);
            upload.rounds = in.readInt();
            upload.total = in.readInt();
            upload.fanCount = in.readByte();
            in.readFully(upload.fans);
            upload.tileCount = in.readByte();
            in.readFully(upload.tiles);
            synchronized (this) {
                uploads.put(playerId, upload);
            }
            out.writeInt(0);
        } else if (path.endsWith("/ranklist")) {
            out.writeInt(0);
            writeRankList(out);
        } else if (path.endsWith("/getres")) {
            String name = readString(in);
            byte[] resource = name.equals("FanShowPack.png") ? fanList : name.equals("Dialog40.png") ? dialogs : null;
            out.writeInt(resource == null ? 1 : 0);
            if (resource != null) {
                out.write(resource);
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, bytes.size());
        exchange.getResponseBody().write(bytes.toByteArray());
    }

    /** Fewest rounds first, then the highest fan totals, ten rows each, empty rows zero. */
    private synchronized void writeRankList(DataOutputStream out) throws IOException {
        List<Upload> fastest = new ArrayList<Upload>(), best = new ArrayList<Upload>();
        for (Upload upload : uploads.values()) {
            if (upload.rounds != -1) {
                fastest.add(upload);
            }
            if (upload.total != 0) {
                best.add(upload);
            }
        }
        Collections.sort(fastest, (a, b) -> a.rounds - b.rounds);
        Collections.sort(best, (a, b) -> b.total - a.total);
        for (int i = 0; i < 10; i++) {
            Upload row = i < fastest.size() ? fastest.get(i) : null;
            out.writeInt(row == null ? 0 : row.rounds);
            writeString(out, row == null ? "" : row.name);
        }
        for (int i = 0; i < 10; i++) {
            Upload row = i < best.size() ? best.get(i) : new Upload();
            out.writeInt(row.total);
            out.writeByte(row.fanCount);
            out.writeByte(row.tileCount);
            out.write(row.fans);
            out.write(row.tiles);
            writeString(out, row.name == null ? "" : row.name);
        }
    }

    /** The game keeps a resource only at one of two lengths: zero bytes pad it to the smaller that holds it. */
    static byte[] pad(byte[] resource) {
        byte[] padded = new byte[resource.length <= 6644 ? 6644 : 12207];
        if (resource.length > padded.length) {
            throw new IllegalStateException("resource longer than 12207 bytes");
        }
        System.arraycopy(resource, 0, padded, 0, resource.length);
        return padded;
    }

    /** The fan list as ScrollList.load reads it. */
    static byte[] encodeFanList() throws IOException {
        List<String[]> fans = readTable("fans.txt");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(fans.size());
        for (String[] fan : fans) {
            out.writeByte(Integer.parseInt(fan[0]));
            out.writeByte(Integer.parseInt(fan[1]));
            for (int i = 2; i <= 3; i++) {
                out.writeInt(fan[i].length());
                out.writeChars(fan[i]);
            }
            List<Integer> tiles = parseTiles(fan.length > 4 ? fan[4] : "");
            int start = 0;
            for (int group : new int[] {8, 8, 2}) {
                int end = Math.min(start + group, tiles.size());
                for (int i = start; i < end; i++) {
                    out.writeByte(tiles.get(i));
                }
                if (end - start < group) {
                    out.writeByte(-1);
                }
                start = end;
            }
        }
        return bytes.toByteArray();
    }

    /** The level dialogs as MahjongTable.loadMenuLevel reads them: levels, variants, then lines. */
    static byte[] encodeDialogs() throws IOException {
        List<List<List<String[]>>> levels = new ArrayList<List<List<String[]>>>();
        for (String[] line : readTable("dialogs.txt")) {
            String[] at = line[0].split("\\.");
            int level = Integer.parseInt(at[0]), variant = Integer.parseInt(at[1]);
            while (levels.size() <= level) {
                levels.add(new ArrayList<List<String[]>>());
            }
            while (levels.get(level).size() <= variant) {
                levels.get(level).add(new ArrayList<String[]>());
            }
            levels.get(level).get(variant).add(line);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (List<List<String[]>> variants : levels) {
            out.writeByte(variants.size());
            for (List<String[]> lines : variants) {
                out.writeByte(lines.size());
                for (String[] line : lines) {
                    out.writeByte(Integer.parseInt(line[1]));
                    writeString(out, line[2]);
                }
            }
        }
        return bytes.toByteArray();
    }

    /** Tiles written as digits then a suit: m codes 0-8, s 9-17, p 18-26, z 27-33. */
    static List<Integer> parseTiles(String text) {
        List<Integer> tiles = new ArrayList<Integer>();
        List<Integer> ranks = new ArrayList<Integer>();
        for (char c : text.toCharArray()) {
            if (Character.isDigit(c)) {
                ranks.add(c - '1');
            } else {
                for (int rank : ranks) {
                    tiles.add("mspz".indexOf(c) * 9 + rank);
                }
                ranks.clear();
            }
        }
        return tiles;
    }

    private static List<String[]> readTable(String name) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(GameServer.class.getResourceAsStream(name), "UTF-8"));
        for (String line; (line = reader.readLine()) != null;) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\\|"));
            }
        }
        reader.close();
        return rows;
    }

    static String readString(DataInputStream in) throws IOException {
        int length = in.readByte();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(in.readChar());
        }
        return text.toString();
    }

    static void writeString(DataOutputStream out, String text) throws IOException {
        out.writeByte(text.length());
        out.writeChars(text);
    }
}
