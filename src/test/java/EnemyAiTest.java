/*
 * Drives the enemy AI through full game ticks instead of calling it directly. Each test spawns an
 * actor with the GameTest helpers or loads a map. It then presses keys or sets pool fields such as
 * entityData, state, phase, spawnBudget and the charge timers, runs ticks, and checks npc states,
 * live effect counts, dialog pages and player stats. Some tests call start() midway to get a fresh
 * GameContext, so earlier actors are gone for the next case. Each boss is reached by loading one
 * of maps 2 to 5 and looking up the actor tagged 1.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

import engine.world.TileMap;

/** What EnemyAi does, played through GameContext as the MIDlet runs it. */
public class EnemyAiTest extends GameTest {
    /** Holds 5 for a whole attack, facing the way the key walks. */
    void attack(int key) {
        // The tap turns the player before the attack key goes down. hold releases 53 after five
        // ticks, and the five further ticks let the swing and any hit finish before the caller
        // asserts.
        tap(key);
        hold(53, 5);
        ticks(5);
    }

    @Test
    public void regularEnemyChasesAttacksReactsAndDies() {
        // The enemy is placed 46 pixels to the player's right on the same row. With the player on
        // its left, the test expects state 5 and a flipped sprite two ticks later.
        int e = enemy(103, p.getX(0) + 46, p.getY(0));
        ticks(2);
        assertEquals(5, game.npcs.getState(e));
        assertTrue(game.npcs.isFlipped(e));
        boolean attacked = false;
        // State 8 may last only a few ticks, so the loop ORs in every tick rather than checking
        // once at the end.
        for (int t = 0; t < 30; t++) {
            game.tick();
            attacked |= game.npcs.getState(e) == 8;
        }
        assertTrue(attacked);

        // A fresh game keeps the chasing enemy above out of the hit test.
        start();
        e = enemy(103, p.getX(0) + 16, p.getY(0));
        // The tap of 54 faces the player toward larger x, as WalkTest shows. 53 is then pressed
        // and not released, so it stays down for the three ticks and the five after the value is
        // lowered.
        tap(54);
        p.mapKeyDown(53);
        ticks(3);
        assertEquals(11, game.npcs.getState(e));
        // Index 1 of entityData is the value hits lower; any reading below 50 shows the held
        // attack landed.
        assertTrue(game.npcs.entityData[e][1] < 50);
        assertTrue(live(game.effects, 201) > 0);
        assertTrue(game.state.hitTicks > 0);
        // With only 1 left, the next hit from the still-held key finishes the enemy. Seeding
        // CollisionHelper.random fixes any random draw on the death path, so the count of three
        // 211 effects repeats on each run.
        game.npcs.entityData[e][1] = 1;
        CollisionHelper.random = new Random(1);
        ticks(5);
        assertTrue(game.npcs.isRemoved(e));
        assertEquals(3, live(game.effects, 211));
        // counters[1] is expected to hold this single kill.
        assertEquals(1, game.state.counters[1]);
    }

