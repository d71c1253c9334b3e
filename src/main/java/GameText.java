import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The canvas the game is drawn on, with its keys and records, and the game's utilities: its
 * strings, resource packs, fonts and sounds.
 */
public class GameText extends keys.KeyCanvas {
    public GameText(Display display) {
        this.display = display;
        this.setFullScreenMode(true);
        this.width = this.getWidth();
        this.height = this.getHeight();
        screenWidth = this.width;
        screenHeight = this.height;
        centerX = this.width / 2;
        centerY = this.height / 2;
        loadFonts();
    }

    /**
     * The game's strings: line i of the strings resource is text(i).
     */
    public static String text(int index) {
        // The strings resource is read once, on the first call; if that fails, or the index is
        // past the last line, text() gives "".
        if (strings == null) {
            try {
                String all = new String(readBytes("/strings.txt"), "UTF-8");
                Vector lines = new Vector();
                int start = 0;

                // Lines end only at '\n'; the part after the last one is a line too, even when
                // empty.
                for (int end = all.indexOf('\n'); end >= 0; end = all.indexOf('\n', start)) {
                    lines.addElement(all.substring(start, end));
                    start = end + 1;
                }

                lines.addElement(all.substring(start));
                strings = new String[lines.size()];
                lines.copyInto(strings);
            } catch (Exception e) {
                strings = new String[0];
            }
        }

        return index < strings.length ? strings[index] : "";
    }

