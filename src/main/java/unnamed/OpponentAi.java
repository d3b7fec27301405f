/*
 * Drives one enemy sprite per call of update, using the sprite's behaviorState as a state index
 * and its typeId to pick rows from two per-type tables. From idle state 0 it compares rolls
 * against cumulative weights to choose a chase, wait, flank, back-off, approach or guard action.
 * The timed states count behaviorTicks up to a per-state limit and then return to state 0 through
 * resetState. Chase states 1..3 compare x and depth gaps with stepRanges and, once the target sits
 * inside that window, launch the move named by the state's params. The target is fetched lazily
 * from the battle's player, and randomRoll, direction and currentRange carry the last computed
 * values between helper calls.
 */
package unnamed;

/**
 * Enemy behaviour driver: each tick it reads the sprite's behaviorState as the current AI state and
 * either waits, steers or picks a new state by weighted dice rolls from stateParams.
 */
public final class OpponentAi implements GameConstants {
    /**
     * Several names share a value, for example both STATE_5A and STATE_5B are 5; the code mostly
     * passes STATE_02 as a zero state or direction and STATE_1 as state 1.
     */
    static final byte STATE_5A = 5;
    static final byte STATE_6A = 6;
    static final byte STATE_7A = 7;
    static final byte STATE_8A = 8;
    static final byte STATE_9A = 9;
    static final byte STATE_10A = 10;
    static final byte STATE_02 = 0;
    static final byte STATE_1 = 1;
    static final byte STATE_22 = 2;
    static final byte STATE_32 = 3;
    static final byte STATE_42 = 4;
    static final byte STATE_5B = 5;
    static final byte STATE_6B = 6;
    static final byte STATE_7B = 7;
    static final byte STATE_8B = 8;
    static final byte STATE_9B = 9;
    static final byte STATE_10B = 10;
    static final byte STATE_11 = 11;
    static final byte STATE_12 = 12;

    byte lastDirX;

    byte lastDirY;

    BattleSprite unit;
    /**
     * Filled lazily in update with the battle's player, and read by every steering helper; no
     * method here clears it.
     */
    BattleSprite target;
    GameCanvas game;

    /**
     * Indexed [type - 1][behaviorState - 1] for states 1..3; each entry is {z tolerance, minimum x gap,
     * maximum x gap}. Entries with fewer rows than the params allow for will overflow if that
     * chase state is chosen.
     */
    final short[][][] stepRanges = {
            {{8, 10, 60}},
            {{8, 10, 60}, {8, 73, 90}},
            {{8, 10, 130}, {8, 90, 163}},
            {{8, 10, 60}, {8, 77, 240}},
            {{8, 9, 60}},
            {{8, 0, 60}, {8, 65, 240}},
            {{8, 10, 80}, {8, 91, 127}},
            {{8, 10, 80}, {8, 91, 127}, {8, 50, 127}},
            {{8, 30, 67}, {8, 30, 91}, {8, 80, 240}},
            {{8, 0, 77}, {8, 70, 100}, {8, 100, 240}},
            {{8, 80, 120}},
            {{8, 20, 64}, {8, 63, 131}, {8, 21, 125}}
    };

