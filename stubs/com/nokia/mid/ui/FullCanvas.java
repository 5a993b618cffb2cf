/*
 * Stand-in for the phone maker's full-screen canvas, written for this project from how the game
 * uses it: a Canvas that takes the whole screen, soft keys included. Not the maker's code.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    // The emulator hands the soft keys to keyPressed only when full-screen mode is set after the
    // canvas has become current.
    protected void showNotify() {
        setFullScreenMode(true);
    }
}
