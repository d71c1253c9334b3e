package keys;

import javax.microedition.lcdui.Canvas;

/**
 * Hands the phone's key events on to the game's canvas, whose own keyPressed tests its key bits:
 * kept in a package of its own, Canvas's keyPressed(int) is out of the game's reach.
 */
public abstract class KeyCanvas extends Canvas {
    /**
     * Presses and releases both go through keyEvent, told apart only by the down flag.
     */
    protected void keyPressed(int keyCode) {
        this.keyEvent(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        this.keyEvent(keyCode, false);
    }

    protected abstract void keyEvent(int keyCode, boolean down);
}
