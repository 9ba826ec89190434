/*
 * Holds the current stage's tile map: a header of cell counts and tile sizes, then three byte
 * layers of cols * rows cells each. Pixel positions map to cells by dividing by the tile size; the
 * helpers read and write cells, test whether a point may be stood on, and find the actors standing
 * in a cell.
 */
import java.io.DataInputStream;
import java.io.IOException;

/** The stage's tile map, positions in pixels: layer 0 is drawn, layer 2 holds each cell's code (1 wall, 2 edge, 3 no jump). */
public final class Level {
    public static int mapWidth;
    public static int mapHeight;
    public static int tileWidth;
    public static int tileHeight;
    public static int cols;
    public static int rows;
    public static int detectRange;
    public static byte[][] layers;

    public static final void load(DataInputStream in) throws IOException {
        // The header shorts come in the order cols, rows, tile width, tile height.
        cols = in.readShort();
        rows = in.readShort();
        tileWidth = in.readShort();
        tileHeight = in.readShort();
        // For example, 20 columns of 16 px give a map 320 px wide.
        mapWidth = cols * tileWidth;
        mapHeight = rows * tileHeight;
        detectRange = tileWidth;
        layers = new byte[3][cols * rows];
        for (int i = 0; i < layers.length; i++) {
            in.readFully(layers[i]);
        }
    }

    public static final byte getTile(byte layer, int x, int y) {
        // Cells are stored row by row; with 16 px tiles and 20 cols, (40, 35) is row 2, col 2,
        // index 42.
        return layers[layer][y / tileHeight * cols + x / tileWidth];
    }

    public static final void setTile(byte layer, int x, int y, byte value) {
        layers[layer][y / tileHeight * cols + x / tileWidth] = value;
    }

    // true where nothing may stand: off the map or a wall
    public static final boolean isBlocked(int x, int y) {
        // Bounds are tested before the tile lookup, because integer division would map x -5 to
        // column 0.
        return x < 0 || y < 0 || x >= mapWidth || y >= mapHeight || getTile((byte) 2, x, y) == 1;
    }

    public static final int tileAt(int index) {
        return layers[2][index];
    }

    public static final short[] cellOccupants(int x, int y) {
        // Collects the ids of actors whose position falls in the same cell as (x, y). It returns
        // null when there are none, otherwise an array trimmed to the count.
        short[] ids = new short[GameWorld.actors.length];
        int count = 0;
        for (int i = 0; i < GameWorld.actors.length; i++) {
            Actor a = GameWorld.actors[i];
            if (a != null && a.stats[8] / tileWidth == x / tileWidth && a.stats[9] / tileHeight == y / tileHeight) {
                ids[count++] = a.stats[1];
            }
        }
        if (count == 0) {
            return null;
        }
        short[] found = new short[count];
        System.arraycopy(ids, 0, found, 0, count);
        return found;
    }
}
