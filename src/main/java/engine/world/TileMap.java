package engine.world;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The loaded map: its tiles, entry points, portals and actor rows, read from /maps/&lt;id&gt;.txt,
 * and the camera that turns map pixels into screen pixels.
 */
public class TileMap {
    public static final int TILE = 16;
    static int[][] tiles = new int[0][0];
    static int columns;
    static int rows;
    static Hashtable entries = new Hashtable();
    static Vector portals = new Vector();
    static Hashtable portalData = new Hashtable();
    /** Actor rows: "actor", pool, type, tx, ty, variant, subtype, flip, phase, side, state, tag. */
    public static Vector actors = new Vector();
    public static int cameraX;
    public static int cameraY;
    public static int shakeX;

    public static void load(int id) {
        String[] lines = Actor.readLines("/maps/" + id + ".txt");
        entries.clear();
        portals.removeAllElements();
        portalData.clear();
        actors.removeAllElements();
        for (int i = 0; i < lines.length; i++) {
            String[] parts = lines[i].split("\\s+");
            if (parts[0].equals("tiles")) {
                columns = Integer.parseInt(parts[1]);
                rows = Integer.parseInt(parts[2]);
                tiles = new int[rows][];
                for (int r = 0; r < rows; r++) {
                    tiles[r] = Actor.numbers(lines[++i], 0);
                }
            } else if (parts[0].equals("entry")) {
                int[] v = Actor.numbers(lines[i], 1);
                entries.put(new Integer(v[0]), new int[] { v[1], v[2] });
            } else if (parts[0].equals("portal")) {
                portals.addElement(Actor.numbers(lines[i], 1));
            } else if (parts[0].equals("portaldata")) {
                int[] v = Actor.numbers(lines[i], 1);
                portalData.put(new Integer(v[0]), new short[] { (short) v[1], (short) v[2], (short) v[3], (short) v[4], (short) v[5] });
            } else if (parts[0].equals("actor")) {
                actors.addElement(lines[i]);
            }
        }
    }

    /** The tile x and y of entry point n. */
    public static int[] getEntry(int n) {
        int[] entry = (int[]) entries.get(new Integer(n));
        return entry == null ? new int[] { 1, 1 } : entry;
    }

    /** The tile under a map pixel; outside the map every tile is a wall. */
    public static int getTileAt(int px, int py) {
        if (px < 0 || py < 0 || px >= columns * TILE || py >= rows * TILE) {
            return 1;
        }
        return tiles[py / TILE][px / TILE];
    }

    /** {map, entry, data} of the portal under a map pixel, or {-1, -1, -1}. */
    public static short[] getPortalAt(int px, int py) {
        for (int i = 0; i < portals.size(); i++) {
            int[] p = (int[]) portals.elementAt(i);
            if (px >= 0 && py >= 0 && p[0] == px / TILE && p[1] == py / TILE) {
                return new short[] { (short) p[2], (short) p[3], (short) p[4] };
            }
        }
        return new short[] { -1, -1, -1 };
    }

    /** The portal data row; [4] is the facing the portal requires, -1 when it has no row. */
    public static short[] getPortalData(byte index) {
        short[] data = (short[]) portalData.get(new Integer(index));
        return data == null ? new short[] { 0, 0, 0, 0, -1 } : data;
    }

    /** Centres the camera on a map pixel, kept inside the map. */
    public static void follow(int px, int py, int screenW, int screenH) {
        cameraX = Math.max(0, Math.min(px - screenW / 2, getWidth() - screenW));
        cameraY = Math.max(0, Math.min(py - screenH / 2, getHeight() - screenH));
    }

    public static short toScreenX(int px) {
        return (short) (px - cameraX + shakeX);
    }

    public static short toScreenY(int py) {
        return (short) (py - cameraY);
    }

    public static int getWidth() {
        return columns * TILE;
    }

    public static int getHeight() {
        return rows * TILE;
    }
}
