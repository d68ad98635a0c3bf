// Stand-in for the Nokia UI API (no registry serves it).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int ROTATE_180 = 180;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
