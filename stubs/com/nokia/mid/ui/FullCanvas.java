// Stand-in for the Nokia UI API (no registry serves it): a full-screen MIDP 2.0 Canvas.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
        // Records the MIDlet being constructed with the host, so that resources load from it
        // before its constructor returns.
        MIDletBridge.setCurrentMIDlet(MIDletBridge.getCurrentMIDlet());
    }
}
