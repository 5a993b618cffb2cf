/*
 * Stand-in for the phone maker's DirectGraphics, written for this project from the game's calls:
 * draws 1-bit images onto a Graphics. A set bit is black and a clear bit white; with a mask,
 * only pixels whose mask bit is set are drawn. offset and scanlength count pixels: pixel (c, r)
 * of the drawn area is source pixel i = offset + c + r * scanlength. Format 1 packs rows, 8
 * pixels a byte from bit 7; format -1 packs columns of 8 rows, bit 0 the top row of its band.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawPixels(byte[] pixels, byte[] mask, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] argb = new int[width * height];
        for (int r = 0; r < height; r++) {
            for (int c = 0; c < width; c++) {
                int i = offset + c + r * scanlength;
                if (mask == null || bit(mask, i, scanlength, format)) {
                    argb[r * width + c] = bit(pixels, i, scanlength, format) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
        }
        graphics.drawRGB(argb, 0, width, x, y, width, height, true);
    }

    private static boolean bit(byte[] data, int i, int scanlength, int format) {
        int index, shift;
        if (format == -1) {
            int row = i / scanlength;
            index = (row >> 3) * scanlength + i % scanlength;
            shift = row & 7;
        } else {
            index = i >> 3;
            shift = 7 - (i & 7);
        }
        return (data[index] >> shift & 1) != 0;
    }
}
