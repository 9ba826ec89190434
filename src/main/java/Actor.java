/*
 * Abstract base for every on-stage actor: it keeps the actor's data in the shared `stats` and
 * `values` arrays and its bit flags in `stats[2]`. It moves the actor on the tile map, testing
 * walls through `Level` and other actors' boxes through `slideAxis`. It runs a small state machine
 * whose hooks subclasses override, and paints the current animation frame with overlays, marks,
 * health bars, effects and attachments. `joinStage` must run first, since nearly every method
 * reads `stats`. Position lives in `stats[8]`/`stats[9]`, and the collision box in `bounds` is
 * rebuilt from it whenever the actor moves.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Actor {
    /**
     * Copy of the state written by `setState`, also kept in `stats[3]`; `clearStates` resets this
     * and `previousState` to -1.
     */
    public int currentState;
    public int previousState;
    /**
     * Per-actor data array kept by reference from `joinStage`, never copied. Index 0 selects the
     * class flags, 2 holds flags, 3 the state, 4 the speed, 6 and 7 the animation and sequence, 8
     * and 9 the position, 10 to 13 a rectangle, and 15 the direction.
     */
    public short[] stats;
    /**
     * Second data array: index 0 is health capped by index 1, and index 2 is the step size used by
     * `stepTile`. It may be null, which `canBeTargeted` and `paintHealthBar` check.
     */
    public short[] values;
    public short startX;
    public short startY;
    /**
     * Default box relative to the position, used by `joinStage`: at (100, 50) it gives bounds (90,
     * 40, 104, 54).
     */
    public static final short[] boundsOffset = new short[]{-10, -10, 4, 4};
    /**
     * Collision box in world coordinates as left, top, right, bottom; `computeBounds` returns this
     * same array, so writing to the result changes the actor's box.
     */
    public short[] bounds = new short[4];
    /**
     * Box offsets reapplied on every `setPosition`; until `updateSavedBounds` fills them they are
     * zero, so the box collapses to the position point.
     */
    public short[] savedBounds = new short[4];
    public int counter;
    /**
     * Overlay frame to draw above the actor; -1 means none.
     */
    public int overlayId = -1;
    /**
     * Scratch candidate position filled during a move attempt, then committed through
     * `setPosition` if the move is not blocked.
     */
    public short nextX;
    public short nextY;
    public short lastState;
    public short stepCount;
    /**
     * Animation playhead: index 0 is the frame within the sequence, index 1 the tick within that
     * frame.
     */
    public short[] offset = new short[2];
    public short targetX;
    public short targetY;
    public short targetAction;
    /**
     * Counts blocked steps toward the target; `moveToTarget` gives up when it reaches 4.
     */
    public int stuckCount;
    /**
     * Shared by all actors: how many are currently in a boosted `setTarget` walk, incremented
     * there and decremented when that walk ends.
     */
    public static byte activeCount;
    /**
     * Reused buffer returned by `getRect`; each call overwrites the previous result.
     */
    public short[] frameBounds = new short[4];
    public short timer;
    public short delay = 0;
    public boolean arrived;
    public Vector queue = new Vector();
    /**
     * Fixed pool of ten effect slots; a null entry is free.
     */
    public Effect[] effects = new Effect[10];
    public boolean disabled = false;
    /**
     * Row of the keyframe table this actor follows; set to -1 when a key with flag 8 ends the
     * track.
     */
    public int trackIndex;
    /**
     * Key reached on the previous `followKeyframes` call, so the search resumes from there instead
     * of from the start.
     */
    public int keyIndex = 0;
    /**
     * Parallel to `attachData`: slot i of each describes the same attachment, and the whole array
     * is dropped once every slot is empty.
     */
    public Effect[] attachments;
    /**
     * One row per attachment: column 0 is a countdown that picks the sequence, column 1 a speed
     * changed by column 2, columns 3 and 4 the world position, and column 5 is passed with the
     * speed to `Rand.offsetX`/`offsetY`.
     */
    public int[][] attachData;

    /**
     * Binds the data array, registers with `GameWorld`, and records the start point before
     * building the default box. The subclass `update` runs last, so it already sees a registered
     * actor with valid bounds.
     */
    public void joinStage(short[] actorStats) {
        this.stats = actorStats;
        GameWorld.registerActor(this);
        this.startX = this.stats[8];
        this.startY = this.stats[9];
        this.computeBounds(boundsOffset);
        this.update();
    }

    public final void clearQueue() {
        this.queue.removeAllElements();
    }

    /**
     * Flags live in `stats[2]` as a short, so only the low 16 bits of `flags` survive.
     */
    public final void setFlags(int flags) {
        this.stats[2] = (short)(this.stats[2] | flags);
    }

    public final void clearFlags(int flags) {
        this.stats[2] = (short)(this.stats[2] & ~flags);
    }

    public final boolean hasFlag(int flag) {
        return (this.stats[2] & flag) != 0;
    }

    /**
     * Tests a bit in the flags shared by the actor's class (indexed by `stats[0]`), not in the
     * per-actor flags; `typeHasFlag` is the same test as an instance method.
     */
    public static final boolean hasTypeFlag(Actor actor, int flag) {
        flag &= GameWorld.classFlags[actor.stats[0]];
        return flag != 0;
    }

    public final boolean typeHasFlag(int flag) {
        return testBits(GameWorld.classFlags[this.stats[0]], flag);
    }

    public static final boolean testBits(int value, int mask) {
        return (value & mask) != 0;
    }

    /**
     * Returns null when the animation id is negative, when that slot was never loaded (after
     * printing a diagnostic), or when the lookup throws. Callers must check for null;
     * `skipToLastFrame` does not.
     */
    public final Animation getAnimation() {
        Animation animation = null;

        try {
            short animationId = this.stats[6];
            if (animationId < 0) {
                return null;
            }

            if ((animation = GameWorld.animations[animationId]) == null) {
                System.out.println(">>ERROR：动画资源没有载入 =null!! getAnimation(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation\n\tactorID=" + this.stats[1] + "\n\tclassID=" + this.stats[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return animation;
    }

    /**
     * Copies `stats[10..13]` into the shared `frameBounds` buffer, so a caller that needs the
     * values after another call must copy them.
     */
    public final short[] getRect() {
        this.frameBounds[0] = this.stats[10];
        this.frameBounds[1] = this.stats[11];
        this.frameBounds[2] = this.stats[12];
        this.frameBounds[3] = this.stats[13];
        return this.frameBounds;
    }

    /**
     * Takes layout kind 2 of the given frame and passes it to `Rand.offsetRect` with the world
     * point, returning the adjusted array. `getHitRect` and `getBodyRect` do the same with the
     * actor's own animation, frame and position, using kinds 2 and 1.
     */
    public static final short[] frameRectAt(short animationId, short sequence, short frame, int x, int y) {
        short[] rect;
        Rand.offsetRect(rect = GameWorld.animations[animationId].getLayout((byte)2, sequence, frame), x, y);
        return rect;
    }

    public final short[] getHitRect() {
        short[] rect;
        Rand.offsetRect(rect = GameWorld.animations[this.stats[6]].getLayout((byte)2, this.stats[7], this.offset[0]), this.stats[8], this.stats[9]);
        return rect;
    }

    public final short[] getBodyRect() {
        short[] rect;
        Rand.offsetRect(rect = GameWorld.animations[this.stats[6]].getLayout((byte)1, this.stats[7], this.offset[0]), this.stats[8], this.stats[9]);
        return rect;
    }

    /**
     * Uses kind 1 layout of frame 0 of `sequence` as the actor's box offsets, and keeps a copy in
     * `savedBounds` so later moves reapply it.
     */
    public final void updateSavedBounds(int sequence) {
        short[] layout;
        this.computeBounds(layout = GameWorld.animations[this.stats[6]].getLayout((byte)1, sequence, 0));
        System.arraycopy(layout, 0, this.savedBounds, 0, 4);
        this.computeBounds(layout);
    }

    public final void applySavedBounds() {
        this.computeBounds(this.savedBounds);
    }

    /**
     * Each edge is position plus offset, truncated to short; for example `stats[8]` = 30 with
     * offset -10 gives a left edge of 20.
     */
    public final short[] computeBounds(short[] offsets) {
        this.bounds[0] = (short)(this.stats[8] + offsets[0]);
        this.bounds[1] = (short)(this.stats[9] + offsets[1]);
        this.bounds[2] = (short)(this.stats[8] + offsets[2]);
        this.bounds[3] = (short)(this.stats[9] + offsets[3]);
        return this.bounds;
    }

    /**
     * Shifts the box without moving the actor; `setPosition` later rebuilds it from `savedBounds`,
     * discarding the shift.
     */
    public final void offsetBounds(int dx, int dy) {
        this.bounds[0] += dx;
        this.bounds[1] += dy;
        this.bounds[2] += dx;
        this.bounds[3] += dy;
    }

    public abstract void update();

    public boolean takeHit(int x, int y, int kind, int damage) {
        return true;
    }

    /**
     * A `PlayerUnit` whose y is below `mapSize[1]` + 40 is refused directions 3, 4 and 5 outright.
     * Otherwise each axis is tested on its own so a blocked diagonal can still slide along the
     * free axis. When x is clear, `slideAxis` leaves the box shifted, so the y test then checks
     * the diagonal spot. A speed (`stats[4]`) of 100 skips all collision tests. Returns true if
     * the actor moved on at least one axis.
     */
    public final boolean moveDirection(int direction) {
        if (this instanceof PlayerUnit && this.stats[9] < GameWorld.mapSize[1] + 40 && (direction == 4 || direction == 5 || direction == 3)) {
            return false;
        } else {
            short oldX = this.nextX = this.stats[8];
            short oldY = this.nextY = this.stats[9];
            // Saved so the tile can be put back at the old cell after the attempt, whichever way
            // it ends.
            byte tile = Level.getTile((byte)2, oldX, oldY);
            // free the actor's own tile while testing the move
            Level.setTile((byte)2, oldX, oldY, (byte)0);
            this.stepTile(direction);
            boolean blockedX = false;
            boolean blockedY = false;
            if (this.stats[4] != 100) {
                if (oldX != this.nextX) {
                    blockedX = Level.isBlocked(this.nextX, oldY);
                    if (!blockedX) {
                        blockedX = this.slideAxis(true, this.nextX - oldX);
                    }
                }

                if (oldY != this.nextY) {
                    blockedY = Level.isBlocked(oldX, this.nextY);
                    if (!blockedY) {
                        blockedY = this.slideAxis(false, this.nextY - oldY);
                    }
                }
            }

            // A player may never leave `worldBounds`: both axes are blocked and the box is reset
            // from `savedBounds`, undoing any shift left by `slideAxis`.
            if (this instanceof PlayerUnit && !Rand.pointInRect(this.nextX, this.nextY, GameWorld.worldBounds[0], GameWorld.worldBounds[1], GameWorld.worldBounds[2], GameWorld.worldBounds[3])) {
                blockedY = true;
                blockedX = true;
                this.applySavedBounds();
            }

            if (!blockedX) {
                this.setPosition(this.nextX, this.stats[9]);
            }

            if (!blockedY) {
                this.setPosition(this.stats[8], this.nextY);
            }

            Level.setTile((byte)2, oldX, oldY, tile);
            return oldX != this.nextX && !blockedX || oldY != this.nextY && !blockedY;
        }
    }

    /**
     * Unlike `moveDirection`, this is all or nothing: if either axis is blocked the actor stays
     * put and the box is reset. It returns true only when the move to (x, y) was made. The target
     * is taken as given, with no step-size limit.
     */
    public final boolean moveTo(int x, int y) {
        short oldX = this.nextX = this.stats[8];
        short oldY = this.nextY = this.stats[9];
        byte tile = Level.getTile((byte)2, oldX, oldY);
        Level.setTile((byte)2, oldX, oldY, (byte)0);
        boolean blockedX = false;
        boolean blockedY = false;
        if (this.stats[4] != 100) {
            if (oldX != x) {
                blockedX = Level.isBlocked(x, oldY);
                if (!blockedX) {
                    blockedX = this.slideAxis(true, x - oldX);
                }
            }

            if (oldY != y) {
                blockedY = Level.isBlocked(oldX, y);
                if (!blockedY) {
                    blockedY = this.slideAxis(false, y - oldY);
                }
            }
        }

        if (this instanceof PlayerUnit && !Rand.pointInRect(x, y, GameWorld.worldBounds[0], GameWorld.worldBounds[1], GameWorld.worldBounds[2], GameWorld.worldBounds[3])) {
            blockedY = true;
            blockedX = true;
        }

        if (!blockedX && !blockedY) {
            this.setPosition((short)x, (short)y);
        } else {
            this.applySavedBounds();
        }

        Level.setTile((byte)2, oldX, oldY, tile);
        return !blockedX && !blockedY;
    }

    // Shifts the bounds along one axis and reports whether they then overlap another solid actor.
    private boolean slideAxis(boolean horizontal, int distance) {
        // Actors whose class lacks type flag 32 never collide with other actors, so only walls can
        // stop them.
        if (!hasTypeFlag(this, 32)) {
            return false;
        } else {
            boolean blocked = false;
            this.offsetBounds(horizontal ? distance : 0, horizontal ? 0 : distance);
            boolean overlaps = false;
            Actor hero;
            // The player is tested first, then the actor table. Only actors with per-actor flag 16
            // and class flag 32 count as obstacles, and the mover itself is skipped.
            if ((hero = GameWorld.player) != null && hero != this && hero.hasFlag(16) && hasTypeFlag(hero, 32) && Rand.rectsOverlap(this.bounds, hero.bounds)) {
                overlaps = true;
            }

            if (!overlaps) {
                int index = GameWorld.actors.length;
                while (--index > 0) {
                    Actor other;
                    if ((other = GameWorld.actors[index]) != null && other.hasFlag(16) && other != this && hasTypeFlag(other, 32)) {
                        if (Rand.rectsOverlap(this.bounds, other.bounds)) {
                            overlaps = true;
                        }

                        if (overlaps) {
                            break;
                        }
                    }
                }
            }

            // Undo the trial shift so a blocked axis leaves the box where it was.
            if (overlaps) {
                blocked = true;
                this.offsetBounds(horizontal ? -distance : 0, horizontal ? 0 : -distance);
            }

            return blocked;
        }
    }

    /**
     * Moves the candidate point one step of `values[2]` in one of eight directions. Directions 0,
     * 2, 4 and 6 move +y, +x, -y and -x by the full step; diagonals use step - 1 on both axes, so
     * a step of 4 moves direction 1 by (+3, +3). Each axis moves only if the result stays inside
     * the map, so at an edge the step is dropped on that axis.
     */
    private final void stepTile(int direction) {
        short stepX = this.values[2];
        short stepY = this.values[2];
        switch(direction) {
            case 0:
                if (this.nextY < Level.mapHeight - stepY) {
                    this.nextY = (short)(this.nextY + stepY);
                }
                break;
            case 1:
                if (this.nextX < Level.mapWidth - (stepX - 1)) {
                    this.nextX = (short)(this.nextX + stepX - 1);
                }

                if (this.nextY < Level.mapHeight - (stepY - 1)) {
                    this.nextY = (short)(this.nextY + stepY - 1);
                }
                break;
            case 2:
                if (this.nextX < Level.mapWidth - stepX) {
                    this.nextX = (short)(this.nextX + stepX);
                }
                break;
            case 3:
                if (this.nextY > stepY - 1) {
                    this.nextY = (short)(this.nextY - (stepY - 1));
                }

                if (this.nextX < Level.mapWidth - (stepX - 1)) {
                    this.nextX = (short)(this.nextX + stepX - 1);
                }
                break;
            case 4:
                if (this.nextY > stepY) {
                    this.nextY = (short)(this.nextY - stepY);
                }
                break;
            case 5:
                if (this.nextY > stepY - 1) {
                    this.nextY = (short)(this.nextY - (stepY - 1));
                }

                if (this.nextX > stepX - 1) {
                    this.nextX = (short)(this.nextX - (stepX - 1));
                }
                break;
            case 6:
                if (this.nextX > stepX) {
                    this.nextX = (short)(this.nextX - stepX);
                }
                break;
            case 7:
                if (this.nextX > stepX - 1) {
                    this.nextX = (short)(this.nextX - (stepX - 1));
                }

                if (this.nextY < Level.mapHeight - (stepY - 1)) {
                    this.nextY = (short)(this.nextY + stepY - 1);
                }
        }

    }

    /**
     * Adds the amount (negative for damage) and clamps into 0 to `values[1]`; for example health 5
     * with max 20 and amount -8 ends at 0.
     */
    public final void addHealth(int amount) {
        this.values[0] = (short)(this.values[0] + amount);
        this.clampHealth();
    }

    /**
     * A `values[0]` of exactly -1 makes the actor untargetable before any flag test. Otherwise it
     * needs flags 16 and 8, must not be hidden, and must not be in state 4 or 5, which `onDead`
     * and `setState` reach by clearing flags or hiding.
     */
    public boolean canBeTargeted() {
        if (this.values != null && this.values[0] == -1) {
            return false;
        } else if (this.hasFlag(16) && this.hasFlag(8) && !this.isHidden() && this.stats[3] != 4 && this.stats[3] != 5) {
            return true;
        } else {
            return false;
        }
    }

    public final void clampHealth() {
        if (this.values[0] < 0) {
            this.values[0] = 0;
        } else if (this.values[0] > this.values[1]) {
            this.values[0] = this.values[1];
        }

    }

    /**
     * Records the old `stats[3]` in `previousState` and `lastState` before overwriting it, and
     * restarts `stepCount`. `onStateChanged` runs before the state-4 handling, so it sees the new
     * state but not yet the hidden flag.
     */
    public void setState(short newState) {
        this.currentState = newState;
        this.previousState = this.stats[3];
        this.lastState = this.stats[3];
        this.stats[3] = newState;
        this.stepCount = 0;
        this.onStateChanged();
        if (newState == 4) {
            this.markHidden();
            if (this.values[6] == 2) {
                this.setSpeed((short)0);
            }
        }

    }

    /**
     * Changing the facing also calls `onStateChanged`, letting subclasses pick the sequence for
     * the new direction.
     */
    public final void setDirection(short direction) {
        this.stats[15] = direction;
        this.onStateChanged();
    }

    public final void setSpeed(short speed) {
        this.stats[4] = speed;
    }

    /**
     * Only `values[6]` equal to 1 or 2 gives speed 50; any other value stops the actor.
     */
    public final void updateSpeed() {
        if (this.values[6] != 1 && this.values[6] != 2) {
            this.setSpeed((short)0);
        } else {
            this.setSpeed((short)50);
        }

    }

    public abstract void onStateChanged();

    /**
     * Calls the hook for the current `stats[3]`; states outside 0 to 6 do nothing. It returns true
     * in every case.
     */
    public boolean dispatchState() {
        switch(this.stats[3]) {
            case 0:
                this.onIdle();
                break;
            case 1:
                this.onMove();
                break;
            case 2:
                this.onAttack();
                break;
            case 3:
                this.onHit();
                break;
            case 4:
                this.onDying();
                break;
            case 5:
                this.onDead();
                break;
            case 6:
                this.onReturn();
        }

        return true;
    }

    public void onIdle() {
    }

    public void onMove() {
    }

    /**
     * State 6 is entered by `setTarget`, so this keeps walking toward the stored target each tick.
     */
    public void onReturn() {
        this.moveToTarget();
    }

    public void onAttack() {
    }

    public void onHit() {
    }

    /**
     * Clearing flag 8 makes the actor untargetable, and clearing flag 16 also removes it from
     * actor collisions in `slideAxis`.
     */
    public void onDead() {
        this.clearFlags(8);
        this.clearFlags(16);
    }

    public void onDying() {
    }

    public final void setOverlayId(int id) {
        if (this.overlayId != id) {
            this.overlayId = id;
        }

    }

    /**
     * An overlay plays once: as soon as `drawFrame` reports it finished, the id returns to -1.
     */
    public final void paintOverlay(Graphics graphics, int x, int y) {
        if (this.overlayId != -1 && GameWorld.drawFrame(graphics, (byte)0, this.overlayId, x, y)) {
            this.setOverlayId(-1);
        }

    }

    /**
     * A new sequence always starts from frame 0, tick 0.
     */
    public final void setFrame(short sequence) {
        this.stats[7] = sequence;
        this.offset[1] = 0;
        this.offset[0] = 0;
    }

    public final boolean isOffsetZero() {
        return this.offset[0] == 0 && this.offset[1] == 0;
    }

    public final void setPosition(short x, short y) {
        this.stats[8] = x;
        this.stats[9] = y;
        this.applySavedBounds();
    }

    /**
     * Places the playhead on the last tick of the last frame. For example, 5 frames whose last
     * frame lasts 3 ticks gives offset (4, 2).
     */
    public final void skipToLastFrame(boolean markDone) {
        Animation animation;
        int frameCount = (animation = this.getAnimation()).getSequenceLength(this.stats[7]);
        // jump to the last frame of the current sequence
        this.setOffset((short)(frameCount - 1), (short)(animation.getFrameTicks(this.stats[7], frameCount - 1) - 1));
        if (markDone) {
            this.setFlags(8192);
        }

    }

    /**
     * Body rect is made relative to the actor and then moved to screen point (x, y). The mark is
     * drawn at the top edge, centred horizontally: left 90 and right 110 give `markX` 100. Flag
     * 256 takes priority over flag 64 in choosing the frame.
     */
    public final void paintMark(Graphics graphics, int x, int y) {
        if (this.hasFlag(256) || this.hasFlag(64)) {
            short[] rect = this.getBodyRect();
            rect[0] = (short)(rect[0] - this.stats[8]);
            rect[1] = (short)(rect[1] - this.stats[9]);
            rect[2] = (short)(rect[2] - this.stats[8]);
            rect[0] = (short)(rect[0] + x);
            rect[1] = (short)(rect[1] + y);
            rect[2] = (short)(rect[2] + x);
            int markX = rect[0] + rect[2] >> 1;
            short markY = rect[1];
            if (this.hasFlag(256)) {
                GameWorld.drawFrame(graphics, (byte)0, 78, markX, markY);
            } else {
                GameWorld.drawFrame(graphics, (byte)0, 76, markX, markY);
            }
        }

    }

    public final void setOffset(short frame, short tick) {
        this.offset[0] = frame;
        this.offset[1] = tick;
    }

    /**
     * Loads the sequence's stored playhead into `offset`; a negative id or sequence, or an
     * unloaded animation, leaves `offset` unchanged.
     */
    public final void loadFrameOffset() {
        short animationId = this.stats[6];
        short sequence = this.stats[7];
        if (animationId >= 0 && sequence >= 0) {
            Animation animation;
            if ((animation = GameWorld.animations[animationId]) == null) {
                return;
            }

            if (sequence < 0) {
                return;
            }

            animation.getPosition(sequence, this.offset);
        }

    }

    /**
     * Uses the 8-way mapping on the vector from this actor to the other.
     */
    public final short directionToActor(Actor other) {
        return toDirection(other.stats[8] - this.stats[8], other.stats[9] - this.stats[9], 8);
    }

    public final short directionToPoint(int x, int y) {
        return toDirection(x - this.stats[8], y - this.stats[9], 8);
    }

    // Maps a vector to an 8- or 16-way direction index; angles run over 256 steps.
    public static final short toDirection(int dx, int dy, int directions) {
        // In 8-way mode each index covers a 32-step sector centred on a multiple of 32; angle 40
        // falls in 16 to 48 and gives 1. Angles above 240 or at most 16 give 2. In 16-way mode the
        // sectors are 16 wide, so angle 100 gives 14. Any other direction count returns -1.
        int angle = Rand.angle(dx, dy);
        switch (directions) {
            case 8:
                if (16 < angle && angle <= 48) {
                    return 1;
                }
                if (48 < angle && angle <= 80) {
                    return 0;
                }
                if (80 < angle && angle <= 112) {
                    return 7;
                }
                if (112 < angle && angle <= 144) {
                    return 6;
                }
                if (144 < angle && angle <= 176) {
                    return 5;
                }
                if (176 < angle && angle <= 208) {
                    return 4;
                }
                if (208 < angle && angle <= 240) {
                    return 3;
                }
                return 2;
            case 16:
                if (8 < angle && angle <= 24) {
                    return 3;
                }
                if (24 < angle && angle <= 40) {
                    return 2;
                }
                if (40 < angle && angle <= 56) {
                    return 1;
                }
                if (56 < angle && angle <= 72) {
                    return 0;
                }
                if (72 < angle && angle <= 88) {
                    return 15;
                }
                if (88 < angle && angle <= 104) {
                    return 14;
                }
                if (104 < angle && angle <= 120) {
                    return 13;
                }
                if (120 < angle && angle <= 136) {
                    return 12;
                }
                if (136 < angle && angle <= 152) {
                    return 11;
                }
                if (152 < angle && angle <= 168) {
                    return 10;
                }
                if (168 < angle && angle <= 184) {
                    return 9;
                }
                if (184 < angle && angle <= 200) {
                    return 8;
                }
                if (200 < angle && angle <= 216) {
                    return 7;
                }
                if (216 < angle && angle <= 232) {
                    return 6;
                }
                if (232 < angle && angle <= 248) {
                    return 5;
                }
                return 4;
            default:
                return -1;
        }
    }

    // Inverse of toDirection: the angle (in 256ths) of a direction index.
    public static final short directionAngle(int direction, int directions) {
        // Returns each sector's centre, so `toDirection` maps the result back to the same index:
        // direction 1 of 8 gives 32, which falls in 16 to 48. Unknown indexes or counts give 0.
        switch (directions) {
            case 8:
                switch (direction) {
                    case 0:
                        return 64;
                    case 1:
                        return 32;
                    case 2:
                        return 0;
                    case 3:
                        return 224;
                    case 4:
                        return 192;
                    case 5:
                        return 160;
                    case 6:
                        return 128;
                    case 7:
                        return 96;
                    default:
                        return 0;
                }
            case 16:
                switch (direction) {
                    case 0:
                        return 64;
                    case 1:
                        return 48;
                    case 2:
                        return 32;
                    case 3:
                        return 16;
                    case 4:
                        return 0;
                    case 5:
                        return 240;
                    case 6:
                        return 224;
                    case 7:
                        return 208;
                    case 8:
                        return 192;
                    case 9:
                        return 176;
                    case 10:
                        return 160;
                    case 11:
                        return 144;
                    case 12:
                        return 128;
                    case 13:
                        return 112;
                    case 14:
                        return 96;
                    case 15:
                        return 80;
                    default:
                        return 0;
                }
            default:
                break;
        }
        return 0;
    }

    /**
     * Adds four modulo eight; anything outside 0 to 7 gives -1.
     */
    public static final byte oppositeDirection(int direction) {
        switch (direction) {
            case 0:
                return 4;
            case 1:
                return 5;
            case 2:
                return 6;
            case 3:
                return 7;
            case 4:
                return 0;
            case 5:
                return 1;
            case 6:
                return 2;
            case 7:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * Nothing is drawn for a negative animation id or sequence, and a missing animation prints a
     * diagnostic. Exceptions while drawing are printed and swallowed, so the overlay 50 pixels
     * above is still painted in those cases.
     */
    public void paint(Graphics graphics, int x, int y) {
        try {
            short animationId;
            if ((animationId = this.stats[6]) < 0) {
                return;
            }

            Animation animation;
            if ((animation = GameWorld.animations[animationId]) == null) {
                System.out.println(">>paint(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation\n\tactorID=" + this.stats[1] + "\n\tclassID=" + this.stats[0]);
                return;
            }

            if (this.stats[7] < 0) {
                return;
            }

            animation.drawPieces(graphics, this.stats[7], this.offset[0], x, y, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.paintOverlay(graphics, x, y - 50);
    }

    /**
     * Drawn only while `GameUI.panel1Open` is set and the actor is not hidden but has flag 256 or
     * 64. The red fill is health * 10 / max + 1 pixels wide, so 30 of 60 gives 6. A null `values`
     * or zero max returns early, which also prevents a division by zero.
     */
    public final void paintHealthBar(Graphics graphics, int x, int y) {
        if (GameUI.panel1Open) {
            if (!this.hasFlag(1024) && (this.hasFlag(256) || this.hasFlag(64))) {
                if (this.values == null || this.values[1] == 0) {
                    return;
                }

                int barX = x - 5;
                int barY = y - 40;
                int barWidth = this.values[0] * 10 / this.values[1] + 1;
                graphics.setColor(16711680);
                graphics.fillRect(barX, barY, barWidth, 2);
                graphics.setColor(0);
                graphics.drawRect(barX, barY, 10, 2);
            }

        }
    }

    /**
     * True only on tick 0 of a frame that carries extra data, so each visit to such a frame fires
     * once rather than on every tick.
     */
    public final boolean isFrameReached() {
        boolean hasExtra = GameWorld.animations[this.stats[6]].hasExtra(this.stats[7], this.offset[0]);
        if (this.offset[1] == 0 && hasExtra) {
            return true;
        } else {
            return false;
        }
    }

    public final int getFrameIndex() {
        return GameWorld.animations[this.stats[6]].getExtraBits(this.stats[7], this.offset[0]);
    }

    /**
     * Starts a walk in state 6 toward (x, y), ending facing `action`, and sets flag 512 for the
     * duration. A boosted walk replaces the step size with a per-class value, index 24 for players
     * and 21 for monsters. It also sets flag 2048 and bumps the shared `activeCount`, both undone
     * in `moveToTarget`.
     */
    public final void setTarget(short x, short y, short action, boolean boosted) {
        this.targetX = x;
        this.targetY = y;
        this.targetAction = action;
        this.stuckCount = 0;
        this.setFlags(512);
        this.setState((short)6);
        if (boosted) {
            if (this instanceof PlayerUnit) {
                this.values[2] = this.values[24];
            } else if (this instanceof Monster) {
                this.values[2] = this.values[21];
            }

            this.setFlags(2048);
            ++activeCount;
        }

    }

    /**
     * Acts only when `stats[5]` is not negative and the actor has not yet arrived. It returns true
     * only if `resolveActor` left `arrived` set, and resets the recorded states either way.
     */
    public final boolean tryStart() {
        if (this.stats[5] > -1 && !this.arrived) {
            GameWorld.resolveActor(this);
            this.clearStates();
            if (this.arrived) {
                return true;
            }
        }

        return false;
    }

    public final void clearStates() {
        this.currentState = -1;
        this.previousState = -1;
    }

    /**
     * Closes the x gap before the y gap, so the path is an L. When already on target it still
     * takes one clamped step in direction 2. The walk ends on reaching the target or after four
     * blocked steps. The actor then returns to state 0, faces `targetAction`, and has any boost
     * undone, with its step size cleared to 0.
     */
    public final void moveToTarget() {
        byte direction;
        if (this.stats[8] < this.targetX) {
            direction = 2;
        } else if (this.stats[8] > this.targetX) {
            direction = 6;
        } else if (this.stats[9] < this.targetY) {
            direction = 0;
        } else if (this.stats[9] > this.targetY) {
            direction = 4;
        } else {
            direction = 2;
        }

        if (direction != this.stats[15]) {
            this.setDirection((short)direction);
        }

        this.stepInDirection(this.stats[15]);
        if (this.stuckCount == 4 || this.stats[8] == this.targetX && this.stats[9] == this.targetY) {
            this.setState((short)0);
            this.setDirection(this.targetAction);
            this.clearFlags(512);
            if (this.hasFlag(2048)) {
                if (this instanceof PlayerUnit) {
                    this.values[2] = 0;
                } else if (this instanceof Monster) {
                    this.values[2] = 0;
                }

                this.clearFlags(2048);
                --activeCount;
            }
        }

    }

    /**
     * Takes one step and clamps the cardinal directions so the actor stops exactly on the target
     * coordinate. The combined point is tested against walls only, with no actor collision. A
     * blocked step just counts toward `stuckCount`.
     */
    private final void stepInDirection(short direction) {
        short oldX = this.nextX = this.stats[8];
        short oldY = this.nextY = this.stats[9];
        byte tile = Level.getTile((byte)2, oldX, oldY);
        Level.setTile((byte)2, oldX, oldY, (byte)0);
        this.stepTile(direction);
        // do not overshoot the target
        switch(direction) {
            case 0:
                if (this.nextY > this.targetY) {
                    this.nextY = this.targetY;
                }
                break;
            case 2:
                if (this.nextX > this.targetX) {
                    this.nextX = this.targetX;
                }
                break;
            case 4:
                if (this.nextY < this.targetY) {
                    this.nextY = this.targetY;
                }
                break;
            case 6:
                if (this.nextX < this.targetX) {
                    this.nextX = this.targetX;
                }
        }

        if (Level.isBlocked(this.nextX, this.nextY)) {
            ++this.stuckCount;
        } else {
            this.offsetBounds(this.nextX - oldX, this.nextY - oldY);
            this.setPosition(this.nextX, this.nextY);
        }

        Level.setTile((byte)2, oldX, oldY, tile);
    }

    /**
     * Stores the effect in the first free slot and returns its index, or -1 when all ten slots are
     * taken.
     */
    public final int addEffect(short type, short sequence, int x, int y, int offsetX, int offsetY, boolean mirror, byte loops, int delay) {
        for (int index = 0; index < this.effects.length; index++) {
            if (this.effects[index] == null) {
                this.effects[index] = new Effect(type, sequence, x, y, offsetX, offsetY, mirror, loops, delay);
                return index;
            }
        }

        return -1;
    }

    public final void removeEffect(int index) {
        if (this.effects[index] != null) {
            this.effects[index] = null;
        }

    }

    /**
     * `draw` returning true means the effect has finished, so its slot is freed for reuse.
     */
    public final void paintEffects(Graphics graphics, int x, int y, int delay) {
        for(int index = 0; index < this.effects.length; ++index) {
            if (this.effects[index] != null && this.effects[index].draw(graphics, x, y, delay)) {
                this.removeEffect(index);
            }
        }

    }

    /**
     * Picks the closest target by Manhattan distance; for example dx -30 and dy 20 give 50.
     * Enemies search the player array and then the ally list, allies search the enemy list, and
     * anything else gets null. Only candidates closer than 10000 qualify. Ties keep the one found
     * first, scanning from the highest index down.
     */
    public Actor findNearestTarget() {
        int bestDistance = 10000;
        Actor nearest = null;
        if (this.isEnemy()) {
            int index = GameWorld.players.length;
            while (--index >= 0) {
                Actor candidate;
                if ((candidate = GameWorld.players[index]) != null && candidate.canBeTargeted()) {
                    int dx = this.stats[8] - candidate.stats[8];
                    int dy = this.stats[9] - candidate.stats[9];
                    if (dx < 0) {
                        dx = -dx;
                    }

                    if (dy < 0) {
                        dy = -dy;
                    }

                    int distance;
                    if ((distance = dx + dy) < bestDistance) {
                        bestDistance = distance;
                        nearest = candidate;
                    }
                }
            }

            int count = GameWorld.allyCount;
            while (--count >= 0) {
                Actor candidate;
                if ((candidate = GameWorld.actors[GameWorld.allyIds[count]]) != null && candidate.canBeTargeted()) {
                    int dx = this.stats[8] - candidate.stats[8];
                    int dy = this.stats[9] - candidate.stats[9];
                    if (dx < 0) {
                        dx = -dx;
                    }

                    if (dy < 0) {
                        dy = -dy;
                    }

                    int distance;
                    if ((distance = dx + dy) < bestDistance) {
                        bestDistance = distance;
                        nearest = candidate;
                    }
                }
            }
        } else {
            if (!this.isAlly()) {
                return null;
            }

            int count = GameWorld.enemyCount;
            while (--count >= 0) {
                Actor candidate;
                if ((candidate = GameWorld.actors[GameWorld.enemyIds[count]]) != null && candidate.canBeTargeted()) {
                    int dx = this.stats[8] - candidate.stats[8];
                    int dy = this.stats[9] - candidate.stats[9];
                    if (dx < 0) {
                        dx = -dx;
                    }

                    if (dy < 0) {
                        dy = -dy;
                    }

                    int distance;
                    if ((distance = dx + dy) < bestDistance) {
                        bestDistance = distance;
                        nearest = candidate;
                    }
                }
            }
        }

        return nearest;
    }

    /**
     * Flags 128 and 256 mark one side and 32 and 64 the other; `isAlly` tests the latter pair.
     */
    public final boolean isEnemy() {
        if (!this.hasFlag(128) && !this.hasFlag(256)) {
            return false;
        } else {
            return true;
        }
    }

    public final boolean isAlly() {
        if (!this.hasFlag(32) && !this.hasFlag(64)) {
            return false;
        } else {
            return true;
        }
    }

    public final void markHidden() {
        this.setFlags(1024);
    }

    public final boolean isHidden() {
        return this.hasFlag(1024);
    }

    // Follows the scripted keyframe track; each keyframe is a 9-byte record
    // (time, frame, x, y, flags) and positions are interpolated between keys.
    public final void followKeyframes() {
        // Bytes 0 to 1 hold the time, byte 2 the frame, bytes 4 to 7 x and y, and byte 8 the
        // flags. Byte 3 is not read here.
        byte[] keys = GameWorld.keyframes[GameWorld.keyframeSet][this.trackIndex];
        int keyCount = keys.length / 9;
        int base;
        while (true) {
            base = this.keyIndex * 9;
            byte keyFlags = keys[base + 8];
            // On an exact time match the key is applied only when `keyTick` is a multiple of 3.
            // Flag 2 or 4 clears flag 16 and any other key sets it, and flag 8 ends the track
            // before the position is applied.
            if (GameWorld.keyTime == GameWorld.readShort(keys[base], keys[base + 1])) {
                if (GameWorld.keyTick % 3 == 0) {
                    if ((keyFlags & 2) != 2 && (keyFlags & 4) != 4) {
                        this.setFlags(16);
                    } else {
                        this.clearFlags(16);
                    }

                    if ((keyFlags & 8) == 8) {
                        this.trackIndex = -1;
                        return;
                    }

                    int frame = keys[base + 2] & 0xff;
                    this.stats[8] = GameWorld.readShort(keys[base + 4], keys[base + 5]);
                    this.stats[9] = GameWorld.readShort(keys[base + 6], keys[base + 7]);
                    this.setFrame((short)frame);
                }
                break;
            }

            // The search stops once the time is past the last key or lies strictly between this
            // key and the next. Otherwise the index walks backward or forward one key per pass.
            if (GameWorld.keyTime > GameWorld.readShort(keys[keys.length - 9], keys[keys.length - 8])
                    || GameWorld.keyTime > GameWorld.readShort(keys[base], keys[base + 1]) && GameWorld.keyTime < GameWorld.readShort(keys[base + 9], keys[base + 10])) {
                break;
            }

            if (GameWorld.keyTime < GameWorld.readShort(keys[base], keys[base + 1])) {
                this.keyIndex--;
                // A time before the first key leaves the actor with flag 16 cleared and the index
                // reset to 0.
                if (this.keyIndex < 0) {
                    this.clearFlags(16);
                    this.keyIndex = 0;
                    return;
                }
                continue;
            }

            if (GameWorld.keyTime >= GameWorld.readShort(keys[base + 9], keys[base + 10])) {
                this.keyIndex++;
            }
        }

        if (this.keyIndex < keyCount - 1) {
            short fromX = GameWorld.readShort(keys[base + 4], keys[base + 5]);
            short fromY = GameWorld.readShort(keys[base + 6], keys[base + 7]);
            short toX = GameWorld.readShort(keys[base + 13], keys[base + 14]);
            short toY = GameWorld.readShort(keys[base + 15], keys[base + 16]);
            // `keyTick` runs three per key-time unit, so both span and elapsed are in ticks. For
            // example, keys at times 10 and 14 from x 100 to 160 with `keyTick` 36 give span 12
            // and elapsed 6, so x = 100 + 60 * 6 / 12 = 130.
            int span = (GameWorld.readShort(keys[base + 9], keys[base + 10]) - GameWorld.readShort(keys[base], keys[base + 1])) * 3;
            int elapsed = GameWorld.keyTick - GameWorld.readShort(keys[base], keys[base + 1]) * 3;
            this.stats[8] = (short)(fromX + (toX - fromX) * elapsed / span);
            this.stats[9] = (short)(fromY + (toY - fromY) * elapsed / span);
        }
    }

    public final void updateAttachments() {
        int emptyCount = 0;
        if (this.attachments != null) {
            for(int index = 0; index < this.attachData.length; ++index) {
                if (this.attachments[index] != null) {
                    // A negative column 2 lowers the speed while it is positive, and a positive
                    // one raises it while it is below 20.
                    if (this.attachData[index][1] > 0 && this.attachData[index][2] < 0) {
                        this.attachData[index][1] += this.attachData[index][2];
                    }

                    if (this.attachData[index][1] < 20 && this.attachData[index][2] > 0) {
                        this.attachData[index][1] += this.attachData[index][2];
                    }

                    this.attachData[index][3] += Rand.offsetX(this.attachData[index][1], this.attachData[index][5]);
                    this.attachData[index][4] += Rand.offsetY(this.attachData[index][1], this.attachData[index][5]);
                    // Column 0 counts down on random passes of `Rand.chance(10, 100)`. After each
                    // decrement, values 0, 1 and 2 select sequences 92, 90 and 91 and any other
                    // value selects 0. The attachment is then restarted at its current position.
                    if (this.attachData[index][0] > 0 && Rand.chance(10, 100)) {
                        this.attachData[index][0]--;
                        short sequence = 0;
                        switch(this.attachData[index][0]) {
                            case 0:
                                sequence = 92;
                                break;
                            case 1:
                                sequence = 90;
                                break;
                            case 2:
                                sequence = 91;
                        }

                        this.attachments[index].setup(GameWorld.animIds[71], sequence, this.attachData[index][3], this.attachData[index][4], false, this.attachments[index].loopCount);
                    }

                    // Removed once its speed has run down to zero or below.
                    if (this.attachData[index][1] <= 0) {
                        this.attachments[index] = null;
                    }
                } else {
                    ++emptyCount;
                }
            }

            if (emptyCount == this.attachments.length) {
                this.attachments = null;
            }

        }
    }

    /**
     * Updates the attachments before drawing them, and converts world positions to screen
     * positions by subtracting the camera. An attachment whose `draw` reports it finished is
     * freed.
     */
    public final void paintAttachments(Graphics graphics) {
        this.updateAttachments();
        if (this.attachments != null) {
            for(int index = 0; index < this.attachments.length; ++index) {
                if (this.attachments[index] != null && this.attachments[index].draw(graphics, this.attachData[index][3] - GameWorld.cameraX, this.attachData[index][4] - GameWorld.cameraY, 100)) {
                    this.attachments[index] = null;
                }
            }

        }
    }
}
