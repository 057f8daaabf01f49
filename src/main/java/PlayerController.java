/*
 * Runs the player and the short-lived entities it spawns, all kept in this actor's entity pool and
 * told apart by type. Each tick, processIndex moves, collides and animates one entity index, and
 * it can start map changes, scripts and deaths. actionEnded reacts when an entity's animation
 * finishes, chaining the item sequence, respawning the dead player and removing spent projectiles.
 * mapKeyDown and mapKeyUp turn raw key codes into control codes 1 to 12, negative on release, and
 * onControlKey turns those into state changes. The busy flag pairs each press with its release,
 * attackWidth links paintEffect to spawnParticles, and resetPlayer sets the starting stats, slots
 * and targets.
 */
import javax.microedition.lcdui.Graphics;

import engine.logic.script.EventTable;
import engine.world.Actor;
import engine.world.TileMap;

/**
 * Every int i passed to the inherited Actor methods is an entity index in this pool. processIndex
 * and actionEnded branch on getType(i), so the player (type selfId) and spawned types 209, 221,
 * 212 and 216 share one update path.
 */
public class PlayerController extends Actor {

    /**
     * Shared context used for map state, the dialog box, the npc and enemy pools and the effect
     * layer.
     */
    private GameContext game;

    /**
     * Set by control 8. While true, processIndex counts pendingTicks up and then calls
     * showEntities once.
     */
    public boolean pending;
    /**
     * Counts from 0 to 30 while pending is set. processIndex calls showEntities on the tick after
     * it reaches 30 and then zeroes it. Controls 7 and 8 act only while it is 0, so a second quake
     * cannot start during the countdown.
     */
    public int pendingTicks;

    /**
     * State ids are used in arithmetic. Each A/B/C triple is ordered by direction 0, 1, 2, so
     * stateUseA + direction and the slot formula in actionEnded land on the right member. Renumbering
     * a triple or changing its order breaks those sums.
     */
    public byte stateEmpty = 0;
    public byte statePrepare = 1;
    public byte stateWaitA = 2;
    public byte stateIdleA = 3;
    public byte stateIdleB = 4;
    public byte stateIdleC = 5;
    public byte stateWalkA = 6;
    public byte stateWalkB = 7;
    public byte stateWalkC = 8;
    public byte stateUseA = 9;
    public byte stateUseB = 10;
    public byte stateUseC = 11;
    public byte stateHurtA = 12;
    public byte stateHurtB = 13;
    public byte stateHurtC = 14;
    public byte stateOpenA = 15;
    public byte stateOpenB = 16;
    public byte stateOpenC = 17;
    public byte stateItemA = 18;
    public byte stateItemB = 19;
    public byte stateItemC = 20;
    public byte stateItem2A = 21;
    public byte stateItem2B = 22;
    public byte stateItem2C = 23;
    public byte stateMagicA = 24;
    public byte stateMagicB = 25;
    public byte stateMagicC = 26;
    public byte stateSpellA = 27;
    public byte stateSpellB = 28;
    public byte stateSpellC = 29;
    public byte stateTalkA = 30;
    public byte stateTalkB = 31;
    public byte stateTalkC = 32;
    public byte stateTalkD = 33;
    public byte stateTalkE = 34;
    public byte stateTalkF = 35;
    public byte stateDefendA = 36;
    public byte stateDefendB = 37;
    public byte stateDefendC = 38;

    /**
     * 42 sits outside every triple, so range tests such as stateUseA..stateUseC or
     * stateItemA..stateSpellC never match the dead state.
     */
    public byte stateDead = 42;

    /**
     * 39 to 41 are checked one by one in startPairedAction and in key-release handling, not
     * through direction arithmetic.
     */
    public byte stateTalkG = 39;
    public byte stateTalkH = 40;
    public byte stateTalkI = 41;
    /**
     * The held states are read only in startPairedAction, which tests them in the pairs D/A, E/B
     * and F/C.
     */
    public byte stateHeldA = 49;
    public byte stateHeldB = 50;
    public byte stateHeldC = 51;
    public byte stateHeldD = 52;
    public byte stateHeldE = 53;
    public byte stateHeldF = 54;

    /**
     * The throw ids are compared one by one in processIndex and actionEnded, so their order does
     * not matter to any sum.
     */
    public byte stateThrowA = 43;
    public byte stateThrowB = 44;
    public byte stateThrowC = 45;

    /**
     * 0, 1 and 2 select the A, B and C member of each state triple, and 2 means sideways with the
     * flip flag giving the side. resetPlayer stores 3, which none of the direction branches in
     * resetIdle, setWalkState, setUseState or setThrowState match, so those change no state until
     * a direction key sets 0, 1 or 2.
     */
    public byte direction;

    /**
     * Compared with entity types in processIndex and actionEnded, and also passed as the entity
     * index for the player's own state, flip and position.
     */
    public byte selfId;
    /**
     * Four item slots. Each holds -1 for empty, or a group number g that actionEnded turns into
     * state g * 3 + stateItemA + direction: g = 0 gives Item, 1 gives Item2, 2 gives Magic and 3
     * gives Spell.
     */
    public byte[] slotIndices;
    /**
     * Position in slotIndices of the next action to play. The increments in actionEnded can leave
     * it at 4, which is wrapped back to 0 before the array is read again.
     */
    public byte slotCursor;
    /**
     * Beam width in pixels. paintEffect draws the beam at this width and shrinks it by 2 per drawn
     * frame, spawnParticles emits a particle at the widths 16, 14, 12, 10 and 8, and any non-spell
     * state restores it to 20.
     */
    public byte attackWidth;
    /**
     * Set by spawnParticles to the player's screen distance to the edge the beam points at,
     * divided by 50.
     */
    public byte shakeLevel;
    /**
     * Incremented once for each beam particle spawned. In this class it is only reset to 0, never
     * read.
     */
    public byte effectCount;
    public byte effectPhase;
    /**
     * Entry 0 is the enemy index used by startPairedAction. A negative value gives mode -1 there.
     */
    public int[] targetIndices;
    /**
     * Npc index that a fire press talks to, or -1 when there is none, in which case the press
     * starts a use attack instead.
     */
    public int targetIndex;

    /**
     * Compared with modeNone, modeA and modeB in startPairedAction to choose which keys pair the
     * player with the targeted enemy.
     */
    public byte controlMode;

    /**
     * These are the values controlMode can take in startPairedAction.
     */
    static byte modeNone = 0;
    static byte modeA = 1;
    static byte modeB = 2;

    /**
     * Added to the speed of every entity index, not only the player's, when processIndex computes
     * the move for a tick.
     */
    public byte offsetX;
    public byte offsetY;
    /**
     * Latch between a press and its release. onControlKey ignores presses while it is set, and
     * actionEnded chains a finished use animation into the slot sequence only while it is still
     * set.
     */
    public boolean busy;
    /**
     * When set, processIndex skips the tile-2 death check for one tick and then clears the flag.
     */
    public boolean skipNext;
    /**
     * Indexed by the stat constants below. Twenty entries are allocated for sixteen named indices.
     */
    public int[] stats;

