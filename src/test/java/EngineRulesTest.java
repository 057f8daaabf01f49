/*
 * Checks the engine parts directly: Actor's per-frame advance and its actionEnded hook, free-slot
 * search in spawn, EffectPool's reserved entries, CollisionHelper.moveWithCollision's return codes
 * and speed changes, GameState.intersects with a negative size, and what the startup map loads.
 * TileMap is static, so both TileMap.load(0) and new GameContext() set the map that the later tile
 * checks read.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import engine.world.Actor;
import engine.world.TileMap;

/** The rules the game rests on: the advance and its hook, collision, spawn slots, boxes, the map. */
public class EngineRulesTest {
    @Test
    public void advanceEntersTheFollowingStateUnlessTheHookSetsOne() {
        // The anonymous subclass overrides actionEnded so that a type-1 actor goes to state 7 when
        // its action ends, in place of the state the advance would enter.
        Actor pool = new Actor(true) {
            public void actionEnded(int i) {
                if (getType(i) == 1) {
                    setState(i, 7, 0);
                }
            }
        };
        // The pool has four slots, and the spawns below fill them in order: indices 0, 1, 2 and 3.
        pool.allocate(4, (byte) 0);
        // Action 14 gives speed x 3, so four advances reach x 12 (4 × 3). The actor ends in state
        // 5 because the hook leaves type 0 alone.
        pool.spawn(0, 0, (short) 0, (byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 14, (short) 0);
        assertEquals(3, pool.getSpeedX(0));
        for (int t = 0; t < 4; t++) {
            pool.advanceFrame(0);
        }
        assertEquals(12, pool.getX(0));
        assertEquals(5, pool.getState(0));
        // For type 1 with action 2, the hook's state 7 holds after four advances.
        pool.spawn(0, 0, (short) 1, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 2, (short) 0);
        for (int t = 0; t < 4; t++) {
            pool.advanceFrame(1);
        }
        assertEquals(7, pool.getState(1));
        // Action 4 with tag 5: after 50 advances the step counter is back to 0, and indexOfTag
        // finds slot 2 by its tag.
        pool.spawn(0, 0, (short) 27, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 4, (short) 5);
        for (int t = 0; t < 50; t++) {
            pool.advanceFrame(2);
        }
        assertEquals(0, pool.getStep(2));
        assertEquals(2, pool.indexOfTag((short) 5));
        // This fourth spawn takes the last slot, so the fifth finds none and returns -1.
        pool.spawn(0, 0, (short) 9, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
        assertEquals(-1, pool.spawn(0, 0, (short) 9, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0));
    }

    @Test
    public void spawnKeepsOffTheReservedEntries() {
        // EffectPool(6, 3) keeps its first three entries out of spawn's search, so spawn starts at
        // 3. spawnAt still writes entry 0 directly, and the next spawn takes 4.
        EffectPool pool = new EffectPool(6, 3);
        assertEquals(3, pool.spawn(0, 0, (short) 201, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0));
        pool.spawnAt(0, 5, 5, (short) 201, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
        assertEquals(4, pool.spawn(0, 0, (short) 201, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0));
        // Four updates remove the type-201 entries at 0 and 3, and activeCount is then expected to
        // read 3.
        for (int t = 0; t < 4; t++) {
            pool.update();
        }
        assertTrue(pool.isRemoved(0));
        assertTrue(pool.isRemoved(3));
        assertEquals(3, pool.activeCount);
    }

    @Test
    public void collisionReportsTheBlockedWay() {
        // Map 0's tiles decide each result, so every box below is placed against its walls and its
        // fatal tile.
        TileMap.load(0);
        Actor a = new Actor(true);
        a.allocate(1, (byte) 0);
        a.spawnAt(0, 0, 0, (short) 0, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
        // The actor's box runs from (20, 20) to (30, 30) and asks to move (0, -6). The block above
        // returns 1 and cuts speed y from -6 to -4.
        assertEquals(1, CollisionHelper.moveWithCollision(a, 0, 20, 20, 30, 30, 0, -6, 1, 2));
        assertEquals(-4, a.getSpeedY(0));
        // Blocks below, right and left return 2, 3 and 4, and a blocked right move zeroes speed x.
        // A free diagonal returns 0.
        assertEquals(2, CollisionHelper.moveWithCollision(a, 0, 20, 230, 30, 238, 0, 6, 1, 2));
        assertEquals(3, CollisionHelper.moveWithCollision(a, 0, 300, 20, 310, 30, 6, 0, 1, 2));
        assertEquals(0, a.getSpeedX(0));
        assertEquals(4, CollisionHelper.moveWithCollision(a, 0, 18, 40, 28, 50, -6, 0, 1, 2));
        assertEquals(0, CollisionHelper.moveWithCollision(a, 0, 40, 40, 50, 50, 4, 4, 1, 2));
        // Enemies keep off the fatal tile; a platform stays over it.
        assertEquals(2, CollisionHelper.moveWithCollision(a, 0, 50, 160, 60, 170, 0, 8, 1, 2));
        // Only the last argument changes, 3 instead of 2, and the same move over the fatal tile
        // returns 0.
        assertEquals(0, CollisionHelper.moveWithCollision(a, 0, 50, 160, 60, 170, 0, 8, 1, 3));
        // With trailing arguments 0 and 1, a 16-pixel move right is cut to 12 and still reports 3.
        assertEquals(3, CollisionHelper.moveWithCollision(a, 0, 90, 180, 100, 190, 16, 0, 0, 1));
        assertEquals(12, a.getSpeedX(0));
    }

    @Test
    public void intersectsRunsANegativeSizeTheOtherWay() {
        GameState state = new GameContext().state;
        // Each box is x, y, width, height. A height of -320 runs upward from y 100 and so covers
        // the box at (105, 0); with +320 it runs down and misses it.
        assertTrue(state.intersects(100, 100, 20, -320, 105, 0, 4, 4));
        assertFalse(state.intersects(100, 100, 20, 320, 105, 0, 4, 4));
        // Boxes that only share the edge at x 10 are not counted as intersecting.
        assertFalse(state.intersects(0, 0, 10, 10, 10, 0, 5, 5));
    }

    @Test
    public void mapFileFillsTilesEntryAndPools() {
        // Constructing GameContext loads the startup map, so TileMap and GameState.respawnX are
        // read without a load call.
        GameContext game = new GameContext();
        assertEquals(1, TileMap.getTileAt(5, 5));
        assertEquals(0, TileMap.getTileAt(20, 20));
        // Lookups take pixels: (48, 176) is tile (3, 11). A point off the left edge, (-1, 20),
        // reads as tile 1.
        assertEquals(2, TileMap.getTileAt(3 * 16, 11 * 16));
        assertEquals(1, TileMap.getTileAt(-1, 20));
        assertEquals(320, TileMap.getWidth());
        assertEquals(4, GameState.respawnX);
        assertEquals(64, game.player.getX(0));
        assertEquals(102, game.npcs.getType(0));
        assertEquals(14 * 16 + 8, game.npcs.getX(0));
        // getPortalAt returns an array whose first element is -1 where there is no portal.
        assertEquals(-1, TileMap.getPortalAt(20, 20)[0]);
    }
}
