import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Animation frames with a position: a strip of square frames, or a frame cut into cells. Effect
 * sprites made by derive move, play their frames a number of times and die.
 */
public class Sprite {
    public Sprite(String name) throws IOException {
        this(new Frame(name + ".png"), -1, -1);
    }

    /**
     * Shares the frames and sequence arrays with the source instead of copying them. Index,
     * motion, count and mirroring start fresh, and alive starts true.
     */
    public Sprite(Sprite source) {
        this.frames = source.frames;
        this.sequence = source.sequence;
        this.x = source.x;
        this.y = source.y;
    }

    /**
     * Cuts the frame into cells of width x height, row by row; -1 makes square cells as tall as
     * the frame.
     */
    public Sprite(Frame source, int width, int height) {
        // Only width is tested: any negative width makes square cells, whatever height says.
        if (width < 0) {
            width = source.height;
            height = source.height;
        }

        // Integer division drops leftover pixels. A 100 x 32 strip with -1 gives 3 cells of 32 and
        // loses 4 columns. A width of 0 would throw.
        int cols = source.width / width;
        int rows = source.height / height;
        this.frames = new Frame[cols * rows];

        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < cols; ++col) {
                this.frames[row * cols + col] = new Frame(source, col, row, width, height);
            }
        }
    }

    /**
     * An effect that moves dx, dy every update and plays its frames count times, delay game ms a
     * frame.
     */
    public static Sprite derive(Sprite source, int dx, int dy, int count, int delay, byte mirrored) {
        Sprite sprite = new Sprite(source);
        sprite.dx = dx;
        sprite.dy = dy;
        sprite.count = count;
        sprite.delay = delay;
        sprite.mirrored = mirrored != 0;
        return sprite;
    }

    public void setPosition(int x, int y) {
        this.x = (short) x;
        this.y = (short) y;
    }

    public void setSequence(byte[] sequence) {
        this.sequence = sequence;
        // Restarts at 0 so the index stays inside the new sequence.
        this.index = 0;
    }

    public void setFrame(int index) {
        this.index = index;
    }

    public void advance() {
        // Wraps over the sequence when one is set, otherwise over all frames.
        this.index = (this.index + 1) % (this.sequence == null ? this.frames.length : this.sequence.length);
    }

    /**
     * One game tick (50 ms) of an effect.
     */
    public void update() {
        this.x += this.dx;
        this.y += this.dy;
        // Each call counts 50 ms. With delay 120 the frame changes on the third tick, and the
        // surplus 30 ms is dropped.
        this.elapsed += 50;
        if (this.elapsed >= this.delay) {
            this.elapsed = 0;
            this.advance();
            // count falls only when the index wraps to 0, so it counts whole passes. A count of 0
            // or less still plays one pass.
            if (this.index == 0 && --this.count <= 0) {
                this.alive = false;
            }
        }
    }

    public void draw(Graphics g, int dx, int dy) {
        // With a sequence, index picks an entry, and that entry names the frame.
        this.frames[this.sequence == null ? this.index : this.sequence[this.index]].draw(g, this.x + dx, this.y + dy, this.mirrored);
    }

    public int width() {
        return this.frames[0].width;
    }

    public int height() {
        return this.frames[0].height;
    }

    public Frame[] frames;
    public short x;
    public short y;
    public boolean alive = true;
    public boolean mirrored;
    private byte[] sequence;
    private int index;
    private int dx;
    private int dy;
    private int count;
    private int delay;
    private int elapsed;
}
