/*
 * Exercises the player controller through key presses and ticks. The cases are attacks and slot
 * combos through the attack-effect pool, enemy hits, death and respawn, hint and event tiles,
 * portals, npc talk, skills unlocked by pickups, and the throw. Most tests first tap a direction
 * to set the facing. They then read the player's state constants, stats, targetIndex and pool
 * slots, the effect counters and the dialog.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** What the player does, played through GameContext as the MIDlet runs it. */
public class PlayerControllerTest extends GameTest {
    @Test
    public void attackRepeatsWhileHeldHitsAndEndsInIdle() {
        // After the downward tap, the enemy 18 pixels below is in reach. Pressing 53 enters
        // stateUseA at once and makes attack effect 0 a live type 205.
        tap(56);
        int e = enemy(103, p.getX(0), p.getY(0) + 18);
        p.mapKeyDown(53);
        assertEquals(p.stateUseA, p.getState(0));
        assertEquals(205, game.state.attackEffects.getType(0));
        assertFalse(game.state.attackEffects.isRemoved(0));
        // Held for six ticks, the attack keeps stateUseA and lowers the enemy's entityData[1].
        // Five ticks after release the player settles in stateIdleA.
        ticks(6);
        assertEquals(p.stateUseA, p.getState(0));
        assertTrue(game.npcs.entityData[e][1] < 50);
        p.mapKeyUp(53);
        ticks(5);
        assertEquals(p.stateIdleA, p.getState(0));
    }

    @Test
    public void enemyAttackKnocksBackCostsAPointAndEndsTheGameAtZero() {
        tap(50);
        // Forcing the type-100 enemy 16 pixels above into state 6 lands a strike within four
        // ticks: stateHurtB and 14 points.
        int e = enemy(100, p.getX(0), p.getY(0) - 16);
        game.npcs.setState(e, 6, 0);
        ticks(4);
        assertEquals(p.stateHurtB, p.getState(0));
        assertEquals(14, p.stats[PlayerController.statHitPoints]);
        // The knockback shows as a larger y four ticks later, back in stateIdleB.
        int y = p.getY(0);
        ticks(4);
        assertEquals(p.stateIdleB, p.getState(0));
        assertTrue(p.getY(0) > y);
        // With 0 points, the next strike from the enemy directly above ends the game by setting
        // GameState.mode to 5.
        p.stats[PlayerController.statHitPoints] = 0;
        p.setPosition(0, game.npcs.getX(e), game.npcs.getY(e) + 16);
        game.npcs.setState(e, 6, 0);
        ticks(4);
        assertEquals(5, GameState.mode);
    }

    @Test
    public void fatalTileKillsAndTheDeathEndsAtTheEntryPoint() {
        tap(56);
        // Tile (4, 12) is fatal. Eight ticks after the death the player is in stateIdleA at the
        // entry point (64, 64).
        p.setPosition(0, 4 * 16 + 8, 12 * 16 + 8);
        game.tick();
        assertEquals(p.stateDead, p.getState(0));
        ticks(8);
        assertEquals(p.stateIdleA, p.getState(0));
        assertEquals(4 * 16, p.getX(0));
        assertEquals(4 * 16, p.getY(0));
    }

    @Test
    public void saveHintShowsOnce() {
        // Tile (16, 2) shows its hint on the first tick. The hint is gone after 30 ticks and stays
        // hidden five ticks later, though the player never leaves the tile.
        p.setPosition(0, 16 * 16 + 8, 2 * 16 + 8);
        game.tick();
        assertTrue(game.dialog.hintVisible);
        assertEquals("\u6ce8\u610f\u4fdd\u5b58", game.dialog.hintText);
        ticks(30);
        assertFalse(game.dialog.hintVisible);
        ticks(5);
        assertFalse(game.dialog.hintVisible);
    }

    @Test
    public void portalsNeedTheFacingAndAnOpenGate() {
        // Facing after a tap of 56, the portal tile (9, 1) does nothing. After stepping to (9, 3),
        // tapping 50 and coming back, it takes the player to map 1 at (144, 272).
        tap(56);
        p.setPosition(0, 9 * 16 + 8, 16 + 8);
        game.tick();
        assertEquals(0, game.state.mapId);
        p.setPosition(0, 9 * 16 + 8, 3 * 16 + 8);
        game.tick();
        tap(50);
        p.setPosition(0, 9 * 16 + 8, 16 + 8);
        game.tick();
        assertEquals(1, game.state.mapId);
        assertEquals(9 * 16, p.getX(0));
        assertEquals(17 * 16, p.getY(0));

        start();
        // Tile (19, 8) holds a closed gate, so the map stays 0 and a hint is shown.
        p.setPosition(0, 19 * 16 + 8, 8 * 16 + 8);
        game.tick();
        assertEquals(0, game.state.mapId);
        assertEquals("\u65e0\u6cd5\u8fdb\u5165", game.dialog.hintText);
    }

    @Test
    public void eventTileOpensItsScriptOnce() {
        // The enemy is placed on the tile above before the player steps onto event tile (8, 3),
        // which opens the sign dialog.
        int e = enemy(103, 8 * 16 + 8, 2 * 16 + 8);
        p.setPosition(0, 8 * 16 + 8, 3 * 16 + 8);
        game.tick();
        assertTrue(game.dialog.active);
        assertEquals("A sign, worn by the rain.", game.dialog.getPage());
        // With the dialog open, the enemy in state 3 still moves down over 40 ticks, and the
        // player keeps 15 points.
        game.npcs.setState(e, 3, 0);
        int y = game.npcs.getY(e);
        ticks(40);
        assertTrue(game.npcs.getY(e) > y);
        assertEquals(15, p.stats[PlayerController.statHitPoints]);
        game.dialog.next();
        assertEquals("North: the field.", game.dialog.getPage());
        game.dialog.next();
        assertFalse(game.dialog.active);
        // Two more ticks on the same tile do not reopen the dialog.
        ticks(2);
        assertFalse(game.dialog.active);
    }