    /**
     * Indexed [type - 1][behaviorState]. Row 0 holds the weights for the idle decision: [0..3] choose
     * chase, wait, flank or back off, [4..7] split the chase among states 1..3, [8]/[9] pick the
     * horizontal or vertical variant, [10] is the approach weight and [11] the guard weight. Each
     * remaining row holds a duration limit and one extra value for that state.
     */
    final byte[][][] stateParams = {
            {{35, 5, 15, 25, 100, 0, 0, 0, 70, 30, 20, 0}, {20, 0}, new byte[0], new byte[0], new byte[0], {10}, {3}, {15}, {10, 30}, {10, 30}, new byte[0], new byte[0], new byte[0]},
            {{35, 5, 10, 30, 50, 50, 0, 0, 70, 30, 15, 5}, {20, 0}, {20, 1}, new byte[0], new byte[0], {10}, {3}, {8}, {10, 40}, {10, 30}, new byte[0], new byte[0], new byte[0]},
            {{35, 5, 10, 30, 50, 50, 0, 0, 70, 30, 15, 5}, {20, 0}, {20, 2}, new byte[0], new byte[0], {15}, {3}, {8}, {10, 40}, {10, 30}, new byte[0], new byte[0], new byte[0]},
            {{30, 10, 15, 25, 60, 40, 0, 0, 70, 30, 20, 0}, {20, 0}, {10, 1}, new byte[0], new byte[0], {10}, {3}, {8}, {10, 30}, {10, 30}, new byte[0], new byte[0], new byte[0]},
            {{35, 5, 25, 15, 100, 0, 0, 0, 70, 30, 20, 0}, {20, 0}, new byte[0], new byte[0], new byte[0], {10}, {3}, {8}, {10, 30}, {10, 30}, new byte[0], new byte[0], new byte[0]},
            {{35, 15, 15, 15, 40, 60, 0, 0, 70, 30, 20, 0}, {20, 0}, {20, 1}, new byte[0], new byte[0], {10}, {3}, {8}, {10, 30}, {10, 30}, new byte[0], new byte[0], new byte[0]},
            {{45, 5, 15, 15, 60, 40, 0, 0, 70, 30, 20, 0}, {20, 0}, {20, 2}, new byte[0], new byte[0], {10}, {3}, {8}, {10, 30}, {10, 30}, new byte[0], new byte[0], new byte[0]},
            {{35, 5, 15, 30, 60, 10, 30, 0, 70, 30, 15, 0}, {20, 0}, {20, 2}, {20, 1}, new byte[0], {10}, {3}, {8}, {10, 30}, {10, 30}, new byte[0], new byte[0], new byte[0]},
            {{45, 5, 10, 30, 45, 35, 20, 0, 70, 30, 10, 5}, {20, 2}, {20, 0}, {20, 1}, new byte[0], {10}, {3}, {8}, {10, 30}, {10, 30}, new byte[0], new byte[0], new byte[0]},
            {{35, 5, 10, 30, 50, 30, 20, 0, 70, 30, 20, 0}, {20, 0}, {20, 1}, {20, 2}, new byte[0], {10}, {3}, {8}, {10, 30}, {10, 30}, new byte[0], new byte[0], new byte[0]},
            {{20, 25, 35, 20, 60, 0, 0, 0, 70, 30, 20, 0}, {20, 0}, new byte[0], new byte[0], new byte[0], {10}, {3}, {8}, {10, 30}, {10, 30}, new byte[0], new byte[0], new byte[0]},
            {{35, 5, 10, 30, 40, 40, 20, 0, 70, 30, 20, 5}, {20, 0}, {20, 1}, {20, 2}, new byte[0], {10}, {3}, {8}, {10, 30}, {10, 30}, new byte[0], new byte[0], new byte[0]}
    };

    /**
     * Holds the last rollDice result so the chained thresholds in state 0 all compare one and the
     * same value.
     */
    private int randomRoll;

    /**
     * Sign of the target's x minus the sprite's x, recomputed on every moveToward call.
     */
    byte direction;

    /**
     * The stepRanges entry that chaseTarget selected for the current chase state.
     */
    short[] currentRange;

    public OpponentAi(GameCanvas game) {
        this.game = game;
    }

    /**
     * Runs the AI only while no dialog is open and loadState is 3; otherwise the sprite is parked
     * in state 5.
     */
    void update(BattleSprite sprite) {
        // Both conditions must hold on every tick; if either fails, the sprite drops to state 5
        // instead of running the table-driven logic.
        if (!GameConfig.dialogOpen && this.game.loadState == 3) {
            if (this.target == null) {
                this.target = this.game.battle.player;
            }

            runStateMachine(sprite);
            return;
        }

        // AI is suspended: park the sprite in the idle state
        if (sprite.behaviorState != 5) {
            sprite.behaviorState = 5;
            // A sprite left in state 1 is reset with zero arguments, so it stops steering while
            // the AI is suspended.
            if (sprite.state == 1) {
                sprite.setState(STATE_02, STATE_02, STATE_02);
            }
        }
    }