    public static void loadFonts() {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public static void drawText(Graphics g, String s, int x, int y, int anchor) {
        Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(small);
        // The numbers stand on the unit's lower edge: y is where their baseline goes.
        g.setColor(0);
        // A black copy one pixel down and right, under the white text, makes a shadow.
        g.drawString(s, x + 1, y + 1, anchor | Graphics.BASELINE | Graphics.LEFT);
        g.setColor(16777215);
        g.drawString(s, x, y, anchor | Graphics.BASELINE | Graphics.LEFT);
    }

    /**
     * Makes a pack current: resources are then read from the jar folder of that name.
     */
    public static void loadPak(String path) {
        pak = path;
    }

    public static InputStream openStream(String name) throws IOException {
        // A name starting with "/" is read from the jar root, any other from the current pack:
        // pack "/maps" and "a.png" give "/maps/a.png", with no pack "/a.png".
        String path = name.startsWith("/") ? name : (pak == null ? "" : pak) + "/" + name;
        InputStream in = GameText.class.getResourceAsStream(path);
        // A missing resource becomes an IOException, so callers land in their catch instead of on
        // null.
        if (in == null) {
            throw new IOException("no resource " + path);
        }

        return in;
    }

    public static byte[] readBytes(String name) throws IOException {
        InputStream in = openStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        for (int count = in.read(buffer); count > 0; count = in.read(buffer)) {
            out.write(buffer, 0, count);
        }

        in.close();
        return out.toByteArray();
    }

    /**
     * Sound id 0 is the intro tune, 1 the blast, 2 the win and 3 a death; -1 is the short click of
     * setting 1. Setting 0 turns all sound off.
     */
    public static void playSound(int id, int loops) {
        // Setting 0 silences everything; the click needs setting 1 as well.
        if (!settings[0] || id == -1 && !settings[1]) {
            return;
        }

        try {
            // One sound at a time: a new one closes the one before, and one that fails to start
            // leaves none.
            stopSound();
            player = Manager.createPlayer(openStream("/" + id + ".wav"), "audio/x-wav");
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    /**
     * Stops the sound that is playing.
     */
    public static void stopSound() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /**
     * Sets the key mask: 0 forgets every key pressed before, so a new game starts with none.
     */
    public static void setKeys(int keys) {
        GameScreen.canvas.keys = keys;
    }

    /**
     * Whether a key of the mask is pressed: down, or not yet seen by a tick. (The long mask keeps
     * it apart from Canvas's keyPressed(int), which KeyCanvas takes.)
     */
    public boolean keyPressed(long mask) {
        return (this.keys & mask) != 0;
    }

    public boolean keyHeld(int mask) {
        return (this.held & mask) != 0;
    }

    public void consumeKey(int mask) {
        this.keys &= ~mask;
    }

    /**
     * The keys of the mask count as pressed for this tick, as the left soft key does for fire.
     */
    public void pressKey(int mask) {
        this.keys |= mask;
    }

    public byte[] loadRecord(String name) throws Exception {
        // false: a store never saved is not created here, and the exception goes to the caller.
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    public void saveRecord(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        // The first save adds the store's first record, id 1, the only one loadRecord reads; later
        // saves overwrite it.
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }

        store.closeRecordStore();
    }

    /**
     * One pass of the game loop: the keys typed since the last one go to handleKey in order, the
     * screen ticks, and keys let go are dropped once a tick has seen them.
     */
    public void step() throws Exception {
        // Presses are queued, so a key pressed and let go between two ticks still reaches
        // handleKey, in order, before the tick.
        while (!this.typed.isEmpty()) {
            int bit = ((Integer) this.typed.elementAt(0)).intValue();
            this.typed.removeElementAt(0);
            this.activeScreen.handleKey(bit);
        }

        this.activeScreen.tick();
        // keyEvent runs on the event thread under this same lock; a bit stays in keys at most
        // until its key is up and one tick has run.
        synchronized (this) {
            this.keys &= this.held;
        }
    }

    protected void paint(Graphics g) {
        if (this.activeScreen != null) {
            this.activeScreen.paint(g);
        }
    }

    protected synchronized void keyEvent(int keyCode, boolean down) {
        int bit = this.bitOf(keyCode);
        // Letting go clears only held, so the bit still counts as pressed for the next tick; keys
        // with no bit are ignored.
        if (!down) {
            this.held &= ~bit;
        } else if (bit != 0) {
            this.keys |= bit;
            this.held |= bit;
            this.typed.addElement(new Integer(bit));
        }
    }

    protected void hideNotify() {
        if (this.activeScreen != null) {
            this.activeScreen.hiddenFlag = 1;
        }
    }

    protected void showNotify() {
        if (this.activeScreen != null) {
            this.activeScreen.hiddenFlag = 0;
            this.activeScreen.requestRepaint();
        }
    }

    /**
     * Key bits: 1 up (2), 2 down (8), 4 left (4), 8 right (6), 16 fire (5), 32 range (1), 64 (7),
     * 128 (9), 256 unit info (0), 512 own king (3), 1024 left soft key (* too), 2048 right soft key
     * (# too); the joystick gives the first five.
     */
    private int bitOf(int keyCode) {
        // Number keys are checked before game actions, so each keeps its own bit; -6 and -7 are
        // taken as the soft keys.
        switch (keyCode) {
            case KEY_NUM2:
                return 1;
            case KEY_NUM8:
                return 2;
            case KEY_NUM4:
                return 4;
            case KEY_NUM6:
                return 8;
            case KEY_NUM5:
                return 16;
            case KEY_NUM1:
                return 32;
            case KEY_NUM3:
                return 512;
            case KEY_NUM7:
                return 64;
            case KEY_NUM9:
                return 128;
            case KEY_NUM0:
                return 256;
            case KEY_STAR:
            case -6:
                return 1024;
            case KEY_POUND:
            case -7:
                return 2048;
            default:
                break;
        }

        // Any other key counts by its game action; this is how the joystick gives the first five
        // bits.
        switch (this.getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
            default:
                return 0;
        }
    }

    public Display display;
    public int width;
    public int height;
    public GameScreen activeScreen;
    public int keys;
    public int held;
    public Vector typed = new Vector();
    public static Random random = new Random();
    public static boolean[] settings = {true, true, true, true};
    /**
     * Runs at class load, so the strings resource is read then.
     */
    public static String[] settingNames = {text(17), text(18), text(19), text(20)};
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static Font font;
    private static String[] strings;
    private static String pak;
    private static Player player;
}
