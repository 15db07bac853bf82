/*
 * Models one unit on a tile board whose cells are 24 pixels square. It tracks stats scaled by
 * level, movement between tiles, attacks, death and drawing. The owning TaskScreen calls update
 * once per tick and paint once per frame, and update drives everything through the integer state.
 * States 1, 2, 4, 5, 9 and 13 slide toward targetPosition. States 3 and 15 attack the target.
 * States 7, 8, 10 and 14 count wait ticks. State 11 blinks out and then marks the unit removed.
 * moveTo picks the next tile or a fallback state, and the board supplies occupancy, damage math
 * and effects.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BoardUnit {
    private TaskScreen board;
    public int owner;
    public int mode;
    public int state;
    private int defaultState;
    public int previousState;
    public int kind;
    public int maxHealth;
    public int health;
    public int baseAttack;
    public int attack;
    private int maxCharge;
    private boolean actionDone;
    private int charge;
    private int idleTicks;
    private int moveSpeed;
    private int fastSpeed;
    private int slowSpeed;
    public int facing;
    private int direction;
    private int blinkTicks;
    /**
     * Tile column and row. Pixel position is the tile index times 24 plus offset.
     */
    public byte[] position;
    /**
     * Tile being entered; (-1, -1) means none. moveTo ignores a request equal to this.
     */
    public byte[] targetPosition;
    /**
     * Pixel slide from position toward targetPosition. It is zeroed on every state change and on
     * arrival.
     */
    public int[] offset;
    public int level;
    public BoardUnit target;
    public Vector followers;
    public Vector pendingMoves;
    private Vector queuedOrders;
    public Vector pathSteps;
    /**
     * Tile that moveRange is measured from, set by setOrigin and commitPosition.
     */
    public byte[] lastPosition;
    public byte[] nextPosition;
    public byte[] origin;
    /**
     * Charge as a percentage of maxCharge, passed to drawArrow for the charging arrow.
     */
    private int chargePercent;
    private boolean charging;
    private int[] lastTargetPosition;
    private int[] moveFramesDir1;
    private int[] actionFramesDir1;
    private int[] deathFrames;
    private int[] idleFramesDir1;
    private int[] moveFramesDir3;
    private int[] actionFramesDir3;
    private int[] idleFramesDir3;
    private int[] moveFramesDir0;
    private int[] actionFramesDir0;
    private int[] idleFramesDir0;
    private int[] currentFrames;
    private int frameIndex;
    private int tileOffset;
    private int[] moveFramesDir2;
    private int[] actionFramesDir2;
    private int[] idleFramesDir2;
    public int pendingCommand;
    private int[] spriteIds;
    private int[] healthBarRect;
    public int healthBarColor;
    public boolean dead;
    public boolean canSelect;
    public boolean removed;
    public boolean selected;
    private boolean arrived;
    private int waitTicks;
    private int counterKindA;
    private int counterKindB;
    private boolean regenerates;
    private int regenTicks;
    private int healAmount;
    private int moveRange;
    private int[] arrowPoints;
    private int arrowLength;
    private int arrowDirection;
    public int healthBarOffsetY;
    public boolean showBarOffset;
    public boolean pathBlocked;
    public boolean visible;
    public int[] shakeOffset;
    public boolean shaking;
    public int shakeTicks;
    public boolean stunned;
    /**
     * Toggles each time the frame advances. paint adds it to the sprite's y in moving states, so
     * the unit bobs by one pixel.
     */
    private int frameParity;
    private boolean showProgress;
    private boolean readyToFire;
    private int progressMax;
    private int progressValue;
    private int flashTimer;
    private int bonusDamage;

    public BoardUnit(TaskScreen board, int owner, int level, int baseHealth, int baseAttack, int kind,
                     int facing, byte[] position, int speed, int maxCharge, int mode, int state,
                     int defaultState, int unused, int healthBarColor) {
        frameParity = 1;
        this.position = new byte[]{0, 0};
        targetPosition = new byte[]{-1, -1};
        offset = new int[]{0, 0};
        lastPosition = new byte[]{0, 0};
        nextPosition = new byte[]{0, 0};
        lastTargetPosition = new int[]{0, 0};
        currentFrames = new int[]{0};
        spriteIds = new int[]{0, 0, 0};
        // Health bar rectangle relative to the tile: x, y, width, height.
        healthBarRect = new int[]{6, 0, 18, 2};
        canSelect = true;
        arrived = true;
        shakeOffset = new int[2];
        this.board = board;
        this.owner = owner;
        this.level = level;
        this.baseAttack = baseAttack;
        // health, attack and healing are scaled by a percentage chosen by the level
        // Stats are percentages of the base values, e.g. base 50 with a table value of 120 gives
        // 60; integer division rounds down.
        this.maxHealth = baseHealth * GameScreen.levelPercents[level] / 100;
        health = maxHealth;
        this.attack = baseAttack * GameScreen.levelPercents[level] / 100;
        healAmount = 20 * GameScreen.levelPercents[level] / 100;
        this.kind = kind;
        this.facing = facing;
        this.position = position;
        moveSpeed = speed;
        fastSpeed = speed;
        slowSpeed = speed;
        this.maxCharge = maxCharge;
        this.healthBarColor = healthBarColor;
        if (kind <= 3) {
            regenerates = true;
        }
        if (kind == 0) {
            canSelect = false;
        }
        // Kinds with a table entry carry two kinds they pass to computeDamage as flags. The rest
        // use -1, which matches no target kind.
        if (kind == 10) {
            counterKindA = 4;
            counterKindB = 5;
        } else if (kind == 6) {
            counterKindA = 8;
            counterKindB = 9;
        } else if (kind == 8) {
            counterKindA = 5;
            counterKindB = 6;
        } else if (kind == 4) {
            counterKindA = 9;
            counterKindB = 10;
        } else if (kind == 9) {
            counterKindA = 6;
            counterKindB = 4;
        } else if (kind == 5) {
            counterKindA = 10;
            counterKindB = 8;
        } else {
            counterKindA = -1;
            counterKindB = -1;
        }
        pendingMoves = new Vector();
        followers = new Vector();
        queuedOrders = new Vector();
        pathSteps = new Vector();
        this.mode = mode;
        // setState needs board and position, so it runs after both are assigned.
        setState(state);
        this.defaultState = defaultState;
        arrowPoints = new int[2];
    }

    public final void setSpriteIds(int id0, int id1, int id2) {
        spriteIds[0] = id0;
        spriteIds[1] = id1;
        spriteIds[2] = id2;
    }

    public final void setPosition(byte col, byte row) {
        position[0] = col;
        position[1] = row;
    }

    public final void setProgress(boolean visible, int max, int bonus) {
        progressMax = max;
        bonusDamage = bonus;
        progressValue = 0;
        showProgress = visible;
    }

    public final void setAnimationFrames(int[] moveDir1, int[] actionDir1, int[] deathFrames, int[] idleDir1,
                                         int[] moveDir3, int[] actionDir3, int[] unused, int[] idleDir3,
                                         int[] moveDir2, int[] actionDir2, int[] unused2, int[] idleDir2,
                                         int[] moveDir0, int[] actionDir0, int[] unused3, int[] idleDir0,
                                         int tileOffset) {
        moveFramesDir1 = moveDir1;
        actionFramesDir1 = actionDir1;
        this.deathFrames = deathFrames;
        idleFramesDir1 = idleDir1;
        moveFramesDir3 = moveDir3;
        actionFramesDir3 = actionDir3;
        idleFramesDir3 = idleDir3;
        moveFramesDir2 = moveDir2;
        actionFramesDir2 = actionDir2;
        idleFramesDir2 = idleDir2;
        moveFramesDir0 = moveDir0;
        actionFramesDir0 = actionDir0;
        idleFramesDir0 = idleDir0;
        // until it is first drawn, a unit steps through its idle list
        currentFrames = idleDir0;
        this.tileOffset = tileOffset;
    }

    /**
     * Changing to a different state restarts the animation and clears any partial slide.
     * Re-setting the same state keeps them.
     */
    public final void setState(int newState) {
        if (state != newState) {
            offset[0] = 0;
            offset[1] = 0;
            arrived = true;
            frameIndex = 0;
        }
        state = newState;
        // Only mode 2 in state 2 moves at fastSpeed. Every other combination falls back to
        // slowSpeed.
        if (mode == 2 && newState == 2) {
            moveSpeed = fastSpeed;
        } else {
            moveSpeed = slowSpeed;
        }
        // Entering an attack state drops any pending tile. It then frees at most one neighbouring
        // cell the board still maps to this unit, checked in the order column+1, column-1, row+1,
        // row-1.
        if (newState == 3 || newState == 15) {
            targetPosition[0] = -1;
            targetPosition[1] = -1;
            charge = 0;
            if (board.getUnit(position[0] + 1, position[1]) == this) {
                board.clearCell(position[0] + 1, position[1]);
            } else if (board.getUnit(position[0] - 1, position[1]) == this) {
                board.clearCell(position[0] - 1, position[1]);
            } else if (board.getUnit(position[0], position[1] + 1) == this) {
                board.clearCell(position[0], position[1] + 1);
            } else if (board.getUnit(position[0], position[1] - 1) == this) {
                board.clearCell(position[0], position[1] - 1);
            }
            if ((kind == 10 || kind == 6) && target != null) {
                updateArrow(false);
            }
        }
    }

    /**
     * Computes where the charging arrow starts, how long it is and which of eight directions it
     * points. With force false it recomputes every call. With force true it recomputes only when
     * the target has moved since the last call.
     */
    public final void updateArrow(boolean force) {
        int dx;
        int dy;
        if (!force || lastTargetPosition[0] != target.position[0] || lastTargetPosition[1] != target.position[1]) {
            lastTargetPosition[0] = target.position[0];
            lastTargetPosition[1] = target.position[1];
            if (position[0] == target.position[0]) {
                // Same column: the arrow covers half the gap between the two tiles plus one tile.
                // Example: rows 5 and 1 give (|120-24|-24)/2 = 36, so length 60 and start y 120-36
                // = 84, pointing direction 0.
                dy = (Math.abs((position[1] * 24) - (target.position[1] * 24)) - 24) / 2;
                arrowLength = dy + 24;
                arrowPoints[0] = position[0] * 24;
                if (position[1] > target.position[1]) {
                    arrowDirection = 0;
                    arrowPoints[1] = (position[1] * 24) - dy;
                } else {
                    arrowDirection = 4;
                    arrowPoints[1] = (position[1] * 24) + 24 + dy;
                }
            } else if (position[1] == target.position[1]) {
                dx = (Math.abs((position[0] * 24) - (target.position[0] * 24)) - 24) / 2;
                arrowLength = dx + 24;
                arrowPoints[1] = position[1] * 24;
                if (position[0] > target.position[0]) {
                    arrowDirection = 6;
                    arrowPoints[0] = (position[0] * 24) - dx;
                } else {
                    arrowDirection = 2;
                    arrowPoints[0] = (position[0] * 24) + 24 + dx;
                }
            } else {
                // Diagonal targets get a fixed length of 42 from this tile's corner, with the
                // direction chosen by the signs of the column and row differences.
                arrowLength = 42;
                arrowPoints[0] = position[0] * 24;
                arrowPoints[1] = position[1] * 24;
                if (position[0] > target.position[0] && position[1] > target.position[1]) {
                    arrowDirection = 7;
                } else if (position[0] < target.position[0] && position[1] > target.position[1]) {
                    arrowDirection = 1;
                } else if (position[0] > target.position[0] && position[1] < target.position[1]) {
                    arrowDirection = 5;
                } else if (position[0] < target.position[0] && position[1] < target.position[1]) {
                    arrowDirection = 3;
                }
            }
        }
    }

    /**
     * targetPosition is cleared before setState, because setState only clears it for states 3 and
     * 15.
     */
    public final void resetState() {
        targetPosition[0] = -1;
        targetPosition[1] = -1;
        setState(defaultState);
    }

    /**
     * Records a move order as pendingCommand 1 with the destination and allowed range. Dead or
     * removed units ignore it.
     */
    public final void queueMove(byte[] destination, int range) {
        if (!dead && !removed) {
            moveRange = range;
            pendingCommand = 1;
            nextPosition[0] = destination[0];
            nextPosition[1] = destination[1];
        }
    }

    /**
     * Keeps the given array itself as origin but copies its values into lastPosition, so later
     * commitPosition calls do not alter origin.
     */
    public final void setOrigin(byte[] pos) {
        origin = pos;
        lastPosition[0] = pos[0];
        lastPosition[1] = pos[1];
    }

    /**
     * Switches this unit to follow leader. It leaves the previous leader's follower list first and
     * records pendingCommand 2 with the leader's current tile. Nothing changes if the unit is
     * already attacking this same leader in state 3.
     */
    public final void follow(BoardUnit leader) {
        if (!dead && !removed) {
            if (state == 3 && leader == target) {
                return;
            }
            stopFollowing();
            target = leader;
            leader.addFollower(this);
            nextPosition[0] = leader.position[0];
            nextPosition[1] = leader.position[1];
            pendingCommand = 2;
        }
    }

    public final void stopFollowing() {
        if (target != null) {
            target.removeFollower(this);
            clearTarget();
        }
    }

    /**
     * Returns true when the unit is dead after the hit, including when health was already 0.
     * Example: health 5 and amount 8 clamp to 0, enter state 11 and mark dead.
     */
    public final boolean takeDamage(int amount) {
        if (health == 0) {
            return true;
        }
        health = health - amount < 0 ? 0 : health - amount;
        if (health == 0) {
            setState(11);
            setDead(true);
            // Units with a bar offset also free the cell above their own and spawn an effect at
            // the offset height.
            if (showBarOffset) {
                board.clearCell(position[0], position[1]);
                board.clearCell(position[0], position[1] - 1);
                board.spawnEffect(position[0] * 24, (position[1] * 24) + healthBarOffsetY, true, 0);
            }
            return true;
        }
        return false;
    }

    /**
     * Healing is capped at maxHealth. Example: 55 of 60 healed by 20 gives 60.
     */
    public final void heal(int amount) {
        if (health >= maxHealth) {
            return;
        }
        health = health + amount > maxHealth ? maxHealth : health + amount;
    }

    /**
     * Starts a one-tile step when the board allows it; otherwise it picks a fallback state from
     * the current one. A successful step out of a waiting state (7, 8, 10, 12, 14) first restores
     * previousState.
     */
    public final void moveTo(byte col, byte row) {
        if (targetPosition[0] == col && targetPosition[1] == row) {
            return;
        }
        if (board.canMoveTo(col, row, this)) {
            if (state == 8 || state == 7 || state == 10 || state == 12 || state == 14) {
                setState(previousState);
            }
            // Direction codes: 3 = column up, 2 = column down, 1 = row up, 0 otherwise. Example:
            // from (3,4) to (4,4) gives 3.
            if (col > position[0]) {
                direction = 3;
            } else if (col < position[0]) {
                direction = 2;
            } else if (row > position[1]) {
                direction = 1;
            } else {
                direction = 0;
            }
            targetPosition[0] = col;
            targetPosition[1] = row;
            offset[0] = 0;
            offset[1] = 0;
            arrived = false;
            setFacing(direction);
            return;
        }
        // Blocked from here on. The slide is cleared and the unit stays on its tile.
        offset[0] = 0;
        offset[1] = 0;
        if (state != 4 && state != 5) {
            if (state == 13) {
                previousState = state;
                setState(14);
                waitTicks = 0;
                return;
            }
            if (state != 1 && state != 2) {
                if (state == 9) {
                    pendingMoves.removeAllElements();
                    previousState = state;
                    pathBlocked = false;
                    setState(10);
                }
                return;
            }
            previousState = state;
            waitTicks = 0;
            if (mode == 2) {
                setState(7);
                return;
            }
            // Outside mode 2, a blocked unit within moveRange (Manhattan distance from
            // lastPosition) returns to its default state. Example: lastPosition (2,2), position
            // (3,4), range 3 gives 1+2 = 3, so it stops; otherwise it waits in state 7.
            if (Math.abs(position[0] - lastPosition[0]) + Math.abs(position[1] - lastPosition[1]) <= moveRange) {
                resetState();
                return;
            }
            setState(7);
        } else {
            previousState = state;
            // States 4 and 5: if the blocking unit is the target, the unit turns to face it and
            // attacks from here, keeping only that cell as its pending move.
            if (board.getUnit(col, row) == target) {
                pendingMoves.removeAllElements();
                pendingMoves.addElement(new byte[]{col, row});
                if (col > position[0]) {
                    direction = 3;
                } else if (col < position[0]) {
                    direction = 2;
                } else if (row > position[1]) {
                    direction = 1;
                } else {
                    direction = 0;
                }
                setFacing(direction);
                setState(3);
            } else {
                setState(8);
                waitTicks = 0;
            }
        }
    }

    /**
     * Ignored once release has nulled pathSteps.
     */
    public final void enqueuePath(byte[] step) {
        if (pathSteps != null) {
            pathSteps.addElement(step);
        }
    }

    public final void addFollower(BoardUnit unit) {
        followers.addElement(unit);
    }

    public final void removeFollower(BoardUnit unit) {
        if (followers != null) {
            followers.removeElement(unit);
        }
    }

    public final void clearTarget() {
        target = null;
    }

    /**
     * One game tick. It advances the special-attack progress, shake, regeneration and the
     * behaviour of the current state, then steps the animation frame. Removed units do nothing.
     */
    public final void update() {
        int i;
        int[][] offsets;
        if (removed) {
            return;
        }
        if (showProgress) {
            // Once progress reaches progressMax the next attack becomes an area attack. flashTimer
            // cycles 0 to 99 to blink the full bar.
            if (progressValue >= progressMax) {
                readyToFire = true;
                flashTimer++;
                if (flashTimer == 100) {
                    flashTimer = 0;
                }
            } else {
                progressValue++;
            }
        }
        if (shaking) {
            shakeTicks++;
            // A shake lasts 17 updates: shakeTicks counts 1 through 17 and then clears.
            if (shakeTicks > 16) {
                shaking = false;
                shakeTicks = 0;
            }
        }
        if (regenerates && !dead) {
            // Regenerating units gain 1 health every sixth update: regenTicks counts 0 to 4, then
            // the call at 5 heals and resets.
            if (regenTicks >= 5) {
                if (health < maxHealth) {
                    health++;
                }
                regenTicks = 0;
            } else {
                regenTicks++;
            }
        }
        switch (state) {
            case 1:
            case 2:
            case 4:
            case 5:
            case 9:
            case 13:
                // keep sliding until almost a full tile has been covered
                if ((direction != 0 && direction != 1 || Math.abs(offset[1]) < 24 - moveSpeed)
                        && (direction != 2 && direction != 3 || Math.abs(offset[0]) < 24 - moveSpeed)) {
                    // Example with moveSpeed 4: offset goes 0, 4, 8, 12, 16, 20. At 20 it is no
                    // longer below 24-4, so the next tick snaps to the tile.
                    if (direction == 0) {
                        offset[1] = offset[1] - moveSpeed;
                    } else if (direction == 1) {
                        offset[1] = offset[1] + moveSpeed;
                    } else if (direction == 2) {
                        offset[0] = offset[0] - moveSpeed;
                    } else if (direction == 3) {
                        offset[0] = offset[0] + moveSpeed;
                    }
                } else {
                    // On arrival the old cell is freed and the tile becomes current. The consumed
                    // step is popped from pathSteps when moving along a path in mode 2, otherwise
                    // from pendingMoves.
                    board.clearCell(position[0], position[1]);
                    offset[0] = 0;
                    offset[1] = 0;
                    arrived = true;
                    position[0] = targetPosition[0];
                    position[1] = targetPosition[1];
                    if (mode == 2 && (state == 2 || state == 1)) {
                        if (pathSteps.size() > 0) {
                            pathSteps.removeElementAt(0);
                        }
                    } else if (pendingMoves.size() > 0) {
                        pendingMoves.removeElementAt(0);
                    }
                }
                break;
            case 3:
            case 15:
                if (kind == 10 || kind == 6) {
                    // Example: charge 3 of maxCharge 12 gives 25 percent. charging turns on at
                    // charge 1 and off when charge reaches maxCharge.
                    chargePercent = (charge * 100) / maxCharge;
                    if (charging && charge == maxCharge) {
                        charging = false;
                    } else if (charge == 1) {
                        charging = true;
                    }
                }
                // Ordinary kinds strike once, on animation frame 1, guarded by actionDone. Kinds 6
                // and 10 strike when charge reaches maxCharge.
                if (!((kind != 6 && kind != 10 && frameIndex == 1 && !actionDone)
                        || ((kind == 6 || kind == 10) && charge >= maxCharge))) {
                    break;
                }
                actionDone = true;
                // Kind 15 heals its target instead of damaging it.
                if (kind == 15) {
                    target.heal(healAmount);
                    break;
                }
                if (!readyToFire) {
                    // Single-target hits skip missing, friendly or already dead targets.
                    if (target == null || target.owner == owner || target.dead) {
                        break;
                    }
                    boolean killed = target.takeDamage(board.computeDamage(attack, target.kind == counterKindA, target.kind == counterKindB));
                    // Kills by kind 0 record both a kill and a drop. Kills by owner 0 record only
                    // a drop. The kind 0 branch is checked first.
                    if (kind == 0 && killed) {
                        board.recordKill(target.kind);
                        board.recordDrop(target.kind);
                        break;
                    }
                    if (owner == 0 && killed) {
                        board.recordDrop(target.kind);
                        break;
                    }
                    break;
                } else {
                    // area attack on every cell of the pattern for the current facing
                    offsets = TaskScreen.areaOffsets[facing];
                    // Firing consumes the charged progress so the bar refills from zero.
                    readyToFire = false;
                    board.spawnEffect(position[0] * 24, position[1] * 24, false, 1);
                    progressValue = 0;
                    flashTimer = 0;
                    for (i = 0; i < offsets.length; i++) {
                        BoardUnit unit = board.getUnit(position[0] + offsets[i][0], position[1] + offsets[i][1]);
                        if (unit != null && unit.owner != owner && !unit.dead) {
                            // Area hits add bonusDamage to attack and apply the same kill and drop
                            // bookkeeping as single hits.
                            boolean killed = unit.takeDamage(board.computeDamage(attack + bonusDamage, unit.kind == counterKindA, unit.kind == counterKindB));
                            if (kind == 0 && killed) {
                                board.recordKill(unit.kind);
                                board.recordDrop(unit.kind);
                            } else if (owner == 0 && killed) {
                                board.recordDrop(unit.kind);
                            }
                            board.spawnEffect((position[0] + offsets[i][0]) * 24, (position[1] + offsets[i][1]) * 24, true, 0);
                        }
                    }
                    break;
                }
            case 7:
            case 8:
            case 10:
            case 14:
                // Waiting states only count ticks; isWaitComplete reports 20 or more.
                waitTicks++;
                break;
            case 11:
                // Dying units blink for 10 updates and are then removed, freeing their cells.
                // Units that cannot be selected keep blinkTicks at 0, so this branch never removes
                // them.
                if (blinkTicks < 10) {
                    if (!canSelect) {
                        blinkTicks = 0;
                    } else {
                        blinkTicks++;
                    }
                } else {
                    if (targetPosition != null && board.getUnit(targetPosition[0], targetPosition[1]) == this) {
                        board.clearCell(targetPosition[0], targetPosition[1]);
                    }
                    removed = true;
                    board.clearCell(position[0], position[1]);
                }
                break;
        }
        // Kinds 6 and 10 keep building charge while charging outside the attack states.
        if ((kind == 10 || kind == 6) && charging && state != 3 && state != 15) {
            charge++;
            chargePercent = (charge * 100) / maxCharge;
            if (charging && charge >= maxCharge) {
                charging = false;
            }
        }
        // At the last frame of an attack animation the unit holds that frame, adding one to charge
        // per tick. When charge reaches maxCharge the cycle restarts and a new strike is allowed.
        if (frameIndex >= currentFrames.length - 1 && (state == 3 || state == 15)) {
            if (charge >= maxCharge) {
                charge = 0;
                frameIndex = 0;
                actionDone = false;
            } else {
                charge++;
            }
        } else if (idleTicks >= 0) {
            // Other states advance one frame per tick and loop, except the death animation, which
            // stays on its last frame.
            if (frameIndex < currentFrames.length - 1) {
                frameIndex++;
            } else if (state != 11) {
                frameIndex = 0;
            }
            idleTicks = 0;
            frameParity = frameParity == 0 ? 1 : 0;
        } else {
            idleTicks++;
        }
    }

    /**
     * Draws the unit's base graphic, its sprite, its health and progress bars and level dots.
     * Charging kinds also get the arrow. Removed units are not drawn.
     */
    public final void paint(Graphics g) {
        Sprite weaponSprite;
        if (removed) {
            return;
        }
        int parity = 0;
        int drawX = (position[0] * 24) + offset[0] + board.viewOffset[0];
        int drawY = (position[1] * 24) + offset[1] + board.viewOffset[1];
        // Units fully outside the screen are skipped, unless they have a bar offset.
        if (!showBarOffset && (drawX + 24 < 0 || drawX > board.app.getWidth() || drawY + 24 < 0 || drawY > board.app.getHeight())) {
            return;
        }
        if (facing == 0) {
            weaponSprite = board.getSprite((byte) spriteIds[0]);
        } else if (facing == 1) {
            weaponSprite = board.getSprite((byte) spriteIds[2]);
        } else {
            weaponSprite = board.getSprite((byte) spriteIds[1]);
        }
        // The frame list is rebuilt here from state and facing, so update's frame count follows
        // what was last painted.
        currentFrames = null;
        switch (state) {
            case 0:
            case 7:
            case 8:
            case 10:
            case 12:
            case 14:
                if (facing == 0) {
                    currentFrames = idleFramesDir0;
                } else if (facing == 1) {
                    currentFrames = idleFramesDir1;
                } else if (facing == 2) {
                    currentFrames = idleFramesDir2;
                } else {
                    currentFrames = idleFramesDir3;
                }
                break;
            case 1:
            case 2:
            case 4:
            case 5:
            case 9:
            case 13:
                // Only moving states apply the one-pixel bob.
                parity = frameParity;
                if (facing == 0) {
                    currentFrames = moveFramesDir0;
                } else if (facing == 1) {
                    currentFrames = moveFramesDir1;
                } else if (facing == 2) {
                    currentFrames = moveFramesDir2;
                } else {
                    currentFrames = moveFramesDir3;
                }
                break;
            case 11:
                currentFrames = deathFrames;
                break;
            default:
                if (facing == 0) {
                    currentFrames = actionFramesDir0;
                } else if (facing == 1) {
                    currentFrames = actionFramesDir1;
                } else if (facing == 2) {
                    currentFrames = actionFramesDir2;
                } else {
                    currentFrames = actionFramesDir3;
                }
                break;
        }
        if (kind != 7) {
            board.drawUnit(g, kind, drawX, drawY, facing);
        }
        // A new frame list can be shorter than the old index, so the index wraps to 0.
        if (frameIndex >= currentFrames.length) {
            frameIndex = 0;
        }
        if (state == 11) {
            weaponSprite.setFrame(currentFrames[frameIndex]);
        } else if (tileOffset > 0 && currentFrames[frameIndex] > 2) {
            weaponSprite.setFrame(currentFrames[frameIndex] + tileOffset - 1);
        } else {
            weaponSprite.setFrame(currentFrames[frameIndex] + tileOffset);
        }
        // The sprite is centred in the 24-pixel tile and lowered by the bar offset.
        weaponSprite.setPosition(drawX + ((24 - weaponSprite.width) / 2), drawY + ((24 - weaponSprite.height) / 2) + healthBarOffsetY + parity);
        if (dead) {
            // Dead units draw only on even blinkTicks, giving the blink.
            if (blinkTicks % 2 == 0) {
                weaponSprite.paint(g);
            }
        } else {
            weaponSprite.paint(g);
        }
        // The health bar has a black outline and an owner-coloured background under the health
        // fill.
        if (!dead) {
            g.setColor(0);
            g.fillRect(drawX + healthBarRect[0] - 1, drawY + healthBarRect[1] - 1, healthBarRect[2] + 2, healthBarRect[3] + 2);
            if (owner == 1) {
                g.setColor(9437184);
            } else {
                g.setColor(24832);
            }
            g.fillRect(drawX + healthBarRect[0], drawY + healthBarRect[1], healthBarRect[2], healthBarRect[3]);
            g.setColor(healthBarColor);
            // Fill width is proportional to health. Example: 30 of 60 on an 18-pixel bar gives 9
            // pixels.
            g.fillRect(drawX + healthBarRect[0], drawY + healthBarRect[1], (healthBarRect[2] * health) / maxHealth, healthBarRect[3]);
            if (showProgress) {
                // The progress strip sits 2 pixels below the bar top and switches colour every 3
                // flash ticks.
                if (flashTimer / 3 % 2 == 0) {
                    g.setColor(3289855);
                } else {
                    g.setColor(200);
                }
                g.fillRect(drawX + healthBarRect[0], drawY + healthBarRect[1] + 2, (healthBarRect[2] * progressValue) / progressMax, 2);
            }
        }
        board.drawLevelDots(g, drawX + healthBarRect[0], drawY + healthBarRect[1], level);
        if ((kind == 10 || kind == 6) && charging) {
            board.drawArrow(g, arrowPoints, arrowLength, arrowDirection, chargePercent);
        }
    }

    /**
     * Makes the queued destination the new reference tile for the moveRange check in moveTo.
     */
    public final void commitPosition() {
        lastPosition[0] = nextPosition[0];
        lastPosition[1] = nextPosition[1];
    }

    /**
     * Turning restarts the animation; keeping the same facing does not.
     */
    public final void setFacing(int dir) {
        if (facing != dir) {
            frameIndex = 0;
        }
        facing = dir;
    }

    /**
     * blinkTicks is reset so a new death blink starts from zero.
     */
    public final void setDead(boolean value) {
        if (value) {
            health = 0;
        }
        blinkTicks = 0;
        dead = value;
    }

    /**
     * Makes the unit drawn even off screen and adds extra cell clearing and an effect when it
     * dies.
     */
    public final void setHealthBarOffset(int offset) {
        healthBarOffsetY = offset;
        showBarOffset = true;
    }

    public final boolean isWaitComplete() {
        if (waitTicks >= 20) {
            return true;
        }
        return false;
    }

    public final void resetWait() {
        waitTicks = 0;
    }

    public final boolean isArrived() {
        if (offset[0] == 0 && offset[1] == 0 && arrived) {
            return true;
        }
        return false;
    }

    public final boolean isStationary() {
        if (offset[0] == 0 && offset[1] == 0) {
            return true;
        }
        return false;
    }

    /**
     * True only on the tick charge first reaches 1, when a charge begins.
     */
    public final boolean isCharged() {
        if (charge == 1) {
            return true;
        }
        return false;
    }

    /**
     * slowSpeed is untouched, so the new speed holds until setState picks slowSpeed again.
     */
    public final void setSpeed(int speed) {
        fastSpeed = speed;
        moveSpeed = speed;
    }

    public final void shake(int x, int y) {
        shakeOffset[0] = x;
        shakeOffset[1] = y;
        shaking = true;
    }

    /**
     * Drops references and empties the lists. update, paint and most other methods dereference
     * these fields, so the unit must not be used after this.
     */
    public final void release() {
        board = null;
        position = null;
        targetPosition = null;
        offset = null;
        target = null;
        if (followers != null) {
            followers.removeAllElements();
            followers = null;
        }
        if (pendingMoves != null) {
            pendingMoves.removeAllElements();
            pendingMoves = null;
        }
        if (queuedOrders != null) {
            queuedOrders.removeAllElements();
            queuedOrders = null;
        }
        if (pathSteps != null) {
            pathSteps.removeAllElements();
            pathSteps = null;
        }
        moveFramesDir1 = null;
        actionFramesDir1 = null;
        deathFrames = null;
        idleFramesDir1 = null;
        moveFramesDir3 = null;
        actionFramesDir3 = null;
        idleFramesDir3 = null;
        moveFramesDir0 = null;
        actionFramesDir0 = null;
        idleFramesDir0 = null;
        currentFrames = null;
        moveFramesDir2 = null;
        actionFramesDir2 = null;
        idleFramesDir2 = null;
        lastPosition = null;
        nextPosition = null;
        lastTargetPosition = null;
        origin = null;
        healthBarRect = null;
        shakeOffset = null;
        spriteIds = null;
        arrowPoints = null;
    }
}