    /**
     * The value comes from the world's randomIndex(100); a weight of 35 therefore takes its branch
     * whenever the roll is below 35.
     */
    private int rollDice() {
        this.randomRoll = this.game.world.randomIndex(100);
        return this.randomRoll;
    }

    private void runStateMachine(BattleSprite sprite) {
        // Looked up before the moveState check, so an unknown type or behaviorState fails here even on
        // ticks that do nothing.
        byte[] params = this.stateParams[sprite.typeId - 1][sprite.behaviorState];

        // Only states 0 and 1 are driven; launchMove sets state 6, so the AI does nothing until
        // the sprite returns to 0 or 1.
        if (sprite.state != 0 && sprite.state != 1) {
            return;
        }

        // A fresh roll is taken every tick, even for states that never read it.
        rollDice();

        switch (sprite.behaviorState) {
            case 0:
                // The decision table applies only when the sprite is within 60 px beyond either
                // screen edge.
                if (sprite.posX >= GameConfig.viewX - 60 && sprite.posX <= GameConfig.viewX + GameConfig.screenWidth + 60) {
                    // Weights add up cumulatively: for type 1 ({35, 5, 15, 25, ..., 20, 0}), a
                    // roll of 0..34 chases, 35..39 waits, 40..54 flanks, 55..79 backs off and
                    // 80..99 approaches.
                    if (this.randomRoll < params[0]) {
                        // A second roll splits the chase among states 1..3 using params[4..7];
                        // with type 2's 50/50 split, 0..49 gives state 1 and 50..99 gives state 2.
                        // A roll at or above the sum leaves the sprite in state 0.
                        int subRoll = rollDice();
                        if (subRoll < params[4]) {
                            sprite.behaviorState = 1;
                        } else if (subRoll < params[5] + params[4]) {
                            sprite.behaviorState = 2;
                        } else if (subRoll < params[6] + params[5] + params[4]) {
                            sprite.behaviorState = 3;
                        } else if (subRoll < params[7] + params[6] + params[5] + params[4]) {
                        }
                    } else if (this.randomRoll < params[1] + params[0]) {
                        // Waiting sprites stop with zero arguments and count up to the limit in
                        // row 5 of their type (10 ticks for type 1).
                        sprite.behaviorState = 5;
                        sprite.setState(STATE_02, STATE_02, STATE_02);
                    } else if (this.randomRoll < params[2] + params[1] + params[0]) {
                        // Flanking picks state 6 with probability params[8] (70 of 100). It passes
                        // a sign derived from comparing posY as setState's third argument; state 7
                        // instead compares posX and passes that sign as the second argument.
                        if (rollDice() < params[8]) {
                            sprite.behaviorState = 6;
                            if (sprite.posY > this.target.posY) {
                                steerHorizontal(sprite, (byte) 1);
                            } else {
                                steerHorizontal(sprite, (byte) -1);
                            }
                        } else {
                            sprite.behaviorState = 7;
                            if (sprite.posX > this.target.posX) {
                                steerVertical(sprite, (byte) 1);
                            } else {
                                steerVertical(sprite, (byte) -1);
                            }
                        }
                    } else if (this.randomRoll < params[3] + params[2] + params[1] + params[0]) {
                        // Back-off mirrors the flank branch: it uses params[9] as the split and
                        // passes the opposite signs.
                        if (rollDice() < params[9]) {
                            sprite.behaviorState = 8;
                            if (sprite.posY > this.target.posY) {
                                steerHorizontal(sprite, (byte) -1);
                            } else {
                                steerHorizontal(sprite, (byte) 1);
                            }
                        } else {
                            sprite.behaviorState = 9;
                            if (sprite.posX > this.target.posX) {
                                steerVertical(sprite, (byte) -1);
                            } else {
                                steerVertical(sprite, (byte) 1);
                            }
                        }
                    } else if (this.randomRoll < params[10] + params[3] + params[2] + params[1] + params[0]) {
                        startApproach(sprite);
                    } else if (this.randomRoll < params[11] + params[10] + params[3] + params[2] + params[1] + params[0]) {
                        // Guard sets attackResult to 2 and puts the sprite into state 5 through
                        // setState, without changing behaviorState.
                        sprite.attackResult = 2;
                        sprite.setState(STATE_5A, STATE_02, STATE_02);
                    }
                    // Clearing the counter here lets whichever state was just chosen time itself
                    // from zero.
                    sprite.behaviorTicks = 0;
                    break;
                }

                // Off screen, a roll below 25 does nothing this tick. Otherwise the sprite
                // approaches if the target is within 50 px of a screen edge, or else walks along
                // its facing in state 10.
                if (this.randomRoll >= 25) {
                    if (this.target.posX < GameConfig.viewX + 50 || this.target.posX > GameConfig.viewX + GameConfig.screenWidth - 50) {
                        startApproach(sprite);
                    } else {
                        sprite.behaviorState = 10;
                        steerVertical(sprite, sprite.facing);
                    }
                }
                sprite.behaviorTicks = 0;
                break;

            case 1:
            case 2:
            case 3:
                chaseTarget(sprite, params);
                break;

            case 5:
                // Waits params[0] ticks, for example 10 for type 1, and then returns to the idle
                // decision.
                if (sprite.behaviorTicks < params[0]) {
                    sprite.behaviorTicks++;
                    break;
                }
                resetState(sprite);
                break;

            case 6:
                // State 6 only counts ticks; the steering set when it was chosen keeps running
                // until the limit (3 in row 6).
                if (sprite.behaviorTicks < params[0]) {
                    sprite.behaviorTicks++;
                    break;
                }
                resetState(sprite);
                break;

            case 7:
                if (sprite.behaviorTicks < params[0]) {
                    // Factor -1 sets the heading opposite to the side the target is on, so the
                    // sprite keeps moving away along x until its limit.
                    moveToward(sprite, -1);
                    sprite.behaviorTicks++;
                    break;
                }
                resetState(sprite);
                break;

            case 8:
                if (sprite.behaviorTicks < params[0]) {
                    // First closes the depth gap to under 4, then faces the target along x while
                    // the x gap is at least params[1] (30 for type 1). Once both gaps are inside
                    // these limits, it ends early.
                    if (Math.abs(this.target.posY - sprite.posY) >= 4) {
                        moveToward(sprite, 1);
                    } else if (Math.abs(this.target.posX - sprite.posX) >= params[1]) {
                        if (this.target.posX > sprite.posX) {
                            sprite.setDirection((byte) 1, STATE_02);
                        } else {
                            sprite.setDirection((byte) -1, STATE_02);
                        }
                    } else {
                        resetState(sprite);
                    }
                    sprite.behaviorTicks++;
                    break;
                }
                resetState(sprite);
                break;

            case 9:
                if (sprite.behaviorTicks < params[0]) {
                    // Works in the reverse order of state 8: it first closes the x gap below
                    // params[1], then turns toward the target's depth until that gap is under 4.
                    if (Math.abs(this.target.posX - sprite.posX) >= params[1]) {
                        moveToward(sprite, 1);
                    } else if (Math.abs(this.target.posY - sprite.posY) >= 4) {
                        if (this.target.posY > sprite.posY) {
                            sprite.setDirection(STATE_02, (byte) 1);
                        } else {
                            sprite.setDirection(STATE_02, (byte) -1);
                        }
                    } else {
                        resetState(sprite);
                    }
                    sprite.behaviorTicks++;
                    break;
                }
                resetState(sprite);
                break;

            case 10:
                // behaviorTicks is incremented twice per tick here, so the 30-tick cap is hit
                // after about 15 ticks.
                sprite.behaviorTicks++;
                // Walks back toward the view: right while more than 50 px left of it, left while
                // more than 50 px right of it. It resets as soon as it is within that margin.
                if (sprite.posX < GameConfig.viewX - 50) {
                    moveToward(sprite, 1);
                    sprite.setDirection((byte) 1, STATE_02);
                } else if (sprite.posX > GameConfig.viewX + GameConfig.screenWidth + 50) {
                    moveToward(sprite, 1);
                    sprite.setDirection((byte) -1, STATE_02);
                } else {
                    resetState(sprite);
                }

                // This increment also runs after a resetState above, which leaves behaviorTicks at
                // 1 in state 0; state 0 clears it on its next tick.
                if (sprite.behaviorTicks < 30) {
                    sprite.behaviorTicks++;
                    break;
                }
                resetState(sprite);
                break;

            case 11:
                // Within 15 px of the target's depth, the sprite steps out of that lane. It moves
                // toward the open side when the target is within 22 of minDepth or 48 of maxDepth,
                // and otherwise away from the target's depth.
                if (Math.abs(sprite.posY - this.target.posY) < 15) {
                    if (this.target.posY < GameConfig.minDepth + 22) {
                        sprite.setDirection(STATE_02, (byte) 1);
                    } else if (this.target.posY > GameConfig.maxDepth - 48) {
                        sprite.setDirection(STATE_02, (byte) -1);
                    } else if (sprite.posY < this.target.posY) {
                        sprite.setDirection(STATE_02, (byte) -1);
                    } else {
                        sprite.setDirection(STATE_02, (byte) 1);
                    }
                } else if (sprite.posX <= this.target.posX + 40 && sprite.fromLeft) {
                    moveToward(sprite, 1);
                    sprite.setDirection((byte) 1, STATE_02);
                } else if (sprite.posX >= this.target.posX - 40 && !sprite.fromLeft) {
                    moveToward(sprite, 1);
                    sprite.setDirection((byte) -1, STATE_02);
                } else {
                    resetState(sprite);
                }

                // As in state 10, this cap check runs after a possible resetState, so a reset
                // sprite reaches state 0 with one tick counted.
                if (sprite.behaviorTicks < 30) {
                    sprite.behaviorTicks++;
                    break;
                }
                resetState(sprite);
                break;

            case 12:
                // Nothing in this switch moves a sprite out of state 12. It re-enters state 1 with
                // -1 on the left half of the screen and +1 on the right half, whenever its state
                // is not already 1.
                if (sprite.state != 1) {
                    if (sprite.posX < GameConfig.viewX + (GameConfig.screenWidth >> 1)) {
                        sprite.setState(STATE_1, (byte) -1, STATE_02);
                    } else {
                        sprite.setState(STATE_1, (byte) 1, STATE_02);
                    }
                }
                break;
        }
    }

