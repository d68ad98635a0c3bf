// Stand-in for the Nokia UI API (no registry serves it): DirectGraphics over a MIDP 2.0 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class DirectGraphicsImpl implements DirectGraphics {
    private final Graphics g;

    DirectGraphicsImpl(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        // Only ROTATE_180 or FLIP_HORIZONTAL on its own is mapped here: any other manipulation,
        // including combined flags, draws the image unchanged, whereas Nokia's DirectGraphics
        // applies it.
        int transform = manipulation == ROTATE_180 ? Sprite.TRANS_ROT180
                : manipulation == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /** Fills the polygon (even-odd rule) with the colour, blended by its alpha. */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            left = Math.min(left, xPoints[xOffset + i]);
            right = Math.max(right, xPoints[xOffset + i]);
            top = Math.min(top, yPoints[yOffset + i]);
            bottom = Math.max(bottom, yPoints[yOffset + i]);
        }
        int width = right - left, height = bottom - top;
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] pixels = new int[width * height];
        for (int py = 0; py < height; py++) {
            for (int px = 0; px < width; px++) {
                if (inside(left + px + 0.5, top + py + 0.5, xPoints, xOffset, yPoints, yOffset, nPoints)) {
                    pixels[py * width + px] = argbColor;
                }
            }
        }
        g.drawRGB(pixels, 0, width, left, top, width, height, true);
    }

    private static boolean inside(double x, double y, int[] xs, int xo, int[] ys, int yo, int n) {
        boolean in = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = xs[xo + i], yi = ys[yo + i], xj = xs[xo + j], yj = ys[yo + j];
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                in = !in;
            }
        }
        return in;
    }
}
