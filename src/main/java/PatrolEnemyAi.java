/*
 * Runs the per-frame logic for a group of actors that share one class and differ by type code:
 * moving platforms that carry the player (22, 21), holders that grab the player and run a
 * three-hit order puzzle with fireballs (25, 19), a pushable block (18), a timed actor that
 * disables itself (20), and reward actors (26). updateEntity is called per actor index n and
 * branches on type, while actionEnded finishes the type-specific actions. Per-actor counters live
 * in parallel byte arrays indexed by n, so initArrays must run before any update. The player's
 * targetIndices[0] is shared state that names the actor currently holding or carrying the player,
 * with -1 meaning none.
 */
import engine.world.Actor;

public class PatrolEnemyAi extends Actor
{
    /**
     * Shared access to the player, map state, dialog hints and effects. Every method reads the
     * player at index 0 of game.player.
     */
    private GameContext game;
    /**
     * These values match the type codes that updateEntity and actionEnded test literally.
     */
    public final int stateWalk = 15;
    public final int stateHurt = 18;
    public final int stateAttack = 19;
    public final int stateGuard = 20;
    public final int stateDash = 25;
    public final int stateDie = 26;
    public final int stateJump = 22;
    public final int stateSpin = 21;
    /**
     * Loaded into countdowns to start a 100-update countdown. It is also used as maxCooldown - 80
     * to give the 20-update platform stun.
     */
    public final byte maxCooldown = 100;
    /**
     * This has two meanings. For types 22 and 21 it holds the updates left during which the
     * platform's frame is frozen. For type 19 it is a 0/1 latch, so one hit is counted only once
     * per countdown.
     */
    public byte[] stunTimers;
    /**
     * A value of -1 means idle and a value above 0 counts down by one per update. Reaching 0
     * forces a non-zero state back to 0 and returns the counter to -1.
     */
    public byte[] countdowns;
    /**
     * Updates left in the fireball burst of a type-19 hit. A spawn happens each time the value
     * falls to a multiple of 4.
     */
    public byte[] fireballTimers;
    /**
     * The tile offset, 0 to 3, of the next fireball for each actor.
     */
    public byte[] fireballSteps;
    /**
     * There is one row per non-negative side value, so side must be 0 to 14. Columns 0 and 1 give
     * the start tile of the fireballs and column 2 the step axis. Columns 3 to 6 give the player
     * tile rectangle (minX, minY, maxX, maxY) that sets skipNext, and column 7 is the fade flag
     * passed to spawnFireball.
     */
    public final int[][] hitboxTable;
    /**
     * The order of negative side values the three hits must follow on every map except 42.
     */
    public final byte[] normalSequence;
    /**
     * On map 42 the same check uses this order instead.
     */
    public final byte[] specialSequence;
    /**
     * These are plain fields, not per-actor arrays, so the hits recorded here come from any
     * type-19 actor.
     */
    public byte[] hitSequence;
    /**
     * Counts the recorded hits from 0 to 3. It goes back to 0 as soon as three hits are checked.
     */
    public byte hitSequenceLength;
    final byte dirUp = 0;
    final byte dirRight = 1;
    final byte dirDown = 2;
    final byte dirLeft = 3;
    final byte dirUpLeft = 4;
    final byte dirUpRight = 5;
    final byte dirDownLeft = 6;
    final byte dirDownRight = 7;
    /**
     * The platform position when the player first landed on it. A variant-1 platform snaps back
     * here when the player leaves. Only one pair exists for all actors.
     */
    public int savedX;
    public int savedY;

    /**
     * Only the shared tables are built here. The per-actor arrays depend on getCount() and are
     * created in initArrays.
     */
    public PatrolEnemyAi(boolean enabled, GameContext game)
    {
        super(enabled);
        this.hitboxTable = new int[][] {
            { 15, 10,  0, 14, 10, 18, 12, 0 },
            { 10, 34,  1, 10, 34, 12, 38, 0 },
            { 13,  8,  1, 13,  7, 15, 12, 0 },
            { 13, 10,  0, 13, 10, 17, 12, 0 },
            { 13, 10,  0, 13, 10, 17, 12, 1 },
            { 13, 15,  0, 13, 15, 16, 17, 0 },
            {  7, 14,  1,  7, 13,  9, 17, 0 },
            {  3, 14,  1,  3, 13,  5, 17, 0 },
            { 12,  7,  0, 11,  7, 16,  9, 0 },
            { 12, 10,  0, 11, 10, 15, 12, 0 },
            { 15, 13,  1, 15, 12, 17, 16, 0 },
            {  9, 11,  0,  8, 11, 13, 13, 0 },
            {  4, 11,  1,  4, 11,  6, 14, 0 },
            { 10,  7,  1, 10,  7, 12, 10, 0 },
            { 14,  5,  0, 14,  5, 18,  7, 0 }
        };
        this.normalSequence = new byte[] { -1, -3, -2 };
        this.specialSequence = new byte[] { -3, -2, -1 };
        this.hitSequence = new byte[] { 0, 0, 0 };
        this.hitSequenceLength = 0;
        this.game = game;
    }
    
