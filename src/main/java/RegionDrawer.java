/*
 * Draws part of an image through Graphics.drawRegion, turning a flip index from 0 to 7 into a
 * transform through FLIP_ORDER and clipping the source rectangle to the image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RegionDrawer {
    public static final int[] FLIP_ORDER = new int[]{
            0, 6, 3, 5,
            2, 1, 7, 4
    };

    public static final void drawFlipped(Graphics g, Image img, int srcX, int srcY, int srcW, int srcH, int destX, int destY, int anchor, int flip) {
        int orient = FLIP_ORDER[flip];
        if (srcX < 0) {
            srcX = 0;
        }
        if (srcY < 0) {
            srcY = 0;
        }
        // Width is trimmed to the image edge: srcX 90 with srcW 20 on a 100-wide image draws 10
        // columns.
        if (srcX + srcW > img.getWidth()) {
            srcW -= srcX + srcW - img.getWidth();
        }
        if (srcY + srcH > img.getHeight()) {
            srcH -= srcY + srcH - img.getHeight();
        }
        g.drawRegion(img, srcX, srcY, srcW, srcH, orient, destX, destY, anchor);
    }

}
