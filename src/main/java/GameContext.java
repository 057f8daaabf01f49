/*
 * Owns every pool of one game and advances them once per tick. The constructor builds the state,
 * dialog and effects, then the player, then the npc and enemy pools of 60 entries each, and only
 * then places the player, loads the map and centres the camera. tick() updates the player, npcs
 * and enemies entry by entry, then the effect pools, camera and shake, and finally counts each
 * timer down without going below zero.
 */
import engine.world.TileMap;

/**
 * One game: the pools, the state and the dialog, and the tick that runs them.
 */
public class GameContext {
    /**
     * These defaults hold until GameCanvas stores the real screen size before constructing this.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 220;

    public PlayerController player;
    public GameState state;
    public Dialog dialog;
    public EffectPool effects;
    public EnemyAi npcs;
    public PatrolEnemyAi enemies;
    public int shakeTicks;

    public GameContext() {
        state = new GameState(this);
        dialog = new Dialog();
        effects = new EffectPool(40, 1);
        player = new PlayerController(this);
        npcs = new EnemyAi(true, this);
        // These pools reserve no entries, so spawn may fill any of their 60 slots.
        npcs.allocate(60, (byte) 0);
        enemies = new PatrolEnemyAi(true, this);
        enemies.allocate(60, (byte) 0);
        npcs.initArrays();
        enemies.initArrays();
        player.resetPlayer();
        // The player's entry selfId is filled directly with spawnAt at 0, 0; loadMap then sets
        // entry 0's position from the map's entry point.
        player.spawnAt(player.selfId, 0, 0, (short) 0, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, player.stateIdleA, (short) 0);
        state.loadMap();
        TileMap.follow(player.getX(0), player.getY(0), screenWidth, screenHeight);
    }

    /** The view shakes for n ticks. */
    public void shake(int n) {
        shakeTicks = n;
    }

    public void tick() {
        GameState.frame++;
        for (int i = 0; i < player.getCount(); i++) {
            // The player and enemies freeze while a dialog is open; npcs keep animating.
            if (!dialog.active && player.enabled && !player.isRemoved(i)) {
                player.processIndex(i);
            }
        }
        for (int i = 0; i < npcs.getCount(); i++) {
            if (npcs.enabled && !npcs.isRemoved(i)) {
                npcs.updateAction(i);
            }
        }
        for (int i = 0; i < enemies.getCount(); i++) {
            if (!dialog.active && enemies.enabled && !enemies.isRemoved(i)) {
                enemies.updateEntity(i);
            }
        }
        effects.update();
        state.projectiles.update();
        state.attackEffects.update();
        TileMap.follow(player.getX(0), player.getY(0), screenWidth, screenHeight);
        // While shaking, the offset is -2 on even frames and 2 on odd frames.
        TileMap.shakeX = shakeTicks > 0 || effects.quakeTicks > 0 ? (GameState.frame % 2) * 4 - 2 : 0;
        // A hintTicks of 0 never hides the hint; only a count that reaches zero here hides it.
        if (dialog.hintTicks > 0 && --dialog.hintTicks == 0) {
            dialog.hintVisible = false;
        }
        shakeTicks = Math.max(0, shakeTicks - 1);
        effects.quakeTicks = Math.max(0, effects.quakeTicks - 1);
        effects.flashTicks = Math.max(0, effects.flashTicks - 1);
        effects.skillTimer = Math.max(0, effects.skillTimer - 1);
        effects.warnTimer = Math.max(0, effects.warnTimer - 1);
        state.hitTicks = Math.max(0, state.hitTicks - 1);
    }
}
