import engine.logic.script.EventTable;
import engine.world.Actor;
import engine.world.TileMap;

/**
 * The state of a game in progress: the map, counters, the effect pools of the player's attacks
 * and what the screen shows.
 */
public class GameState {
    public static int frame;
    /** 5 is game over. */
    public static int mode;
    public static int respawnX;
    public static int respawnY;

    public boolean paused;
    public int mapId;
    public int entryPoint;
    public int level = 1;
    public int[] counters = new int[10];
    public int[] statistics = new int[10];
    public Inventory items = new Inventory();
    public EffectPool projectiles = new EffectPool(10, 1);
    public EffectPool attackEffects = new EffectPool(10, 5);

    public boolean alerted;
    public boolean gateOneOpen;
    public boolean gateTwoOpen;
    public boolean gateThreeOpen;
    public boolean inTransition;
    public boolean saveHintShown;
    public boolean shakeFlag;
    public boolean stageComplete;
    public int stageIndex;
    public int horizontalPresses;
    public int verticalPresses;
    public int modeTimer;

    public int hitValue;
    public int hitTicks;
    public int hitX;
    public int hitY;

    GameContext game;

    public GameState(GameContext game) {
        this.game = game;
    }

    /** A negative width or height runs that box the other way from its x or y. */
    public boolean intersects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return overlaps(ax, aw, bx, bw) && overlaps(ay, ah, by, bh);
    }

    /** Whether the spans from a by aw and from b by bw overlap, either size running either way. */
    static boolean overlaps(int a, int aw, int b, int bw) {
        return Math.min(a, a + aw) < Math.max(b, b + bw) && Math.min(b, b + bw) < Math.max(a, a + aw);
    }

    /** Loads map mapId, fills the pools from its actor rows and puts the player at entryPoint. */
    public void loadMap() {
        TileMap.load(mapId);
        int[] entry = TileMap.getEntry(entryPoint);
        respawnX = entry[0];
        respawnY = entry[1];
        for (int i = 1; i < game.player.getCount(); i++) {
            game.player.setRemoved(i, true);
        }
        game.npcs.clear();
        game.enemies.clear();
        game.effects.clear();
        projectiles.clear();
        attackEffects.clear();
        for (int i = 0; i < TileMap.actors.size(); i++) {
            String row = (String) TileMap.actors.elementAt(i);
            int[] v = Actor.numbers(row, 2);
            Actor pool = row.indexOf(" npcs ") > 0 ? (Actor) game.npcs : game.enemies;
            pool.spawn(v[1] * CollisionHelper.tileSize + 8, v[2] * CollisionHelper.tileSize + 8, (short) v[0], (byte) v[3], (byte) v[4], v[5] == 1, "", (byte) v[6], (byte) v[7], (byte) v[8], (short) v[9]);
        }
        game.npcs.resetAllCounters();
        game.enemies.resetStates();
        game.player.setPosition(0, respawnX * CollisionHelper.tileSize, respawnY * CollisionHelper.tileSize);
    }

    /** The open dialog is the current event's script: closing it finishes the event. */
    public void startScript() {
        game.dialog.eventRow = EventTable.current;
    }

    public void showHit(int value, int ticks, int sx, int sy) {
        hitValue = value;
        hitTicks = ticks;
        hitX = sx;
        hitY = sy;
    }
}
