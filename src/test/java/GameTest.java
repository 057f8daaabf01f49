import org.junit.Before;

import engine.logic.script.EventTable;
import engine.world.Actor;

/** Starts a game as the MIDlet does, with helpers to play it. */
public abstract class GameTest {
    GameContext game;
    PlayerController p;

    @Before
    public void start() {
        GameState.mode = 0;
        for (int i = 0; i < EventTable.count(); i++) {
            EventTable.status[i] = 0;
        }
        game = new GameContext();
        p = game.player;
    }

    void load(int map) {
        game.state.mapId = map;
        game.state.loadMap();
    }

    void ticks(int n) {
        for (int i = 0; i < n; i++) {
            game.tick();
        }
    }

    /** Presses a key for n ticks and lets it go. */
    void hold(int key, int n) {
        p.mapKeyDown(key);
        ticks(n);
        p.mapKeyUp(key);
    }

    /** Presses a key for one tick and lets it go. */
    void tap(int key) {
        hold(key, 1);
    }

    static int live(Actor pool, int type) {
        int n = 0;
        for (int i = 0; i < pool.getCount(); i++) {
            n += !pool.isRemoved(i) && pool.getType(i) == type ? 1 : 0;
        }
        return n;
    }

    static int find(Actor pool, int type) {
        for (int i = 0; i < pool.getCount(); i++) {
            if (!pool.isRemoved(i) && pool.getType(i) == type) {
                return i;
            }
        }
        return -1;
    }

    int enemy(int type, int x, int y) {
        int i = game.npcs.spawn(x, y, (short) type, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 9);
        ticks(1);
        return i;
    }
}
