/*
 * Starts the game once per MIDlet instance. The first startApp builds the canvas, loads the
 * settings, makes the opening screen and starts a thread that calls the canvas's step about every
 * 50 ms until destroyApp clears running. Later startApp calls only put the canvas on the display
 * again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it makes the canvas, reads the settings, opens the intro and runs
 * the game loop, one tick every 50 ms.
 */
public class AppHolder extends MIDlet implements Runnable {
    protected void startApp() {
        // midlet serves as the first-start guard, because a resumed MIDlet gets startApp again and
        // would otherwise build a second canvas and loop thread.
        if (midlet == null) {
            midlet = this;
            GameScreen.canvas = new GameText(Display.getDisplay(this));
            GameScreen.loadSettings();
            try {
                GameScreen.canvas.activeScreen = new GameScreen((byte) 0);
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }

            this.running = true;
            new Thread(this).start();
        }

        GameScreen.canvas.display.setCurrent(GameScreen.canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // The loop sees the cleared flag at its next check, after the current step and sleep.
        this.running = false;
    }

    public void run() {
        while (this.running) {
            long start = System.currentTimeMillis();
            try {
                GameScreen.canvas.step();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // This sleeps for the rest of the 50 ms slot: a 30 ms step sleeps 20 ms. A step of 50
            // ms or more still sleeps 1 ms.
            long left = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 1 ? left : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static AppHolder midlet;
    private boolean running;
}