    @Test
    public void pickupsPayByTheirAction() {
        // Starting from 10 points leaves room for the heal pickup's single point to show as 11.
        p.stats[PlayerController.statHitPoints] = 10;
        // Ten type-35 pickups, actions 0 to 9, all sit on the player so that one tick collects
        // them. Only the action byte differs, so it alone decides what each one pays.
        for (int action = 0; action <= 9; action++) {
            game.npcs.spawn(p.getX(0), p.getY(0), (short) 35, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) action, (short) 0);
        }
        game.tick();
        assertEquals(1, p.stats[PlayerController.statFlashSkill]);
        assertEquals(1, p.stats[PlayerController.statQuakeSkill]);
        assertEquals(1, p.stats[PlayerController.statBoltSkill]);
        assertEquals(11, p.stats[PlayerController.statHitPoints]);
        assertEquals(2, game.state.items.counts[0]);
        assertEquals(1, game.state.items.counts[12]);
        assertEquals(1, game.state.items.counts[13]);
        assertTrue(p.stats[PlayerController.statMoney] > 0);
        // Exactly one of the ten is expected to stay live, in state 2, instead of paying out.
        assertEquals(1, live(game.npcs, 35));
        assertEquals(2, game.npcs.getState(find(game.npcs, 35)));
    }

    @Test
    public void potCracksBreaksAndDropsAHeal() {
        // The pot sits 18 pixels below the player, and 56 faces toward larger y, so one attack has
        // to both crack it and break it.
        int pot = enemy(17, p.getX(0), p.getY(0) + 18);
        attack(56);
        assertTrue(game.npcs.isRemoved(pot));
        int drop = find(game.npcs, 35);
        assertEquals(35, game.npcs.getType(drop));
        // The pot's drop is a type-35 pickup left in state 4.
        assertEquals(4, game.npcs.getState(drop));
    }

    @Test
    public void specialKindsWakeDashFadeAndFreeTheBudget() {
        // Map 1 supplies the type 110, 111 and 218 actors found below, so these checks rest on
        // that map's entries.
        load(1);
        int late = find(game.npcs, 110);
        // Standing at (60, 200) wakes the late actor into state 12, phase 2. Seventy ticks later
        // its phase is back to 0 and its y has reached 256 or more.
        p.setPosition(0, 60, 200);
        ticks(1);
        assertEquals(12, game.npcs.getState(late));
        assertEquals(2, game.npcs.getPhase(late));
        ticks(70);
        assertEquals(0, game.npcs.getPhase(late));
        assertTrue(game.npcs.getY(late) >= 256);

        int dasher = find(game.npcs, 111);
        // Standing 36 pixels straight below the dasher sends it into state 15 within one tick.
        p.setPosition(0, game.npcs.getX(dasher), game.npcs.getY(dasher) + 36);
        ticks(1);
        assertEquals(15, game.npcs.getState(dasher));

        int fading = find(game.npcs, 218);
        // One hundred ticks are expected to be enough for the fading actor to remove itself.
        ticks(100);
        assertTrue(game.npcs.isRemoved(fading));

        start();
        // spawnBudget follows the live runners (the boss 91 test checks it equals their count).
        // Killing this type-23 runner lowers it from 5 to 4.
        game.npcs.spawnBudget = 5;
        int runner = enemy(23, p.getX(0), p.getY(0) + 18);
        attack(56);
        assertTrue(game.npcs.isRemoved(runner));
        assertEquals(4, game.npcs.spawnBudget);
    }

    /**
     * Ticks once after the load, then looks up the boss by tag 1.
     */
    int boss(int map) {
        load(map);
        ticks(1);
        return game.npcs.indexOfTag((short) 1);
    }

    @Test
    public void boss90SteersStrikesInAVAndCharges() {
        int b = boss(2);
        int x = game.npcs.getX(b);
        // With the player 40 pixels to the right, one tick moves the boss that way.
        p.setPosition(0, x + 40, 200);
        ticks(1);
        assertTrue(game.npcs.getX(b) > x);
        // Forcing state 12 starts the strike; 19 ticks later, seven 203 effects are expected live.
        game.npcs.setState(b, 12, 0);
        ticks(19);
        assertEquals(7, live(game.effects, 203));
        // Clearing effects makes the later counts of 222 and 215 see only what the charge makes.
        game.effects.clear();
        // With chargeTimerA at 100, the loop waits up to 40 ticks and stops as soon as the boss
        // reaches state 10. By then it should be within 20 pixels of the map's vertical middle,
        // with one 222 effect.
        game.npcs.chargeTimerA = 100;
        for (int t = 0; t < 40 && game.npcs.getState(b) != 10; t++) {
            ticks(1);
        }
        assertEquals(10, game.npcs.getState(b));
        assertTrue(Math.abs(game.npcs.getY(b) - TileMap.getHeight() / 2) < 20);
        assertEquals(1, live(game.effects, 222));
        // Clearing timer A and setting timer B to 300 moves the boss from state 10 to 11 in a tick
        // and leaves six 215 effects.
        game.npcs.chargeTimerA = 0;
        game.npcs.chargeTimerB = 300;
        ticks(1);
        assertEquals(11, game.npcs.getState(b));
        assertEquals(6, live(game.effects, 215));
    }

    @Test
    public void boss91PicksByRegionCallsRunnersAndRingsFireballs() {
        int b = boss(3);
        // Pixel (160, 80), tile (10, 5), is the region that sends boss 91 into state 1.
        p.setPosition(0, 10 * 16, 5 * 16);
        ticks(1);
        assertEquals(1, game.npcs.getState(b));
        // State 13 calls runners. After eight ticks there are at least three type-23 actors, and
        // spawnBudget equals their live count.
        game.npcs.setState(b, 13, 0);
        ticks(8);
        assertTrue(live(game.npcs, 23) >= 3);
        assertEquals(live(game.npcs, 23), game.npcs.spawnBudget);
        // chargeTimerA at 125 with the boss in state 1 gives state 19 and a ring of 16 type-20
        // fireballs in the enemies pool.
        game.npcs.chargeTimerA = 125;
        game.npcs.setState(b, 1, 0);
        ticks(1);
        assertEquals(19, game.npcs.getState(b));
        assertEquals(16, live(game.enemies, 20));
    }

    @Test
    public void boss92LungesMarksAndScatters() {
        int b = boss(4);
        // Sharing the boss's row gives state 1. Moving to y 280 and waiting 12 ticks sets up the
        // frame-timed steps after it.
        p.setPosition(0, 40, game.npcs.getY(b));
        ticks(1);
        assertEquals(1, game.npcs.getState(b));
        p.setPosition(0, 40, 280);
        ticks(12);
        // The static frame counter is set to 49 just before a tick, which moves the boss into
        // state 2. Setting it to 79 later brings three or more 214 effects within seven ticks.
        GameState.frame = 49;
        ticks(1);
        assertEquals(2, game.npcs.getState(b));
        ticks(6);
        assertEquals(1, live(game.effects, 213));
        GameState.frame = 79;
        ticks(7);
        assertTrue(live(game.effects, 214) >= 3);
    }

    @Test
    public void boss93ChargesAndDrops() {
        int b = boss(5);
        // chargeTimerA at 50 starts the charge on the next tick: state 10 and one 219 effect.
        game.npcs.chargeTimerA = 50;
        ticks(1);
        assertEquals(10, game.npcs.getState(b));
        assertEquals(1, live(game.effects, 219));
    }

    @Test
    public void bossDefeatRunsItsPlotAndFreezesIt() {
        int b = boss(2);
        // The maximum is read before the defeat so the reward of 3 can be checked against it.
        int limit = p.stats[PlayerController.statMaxHitPoints];
        // Zeroing the boss's entityData[1] defeats it on the next tick and opens the two-page plot
        // dialog.
        game.npcs.entityData[b][1] = 0;
        ticks(1);
        assertTrue(game.dialog.active);
        assertEquals("The guardian falls.", game.dialog.getPage());
        game.dialog.next();
        assertEquals("The way ahead is open.", game.dialog.getPage());
        game.dialog.next();
        // Once the last page is passed, counters[2] reads 10, the maximum has risen by 3 and the
        // boss's tag is 0.
        assertEquals(10, game.state.counters[2]);
        assertEquals(limit + 3, p.stats[PlayerController.statMaxHitPoints]);
        assertEquals(0, game.npcs.getTag(b));
        // The defeated boss stays frozen: ten more ticks leave its x where it was.
        int x = game.npcs.getX(b);
        ticks(10);
        assertEquals(x, game.npcs.getX(b));
    }

    @Test
    public void mapKillRulesOpenThePatrolEntries() {
        load(63);
        // hitCounter is preset to 19 before onDeath runs with true. On map 63 this sets the patrol
        // entries tagged 0, 1 and 2 to state 1.
        game.npcs.hitCounter = 19;
        game.npcs.onDeath(enemy(103, 100, 100), true);
        for (int tag = 0; tag < 3; tag++) {
            assertEquals(1, game.enemies.getState(game.enemies.indexOfTag((short) tag)));
        }
        // Map 26 pairs type 112 with hitCounter 6. Its rule runs a two-page dialog and sets the
        // entry tagged 4 to state 1.
        load(26);
        game.npcs.hitCounter = 6;
        game.npcs.onDeath(enemy(112, 100, 100), true);
        assertEquals("A pillar rises from the ground.", game.dialog.getPage());
        game.dialog.next();
        assertEquals("The pillar stands.", game.dialog.getPage());
        assertEquals(1, game.enemies.getState(game.enemies.indexOfTag((short) 4)));
    }
}
