package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the handset vendor's full-screen canvas, which no registry serves. It is a plain
 * MIDP canvas that hands every key press and release to KEYPRESSED and KEYRELEASED.
 */
public abstract class FullCn extends Canvas {

    protected abstract void KEYPRESSED(int keyCode);

    protected abstract void KEYRELEASED(int keyCode);

    protected void keyPressed(int keyCode) {
        KEYPRESSED(keyCode);
    }

    protected void keyReleased(int keyCode) {
        KEYRELEASED(keyCode);
    }
}
