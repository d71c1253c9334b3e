/*
 * A picture is an image together with a source rectangle, so whole images and cells cut from them
 * draw the same way through drawRegion. A cell shares its source's image and is offset from the
 * source's own corner, so cells can be cut from cells. load makes a fresh image whose team pixels
 * are recoloured for one owner.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture: a whole image of the current pack, or one cell of another frame.
 */
public class Frame {
    public Frame(String name) throws IOException {
        this(Image.createImage(GameText.openStream(name)));
    }

    public Frame(Frame source, int col, int row, int width, int height) {
        this.image = source.image;
        // Cells are counted in cell-size steps from the source's corner: a source at left 16 with
        // col 2 and width 8 gives left 32.
        this.left = source.left + col * width;
        this.top = source.top + row * height;
        this.width = width;
        this.height = height;
    }

    private Frame(Image image) {
        this.image = image;
        this.width = image.getWidth();
        this.height = image.getHeight();
    }

    /**
     * The image with its team colour (pure magenta) painted in the owner's colour.
     */
    public static Frame load(byte[] png, byte owner) {
        Image image = Image.createImage(png, 0, png.length);
        int count = image.getWidth() * image.getHeight();
        int[] pixels = new int[count];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

        for (int index = 0; index < count; ++index) {
            // A pixel changes only if its low 24 bits equal TEAM_COLOR exactly and its alpha is
            // not zero, so fully transparent magenta stays as it is.
            if ((pixels[index] & 16777215) == TEAM_COLOR && pixels[index] >>> 24 != 0) {
                pixels[index] = GameScreen.playerColors[owner];
            }
        }

        // Passing true keeps the alpha bytes of the pixel array in the new image.
        return new Frame(Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true));
    }

    public void draw(Graphics g, int x, int y) {
        this.draw(g, x, y, false);
    }

    public void draw(Graphics g, int x, int y, boolean mirrored) {
        // Transform 2 is the MIDP mirror transform, which flips the region left to right.
        g.drawRegion(this.image, this.left, this.top, this.width, this.height, mirrored ? 2 : 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final int TEAM_COLOR = 16711935;
    public Image image;
    public int left;
    public int top;
    public int width;
    public int height;
}
