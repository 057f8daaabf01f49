/*
 * Plays the enemies pool's patrol actors through GameContext ticks and key presses: obstacles,
 * grabbers, the fire trap, switches and door, platforms, ring fireballs and chests. It then checks
 * player state, position and stats along with pool states. Most tests load map 6 and address its
 * actors by fixed pool index (switches 0 to 2, door 3, chest 5, trap 10, ferry 11, lift 12, hazard
 * 13, target 14), so they rest on that map's entry order. A start() call midway gives a fresh game
 * for the next case.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** What PatrolEnemyAi does, played through GameContext as the MIDlet runs it. */
public class PatrolEnemyAiTest extends GameTest {
    /**
     * Wraps enemies.spawn with the byte and short arguments named as these tests use them: variant
     * and subtype, then phase, side and tag.
     */
    int patrol(int type, int x, int y, int variant, int subtype, int phase, int side, int tag) {
        return game.enemies.spawn(x, y, (short) type, (byte) variant, (byte) subtype, false, "", (byte) phase, (byte) side, (byte) 0, (short) tag);
    }

    @Test
    public void obstacleBlocksTheWalk() {
        // An obstacle at (84, 64) stops the player, walking toward larger x, at x 70 within ten
        // ticks.
        patrol(15, 84, 64, 0, 0, 0, 0, 5);
        p.mapKeyDown(54);
        ticks(10);
        assertEquals(70, p.getX(0));
    }

    @Test
    public void grabbersHoldThePlayerAndPairTheKeys() {
        // The grabber's side argument 7 matches the partner's tag 7, and the partner is expected
        // in state 1 once the grab is answered.
        int g = patrol(25, 64, 44, 1, 0, 0, 7, 5);
        int partner = patrol(15, 200, 200, 0, 0, 0, 0, 7);
        // With stageComplete set by hand, the same answer also advances stageIndex to 1.
        game.state.stageComplete = true;
        hold(50, 3);
        ticks(1);
        // Once held, the player targets the grabber, effect 0 turns into type 27, and control mode
        // is modeNone.
        assertEquals(p.stateHeldE, p.getState(0));
        assertEquals(g, p.targetIndices[0]);
        assertEquals(27, game.effects.getType(0));
        assertEquals(PlayerController.modeNone, p.controlMode);
        // Pressing 56 answers the hold before any tick. The grabber goes to state 3, and with the
        // key down for 12 ticks the partner opens.
        p.mapKeyDown(56);
        assertEquals(p.stateTalkE, p.getState(0));
        assertEquals(3, game.enemies.getState(g));
        ticks(12);
        p.mapKeyUp(56);
        assertEquals(1, game.enemies.getState(partner));
        assertEquals(1, game.state.stageIndex);

        start();
        // With subtype 1 the answer is stateDefendB instead. Afterwards, holding 56 for three
        // ticks moves the player to a larger y.
        patrol(25, 64, 44, 1, 1, 0, 7, 5);
        hold(50, 3);
        ticks(1);
        p.mapKeyDown(56);
        assertEquals(p.stateDefendB, p.getState(0));
        ticks(1);
        p.mapKeyUp(56);
        ticks(5);
        int y = p.getY(0);
        hold(56, 3);
        assertTrue(p.getY(0) > y);

        start();
        // The type-18 grabber holds from the side: x 65, stateHeldC and control mode A. A tap of
        // 52 answers it and puts it in state 4.
        int side = patrol(18, 40, 64, 1, 0, 0, 0, 5);
        hold(52, 3);
        ticks(1);
        assertEquals(p.stateHeldC, p.getState(0));
        assertEquals(65, p.getX(0));
        assertEquals(PlayerController.modeA, p.controlMode);
        tap(52);
        assertEquals(p.stateTalkC, p.getState(0));
        assertEquals(4, game.enemies.getState(side));
    }

    @Test
    public void fireTrapBridgesTheRiverUntilItsCountdownEnds() {
        load(6);
        int trap = 10;
        // From (200, 158), tapping 50 gets the player held by the trap at index 10. Tapping 56
        // answers it, and eight ticks later the trap is in state 4.
        p.setPosition(0, 200, 158);
        tap(50);
        ticks(1);
        assertEquals(p.stateHeldE, p.getState(0));
        tap(56);
        ticks(8);
        assertEquals(4, game.enemies.getState(trap));
        // Sixteen ticks on, four type-20 fireballs form the bridge, the first at (240, 160).
        // Standing at (232, 168) for ten ticks must not kill the player.
        ticks(16);
        assertEquals(4, live(game.enemies, 20));
        int first = find(game.enemies, 20);
        assertEquals(240, game.enemies.getX(first));
        assertEquals(160, game.enemies.getY(first));
        p.setPosition(0, 232, 168);
        ticks(10);
        assertNotEquals(p.stateDead, p.getState(0));
        p.setPosition(0, 100, 168);
        // With phase 2 set and the player moved off, 102 ticks are expected to run the countdown
        // to its end and return the trap to state 0.
        game.enemies.setPhase(trap, (byte) 2);
        ticks(102);
        assertEquals(0, game.enemies.getState(trap));
    }

