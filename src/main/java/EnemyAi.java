/*
 * Runs each frame of a pool of enemy, boss and pickup entries, each addressed by index and told
 * apart by its kind number. updateAction returns at once while the game is paused and only moves
 * and animates during a dialog. Otherwise it sets the entry up through initState and branches on
 * kind: ordinary foes vote on their next action in decideNextState, kinds 90-93 run their own boss
 * routines, kind 35 applies a pickup and the marker kinds show a marker. hasTargetInRange finds a
 * player hit and writes the damage value that castSkill or a boss routine then subtracts from slot
 * 1 of entityData, while actionEnded reacts when an action finishes and onDeath hands out loot,
 * plot events and counters. The charge timers, readyFlag, the timer steps, spawnBudget and
 * hitCounter are single fields shared by all entries, not kept per index.
 */
import engine.world.Actor;
import engine.world.TileMap;

/**
 * Every per-index accessor used here (position, box, attack box, action, step, tag, flip, removed
 * flag) comes from Actor, so idx always means a slot of this pool.
 */
public class EnemyAi extends Actor {
    /**
     * Gives access to the player, effects, dialog, enemy pool and shared game state that nearly
     * every method reads or writes.
     */
    private GameContext game;
    /**
     * The methods below compare getType against literal numbers, not these fields, so changing a
     * value here does not change any branch.
     */
    public final int kindSentry = 17;
    public final int kindSentryAlt = 17;
    public final int kindRunner = 23;
    public final int kindPlot12 = 90;
    public final int kindPlot17 = 91;
    public final int kindPlot23 = 92;
    public final int kindPlot27 = 93;
    public final int kindCode100 = 100;
    public final int kindCode101 = 101;
    public final int kindCode102 = 102;
    public final int kindCode103 = 103;
    public final int kindCode104 = 104;
    public final int kindCode105 = 105;
    public final int kindCode106 = 106;
    public final int kindCode107 = 107;
    public final int kindCode108 = 108;
    public final int kindCode109 = 109;
    public final int kindCode110 = 110;
    public final int kindCode111 = 111;
    public final int kindCode112 = 112;
    public final int kindCode114 = 114;
    public final int kindCode119 = 119;
    /**
     * Per-entry count of frames spent voting in decideNextState; a decision happens once it
     * reaches 20, and chaseTarget sets it to 20 to force one on the next call.
     */
    public byte[] actionTimers;
    /**
     * Per-entry votes; decideNextState maps indices 0-11 to actions, and faceTarget and
     * chaseTarget write 50, which beats the at most 20 random votes that one decision collects.
     */
    public byte[][] directionScores;
    /**
     * Set to 14 when a doubled hit lands while it is still 0.
     */
    public byte[] bonusCounters;
    /**
     * Ten int slots per entry; besides the slots named at initState, slot 2 is set to 10, and for
     * kind 218 slot 1 counts down frames instead of holding hit points.
     */
    public int[][] entityData;
    /**
     * setState calls in this class pass literal numbers; none of these named action fields is read
     * here.
     */
    public final int stateIdle = 0;
    public final int stateWalk = 1;
    public final int stateAttack = 2;
    public final int stateFlee = 3;
    public final int stateSpin = 4;
    public final int stateSkill = 5;
    public final int stateHurt = 6;
    public final int stateDead = 7;
    /**
     * One timer whose meaning depends on the boss: skill A charge for kind 90 (ready at 100),
     * phase timer for kind 91 (switches at 125), attack cooldown for kind 92 (30) and charge for
     * kind 93 (50).
     */
    public int chargeTimerA;
    /**
     * Skill B charge for kind 90, ready at 300 and set to 0 when its action 11 ends.
     */
    public int chargeTimerB;
    public int spareCounterA;
    public int spareCounterB;
    /**
     * Step that updatePlotMover adds to chargeTimerA; it is set back to 1 at the start of every
     * kind-93 frame and steerAround can raise it to 2.
     */
    int timerStepA;
    int timerStepB;
    /**
     * This counts kind-23 entries spawned by kind 91 that have not died yet. actionEnded adds to
     * it and stops adding once it reaches 20; a kind-23 death subtracts one.
     */
    public byte spawnBudget;
    /**
     * Sixteen spawn points for spawnRing: the first eight form a column at x 200 (y 240-288 and
     * 132-180), the last eight a row at y 197 (x 95-143 and 224-272).
     */
    public int[][] spawnSlots;
    /**
     * Tile origins of four guarded squares; updateWanderer tests the player's tile against x to
     * x+4 and y to y+4 of each.
     */
    public int[][] guardZones;
    /**
     * Gate for kind 92's action 1: starting that action clears it, and it turns true again after
     * chargeTimerA has counted to 30. initArrays starts it true.
     */
    public boolean readyFlag;
    /**
     * Tallies deaths on map 63, and kind 103/112 deaths on maps 26 and 37, toward the triggers in
     * onDeath; initArrays does not reset it.
     */
    public int hitCounter;

    /**
     * Both timer steps start at 1 and the spawn and guard tables are filled here; the per-entry
     * arrays stay null until initArrays runs.
     */
    public EnemyAi(boolean isEnabled, GameContext game) {
        super(isEnabled);
        timerStepA = 1;
        timerStepB = 1;
        spawnSlots = new int[][]{{200, 240}, {200, 256}, {200, 272}, {200, 288}, {200, 132}, {200, 148}, {200, 164}, {200, 180}, {95, 197}, {111, 197}, {127, 197}, {143, 197}, {224, 197}, {240, 197}, {256, 197}, {272, 197}};
        guardZones = new int[][]{{9, 15}, {13, 12}, {5, 12}, {9, 8}};
        this.game = game;
    }

    /**
     * Sizes every per-entry array to getCount, so it must run before any update, actionEnded or
     * onDeath call; entries start with no votes and no data, and readyFlag starts true.
     */
    public void initArrays() {
        int count = getCount();
        actionTimers = new byte[count];
        directionScores = new byte[getCount()][14];
        bonusCounters = new byte[getCount()];
        entityData = new int[getCount()][10];
        spawnBudget = 0;
        readyFlag = true;
    }