    /**
     * Indices into stats. The skill entries enable controls 6 to 9 only when they equal exactly 1.
     */
    public static int statHitPoints = 0;
    public static int statMaxHitPoints = 1;
    public static int statDamage = 2;
    public static int statMoney = 3;
    public static int statThrowSkill = 4;
    public static int statFlashSkill = 5;
    public static int statQuakeSkill = 6;
    public static int statBoltSkill = 7;
    public static int statToggleG = 8;
    public static int statToggleH = 9;
    public static int statToggleI = 10;
    public static int statToggleJ = 11;
    public static int statToggleK = 12;
    public static int statToggleL = 13;
    public static int statToggleM = 14;
    public static int statToggleN = 15;

    /**
     * Set to -1 by resetPlayer and to 30 by loseHitPoint.
     */
    public byte pendingAction;
    /**
     * Number of the last random npc line, shown as the dialog entry "say" plus this number.
     */
    public byte sayIndex;

    /**
     * Portal latch used by enterMap. It stays set while the player stands on any portal tile and
     * clears on the first tick off one, so each visit to a portal loads at most one map.
     */
    boolean transferring;

    /**
     * Fills the target array with -1 and sizes the slots and stats. The slots stay 0, not -1,
     * until resetPlayer runs.
     */
    public PlayerController(GameContext g) {
        super(true);
        // -1 means no target. startPairedAction reads the first entry.
        targetIndices = new int[] { -1, -1 };
        attackWidth = 20;
        shakeLevel = 0;
        effectCount = 0;
        effectPhase = 0;
        pendingTicks = 0;
        pendingAction = 0;
        sayIndex = -1;
        transferring = false;
        game = g;
        slotIndices = new byte[4];
        stats = new int[20];
        allocate(30, (byte) 3);
    }

    /**
     * Restores a fresh player: stats, skills, money, targets and the cursor, with every slot
     * marked empty. It clears busy and pending so no half-finished press or quake carries over.
     */
    public void resetPlayer() {
        // The maximum is set before the hit points copy it, so the hit points start at 15.
        stats[statMaxHitPoints] = 15;
        stats[statDamage] = 1;
        stats[statHitPoints] = stats[statMaxHitPoints];
        stats[statToggleI] = 0;
        stats[statThrowSkill] = 0;
        stats[statFlashSkill] = 0;
        stats[statQuakeSkill] = 0;
        stats[statBoltSkill] = 0;
        stats[statMoney] = 0;
        slotCursor = 0;
        // 3 matches none of the direction branches, so the player keeps its current animation
        // until a direction key picks 0, 1 or 2.
        direction = 3;
        attackWidth = 20;
        effectCount = 0;
        shakeLevel = 0;
        effectPhase = 0;
        busy = false;
        skipNext = false;
        pendingAction = -1;
        stats[statToggleJ] = 0;
        targetIndices[0] = -1;
        targetIndices[1] = -1;
        targetIndex = -1;
        // -1 marks an empty slot. actionEnded checks for it to restart the slot sequence.
        for (byte b = 0; b < slotIndices.length; b++) {
            slotIndices[b] = -1;
        }
        pending = false;
        pendingTicks = 0;
    }

    public void onEnter() {
    }