    /**
     * Sends the sprite back to the weighted idle decision on its next driven tick.
     */
    void resetState(BattleSprite sprite) {
        sprite.behaviorState = 0;
        sprite.behaviorTicks = 0;
    }

    /**
     * Records which side to approach from in fromLeft: true when the sprite starts left of the
     * target.
     */
    void startApproach(BattleSprite sprite) {
        // Equal x counts as approaching from the left.
        if (sprite.posX > this.target.posX) {
            sprite.fromLeft = false;
        } else {
            sprite.fromLeft = true;
        }
        sprite.behaviorTicks = 0;
        sprite.setState(STATE_1, STATE_02, STATE_02);
        sprite.behaviorState = 11;
    }

    private void steerHorizontal(BattleSprite sprite, byte dir) {
        sprite.setState(STATE_1, STATE_02, dir);
    }

    private void steerVertical(BattleSprite sprite, byte dir) {
        sprite.setState(STATE_1, dir, STATE_02);
    }

    /**
     * Enters state 1 if needed, passes the sign of the target's side to setDirection (-1 when the
     * target is left), then heads toward the target's x.
     */
    void turnAway(BattleSprite sprite) {
        if (sprite.state != 1) {
            sprite.setState(STATE_1, (byte) -1, STATE_02);
        }
        if (this.target.posX < sprite.posX) {
            sprite.setDirection((byte) -1, STATE_02);
        } else {
            sprite.setDirection((byte) 1, STATE_02);
        }
        moveToward(sprite, 1);
    }

