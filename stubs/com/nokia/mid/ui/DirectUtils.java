/*
 * Stand-in for the phone maker's DirectUtils, written for this project: wraps a Graphics in the
 * stand-in DirectGraphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
