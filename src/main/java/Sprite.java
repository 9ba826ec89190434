import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An image cut into frame rectangles (x, y, w, h each) that animations draw from. */
public final class Sprite {
    private final Image image;
    private short[] rects;

    public Sprite(Image image, short[] rects) {
        this.image = image;
        this.rects = rects;
    }

    /**
     * Frame f's rectangle sits at rects[4f..4f+3]: frame 2 reads indices 8 to 11, so f must stay
     * below rects.length / 4.
     */
    public final void drawFrame(Graphics g, int f, int x, int y, int anchor, int trans) {
        RegionDrawer.drawFlipped(g, image, rects[f << 2], rects[(f << 2) + 1], rects[(f << 2) + 2], rects[(f << 2) + 3], x, y, anchor, trans);
    }

    public final int getFrameWidth(int f) {
        return rects[(f << 2) + 2];
    }

    public final int getFrameHeight(int f) {
        return rects[(f << 2) + 3];
    }

    // a palette variant draws its own image with the base sprite's frames
    public final void mapFrame(Sprite base, int palette) {
        // The base's array is shared, not copied, so both sprites read the same rectangles.
        rects = base.rects;
    }
}