    /**
     * Passes the sign opposite to the target's side to setDirection. When both x values are equal,
     * the direction is left unchanged.
     */
    void faceTarget(BattleSprite sprite) {
        if (sprite.state != 1) {
            sprite.setState(STATE_1, (byte) -1, STATE_02);
        }
        if (this.target.posX < sprite.posX) {
            sprite.setDirection((byte) 1, STATE_02);
        } else if (this.target.posX > sprite.posX) {
            sprite.setDirection((byte) -1, STATE_02);
        }
    }

    void approachHorizontally(BattleSprite sprite) {
        faceTarget(sprite);
        moveToward(sprite, 1);
    }

    /**
     * Equal depth counts as +1, so a sprite level with the target still gets a nonzero vertical
     * direction.
     */
    void approachVertically(BattleSprite sprite) {
        if (sprite.state != 1) {
            sprite.setState(STATE_1, (byte) -1, STATE_02);
        }
        if (this.target.posY < sprite.posY) {
            sprite.setDirection(STATE_02, (byte) -1);
        } else {
            sprite.setDirection(STATE_02, (byte) 1);
        }
        moveToward(sprite, 1);
    }

    private void moveToward(BattleSprite sprite, int factor) {
        // Equal x yields -1. For example, with the target at 100 and the sprite at 80, direction
        // is 1, and factor -1 turns the heading to -1.
        this.direction = (byte) (this.target.posX - sprite.posX > 0 ? 1 : -1);
        sprite.setHeading((byte) (factor * this.direction));
    }

