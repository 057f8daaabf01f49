/*
 * Stores many sprites as parallel arrays indexed by entry, so one object serves a whole group such
 * as all enemies. The frame and state tables are static and are loaded once from /actors.txt on
 * the first construction; allocate must be called before any entry is used. Each tick advanceFrame
 * moves an entry by its speed and counts its ticks. When a step's hold is reached it loads the
 * next step's frame, boxes and speed; after the last step it calls actionEnded and then switches
 * to the following state, unless the hook set a state or removed the entry.
 */
package engine.world;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A pool of sprites. Each entry is one sprite with a type, a position, an animation state and
 * the boxes of the frame it shows. The animation data for every type comes from /actors.txt.
 */
public class Actor {
    public boolean enabled;
    public int priority;

    int count;
    /**
     * spawn never hands out entries below reserved; those are filled with spawnAt by index.
     */
    int reserved;
    short[] type;
    int[] x;
    int[] y;
    int[] state;
    int[] step;
    int[] ticks;
    short[] anim;
    boolean[] flipped;
    boolean[] removed;
    boolean[] disabled;
    /**
     * setState sets this flag, and advanceFrame clears it before actionEnded to learn whether the
     * hook chose a new state.
     */
    boolean[] stateSet;
    byte[] variant;
    byte[] subtype;
    byte[] phase;
    byte[] side;
    /**
     * indexOfTag looks up live entries by this value.
     */
    short[] tag;
    int[] speedX;
    int[] speedY;
    // Body box x, y, w, h and attack box x, y, w, h of the frame shown, unmirrored.
    int[][] boxes;

    // type * 1000 + frame id -> {body x, y, w, h, attack x, y, w, h}
    static Hashtable frames;
    // type * 1000 + state -> {following state or -1, then frame, ticks, dx, dy for each step}
    static Hashtable states;
    /**
     * Used when a type has no row for its frame: a 16 by 16 body box centred on the point, and no
     * attack box.
     */
    static final int[] defaultFrame = { -8, -8, 16, 16, 0, 0, 0, 0 };
    /**
     * Used for a state with no row: it loops on itself and shows frame 0 for 4 ticks without
     * moving.
     */
    static final int[] defaultState = { -1, 0, 4, 0, 0 };

    public Actor(boolean enabled) {
        this.enabled = enabled;
        // Every construction calls loadData, but it returns at once after the first load.
        loadData();
    }

