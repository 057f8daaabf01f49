import engine.world.Actor;

/**
 * A pool of effects: each entry plays its animation once and is removed when it ends.
 */
public class EffectPool extends Actor {
    public int targetX;
    public int targetY;
    /** x and y offsets of the six effects of a ring. */
    public int[][] ringOffsets = { { 40, 20, -20, -40, -20, 20 }, { 0, 35, 35, 0, -35, -35 } };
    public int activeCount;
    public int skillTimer;
    public int warnTimer;
    public int flashTicks;
    public int quakeTicks;

    public EffectPool(int count, int reserved) {
        super(true);
        allocate(count, (byte) reserved);
    }

    public void actionEnded(int i) {
        setRemoved(i, true);
    }

    /** Advances every live entry and counts them. */
    public void update() {
        activeCount = 0;
        for (int i = 0; i < getCount(); i++) {
            if (!isRemoved(i)) {
                advanceFrame(i);
                activeCount++;
            }
        }
    }
}
