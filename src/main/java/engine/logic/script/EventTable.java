/*
 * Loads the event rows once, when the class is first used, into parallel arrays indexed by row.
 * find() scans the rows in order and stores the first match in current, which setPage and getPage
 * then use, so a lookup must come before either. Tile events match on map and tile position; npc
 * events match on map and npc tag.
 */
package engine.logic.script;

import engine.world.Actor;

/**
 * The events of the game, read from /events.txt: one row an event (map, tile x, tile y, npc tag or
 * -1 for a tile event, script, entry), each with a status (0 not finished, 1 finished) and a page.
 */
public class EventTable {
    static int[][] places;
    static String[] scripts;
    static String[] entries;
    public static byte[] status;
    static int[] pages;
    /** The row the last lookup found, or -1. */
    public static int current = -1;

    static {
        // A missing resource gives no rows; each row needs at least six space-separated fields,
        // the first four of them integers, or parsing throws.
        String[] lines = Actor.readLines("/events.txt");
        places = new int[lines.length][];
        scripts = new String[lines.length];
        entries = new String[lines.length];
        status = new byte[lines.length];
        pages = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            String[] parts = lines[i].split("\\s+");
            places[i] = new int[] { Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]) };
            scripts[i] = parts[4];
            entries[i] = parts[5];
        }
    }

    static int find(int map, int st, int tx, int ty, int npc) {
        current = -1;
        // Earlier rows win because the loop stops at the first match. A negative map matches any
        // map, and npc events ignore the tile; for example, findNpcEvent(3) finds the first
        // unfinished row with tag 3 on any map.
        for (int i = 0; i < places.length && current < 0; i++) {
            int[] p = places[i];
            if (status[i] == st && (map < 0 || p[0] == map) && p[3] == npc && (npc >= 0 || p[1] == tx && p[2] == ty)) {
                current = i;
            }
        }
        return current;
    }

    public static int findAtTile(int map, int st, int tx, int ty) {
        return find(map, st, tx, ty, -1);
    }

    public static int findNpcEntry(int st, int map, int npc) {
        return find(map, st, 0, 0, npc);
    }

    public static int findNpcEvent(int npc) {
        return find(-1, 0, 0, 0, npc);
    }

    public static void setPage(int p) {
        if (current >= 0) {
            pages[current] = p;
        }
    }

    public static int getPage() {
        return current >= 0 ? pages[current] : 0;
    }

    public static String getScriptName(int i) {
        return scripts[i];
    }

    public static String getEntryName(int i) {
        return entries[i];
    }

    public static int getStatus(int i) {
        return status[i];
    }

    public static int count() {
        return places.length;
    }

    public static void reset(int i) {
        pages[i] = 0;
    }
}