    private void chaseTarget(BattleSprite sprite, byte[] params) {
        // behaviorState must be 1..3 here; the row count of stepRanges for this type limits which of
        // these are valid.
        this.currentRange = this.stepRanges[sprite.typeId - 1][sprite.behaviorState - 1];
        // The chase lasts at most params[0] ticks (20 in each chase row shown) before falling back
        // to idle.
        if (sprite.behaviorTicks < params[0]) {
            // Inside the depth tolerance, the sprite closes in when the x gap is under the
            // maximum, and otherwise calls turnAway.
            if (Math.abs(this.target.posY - sprite.posY) < this.currentRange[0]) {
                if (Math.abs(this.target.posX - sprite.posX) < this.currentRange[2]) {
                    approachHorizontally(sprite);
                } else {
                    turnAway(sprite);
                }
            } else if (Math.abs(this.target.posX - sprite.posX) > this.currentRange[1]) {
                if (this.currentRange[2] < 0 || Math.abs(this.target.posX - sprite.posX) < this.currentRange[2]) {
                    approachVertically(sprite);
                }
            } else if (rollDice() < 50) {
                turnAway(sprite);
            } else {
                approachVertically(sprite);
            }

            // Fires once the target is inside the window. With {8, 10, 60}, a depth gap of 5 and
            // an x gap of 30 launch move params[1], while an x gap of 8 is still too close.
            if (Math.abs(this.target.posY - sprite.posY) < this.currentRange[0] &&
                    Math.abs(this.target.posX - sprite.posX) > this.currentRange[1] &&
                    (this.currentRange[2] < 0 || Math.abs(this.target.posX - sprite.posX) < this.currentRange[2])) {
                moveToward(sprite, 1);
                launchMove(sprite, params[1]);
                resetState(sprite);
            }

            // This increment also runs after the launch's resetState, leaving behaviorTicks at 1.
            sprite.behaviorTicks++;
        } else {
            resetState(sprite);
        }
    }

    /**
     * Puts the sprite into move state 6 with fresh event counters; mode comes from moveModeTable
     * when present, so move must index it.
     */
    private void launchMove(BattleSprite sprite, byte move) {
        sprite.setDirection(STATE_02, STATE_02);
        sprite.actionTimer = 0;
        sprite.startMove(move, sprite.variant);
        // State is set to 6 after startMove, which stops runStateMachine from steering the sprite
        // until it returns to state 0 or 1.
        sprite.state = 6;
        sprite.stepIndex = 0;
        sprite.frameCounter = 0;
        sprite.animEnded = false;
        sprite.mode = STATE_02;
        if (sprite.moveModeTable != null) {
            sprite.mode = sprite.moveModeTable[move];
        }
    }
}
