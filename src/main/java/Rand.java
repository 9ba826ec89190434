/*
 * Integer maths and random helpers built on java.util.Random and Math. Angles in 256ths of a turn
 * are converted with pi / 128; these helpers aim and move the shots, test shapes and rectangles,
 * and check sight lines against the Level map.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/** Integer maths and randomness; angles are 256 to a turn, 0 = +x, 64 = +y. */
public final class Rand {
    private static final Random random = new Random();

    public static final int nextInt(int n) {
        return random.nextInt(n);
    }

    // a to b, both included
    public static final int between(int a, int b) {
        // For example, between(3, 5) is 3 plus nextInt(3), so 3, 4 or 5.
        return a + random.nextInt(b - a + 1);
    }

    // true p times out of "of"
    public static final boolean chance(int p, int of) {
        // For example, chance(1, 4) is true a quarter of the time.
        return random.nextInt(of) < p;
    }

    public static final int sqrt(int n) {
        return (int) Math.sqrt(n);
    }

    /**
     * a climbs while the slope |dy|/|dx| is steeper than the tangent halfway to the next step,
     * capped at 64, then it is mirrored by the signs. For dx -10, dy 10, the climb stops at 32,
     * and dx < 0 gives 96. For (0, 0) the result is 0.
     */
    public static final int angle(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        int a = 0;
        while (a < 64 && ay > ax * Math.tan((a + 0.5) * Math.PI / 128)) {
            a++;
        }
        if (dx < 0) {
            a = 128 - a;
        }
        if (dy < 0) {
            a = 256 - a;
        }
        return a & 255;
    }

    public static final int distance(int dx, int dy) {
        // The square root is truncated to an int.
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    public static final int offsetX(int length, int angle) {
        // Positive angles turn toward +y, so angle 64 gives an x offset of 0 and a y offset equal
        // to the length.
        return (int) (length * Math.cos(angle * Math.PI / 128));
    }

    public static final int offsetY(int length, int angle) {
        return (int) (length * Math.sin(angle * Math.PI / 128));
    }

    public static final void offsetRect(short[] rect, int dx, int dy) {
        rect[0] += dx;
        rect[1] += dy;
        rect[2] += dx;
        rect[3] += dy;
    }

    public static final boolean pointInRect(int x, int y, int x1, int y1, int x2, int y2) {
        return x >= x1 && x <= x2 && y >= y1 && y <= y2;
    }

    public static final boolean rectsOverlap(short[] a, short[] b) {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    // (px, py) inside the ellipse of radii rx, ry round (cx, cy), its rx axis turned to the angle
    public static final boolean inSector(int angle, int cx, int cy, int rx, int ry, int px, int py) {
        double c = Math.cos(angle * Math.PI / 128);
        double s = Math.sin(angle * Math.PI / 128);
        double u = (px - cx) * c + (py - cy) * s;
        double v = (py - cy) * c - (px - cx) * s;
        // The ellipse equation is multiplied through, so nothing is divided. With angle 0, rx 40,
        // ry 20 and the point 30, 10 from the centre: 900 * 400 + 100 * 1600 = 520000, which is at
        // most 640000, so the point is inside.
        return u * u * ry * ry + v * v * rx * rx <= (double) rx * rx * ry * ry;
    }

    // no blocked cell on the way, looked at every 8 px
    public static final boolean hasLineOfSight(int x1, int y1, int x2, int y2) {
        // Only points between the ends are tested; a distance of 50 gives 6 steps, checked at i
        // 1-5. Under 16 px there are no checks and the result is true.
        int steps = distance(x2 - x1, y2 - y1) / 8;
        for (int i = 1; i < steps; i++) {
            if (Level.isBlocked(x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps)) {
                return false;
            }
        }
        return true;
    }

    public static final void fillAlpha(Graphics g, int x, int y, int w, int h, int argb) {
        // One row is filled once and drawn h times; processAlpha is true, so the alpha of argb
        // blends with what lies beneath.
        int[] line = new int[w];
        for (int i = 0; i < w; i++) {
            line[i] = argb;
        }
        for (int j = 0; j < h; j++) {
            g.drawRGB(line, 0, w, x, y + j, w, 1, true);
        }
    }
}