    /** Reads a text resource: its lines, trimmed, without blank lines and # comments. */
    public static String[] readLines(String path) {
        Vector lines = new Vector();
        try {
            InputStream in = Actor.class.getResourceAsStream(path);
            // A resource that does not exist gives an empty array rather than an exception. Read
            // errors are swallowed and also give an empty array, because lines are split only
            // after the whole stream is read.
            if (in == null) {
                return new String[0];
            }
            byte[] buf = new byte[4096];
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            in.close();
            String text = new String(out.toByteArray(), "UTF-8");
            int start = 0;
            // The <= keeps text after the last newline; if the text ends with a newline, the final
            // pass takes an empty line and drops it. For example, "a\nb" yields "a" then "b". trim
            // removes carriage returns, so CRLF files read the same.
            while (start <= text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end).trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    lines.addElement(line);
                }
                start = end + 1;
            }
        } catch (java.io.IOException e) {
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Splits a line at spaces into numbers. */
    public static int[] numbers(String line, int from) {
        String[] parts = line.trim().split("\\s+");
        // from skips leading words, such as a row's keyword; any remaining part that is not an
        // integer throws NumberFormatException.
        int[] values = new int[parts.length - from];
        for (int i = 0; i < values.length; i++) {
            values[i] = Integer.parseInt(parts[i + from]);
        }
        return values;
    }

    static synchronized void loadData() {
        if (frames != null) {
            return;
        }
        frames = new Hashtable();
        states = new Hashtable();
        String[] lines = readLines("/actors.txt");
        for (int i = 0; i < lines.length; i++) {
            // Both row kinds key on type * 1000 + id, so "frame 2 5 ..." is stored under 2005; an
            // id of 1000 or more would share a key with the next type.
            int[] v = numbers(lines[i], 1);
            // rest leaves out the two key numbers: 8 box values for a frame, or for a state the
            // following state and then four values for each step.
            int[] rest = new int[v.length - 2];
            System.arraycopy(v, 2, rest, 0, rest.length);
            if (lines[i].startsWith("frame")) {
                frames.put(new Integer(v[0] * 1000 + v[1]), rest);
            } else if (lines[i].startsWith("state")) {
                states.put(new Integer(v[0] * 1000 + v[1]), rest);
            }
        }
    }

    int[] stateData(int i) {
        int[] data = (int[]) states.get(new Integer(type[i] * 1000 + state[i]));
        return data == null ? defaultState : data;
    }

    void loadBoxes(int i) {
        int[] data = (int[]) frames.get(new Integer(type[i] * 1000 + anim[i]));
        boxes[i] = data == null ? defaultFrame : data;
    }

    void loadStep(int i) {
        int[] data = stateData(i);
        // Each step takes four ints after the following-state slot (frame, ticks, dx, dy), so step
        // 1 starts at index 5.
        int at = 1 + step[i] * 4;
        anim[i] = (short) data[at];
        loadBoxes(i);
        // Flipped entries move the other way horizontally; vertical speed is never mirrored.
        this.speedX[i] = flipped[i] ? -data[at + 2] : data[at + 2];
        this.speedY[i] = data[at + 3];
    }

    public void allocate(int count, byte reserved) {
        this.count = count;
        this.reserved = reserved;
        type = new short[count];
        x = new int[count];
        y = new int[count];
        state = new int[count];
        step = new int[count];
        ticks = new int[count];
        anim = new short[count];
        flipped = new boolean[count];
        removed = new boolean[count];
        disabled = new boolean[count];
        stateSet = new boolean[count];
        variant = new byte[count];
        subtype = new byte[count];
        phase = new byte[count];
        side = new byte[count];
        tag = new short[count];
        speedX = new int[count];
        speedY = new int[count];
        boxes = new int[count][];
        // clear marks every entry free and gives each a default box, so the box getters work
        // before any spawn.
        clear();
    }

    public void clear() {
        for (int i = 0; i < count; i++) {
            removed[i] = true;
            if (boxes[i] == null) {
                boxes[i] = defaultFrame;
            }
        }
    }

    public int spawn(int px, int py, short t, byte v, byte sub, boolean flip, String name, byte ph, byte sd, byte st, short tg) {
        // The first free slot at or after reserved is used; when the pool is full nothing changes
        // and the result is -1.
        for (int i = reserved; i < count; i++) {
            if (removed[i]) {
                spawnAt(i, px, py, t, v, sub, flip, name, ph, sd, st, tg);
                return i;
            }
        }
        return -1;
    }

    public void spawnAt(int i, int px, int py, short t, byte v, byte sub, boolean flip, String name, byte ph, byte sd, byte st, short tg) {
        x[i] = px;
        y[i] = py;
        type[i] = t;
        variant[i] = v;
        subtype[i] = sub;
        flipped[i] = flip;
        phase[i] = ph;
        side[i] = sd;
        tag[i] = tg;
        removed[i] = false;
        disabled[i] = false;
        // setState loads the first step's frame, boxes and speed from the type, so the type must
        // be set before it, as it is above.
        setState(i, st, 0);
    }

    /** The hook called when entry i's state plays its last step. */
    public void actionEnded(int i) {
    }

    public void advanceFrame(int i) {
        if (removed[i]) {
            return;
        }
        // Position moves by the current speed before the timing check, so a step held for n ticks
        // moves n times.
        x[i] += speedX[i];
        y[i] += speedY[i];
        int[] data = stateData(i);
        int hold = data[2 + step[i] * 4];
        // A hold of 0 keeps the step forever; otherwise the step ends on the call where the count
        // reaches the hold, for example on the fourth call for hold 4.
        if (hold == 0 || ++ticks[i] < hold) {
            return;
        }
        ticks[i] = 0;
        // The next step exists when its frame slot lies inside the row. With two steps the row has
        // length 9, so step 1 is last, since 1 + 2 * 4 = 9 is not below 9.
        if (1 + (step[i] + 1) * 4 < data.length) {
            step[i]++;
            loadStep(i);
            return;
        }
        stateSet[i] = false;
        actionEnded(i);
        // If the hook called setState or removed the entry, its choice stands; otherwise a
        // following state of -1 restarts the same state.
        if (!stateSet[i] && !removed[i]) {
            setState(i, data[0] < 0 ? state[i] : data[0], 0);
        }
    }

    /** Reloads the speed of the current step and the boxes of the frame shown. */
    public void updateFrame(int i) {
        int[] data = stateData(i);
        int at = 1 + step[i] * 4;
        speedX[i] = flipped[i] ? -data[at + 2] : data[at + 2];
        speedY[i] = data[at + 3];
        loadBoxes(i);
    }

    public void move(int i, byte dx, byte dy) {
        // This speed replaces the step's speed until the next step or setState reloads it;
        // advanceFrame applies it.
        speedX[i] = dx;
        speedY[i] = dy;
    }

    public int getCount() {
        return count;
    }

    public int getState(int i) {
        return state[i];
    }

    public void setState(int i, int s, int st) {
        state[i] = s;
        step[i] = st;
        ticks[i] = 0;
        stateSet[i] = true;
        loadStep(i);
    }

    public int getStep(int i) {
        return step[i];
    }

    public short getAnim(int i) {
        return anim[i];
    }

    public void setAnim(int i, int f) {
        anim[i] = (short) f;
        loadBoxes(i);
    }

    int box(int i, int k) {
        int[] b = boxes[i];
        if (k == 0 || k == 4) {
            // Mirrors an x offset about the entry's point: a box at -8 with width 12 covers -8 to
            // 4, and flipped starts at -(-8 + 12) = -4 and covers -4 to 8.
            return flipped[i] ? -(b[k] + b[k + 2]) : b[k];
        }
        return b[k];
    }

    public int getBoxX(int i) {
        return box(i, 0);
    }

    public int getBoxY(int i) {
        return box(i, 1);
    }

    public byte getBoxWidth(int i) {
        // The cast to byte makes widths and heights above 127 wrap to negative values.
        return (byte) box(i, 2);
    }

    public byte getBoxHeight(int i) {
        return (byte) box(i, 3);
    }

    public int getAttackX(int i) {
        return box(i, 4);
    }

    public int getAttackY(int i) {
        return box(i, 5);
    }

    public byte getAttackWidth(int i) {
        return (byte) box(i, 6);
    }

    public byte getAttackHeight(int i) {
        return (byte) box(i, 7);
    }

    public int getSpeedX(int i) {
        return speedX[i];
    }

    public int getSpeedY(int i) {
        return speedY[i];
    }

    public boolean isFlipped(int i) {
        return flipped[i];
    }

    public void setFlipped(int i, boolean f) {
        flipped[i] = f;
    }

    public boolean isRemoved(int i) {
        return removed[i];
    }

    public void setRemoved(int i, boolean r) {
        removed[i] = r;
    }

    public boolean isDisabled(int i) {
        return disabled[i];
    }

    public boolean canAct(int i) {
        return !disabled[i];
    }

    public void setDisabled(int i, boolean d) {
        disabled[i] = d;
    }

    public byte getVariant(int i) {
        return variant[i];
    }

    public byte getSubtype(int i) {
        return subtype[i];
    }

    public byte getSide(int i) {
        return side[i];
    }

    public short getTag(int i) {
        return tag[i];
    }

    public void setTag(int i, short t) {
        tag[i] = t;
    }

    public int indexOfTag(short t) {
        // Only live entries count, so a removed entry with the same tag is skipped; the lowest
        // matching index is returned.
        for (int i = 0; i < count; i++) {
            if (!removed[i] && tag[i] == t) {
                return i;
            }
        }
        return -1;
    }

    public byte getPhase(int i) {
        return phase[i];
    }

    public void setPhase(int i, byte p) {
        phase[i] = p;
    }

    public short getType(int i) {
        return type[i];
    }

    public int getX(int i) {
        return x[i];
    }

    public int getY(int i) {
        return y[i];
    }

    public void setX(int i, int px) {
        x[i] = px;
    }

    public void setY(int i, int py) {
        y[i] = py;
    }

    public void setPosition(int i, int px, int py) {
        x[i] = px;
        y[i] = py;
    }

    public void setPriority(int p) {
        priority = p;
    }
}
