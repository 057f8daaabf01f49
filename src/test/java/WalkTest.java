/*
 * Walks the player on the startup map. Five ticks of 54 move it 15 pixels toward larger x,
 * unflipped, in stateWalkC, and release gives stateIdleC. Forty ticks of key 1 stop it against a
 * wall at y 22 in stateWalkB, and one tick of key 2 flips it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WalkTest {
    @Test
    public void playerWalksAndAWallStopsIt() {
        GameContext game = new GameContext();
        PlayerController p = game.player;
        int x0 = p.getX(0);
        int y0 = p.getY(0);
        p.mapKeyDown(54);
        for (int i = 0; i < 5; i++) {
            game.tick();
        }
        assertEquals(p.stateWalkC, p.getState(0));
        assertFalse(p.isFlipped(0));
        assertEquals(x0 + 15, p.getX(0));
        p.mapKeyUp(54);
        game.tick();
        assertEquals(p.stateIdleC, p.getState(0));
        p.mapKeyDown(1);
        for (int i = 0; i < 40; i++) {
            game.tick();
        }
        assertEquals(p.stateWalkB, p.getState(0));
        assertEquals(22, p.getY(0));
        p.mapKeyUp(1);
        p.mapKeyDown(2);
        game.tick();
        assertTrue(p.isFlipped(0));
    }
}