    /**
     * Allocates one slot per actor and marks every countdown idle (-1). stunTimers is not set in
     * the loop, so Java's default of 0 applies.
     */
    public void initArrays() {
        this.setPriority(20);
        this.countdowns = new byte[this.getCount()];
        this.fireballTimers = new byte[this.getCount()];
        this.fireballSteps = new byte[this.getCount()];
        this.stunTimers = new byte[this.getCount()];
        for (int i = 0; i < this.getCount(); ++i) {
            this.countdowns[i] = -1;
            this.fireballTimers[i] = 0;
            this.fireballSteps[i] = 0;
        }
    }
    
    /**
     * After this call, updateEntity and resetStates need initArrays to run again before they can
     * use the arrays.
     */
    public void clearArrays() {
        this.countdowns = null;
        this.fireballTimers = null;
        this.fireballSteps = null;
        this.stunTimers = null;
    }
    
    /**
     * Reuses the arrays from initArrays, so getCount() must not have grown since. Unlike
     * initArrays it also clears stunTimers, which drops any platform stun or type-19 latch.
     */
    public void resetStates() {
        for (int i = 0; i < this.getCount(); ++i) {
            this.countdowns[i] = -1;
            this.fireballTimers[i] = 0;
            this.fireballSteps[i] = 0;
            this.stunTimers[i] = 0;
        }
    }
    
    public void onEnter() {
    }
    
    public void onExit() {
    }
    