    @Test
    public void talkOpensTheNpcEventThenASayLine() {
        // Standing at (226, 72) beside npc 0 makes it the target, and projectiles slot 0 shows a
        // live type-27 marker.
        p.setPosition(0, 14 * 16 + 2, 4 * 16 + 8);
        ticks(2);
        assertEquals(0, p.targetIndex);
        assertEquals(27, game.state.projectiles.getType(0));
        assertFalse(game.state.projectiles.isRemoved(0));
        // The first tap of 53 runs the npc's event pages. Once they are passed, another tap gives
        // one of two say lines.
        tap(53);
        assertEquals("Welcome, traveller.", game.dialog.getPage());
        game.dialog.next();
        game.dialog.next();
        tap(53);
        assertTrue(game.dialog.getPage().equals("Nice weather today.") || game.dialog.getPage().equals("Take care out there."));
        game.dialog.next();
        // Walking away clears targetIndex to -1 and removes the marker.
        p.setPosition(0, 4 * 16, 4 * 16);
        ticks(2);
        assertEquals(-1, p.targetIndex);
        assertTrue(game.state.projectiles.isRemoved(0));
    }

    @Test
    public void skillsUnlockedByPickupsFlashQuakeAndShoot() {
        load(1);
        // Map 1's pickups at tiles (3, 15), (5, 15) and (7, 15) take one tick each and unlock
        // flash, quake and bolt.
        for (int tx = 3; tx <= 7; tx += 2) {
            p.setPosition(0, tx * 16 + 8, 15 * 16 + 8);
            game.tick();
        }
        assertEquals(1, p.stats[PlayerController.statFlashSkill]);
        assertEquals(1, p.stats[PlayerController.statQuakeSkill]);
        assertEquals(1, p.stats[PlayerController.statBoltSkill]);
        tap(56);
        // After a tap of 56, key 49 casts the flash, which starts flashTicks and leaves
        // statistics[6] at 1.
        tap(49);
        assertTrue(game.effects.flashTicks > 0);
        assertEquals(1, game.state.statistics[6]);

        // This enemy starts with 50 in entityData[1]. Key 51 starts the quake, but the enemy still
        // has 50 after 29 ticks; two ticks later it has 49 and type-210 effects are live.
        int e = game.npcs.spawn(200, 100, (short) 100, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 1, (byte) 0, (short) 9);
        tap(51);
        assertTrue(game.effects.quakeTicks > 0);
        ticks(29);
        assertEquals(50, game.npcs.entityData[e][1]);
        ticks(2);
        assertEquals(49, game.npcs.entityData[e][1]);
        assertTrue(live(game.effects, 210) > 0);

        // Key 55 adds eight type-221 bolts to the player pool. Nine ticks later every entry after
        // slot 0 has been removed.
        tap(55);
        assertEquals(8, live(p, 221));
        ticks(9);
        for (int i = 1; i < p.getCount(); i++) {
            assertTrue(p.isRemoved(i));
        }
    }

    @Test
    public void throwFliesToTheWallAndIsRemoved() {
        // The throw skill is set directly. Facing after 54, holding 48 enters stateThrowC, and
        // releasing after five ticks returns to stateIdleC.
        p.stats[PlayerController.statThrowSkill] = 1;
        tap(54);
        p.mapKeyDown(48);
        assertEquals(p.stateThrowC, p.getState(0));
        ticks(5);
        p.mapKeyUp(48);
        assertEquals(p.stateIdleC, p.getState(0));
        int x = p.getX(0);
        // The thrown type-209 object is in player pool slot 3. The loop runs until it is removed
        // or 80 ticks pass, noting whether it was ever seen in state 3 first.
        int w = 3;
        assertEquals(209, p.getType(w));
        boolean hit = false;
        for (int t = 0; t < 80 && !p.isRemoved(w); t++) {
            game.tick();
            hit |= !p.isRemoved(w) && p.getState(w) == 3;
        }
        assertTrue(hit);
        assertTrue(p.isRemoved(w));
        // The object ends past x 280 while the player stays at the x where the throw began.
        assertTrue(p.getX(w) > 280);
        assertEquals(x, p.getX(0));
    }

    @Test
    public void combosRunTheSlotsAndTheSpellBeamHits() throws Exception {
        // With slotIndices set to 2 and 3, holding 53 runs on into stateMagicA and then
        // stateSpellA. Attack effects 3 and 4 become types 206 and 207.
        p.slotIndices[0] = 2;
        p.slotIndices[1] = 3;
        tap(56);
        // The enemy stands 100 pixels below the downward-facing player, where the test expects the
        // spell beam to reach it.
        int e = enemy(103, p.getX(0), p.getY(0) + 100);
        p.mapKeyDown(53);
        ticks(5);
        assertEquals(p.stateMagicA, p.getState(0));
        ticks(3);
        assertEquals(206, game.state.attackEffects.getType(3));
        ticks(3);
        assertEquals(p.stateSpellA, p.getState(0));
        ticks(3);
        assertEquals(207, game.state.attackEffects.getType(4));
        ticks(2);
        assertEquals(39, p.getAnim(0));
        assertTrue(game.npcs.entityData[e][1] < 50);
        // paintEffect needs a real Graphics, taken from Screen. After two paints at 176,
        // attackWidth reads 16 and type-208 effects are live.
        p.paintEffect(Screen.graphics(), 176);
        p.paintEffect(Screen.graphics(), 176);
        assertEquals(16, p.attackWidth);
        assertTrue(live(game.effects, 208) > 0);
    }
}