    @Test
    public void switchesInTheMapsOrderOpenTheDoor() {
        load(6);
        // Pressing switches 0, 1 and 2 in that order, one tick apart, sets door 3 to animation 3.
        // The player can then walk past x 176.
        for (int s = 0; s < 3; s++) {
            game.enemies.setState(s, 4, 0);
            ticks(1);
        }
        assertEquals(3, game.enemies.getAnim(3));
        p.setPosition(0, 9 * 16 + 8, 3 * 16 + 8);
        p.mapKeyDown(54);
        ticks(10);
        assertTrue(p.getX(0) > 11 * 16);

        start();
        load(6);
        // The order 1, 0, 2 is wrong for map 6. Two ticks after the last press a hint shows, each
        // switch is back in state 0 and the door's animation is 0.
        game.enemies.setState(1, 4, 0);
        ticks(1);
        game.enemies.setState(0, 4, 0);
        ticks(1);
        game.enemies.setState(2, 4, 0);
        ticks(2);
        assertEquals("\u4ed4\u7ec6\u89c2\u5bdf\u5730\u9762", game.dialog.hintText);
        for (int s = 0; s < 3; s++) {
            assertEquals(0, game.enemies.getState(s));
        }
        assertEquals(0, game.enemies.getAnim(3));

        // Map 42 wants the order 2, 1, 0, and that order gives the door animation 11.
        load(42);
        for (int s = 2; s >= 0; s--) {
            game.enemies.setState(s, 4, 0);
            ticks(1);
        }
        assertEquals(11, game.enemies.getAnim(3));
    }

    @Test
    public void platformsCarryThePlayerOverTheWater() {
        load(6);
        int ferry = 11;
        // Walking right from (221, 256) makes ferry 11 the player's target at once.
        p.setPosition(0, 221, 256);
        tap(54);
        assertEquals(ferry, p.targetIndices[0]);
        // After 40 ticks the player is alive past x 240, and the ferry rests at x 280 in phase 3.
        ticks(40);
        assertNotEquals(p.stateDead, p.getState(0));
        assertTrue(p.getX(0) > 240);
        assertEquals(3, game.enemies.getPhase(ferry));
        assertEquals(280, game.enemies.getX(ferry));

        start();
        load(6);
        int lift = 12;
        // Lift 12 sinks with the player on it. Once the player steps off to x 100, it is back at y
        // 136 after one tick.
        p.setPosition(0, 221, 136);
        tap(54);
        ticks(10);
        assertTrue(game.enemies.getY(lift) > 136);
        assertTrue(p.getY(0) > 136);
        p.setPosition(0, 100, p.getY(0));
        ticks(1);
        assertEquals(136, game.enemies.getY(lift));

        int hit = 14;
        // A type-209 object spawned in the player's pool on entry 14 puts that entry in state 2
        // after one tick.
        p.spawn(game.enemies.getX(hit), game.enemies.getY(hit), (short) 209, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
        ticks(1);
        assertEquals(2, game.enemies.getState(hit));

        int hazard = 13;
        // skipNext is set before the player is moved onto hazard 13. One tick then gives
        // stateHurtC and leaves 14 points.
        p.skipNext = true;
        p.setPosition(0, game.enemies.getX(hazard), game.enemies.getY(hazard));
        ticks(1);
        assertEquals(p.stateHurtC, p.getState(0));
        assertEquals(14, p.stats[PlayerController.statHitPoints]);
    }

    @Test
    public void ringFireballsCountDownThenBurnOut() {
        // spawnRing(10) fills slots 0 to 15 of the fresh enemies pool with fireballs. After 12
        // ticks each is disabled, with one type-216 effect per fireball.
        game.npcs.spawnRing(10);
        assertEquals(16, live(game.enemies, 20));
        ticks(12);
        for (int i = 0; i < 16; i++) {
            assertTrue(game.enemies.isDisabled(i));
        }
        assertEquals(16, live(game.effects, 216));
    }

    @Test
    public void chestsPayAndThePlotChestRunsItsScript() {
        load(6);
        // Standing on chest 5 at tile (3, 18) puts it in state 2. Six ticks later it is disabled,
        // and the hint must be one of the three texts accepted below.
        p.setPosition(0, 3 * 16 + 8, 18 * 16 + 8);
        ticks(1);
        assertEquals(2, game.enemies.getState(5));
        ticks(6);
        assertTrue(game.enemies.isDisabled(5));
        assertTrue(game.dialog.hintVisible);
        String hint = game.dialog.hintText;
        assertTrue(hint.equals("\u83b7\u5f97\u73cd\u54c1") || hint.startsWith("\u83b7\u5f97\u91d1\u94b1") || hint.equals("\u6c14\u8840\u589e\u52a0"));

        // The chest at tile (12, 3) runs its script instead, a two-page letter dialog.
        p.setPosition(0, 12 * 16 + 8, 3 * 16 + 8);
        ticks(7);
        assertEquals("A letter lies in the chest.", game.dialog.getPage());
        game.dialog.next();
        assertEquals("You keep the letter.", game.dialog.getPage());
    }
}