    /**
     * Handles one actor per call. Each branch either calls advanceFrame itself and returns, or
     * falls through to the shared advanceFrame at the end, and some paths return early so the
     * frame does not advance.
     */
    public void updateEntity(final int n) {
        // Any exception ends this actor's update for the frame without being reported, including
        // the final advanceFrame.
        try {
            final short type = this.getType(n);
            this.updateFrame(n);
            // Player position in whole tiles. It is used only by the type-19 tile-rectangle test
            // against hitboxTable.
            final int playerTileX = this.game.player.getX(0) / CollisionHelper.tileSize;
            final int playerTileY = this.game.player.getY(0) / CollisionHelper.tileSize;
            // World-space edges of this actor's box, read before any movement this frame. The
            // type-18 move below works from these values.
            final int left = this.getX(n) + this.getBoxX(n);
            final int top = this.getY(n) + this.getBoxY(n);
            final int right = left + this.getBoxWidth(n);
            final int bottom = top + this.getBoxHeight(n);
            final int speedX = this.getSpeedX(n);
            final int speedY = this.getSpeedY(n);
            final int playerX = this.game.player.getX(0) + this.game.player.getBoxX(0);
            final int playerY = this.game.player.getY(0) + this.game.player.getBoxY(0);
            final byte playerWidth = this.game.player.getBoxWidth(0);
            final byte playerHeight = this.game.player.getBoxHeight(0);
            // A disabled actor does no game logic but still animates.
            if (this.isDisabled(n)) {
                this.advanceFrame(n);
                return;
            }
            if (type == 18) {
                // Both boxes grow by 7, so the player only needs to be near the block, not
                // overlapping it, to be taken by grabFromSide.
                if (this.collidesAt(n, 0, 0, 7, 7)) {
                    this.grabFromSide(n);
                    this.game.player.controlMode = PlayerController.modeA;
                }
                else if (this.game.player.targetIndices[0] == n) {
                    this.game.player.targetIndices[0] = -1;
                    this.game.player.resetIdle();
                }
                // The move uses this frame's box and speed. The final 0 and 1 are passed as they
                // stand, the same as in updatePatrol.
                CollisionHelper.moveWithCollision(this, n, left, top, right, bottom, speedX, speedY, 0, 1);
                // Tests the box shifted by one step of speed. If that box would overlap the
                // player, the frame is not advanced, which holds the animation still while it
                // pushes against the player.
                if (this.game.state.intersects(left + this.getSpeedX(n), top + this.getSpeedY(n), this.getBoxWidth(n), this.getBoxHeight(n), this.game.player.getBoxX(0) + this.game.player.getX(0), this.game.player.getBoxY(0) + this.game.player.getY(0), this.game.player.getBoxWidth(0), this.game.player.getBoxHeight(0))) {
                    return;
                }
                this.advanceFrame(n);
                return;
            }
            else if (type == 26) {
                // A phase-1 actor is forced to state 1 unless it is already in state 1 or 2.
                // Touching the player moves it from any non-zero state to 2, which actionEnded
                // pays out.
                if (this.getPhase(n) == 1 && this.getState(n) != 1 && this.getState(n) != 2) {
                    this.setState(n, 1, 0);
                }
                if (this.getState(n) != 0 && this.game.state.intersects(this.getX(n) + this.getBoxX(n), this.getY(n) + this.getBoxY(n), this.getBoxWidth(n), this.getBoxHeight(n), playerX, playerY, playerWidth, playerHeight) && this.getState(n) != 2) {
                    this.setState(n, 2, 0);
                }
            }
            else {
                if (type == 22 || type == 21) {
                    // The shifted, trimmed box with these offsets detects the player standing on
                    // the platform. Traced through collidesWide, the actor box moves 1 right and 2
                    // up and loses 6 of width and 2 of height, while the player box loses 4 and 2.
                    if (this.collidesWide(n, -4, -5, -4, -2)) {
                        this.game.player.skipNext = true;
                        this.enterStateFour(n);
                        // The player is carried by the platform's own speed. The value is cast to
                        // byte, so it must fit in -128 to 127.
                        this.game.player.offsetX = (byte)this.getSpeedX(n);
                        this.game.player.offsetY = (byte)this.getSpeedY(n);
                        // The position is saved only on the first frame of contact. Later frames
                        // keep the start point even though the platform goes on moving.
                        if (this.game.player.targetIndices[0] != n) {
                            this.savedX = this.getX(n);
                            this.savedY = this.getY(n);
                            this.game.player.targetIndices[0] = n;
                        }
                    }
                    else if (this.game.player.targetIndices[0] == n) {
                        this.game.player.targetIndices[0] = -1;
                        this.game.player.offsetY = 0;
                        this.game.player.offsetX = 0;
                        if (this.getVariant(n) == 1) {
                            this.setX(n, this.savedX);
                            this.setY(n, this.savedY);
                        }
                    }
                    // A phase-0 platform stays still and does not animate. Its only reaction is
                    // enterStateFour above.
                    if (this.getPhase(n) == 0) {
                        return;
                    }
                    this.updatePlatform(n);
                    // A variant-1 platform animates only while it carries the player. Other
                    // variants always animate unless stunned.
                    if (this.stunTimers[n] == 0) {
                        if (this.getVariant(n) == 1) {
                            if (this.game.player.targetIndices[0] == n) {
                                this.advanceFrame(n);
                            }
                        }
                        else {
                            this.advanceFrame(n);
                        }
                    }
                    else {
                        // While stunned the frame is frozen, and a carried player gets no offset,
                        // so the player stays in place with the stopped platform.
                        --this.stunTimers[n];
                        if (this.game.player.targetIndices[0] == n) {
                            this.game.player.offsetX = 0;
                            this.game.player.offsetY = 0;
                        }
                    }
                    if (type == 21) {
                        // A throw that lands outside state 2 switches the actor to state 2. The
                        // animation then depends on side: side 0 gets 1 and any other side gets 0.
                        if (this.isHitByThrow(n) && this.getState(n) != 2) {
                            this.setState(n, 2, 0);
                            if (this.getSide(n) == 0) {
                                this.setAnim(n, 1);
                            }
                            else {
                                this.setAnim(n, 0);
                            }
                        }
                        this.applyContactHit(n);
                    }
                    // advanceFrame was already decided above, so this return keeps the shared call
                    // at the end from running a second time.
                    return;
                }
                if (type == 25 || type == 19) {
                    // stunTimers works as a once-per-cooldown latch here. It is set to 1 on the
                    // first qualifying update and cleared only when the countdown runs out.
                    if (type == 19 && this.getState(n) == 4 && this.getPhase(n) >= 1) {
                        if (this.stunTimers[n] == 0) {
                            this.stunTimers[n] = 1;
                            this.fireballTimers[n] = 16;
                            // Only negative sides are recorded, and at most three of them. A hit
                            // on a non-negative side still sets the latch and starts fireballs but
                            // adds nothing to the sequence. For example, hits on sides -1, -3 and
                            // -2 in that order match normalSequence.
                            if (this.hitSequenceLength < 3 && this.getSide(n) < 0) {
                                this.hitSequence[this.hitSequenceLength] = (byte)this.getSide(n);
                                ++this.hitSequenceLength;
                            }
                            // after three hits, check them against the level's expected order
                            if (this.hitSequenceLength == 3) {
                                // The length is reset before the comparison, so a fresh attempt
                                // starts after both a failure and a success.
                                this.hitSequenceLength = 0;
                                for (int i = 0; i < 3; ++i) {
                                    // The first mismatch ends the update with a return, so that
                                    // frame does not advance.
                                    if (this.game.state.mapId == 42) {
                                        if (this.hitSequence[i] != this.specialSequence[i]) {
                                            // On a wrong order, the countdowns of the actors at
                                            // tags 0 to 3 are set to 0. On each one's next
                                            // update, the countdown branch then drops it back to
                                            // state 0 if its state is not already 0.
                                            this.countdowns[this.indexOfTag((short)0)] = 0;
                                            this.countdowns[this.indexOfTag((short)1)] = 0;
                                            this.countdowns[this.indexOfTag((short)2)] = 0;
                                            this.countdowns[this.indexOfTag((short)3)] = 0;
                                            // The hint is shown for 30 ticks.
                                            this.game.dialog.hintText = "\u4ed4\u7ec6\u89c2\u5bdf\u5730\u9762";
                                            this.game.dialog.hintTicks = 30;
                                            this.game.dialog.hintVisible = true;
                                            return;
                                        }
                                    }
                                    else if (this.hitSequence[i] != this.normalSequence[i]) {
                                        this.countdowns[this.indexOfTag((short)0)] = 0;
                                        this.countdowns[this.indexOfTag((short)1)] = 0;
                                        this.countdowns[this.indexOfTag((short)2)] = 0;
                                        this.countdowns[this.indexOfTag((short)3)] = 0;
                                        this.game.dialog.hintText = "\u4ed4\u7ec6\u89c2\u5bdf\u5730\u9762";
                                        this.game.dialog.hintTicks = 30;
                                        this.game.dialog.hintVisible = true;
                                        return;
                                    }
                                }
                                // All three hits matched, so the tag-3 actor's animation is set by
                                // map: 10 on map 53, 11 on map 42, and 3 on any other map.
                                if (this.game.state.mapId == 53) {
                                    this.setAnim(this.indexOfTag((short)3), 10);
                                }
                                else if (this.game.state.mapId == 42) {
                                    this.setAnim(this.indexOfTag((short)3), 11);
                                }
                                else {
                                    this.setAnim(this.indexOfTag((short)3), 3);
                                }
                            }
                        }
                        // The row for this side gives an inclusive tile rectangle. A player
                        // standing inside it has skipNext set on every such update.
                        if (this.getSide(n) >= 0 && playerTileX >= this.hitboxTable[this.getSide(n)][3] && playerTileX <= this.hitboxTable[this.getSide(n)][5] && playerTileY >= this.hitboxTable[this.getSide(n)][4] && playerTileY <= this.hitboxTable[this.getSide(n)][6]) {
                            this.game.player.skipNext = true;
                        }
                        // The countdown starts only at phase 2 and only when idle. Loaded with
                        // 100, it drops to 99 in this same update and reaches 0 after 99 more. The
                        // reset happens on the update after that, if the state is not already 0.
                        if (this.countdowns[n] == -1 && this.getPhase(n) == 2) {
                            this.countdowns[n] = maxCooldown;
                        }
                        // Only non-negative sides have a hitboxTable row, so only they fire.
                        if (this.getSide(n) >= 0 && this.fireballTimers[n] > 0) {
                            --this.fireballTimers[n];
                            // fireballTimers is set to 16 and falls to 15 in the same update. Spawns
                            // then happen at 12, 8, 4 and 0, which gives four fireballs per hit.
                            if (this.fireballTimers[n] % 4 == 0) {
                                this.spawnFireball(this.hitboxTable[this.getSide(n)][2], this.hitboxTable[this.getSide(n)][7], this.hitboxTable[this.getSide(n)][0], this.hitboxTable[this.getSide(n)][1], n);
                            }
                        }
                    }
                    if (this.countdowns[n] > 0) {
                        --this.countdowns[n];
                    }
                    else if (this.countdowns[n] == 0 && this.getState(n) != 0) {
                        this.setState(n, 0, 0);
                        this.countdowns[n] = -1;
                        this.stunTimers[n] = 0;
                    }
                    // Only states below 3 can grab the player. The return skips advanceFrame for
                    // that frame.
                    if (this.getState(n) < 3) {
                        // Here the boxes grow by 8, one more than the block's test.
                        if (this.collidesAt(n, 0, 0, 8, 8)) {
                            this.grabPlayer(n);
                            // The control mode depends on the holder type: type 25 sets modeNone
                            // and type 19 sets modeB.
                            if (type == 25) {
                                this.game.player.controlMode = PlayerController.modeNone;
                            }
                            else {
                                this.game.player.controlMode = PlayerController.modeB;
                            }
                            return;
                        }
                        else if (this.game.player.targetIndices[0] == n) {
                            this.game.player.targetIndices[0] = -1;
                        }
                    }
                    else if (this.game.player.targetIndices[0] == n) {
                        this.game.player.targetIndices[0] = -1;
                    }
                }
                else if (type == 20 && (this.getState(n) == 4 || this.getState(n) == 7) && this.getPhase(n) != -1) {
                    if (this.getPhase(n) > 0) {
                        this.setPhase(n, (byte)(this.getPhase(n) - 1));
                    }
                    else {
                        if (this.getState(n) == 4) {
                            // In state 4 the effect appears 23 pixels to the left, and in state 7
                            // it appears 23 pixels below.
                            this.game.effects.spawn(this.getX(n) - 23, this.getY(n), (short)216, (byte)0, (byte)0, true, "", (byte)0, (byte)0, (byte)0, (short)0);
                        }
                        else {
                            this.game.effects.spawn(this.getX(n), this.getY(n) + 23, (short)216, (byte)0, (byte)0, true, "", (byte)0, (byte)0, (byte)0, (short)0);
                        }
                        this.setDisabled(n, true);
                    }
                }
            }
            // The shared frame advance for the paths that did not return early.
            this.advanceFrame(n);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Unlike updateEntity, this has no catch, so an exception here reaches the caller.
     */
    public void actionEnded(final int n) {
        final short type = this.getType(n);
        this.updateFrame(n);
        // This actor's side is used as a tag to find its partner actor.
        final int partner = this.indexOfTag(this.getSide(n));
        final int state = this.getState(n);
        // At phase 0 the partner actor at indexOfTag(side) is moved to state 1 once. The stage
        // index advances only when the stage is complete. In other phases, states 6, 7 and 8 fall
        // back to 0, 1 and 2.
        if (type == 25 && state > 5) {
            if (this.getPhase(n) == 0) {
                if (this.getState(partner) != 1) {
                    this.setState(partner, 1, 0);
                    if (this.game.state.stageComplete) {
                        ++this.game.state.stageIndex;
                    }
                }
            }
            else if (this.getState(n) == 6) {
                this.setState(n, 0, 0);
            }
            else if (this.getState(n) == 7) {
                this.setState(n, 1, 0);
            }
            else if (this.getState(n) == 8) {
                this.setState(n, 2, 0);
            }
        }
        else if (type == 19 && state == 4) {
            // A type-19 actor ending state 4 at phase 0 moves its partner to state 1 once. The
            // stage index goes up only if the stage is complete.
            if (this.getPhase(n) == 0 && this.getState(partner) != 1) {
                this.setState(partner, 1, 0);
                if (this.game.state.stageComplete) {
                    ++this.game.state.stageIndex;
                }
            }
        }
        else if (type == 26 && this.getState(n) == 2) {
            // Three bands of the roll pick the reward: up to 2 gives an item, 3 to 6 gives money,
            // and anything else adds a hit point.
            final int roll = CollisionHelper.randomRange(0, 10);
            if (roll <= 2) {
                // Adds a random item id from randomRange(0, 9) together with the current level.
                this.game.state.items.addItem(CollisionHelper.randomRange(0, 9), this.game.state.level);
                this.game.dialog.hintText = "\u83b7\u5f97\u73cd\u54c1";
                this.game.dialog.hintTicks = 30;
                this.game.dialog.hintVisible = true;
            }
            else if (roll > 2 && roll < 7) {
                // The cap is tested before adding, so a balance just under 9000 can end above it
                // by up to the amount added.
                if (this.game.player.stats[PlayerController.statMoney] < 9000) {
                    final int money = CollisionHelper.randomRange(30, 150);
                    this.game.player.stats[PlayerController.statMoney] += money;
                    this.game.dialog.hintText = "\u83b7\u5f97\u91d1\u94b1" + money;
                    this.game.dialog.hintTicks = 30;
                }
                this.game.dialog.hintVisible = true;
            }
            else {
                // Hit points never rise past the maximum.
                if (this.game.player.stats[PlayerController.statHitPoints] < this.game.player.stats[PlayerController.statMaxHitPoints]) {
                    ++this.game.player.stats[PlayerController.statHitPoints];
                }
                this.game.dialog.hintText = "\u6c14\u8840\u589e\u52a0";
                this.game.dialog.hintTicks = 30;
                this.game.dialog.hintVisible = true;
            }
            // The actor disables itself after one payout, so each one pays only once.
            this.setDisabled(n, true);
            // A phase value of 10 also starts the event pair named here.
            if (this.getPhase(n) == 10) {
                this.game.dialog.startEvent("t_plot32");
                this.game.dialog.endEvent("t_plot32_finish");
            }
        }
    }
    
    /**
     * Both boxes grow by growWidth/growHeight at their right and bottom edges only. The origins
     * move only by dx/dy. An actor with zero height never collides.
     */
    public boolean collidesAt(final int n, final int dx, final int dy, final int growWidth, final int growHeight) {
        return this.getBoxHeight(n) != 0 && this.game.state.intersects(this.getX(n) + this.getBoxX(n) + dx, this.getY(n) + this.getBoxY(n) + dy, this.getBoxWidth(n) + growWidth, this.getBoxHeight(n) + growHeight, this.game.player.getX(0) + this.game.player.getBoxX(0), this.game.player.getY(0) + this.game.player.getBoxY(0), this.game.player.getBoxWidth(0) + growWidth, this.game.player.getBoxHeight(0) + growHeight);
    }
    
    /**
     * Unlike collidesAt, the actor box is moved by an extra 5 right and 3 down and trimmed by 2
     * more in width. Only the grow values change the player box.
     */
    public boolean collidesWide(final int n, final int dx, final int dy, final int growWidth, final int growHeight) {
        return this.getBoxHeight(n) != 0 && this.game.state.intersects(this.getX(n) + this.getBoxX(n) + dx + 5, this.getY(n) + this.getBoxY(n) + dy + 3, this.getBoxWidth(n) + growWidth - 2, this.getBoxHeight(n) + growHeight, this.game.player.getX(0) + this.game.player.getBoxX(0), this.game.player.getY(0) + this.game.player.getBoxY(0), this.game.player.getBoxWidth(0) + growWidth, this.game.player.getBoxHeight(0) + growHeight);
    }
    
    /**
     * Both target slots are claimed before any condition is checked, so the actor becomes the
     * holder even when no variant branch places the player. In every branch, the tolerance on the
     * aligned axis is the player's box size.
     */
    public void grabPlayer(final int n) {
        final int x = this.getX(n);
        final int y = this.getY(n);
        final int playerX = this.game.player.getX(0);
        final int playerY = this.game.player.getY(0);
        final byte playerWidth = this.game.player.getBoxWidth(0);
        final byte playerHeight = this.game.player.getBoxHeight(0);
        final int playerState = this.game.player.getState(0);
        this.game.player.targetIndices[0] = n;
        this.game.player.targetIndices[1] = n;
        if (this.getVariant(n) == 1) {
            // Variant 1 catches a player below it in state 4 and hangs the player from the bottom
            // of its box.
            if (Math.abs(playerX - x) < playerWidth && playerY > y && playerState == 4) {
                this.game.player.setX(0, x);
                this.game.player.setY(0, this.getY(n) + this.getBoxHeight(n));
                this.game.player.setState(0, this.game.player.stateHeldE, 0);
                this.game.effects.spawnAt(0, this.getX(n), this.getY(n), (short)27, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)8, (short)0);
            }
        }
        else if (this.getVariant(n) == 0) {
            // Variant 0 catches a player above it in state 3 and sets the player 2 pixels above
            // its box top.
            if (Math.abs(playerX - x) < playerWidth && playerY < y && playerState == 3) {
                this.game.player.setX(0, x);
                this.game.player.setY(0, this.getY(n) + this.getBoxY(n) - 2);
                this.game.player.setState(0, this.game.player.stateHeldD, 0);
                this.game.effects.spawn(this.getX(n), this.getY(n), (short)27, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)5, (short)0);
            }
        }
        else if (this.getVariant(n) == 3) {
            // Variant 3 catches a player on its right in state 5 only when the player is flipped.
            if (Math.abs(playerY - y) < playerHeight && playerX > x && playerState == 5 && this.game.player.isFlipped(0)) {
                // The player is placed 15 pixels past the actor's right edge. The last branch
                // mirrors this on the left.
                this.game.player.setX(0, this.getX(n) + this.getBoxX(n) + this.getBoxWidth(n) + 15);
                this.game.player.setY(0, y);
                this.game.player.setState(0, this.game.player.stateHeldF, 0);
                this.game.effects.spawn(this.getX(n), this.getY(n), (short)27, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)7, (short)0);
            }
        }
        else if (this.getVariant(n) == 2 && Math.abs(playerY - y) < playerHeight && playerX < x && playerState == 5 && !this.game.player.isFlipped(0)) {
            System.out.println("\u662f\u8fd9\u91cc\u561b");
            this.game.player.setX(0, this.getX(n) + this.getBoxX(n) - 15);
            this.game.player.setY(0, y);
            this.game.player.setState(0, this.game.player.stateHeldF, 0);
            this.game.effects.spawn(this.getX(n), this.getY(n), (short)27, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)6, (short)0);
        }
    }
    
    /**
     * Axis 0 steps along x and any other value steps along y. Row 0 of hitboxTable (15, 10, axis
     * 0) spawns at tiles (15,10), (16,10), (17,10) and (18,10) in turn. The fades flag chooses 100
     * instead of (byte)255, which Java stores as -1, and the last byte argument is 7 for x and 4
     * for y.
     */
    public void spawnFireball(final int axis, final int fades, final int tileX, final int tileY, final int owner) {
        if (axis == 0) {
            if (fades == 0) {
                this.spawn((tileX + this.fireballSteps[owner]) * CollisionHelper.tileSize, tileY * CollisionHelper.tileSize, (short)20, (byte)0, (byte)0, false, "", (byte)255, (byte)0, (byte)7, (short)0);
            }
            else {
                this.spawn((tileX + this.fireballSteps[owner]) * CollisionHelper.tileSize, tileY * CollisionHelper.tileSize, (short)20, (byte)0, (byte)0, false, "", (byte)100, (byte)0, (byte)7, (short)0);
            }
        }
        else if (fades == 0) {
            this.spawn(tileX * CollisionHelper.tileSize, (tileY + this.fireballSteps[owner]) * CollisionHelper.tileSize, (short)20, (byte)0, (byte)0, false, "", (byte)255, (byte)0, (byte)4, (short)0);
        }
        else {
            this.spawn(tileX * CollisionHelper.tileSize, (tileY + this.fireballSteps[owner]) * CollisionHelper.tileSize, (short)20, (byte)0, (byte)0, false, "", (byte)100, (byte)0, (byte)4, (short)0);
        }
        ++this.fireballSteps[owner];
        // fireballSteps cycles 0..3, so at most four consecutive tiles are used before the pattern
        // repeats.
        if (this.fireballSteps[owner] == 4) {
            this.fireballSteps[owner] = 0;
        }
    }
    
    /**
     * Unlike grabPlayer, the alignment tolerance comes from this actor's box size, not the
     * player's. The two variant tests are separate ifs, but a variant can match at most one.
     */
    public void grabFromSide(final int n) {
        final int x = this.getX(n);
        final int y = this.getY(n);
        final int playerX = this.game.player.getX(0);
        final int playerY = this.game.player.getY(0);
        final byte width = this.getBoxWidth(n);
        final byte height = this.getBoxHeight(n);
        final int playerState = this.game.player.getState(0);
        this.game.player.targetIndices[0] = n;
        this.game.player.targetIndices[1] = n;
        if (this.getVariant(n) == 0) {
            // A player below the block in state 4 is pulled to 15 pixels under its origin. A
            // player above it in state 3 is set 25 pixels over it.
            if (Math.abs(playerX - x) < width && playerY > y) {
                if (playerState == 4) {
                    this.game.player.setX(0, x);
                    this.game.player.setY(0, y + 15);
                    this.game.player.setState(0, this.game.player.stateHeldB, 0);
                    this.game.effects.spawnAt(0, this.game.player.getX(0), this.game.player.getY(0) - 10, (short)27, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)10, (short)0);
                }
            }
            else if (Math.abs(playerX - x) < width && playerY < y && playerState == 3) {
                this.game.player.setX(0, x);
                this.game.player.setY(0, y - 25);
                this.game.player.setState(0, this.game.player.stateHeldA, 0);
                this.game.effects.spawnAt(0, this.game.player.getX(0), this.game.player.getY(0), (short)27, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)10, (short)0);
            }
        }
        if (this.getVariant(n) == 1) {
            // Variant 1 takes the player from either side in state 5, but only when the player
            // faces the block: flipped on the right, unflipped on the left. The player is placed
            // 25 pixels out and 3 pixels up.
            if (Math.abs(playerY - y) < height && playerX > x) {
                if (playerState == 5 && this.game.player.isFlipped(0)) {
                    this.game.player.setY(0, y - 3);
                    this.game.player.setX(0, x + 25);
                    this.game.player.setState(0, this.game.player.stateHeldC, 0);
                    this.game.effects.spawn(this.game.player.getX(0), this.game.player.getY(0), (short)27, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)9, (short)0);
                }
            }
            else if (Math.abs(playerY - y) < height && playerX < x) {
                if (playerState == 5 && !this.game.player.isFlipped(0)) {
                    this.game.player.setY(0, y - 3);
                    this.game.player.setX(0, x - 25);
                    this.game.player.setState(0, this.game.player.stateHeldC, 0);
                    this.game.effects.spawn(this.game.player.getX(0), this.game.player.getY(0), (short)27, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)9, (short)0);
                }
            }
        }
    }
    
    /**
     * Phase-0 platforms return before they move, so this is the only reaction of a still type-22
     * platform to the player landing on it. It changes state once and stays there.
     */
    public void enterStateFour(final int n) {
        if (this.getPhase(n) == 0 && this.getType(n) == 22 && this.getState(n) != 4) {
            this.setState(n, 4, 0);
        }
    }
    
    /**
     * Picks the state triple for updatePatrol: type 22 uses 1, 2 and 3, type 21 on side 0 uses 3,
     * 4 and 5, and type 21 on any other side uses 6, 7 and 8. Any non-zero collide result freezes
     * the platform for 20 updates.
     */
    public void updatePlatform(final int n) {
        if (this.getType(n) == 22) {
            if (this.updatePatrol(n, 1, 2, 3) != 0) {
                // maxCooldown - 80 gives 20. The timer counts down one per update in updateEntity,
                // and advanceFrame is skipped meanwhile.
                this.stunTimers[n] = maxCooldown - 80;
            }
        }
        else if (this.getType(n) == 21) {
            if (this.getSide(n) == 0) {
                if (this.updatePatrol(n, 3, 4, 5) != 0) {
                    this.stunTimers[n] = maxCooldown - 80;
                }
            }
            else if (this.updatePatrol(n, 6, 7, 8) != 0) {
                this.stunTimers[n] = maxCooldown - 80;
            }
        }
    }
    
    /**
     * Phases 1 and 2 swap on collide results 2 and 1. Phases 3 and 4 swap on results 4 and 3 and
     * toggle the flip. Any other phase idles in state 0 or 1 by side. The raw collide result is
     * returned, and any non-zero result stuns the caller.
     */
    public int updatePatrol(final int n, final int phaseOneState, final int phaseTwoState, final int runState) {
        final int left = this.getX(n) + this.getBoxX(n);
        final int top = this.getY(n) + this.getBoxY(n);
        // Moves the actor by its speed and returns the collision code that the phase logic below
        // acts on.
        final int collide = CollisionHelper.moveWithCollision(this, n, left, top, left + this.getBoxWidth(n), top + this.getBoxHeight(n), this.getSpeedX(n), this.getSpeedY(n), 0, 1);
        if (this.getPhase(n) == 1) {
            if (this.getState(n) != phaseOneState) {
                this.setState(n, phaseOneState, 0);
            }
            if (collide == 2) {
                this.setPhase(n, (byte)2);
            }
        }
        else if (this.getPhase(n) == 2) {
            if (this.getState(n) != phaseTwoState) {
                this.setState(n, phaseTwoState, 0);
            }
            if (collide == 1) {
                this.setPhase(n, (byte)1);
            }
        }
        else if (this.getPhase(n) == 3) {
            // Phases 3 and 4 call setState every time, while phases 1 and 2 call it only when the
            // state differs.
            this.setFlipped(n, true);
            this.setState(n, runState, 0);
            if (collide == 4) {
                this.setPhase(n, (byte)4);
            }
        }
        else if (this.getPhase(n) == 4) {
            this.setFlipped(n, false);
            this.setState(n, runState, 0);
            if (collide == 3) {
                this.setPhase(n, (byte)3);
            }
        }
        else if (this.getSide(n) == 0) {
            if (this.getState(n) != 0) {
                this.setState(n, 0, 0);
            }
        }
        else if (this.getState(n) != 1) {
            this.setState(n, 1, 0);
        }
        return collide;
    }
    
    /**
     * Scans every entry of game.player for a live type-209 entry with a non-zero attack box that
     * overlaps this actor. A hit is ignored while this actor is carrying the player.
     */
    public boolean isHitByThrow(final int n) {
        for (int i = 0; i < this.game.player.getCount(); ++i) {
            final short type = this.game.player.getType(i);
            if (type == 209) {
                final int attackX = this.game.player.getX(i) + this.game.player.getAttackX(i);
                final int attackY = this.game.player.getY(i) + this.game.player.getAttackY(i);
                final byte attackWidth = this.game.player.getAttackWidth(i);
                final byte attackHeight = this.game.player.getAttackHeight(i);
                if (this.game.player.targetIndices[0] != n && this.game.player.getAttackWidth(i) != 0 && !this.game.player.isDisabled(i) && this.game.state.intersects(this.getX(n) + this.getBoxX(n), this.getY(n) + this.getBoxY(n), this.getBoxWidth(n), this.getBoxHeight(n), attackX, attackY, attackWidth, attackHeight)) {
                    // The throw is disabled when it hits, so one throw counts against only one
                    // actor and only once.
                    this.game.player.setDisabled(i, true);
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Tests this actor's attack box, not its body box, against the player. A zero attack width
     * means no attack this frame.
     */
    public void applyContactHit(final int n) {
        final int playerX = this.game.player.getX(0) + this.game.player.getBoxX(0);
        final int playerY = this.game.player.getY(0) + this.game.player.getBoxY(0);
        final byte playerWidth = this.game.player.getBoxWidth(0);
        final byte playerHeight = this.game.player.getBoxHeight(0);
        final int playerState = this.game.player.getState(0);
        if (this.getAttackWidth(n) != 0 && this.game.state.intersects(this.getX(n) + this.getAttackX(n), this.getY(n) + this.getAttackY(n), this.getAttackWidth(n), this.getAttackHeight(n), playerX, playerY, playerWidth, playerHeight)) {
            // Actor states 6, 7 and 8 map to player hurt states B, A and C. Each one is set only
            // if the player is not already in it, so the hurt animation does not restart every
            // frame.
            if (this.getState(n) == 6) {
                if (playerState != this.game.player.stateHurtB) {
                    this.game.player.setState(0, this.game.player.stateHurtB, 0);
                }
            }
            else if (this.getState(n) == 7) {
                if (playerState != this.game.player.stateHurtA) {
                    this.game.player.setState(0, this.game.player.stateHurtA, 0);
                }
            }
            else if (this.getState(n) == 8 && playerState != this.game.player.stateHurtC) {
                // In state 8 the player is turned to face the opposite way from this actor before
                // being hurt.
                this.game.player.setFlipped(0, !this.isFlipped(n));
                this.game.player.setState(0, this.game.player.stateHurtC, 0);
            }
            // The two effects are spawned on every overlapping frame, mirrored to match this
            // actor's facing.
            this.game.effects.spawn(this.game.player.getX(0), this.game.player.getY(0) - 10, (short)201, (byte)1, (byte)0, this.isFlipped(n), "", (byte)0, (byte)0, (byte)0, (short)0);
            this.game.effects.spawn(this.game.player.getX(0), this.game.player.getY(0) - 10, (short)210, (byte)1, (byte)0, this.isFlipped(n), "", (byte)0, (byte)0, (byte)0, (short)0);
            // A hit point is lost on every frame of overlap, whatever this actor's state.
            this.game.player.loseHitPoint();
        }
    }
}
