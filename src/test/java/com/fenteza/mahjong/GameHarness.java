package com.fenteza.mahjong;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

import gameserver.GameServer;

/** Starts the game server stand-in and the MIDlet the way MicroEmulator starts it, then drives it by keys. */
public abstract class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static MahjongCanvas canvas;
    static GameServer server;

    @BeforeClass
    public static void startMidlet() throws Exception {
        server = new GameServer(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "com.fenteza.mahjong.KMjMidlet"});
        long end = System.currentTimeMillis() + 20000;
        while ((MahjongTable.midlet == null || MenuController.state != 3) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        canvas = MahjongTable.midlet.canvas;
    }

    /** Presses the keys one by one, painting the screen after each. */
    static void keys(int... codes) {
        for (int code : codes) {
            canvas.keyPressed(code);
            paint();
        }
    }

    /** Pages through a level dialog (16 or 18) to its last page, then applies it with one more key. */
    static void readDialog() {
        paint();
        while (!menu().locked) {
            keys(FIRE);
        }
        keys(FIRE);
    }

    static void paint() {
        canvas.paint(Image.createImage(128, 128).getGraphics());
    }

    static MenuController menu() {
        return canvas.state;
    }
}
