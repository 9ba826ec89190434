/*
 * Drives a turret-carrying actor through a per-tick state machine. bindData must run first: it
 * splits the data array into stats and values, copies stats into the turret array and creates the
 * body sprite. Each dispatchState call scans for opposing actors and the player, derives a chase
 * point and an aim point, and then runs the handler chosen by stats[3]. The body heading
 * (stats[15] turning toward stats[16], eight steps) and the turret heading (turret[15] turning
 * toward turret[16]) each rotate one step at a time. fireShot and updateRangedAttack launch
 * projectiles through Projectile.fireAt, and paint picks animation pieces from values[19], the
 * state and the attack flags.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Fields used here but not declared here, such as stats, values, offset, bounds, counter,
 * stepCount, startX and startY, come from Actor, as do setState, addEffect, moveDirection and the
 * flag helpers.
 */
public final class Monster extends Actor {
    /**
     * data must hold at least 45 entries: entries 0..16 go to stats and entries 17..44 go to
     * values. stats is sized to data.length, so any stats slot from 17 up stays zero; with a
     * 45-entry array, stats has 45 slots and slots 17..44 are zero.
     */
    public final void bindData(short[] data) {
        stats = new short[data.length];
        for (int i = 0; i < 17; i++) {
            stats[i] = data[i];
        }
        // Every monster starts in state 9, whatever the data says, so its first ticks run
        // updateGuard. registerActor is called after this assignment.
        stats[3] = 9;
        GameWorld.registerActor(this);

        // The spawn point is taken from the loaded position. onDead respawns here, updateApproach
        // measures its 400-unit leash from it, and updateReturn walks back to it.
        startX = stats[8];
        startY = stats[9];

        values = new short[28];
        for (int i = 0; i < 28; i++) {
            values[i] = data[i + 17];
        }

        // values[6] of 1 or 2 sets stats[4] to 50; any other value sets it to 0.
        if (values[6] != 1 && values[6] != 2) {
            stats[4] = 0;
        } else {
            stats[4] = 50;
        }

        // stats[0] of 17 or 18 forces values[19] to 1. That selects the second frameTable block,
        // makes rotateTurret lock the turret to the body, gives getAimAngle eight steps and
        // switches paint to its single-piece branch.
        if (stats[0] == 17 || stats[0] == 18) {
            values[19] = 1;
        }

        updateSavedBounds(1);

        // Runs after the edits above, so the turret copy already holds state 9 and the loaded
        // heading in slots 15 and 16.
        initTurret();

        attackPending = false;
        attacking = false;

        // update only calls createSprite, so the sprite exists before the first tick.
        update();
    }

    /**
     * Each call adds a new effect through createSprite and overwrites spriteIndex with its index.
     */
    public final void update() {
        createSprite();
    }

    public final void createSprite() {
        // Keeps the effect index so that setAction and removeSprite can reach this effect later;
        // -3 and -40 are the draw offsets passed to addEffect.
        spriteIndex = addEffect(GameWorld.animIds[71], (short) 110, stats[8], stats[9], -3, -40, false, (byte) -1, 100);
        // Records action 110 so that a later setAction(110) skips the redundant setup.
        animation = 110;
    }

    /**
     * Re-initialises the stored sprite effect only when the action differs from the last one, so
     * calling this every tick with the same action costs nothing.
     */
    public final void setAction(short action) {
        if (animation != action) {
            effects[spriteIndex].setup(GameWorld.animIds[71], action, stats[8], stats[9], false, -1);
            animation = action;
        }
    }

    public final void removeSprite() {
        removeEffect(spriteIndex);
    }

    /**
     * turret is a full copy of stats, but only slot 15 (current turret heading) and slot 16
     * (wanted turret heading) are read or written afterwards.
     */
    public final void initTurret() {
        turret = new short[stats.length];
        for (int i = 0; i < turret.length; i++) {
            turret[i] = stats[i];
        }
    }

    /**
     * Looks up the frame as frameTable[values[19]][stats[3]][stats[15]]. The rows for states 2 and
     * 8 are empty, so this must only run in a state whose row has eight entries.
     */
    public final void onStateChanged() {
        super.setFrame(frameTable[values[19]][stats[3]][stats[15]]);
    }

    /**
     * The order matters: scanNearby fills targetIndex, which computeChasePoint reads; scanHitRange
     * fills targetUnit, which computeAimPoint reads; scanAttackTargets fills hitUnit for
     * updateRangedAttack. Returns false only when tryStart takes over the tick.
     */
    public final boolean dispatchState() {
        // counter counts down to zero; takeHit sets it to 30 when flag 64 or flag 256 is set.
        if (counter > 0) {
            counter--;
        }
        stepCount++;
        // States 4, 5 and 6 skip every scan, so their targets, chase point and aim point keep the
        // values from the last scanned tick.
        if (stats[3] != 4 && stats[3] != 5 && stats[3] != 6) {
            scanNearby();
            computeChasePoint();
            scanHitRange();
            computeAimPoint();
            scanAttackTargets();
        }
        // When tryStart returns true, the attack flags are not cleared and no state handler runs
        // this tick.
        if (tryStart()) {
            return false;
        }
        // The flags are cleared before the handlers run. A shot started by startFire or
        // startRanged is therefore fired later in the same tick, and paint sees the flag only
        // until the next tick clears it.
        resetAttackFlags();

        // The decision helpers (updateIdleAim, updateApproach, updateReturn) write aiState first,
        // and the movement handler after them acts on it. States 2 and 8 have no case and do
        // nothing here.
        switch (stats[3]) {
            case 0:
                updateIdleAim();
                onIdle();
                fireShot();
                updateRangedAttack();
                pushNeighbors();
                break;
            case 1:
                updateApproach();
                onMove();
                fireShot();
                updateRangedAttack();
                pushNeighbors();
                break;
            case 6:
                onReturn();
                pushNeighbors();
                break;
            case 4:
                onDying();
                break;
            case 5:
                onDead();
                break;
            case 3:
                onHit();
                break;
            case 7:
                accelerate();
                fireShot();
                updateRangedAttack();
                pushNeighbors();
                break;
            case 9:
                updateGuard();
                break;
            case 10:
                updateAlert();
                break;
            case 11:
                updateReturn();
                updateSearch();
                break;
        }
        return true;
    }

    /**
     * Acts on aiState for state 0. With 9 it fires when canFire allows and keeps turning. With 8
     * it holds and turns the body and the turret. With 0..7 it takes that value as the wanted body
     * direction and switches to state 1 once the body faces it.
     */
    public final void onIdle() {
        switch (aiState) {
            case 9:
                if (canFire()) {
                    startFire();
                }
                rotateTowardTarget();
                break;
            case 8:
                rotateTowardTarget();
                rotateTurret();
                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // In state 0, rotateTowardTarget replaces this value with half the wanted turret
                // heading before it compares, so the body actually follows the turret.
                stats[16] = aiState;
                if (rotateTowardTarget()) {
                    setState((short) 1);
                }
                rotateTurret();
                break;
        }
    }

