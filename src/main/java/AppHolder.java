import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it makes the canvas, reads the settings, opens the intro and runs
 * the game loop, one tick every 50 ms.
 */
public class AppHolder extends MIDlet implements Runnable {
    protected void startApp() {
        if (midlet == null) {
            midlet = this;
            GameScreen.util = new GameText(Display.getDisplay(this));
            GameScreen.loadSettings();
            try {
                GameScreen.util.activeScreen = new GameScreen((byte) 0);
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }

            this.running = true;
            new Thread(this).start();
        }

        GameScreen.util.display.setCurrent(GameScreen.util);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        this.running = false;
    }

    public void run() {
        while (this.running) {
            long start = System.currentTimeMillis();
            try {
                GameScreen.util.step();
            } catch (Exception e) {
                e.printStackTrace();
            }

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