    public void onLeave() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Per-tick update for entity index i. The player branch handles the delayed reveal, death,
     * portals, deadly tiles, movement with contact checks and throws. Type 209 flies until it hits
     * something, and type 221 drifts 6 px per tick along its variant direction. Script start and
     * the freeze of item states follow, and every path that reaches the end advances the animation
     * frame.
     */
    public void processIndex(int i) {
        short type = getType(i);
        byte dir = getVariant(i);

        // Collision box in world pixels: position plus box offset, then the right and bottom edges
        // from width and height. The 209 and 221 branches reuse these for their own entity.
        int x = getX(i) + getBoxX(i);
        int y = getY(i) + getBoxY(i);
        int right = x + getBoxWidth(i);
        int bottom = y + getBoxHeight(i);

        // Intended movement for this tick, before collision.
        int moveX = getSpeedX(i) + offsetX;
        int moveY = getSpeedY(i) + offsetY;

        // The lookup always uses entity 0's position converted to tiles, whatever i is; only the
        // player's own entry starts the script entry below.
        int event = EventTable.findAtTile(game.state.mapId, 0, getX(0) / CollisionHelper.tileSize, getY(0) / CollisionHelper.tileSize);

        // The first time entity 0 stands on tile value 20, a hint shows for 30 ticks.
        // saveHintShown keeps it from showing again.
        if (!game.state.saveHintShown && TileMap.getTileAt(getX(0), getY(0)) == 20) {
            game.state.saveHintShown = true;
            game.dialog.hintVisible = true;
            game.dialog.hintText = "\u6ce8\u610f\u4fdd\u5b58";
            game.dialog.hintTicks = 30;
        }

        // Only the player's own entry does the work below. Other types skip to their own branch.
        if (type == selfId) {
            // Countdown started by control 8. After 30 counted ticks showEntities runs once and
            // the countdown resets, so a later quake can start it again.
            if (pending) {
                if (pendingTicks < 30) {
                    pendingTicks++;
                } else {
                    showEntities();
                    pending = false;
                    pendingTicks = 0;
                }
            }

            // A dead player skips movement, collision and script start; its animation plays until
            // actionEnded respawns it.
            if (getState(selfId) == stateDead) {
                advanceFrame(i);
                return;
            }

            // Portal checks are skipped while a transition is running, so a map load cannot start
            // a second one.
            if (!game.state.inTransition) {
                enterMap();
            }

            // Tile value 2 under the player switches it to the dead state unless it is defending
            // or already dead. Returning at once keeps the rest of the tick from moving it.
            if (!skipNext) {
                if (TileMap.getTileAt(getX(i), getY(i)) == 2
                        && getState(selfId) != stateDefendA
                        && getState(selfId) != stateDefendB
                        && getState(selfId) != stateDefendC
                        && getState(selfId) != stateDead) {
                    setState(selfId, stateDead, 0);
                    return;
                }
            } else {
                skipNext = false;
            }

            // Hurt states still move, collide and animate, but they return before effects, contact
            // checks and script start.
            if (isHurt()) {
                CollisionHelper.moveWithCollision(this, selfId, x, y, right, bottom, moveX, moveY, 1, 3);
                advanceFrame(i);
                return;
            } else {
                // For the Use states spawnEffect removes and respawns effect slot 0, so calling it
                // every tick would restart the effect each frame. Those states get their effect
                // only from setUseState and actionEnded.
                if (getState(0) != stateUseA && getState(0) != stateUseB && getState(0) != stateUseC) {
                    spawnEffect();
                }

                // Moves the player box by moveX and moveY against the map. The contact loops below
                // test the box after this tick's speed against each npc and enemy box.
                CollisionHelper.moveWithCollision(this, selfId, x, y, right, bottom, moveX, moveY, 1, 3);

                // Touching an active type-17 npc ends the tick early. The slot spawn, script start
                // and advanceFrame are skipped for this tick.
                for (int j = 0; j < game.npcs.getCount(); j++) {
                    short ntype = game.npcs.getType(j);
                    if (ntype == 17 && !game.npcs.isRemoved(j) && game.npcs.canAct(j)) {
                        if (game.state.intersects(
                                x + getSpeedX(i),
                                y + getSpeedY(i),
                                getBoxWidth(i),
                                getBoxHeight(i),
                                game.npcs.getBoxX(j) + game.npcs.getX(j),
                                game.npcs.getY(j) + game.npcs.getBoxY(j),
                                game.npcs.getBoxWidth(j),
                                game.npcs.getBoxHeight(j))) {
                            return;
                        }
                    }
                }

                // Contact with an active enemy of type 15, 18, 19 or 25 that has a non-zero box
                // width ends the tick early, skipping the script start and the frame advance.
                // Defending skips this check, so defense lets the player push into such enemies.
                if (getState(selfId) != stateDefendA && getState(selfId) != stateDefendB && getState(selfId) != stateDefendC) {
                    for (int j = 0; j < game.enemies.getCount(); j++) {
                        short ntype = game.enemies.getType(j);
                        if ((ntype == 15 || ntype == 25 || ntype == 19 || ntype == 18)
                                && !game.enemies.isRemoved(j)
                                && game.enemies.canAct(j)
                                && game.enemies.getBoxWidth(j) != 0) {
                            if (game.state.intersects(
                                    x + getSpeedX(i),
                                    y + getSpeedY(i),
                                    getBoxWidth(i),
                                    getBoxHeight(i),
                                    game.enemies.getBoxX(j) + game.enemies.getX(j),
                                    game.enemies.getY(j) + game.enemies.getBoxY(j),
                                    game.enemies.getBoxWidth(j),
                                    game.enemies.getBoxHeight(j))) {
                                return;
                            }
                        }
                    }
                }
            }

            // A throw state at step 2 fires one type-209 entity 10 px above the player, then
            // returns the player to idle.
            if ((getState(i) == stateThrowA || getState(i) == stateThrowB || getState(i) == stateThrowC) && getStep(i) == 2) {
                int ex = getX(selfId);
                int ey = getY(selfId) - 10;
                spawn(ex, ey, (short) 209, (byte) 0, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, direction, (short) 0);
                resetIdle();
            }
        } else if (type == 209) {
            // Type 209 switches to state 3 once it hits something or can no longer act. actionEnded
            // removes it in that state.
            if ((CollisionHelper.moveWithCollision(this, i, x, y, right, bottom, moveX, moveY, 1, 1) != 0 || !canAct(i))
                    && getState(i) != 3) {
                setState(i, 3, 0);
            }
        } else if (type == 221) {
            int deltaX = 0;
            int deltaY = 0;
            if (dir == 0) {
                deltaX = -6;
            } else if (dir == 1) {
                deltaX = -6;
                deltaY = 6;
            } else if (dir == 2) {
                deltaX = -6;
                deltaY = -6;
            } else if (dir == 3) {
                deltaX = 6;
                deltaY = 6;
            } else if (dir == 4) {
                deltaX = 6;
                deltaY = -6;
            } else if (dir == 5) {
                deltaX = 6;
            } else if (dir == 6) {
                deltaY = 6;
            } else if (dir == 7) {
                deltaY = -6;
            }
            // move is used with no collision test, so this projectile passes through walls until
            // actionEnded removes it.
            move(i, (byte) deltaX, (byte) deltaY);
        }

        // A script event at the player's tile starts here. The state is set to the direction value
        // itself, so directions 0 to 2 pick states 0 to 2, and then the dialog loads the event's
        // script and entry from page 0.
        if (type == selfId && event >= 0) {
            setState(selfId, direction, 0);
            game.dialog.loadScript(EventTable.getScriptName(event));
            game.dialog.showEntry(EventTable.getEntryName(event));
            EventTable.setPage(0);
            game.state.startScript();
        }

        // States 21 to 29 are Item2A through SpellC. The player stands still while they play,
        // though spawned effects still run.
        if (type == selfId && getState(i) >= 21 && getState(i) <= 29) {
            move(i, (byte) 0, (byte) 0);
        }

        // Reached only by paths that did not return early. The dead and hurt branches advance
        // their own frames before returning.
        advanceFrame(i);
    }

    /**
     * Called when entity i finishes its animation. For the player it turns a held use into the
     * slot sequence, steps through the slots, respawns after death and ends throws. For spawned
     * entities it removes types 212, 216 and 221, and 209 once it is in state 3.
     */
    public void actionEnded(int i) {
        short type = getType(i);
        int state = getState(i);

        // The increments below can leave the cursor at 4. Wrapping here keeps the array read in
        // range.
        if (slotCursor == 4) {
            slotCursor = 0;
        }

        int index = slotIndices[slotCursor];
        // Example: slot value 2 with direction 1 gives 2 * 3 + 18 + 1 = 25, which is stateMagicB.
        int step = index * 3 + stateItemA + direction;

        if (type == selfId) {
            // A use animation that ends while the key is still down moves into the current slot's
            // action, or repeats the use state if that slot is empty. spawnEffect then places the
            // matching effect for the new state.
            if (busy && state >= stateUseA && state <= stateUseC) {
                if (slotIndices[slotCursor] == -1) {
                    setState(selfId, stateUseA + direction, 0);
                    slotCursor = 0;
                } else {
                    setState(selfId, step, 0);
                    slotCursor++;
                    if (slotCursor == 5) {
                        setState(selfId, stateUseA + direction, 0);
                    }
                }

                spawnEffect();
            }

            // state was read before any setState above, so this advances only after an
            // item-to-spell state ends. Example with slots {0, 1, -1, -1} and direction 0: ItemA
            // (cursor 1) leads to Item2A (21, cursor 2), and the empty slot 2 then restarts at
            // ItemA (18, cursor 1) with the beam width reset to 20.
            if (state >= stateItemA && state <= stateSpellC) {
                if (slotIndices[slotCursor] == -1) {
                    slotCursor = 0;
                    step = slotIndices[slotCursor] * 3 + stateItemA + direction;
                    setState(selfId, step, 0);
                    slotCursor++;
                    attackWidth = 20;
                } else {
                    setState(selfId, step, 0);
                    slotCursor++;
                    if (slotCursor == 5) {
                        slotCursor = 0;
                        step = slotIndices[slotCursor] * 3 + stateItemA + direction;
                        setState(selfId, step, 0);
                    }
                }
            }

            // The state is read again here because the branches above may have changed it. Respawn
            // tile coordinates are scaled by the tile size to world pixels.
            if (getState(i) == stateDead) {
                setPosition(i, GameState.respawnX * CollisionHelper.tileSize, GameState.respawnY * CollisionHelper.tileSize);
                resetIdle();
            }

            if (getState(i) == stateThrowA || getState(i) == stateThrowB || getState(i) == stateThrowC) {
                resetIdle();
            }
        } else if (type == 209) {
            if (getState(i) == 3) {
                setRemoved(i, true);
            }
        } else if (type == 216 || type == 221 || type == 212) {
            setRemoved(i, true);
        }
    }