    /**
     * Runs in state 11 after updateReturn has set aiState to the direction home. Values 8 and 9
     * fall through without effect.
     */
    public final void updateSearch() {
        switch (aiState) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                stats[16] = aiState;
                // The sweep only advances on ticks that follow a moveDirection call that returned
                // false, so an unobstructed return is not disturbed.
                if (!turnPending) {
                    // sweep the heading back and forth, flipping direction every 40 ticks
                    sweepTimer++;
                    if (sweepTimer > 40) {
                        sweepDirection = !sweepDirection;
                        sweepCount++;
                        sweepTimer = 0;
                    }
                    if (sweepDirection) {
                        // Shifts the heading two of eight steps and wraps it: 6 + 2 = 8 becomes 0,
                        // and in the other branch 1 - 2 = -1 becomes 7.
                        aiState += 2;
                        aiState = (short) (aiState < 8 ? aiState : aiState - 8);
                        stats[16] = aiState;
                    } else {
                        aiState -= 2;
                        aiState = (short) (aiState >= 0 ? aiState : aiState + 8);
                        stats[16] = aiState;
                    }
                    turnPending = moveDirection(aiState);
                }
                // Faced: move at the configured speed values[21]. Still turning: refresh the frame
                // and crawl at speed 4. In both cases turnPending records whether this move
                // succeeded.
                if (rotateTowardTarget()) {
                    setMoveSpeed(values[21]);
                    turnPending = moveDirection(aiState);
                } else {
                    onStateChanged();
                    setMoveSpeed((short) 4);
                    turnPending = moveDirection(aiState);
                }
                rotateTurret();
                break;
        }
    }

    /**
     * State 1 handler. With aiState 9 it may fire; with 8 it lets values[2] run down as a
     * countdown back to state 0 while it keeps moving along the body heading; with 0..7 it moves
     * in that direction. A move that returns false nudges the direction by one step, and every 41
     * such ticks the nudge reverses.
     */
    public final void onMove() {
        switch (aiState) {
            case 9:
                if (canFire()) startFire();
                rotateTowardTarget();
                break;
            case 8:
                rotateTowardTarget();
                rotateTurret();
                // values[2] is the speed that setMoveSpeed sets, so while holding, the monster
                // slows by one per tick and drops to idle once it reaches zero.
                if (values[2] <= 0) {
                    setState((short) 0);
                } else {
                    values[2]--;
                }
                turnDone = moveDirection(stats[15]);
                if (!turnDone) {
                    sweepTimer++;
                    if (sweepTimer > 40) {
                        sweepDirection = !sweepDirection;
                        sweepTimer = 0;
                    }
                    if (sweepDirection) {
                        aiState++;
                        // Only the copy stored in stats[16] is wrapped into 0..7; aiState itself
                        // is left as incremented or decremented.
                        stats[16] = (short) (aiState < 8 ? aiState : aiState - 8);
                    } else {
                        aiState--;
                        stats[16] = (short) (aiState >= 0 ? aiState : aiState + 8);
                    }
                    moveDirection(aiState);
                    return;
                }
                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                stats[16] = aiState;
                // Faced: full speed values[21]. Not yet faced: refresh the frame and move at speed
                // 2 while the body turns.
                if (rotateTowardTarget()) {
                    setMoveSpeed(values[21]);
                    turnDone = moveDirection(aiState);
                    if (!turnDone) {
                        sweepTimer++;
                        if (sweepTimer > 40) {
                            sweepDirection = !sweepDirection;
                            sweepTimer = 0;
                        }
                        if (sweepDirection) {
                            aiState++;
                            stats[16] = (short) (aiState < 8 ? aiState : aiState - 8);
                        } else {
                            aiState--;
                            stats[16] = (short) (aiState >= 0 ? aiState : aiState + 8);
                        }
                        moveDirection(aiState);
                    }
                } else {
                    onStateChanged();
                    setMoveSpeed((short) 2);
                    turnDone = moveDirection(aiState);
                    if (!turnDone) {
                        sweepTimer++;
                        if (sweepTimer > 40) {
                            sweepDirection = !sweepDirection;
                            sweepTimer = 0;
                        }
                        if (sweepDirection) {
                            aiState++;
                            stats[16] = (short) (aiState < 8 ? aiState : aiState - 8);
                        } else {
                            aiState--;
                            stats[16] = (short) (aiState >= 0 ? aiState : aiState + 8);
                        }
                        moveDirection(aiState);
                    }
                }
                rotateTurret();
                break;
        }
    }

    /**
     * After the inherited return step, the body and the turret keep turning toward their wanted
     * headings.
     */
    public final void onReturn() {
        super.onReturn();
        rotateTowardTarget();
        rotateTurret();
    }

    /**
     * The hit state lasts two ticks: the first call leaves idleTicks at 1, and the second reaches
     * 2, resets it to 0 and returns to idle.
     */
    public final void onHit() {
        if (++idleTicks > 1) {
            idleTicks = 0;
            setState((short) 0);
        }
    }

    /**
     * values[0] works as health. Flag 64 or flag 256 first restarts counter at 30. At zero or
     * below, the death effect (57, or 58 when values[26] is non-zero) is spawned, GameWorld is
     * notified and the state becomes 4; otherwise the state becomes 3. For example, 30 health and
     * 1000 damage from pushNeighbors leave -970 and the monster dies. Always returns true.
     */
    public final boolean takeHit(int x, int y, int kind, int damage) {
        if (hasFlag(64) || hasFlag(256)) counter = 30;

        values[0] -= damage;
        if (values[0] <= 0) {
            addEffect(GameWorld.animIds[71], values[26] == 0 ? (short) 57 : (short) 58, stats[8], stats[9], 0, 0, false, (byte) 5, 100);
            GameWorld.triggerFeedback(2, 200);
            GameWorld.onActorDeath(this);
            setState((short) 4);
        } else {
            setState((short) 3);
        }
        return true;
    }

    /**
     * State 5 handler. Without flag 16 it either clears flag 8 when values[27] is used up, or
     * restores health from values[1] and moves back to the spawn point. When the spawn spot is
     * clear, it returns to state 0 there, sets flag 16 and clears flag 1024. With flag 16 it
     * clears the flag once values[4] is zero and the offset is zero.
     */
    public final void onDead() {
        if (!hasFlag(16)) {
            if (values[27] <= 0) {
                clearFlags(8);
            } else {
                values[0] = values[1];
                setPosition(startX, startY);
                updateSavedBounds(1);
                // While an overlapping actor holds flag 16 and type flag 32, the monster stays in
                // state 5 and retries on every tick.
                if (!allyNearby()) {
                    // Writes the state directly, without setState.
                    stats[3] = 0;
                    setFlags(16);
                    clearFlags(1024);
                }
            }
            return;
        }
        if (values[4] == 0 && isOffsetZero()) {
            clearFlags(16);
        }
    }

    public final void onDying() {
        // The remaining speed keeps carrying the body along facingDir and drains by one per tick.
        if (values[2] > 0) {
            values[2]--;
            moveDirection(facingDir);
        }
        // values[27] is decremented once per death here, and onDead respawns only while it is
        // above zero, so it counts the remaining respawns.
        if (isOffsetZero()) {
            values[27]--;
            setFlags(1024);
            setState((short) 5);
        }
    }

    /**
     * State 7 handler. With aiState 0..7 the monster moves while it faces the wanted direction and
     * adds one to values[2] on every even stepCount until it reaches values[21], then switches to
     * state 1. Starting from 0 with values[21] of 4, that takes about eight ticks. Losing the
     * facing drops it back to state 0.
     */
    public final void accelerate() {
        switch (aiState) {
            case 9:
                if (canFire()) {
                    startFire();
                }
                rotateTowardTarget();
                break;
            case 8:
                rotateTowardTarget();
                rotateTurret();
                if (values[2] <= 0) {
                    setState((short) 0);
                } else {
                    values[2]--;
                }
                moveDirection(stats[15]);
                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                stats[16] = aiState;
                if (rotateTowardTarget()) {
                    moveDirection(aiState);
                    if (values[2] < values[21]) {
                        if (stepCount % 2 == 0) {
                            values[2]++;
                        }
                    } else {
                        setState((short) 1);
                    }
                } else {
                    setState((short) 0);
                }
                rotateTurret();
                break;
        }
    }

    /**
     * When disabled, only the inherited drawing runs. Otherwise values[19] of 0 draws a body piece
     * and then a turret piece aimed by turret[15], while values[19] of 1 draws the body alone,
     * using piece 1 while attacking and piece 3 while attackPending. The mark, effects, health bar
     * and attachments are drawn last, on top of either form.
     */
    public final void paint(Graphics g, int screenX, int screenY) {
        if (disabled) {
            super.paint(g, screenX, screenY);
            return;
        }

        Animation anim;
        short animId;

        if (values[19] == 0) {
            switch (stats[3]) {
                case 0:
                case 9:
                case 10:
                    animId = stats[6];
                    anim = GameWorld.animations[animId];

                    // A pending ranged attack shows body piece 4; otherwise body piece 1 is shown.
                    // The turret shows piece 2 on a tick when a shot is being fired and piece 0
                    // otherwise.
                    if (this.attackPending) {
                        anim.drawPieces(g, 4, this.stats[15], screenX, screenY, false);
                        GameWorld.animations[animId].drawPieces(g, this.attacking ? 2 : 0, this.turret[15], screenX, screenY, false);
                    } else {
                        anim.drawPieces(g, 1, this.stats[15], screenX, screenY, false);
                        GameWorld.animations[animId].drawPieces(g, this.attacking ? 2 : 0, this.turret[15], screenX, screenY, false);
                    }
                    break;
                case 1:
                case 6:
                case 11:
                    animId = stats[6];
                    anim = GameWorld.animations[animId];

                    if (this.attackPending) {
                        anim.drawPieces(g, 4, this.stats[15], screenX, screenY, false);
                    } else {
                        // While moving without a ranged attack, the body draws animation stats[7]
                        // at frame offset[0] instead of a fixed facing piece.
                        anim.drawPieces(g, stats[7], offset[0], screenX, screenY, false);
                    }
                    GameWorld.animations[animId].drawPieces(g, this.attacking ? 2 : 0, this.turret[15], screenX, screenY, false);
                    break;
                case 3:
                    animId = stats[6];
                    anim = GameWorld.animations[animId];
                    anim.drawPieces(g, 1, this.stats[15], screenX, screenY, false);
                    // In the hit state the turret uses piece 25 whatever the attack flags are.
                    GameWorld.animations[animId].drawPieces(g, 25, this.turret[15], screenX, screenY, false);
                    break;
                case 4:
                    animId = stats[6];
                    GameWorld.animations[animId].drawPieces(g, stats[7], offset[0], screenX, screenY, false);
                    break;
                case 5:
                    animId = stats[6];
                    GameWorld.animations[animId].drawPieces(g, stats[7], offset[0], screenX, screenY, false);
                    break;
                case 7:
                    animId = stats[6];
                    anim = GameWorld.animations[animId];

                    anim.drawPieces(g, stats[7], offset[0], screenX, screenY, false);
                    GameWorld.animations[animId].drawPieces(g, this.attacking ? 2 : 0, this.turret[15], screenX, screenY, false);
                    break;
            }
        } else {
            switch (stats[3]) {
                case 0:
                case 9:
                case 10:
                    animId = stats[6];
                    anim = GameWorld.animations[animId];

                    if (this.attacking) {
                        anim.drawPieces(g, 1, this.stats[15], screenX, screenY, false);
                    } else if (this.attackPending) {
                        anim.drawPieces(g, 3, this.stats[15], screenX, screenY, false);
                    } else {
                        anim.drawPieces(g, 0, this.stats[15], screenX, screenY, false);
                    }
                    break;
                case 1:
                case 6:
                case 11:
                    animId = stats[6];
                    anim = GameWorld.animations[animId];

                    if (this.attacking) {
                        anim.drawPieces(g, 1, this.stats[15], screenX, screenY, false);
                    } else if (this.attackPending) {
                        anim.drawPieces(g, 3, this.stats[15], screenX, screenY, false);
                    } else {
                        anim.drawPieces(g, stats[7], offset[0], screenX, screenY, false);
                    }
                    break;
                case 3:
                    animId = stats[6];
                    anim = GameWorld.animations[animId];
                    anim.drawPieces(g, 0, this.stats[15], screenX, screenY, false);
                    break;
                case 4:
                    animId = stats[6];
                    GameWorld.animations[animId].drawPieces(g, stats[7], offset[0], screenX, screenY, false);
                    break;
                case 5:
                    animId = stats[6];
                    GameWorld.animations[animId].drawPieces(g, stats[7], offset[0], screenX, screenY, false);
                    break;
                case 7:
                    animId = stats[6];
                    anim = GameWorld.animations[animId];
                    // The moving frame is drawn first, and the attack or idle piece is then drawn
                    // over it.
                    anim.drawPieces(g, stats[7], offset[0], screenX, screenY, false);

                    if (this.attacking) {
                        anim.drawPieces(g, 1, this.stats[15], screenX, screenY, false);
                    } else if (this.attackPending) {
                        anim.drawPieces(g, 3, this.stats[15], screenX, screenY, false);
                    } else {
                        anim.drawPieces(g, stats[7], offset[0], screenX, screenY, false);
                    }
                    break;
            }
        }

        // The mark is drawn only for targetable actors; effects are drawn after it, then the
        // health bar and the attachments.
        if (canBeTargeted()) {
            paintMark(g, screenX, screenY);
        }
        paintEffects(g, screenX, screenY, 100);
        paintHealthBar(g, screenX, screenY);
        paintAttachments(g);
    }

    /**
     * values[2] doubles as a countdown: onMove, accelerate and onDying decrement it directly.
     */
    public final void setMoveSpeed(short speed) {
        values[2] = speed;
    }

    /**
     * All of these must hold: a primary weapon (values[7] not negative), something in hit range
     * (pursuitIndex not -1, which includes the player at -2), the body facing its wanted
     * direction, a Rand.chance roll on values[24] against 1000, and reloadTicks reaching
     * values[8]. Because of && ordering, the roll is only made when the earlier conditions hold.
     */
    public final boolean canFire() {
        if (values[7] >= 0 && pursuitIndex != -1 && stats[16] == stats[15] && Rand.chance(values[24], 1000)) {
            if (reloadTicks >= values[8]) {
                return true;
            }
        }
        return false;
    }

    /**
     * fireShot runs later in the same dispatchState tick, so the shot leaves on the tick it is
     * started.
     */
    public final void startFire() {
        attacking = true;
        reloadTicks = 0;
    }

    /**
     * With a primary weapon, an attacking tick takes the muzzle point from frame piece 2 (or piece
     * 1 when values[19] is 1) at the turret heading, spawns a muzzle effect there and fires.
     * Projectile type 25 is used for allies and 21 otherwise. On non-attacking ticks reloadTicks
     * climbs, stopping at values[8].
     */
    public final void fireShot() {
        if (values[7] >= 0) {
            if (attacking) {
                // resetAttackFlags clears attacking at the start of the next tick, so one
                // startFire produces exactly one projectile.
                reloadTicks = 0;
                if (values[19] == 0) {
                    frameBounds = Actor.frameRectAt(stats[6], (short) 2, turret[15], stats[8], stats[9]);
                    addEffect(stats[6], (short) 3, frameBounds[0], frameBounds[1], 0, 0, true, (byte) 5, 100);
                } else if (values[19] == 1) {
                    frameBounds = Actor.frameRectAt(stats[6], (short) 1, turret[15], stats[8], stats[9]);
                    addEffect(stats[6], (short) 2, frameBounds[0], frameBounds[1], 0, 0, true, (byte) 5, 100);
                }

                // With no target in range the projectile goes to the aim point, which
                // computeAimPoint set values[14] ahead along the turret heading.
                if (pursuitIndex == -1) {
                    Projectile.fireAt(frameBounds[0], frameBounds[1], values[7],
                            attackX, attackY, isAlly() ? 25 : 21, values[9]);
                } else {
                    // When the turret is aligned with its wanted heading, the projectile goes
                    // straight at the target's aim point.
                    if (turret[15] == turret[16]) {
                        Projectile.fireAt(frameBounds[0], frameBounds[1], values[7],
                                attackX, attackY, isAlly() ? 25 : 21, values[9]);
                    } else {
                        // turret not yet aligned: fire straight along its current facing
                        short angle = getAimAngle();
                        int targetX = stats[8] + Rand.offsetX(values[14], angle);
                        int targetY = stats[9] + Rand.offsetY(values[14], angle);
                        Projectile.fireAt(frameBounds[0], frameBounds[1], values[7],
                                targetX, targetY, isAlly() ? 25 : 21, values[9]);
                    }
                }

            } else if (reloadTicks < values[8]) {
                reloadTicks++;
            }
        }
    }

    /**
     * Unlike canFire, this needs no facing and no random roll: a secondary weapon (values[10] not
     * negative), a hitUnit and the cooldown reaching values[11] are enough.
     */
    public final boolean isRangedReady() {
        if (values[10] >= 0) {
            if (hitUnit != -1) {
                if (cooldownTicks >= values[11]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * attackPending is cleared on the next tick by resetAttackFlags, so each start yields one
     * projectile and one tick of the pending-attack piece in paint.
     */
    public final void startRanged() {
        attackPending = true;
        cooldownTicks = 0;
    }

    /**
     * Starts and fires in the same call. The projectile comes from frame piece 4 (piece 3 when
     * values[19] is 1) at the body heading, not the turret heading, and goes to hitUnit's current
     * position. While idle, cooldownTicks climbs, stopping at values[11].
     */
    public final void updateRangedAttack() {
        if (values[10] >= 0) {
            if (isRangedReady()) {
                startRanged();
            }
            if (attackPending) {
                cooldownTicks = 0;
                if (values[19] == 0) {
                    frameBounds = Actor.frameRectAt(stats[6], (short) 4, stats[15], stats[8], stats[9]);
                } else if (values[19] == 1) {
                    frameBounds = Actor.frameRectAt(stats[6], (short) 3, stats[15], stats[8], stats[9]);
                }

                Projectile.fireAt(frameBounds[0], frameBounds[1], values[10],
                        GameWorld.actors[hitUnit].stats[8], GameWorld.actors[hitUnit].stats[9], isAlly() ? 25 : 21, values[12]);
            } else if (cooldownTicks < values[11]) {
                cooldownTicks++;
            }
        }
    }

    /** Turns the body one step toward the wanted direction; true once it faces it. */
    public final boolean rotateTowardTarget() {
        // In state 0 the wanted body direction is derived from the wanted turret heading, halved
        // from sixteen steps to eight, and the turret target is snapped to the matching even step.
        // For example, turret[16] of 5 gives stats[16] = 2 and turret[16] = 4.
        if (stats[3] == 0) {
            stats[16] = (short) (turret[16] / 2);
            turret[16] = (short) (2 * stats[16]);
        }
        if (stats[15] != stats[16]) {
            // Turns the shorter way around eight directions. From 1 toward 6 the difference is 5,
            // which is more than 4, so the heading decrements 1, 0, 7, 6 (three steps instead of
            // five), wrapping below 0 to 7 and above 7 to 0.
            if (stats[16] > stats[15] && stats[16] - stats[15] <= 4
                    || stats[16] < stats[15] && stats[15] - stats[16] > 4) {
                // A step is taken only when turnDelay has reached values[18]. With values[18] of
                // 2, the first step comes on the third call and then one every second call,
                // because the counter is reset and then incremented in the same call.
                if (turnDelay >= values[18]) {
                    stats[15]++;
                    turnDelay = 0;
                }
                if (stats[15] > 7) {
                    stats[15] = 0;
                }
            } else {
                if (turnDelay >= values[18]) {
                    stats[15]--;
                    turnDelay = 0;
                }
                if (stats[15] < 0) {
                    stats[15] = 7;
                }
            }
            turnDelay++;
            return false;
        } else {
            turnDelay = 0;
            return true;
        }
    }

    /** Turns the turret one step toward its aim; true once it is aligned. */
    public final boolean rotateTurret() {
        // With values[19] of 0 the turret uses sixteen steps. With no target it points along the
        // wanted body direction doubled; with a target it points at the aim point. In state 1 it
        // always faces forward.
        if (values[19] == 0) {
            if (targetUnit == -1) {
                turret[16] = (short) (stats[16] * 2);
            } else {
                turret[16] = headingFrom(attackX, attackY, 16);
            }

            if (stats[3] == 1) {
                turret[16] = (short) (stats[16] * 2);
            }

            if (turret[15] != turret[16]) {
                // Same shortest-way rule as the body, with 8 as half of 16. For example, from 2
                // toward 13 the difference is 11, so it decrements through 1, 0, 15, 14, 13, and a
                // step comes only once aimDelay reaches values[17].
                if (turret[16] > turret[15] && turret[16] - turret[15] <= 8
                        || turret[16] < turret[15] && turret[15] - turret[16] > 8) {
                    if (aimDelay >= values[17]) {
                        turret[15]++;
                        aimDelay = 0;
                    }
                    if (turret[15] > 15) {
                        turret[15] = 0;
                    }
                } else {
                    if (aimDelay >= values[17]) {
                        turret[15]--;
                        aimDelay = 0;
                    }
                    if (turret[15] < 0) {
                        turret[15] = 15;
                    }
                }
                aimDelay++;
                return false;
            } else {
                aimDelay = 0;
                return true;
            }
        } else {
            // When values[19] is not 0 the turret is locked to the body heading and reports itself
            // aligned.
            turret[16] = stats[15];
            turret[15] = turret[16];
        }
        return true;
    }

    /**
     * targetUnit -2 aims at the player and -1 at a point values[14] ahead along the turret angle;
     * any other value is an actor index. When there is no primary weapon, scanHitRange returns
     * early, so targetUnit keeps its last value, -1 at first.
     */
    public final void computeAimPoint() {
        if (targetUnit == -2) {
            attackX = GameWorld.player.stats[8];
            attackY = GameWorld.player.stats[9];
        } else if (targetUnit == -1) {
            short angle = getAimAngle();
            attackX = stats[8] + Rand.offsetX(values[14], angle);
            attackY = stats[9] + Rand.offsetY(values[14], angle);
        } else {
            attackX = GameWorld.actors[targetUnit].stats[8];
            attackY = GameWorld.actors[targetUnit].stats[9];
        }
    }

    /**
     * With no chase target the point is (-1000, -1000); updateIdleAim then heads toward that
     * corner. targetIndex is a slot in nearbyIds, not an actor index.
     */
    public final void computeChasePoint() {
        if (targetIndex == -1) {
            chaseX = -1000;
            chaseY = -1000;
        } else if (targetIndex == -2) {
            chaseX = GameWorld.player.stats[8];
            chaseY = GameWorld.player.stats[9];
        } else {
            chaseX = GameWorld.actors[nearbyIds[targetIndex]].stats[8];
            chaseY = GameWorld.actors[nearbyIds[targetIndex]].stats[9];
        }
    }

    /**
     * Clears the list and collects every opposing, targetable actor inside the Rand.inSector area
     * given by values[22] and values[23] around a fixed heading of 0, with line of sight. Enemies
     * look through the ally list and allies through the enemy list. The player check runs for any
     * side.
     */
    public final void scanNearby() {
        for (int i = 0; i < nearbyIds.length; i++) {
            nearbyIds[i] = -1;
        }
        targetIndex = -1;

        if (isEnemy()) {
            for (int i = 0; i < GameWorld.allyCount; i++) {
                if (GameWorld.actors[GameWorld.allyIds[i]] != null && GameWorld.actors[GameWorld.allyIds[i]].isAlly() && GameWorld.actors[GameWorld.allyIds[i]].canBeTargeted()) {
                    if (Rand.inSector(0, stats[8], stats[9], values[22], values[23],
                            GameWorld.actors[GameWorld.allyIds[i]].stats[8], GameWorld.actors[GameWorld.allyIds[i]].stats[9])) {
                        if (Rand.hasLineOfSight(stats[8], stats[9], GameWorld.actors[GameWorld.allyIds[i]].stats[8], GameWorld.actors[GameWorld.allyIds[i]].stats[9])) {
                            addNearby(GameWorld.allyIds[i]);
                        }
                    }
                }
            }
        } else if (isAlly()) {
            for (int i = 0; i < GameWorld.enemyCount; i++) {
                if (GameWorld.actors[GameWorld.enemyIds[i]] != null && GameWorld.actors[GameWorld.enemyIds[i]].isEnemy() && GameWorld.actors[GameWorld.enemyIds[i]].canBeTargeted()) {
                    if (Rand.inSector(0, stats[8], stats[9], values[22], values[23],
                            GameWorld.actors[GameWorld.enemyIds[i]].stats[8], GameWorld.actors[GameWorld.enemyIds[i]].stats[9])) {
                        if (Rand.hasLineOfSight(stats[8], stats[9], GameWorld.actors[GameWorld.enemyIds[i]].stats[8], GameWorld.actors[GameWorld.enemyIds[i]].stats[9])) {
                            addNearby(GameWorld.enemyIds[i]);
                        }
                    }
                }
            }
        }

        heroNear = false;
        if (Rand.hasLineOfSight(stats[8], stats[9], GameWorld.player.stats[8], GameWorld.player.stats[9])) {
            heroNear = Rand.inSector(0, stats[8], stats[9], values[22], values[23],
                    GameWorld.player.stats[8], GameWorld.player.stats[9]);
        }

        pickChaseTarget(false);
    }

    /**
     * Fills the first free slot; once all 30 slots are used, further units are dropped without
     * notice.
     */
    public final void addNearby(int unit) {
        for (int i = 0; i < nearbyIds.length; i++) {
            if (nearbyIds[i] == -1) {
                nearbyIds[i] = unit;
                break;
            }
        }
    }

    /**
     * With reset true nothing changes. Otherwise the nearest listed actor wins, using the square
     * root of the squared distance; with the strict comparison, the earlier slot wins a tie. An
     * enemy switches to the player only when the player is strictly closer, for example 40 against
     * a best of 50. An ally switches to the player only when it has neither weapon (values[7] and
     * values[10] both -1).
     */
    public final void pickChaseTarget(boolean reset) {
        if (!reset) {
            if (nearbyIds[0] == -1) {
                targetIndex = -1;
                if (heroNear) {
                    targetIndex = -2;
                }
            } else {
                int bestDist = 100000;
                int heroDist = 0;
                targetIndex = -1;

                for (int i = 0; i < nearbyIds.length && nearbyIds[i] != -1; i++) {
                    int dist = Rand.sqrt(Math.abs(
                            (stats[8] - GameWorld.actors[nearbyIds[i]].stats[8]) * (stats[8] - GameWorld.actors[nearbyIds[i]].stats[8]) +
                                    (stats[9] - GameWorld.actors[nearbyIds[i]].stats[9]) * (stats[9] - GameWorld.actors[nearbyIds[i]].stats[9])));
                    if (dist < bestDist) {
                        bestDist = dist;
                        targetIndex = i;
                    }
                }
                if (heroNear) {
                    heroDist = Rand.sqrt(Math.abs(
                            (stats[8] - GameWorld.player.stats[8]) * (stats[8] - GameWorld.player.stats[8]) +
                                    (stats[9] - GameWorld.player.stats[9]) * (stats[9] - GameWorld.player.stats[9])));

                    if (isEnemy()) {
                        if (heroDist < bestDist) {
                            targetIndex = -2;
                        }
                    } else if (isAlly() && values[7] == -1 && values[10] == -1) {
                        targetIndex = -2;
                    }
                }
            }
        }
    }

    /**
     * Skipped when there is no primary weapon. The sector now follows the body heading and uses
     * values[13] and values[14]. rangeIds has one slot, so only the first qualifying actor is
     * kept. heroClose can be true only for enemies.
     */
    public final void scanHitRange() {
        if (values[7] == -1) {
            return;
        }

        for (int i = 0; i < rangeIds.length; i++) {
            rangeIds[i] = -1;
        }

        pursuitIndex = -1;
        short heading = this.getHeading();

        if (isAlly()) {
            for (int i = 0; i < GameWorld.enemyCount; i++) {
                if (GameWorld.actors[GameWorld.enemyIds[i]] != null && GameWorld.actors[GameWorld.enemyIds[i]].isEnemy() && GameWorld.actors[GameWorld.enemyIds[i]].canBeTargeted()) {
                    if (Rand.inSector(heading, stats[8], stats[9], values[13], values[14],
                            GameWorld.actors[GameWorld.enemyIds[i]].stats[8], GameWorld.actors[GameWorld.enemyIds[i]].stats[9])) {
                        if (Rand.hasLineOfSight(stats[8], stats[9], GameWorld.actors[GameWorld.enemyIds[i]].stats[8], GameWorld.actors[GameWorld.enemyIds[i]].stats[9])) {
                            this.addHitRange(GameWorld.enemyIds[i]);
                        }
                    }
                }
            }
        } else if (isEnemy()) {
            for (int i = 0; i < GameWorld.allyCount; i++) {
                if (GameWorld.actors[GameWorld.allyIds[i]] != null && GameWorld.actors[GameWorld.allyIds[i]].isAlly() && GameWorld.actors[GameWorld.allyIds[i]].canBeTargeted()) {
                    if (Rand.inSector(heading, stats[8], stats[9], values[13], values[14],
                            GameWorld.actors[GameWorld.allyIds[i]].stats[8], GameWorld.actors[GameWorld.allyIds[i]].stats[9])) {
                        if (Rand.hasLineOfSight(stats[8], stats[9], GameWorld.actors[GameWorld.allyIds[i]].stats[8], GameWorld.actors[GameWorld.allyIds[i]].stats[9])) {
                            this.addHitRange(GameWorld.allyIds[i]);
                        }
                    }
                }
            }
        }

        if (isEnemy()) {
            if (Rand.hasLineOfSight(stats[8], stats[9], GameWorld.player.stats[8], GameWorld.player.stats[9])) {
                heroClose = Rand.inSector(heading, stats[8], stats[9], values[13], values[14],
                        GameWorld.player.stats[8], GameWorld.player.stats[9]);
            } else {
                heroClose = false;
            }
        } else {
            heroClose = false;
        }

        chooseRangeTarget(false);
    }

    public final void addHitRange(int unit) {
        for (int i = 0; i < rangeIds.length; i++) {
            if (rangeIds[i] == -1) {
                rangeIds[i] = unit;
                break;
            }
        }
    }

    /**
     * pursuitIndex mirrors the choice: -2 for the player, -1 for nothing, otherwise the slot in
     * rangeIds. When the player is close, the player overrides any listed actor.
     */
    public final void chooseRangeTarget(boolean reset) {
        if (!reset) {
            if (rangeIds[0] == -1) {
                targetUnit = -1;
                pursuitIndex = -1;
                if (heroClose) {
                    targetUnit = -2;
                    pursuitIndex = -2;
                }
            } else {
                // keep the current target while it stays in range
                boolean found = false;
                for (int i = 0; i < rangeIds.length && rangeIds[i] != -1; i++) {
                    if (rangeIds[i] == targetUnit) {
                        found = true;
                        pursuitIndex = i;
                        break;
                    }
                }

                if (!found) {
                    targetUnit = rangeIds[0];
                    pursuitIndex = 0;
                }

                if (heroClose) {
                    targetUnit = -2;
                    pursuitIndex = -2;
                }
            }
        }
    }

    /**
     * With a locked turret (values[19] not 0), turret[15] holds a body direction, so it is
     * converted with eight steps instead of sixteen.
     */
    public final short getAimAngle() {
        short angle;
        if (values[19] == 0) {
            angle = Actor.directionAngle(this.turret[15], 16);
        } else {
            angle = Actor.directionAngle(this.turret[15], 8);
        }
        return angle;
    }

    /**
     * Skipped when there is no secondary weapon (values[10] is -1). Candidates must also carry
     * type flag 8 and lie in the sector given by values[15] and values[16]. This scan does no
     * line-of-sight check, and with one slot in hitIds only the first match is kept.
     */
    public final void scanAttackTargets() {
        if (values[10] == -1) return;

        for (int i = 0; i < hitIds.length; i++) {
            hitIds[i] = -1;
        }

        short heading = getHeading();
        if (isAlly()) {
            for (int i = 0; i < GameWorld.enemyCount; i++) {
                if (GameWorld.actors[GameWorld.enemyIds[i]] != null && GameWorld.actors[GameWorld.enemyIds[i]].isEnemy() && GameWorld.actors[GameWorld.enemyIds[i]].canBeTargeted()) {
                    if (hasTypeFlag(GameWorld.actors[GameWorld.enemyIds[i]], 8)) {
                        if (Rand.inSector(heading, stats[8], stats[9], values[15], values[16], GameWorld.actors[GameWorld.enemyIds[i]].stats[8], GameWorld.actors[GameWorld.enemyIds[i]].stats[9])) {
                            addAttackTarget(GameWorld.enemyIds[i]);
                        }
                    }
                }
            }
        } else if (isEnemy()) {
            for (int i = 0; i < GameWorld.allyCount; i++) {
                if (GameWorld.actors[GameWorld.allyIds[i]] != null && GameWorld.actors[GameWorld.allyIds[i]].isAlly() && GameWorld.actors[GameWorld.allyIds[i]].canBeTargeted()) {
                    if (hasTypeFlag(GameWorld.actors[GameWorld.allyIds[i]], 8)) {
                        if (Rand.inSector(heading, stats[8], stats[9], values[15], values[16], GameWorld.actors[GameWorld.allyIds[i]].stats[8], GameWorld.actors[GameWorld.allyIds[i]].stats[9])) {
                            addAttackTarget(GameWorld.allyIds[i]);
                        }
                    }
                }
            }
        }

        chooseAttackTarget();
    }

    public final void addAttackTarget(int unit) {
        for (int i = 0; i < hitIds.length; i++) {
            if (hitIds[i] == -1) {
                hitIds[i] = unit;
                break;
            }
        }
    }

    /**
     * hitUnit is an actor index, or -1 when nothing matched.
     */
    public final void chooseAttackTarget() {
        if (hitIds[0] == -1) {
            hitUnit = -1;
        } else {
            hitUnit = hitIds[0];
        }
    }

    public final short getHeading() {
        return Actor.directionAngle(stats[15], 8);
    }

    /**
     * Actors sharing this actor's level cell come from Level.cellOccupants; null means there are
     * none to check. An occupant that is not on this actor's side, is targetable and carries type
     * flag 2 takes 1000 damage at a point offset by this actor's bounds.
     */
    public final void pushNeighbors() {
        short[] cells = Level.cellOccupants(stats[8], stats[9]);
        if (cells != null) {
            Actor other;
            for (int i = 0; i < cells.length; i++) {
                if ((other = GameWorld.getActor(cells[i])) != this && other != null) {
                    if (isAlly()) {
                        if (!other.isAlly() && other.canBeTargeted() && hasTypeFlag(other, 2)) {
                            other.takeHit(stats[8] + bounds[0], stats[9] + bounds[1], 2, 1000);
                        } else if (!other.isAlly() && other.canBeTargeted() && hasTypeFlag(other, 2)) {
                            other.takeHit(stats[8] + bounds[2], stats[9] + bounds[3], 2, 1000);
                        } else if (!other.isAlly() && other.canBeTargeted() && hasTypeFlag(other, 2)) {
                            other.takeHit(stats[8] + bounds[0], stats[9] + bounds[3], 2, 1000);
                        } else if (!other.isAlly() && other.canBeTargeted() && hasTypeFlag(other, 2)) {
                            other.takeHit(stats[8] + bounds[2], stats[9] + bounds[1], 2, 1000);
                        } else if (!other.isAlly() && other.canBeTargeted() && hasTypeFlag(other, 2)) {
                            other.takeHit(stats[8], stats[9], 2, 1000);
                        }
                    } else if (isEnemy()) {
                        if (!other.isEnemy() && other.canBeTargeted() && hasTypeFlag(other, 2)) {
                            other.takeHit(stats[8] + bounds[0], stats[9] + bounds[1], 2, 1000);
                        } else if (!other.isEnemy() && other.canBeTargeted() && hasTypeFlag(other, 2)) {
                            other.takeHit(stats[8] + bounds[2], stats[9] + bounds[3], 2, 1000);
                        } else if (!other.isEnemy() && other.canBeTargeted() && hasTypeFlag(other, 2)) {
                            other.takeHit(stats[8] + bounds[0], stats[9] + bounds[3], 2, 1000);
                        } else if (!other.isEnemy() && other.canBeTargeted() && hasTypeFlag(other, 2)) {
                            other.takeHit(stats[8] + bounds[2], stats[9] + bounds[1], 2, 1000);
                        } else if (!other.isEnemy() && other.canBeTargeted() && hasTypeFlag(other, 2)) {
                            other.takeHit(stats[8], stats[9], 2, 1000);
                        }
                    }
                }
            }
        }
    }

    /**
     * The vector runs from this actor to the other actor, and Actor.toDirection quantises it into
     * the given number of steps.
     */
    public final short headingTo(Actor other, int directions) {
        return Actor.toDirection(other.stats[8] - stats[8], other.stats[9] - stats[9], directions);
    }

    /**
     * Despite the name, this gives the direction from this actor toward the point; updateReturn
     * uses it to head to the spawn point.
     */
    public final short headingFrom(int targetX, int targetY, int directions) {
        return Actor.toDirection(targetX - stats[8], targetY - stats[9], directions);
    }

    public final void resetAttackFlags() {
        attackPending = false;
        attacking = false;
    }

    /**
     * Reports whether the player, or any actor from the highest index down to index 1, holds flag
     * 16 and type flag 32 and overlaps this actor's bounds. onDead calls it right after moving to
     * the spawn point.
     */
    public final boolean allyNearby() {
        Actor hero;
        if ((hero = GameWorld.player) != null && hero != this && hero.hasFlag(16) && hasTypeFlag(hero, 32) && Rand.rectsOverlap(bounds, hero.bounds)) {
            return true;
        } else {
            int i = GameWorld.actors.length;
            while (--i > 0) {
                Actor other;
                if ((other = GameWorld.actors[i]) != null && other != this && other.hasFlag(16) && hasTypeFlag(other, 32) && Rand.rectsOverlap(bounds, other.bounds)) {
                    return true;
                }
            }
            return false;
        }
    }

    private int distanceTo(Actor other) {
        return Rand.distance(stats[8] - other.stats[8], stats[9] - other.stats[9]);
    }

    /**
     * State 9 handler. The monster holds position with aiState 8; an enemy switches to action 111
     * and to state 10 once the player is within 180.
     */
    public final void updateGuard() {
        aiState = 8;
        getRect();

        if (isEnemy() && this.distanceTo(GameWorld.player) <= 180) {
            setAction((short) 111);
            setState((short) 10);
        }
    }

    /**
     * State 10 handler. Within values[23] of the player, the stored sprite is replaced by a
     * one-shot effect 112 and the monster starts moving in state 1. Beyond 180 it returns to
     * action 110 and to state 9. At any distance in between it stays alert.
     */
    public final void updateAlert() {
        aiState = 8;

        if (isEnemy()) {
            if (this.distanceTo(GameWorld.player) <= values[23]) {
                removeSprite();
                addEffect(GameWorld.animIds[71], (short) 112, stats[8], stats[9], -3, -40, false, (byte) 5, 100);
                setState((short) 1);
            } else if (this.distanceTo(GameWorld.player) > 180) {
                setAction((short) 110);
                setState((short) 9);
            }
        }
    }

    /**
     * Decides aiState for state 1 from the player distance. Taking values[14] as 150: under 120, a
     * Rand.chance(60, 100) roll either makes it back away (opposite of the heading to the chase
     * point) or, when that fails, lets it fire; from 120 to 149 it fires if allowed; from 150 up
     * it heads toward the player. The leash check below overrides all of these.
     */
    public final void updateApproach() {
        aiState = 8;
        getRect();
        if (isEnemy()) {
            if (this.distanceTo(GameWorld.player) < values[14] - 30) {
                if (Rand.chance(60, 100)) {
                    setState((short) 1);
                    aiState = this.headingFrom(chaseX, chaseY, 8);
                    aiState = (short) Actor.oppositeDirection(aiState);
                } else if (canFire()) {
                    aiState = 9;
                }
            } else if (this.distanceTo(GameWorld.player) < values[14]) {
                if (canFire()) {
                    aiState = 9;
                }
            } else if (this.distanceTo(GameWorld.player) >= values[14]) {
                aiState = this.headingTo(GameWorld.player, 8);
            }

            // strayed too far from the spawn point: head back
            if (Rand.distance(stats[8] - startX, stats[9] - startY) > 400) {
                aiState = this.headingFrom(startX, startY, 8);
                setState((short) 11);
            }
        }
    }

    /**
     * Decides aiState for state 0: hold (8), fire (9) when the player is within values[14] and
     * canFire allows, or head toward the chase point when the player is farther.
     */
    public final void updateIdleAim() {
        aiState = 8;

        if (this.distanceTo(GameWorld.player) < values[14]) {
            if (canFire()) {
                aiState = 9;
            }
        } else {
            aiState = this.headingFrom(chaseX, chaseY, 8);
        }
    }

    /**
     * State 11 handler. After more than 100 ticks, or once within 20 of the spawn point (which
     * snaps it onto the spawn point), it recreates the sprite and goes back to guarding in state
     * 9. Otherwise it sets the heading home, which updateSearch then sweeps.
     */
    private void updateReturn() {
        ++wanderTicks;

        if (wanderTicks > 100) {
            wanderTicks = 0;
            createSprite();
            setState((short) 9);
            return;
        }

        if (Rand.distance(stats[8] - startX, stats[9] - startY) < 20) {
            setPosition(startX, startY);
            createSprite();
            setState((short) 9);
            return;
        }

        aiState = this.headingFrom(startX, startY, 8);
    }

    /**
     * Indexed [values[19]][state][body direction]: two blocks of twelve state rows with eight
     * directions each. The rows for states 2 and 8 are empty.
     */
    public static final short[][][] frameTable = new short[][][]{
            {
                    {0, 0, 0, 0, 0, 0, 0, 0},
                    {13, 14, 15, 16, 17, 18, 19, 20},
                    new short[0],
                    {0, 0, 0, 0, 0, 0, 0, 0},
                    {21, 22, 23, 24, 21, 22, 23, 24},
                    {21, 22, 23, 24, 21, 22, 23, 24},
                    {13, 14, 15, 16, 17, 18, 19, 20},
                    {5, 6, 7, 8, 9, 10, 11, 12},
                    new short[0],
                    {0, 0, 0, 0, 0, 0, 0, 0},
                    {0, 0, 0, 0, 0, 0, 0, 0},
                    {13, 14, 15, 16, 17, 18, 19, 20}
            },
            {
                    {0, 0, 0, 0, 0, 0, 0, 0},
                    {12, 13, 14, 15, 16, 17, 18, 19},
                    new short[0],
                    {0, 0, 0, 0, 0, 0, 0, 0},
                    {20, 21, 22, 23, 20, 21, 22, 23},
                    {20, 21, 22, 23, 20, 21, 22, 23},
                    {12, 13, 14, 15, 16, 17, 18, 19},
                    {4, 5, 6, 7, 8, 9, 10, 11},
                    new short[0],
                    {0, 0, 0, 0, 0, 0, 0, 0},
                    {0, 0, 0, 0, 0, 0, 0, 0},
                    {0, 0, 0, 0, 0, 0, 0, 0}
            }
    };

    /**
     * Result of the last moveDirection call in updateSearch; while it is true, the sweep does not
     * advance.
     */
    public boolean turnPending = false;
    public int sweepCount = 0;
    public boolean turnDone = false;
    public boolean sweepDirection = false;
    /**
     * Counts consecutive blocked ticks; above 40 it flips sweepDirection and restarts.
     */
    public int sweepTimer = 0;
    private int idleTicks = 0;
    public int wanderTicks = 0;

    /**
     * Copy of stats made by initTurret; slot 15 is the current turret heading and slot 16 the
     * wanted one.
     */
    public short[] turret;
    /**
     * One-tick flags set by startRanged and startFire and cleared by resetAttackFlags; paint reads
     * them to choose pieces.
     */
    public boolean attackPending = false;
    public boolean attacking = false;

    /**
     * heroNear marks the player inside the chase sector and heroClose marks the player inside the
     * hit sector.
     */
    public boolean heroNear = false;
    public boolean heroClose = false;

    public int chaseX = -1;
    public int chaseY = -1;
    /**
     * Slots equal to -1 are empty, and the lists are packed from the front. nearbyIds holds 0 in
     * every slot until the first scanNearby.
     */
    public int[] nearbyIds = new int[30];
    public int[] rangeIds = new int[1];
    public int[] hitIds = new int[1];
    /**
     * Aim point written by computeAimPoint and read by rotateTurret and fireShot.
     */
    public int attackX = 0;
    public int attackY = 0;
    /**
     * Tick counters that pace turret and body steps against values[17] and values[18].
     */
    public int aimDelay = 0;
    public int turnDelay = 0;
    public int facingDir = 0;
    /**
     * Count up to values[11] and values[8]; the secondary and primary weapons become ready again
     * when these counters reach those limits.
     */
    public int cooldownTicks = 0;
    public int reloadTicks = 0;

    /**
     * pursuitIndex and targetIndex are list slots, or -2 for the player and -1 for none;
     * targetUnit and hitUnit are actor indexes, with targetUnit also using -2 for the player.
     */
    public int pursuitIndex = -1;
    public int targetIndex = -1;
    public int targetUnit = -1;
    public int hitUnit = -1;
    /**
     * 0..7 is a direction to face or move in, 8 means hold, and 9 means try to fire.
     */
    private short aiState = 0;
    /**
     * Index of the body effect created by createSprite, and the last action applied to it.
     */
    public int spriteIndex = -1;
    public short animation = -1;
}