    /**
     * After this, any per-entry method throws NullPointerException until initArrays runs again.
     */
    public void releaseArrays() {
        actionTimers = null;
        directionScores = null;
        bonusCounters = null;
        entityData = null;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    /**
     * The four box edges are computed once, before any AI step, and every moveWithCollision call
     * in this method reuses them, so they describe the box as it stood at the start of the frame.
     */
    public void updateAction(int idx) {
        short kind = getType(idx);
        byte variant = getVariant(idx);
        int left = getX(idx) + getBoxX(idx);
        int top = getY(idx) + getBoxY(idx);
        int right = left + getBoxWidth(idx);
        int bottom = top + getBoxHeight(idx);
        // Player box from entry 0 of the player pool, used for the marker and pickup overlap
        // tests.
        int playerX = game.player.getX(0) + game.player.getBoxX(0);
        int playerY = game.player.getY(0) + game.player.getBoxY(0);
        int playerWidth = game.player.getBoxWidth(0);
        int playerHeight = game.player.getBoxHeight(0);
        // The player's selfId; only kind 110's distance check uses it, while the other checks read
        // player entry 0.
        byte plID = game.player.selfId;
        if (game.state.paused) {
            return;
        }
        // While a dialog runs, entries keep drifting and animating but make no decisions, take no
        // hits and deal none.
        if (game.dialog.active) {
            CollisionHelper.moveWithCollision(this, idx, left, top, right, bottom, getSpeedX(idx), getSpeedY(idx), 1, 2);
            advanceFrame(idx);
            return;
        }
        // initState has to run before the hit-point check: a fresh entry still has 0 in slot 1 and
        // would otherwise die on its first frame.
        initState(idx);
        // Kinds 90 and above cover the bosses 90-93, the fighting kinds 103, 109-112 and 218, the
        // marker kinds and any other kind, which only moves.
        if (kind >= 90) {
            // A hit that drains slot 1 ends the entry on the following frame here, with onDeath
            // adding the smoke puffs.
            if (entityData[idx][1] <= 0) {
                onDeath(idx, true);
                return;
            }
            applyContactHit(idx);
            // Kinds 103, 109, 110, 111, 112 and 218 skip this block and reach the shared fighting
            // logic; every other kind of 90 or more is handled and returns inside it.
            if (kind != 103 && kind != 109 && kind != 110 && kind != 111 && kind != 112 && kind != 218) {
                if (kind == 90) {
                    updateCharge(idx);
                    return;
                }
                if (kind == 91) {
                    updateWanderer(idx);
                    return;
                }
                if (kind == 92) {
                    updateChaser(idx);
                    CollisionHelper.moveWithCollision(this, idx, left, top, right, bottom, getSpeedX(idx), getSpeedY(idx), 1, 2);
                    advanceFrame(idx);
                    return;
                }
                if (kind == 93) {
                    updatePlotMover(idx);
                    return;
                }
                // Any kind not handled above and not in this list, for example 100 or 105, only
                // moves and animates.
                if (kind != 102 && kind != 108 && kind != 114 && kind != 119 && kind != 104 && kind != 120) {
                    CollisionHelper.moveWithCollision(this, idx, left, top, right, bottom, getSpeedX(idx), getSpeedY(idx), 1, 2);
                    advanceFrame(idx);
                    return;
                }
                // Kinds 102, 104, 108, 114, 119 and 120 take no hits; while the player's box
                // overlaps theirs they show a kind-27 marker in projectile slot 0, 30 px above
                // their origin.
                if (game.state.intersects(getX(idx) + getBoxX(idx), getY(idx) + getBoxY(idx), getBoxWidth(idx), getBoxHeight(idx), playerX, playerY, playerWidth, playerHeight)) {
                    // targetIndex == -1 means no entry owns the marker. Only the first overlapping
                    // entry spawns it, and only the owner removes it when the player leaves.
                    if (game.player.targetIndex == -1) {
                        game.player.targetIndex = idx;
                        game.state.projectiles.spawnAt(0, getX(idx), getY(idx) - 30, (short) 27, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 4, (short) 0);
                    }
                    CollisionHelper.moveWithCollision(this, idx, left, top, right, bottom, getSpeedX(idx), getSpeedY(idx), 1, 2);
                    advanceFrame(idx);
                    return;
                }
                if (game.player.targetIndex == idx) {
                    game.player.targetIndex = -1;
                    game.state.projectiles.setRemoved(0, true);
                }
                CollisionHelper.moveWithCollision(this, idx, left, top, right, bottom, getSpeedX(idx), getSpeedY(idx), 1, 2);
                advanceFrame(idx);
                return;
            }
            // Kind 111 with variant 1 steers while in actions 12-17: directionToTarget(50, 30)
            // picks a side and setDirectionState turns it into action 15, 16 or 17. In any other
            // action it falls through and fights like the others.
            if (kind == 111 && variant == 1) {
                if (isInSpecialAction(idx)) {
                    setDirectionState(idx, directionToTarget(idx, 50, 30));
                    CollisionHelper.moveWithCollision(this, idx, left, top, right, bottom, getSpeedX(idx), getSpeedY(idx), 1, 2);
                    advanceFrame(idx);
                    return;
                }
            } else if (kind == 110) {
                // Kind 110 neither moves nor animates in phase 1 until the player is within 50 px
                // horizontally. It then stays in action 12 through phase 2 until its y reaches
                // tile row 16, where action 13 starts and phase 0 hands it to the shared logic.
                if (getPhase(idx) == 1) {
                    if (Math.abs(getX(idx) - game.player.getX(plID)) < 50) {
                        setPhase(idx, (byte) 2);
                        if (getState(idx) != 12) {
                            setState(idx, 12, 0);
                        }
                        return;
                    }
                    return;
                } else if (getPhase(idx) == 2) {
                    if (getY(idx) / CollisionHelper.tileSize >= 16 && getState(idx) != 13) {
                        setPhase(idx, (byte) 0);
                        setState(idx, 13, 0);
                    }
                    advanceFrame(idx);
                    return;
                }
            } else {
                // Kind 218 counts slot 1 down by one per frame from 100, so it lasts about 100
                // frames; once it reaches zero, the death check at the top of updateAction ends it
                // on the next frame.
                if (kind == 218) {
                    if (entityData[idx][1] > 0) {
                        entityData[idx][1]--;
                    } else {
                        setState(idx, 12, 0);
                        onDeath(idx, false);
                        return;
                    }
                }
            }
            // A hit puts the entry into action 10 when the player faces down, 9 when up and 11
            // when sideways, and this frame's voting is skipped.
            if (hasTargetInRange(idx)) {
                castSkill(idx, 9, 10, 11);
                CollisionHelper.moveWithCollision(this, idx, left, top, right, bottom, getSpeedX(idx), getSpeedY(idx), 1, 2);
                advanceFrame(idx);
                return;
            }
            // Close to the player, faceTarget writes a 50-vote for an attack action; otherwise, if
            // the player overlaps a 100 by 100 box centred on the entry's origin, chaseTarget
            // votes for a move toward them. decideNextState then turns the votes into an action.
            if (isNearTarget(idx, game.player)) {
                faceTarget(idx, game.player);
            } else if (hitsTarget(idx, getX(idx) - 50, getY(idx) - 50, 100, 100, game.player)) {
                chaseTarget(idx, game.player);
            }
            decideNextState(idx);
        } else if (kind == 17) {
            // Kind 17 leaves action 0 for action 1 when hit; when its action 2 later ends,
            // actionEnded removes it through onDeath, which drops a kind-35 entry.
            if (hasTargetInRange(idx) && getState(idx) == 0) {
                if (getState(idx) != 1) {
                    setState(idx, 1, 0);
                }
            }
        } else if (kind == 23) {
            // Kind 23 starts with 1 hit point, so any hit ends it on the next frame and gives one
            // unit of spawnBudget back to kind 91.
            if (entityData[idx][1] <= 0) {
                if (spawnBudget > 0) {
                    spawnBudget--;
                }
                onDeath(idx, true);
                setState(idx, 1, 0);
                return;
            }
            applyContactHit(idx);
            if (hasTargetInRange(idx)) {
                castSkill(idx, 0, 0, 0);
            }
        } else {
            // Kind 35 is a pickup: on overlap with the player it grants something chosen by its
            // action number and removes itself. Action 2 matches no branch, so such a pickup stays
            // where it is.
            if (kind == 35 && game.state.intersects(getX(idx) + getBoxX(idx), getY(idx) + getBoxY(idx), getBoxWidth(idx), getBoxHeight(idx), playerX, playerY, playerWidth, playerHeight)) {
                // Actions 0, 1 and 3 unlock a skill by setting its stat to 1.
                if (getState(idx) == 0) {
                    game.player.stats[PlayerController.statFlashSkill] = 1;
                    setRemoved(idx, true);
                } else if (getState(idx) == 1) {
                    game.player.stats[PlayerController.statQuakeSkill] = 1;
                    setRemoved(idx, true);
                } else if (getState(idx) == 3) {
                    game.player.stats[PlayerController.statBoltSkill] = 1;
                    setRemoved(idx, true);
                } else if (getState(idx) == 4) {
                    // This adds one point per level, capped at statMaxHitPoints. For example, level 3
                    // with 46 hit points and a maximum of 48 ends at 48.
                    for (int x = 0; x < game.state.level; x++) {
                        if (game.player.stats[PlayerController.statHitPoints] < game.player.stats[PlayerController.statMaxHitPoints]) {
                            game.player.stats[PlayerController.statHitPoints]++;
                        }
                    }
                    setRemoved(idx, true);
                } else if (getState(idx) == 5) {
                    // Action 5 calls addItem with 0 and the current level; actions 7 and 8 call it
                    // with 12 or 13 and 1.
                    game.state.items.addItem(0, game.state.level);
                    setRemoved(idx, true);
                } else if (getState(idx) == 6) {
                    // Adds randomRange(1, 10) times the level: at level 3 a roll of 4 adds 12. The
                    // limit is checked before adding, so one pickup can carry money past 9000.
                    if (game.player.stats[PlayerController.statMoney] < 9000) {
                        game.player.stats[PlayerController.statMoney] += CollisionHelper.randomRange(1, 10) * game.state.level;
                    }
                    setRemoved(idx, true);
                } else if (getState(idx) == 7) {
                    game.state.items.addItem(12, 1);
                    setRemoved(idx, true);
                } else if (getState(idx) == 8) {
                    game.state.items.addItem(13, 1);
                    setRemoved(idx, true);
                } else if (getState(idx) >= 9) {
                    // Actions 9 and up pass action minus 9 as the item index: action 9 gives item
                    // 0 and action 12 gives item 3.
                    game.state.items.addItem(getState(idx) - 9, 1);
                    setRemoved(idx, true);
                }
            }
        }
        // Every path that did not return ends here with one move-and-animate step, including the
        // fighting kinds after decideNextState.
        CollisionHelper.moveWithCollision(this, idx, left, top, right, bottom, getSpeedX(idx), getSpeedY(idx), 1, 2);
        advanceFrame(idx);
    }

    /**
     * Called when the current action of entry idx finishes; the reactions depend on actions that
     * the update methods start, so both sides must use the same action numbers.
     */
    public void actionEnded(int idx) {
        short kind = getType(idx);
        // Ending action 10 or 11 sets kind 90's matching charge timer to 0, so the next use of
        // that skill needs a full recharge.
        if (kind == 90) {
            if (getState(idx) == 10) {
                chargeTimerA = 0;
            } else if (getState(idx) == 11) {
                chargeTimerB = 0;
            }
        } else if (kind == 91) {
            // Actions 12, 13 and 14 each end by spawning 3-6 kind-23 entries in a tile band, x and
            // y being tile numbers times tileSize. The budget is checked before adding, so it can
            // pass 20: at 18, a roll of 5 takes it to 23.
            if (spawnBudget < 20) {
                int count = CollisionHelper.randomRange(3, 6);
                if (getState(idx) == 12) {
                    spawnBudget += count;
                    for (int i = 0; i < count; i++) {
                        spawn(CollisionHelper.randomRange(5, 16) * CollisionHelper.tileSize, CollisionHelper.randomRange(19, 21) * CollisionHelper.tileSize, (short) 23, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    }
                } else if (getState(idx) == 13) {
                    spawnBudget += count;
                    for (int i = 0; i < count; i++) {
                        spawn(CollisionHelper.randomRange(5, 16) * CollisionHelper.tileSize, CollisionHelper.randomRange(5, 7) * CollisionHelper.tileSize, (short) 23, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    }
                } else if (getState(idx) == 14) {
                    spawnBudget += count;
                    // Flipped spawns land in tile columns 2-4 and unflipped ones in columns 17-19,
                    // rows 8-18 in both cases.
                    if (isFlipped(idx)) {
                        for (int i = 0; i < count; i++) {
                            spawn(CollisionHelper.randomRange(2, 4) * CollisionHelper.tileSize, CollisionHelper.randomRange(8, 18) * CollisionHelper.tileSize, (short) 23, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                        }
                    } else {
                        for (int i = 0; i < count; i++) {
                            spawn(CollisionHelper.randomRange(17, 19) * CollisionHelper.tileSize, CollisionHelper.randomRange(8, 18) * CollisionHelper.tileSize, (short) 23, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
                        }
                    }
                }
            }
        } else if (kind == 92) {
            // Action 2 ends with effect 213 at the player position stored when it began; action 3
            // ends with 3-6 effects 214 in tile columns 8-15 and rows 11-18. Both return kind 92
            // to action 0.
            if (getState(idx) == 2) {
                game.effects.spawn(game.effects.targetX, game.effects.targetY, (short) 213, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                setState(idx, 0, 0);
            } else if (getState(idx) == 3) {
                int count = CollisionHelper.randomRange(3, 6);
                for (int i = 0; i < count; i++) {
                    game.effects.spawn(CollisionHelper.randomRange(8, 15) * CollisionHelper.tileSize, CollisionHelper.randomRange(11, 18) * CollisionHelper.tileSize, (short) 214, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                }
                setState(idx, 0, 0);
            }
        } else if (kind == 17 && getState(idx) == 2) {
            // Kind 17 is removed without smoke when its action 2 finishes.
            onDeath(idx, false);
        }
    }

    /**
     * Returns the index 0-11 with the most votes. The <= comparison sends ties to the higher
     * index, so equal scores everywhere give 11; indices 12 and 13 are not scanned.
     */
    public byte dominantDirection(int idx) {
        byte best = 0;
        for (byte x = 1; x < 12; x++) {
            if (directionScores[idx][best] <= directionScores[idx][x]) {
                best = x;
            }
        }
        return best;
    }

    /**
     * Each call adds one vote at a random index from randomRange(0, 8) until 20 are in, then maps
     * the winner to an action and clears the votes. Winners map as 0→0, 1→1, 2→2, 3→2 flipped,
     * 4→3, 5→4, 6→5, 7→5 flipped, 8→6, 9→7, 10→8, 11→8 flipped. A 50 from faceTarget at index 10
     * beats any random tally and gives unflipped action 8. setState is skipped when the entry
     * already plays the chosen action.
     */
    public void decideNextState(int idx) {
        if (actionTimers[idx] < 20) {
            directionScores[idx][CollisionHelper.randomRange(0, 8)]++;
            actionTimers[idx]++;
            return;
        }
        if (dominantDirection(idx) == 0) {
            if (getState(idx) != 0) {
                setFlipped(idx, false);
                setState(idx, 0, 0);
            }
        } else if (dominantDirection(idx) == 1) {
            if (getState(idx) != 1) {
                setFlipped(idx, false);
                setState(idx, 1, 0);
            }
        } else if (dominantDirection(idx) == 2) {
            if (getState(idx) != 2) {
                setFlipped(idx, false);
                setState(idx, 2, 0);
            }
        } else if (dominantDirection(idx) == 3) {
            if (getState(idx) != 2) {
                setFlipped(idx, true);
                setState(idx, 2, 0);
            }
        } else if (dominantDirection(idx) == 4) {
            if (getState(idx) != 3) {
                setFlipped(idx, false);
                setState(idx, 3, 0);
            }
        } else if (dominantDirection(idx) == 5) {
            if (getState(idx) != 4) {
                setFlipped(idx, false);
                setState(idx, 4, 0);
            }
        } else if (dominantDirection(idx) == 6) {
            if (getState(idx) != 5) {
                setFlipped(idx, false);
                setState(idx, 5, 0);
            }
        } else if (dominantDirection(idx) == 7) {
            if (getState(idx) != 5) {
                setFlipped(idx, true);
                setState(idx, 5, 0);
            }
        } else if (dominantDirection(idx) == 8) {
            if (getState(idx) != 6) {
                setFlipped(idx, false);
                setState(idx, 6, 0);
            }
        } else if (dominantDirection(idx) == 9) {
            if (getState(idx) != 7) {
                setFlipped(idx, false);
                setState(idx, 7, 0);
            }
        } else if (dominantDirection(idx) == 10) {
            if (getState(idx) != 8) {
                setFlipped(idx, false);
                setState(idx, 8, 0);
            }
        } else if (dominantDirection(idx) == 11 && getState(idx) != 8) {
            setFlipped(idx, true);
            setState(idx, 8, 0);
        }
        // Clears indices 0-12 and restarts the 20-frame count for the next decision.
        for (int x = 0; x < 13; x++) {
            directionScores[idx][x] = 0;
        }
        actionTimers[idx] = 0;
    }

    /**
     * Only an entry not yet removed is handled. Bosses 90-93 stay in the pool with tag 0 and a
     * cleared data row, so on the next frame initState sets them up again with 350 hit points,
     * while tag 0 makes their update routines return at once.
     */
    public void onDeath(int idx, boolean hasEffect) {
        if (!isRemoved(idx)) {
            // Loot only comes from the kinds that initState flags in slot 4 (103, 109, 110, 111,
            // 112): a roll below 3 spawns a kind-35 entry passing 4 in the byte before the final
            // short, and a roll of exactly 6 one passing 6.
            if (entityData[idx][4] == 1) {
                int roll = CollisionHelper.randomRange(0, 15);
                if (roll < 3) {
                    spawn(getX(idx), getY(idx), (short) 35, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 4, (short) 0);
                } else if (roll > 5 && roll < 7) {
                    spawn(getX(idx), getY(idx), (short) 35, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 6, (short) 0);
                }
            }
            // Kind 17 always drops a kind-35 entry passing 4, in addition to any loot roll.
            if (getType(idx) == 17) {
                spawn(getX(idx), getY(idx), (short) 35, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 4, (short) 0);
            }
            // Zeroes the votes, timer and all ten data slots, including slot 0, so initState
            // treats the index as new if it is updated again.
            actionTimers[idx] = 0;
            for (int x = 0; x < 13; x++) {
                directionScores[idx][x] = 0;
            }
            for (int x = 0; x < 10; x++) {
                entityData[idx][x] = 0;
            }
            // Three smoke effects (211) at random offsets of up to 10 px around a point 10 px
            // above the entry.
            if (hasEffect) {
                game.effects.spawn(getX(idx) + CollisionHelper.randomBelow(10), (getY(idx) - 10) + CollisionHelper.randomBelow(10), (short) 211, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                game.effects.spawn(getX(idx) + CollisionHelper.randomBelow(10), (getY(idx) - 10) + CollisionHelper.randomBelow(10), (short) 211, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                game.effects.spawn(getX(idx) + CollisionHelper.randomBelow(10), (getY(idx) - 10) + CollisionHelper.randomBelow(10), (short) 211, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
            }
            // Kinds 90-93 are not marked removed here; their tag is set to 0 instead. Each one
            // clears projectiles and effects, runs its plot events, adds 10 to counters[2] and
            // adds 3 to statMaxHitPoints while it is below 48, for a maximum of 50 (47 + 3).
            if (getType(idx) == 90) {
                game.state.projectiles.clear();
                game.effects.clear();
                game.dialog.startEvent("t_plot12");
                game.dialog.endEvent("t_plot12_finish");
                setTag(idx, (short) 0);
                game.state.counters[2] += 10;
                if (game.player.stats[PlayerController.statMaxHitPoints] < 48) {
                    game.player.stats[PlayerController.statMaxHitPoints] += 3;
                }
                // Clearing alerted lets the next boss routine raise it again, and setting
                // targetIndex to -1 lets applyContactHit count contact again.
                game.state.alerted = false;
                game.player.targetIndex = -1;
                return;
            } else if (getType(idx) == 91) {
                game.state.projectiles.clear();
                game.effects.clear();
                setTag(idx, (short) 0);
                // skipNext is held true while the plot events start and set back to false once the
                // rewards are applied.
                game.player.skipNext = true;
                game.dialog.startEvent("t_plot17");
                game.dialog.endEvent("t_plot17_finish");
                game.state.counters[2] += 10;
                if (game.player.stats[PlayerController.statMaxHitPoints] < 48) {
                    game.player.stats[PlayerController.statMaxHitPoints] += 3;
                }
                game.state.alerted = false;
                game.player.skipNext = false;
                game.player.targetIndex = -1;
                return;
            } else if (getType(idx) == 92) {
                game.state.projectiles.clear();
                game.effects.clear();
                // Kind 92 also drops a kind-35 entry, passing 3.
                spawn(getX(idx), getY(idx), (short) 35, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 3, (short) 0);
                game.dialog.startEvent("t_plot23");
                game.dialog.endEvent("t_plot23_finish");
                setTag(idx, (short) 0);
                game.state.counters[2] += 10;
                if (game.player.stats[PlayerController.statMaxHitPoints] < 48) {
                    game.player.stats[PlayerController.statMaxHitPoints] += 3;
                }
                game.state.alerted = false;
                game.player.targetIndex = -1;
                return;
            } else if (getType(idx) == 93) {
                game.state.projectiles.clear();
                game.effects.clear();
                game.dialog.startEvent("t_plot27");
                game.dialog.endEvent("t_plot27_finish");
                setTag(idx, (short) 0);
                game.state.counters[2] += 10;
                if (game.player.stats[PlayerController.statMaxHitPoints] < 48) {
                    game.player.stats[PlayerController.statMaxHitPoints] += 3;
                }
                game.state.alerted = false;
                game.player.targetIndex = -1;
                return;
            } else {
                // Every other kind is removed and raises counters[1]; before that, map 63 and maps
                // 26 and 37 each keep their own death tally in hitCounter.
                setRemoved(idx, true);
                if (!(game.state.mapId == 26 || game.state.mapId == 37)) {
                    // On map 63 the first 19 deaths only count; the 20th and every later death
                    // call resetIdle and set action 1 on the entries tagged 0, 1 and 2.
                    if (game.state.mapId == 63) {
                        if (hitCounter < 19) {
                            hitCounter++;
                        } else {
                            game.player.resetIdle();
                            game.enemies.setState(game.enemies.indexOfTag((short) 0), 1, 0);
                            game.enemies.setState(game.enemies.indexOfTag((short) 1), 1, 0);
                            game.enemies.setState(game.enemies.indexOfTag((short) 2), 1, 0);
                        }
                    }
                } else if (getType(idx) == 103 || getType(idx) == 112) {
                    // On maps 26 and 37 only kinds 103 and 112 count: six deaths raise hitCounter
                    // to 6, and the seventh and each later one start the event and set action 1 on
                    // the entry tagged 4.
                    if (hitCounter < 6) {
                        hitCounter++;
                    } else {
                        game.player.resetIdle();
                        game.dialog.startEvent("zhuzi");
                        game.dialog.endEvent("close_zhuzi");
                        game.enemies.setState(game.enemies.indexOfTag((short) 4), 1, 0);
                    }
                }
                game.state.counters[1]++;
            }
        }
    }

    // Slot 0 marks the entry as set up, slot 1 holds hit points, slot 4 enables a loot drop.
    public void initState(int idx) {
        // Runs once per set-up, since slot 0 stays 1 until onDeath or resetAllCounters clears it.
        // Hit points are 350 for 90-93, 100 for 218, 1 for 23 and 50 for the rest; at 20 damage a
        // boss needs 18 plain hits (17 leave 10), or 9 if every hit is doubled.
        if (!isRemoved(idx) && entityData[idx][0] == 0) {
            entityData[idx][0] = 1;
            entityData[idx][2] = 10;
            if (getType(idx) == 103 || getType(idx) == 109 || getType(idx) == 111 || getType(idx) == 112 || getType(idx) == 110) {
                entityData[idx][4] = 1;
            }
            if (getType(idx) != 90 && getType(idx) != 91 && getType(idx) != 92 && getType(idx) != 93) {
                if (getType(idx) == 218) {
                    entityData[idx][1] = 100;
                } else if (getType(idx) == 23) {
                    entityData[idx][1] = 1;
                } else {
                    entityData[idx][1] = 50;
                }
            } else {
                entityData[idx][1] = 350;
            }
        }
    }

    /**
     * Zeroes timers, votes and data for all entries but leaves bonusCounters, spawnBudget,
     * hitCounter and the shared timers untouched; the cleared slot 0 makes initState set each
     * entry up again.
     */
    public void resetAllCounters() {
        for (int z = 0; z < actionTimers.length; z++) {
            actionTimers[z] = 0;
        }
        for (int row = 0; row < directionScores.length; row++) {
            for (int col = 0; col < directionScores[0].length; col++) {
                directionScores[row][col] = 0;
            }
        }
        for (int row = 0; row < entityData.length; row++) {
            for (int col = 0; col < entityData[0].length; col++) {
                entityData[row][col] = 0;
            }
        }
    }

    /**
     * Besides testing overlap, this writes the player's damage value to statDamage, and castSkill
     * and the update methods read it right after. Call this first in the same frame.
     */
    public boolean hasTargetInRange(int idx) {
        // Tests every player entry's attack box against this entry's box. statDamage is written
        // before the skip checks, so it holds the value of the last player entry examined, whether
        // or not that entry hit.
        for (int x = 0; x < game.player.getCount(); x++) {
            int attackX = game.player.getX(x) + game.player.getAttackX(x);
            int attackY = game.player.getY(x) + game.player.getAttackY(x);
            int attackWidth = game.player.getAttackWidth(x);
            int attackHeight = game.player.getAttackHeight(x);
            // A 2 by 2 attack box stands for a screen-wide attack: the box becomes screenWidth by
            // screenHeight, moved left and up by toScreenX and toScreenY of its point, and deals
            // 20.
            if (attackWidth == 2 && attackHeight == 2) {
                attackX -= TileMap.toScreenX(attackX);
                attackY -= TileMap.toScreenY(attackY);
                attackWidth = GameContext.screenWidth;
                attackHeight = GameContext.screenHeight;
                game.player.stats[PlayerController.statDamage] = 20;
            } else {
                // A 3 by 3 box is a spell whose strip depends on player entry 0's action: A and B
                // give a column 20 px wide, 320 px tall (B with negative height), and C a row 20
                // px tall, reaching left by toScreenX of the player when flipped, else 240 px
                // right. Every other box deals 1.
                if (attackWidth == 3 && attackHeight == 3) {
                    if (game.player.getState(0) == game.player.stateSpellA) {
                        attackX -= 20;
                        attackWidth = 20;
                        attackHeight = 320;
                    } else if (game.player.getState(0) == game.player.stateSpellB) {
                        attackX -= 20;
                        attackWidth = 20;
                        attackHeight = -320;
                    } else if (game.player.getState(0) == game.player.stateSpellC) {
                        if (game.player.isFlipped(0)) {
                            attackX -= TileMap.toScreenX(game.player.getX(0));
                            attackWidth = TileMap.toScreenX(game.player.getX(0));
                        } else {
                            attackWidth = 240;
                        }
                        attackHeight = 20;
                    }
                    game.player.stats[PlayerController.statDamage] = 20;
                } else {
                    game.player.stats[PlayerController.statDamage] = 1;
                }
            }
            // Player entries with no attack width or that are removed, and entries of this pool
            // with no box, never count as a hit.
            if (game.player.getAttackWidth(x) == 0 || game.player.isRemoved(x)) {
                continue;
            } else if (getBoxWidth(idx) == 0) {
                continue;
            } else if (game.state.intersects(getX(idx) + getBoxX(idx), getY(idx) + getBoxY(idx), getBoxWidth(idx), getBoxHeight(idx), attackX, attackY, attackWidth, attackHeight)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Player direction 0 selects down, 1 selects up and 2 selects sideways; other directions
     * keep the current action. Kinds 90 and 93 keep their facing on a sideways hit.
     */
    public void castSkill(int idx, int up, int down, int sideways) {
        // damage is a local copy, so doubling it below leaves statDamage as hasTargetInRange wrote
        // it.
        int damage = game.player.stats[PlayerController.statDamage];
        if (game.player.direction == 0) {
            setState(idx, down, 0);
        } else if (game.player.direction == 1) {
            setState(idx, up, 0);
        } else if (game.player.direction == 2) {
            if (getType(idx) != 90 && getType(idx) != 93) {
                setFlipped(idx, !game.player.isFlipped(0));
            }
            setState(idx, sideways, 0);
        }
        // A roll above 5 doubles the damage, shakes the screen and sets bonusCounters to 14 if it
        // was 0; with statDamage 20 such a hit takes 40, leaving 10 of a 50-point entry.
        int roll = CollisionHelper.randomRange(0, 10);
        if (roll > 5) {
            if (bonusCounters[idx] == 0) {
                bonusCounters[idx] = 14;
            }
            game.shake(1);
            damage *= 2;
            game.state.shakeFlag = true;
        }
        // Spawns the hit spark (201) and a second effect (210) with a random flip and a random
        // last byte, and passes the roll and a random 3-5 value to showHit at the entry's screen
        // position.
        game.effects.spawn(getX(idx) + CollisionHelper.randomBelow(10), (getY(idx) - 10) + CollisionHelper.randomBelow(10), (short) 201, (byte) 1, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
        game.state.showHit(roll, CollisionHelper.randomRange(3, 5), TileMap.toScreenX(getX(idx)), TileMap.toScreenY(getY(idx)));
        boolean flip = CollisionHelper.randomRange(0, 2) != 1;
        game.effects.spawn(getX(idx) + CollisionHelper.randomBelow(10), (getY(idx) - 10) + CollisionHelper.randomBelow(10), (short) 210, (byte) 1, (byte) 0, flip, "", (byte) 0, (byte) 0, (byte) CollisionHelper.randomRange(0, 2), (short) 0);
        // Hit points only drop while positive and can go below zero; the death check happens on
        // the next updateAction.
        if (entityData[idx][1] > 0) {
            entityData[idx][1] -= damage;
        }
    }

    public boolean isInStateAny(int idx, int sA, int sB, int sC) {
        return getState(idx) == sA || getState(idx) == sB || getState(idx) == sC;
    }

    /**
     * Compares raw positions, not box origins, against the target's box size plus 30: with a 16 px
     * wide player, a horizontal gap of up to 45 px counts as near.
     */
    public boolean isNearTarget(int idx, Actor target) {
        return Math.abs(target.getX(0) - getX(idx)) < target.getBoxWidth(0) + 30 && Math.abs(target.getY(0) - getY(idx)) < target.getBoxHeight(0) + 30;
    }

    /**
     * Picks the axis with the larger gap and writes 50 votes for the attack facing the player:
     * below gives index 8 (action 6), above 9 (action 7), right 10 (action 8), left 11 (action 8
     * flipped). Equal positions on the chosen axis write nothing.
     */
    public void faceTarget(int idx, Actor target) {
        if (Math.abs(getY(idx) - target.getY(0)) > Math.abs(target.getX(0) - getX(idx))) {
            if (getY(idx) < target.getY(0)) {
                directionScores[idx][8] = 50;
            } else if (getY(idx) > target.getY(0)) {
                directionScores[idx][9] = 50;
            }
        } else if (getX(idx) < target.getX(0)) {
            directionScores[idx][10] = 50;
        } else if (getX(idx) > target.getX(0)) {
            directionScores[idx][11] = 50;
        }
    }

    /**
     * idx is not read; the caller passes the test box directly, and only player entry 0's box is
     * compared.
     */
    public boolean hitsTarget(int idx, int x, int y, int width, int height, Actor target) {
        int targetX = target.getX(0) + target.getBoxX(0);
        int targetY = target.getY(0) + target.getBoxY(0);
        byte targetWidth = target.getBoxWidth(0);
        byte targetHeight = target.getBoxHeight(0);
        return game.state.intersects(x, y, width, height, targetX, targetY, targetWidth, targetHeight);
    }

    /**
     * Votes for a move toward the target and sets actionTimers to 20 so decideNextState decides on
     * its next call. When randomRange(0, 2) returns 0 the move is sideways unless the entry is
     * already within one box width in x; otherwise it is vertical unless already within one box
     * height in y. Index 4 gives action 3 (target below), 5 action 4 (above), 6 action 5 (right),
     * 7 action 5 flipped (left). An exact tie on the chosen axis changes nothing.
     */
    public void chaseTarget(int idx, Actor target) {
        if (CollisionHelper.randomRange(0, 2) == 0) {
            if (Math.abs(target.getX(0) - getX(idx)) < target.getBoxWidth(0)) {
                if (getY(idx) < target.getY(0)) {
                    directionScores[idx][4] = 50;
                    actionTimers[idx] = 20;
                } else if (getY(idx) > target.getY(0)) {
                    directionScores[idx][5] = 50;
                    actionTimers[idx] = 20;
                }
            } else if (getX(idx) < target.getX(0)) {
                directionScores[idx][6] = 50;
                actionTimers[idx] = 20;
            } else if (getX(idx) > target.getX(0)) {
                directionScores[idx][7] = 50;
                actionTimers[idx] = 20;
            }
        } else if (Math.abs(target.getY(0) - getY(idx)) < target.getBoxHeight(0)) {
            if (getX(idx) < target.getX(0)) {
                directionScores[idx][6] = 50;
                actionTimers[idx] = 20;
            } else if (getX(idx) > target.getX(0)) {
                directionScores[idx][7] = 50;
                actionTimers[idx] = 20;
            }
        } else if (getY(idx) < target.getY(0)) {
            directionScores[idx][4] = 50;
            actionTimers[idx] = 20;
        } else if (getY(idx) > target.getY(0)) {
            directionScores[idx][5] = 50;
            actionTimers[idx] = 20;
        }
    }

    /**
     * Contact only counts while the entry has an attack box and player.targetIndex == -1. Actions
     * 6, 7 and 8 push the player into hurt states B, A and C, costing a hit point only when the
     * player is not already in that state.
     */
    public void applyContactHit(int idx) {
        int playerX = game.player.getX(0) + game.player.getBoxX(0);
        int playerY = game.player.getY(0) + game.player.getBoxY(0);
        int playerWidth = game.player.getBoxWidth(0);
        int playerHeight = game.player.getBoxHeight(0);
        int playerState = game.player.getState(0);
        // Each case first checks the player's current hurt state, so holding contact costs one
        // point each time the player enters that state, not one per frame; only kind 23's extra
        // point below repeats every frame.
        if (getAttackWidth(idx) != 0 && game.player.targetIndex == -1
                && game.state.intersects(getX(idx) + getAttackX(idx), getY(idx) + getAttackY(idx), getAttackWidth(idx), getAttackHeight(idx), playerX, playerY, playerWidth, playerHeight)) {
            if (getState(idx) == 6) {
                if (playerState != game.player.stateHurtB) {
                    game.player.setState(0, game.player.stateHurtB, 0);
                    game.player.loseHitPoint();
                }
            } else if (getState(idx) == 7) {
                if (playerState != game.player.stateHurtA) {
                    game.player.setState(0, game.player.stateHurtA, 0);
                    game.player.loseHitPoint();
                }
            } else if (getState(idx) == 8 && playerState != game.player.stateHurtC) {
                game.player.setFlipped(0, !isFlipped(idx));
                game.player.setState(0, game.player.stateHurtC, 0);
                game.player.loseHitPoint();
            }
            // Kind 23 costs a hit point on every frame of contact, whatever its action.
            if (getType(idx) == 23) {
                game.player.loseHitPoint();
            }
            // The hit flash reuses effects slot 0 only when that slot is free, so overlapping
            // contacts show a single flash.
            if (game.effects.isRemoved(0)) {
                game.effects.spawnAt(0, game.player.getX(0), game.player.getY(0) - 10, (short) 210, (byte) 1, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
            }
        }
    }

    /**
     * Actions 12-17 are the ones in which kind 111 with variant 1 steers itself through
     * directionToTarget.
     */
    public boolean isInSpecialAction(int idx) {
        return getState(idx) == 12 || getState(idx) == 13 || getState(idx) == 14 || getState(idx) == 15 || getState(idx) == 16 || getState(idx) == 17;
    }

    /**
     * Returns -1 while already in actions 15-17, so the current move continues. With along 50 and
     * across 30, dx = 40 and dy = 10 falls in the horizontal band and returns 0 or 1. dx = 10 and
     * dy = 40 falls in the vertical band and returns 2 or 3.
     */
    public byte directionToTarget(int idx, int along, int across) {
        if (getState(idx) == 15 || getState(idx) == 16 || getState(idx) == 17) {
            return -1;
        }
        if (Math.abs(getX(idx) - game.player.getX(0)) <= along && Math.abs(getY(idx) - game.player.getY(0)) <= across) {
            if (getX(idx) > game.player.getX(0)) {
                return 0;
            }
            if (getX(idx) < game.player.getX(0)) {
                return 1;
            }
            return -1;
        } else if (Math.abs(getY(idx) - game.player.getY(0)) <= along && Math.abs(getX(idx) - game.player.getX(0)) <= across) {
            if (getY(idx) > game.player.getY(0)) {
                return 2;
            }
            if (getY(idx) < game.player.getY(0)) {
                return 3;
            }
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Maps directionToTarget's result: 0 gives action 17 flipped, 1 action 17 unflipped, 3 action
     * 15 and 2 action 16; -1 changes nothing, and setState is skipped when the entry already plays
     * that action.
     */
    public void setDirectionState(int idx, int direction) {
        if (direction == 0) {
            if (getState(idx) != 17) {
                setFlipped(idx, true);
                setState(idx, 17, 0);
            }
        } else if (direction == 1) {
            if (getState(idx) != 17) {
                setFlipped(idx, false);
                setState(idx, 17, 0);
            }
        } else if (direction == 3) {
            if (getState(idx) != 15) {
                setState(idx, 15, 0);
            }
        } else if (direction == 2) {
            if (getState(idx) != 16) {
                setState(idx, 16, 0);
            }
        }
    }

    /**
     * The target is the map centre, with y replaced by 160 on map 9 and 272 on map 62; within 20
     * px on both axes counts as near, a wider window than the 10 px at which moveTowardCenter
     * stops, so an entry it brings in always arrives.
     */
    public boolean isNearCenter(int idx) {
        int centerX = TileMap.getWidth() / 2;
        int centerY = TileMap.getHeight() / 2;
        if (game.state.mapId == 9) {
            centerY = 160;
        }
        if (game.state.mapId == 62) {
            centerY = 272;
        }
        int x = getX(idx);
        int y = getY(idx);
        return Math.abs(x - centerX) < 20 && Math.abs(y - centerY) < 20;
    }

    /**
     * Asks for a step of 4 along x first and only then along y, and asks nothing once both gaps
     * are 10 px or less; with 4 px steps, an entry 15 px right of centre goes to 11 and then 7,
     * where x stops.
     */
    public void moveTowardCenter(int idx) {
        int centerX = TileMap.getWidth() / 2;
        int centerY = TileMap.getHeight() / 2;
        if (game.state.mapId == 9) {
            centerY = 160;
        }
        if (game.state.mapId == 62) {
            centerY = 272;
        }
        int x = getX(idx);
        int y = getY(idx);
        if (x + 10 < centerX) {
            move(idx, (byte) 4, (byte) 0);
        } else if (x - 10 > centerX) {
            move(idx, (byte) -4, (byte) 0);
        } else if (y + 10 < centerY) {
            move(idx, (byte) 0, (byte) 4);
        } else if (y - 10 > centerY) {
            move(idx, (byte) 0, (byte) -4);
        }
    }

    /**
     * Kind 90 does nothing once its tag is 0. Outside its skills it steers with steerAround(50,
     * 70), charges both timers and takes hits. A charged skill first walks it to the map centre,
     * then starts action 10 or 11, whose end in actionEnded sets the timer back to 0.
     */
    public void updateCharge(int idx) {
        if (getTag(idx) == 0) {
            return;
        }
        if (!game.state.alerted) {
            game.state.alerted = true;
        }
        int left = getX(idx) + getBoxX(idx);
        int top = getY(idx) + getBoxY(idx);
        int right = left + getBoxWidth(idx);
        int bottom = top + getBoxHeight(idx);
        // Kinds 90 and 93 publish their own position in effects.targetX and targetY every frame,
        // while kind 92 stores the player's position there when its action 2 starts.
        game.effects.targetX = getX(idx);
        game.effects.targetY = getY(idx);
        if (getState(idx) == 12) {
            // On step 9 of action 12, it fires seven 203 effects in a V: (0,0), (±20,-20),
            // (±50,-50) and (±80,-80).
            if (getStep(idx) == 9 && getAttackWidth(idx) == 2) {
                game.effects.spawn(getX(idx), getY(idx), (short) 203, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                game.effects.spawn(getX(idx) + 20, getY(idx) - 20, (short) 203, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                game.effects.spawn(getX(idx) - 20, getY(idx) - 20, (short) 203, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                game.effects.spawn(getX(idx) + 50, getY(idx) - 50, (short) 203, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                game.effects.spawn(getX(idx) - 50, getY(idx) - 50, (short) 203, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                game.effects.spawn(getX(idx) + 80, getY(idx) - 80, (short) 203, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                game.effects.spawn(getX(idx) - 80, getY(idx) - 80, (short) 203, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
            }
        }
        // Skill A (action 10) is ready at 100 and is checked first, so skill B at 300 waits while
        // A is ready. Only actionEnded resets these timers.
        if (chargeTimerA >= 100) {
            if (!isNearCenter(idx)) {
                moveTowardCenter(idx);
                CollisionHelper.moveWithCollision(this, idx, left, top, right, bottom, getSpeedX(idx), getSpeedY(idx), 1, 1);
                advanceFrame(idx);
            } else if (getState(idx) != 10) {
                // setState runs once on arrival at the centre, spawning effect 222 25 px above the
                // entry and setting skillTimer to 40.
                setState(idx, 10, 0);
                game.effects.spawn(getX(idx), getY(idx) - 25, (short) 222, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                game.effects.skillTimer = 40;
            }
            // The skill action plays on at the centre, so its end reaches actionEnded.
            if (isNearCenter(idx)) {
                advanceFrame(idx);
            }
        } else if (chargeTimerB >= 300) {
            if (!isNearCenter(idx)) {
                moveTowardCenter(idx);
                CollisionHelper.moveWithCollision(this, idx, left, top, right, bottom, getSpeedX(idx), getSpeedY(idx), 1, 1);
                advanceFrame(idx);
            } else if (getState(idx) != 11) {
                setState(idx, 11, 0);
                game.effects.spawn(getX(idx), getY(idx), (short) 222, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                // Six 215 effects placed by the ring-th column of ringOffsets, each passing its
                // ring index as the variant byte.
                for (int ring = 0; ring < 6; ring++) {
                    game.effects.spawn(getX(idx) + game.effects.ringOffsets[0][ring], getY(idx) + game.effects.ringOffsets[1][ring], (short) 215, (byte) ring, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                }
            }
            if (isNearCenter(idx)) {
                advanceFrame(idx);
            }
        } else {
            // The animation advances only while effects.activeCount is 0, so the boss holds its
            // frame while any counted effect is alive.
            steerAround(idx, 50, 70);
            CollisionHelper.moveWithCollision(this, idx, left, top, right, bottom, getSpeedX(idx), getSpeedY(idx), 1, 1);
            if (game.effects.activeCount == 0) {
                advanceFrame(idx);
            }
            // Both timers grow only outside actions 12 and 6 and while no effect is active: at one
            // per such frame, A is ready after 100 frames and B after 300.
            if (getState(idx) != 12 && getState(idx) != 6) {
                System.out.println("个数：" + game.effects.activeCount);
                if (chargeTimerA < 100 && game.effects.activeCount == 0) {
                    System.out.println("-------");
                    chargeTimerA++;
                }
                if (chargeTimerB < 300 && game.effects.activeCount == 0) {
                    System.out.println("======");
                    chargeTimerB++;
                }
            }
            System.out.println("技能1时间：" + chargeTimerA + "技能2时间：" + chargeTimerB + "动作号" + getState(idx) + "针号：" + getStep(idx));
            // Actions 7, 8 and 9 are the hit reactions that castSkill sets just below, so while
            // one plays the boss only moves and cannot be hit again.
            if (isInStateAny(idx, 7, 8, 9)) {
                CollisionHelper.moveWithCollision(this, idx, left, top, right, bottom, getSpeedX(idx), getSpeedY(idx), 1, 1);
                advanceFrame(idx);
                return;
            } else if (hasTargetInRange(idx)) {
                castSkill(idx, 7, 8, 9);
                CollisionHelper.moveWithCollision(this, idx, left, top, right, bottom, getSpeedX(idx), getSpeedY(idx), 1, 1);
                advanceFrame(idx);
                return;
            }
        }
    }

    /**
     * Kind 91 stays in place on a fixed arena. In actions 9-11 and 15 and up it can be hit and
     * guards four tile squares; otherwise it attacks on a frame schedule. While in base actions
     * 0-2 it then picks one of them from the player's tile.
     */
    public void updateWanderer(int idx) {
        if (getTag(idx) == 0) {
            return;
        }
        // Kind 91 stands still; its actions play on so that their ends reach actionEnded.
        advanceFrame(idx);
        if (!game.state.alerted) {
            game.state.alerted = true;
        }
        int damage = game.player.stats[PlayerController.statDamage];
        int tileX = game.player.getX(0) / CollisionHelper.tileSize;
        int tileY = game.player.getY(0) / CollisionHelper.tileSize;
        // After 125 calls the timer reaches 125; the next call toggles base actions 0-2 with
        // 18-20, spawning the ring when entering 18-20, and restarts the count at 0.
        if (chargeTimerA < 125) {
            chargeTimerA++;
        } else {
            if (getState(idx) == 0) {
                setState(idx, 18, 0);
                spawnRing(120);
            } else if (getState(idx) == 1) {
                setState(idx, 19, 0);
                spawnRing(120);
            } else if (getState(idx) == 2) {
                setState(idx, 20, 0);
                spawnRing(120);
            } else if (getState(idx) == 18) {
                setState(idx, 0, 0);
            } else if (getState(idx) == 19) {
                setState(idx, 1, 0);
            } else if (getState(idx) == 20) {
                setState(idx, 2, 0);
            }
            chargeTimerA = 0;
        }
        if (getState(idx) >= 15 || getState(idx) == 9 || getState(idx) == 10 || getState(idx) == 11) {
            for (int zone = 0; zone < 4; zone++) {
                // A player on any tile inside a guarded square gets skipNext set; frames outside
                // this phase clear it again.
                if (tileX >= guardZones[zone][0] && tileX <= guardZones[zone][0] + 4 && tileY >= guardZones[zone][1]) {
                    if (tileY <= guardZones[zone][1] + 4) {
                        game.player.skipNext = true;
                        break;
                    }
                }
            }
            // Same hit handling as castSkill but without changing the boss's action; returning
            // here skips the area choice for that frame.
            if (hasTargetInRange(idx)) {
                int roll = CollisionHelper.randomRange(0, 10);
                if (roll > 5) {
                    if (bonusCounters[idx] == 0) {
                        bonusCounters[idx] = 14;
                    }
                    game.shake(1);
                    damage *= 2;
                    game.state.shakeFlag = true;
                }
                game.effects.spawn(getX(idx) + CollisionHelper.randomBelow(10), (getY(idx) - 10) + CollisionHelper.randomBelow(10), (short) 201, (byte) 1, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                game.state.showHit(roll, CollisionHelper.randomRange(3, 5), TileMap.toScreenX(getX(idx)), TileMap.toScreenY(getY(idx)));
                boolean flip = CollisionHelper.randomRange(0, 2) != 1;
                game.effects.spawn(getX(idx) + CollisionHelper.randomBelow(10), (getY(idx) - 10) + CollisionHelper.randomBelow(10), (short) 210, (byte) 1, (byte) 0, flip, "", (byte) 0, (byte) 0, (byte) CollisionHelper.randomRange(0, 2), (short) 0);
                if (entityData[idx][1] > 0) {
                    entityData[idx][1] -= damage;
                }
                return;
            }
        } else {
            // Outside the hittable phase every 110th frame sets warnTimer to 40. While
            // chargeTimerA is below 110, frames that are multiples of 50 start spawning action 12,
            // 13 or 14 from base action 0, 1 or 2, and other multiples of 10 start attack action
            // 6, 7 or 8. Frame 150 is a multiple of both, so it spawns.
            if (GameState.frame % 110 == 0) {
                game.effects.warnTimer = 40;
            }
            game.player.skipNext = false;
            if (chargeTimerA < 110) {
                if (GameState.frame % 50 == 0) {
                    if (getState(idx) == 0) {
                        setState(idx, 12, 0);
                    } else if (getState(idx) == 1) {
                        setState(idx, 13, 0);
                    } else if (getState(idx) == 2) {
                        setState(idx, 14, 0);
                    }
                } else {
                    if (GameState.frame % 10 == 0) {
                        if (getState(idx) == 0) {
                            setState(idx, 6, 0);
                        } else if (getState(idx) == 1) {
                            setState(idx, 7, 0);
                        } else if (getState(idx) == 2) {
                            setState(idx, 8, 0);
                        }
                    }
                }
            }
        }
        // Only base actions 0-2 reach the area choice. Tile rows 18-20 with columns 5-16 give
        // action 0 and are tested first, rows 4-7 with columns 5-16 give action 1, rows 8-18 with
        // columns 1-4 give flipped action 2 and columns 15-20 unflipped action 2; any other tile
        // changes nothing.
        if (getState(idx) > 2) {
            return;
        }
        if (getState(idx) < 15) {
            if (tileY < 18 || tileY > 20 || tileX < 5 || tileX > 16) {
                if (tileY < 4 || tileY > 7 || tileX < 5 || tileX > 16) {
                    if (tileY >= 8 && tileY <= 18 && tileX >= 1 && tileX <= 4) {
                        setFlipped(idx, true);
                        if (getState(idx) != 2) {
                            setState(idx, 2, 0);
                        }
                    } else if (tileY >= 8 && tileY <= 18 && tileX >= 15 && tileX <= 20) {
                        setFlipped(idx, false);
                        if (getState(idx) != 2) {
                            setState(idx, 2, 0);
                        }
                    }
                } else if (getState(idx) != 1) {
                    setState(idx, 1, 0);
                }
            } else if (getState(idx) != 0) {
                setState(idx, 0, 0);
            }
        }
    }

    /**
     * Kind 92 keeps alerted set, takes hits like the other bosses, and starts action 1 when the
     * player is close in tile rows and the cooldown allows. From action 0 it also starts action 3
     * or 2 on frames that are multiples of 80 or 50, and their ends in actionEnded spawn effects.
     * updateAction moves and animates it after this returns.
     */
    public void updateChaser(int idx) {
        if (getTag(idx) == 0) {
            return;
        }
        if (!game.state.alerted) {
            game.state.alerted = true;
        }
        int damage = game.player.stats[PlayerController.statDamage];
        int left = getX(idx) + getBoxX(idx);
        int top = getY(idx) + getBoxY(idx);
        int right = left + getBoxWidth(idx);
        int bottom = top + getBoxHeight(idx);
        int tileY = game.player.getY(0) / CollisionHelper.tileSize;
        if (hasTargetInRange(idx)) {
            int roll = CollisionHelper.randomRange(0, 10);
            if (roll > 5) {
                if (bonusCounters[idx] == 0) {
                    bonusCounters[idx] = 14;
                }
                game.shake(1);
                damage *= 2;
                game.state.shakeFlag = true;
            }
            game.effects.spawn(getX(idx) + CollisionHelper.randomBelow(10), (getY(idx) - 10) + CollisionHelper.randomBelow(10), (short) 201, (byte) 1, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
            game.state.showHit(roll, CollisionHelper.randomRange(3, 5), TileMap.toScreenX(getX(idx)), TileMap.toScreenY(getY(idx)));
            boolean flip = CollisionHelper.randomRange(0, 2) != 1;
            game.effects.spawn(getX(idx) + CollisionHelper.randomBelow(10), (getY(idx) - 10) + CollisionHelper.randomBelow(10), (short) 210, (byte) 1, (byte) 0, flip, "", (byte) 0, (byte) 0, (byte) CollisionHelper.randomRange(0, 2), (short) 0);
            if (entityData[idx][1] > 0) {
                entityData[idx][1] -= damage;
            }
            CollisionHelper.moveWithCollision(this, idx, left, top, right, bottom, getSpeedX(idx), getSpeedY(idx), 1, 1);
            advanceFrame(idx);
        }
        // After action 1 clears readyFlag and the timer, 30 frames of counting pass before the
        // next frame sets readyFlag again.
        if (chargeTimerA < 30 && !readyFlag) {
            chargeTimerA++;
        } else {
            readyFlag = true;
        }
        // Rows are compared at tile scale: with the entry on tile row 10, a player on rows 8-12
        // starts action 1, but only from action 0.
        if (Math.abs((getY(idx) / CollisionHelper.tileSize) - tileY) < 3 && readyFlag && getState(idx) == 0) {
            setState(idx, 1, 0);
            readyFlag = false;
            chargeTimerA = 0;
            return;
        }
        // Frame 400 is a multiple of both 80 and 50, so action 3 wins there. Action 3 scatters 3-6
        // effects; action 2 records the player's position for actionEnded.
        if (getState(idx) == 0) {
            if (GameState.frame % 80 == 0) {
                setState(idx, 3, 0);
                System.out.println("111");
            } else if (GameState.frame % 50 == 0) {
                setState(idx, 2, 0);
                game.effects.targetX = game.player.getX(0);
                game.effects.targetY = game.player.getY(0);
            }
        }
    }

    /**
     * Kind 93 keeps alerted set, publishes its position and takes hits. Otherwise it steers with
     * steerAround(20, 40) while chargeTimerA climbs by timerStepA; at 50 it switches to action 10
     * and spawns effect 219 120 px above itself with a random variant. It leaves action 10 for
     * action 0 only on a frame where chargeTimerA is 0.
     */
    public void updatePlotMover(int idx) {
        if (getTag(idx) == 0) {
            return;
        }
        if (!game.state.alerted) {
            game.state.alerted = true;
        }
        int damage = game.player.stats[PlayerController.statDamage];
        int left = getX(idx) + getBoxX(idx);
        int top = getY(idx) + getBoxY(idx);
        int right = left + getBoxWidth(idx);
        int bottom = top + getBoxHeight(idx);
        // The steps restart at 1 every frame, so a doubled step only lasts for the frame in which
        // steerAround raises it.
        timerStepB = 1;
        timerStepA = 1;
        game.effects.targetX = getX(idx);
        game.effects.targetY = getY(idx);
        if (hasTargetInRange(idx)) {
            int roll = CollisionHelper.randomRange(0, 10);
            if (roll > 5) {
                if (bonusCounters[idx] == 0) {
                    bonusCounters[idx] = 14;
                }
                game.shake(1);
                damage *= 2;
                game.state.shakeFlag = true;
            }
            game.effects.spawn(getX(idx) + CollisionHelper.randomBelow(10), (getY(idx) - 10) + CollisionHelper.randomBelow(10), (short) 201, (byte) 1, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
            game.state.showHit(roll, CollisionHelper.randomRange(3, 5), TileMap.toScreenX(getX(idx)), TileMap.toScreenY(getY(idx)));
            boolean flip = CollisionHelper.randomRange(0, 2) != 1;
            game.effects.spawn(getX(idx) + CollisionHelper.randomBelow(10), (getY(idx) - 10) + CollisionHelper.randomBelow(10), (short) 210, (byte) 1, (byte) 0, flip, "", (byte) 0, (byte) 0, (byte) CollisionHelper.randomRange(0, 2), (short) 0);
            if (entityData[idx][1] > 0) {
                entityData[idx][1] -= damage;
            }
            CollisionHelper.moveWithCollision(this, idx, left, top, right, bottom, getSpeedX(idx), getSpeedY(idx), 1, 1);
            advanceFrame(idx);
        }
        if (chargeTimerA == 0 && getState(idx) == 10) {
            setState(idx, 0, 0);
        }
        if (chargeTimerA >= 50) {
            if (getState(idx) != 10) {
                setState(idx, 10, 0);
                game.effects.spawn(getX(idx), getY(idx) - 120, (short) 219, (byte) CollisionHelper.randomRange(0, 3), (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
            }
        } else {
            steerAround(idx, 20, 40);
            CollisionHelper.moveWithCollision(this, idx, left, top, right, bottom, getSpeedX(idx), getSpeedY(idx), 1, 1);
            advanceFrame(idx);
            // Charge grows outside actions 12 and 6: from 0 at step 1 it needs 50 frames, frames
            // at step 2 shorten that, and 49 plus 2 gives 51, which still counts as ready.
            if (getState(idx) != 12 && getState(idx) != 6 && chargeTimerA < 50) {
                chargeTimerA += timerStepA;
            }
        }
    }

    /**
     * minGapY is the minimum y gap and maxGapY is the maximum. For kind 90 with (50, 70),
     * it attacks only when |dx| <= 10 and player y - own y is between 51 and 70.
     */
    public void steerAround(int idx, int minGapY, int maxGapY) {
        // Kind 90 first backs away upward while the player is not more than minGapY below it, then
        // lines up within 10 px in x, then closes the y gap to maxGapY, and only then attacks. In
        // action 6 or 12 the upward retreat is skipped and a sideways step is replaced by move(0,
        // 0).
        int x = getX(idx);
        int y = getY(idx);
        int playerX = game.player.getX(0);
        int playerY = game.player.getY(0);
        if (getType(idx) == 90) {
            if (y + minGapY >= playerY) {
                if (getState(idx) == 6 || getState(idx) == 12) {
                    return;
                }
                move(idx, (byte) 0, (byte) -4);
                if (CollisionHelper.randomRange(0, 2) == 0) {
                    timerStepA = 2;
                } else {
                    timerStepB = 2;
                }
            } else if (Math.abs(getX(idx) - game.player.getX(0)) > 10) {
                if (x < playerX) {
                    move(idx, (byte) 4, (byte) 0);
                } else if (x > playerX) {
                    move(idx, (byte) -4, (byte) 0);
                }
                if (getState(idx) == 6 || getState(idx) == 12) {
                    move(idx, (byte) 0, (byte) 0);
                }
            } else if (Math.abs(getY(idx) - game.player.getY(0)) > maxGapY) {
                if (y < playerY) {
                    move(idx, (byte) 0, (byte) 4);
                } else if (y > playerY) {
                    move(idx, (byte) 0, (byte) -4);
                }
            } else if (CollisionHelper.randomRange(0, 2) == 0) {
                // At the attack position a random pick starts action 6 with a 203 effect, or
                // action 12, whose step 9 fires the V of 203 effects in updateCharge; neither is
                // started while 6 or 12 is playing.
                if (getState(idx) != 12 && getState(idx) != 6) {
                    setState(idx, 6, 0);
                    game.effects.spawn(getX(idx), getY(idx), (short) 203, (byte) 0, (byte) 0, isFlipped(idx), "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                }
            } else if (getState(idx) != 12 && getState(idx) != 6) {
                setState(idx, 12, 0);
            }
        } else if (getType(idx) == 93) {
            // Kind 93 has no retreat: it lines up within 10 px in x, closes the y gap to maxGapY,
            // and then holds action 6.
            if (Math.abs(getX(idx) - game.player.getX(0)) > 10) {
                if (x < playerX) {
                    move(idx, (byte) 4, (byte) 0);
                } else if (x > playerX) {
                    move(idx, (byte) -4, (byte) 0);
                }
                if (getState(idx) == 6 || getState(idx) == 12) {
                    move(idx, (byte) 0, (byte) 0);
                }
            } else if (Math.abs(getY(idx) - game.player.getY(0)) > maxGapY) {
                if (y < playerY) {
                    move(idx, (byte) 0, (byte) 4);
                } else if (y > playerY) {
                    move(idx, (byte) 0, (byte) -4);
                }
            } else if (getState(idx) != 6) {
                setState(idx, 6, 0);
            }
            // For kind 93, being within minGapY of the player's y doubles the next charge
            // step.
            if (y + minGapY > playerY) {
                timerStepA = 2;
            }
        }
    }

    /**
     * Each of the 16 slots gets a patrol entry and an effect. The column slots pass 4 and offset
     * the effect by (-25, +25); the row slots pass 7 and place the effect 40 px below. lifetime is
     * cast to byte, so values above 127 wrap to negative.
     */
    public void spawnRing(int lifetime) {
        // updateWanderer calls this on every entry into actions 18-20 and always passes 120, which
        // fits in a byte unchanged.
        for (int i = 0; i < spawnSlots.length; i++) {
            if (i < 8) {
                game.enemies.spawn(spawnSlots[i][0], spawnSlots[i][1], (short) 20, (byte) 0, (byte) 0, true, "", (byte) lifetime, (byte) 0, (byte) 4, (short) 0);
                game.effects.spawn(spawnSlots[i][0] - 25, spawnSlots[i][1] + 25, (short) 216, (byte) 0, (byte) 0, true, "", (byte) lifetime, (byte) 0, (byte) 0, (short) 0);
            } else {
                game.enemies.spawn(spawnSlots[i][0], spawnSlots[i][1], (short) 20, (byte) 0, (byte) 0, true, "", (byte) lifetime, (byte) 0, (byte) 7, (short) 0);
                game.effects.spawn(spawnSlots[i][0], spawnSlots[i][1] + 40, (short) 216, (byte) 0, (byte) 0, true, "", (byte) lifetime, (byte) 0, (byte) 0, (short) 0);
            }
        }
    }
}