    /**
     * Handles a control code from mapKeyDown (1 to 12) or mapKeyUp (-1 to -12). Hurt states ignore
     * both presses and releases.
     */
    public void onControlKey(int keyCode) {
        if (isHurt()) {
            return;
        }

        // Defend states ignore presses. A release only clears busy, so the next press is taken.
        if (getState(0) >= stateDefendA && getState(0) <= stateDefendC) {
            if (keyCode < 0) {
                busy = false;
            }
            return;
        }

        // Presses are taken one at a time. busy stays set until the matching release clears it, so
        // holding a key does not start new actions.
        if (keyCode > 0) {
            if (busy) {
                return;
            }
            busy = true;

            if (keyCode == 1) {
                // A direction key first goes to startPairedAction. The player turns and walks only
                // when that returns false. Control 1 faces up (1), control 2 faces down (0), and
                // controls 3 and 4 face sideways (2) with the flip flag set to true or false.
                if (!startPairedAction(keyCode)) {
                    direction = 1;
                    setWalkState();
                }
            } else if (keyCode == 2) {
                if (!startPairedAction(keyCode)) {
                    direction = 0;
                    setWalkState();
                }
            } else if (keyCode == 3) {
                if (!startPairedAction(keyCode)) {
                    setFlipped(selfId, true);
                    direction = 2;
                    setWalkState();
                }
            } else if (keyCode == 4) {
                if (!startPairedAction(keyCode)) {
                    setFlipped(selfId, false);
                    direction = 2;
                    setWalkState();
                }
            } else if (keyCode == 5) {
                // Talking needs a target npc and no open dialog. The npc's tag picks a scripted
                // event when the event table has one, and otherwise a random line between the
                // npc's subtype and variant from the "npcsay" script.
                if (targetIndex != -1 && !game.dialog.active) {
                    resetIdle();
                    int text = EventTable.findNpcEntry(0, game.state.mapId, game.npcs.getTag(targetIndex));
                    if (text == -1) {
                        game.dialog.loadScript("npcsay");
                        sayIndex = (byte) CollisionHelper.randomRange(game.npcs.getSubtype(targetIndex), game.npcs.getVariant(targetIndex));
                        game.dialog.showEntry("say" + sayIndex);
                    } else {
                        int idx = EventTable.findNpcEvent(game.npcs.getTag(targetIndex));
                        if (idx >= 0) {
                            game.dialog.loadScript(EventTable.getScriptName(idx));
                            game.dialog.showEntry(EventTable.getEntryName(idx));
                            EventTable.setPage(0);
                            game.state.startScript();
                        } else {
                            game.dialog.loadScript("npcsay");
                            sayIndex = (byte) CollisionHelper.randomRange(game.npcs.getSubtype(targetIndex), game.npcs.getVariant(targetIndex));
                            game.dialog.showEntry("say" + sayIndex);
                            resetIdle();
                        }
                    }
                } else {
                    setUseState();
                }
            } else if (keyCode == 6) {
                // Codes 10 to 12 set busy here but have no press action of their own.
                if (stats[statThrowSkill] == 1) {
                    setThrowState();
                }
            } else if (keyCode == 7) {
                // Each branch adds 1 to statistics[6]. The count changes only when direction is
                // 0, 1 or 48.
                if (stats[statFlashSkill] == 1 && !pending && pendingTicks == 0) {
                    if (direction == 0) {
                        game.state.statistics[6]++;
                    } else if (direction == 1) {
                        game.state.statistics[6]++;
                    } else if (direction == 48) {
                        game.state.statistics[6]++;
                    }
                    game.effects.flashTicks = 20;
                }
                resetIdle();
            } else if (keyCode == 8) {
                if (stats[statQuakeSkill] == 1 && pendingTicks == 0) {
                    if (direction == 0) {
                        game.state.statistics[6]++;
                    } else if (direction == 1) {
                        game.state.statistics[6]++;
                    } else if (direction == 48) {
                        game.state.statistics[6]++;
                    }
                    game.effects.quakeTicks = 40;
                    if (!pending) {
                        pending = true;
                    }
                }
                resetIdle();
            } else if (keyCode == 9) {
                if (stats[statBoltSkill] == 1) {
                    if (direction == 0) {
                        game.state.statistics[6]++;
                    } else if (direction == 1) {
                        game.state.statistics[6]++;
                    } else if (direction == 48) {
                        game.state.statistics[6]++;
                    }
                    // Eight type-221 entities start at the player's position with variants 0 to 7,
                    // so they spread along all eight directions of processIndex's table.
                    for (int i = 0; i < 8; i++) {
                        spawn(getX(0), getY(0), (short) 221, (byte) i, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                    }
                    resetIdle();
                }
            }
        } else if (keyCode < 0) {
            // A release while dead returns before busy is cleared, so busy stays as it was.
            if (getState(0) == stateDead) {
                return;
            }
            if (!busy) {
                return;
            }
            busy = false;
            // Clearing busy but keeping the use state means actionEnded will not chain into the
            // slot sequence when this use animation ends.
            if (getState(0) >= stateUseA && getState(0) <= stateUseC) {
                return;
            }
            if (getState(0) == stateTalkA || getState(0) == stateTalkB || getState(0) == stateTalkC
                    || getState(0) == stateTalkG || getState(0) == stateTalkH || getState(0) == stateTalkI) {
                return;
            }
            // Every release code from -1 to -12 returns the player to idle in its current facing.
            if (keyCode <= -1 && keyCode >= -4) {
                resetIdle();
            } else if (keyCode == -5) {
                resetIdle();
            } else if (keyCode == -6) {
                resetIdle();
            } else if (keyCode == -7) {
                resetIdle();
            } else if (keyCode == -8) {
                resetIdle();
            } else if (keyCode == -9) {
                resetIdle();
            } else if (keyCode == -10) {
                resetIdle();
            } else if (keyCode == -11) {
                resetIdle();
            } else if (keyCode == -12) {
                resetIdle();
            }
        }
    }

    /**
     * Maps a raw key code to a control code. The values match the MIDP Canvas number-key codes (48
     * to 57, 42 for star, 35 for pound) and game actions (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8),
     * so keypad 2, 8, 4, 6 and 5 act like up, down, left, right and fire. Unlisted codes do
     * nothing.
     */
    public void mapKeyDown(int keyCode) {
        if (keyCode != 50 && keyCode != 1) {
            if (keyCode != 56 && keyCode != 6) {
                if (keyCode != 52 && keyCode != 2) {
                    if (keyCode != 54 && keyCode != 5) {
                        if (keyCode != 53 && keyCode != 8) {
                            if (keyCode == 48) {
                                onControlKey(6);
                            } else if (keyCode == 49) {
                                onControlKey(7);
                            } else if (keyCode == 51) {
                                onControlKey(8);
                            } else if (keyCode == 55) {
                                onControlKey(9);
                            } else if (keyCode == 57) {
                                onControlKey(10);
                            } else if (keyCode == 42) {
                                onControlKey(11);
                            } else if (keyCode == 35) {
                                onControlKey(12);
                            }
                        } else {
                            onControlKey(5);
                        }
                    } else {
                        // Horizontal presses count +1 for right and -1 for left, and vertical
                        // presses -1 for up and +1 for down, in the game state alongside the
                        // control call.
                        game.state.horizontalPresses++;
                        onControlKey(4);
                    }
                } else {
                    game.state.horizontalPresses--;
                    onControlKey(3);
                }
            } else {
                onControlKey(2);
                game.state.verticalPresses++;
            }
        } else {
            onControlKey(1);
            game.state.verticalPresses--;
        }
    }

    /**
     * Same mapping as mapKeyDown, with each control code negated for onControlKey's release path.
     * No press counters change on release.
     */
    public void mapKeyUp(int keyCode) {
        if (keyCode != 50 && keyCode != 1) {
            if (keyCode != 56 && keyCode != 6) {
                if (keyCode != 52 && keyCode != 2) {
                    if (keyCode != 54 && keyCode != 5) {
                        if (keyCode != 53 && keyCode != 8) {
                            if (keyCode == 48) {
                                onControlKey(-6);
                            } else if (keyCode == 49) {
                                onControlKey(-7);
                            } else if (keyCode == 51) {
                                onControlKey(-8);
                            } else if (keyCode == 55) {
                                onControlKey(-9);
                            } else if (keyCode == 57) {
                                onControlKey(-10);
                            } else if (keyCode == 42) {
                                onControlKey(-11);
                            } else if (keyCode == 35) {
                                onControlKey(-12);
                            }
                        } else {
                            onControlKey(-5);
                        }
                    } else {
                        onControlKey(-4);
                    }
                } else {
                    onControlKey(-3);
                }
            } else {
                onControlKey(-2);
            }
        } else {
            onControlKey(-1);
        }
    }

    /**
     * Sets the idle state for the current facing, only when it differs so a running idle animation
     * is not restarted. It also resets the slot cursor, so the next chain starts from slot 0.
     */
    public void resetIdle() {
        if (direction == 0) {
            setFlipped(selfId, false);
            if (getState(selfId) != stateIdleA) {
                setState(selfId, stateIdleA, 0);
            }
        } else if (direction == 1) {
            setFlipped(selfId, false);
            if (getState(selfId) != stateIdleB) {
                setState(selfId, stateIdleB, 0);
            }
        } else if (direction == 2) {
            // Stores the flag it just read, keeping whichever side the player faced.
            setFlipped(selfId, isFlipped(selfId));
            if (getState(selfId) != stateIdleC) {
                setState(selfId, stateIdleC, 0);
            }
        }
        slotCursor = 0;
    }

    /**
     * Same pattern as resetIdle for the walk triple, leaving the slot cursor alone.
     */
    public void setWalkState() {
        if (direction == 0) {
            setFlipped(selfId, false);
            if (getState(selfId) != stateWalkA) {
                setState(selfId, stateWalkA, 0);
            }
        } else if (direction == 1) {
            setFlipped(selfId, false);
            if (getState(selfId) != stateWalkB) {
                setState(selfId, stateWalkB, 0);
            }
        } else if (direction == 2) {
            setFlipped(selfId, isFlipped(selfId));
            if (getState(selfId) != stateWalkC) {
                setState(selfId, stateWalkC, 0);
            }
        }
    }

    /**
     * A use attack starts only from the idle state of the same facing, so presses during walking
     * or other actions do nothing. spawnEffect runs at once so the hit effect appears on the first
     * frame.
     */
    public void setUseState() {
        if (direction == 0) {
            setFlipped(selfId, false);
            if (getState(selfId) == stateIdleA && getState(selfId) != stateUseA) {
                setState(selfId, stateUseA, 0);
                spawnEffect();
            }
        } else if (direction == 1) {
            setFlipped(selfId, false);
            if (getState(selfId) == stateIdleB && getState(selfId) != stateUseB) {
                setState(selfId, stateUseB, 0);
                spawnEffect();
            }
        } else if (direction == 2) {
            setFlipped(selfId, isFlipped(selfId));
            if (getState(selfId) == stateIdleC && getState(selfId) != stateUseC) {
                setState(selfId, stateUseC, 0);
                spawnEffect();
            }
        }
    }

    /**
     * Throw states are entered only from the idle state of the matching direction.
     */
    public void setThrowState() {
        if (direction == 0) {
            setFlipped(selfId, false);
            if (getState(selfId) == stateIdleA) {
                setState(selfId, stateThrowA, 0);
            }
        } else if (direction == 1) {
            setFlipped(selfId, false);
            if (getState(selfId) == stateIdleB) {
                setState(selfId, stateThrowB, 0);
            }
        } else if (direction == 2) {
            setFlipped(selfId, isFlipped(selfId));
            if (getState(selfId) == stateIdleC) {
                setState(selfId, stateThrowC, 0);
            }
        }
    }

    /**
     * Places the attack effect that matches the player's current state into fixed effect slots:
     * slot 0 for use, 1 for Item, 2 for Item2, 3 for Magic and 4 for Spell. The argument passed as
     * 6/7/8 or 3/4/5 changes with the direction member of each triple.
     */
    public void spawnEffect() {
        if (getState(selfId) == stateUseA) {
            // The use effect is removed and spawned again, restarting it each call. That is why
            // processIndex does not call this every tick during Use states.
            if (!game.state.attackEffects.isRemoved(0)) {
                game.state.attackEffects.setRemoved(0, true);
            }
            game.state.attackEffects.spawnAt(0, getX(selfId), getY(selfId), (short) 205, (byte) 1, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 6, (short) 0);
        } else if (getState(selfId) == stateUseB) {
            if (!game.state.attackEffects.isRemoved(0)) {
                game.state.attackEffects.setRemoved(0, true);
            }
            game.state.attackEffects.spawnAt(0, getX(selfId), getY(selfId), (short) 205, (byte) 1, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 7, (short) 0);
        } else if (getState(selfId) == stateUseC) {
            if (!game.state.attackEffects.isRemoved(0)) {
                game.state.attackEffects.setRemoved(0, true);
            }
            game.state.attackEffects.spawnAt(0, getX(selfId), getY(selfId), (short) 205, (byte) 1, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 8, (short) 0);
        } else if (getState(selfId) == stateItemA) {
            // Item effects spawn only while their slot is free, so calling this every tick creates
            // one effect per action, not one per tick.
            if (game.state.attackEffects.isRemoved(1)) {
                game.state.attackEffects.spawnAt(1, getX(selfId), getY(selfId), (short) 204, (byte) 1, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 3, (short) 0);
            }
        } else if (getState(selfId) == stateItemB) {
            if (game.state.attackEffects.isRemoved(1)) {
                game.state.attackEffects.spawnAt(1, getX(selfId), getY(selfId), (short) 204, (byte) 1, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 4, (short) 0);
            }
        } else if (getState(selfId) == stateItemC) {
            if (game.state.attackEffects.isRemoved(1)) {
                game.state.attackEffects.spawnAt(1, getX(selfId), getY(selfId), (short) 204, (byte) 1, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 5, (short) 0);
            }
        } else if (getState(selfId) == stateItem2A) {
            if (game.state.attackEffects.isRemoved(2)) {
                game.state.attackEffects.spawnAt(2, getX(selfId), getY(selfId), (short) 205, (byte) 1, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 3, (short) 0);
            }
        } else if (getState(selfId) == stateItem2B) {
            if (game.state.attackEffects.isRemoved(2)) {
                game.state.attackEffects.spawnAt(2, getX(selfId), getY(selfId), (short) 205, (byte) 1, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 4, (short) 0);
            }
        } else if (getState(selfId) == stateItem2C) {
            if (game.state.attackEffects.isRemoved(2)) {
                game.state.attackEffects.spawnAt(2, getX(selfId), getY(selfId), (short) 205, (byte) 1, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 5, (short) 0);
            }
        } else if (getState(selfId) == stateMagicA) {
            // Magic and spell effects wait for one animation frame per direction (30, 46, 59 for
            // Magic and 33, 49, 61 for Spell), so the effect lines up with that frame.
            if (getAnim(selfId) == 30) {
                if (game.state.attackEffects.isRemoved(3)) {
                    game.state.attackEffects.spawnAt(3, getX(selfId), getY(selfId), (short) 206, (byte) 1, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                }
            }
        } else if (getState(selfId) == stateMagicB) {
            if (getAnim(selfId) == 46) {
                if (game.state.attackEffects.isRemoved(3)) {
                    game.state.attackEffects.spawnAt(3, getX(selfId), getY(selfId), (short) 206, (byte) 1, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 1, (short) 0);
                }
            }
        } else if (getState(selfId) == stateMagicC) {
            if (getAnim(selfId) == 59) {
                if (game.state.attackEffects.isRemoved(3)) {
                    game.state.attackEffects.spawnAt(3, getX(selfId), getY(selfId), (short) 206, (byte) 1, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 2, (short) 0);
                }
            }
        } else if (getState(selfId) == stateSpellA) {
            if (getAnim(selfId) == 33) {
                if (game.state.attackEffects.isRemoved(4)) {
                    game.state.attackEffects.spawnAt(4, getX(selfId), getY(selfId), (short) 207, (byte) 1, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                }
            }
        } else if (getState(selfId) == stateSpellB) {
            if (getAnim(selfId) == 49) {
                if (game.state.attackEffects.isRemoved(4)) {
                    game.state.attackEffects.spawnAt(4, getX(selfId), getY(selfId), (short) 207, (byte) 1, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 1, (short) 0);
                }
            }
        } else if (getState(selfId) == stateSpellC) {
            if (getAnim(selfId) == 61) {
                if (game.state.attackEffects.isRemoved(4)) {
                    game.state.attackEffects.spawnAt(4, getX(selfId), getY(selfId), (short) 207, (byte) 1, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 2, (short) 0);
                }
            }
        }
    }

    /**
     * Draws the spell beam while a Spell state shows its beam frame (39, 54 or 66). Each drawn
     * frame is an outer rectangle and a narrower inner one in two colors. attackWidth then shrinks
     * by 2 and spawnParticles runs, so the beam narrows over successive paints of that frame.
     */
    public void paintEffect(Graphics g, int screenW) {
        short cx = TileMap.toScreenX(getX(selfId));
        short cy = TileMap.toScreenY(getY(selfId));

        // Beam for direction 0 runs from 17 px below the player's screen position down to the
        // screen height, centered on the player's x.
        if (getState(selfId) == stateSpellA && getAnim(selfId) == 39) {
            System.out.println("texiao_w:" + attackWidth);
            g.setColor(16775791);
            g.fillRect(cx - attackWidth / 2, cy + 17, attackWidth, GameContext.screenHeight - cy);
            g.setColor(16776952);
            g.fillRect(cx - attackWidth / 2 + 2, cy + 17, attackWidth - 4, GameContext.screenHeight - cy);
            attackWidth -= 2;
            spawnParticles();
        } else if (getState(selfId) == stateSpellB && getAnim(selfId) == 54) {
            g.setColor(16775791);
            g.fillRect(cx - attackWidth / 2 + 2, 0, attackWidth, cy - 35);
            g.setColor(16776952);
            g.fillRect(cx - attackWidth / 2 + 4, 0, attackWidth - 6, cy - 35);
            attackWidth -= 2;
            spawnParticles();
        } else if (getState(selfId) == stateSpellC && getAnim(selfId) == 66) {
            if (isFlipped(selfId)) {
                g.setColor(16775791);
                g.fillRect(0, cy - attackWidth / 2 - 2, cx - 27, attackWidth);
                g.setColor(16776952);
                g.fillRect(0, cy - attackWidth / 2, cx - 27, attackWidth - 4);
                attackWidth -= 2;
                spawnParticles();
            } else {
                g.setColor(16775791);
                g.fillRect(cx + 27, cy - attackWidth / 2 - 2, GameContext.screenWidth - cx, attackWidth);
                g.setColor(16776952);
                g.fillRect(cx + 27, cy - attackWidth / 2, GameContext.screenWidth - cx, attackWidth - 4);
                attackWidth -= 2;
                spawnParticles();
            }
        } else if (getState(selfId) == stateSpellA || getState(selfId) == stateSpellB || getState(selfId) == stateSpellC) {
        } else {
            // Any non-spell state restores the starting width of 20.
            attackWidth = 20;
        }
    }

    /**
     * Called after each shrink in paintEffect. It sets shakeLevel from the beam length and spawns
     * one type-208 particle at widths 16, 14, 12, 10 and 8, so the second to sixth drawn frames
     * after a reset to 20 each place a particle farther along the beam, at 20, 90, 160, 230 and
     * 300 px for the downward case.
     */
    public void spawnParticles() {
        short cx = TileMap.toScreenX(getX(selfId));
        short cy = TileMap.toScreenY(getY(selfId));

        int screenW = GameContext.screenWidth;
        int screenH = GameContext.screenHeight;

        if (direction == 0) {
            // Screen distance from the player to the bottom edge in 50 px units. For example, a
            // screen height of 320 with cy 120 gives 200 / 50 = 4.
            shakeLevel = (byte) ((screenH - cy) / 50);
            // Exact width matches act as the particle schedule. Widths 20, 18 and anything below 8
            // spawn nothing, and a sideways or vertical offset of up to 9 px from randomBelow(10)
            // spreads the particles.
            if (attackWidth == 16) {
                effectCount++;
                game.effects.spawn(getX(selfId) + CollisionHelper.randomBelow(10), getY(selfId) + 20, (short) 208, (byte) 0, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
            } else if (attackWidth == 14) {
                effectCount++;
                game.effects.spawn(getX(selfId) + CollisionHelper.randomBelow(10), getY(selfId) + 90, (short) 208, (byte) 0, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
            } else if (attackWidth == 12) {
                effectCount++;
                game.effects.spawn(getX(selfId) + CollisionHelper.randomBelow(10), getY(selfId) + 160, (short) 208, (byte) 0, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
            } else if (attackWidth == 10) {
                effectCount++;
                game.effects.spawn(getX(selfId) + CollisionHelper.randomBelow(10), getY(selfId) + 230, (short) 208, (byte) 0, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
            } else if (attackWidth == 8) {
                effectCount++;
                game.effects.spawn(getX(selfId) + CollisionHelper.randomBelow(10), getY(selfId) + 300, (short) 208, (byte) 0, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
            }
        } else if (direction == 1) {
            shakeLevel = (byte) (cy / 50);
            if (attackWidth == 16) {
                effectCount++;
                game.effects.spawn(getX(selfId) + CollisionHelper.randomBelow(10), getY(selfId) - 40, (short) 208, (byte) 0, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
            } else if (attackWidth == 14) {
                effectCount++;
                game.effects.spawn(getX(selfId) + CollisionHelper.randomBelow(10), getY(selfId) - 110, (short) 208, (byte) 0, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
            } else if (attackWidth == 12) {
                effectCount++;
                game.effects.spawn(getX(selfId) + CollisionHelper.randomBelow(10), getY(selfId) - 180, (short) 208, (byte) 0, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
            } else if (attackWidth == 10) {
                effectCount++;
                game.effects.spawn(getX(selfId) + CollisionHelper.randomBelow(10), getY(selfId) - 290, (short) 208, (byte) 0, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
            } else if (attackWidth == 8) {
                effectCount++;
                game.effects.spawn(getX(selfId) + CollisionHelper.randomBelow(10), getY(selfId) - 360, (short) 208, (byte) 0, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
            }
        } else if (direction == 2) {
            // Flipped means the beam points left, so the shake uses the distance to the left edge
            // and the particles go to negative x offsets.
            if (isFlipped(selfId)) {
                shakeLevel = (byte) (cx / 50);
                if (attackWidth == 16) {
                    effectCount++;
                    game.effects.spawn(getX(selfId) - 20, getY(selfId) + CollisionHelper.randomBelow(10), (short) 208, (byte) 0, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                } else if (attackWidth == 14) {
                    effectCount++;
                    game.effects.spawn(getX(selfId) - 90, getY(selfId) + CollisionHelper.randomBelow(10), (short) 208, (byte) 0, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                } else if (attackWidth == 12) {
                    effectCount++;
                    game.effects.spawn(getX(selfId) - 160, getY(selfId) + CollisionHelper.randomBelow(10), (short) 208, (byte) 0, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                } else if (attackWidth == 10) {
                    effectCount++;
                    game.effects.spawn(getX(selfId) - 230, getY(selfId) + CollisionHelper.randomBelow(10), (short) 208, (byte) 0, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                } else if (attackWidth == 8) {
                    effectCount++;
                    game.effects.spawn(getX(selfId) - 300, getY(selfId) + CollisionHelper.randomBelow(10), (short) 208, (byte) 0, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                }
            } else {
                shakeLevel = (byte) ((screenW - cx) / 50);
                if (attackWidth == 16) {
                    effectCount++;
                    game.effects.spawn(getX(selfId) + 20, getY(selfId) + CollisionHelper.randomBelow(10), (short) 208, (byte) 0, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                } else if (attackWidth == 14) {
                    effectCount++;
                    game.effects.spawn(getX(selfId) + 90, getY(selfId) + CollisionHelper.randomBelow(10), (short) 208, (byte) 0, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                } else if (attackWidth == 12) {
                    effectCount++;
                    game.effects.spawn(getX(selfId) + 160, getY(selfId) + CollisionHelper.randomBelow(10), (short) 208, (byte) 0, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                } else if (attackWidth == 10) {
                    effectCount++;
                    game.effects.spawn(getX(selfId) + 230, getY(selfId) + CollisionHelper.randomBelow(10), (short) 208, (byte) 0, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                } else if (attackWidth == 8) {
                    effectCount++;
                    game.effects.spawn(getX(selfId) + 300, getY(selfId) + CollisionHelper.randomBelow(10), (short) 208, (byte) 0, (byte) 0, isFlipped(selfId), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                }
            }
        }
    }

    /**
     * True in any of the three hurt states. processIndex then only moves and animates the player,
     * and onControlKey ignores every key.
     */
    public boolean isHurt() {
        return getState(selfId) == stateHurtA || getState(selfId) == stateHurtB || getState(selfId) == stateHurtC;
    }

    // Switches maps when the player stands on a portal tile facing its required direction.
    public void enterMap() {
        int mapX = getX(0);
        int mapY = getY(0);
        // Entry 0 of the portal lookup is the target map, -1 when there is no portal here. Entry 1
        // is the target entry point and entry 2 the gate number, which also selects the portal's
        // data.
        short[] result = TileMap.getPortalAt(mapX, mapY);
        if (result[0] != -1) {
            if (transferring) {
                return;
            }
            // The latch is set before the facing and gate checks. A player who arrives facing the
            // wrong way or at a closed gate must step off and back on for another try, and the
            // hint shows once per visit.
            transferring = true;

            byte targetEntry = (byte) result[1];
            byte targetMap = (byte) result[0];
            byte gate = (byte) result[2];

            short[] coords = TileMap.getPortalData((byte) result[2]);
            // Entry 4 of the portal data names the facing the portal needs: 0 or 1 for those
            // directions, 2 for sideways unflipped and 3 for sideways flipped. Any other value
            // needs no facing.
            if (coords[4] == 0) {
                if (direction != 0) {
                    return;
                }
            } else if (coords[4] == 1) {
                if (direction != 1) {
                    return;
                }
            } else if (coords[4] == 2) {
                if (direction != 2 || isFlipped(0)) {
                    return;
                }
            } else if (coords[4] == 3) {
                if (direction != 2 || !isFlipped(0)) {
                    return;
                }
            }

            // Gates 0, 1 and 2 each need their own open flag. Otherwise a 30-tick hint shows and
            // the map stays put.
            if (gate == 0 && !game.state.gateOneOpen) {
                game.dialog.hintText = "\u65e0\u6cd5\u8fdb\u5165";
                game.dialog.hintVisible = true;
                game.dialog.hintTicks = 30;
                return;
            }
            if (gate == 1 && !game.state.gateTwoOpen) {
                game.dialog.hintText = "\u65e0\u6cd5\u8fdb\u5165";
                game.dialog.hintVisible = true;
                game.dialog.hintTicks = 30;
                return;
            }
            if (gate == 2 && !game.state.gateThreeOpen) {
                game.dialog.hintText = "\u65e0\u6cd5\u8fdb\u5165";
                game.dialog.hintVisible = true;
                game.dialog.hintTicks = 30;
                return;
            }

            // Map and entry point are stored before loadMap so the load reads the new values.
            game.state.mapId = targetMap;
            game.state.entryPoint = targetEntry;

            // Every event whose status is 0 is reset before the new map loads.
            for (int i = 0; i < EventTable.count(); i++) {
                if (EventTable.getStatus(i) == 0) {
                    EventTable.reset(i);
                }
            }
            // The player returns to idle after the load, so a walk in progress does not continue
            // into the new map.
            game.state.loadMap();
            resetIdle();
        } else {
            // Leaving the portal tiles releases the latch for the next portal.
            transferring = false;
        }
    }

    // Starts a paired action with the targeted enemy; returns false when the key does not apply.
    public boolean startPairedAction(int keyCode) {
        int state = getState(0);
        // mode is the targeted enemy's subtype, or -1 without a target. Mode 0 picks the talk
        // reply, and any other value picks the defend state.
        byte mode = -1;
        if (targetIndices[0] >= 0) {
            mode = game.enemies.getSubtype(targetIndices[0]);
        }
        // Each pair of held states, matched with controlMode, decides which key pairs the player
        // and enemy states. Key 1 sets enemy state 2 or 4, key 2 sets 3, and sideways keys set 5
        // or 4.
        if (state == stateHeldD || state == stateHeldA) {
            // With no control mode, only the key that matches the held direction pairs the two.
            // The enemy gets state 4 for up, 3 for down and 5 with the player's flip for sideways.
            if (controlMode == modeNone) {
                if (keyCode == 1) {
                    if (mode == 0) {
                        setState(0, stateTalkD, 0);
                    } else {
                        setState(0, stateDefendA, 0);
                    }
                    game.enemies.setState(targetIndices[0], 4, 0);
                } else {
                    return false;
                }
            } else if (controlMode == modeA) {
                if (keyCode == 1 && getState(0) != stateTalkG) {
                    game.enemies.setState(targetIndices[0], 2, 0);
                    setState(0, stateTalkG, 0);
                } else if (keyCode == 2 && getState(0) != stateTalkA) {
                    setState(0, stateTalkA, 0);
                    game.enemies.setState(targetIndices[0], 3, 0);
                } else {
                    return false;
                }
            }
        } else if (state == stateHeldE || state == stateHeldB) {
            if (controlMode == modeNone) {
                if (keyCode == 2) {
                    if (mode == 0) {
                        setState(0, stateTalkE, 0);
                    } else {
                        setState(0, stateDefendB, 0);
                    }
                    game.enemies.setState(targetIndices[0], 3, 0);
                } else {
                    return false;
                }
            } else if (controlMode == modeB) {
                if (keyCode == 2) {
                    setState(0, stateTalkE, 0);
                    game.enemies.setState(targetIndices[0], 3, 0);
                } else {
                    return false;
                }
            } else if (controlMode == modeA) {
                if (keyCode == 1 && getState(0) != stateTalkB) {
                    setState(0, stateTalkB, 0);
                    game.enemies.setState(targetIndices[0], 2, 0);
                } else if (keyCode == 2 && getState(0) != stateTalkH) {
                    setState(0, stateTalkH, 0);
                    game.enemies.setState(targetIndices[0], 3, 0);
                } else {
                    return false;
                }
            }
        } else if (state == stateHeldF || state == stateHeldC) {
            // Sideways holds need the key that points opposite the way the player faces: right (4)
            // when flipped, left (3) when not.
            if (controlMode == modeNone) {
                if (keyCode == 4 && isFlipped(0)) {
                    if (mode == 0) {
                        setState(0, stateTalkF, 0);
                    } else {
                        setState(0, stateDefendC, 0);
                    }
                    game.enemies.setFlipped(targetIndices[0], isFlipped(0));
                    game.enemies.setState(targetIndices[0], 5, 0);
                } else if (keyCode == 3 && !isFlipped(0)) {
                    if (mode == 0) {
                        setState(0, stateTalkF, 0);
                    } else {
                        setState(0, stateDefendC, 0);
                    }
                    game.enemies.setFlipped(targetIndices[0], isFlipped(0));
                    game.enemies.setState(targetIndices[0], 5, 0);
                } else {
                    return false;
                }
            } else if (controlMode == modeA) {
                // Flipped and unflipped swap which key gives TalkC and which gives TalkI. TalkC
                // copies the player's flip to the enemy, and TalkI gives it the opposite flip.
                if (isFlipped(0)) {
                    if (keyCode == 3 && getState(0) != stateTalkC) {
                        setState(0, stateTalkC, 0);
                        game.enemies.setFlipped(targetIndices[0], isFlipped(0));
                        game.enemies.setState(targetIndices[0], 4, 0);
                    } else if (keyCode == 4 && getState(0) != stateTalkI) {
                        setState(0, stateTalkI, 0);
                        game.enemies.setFlipped(targetIndices[0], !isFlipped(0));
                        game.enemies.setState(targetIndices[0], 4, 0);
                    } else {
                        return false;
                    }
                } else if (keyCode == 3 && getState(0) != stateTalkI) {
                    setState(0, stateTalkI, 0);
                    game.enemies.setFlipped(targetIndices[0], !isFlipped(0));
                    game.enemies.setState(targetIndices[0], 4, 0);
                } else if (keyCode == 4 && getState(0) != stateTalkC) {
                    setState(0, stateTalkC, 0);
                    game.enemies.setFlipped(targetIndices[0], isFlipped(0));
                    game.enemies.setState(targetIndices[0], 4, 0);
                } else {
                    return false;
                }
            }
        } else {
            // No held state means the key is not a paired action, and the caller turns and walks.
            return false;
        }
        // A held state whose controlMode has no branch above also reaches here. For example, a
        // held up state in modeB returns true and the direction key is consumed with nothing
        // changed.
        return true;
    }

    /**
     * Takes one hit point per call and records 30 in pendingAction. Once hit points are already 0,
     * the next call sets the game mode to 5 instead of going negative.
     */
    public void loseHitPoint() {
        pendingAction = 30;
        // Hit points start at 15 from resetPlayer. Fifteen calls bring them to 0, and the
        // sixteenth switches GameState.mode to 5 and restarts its timer.
        if (stats[statHitPoints] > 0) {
            stats[statHitPoints]--;
        } else {
            GameState.mode = 5;
            game.state.modeTimer = 0;
        }
    }

    /**
     * Runs once per quake after the countdown in processIndex. For each active npc it spawns a
     * type-210 effect at the npc's position, and lowers the npc's data entry 1 by one when that
     * entry is positive and its side is not 0.
     */
    public void showEntities() {
        for (int i = 0; i < game.npcs.getCount(); i++) {
            if (game.npcs.canAct(i) && !game.npcs.isRemoved(i)) {
                // Maps 19, 20, 21, 22 and 35 skip every npc, so a quake there reveals and changes
                // nothing.
                if (game.state.mapId == 35 || game.state.mapId == 19 || game.state.mapId == 20 || game.state.mapId == 22 || game.state.mapId == 21) {
                    continue;
                }
                System.out.println("-------");
                game.effects.spawn(
                        game.npcs.getX(i),
                        game.npcs.getY(i),
                        (short) 210,
                        (byte) 1,
                        (byte) 0,
                        false,
                        "",
                        (byte) 0,
                        (byte) 0,
                        (byte) 0,
                        (short) 0);
                System.out.println("======");
                System.out.println("\\\\\\\\");
                // The positive check keeps entry 1 from dropping below 0, and side 0 npcs are
                // never reduced.
                if (game.npcs.entityData[i][1] > 0 && game.npcs.getSide(i) != 0) {
                    game.npcs.entityData[i][1]--;
                }
            }
        }
    }
}
