import java.util.Random;

import engine.world.Actor;
import engine.world.TileMap;

/**
 * Tile collision and random numbers.
 */
public class CollisionHelper {
    public static int tileSize = TileMap.TILE;
    static Random random = new Random();

    /**
     * Moves the box [left, top, right, bottom) by dx, then by dy, as far as the tiles and the
     * map's edges let it, and sets entry i's speed to that. Returns 0, or the blocked direction:
     * 1 up, 2 down, 3 right, 4 left (vertical first).
     */
    public static int moveWithCollision(Actor actor, int i, int left, int top, int right, int bottom, int dx, int dy, int ground, int block) {
        int mx = dx;
        while (mx != 0 && blocked(left + mx, top, right + mx, bottom, ground, block)) {
            mx -= mx > 0 ? 1 : -1;
        }
        int my = dy;
        while (my != 0 && blocked(left + mx, top + my, right + mx, bottom + my, ground, block)) {
            my -= my > 0 ? 1 : -1;
        }
        actor.move(i, (byte) mx, (byte) my);
        if (my != dy) {
            return dy < 0 ? 1 : 2;
        }
        if (mx != dx) {
            return dx > 0 ? 3 : 4;
        }
        return 0;
    }

    /** With ground 1 walls (1) and the block tile stop a box; with ground 0 all but tile 2 do. */
    static boolean blocked(int left, int top, int right, int bottom, int ground, int block) {
        if (left < 0 || top < 0 || right > TileMap.getWidth() || bottom > TileMap.getHeight()) {
            return true;
        }
        for (int ty = top / tileSize; ty <= (bottom - 1) / tileSize; ty++) {
            for (int tx = left / tileSize; tx <= (right - 1) / tileSize; tx++) {
                int tile = TileMap.getTileAt(tx * tileSize, ty * tileSize);
                if (ground == 1 ? tile == 1 || tile == block : tile != 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /** a to b inclusive. */
    public static int randomRange(int a, int b) {
        return a + random.nextInt(b - a + 1);
    }

    /** 0 to n - 1. */
    public static int randomBelow(int n) {
        return random.nextInt(n);
    }
}
