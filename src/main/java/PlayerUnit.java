/*
 * Drives a player-controlled unit with a hull and a turret: each tick dispatchState turns held
 * keys into one action, rebuilds the lists of targets and attackers in view, clears the attack
 * flags, moves the aim point and then runs the handler for the state held in stats[3]. Hull facing
 * steps from stats[15] toward stats[16] round 8 directions, and when values[21] is 0 the turret
 * steps from turret[15] toward turret[16] round 16, each at its own delay taken from values.
 * bindData must run first, since it builds stats, the values row copied from statTable and the
 * turret copy. The static fields are shared by every instance, and paint reads the flags a tick
 * leaves set and can end ability mode.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerUnit extends Actor {

    /**
     * Copy of stats made by initTurret; only entries 15 and 16 are used here, as the current and
     * wanted turret direction.
     */
    public short[] turret;

    /**
     * Cleared at the start of every tick by resetAttackFlags; paint draws the charging sequence
     * while it is set.
     */
    public boolean charging = false;

    /**
     * Set by startFire and cleared each tick by resetAttackFlags, so a shot is emitted and drawn
     * only on the tick it was started.
     */
    public boolean firing = false;

    /**
     * Ids of up to ten enemies found by scanTargets, packed from the front; the first -1 ends the
     * list and extra finds are dropped.
     */
    public int[] targets = new int[10];

    /**
     * Filled the same way as targets by scanAttackers, with a second sector and different flag
     * tests.
     */
    public int[] attackers = new int[10];

    /**
     * Point shots are sent toward; updateAim recomputes it every tick, or nudges it by hand while
     * ability mode is on.
     */
    public int aimX = 0;

    public int aimY = 0;

    /**
     * Ticks since the turret last stepped; compared against values[19] in advanceAim.
     */
    public int turnCounter = 0;

    /**
     * Ticks since the hull last stepped; compared against values[20] in advanceFacing and zeroed
     * once the hull is aligned.
     */
    public int facingTicks = 0;

    /**
     * Counts up by fireShot until it reaches values[8]; canFire needs it there, and a shot sets it
     * back to 0, so values[8] is the reload time in ticks.
     */
    public int reloadTicks = 0;

    /**
     * Position of the current target within targets, or -1; scanTargets clears it every tick and
     * selectTarget sets it again.
     */
    public int targetIndex = -1;

    /**
     * Actor id of the locked target, or -1; unlike targetIndex it survives a rescan, so a target
     * chosen by cycling is kept while it stays in view.
     */
    public int targetId = -1;

    /**
     * Static, so one counter serves every instance; updateCooldown caps it at 300 and update
     * zeroes it.
     */
    public static int cooldown = 0;

    /**
     * While set, movement keys steer the aim point instead of the unit, and the next shot uses an
     * ability charge.
     */
    public static boolean abilityActive = false;

    /**
     * Ability shots left; each one fired in ability mode takes one, and at zero ability mode
     * cannot be switched on.
     */
    public static int abilityCharges = 10;

    /**
     * Cardinal direction picked when an edge is found while idle; states 9 and 11 read it to
     * choose where to hop.
     */
    public static short facing;

    /**
     * Rows of unit values, one per GameWorld.selectedIndex; it must be assigned before update
     * runs.
     */
    public static short[][] statTable;

    /**
     * Frame indices read as frameTable[values[21]][state][hull facing]; the rows for states 2 and
     * 8 are empty, so onStateChanged must not run while stats[3] holds either of those.
     */
    public static final short[][][] frameTable = { { { 0, 0, 0, 0, 0, 0, 0, 0 },
        { 13, 14, 15, 16, 17, 18, 19, 20 }, {}, { 0, 0, 0, 0, 0, 0, 0, 0 },
        { 21, 22, 23, 24, 21, 22, 23, 24 }, { 21, 22, 23, 24, 21, 22, 23, 24 },
        { 13, 14, 15, 16, 17, 18, 19, 20 }, { 5, 6, 7, 8, 9, 10, 11, 12 }, {},
        { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 },
        { 28, 28, 29, 29, 30, 30, 31, 31 }, { 0, 0, 0, 0, 0, 0, 0, 0 } },

          { { 0, 0, 0, 0, 0, 0, 0, 0 }, { 12, 13, 14, 15, 16, 17, 18, 19 }, {},
            { 0, 0, 0, 0, 0, 0, 0, 0 },
            { 20, 21, 22, 23, 20, 21, 22, 23 },
            { 20, 21, 22, 23, 20, 21, 22, 23 },
            { 12, 13, 14, 15, 16, 17, 18, 19 }, { 4, 5, 6, 7, 8, 9, 10, 11 }, {},
            { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 },
            { 28, 28, 29, 29, 30, 30, 31, 31 }, { 0, 0, 0, 0, 0, 0, 0, 0 } }, };

    /**
     * Action decided by readInput this tick: 0 to 7 is a direction, 8 nothing held, 9 fire, 10
     * cycle target, 11 toggle ability.
     */
    private short action;

    /**
     * Ticks in a row with no key held; onIdle waits for 5 before looking for edges.
     */
    public int idleTicks;

    /**
     * Ticks spent in the hit state; onHit ends that state after the third.
     */
    public int animTicks = 0;

    /**
     * Direction moveDirection uses when a heavy hit of kind 1 kills the unit.
     */
    public int recoilDirection = 0;

    /**
     * Static ticks left during which takeHit ignores hits; starting at 10, the first ten ticks
     * after the class loads are also ignored.
     */
    public static int hurtCooldown = 10;

    // red trail points (15 segments)
    public int[][] trailPoints = { { 0, 0, 15 }, { 0, 0, 21 }, { 0, 0, 26 }, { 0, 0, 32 }, { 0, 0, 36 }, { 0, 0, 38 }, { 0, 0, 40 }, { 0, 0, 41 },
        { 0, 0, 40 }, { 0, 0, 38 }, { 0, 0, 36 }, { 0, 0, 32 }, { 0, 0, 26 }, { 0, 0, 21 }, { 0, 0, 15 }, };

    /**
     * Static bit set from scanEdges: 1 below, 2 right, 4 above, 8 left.
     */
    public static int edgeDirs = 0;

    /**
     * Takes a fresh copy of the first 17 entries of data, so data needs at least 17 entries, then
     * resets every derived value through update.
     */
    public final void bindData(short[] data) {
        stats = new short[17];
        for (int idx = 0; idx < 17; idx++) {
            stats[idx] = data[idx];
        }
        update();
    }

    /**
     * Rebuilds per-unit values from the statTable row for GameWorld.selectedIndex and clears fire
     * and target state; it needs stats and statTable already set.
     */
    public final void update() {
        cooldown = 0;
        // A new array is built instead of keeping the row, so later edits such as health loss and
        // speed changes never touch statTable.
        values = new short[statTable[GameWorld.selectedIndex].length];
        for (int idx = 0; idx < values.length; idx++) {
            values[idx] = statTable[GameWorld.selectedIndex][idx];
        }
        // Max health drops by one fifth per difficulty step, in integer maths: max 100 at
        // difficulty 2 gives 100 - 2*20 = 60; max 12 gives 12 - 2*2 = 8.
        values[1] = (short) (values[1] - GameWorld.difficulty * (values[1] / 5));
        // Health starts full at the adjusted maximum.
        values[0] = values[1];
        updateSavedBounds(1);
        // The turret copy is taken after stats are set, so it starts with the hull's current
        // values in entries 15 and 16.
        initTurret();
        GameWorld.refreshUnits();
        charging = false;
        firing = false;
        targetIndex = -1;
        targetId = -1;
    }

    public final void initTurret() {
        turret = new short[stats.length];
        for (int idx = 0; idx < turret.length; idx++) {
            turret[idx] = stats[idx];
        }
    }

    public final void onStateChanged() {
        // Picks the frame from frameTable by variant, state and hull facing; used when the state
        // or the facing changes.
        super.setFrame(frameTable[values[21]][stats[3]][stats[15]]);
    }

    /**
     * Per-tick update; returns false when tryStart takes over the tick, otherwise true after
     * running the handler for the current state.
     */
    public final boolean dispatchState() {
        // Counts down the static hit cooldown once a tick; takeHit accepts hits again only when it
        // reaches 0 or below.
        hurtCooldown--;
        stepCount++;
        // Passing false only advances the counter, up to 300.
        updateCooldown(false);
        readInput();
        if (action == 8) {
            idleTicks++;
        }
        else {
            idleTicks = 0;
        }
        // Targets are rescanned before aiming so updateAim follows the target chosen this tick.
        scanTargets();
        scanAttackers();
        // The flags are cleared before updateAim and the handlers, which may start a shot again
        // this tick.
        resetAttackFlags();
        updateAim();
        // tryStart runs only after the scans and aiming, so its check sees this tick's values.
        applySavedBounds();
        if (tryStart()) {
            return false;
        }
        // States 2, 8 and 10 fall to default and do nothing here.
        switch (stats[3]) {
            case 0:
                onIdle();
                fireShot();
                attackNeighbors();
                break;
            default:
                break;
            case 1:
                onMove();
                fireShot();
                attackNeighbors();
                break;
            case 3:
                fireShot();
                onHit();
                break;
            case 4:
                onDying();
                break;
            case 5:
                onDead();
                break;
            case 6:
                onReturn();
                attackNeighbors();
                break;
            case 7:
                accelerate();
                fireShot();
                attackNeighbors();
                break;
            case 9:
                handleJumpReady();
                fireShot();
                break;
            case 11:
                handleJump();
                break;
        }
        return true;
    }

    /**
     * State 0: a held direction turns the hull and starts moving once aligned; with no key held
     * for 5 ticks it looks for a nearby edge to hop over.
     */
    public final void onIdle() {
        // In ability mode only the ability key does anything here, turning the mode off; aim moves
        // are handled in updateAim.
        if (abilityActive) {
            if (action == 11) {
                abilityActive = false;
            }
        }
        else {
            switch (action) {
                default:
                    break;
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // The wanted facing is set before advanceFacing, so if the hull already faces
                    // this way it returns true and the unit switches to moving.
                    stats[16] = action;
                    if (advanceFacing()) {
                        setState((short) 1);
                    }
                    advanceAim();
                    break;
                case 10:
                    selectTarget(true);
                    break;
                case 11:
                    // Switching on seeds the aim point at the unit's position.
                    if (abilityCharges > 0) {
                        abilityActive = true;
                        aimX = stats[8];
                        aimY = stats[9];
                    }
                    break;
                case 9:
                    // Firing does not stop the hull from finishing a turn.
                    if (canFire()) {
                        startFire();
                    }
                    advanceFacing();
                    break;
                case 8:
                    advanceFacing();
                    advanceAim();
                    // idleTicks counts ticks with action 8, so the edge check starts on the fifth
                    // idle tick.
                    if (idleTicks >= 5) {
                        scanEdges(stats[8], stats[9]);
                        // An edge is ignored when the hull faces straight away from it; below
                        // pairs with facing 4, right with 6, above with 0 and left with 2. Later
                        // checks can override earlier ones, so when edges lie in several
                        // directions the last match wins.
                        if (hasEdge(1) && stats[15] != 4) {
                            facing = 0;
                            stats[16] = 0;
                            stats[15] = 0;
                            // Input stays locked until state 9 releases it.
                            GameWorld.lockInput = true;
                            setState((short) 9);
                        }
                        if (hasEdge(2) && stats[15] != 6) {
                            facing = 2;
                            stats[16] = 2;
                            stats[15] = 2;
                            GameWorld.lockInput = true;
                            setState((short) 9);
                        }
                        if (hasEdge(4) && stats[15] != 0) {
                            facing = 4;
                            stats[16] = 4;
                            stats[15] = 4;
                            GameWorld.lockInput = true;
                            setState((short) 9);
                        }
                        if (hasEdge(8) && stats[15] != 2) {
                            facing = 6;
                            stats[16] = 6;
                            stats[15] = 6;
                            GameWorld.lockInput = true;
                            setState((short) 9);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * State 1: moves the unit each tick in the held direction, at full speed when aligned and at
     * speed 2 while the hull is still turning.
     */
    public final void onMove() {
        if (abilityActive) {
            if (action == 11) {
                abilityActive = false;
            }
        }
        else {
            switch (action) {
                default:
                    break;
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    stats[16] = action;
                    if (advanceFacing()) {
                        setMoveSpeed(values[24]);
                        moveDirection(action);
                    }
                    else {
                        // Frame is refreshed every tick while turning because stats[15] may have
                        // just stepped.
                        onStateChanged();
                        setMoveSpeed((short) 2);
                        moveDirection(action);
                    }
                    advanceAim();
                    break;
                case 10:
                    selectTarget(true);
                    break;
                case 11:
                    // Switching ability mode on stops the unit by returning it to idle.
                    if (abilityCharges > 0) {
                        abilityActive = true;
                        aimX = stats[8];
                        aimY = stats[9];
                        setState((short) 0);
                    }
                    break;
                case 9:
                    // Firing while moving keeps the unit going along its hull facing at full
                    // speed.
                    if (canFire()) {
                        startFire();
                    }
                    advanceFacing();
                    advanceAim();
                    setMoveSpeed(values[24]);
                    moveDirection(stats[15]);
                    break;
                case 8:
                    // With nothing held the unit returns to idle but still takes one step along
                    // its facing at the current speed.
                    advanceFacing();
                    advanceAim();
                    setState((short) 0);
                    moveDirection(stats[15]);
                    break;
            }
        }
    }

    /**
     * Runs the inherited return behaviour, then keeps hull and turret turning toward their wanted
     * directions.
     */
    public final void onReturn() {
        super.onReturn();
        advanceFacing();
        advanceAim();
    }

    /**
     * State 3 lasts three ticks: animTicks goes 1, 2, 3, and on 3 it is zeroed and the unit goes
     * back to idle.
     */
    public final void onHit() {
        if (++animTicks > 2) {
            animTicks = 0;
            setState((short) 0);
        }
    }

    /**
     * Applies damage unless the static hit cooldown is running; returns false only when the hit is
     * ignored.
     */
    public final boolean takeHit(int x, int y, int kind, int damage) {
        if (hurtCooldown > 0) {
            return false;
        }
        // Damage comes straight off current health; values[0] can go below zero.
        values[0] -= damage;
        if (values[0] <= 0) {
            // Death effect from animation 71, with sequence 57 or 58 chosen by values[25].
            addEffect(GameWorld.animIds[71], values[25] == 0 ? (short) 57 : (short) 58, stats[8], stats[9], 0, 0, true, (byte) 5, 100);
            GameWorld.onActorDeath(this);
            setState((short) 4);
            // Only a kind 1 hit above 20 damage pushes the dying unit along recoilDirection.
            if (kind == 1 && damage > 20) {
                moveDirection(recoilDirection);
            }
        }
        else {
            // A survived hit starts 10 ticks of immunity, shared by all instances, and enters the
            // hit state.
            hurtCooldown = 10;
            setState((short) 3);
        }
        return true;
    }

    public final void onDead() {
        // Clears flags 8 and 16 once values[4] is 0 and isOffsetZero reports true.
        if (values[4] == 0 && isOffsetZero()) {
            clearFlags(8);
            clearFlags(16);
        }
    }

    public final void onDying() {
        // Waits for isOffsetZero, then sets flag 1024 and moves on to the dead state.
        if (isOffsetZero()) {
            setFlags(1024);
            setState((short) 5);
        }
    }

    /**
     * State 7: ramps speed up while a direction is held and the hull is aligned, and ramps it down
     * when nothing is held.
     */
    public final void accelerate() {
        switch (action) {
            default:
                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                stats[16] = action;
                if (advanceFacing()) {
                    moveDirection(action);
                    if (values[2] < values[24]) {
                        // Speed rises by one every second tick, so going from 0 to a values[24] of
                        // 4 takes about 8 ticks before the unit switches to state 1.
                        if (stepCount % 2 == 0) {
                            values[2]++;
                        }
                    }
                    else {
                        setState((short) 1);
                    }
                }
                else {
                    // Turning away from the current facing drops out of acceleration into idle.
                    setState((short) 0);
                }
                advanceAim();
                break;
            case 10:
                selectTarget(true);
                break;
            case 9:
                if (canFire()) {
                    startFire();
                }
                advanceFacing();
                break;
            case 8:
                advanceFacing();
                advanceAim();
                // Speed falls by one a tick while the unit keeps coasting along its facing; at 0
                // it goes idle.
                if (values[2] <= 0) {
                    setState((short) 0);
                }
                else {
                    values[2]--;
                }
                moveDirection(stats[15]);
                break;
        }
    }

    /**
     * State 9, entered at an edge with input locked: the facing direction hops, another cardinal
     * direction turns the hull there instead, and fire cancels.
     */
    public final void handleJumpReady() {
        if (abilityActive) {
            // In ability mode, fire shoots, unlocks input and cancels the hop; the ability key
            // turns the mode off.
            switch (action) {
                default:
                    break;
                case 11:
                    abilityActive = false;
                    break;
                case 9:
                    if (canFire()) {
                        startFire();
                    }
                    advanceFacing();
                    GameWorld.lockInput = false;
                    setState((short) 0);
                    break;
            }
        }
        else {
            switch (action) {
                default:
                    break;
                case 0:
                case 2:
                case 4:
                case 6:
                    stats[16] = action;
                    // Pressing the direction picked at the edge asks to hop; the target cell 60
                    // units ahead must not be blocked, or nothing happens and input stays locked.
                    if (facing == action) {
                        switch (facing) {
                            default:
                                break;
                            case 0:
                                // Direction 0 steps +y, 2 steps +x, 4 steps -y and 6 steps -x,
                                // matching the offsets used in handleJump.
                                if (!Level.isBlocked(stats[8], (short) (stats[9] + 60))) {
                                    GameWorld.lockInput = false;
                                    setState((short) 11);
                                }
                                break;
                            case 4:
                                if (!Level.isBlocked(stats[8], (short) (stats[9] - 60))) {
                                    GameWorld.lockInput = false;
                                    setState((short) 11);
                                }
                                break;
                            case 2:
                                if (!Level.isBlocked((short) (stats[8] + 60), stats[9])) {
                                    GameWorld.lockInput = false;
                                    setState((short) 11);
                                }
                                break;
                            case 6:
                                if (!Level.isBlocked((short) (stats[8] - 60), stats[9])) {
                                    GameWorld.lockInput = false;
                                    setState((short) 11);
                                }
                                break;
                        }
                    }
                    else {
                        // Another cardinal direction snaps the hull there at once, and the turret
                        // to the same heading in 16-step terms (action * 2).
                        stats[15] = action;
                        turret[15] = (short) (action * 2);
                        GameWorld.lockInput = false;
                        setState((short) 0);
                    }
                    break;
                case 10:
                    selectTarget(true);
                    break;
                case 11:
                    if (abilityCharges > 0) {
                        // Unlike onIdle, switching on here does not move the aim point.
                        abilityActive = true;
                    }
                    break;
                case 9:
                    GameWorld.lockInput = false;
                    setState((short) 0);
                    break;
                case 8:
                    advanceFacing();
                    advanceAim();
                    break;
            }
        }
    }

    /**
     * State 11: once isOffsetZero reports true, returns to idle, shifts GameWorld.crossX or crossY
     * by 60 against the hop direction, and sets a target 60 units along it.
     */
    public final void handleJump() {
        if (isOffsetZero()) {
            setState((short) 0);
            switch (facing) {
                default:
                    break;
                case 0:
                    GameWorld.crossY -= 60;
                    setTarget(stats[8], (short) (stats[9] + 60), facing, true);
                    break;
                case 4:
                    GameWorld.crossY += 60;
                    setTarget(stats[8], (short) (stats[9] - 60), facing, true);
                    break;
                case 2:
                    GameWorld.crossX -= 60;
                    setTarget((short) (stats[8] + 60), stats[9], facing, true);
                    break;
                case 6:
                    GameWorld.crossX += 60;
                    setTarget((short) (stats[8] - 60), stats[9], facing, true);
                    break;
            }
        }
    }

    /**
     * Maps the keys held this tick to a single action.
     */
    public final void readInput() {
        action = 8;
        // Each diagonal needs either two codes held together or one separate code; the plain
        // directions come from single codes tested only after all diagonals.
        if (KeyState.isHeld(260) && KeyState.isHeld(65) || KeyState.isHeld(32)) {
            action = 5;
        }
        else if (KeyState.isHeld(1032) && KeyState.isHeld(65) || KeyState.isHeld(128)) {
            action = 3;
        }
        else if (KeyState.isHeld(260) && KeyState.isHeld(4098) || KeyState.isHeld(2048)) {
            action = 7;
        }
        else if (KeyState.isHeld(1032) && KeyState.isHeld(4098) || KeyState.isHeld(8192)) {
            action = 1;
        }
        else if (KeyState.isHeld(65)) {
            action = 4;
        }
        else if (KeyState.isHeld(4098)) {
            action = 0;
        }
        else if (KeyState.isHeld(260)) {
            action = 6;
        }
        else if (KeyState.isHeld(1032)) {
            action = 2;
        }
        // These checks run after the movement ones and overwrite them, so fire beats movement,
        // target cycling beats fire, and the ability key beats everything.
        if (KeyState.isHeld(262656)) {
            action = 9;
        }
        if (KeyState.isHeld(16)) {
            action = 10;
        }
        // The ability key is tested with checkKey, not isHeld.
        if (KeyState.checkKey(16384)) {
            action = 11;
        }
    }

    /**
     * When the Timer state is 0 the counter is zeroed; otherwise a false flag counts up to 300,
     * and a true flag resets the Timer only once the count has reached 300.
     */
    public final void updateCooldown(boolean reset) {
        if (Timer.getState() == 0) {
            cooldown = 0;
        }
        else if (reset) {
            if (cooldown >= 300) {
                Timer.reset();
                cooldown = 0;
            }
        }
        else if (cooldown < 300) {
            cooldown++;
        }
    }

    /**
     * Draws the unit; variant 0 draws a hull sequence then a turret sequence on top, other
     * variants one sprite, then effects and attachments.
     */
    public final void paint(Graphics g, int x, int y) {
        if (disabled) {
            super.paint(g, x, y);
        }
        else {
            // drawPieces takes a sequence then a frame: the hull frame follows stats[15] (8
            // directions), the turret frame turret[15] (16 directions).
            if (values[21] == 0) {
                switch (stats[3]) {
                    case 0:
                        short animId = stats[6];
                        Animation anim = GameWorld.animations[animId];
                        if (charging) {
                            anim.drawPieces(g, 4, stats[15], x, y, false);
                        }
                        else {
                            anim.drawPieces(g, 1, stats[15], x, y, false);
                        }
                        anim = GameWorld.animations[animId];
                        if (firing) {
                            // Ability mode ends here, when the firing frame is drawn, after
                            // fireShot has already used a charge.
                            if (abilityActive) {
                                abilityActive = false;
                                anim.drawPieces(g, 26, turret[15], x, y, false);
                            }
                            else {
                                anim.drawPieces(g, 2, turret[15], x, y, false);
                            }
                        }
                        else {
                            anim.drawPieces(g, 0, turret[15], x, y, false);
                        }
                        // The trail stays on screen while ability mode lasts; in this state it
                        // shows only as long as no ability shot is being drawn.
                        if (abilityActive) {
                            drawTrail(g);
                        }
                        break;
                    case 3:
                        animId = stats[6];
                        anim = GameWorld.animations[animId];
                        anim.drawPieces(g, 1, stats[15], x, y, false);
                        anim = GameWorld.animations[animId];
                        anim.drawPieces(g, 25, turret[15], x, y, false);
                        break;
                    case 4:
                        animId = stats[6];
                        anim = GameWorld.animations[animId];
                        anim.drawPieces(g, stats[7], offset[0], x, y, false);
                        break;
                    case 5:
                        animId = stats[6];
                        anim = GameWorld.animations[animId];
                        // The dead state holds the last frame of the sequence in stats[7].
                        anim.drawPieces(g, stats[7], anim.getSequenceLength(stats[7]) - 1, x, y, false);
                        break;
                    case 11:
                        animId = stats[6];
                        anim = GameWorld.animations[animId];
                        // While hopping, the sequence comes from the state 11 row of frameTable
                        // for the current facing.
                        anim.drawPieces(g, frameTable[values[21]][11][stats[15]], offset[0], x, y, false);
                        break;
                    case 1:
                    case 6:
                        animId = stats[6];
                        anim = GameWorld.animations[animId];
                        if (charging) {
                            anim.drawPieces(g, 4, stats[15], x, y, false);
                        }
                        else {
                            anim.drawPieces(g, stats[7], offset[0], x, y, false);
                        }
                        anim = GameWorld.animations[animId];
                        if (firing) {
                            if (abilityActive) {
                                abilityActive = false;
                                anim.drawPieces(g, 26, turret[15], x, y, false);
                            }
                            else {
                                anim.drawPieces(g, 2, turret[15], x, y, false);
                            }
                        }
                        else {
                            anim.drawPieces(g, 0, turret[15], x, y, false);
                        }
                        break;
                    case 9:
                        if (firing) {
                            animId = stats[6];
                            anim = GameWorld.animations[animId];
                            anim.drawPieces(g, 1, stats[15], x, y, false);
                            anim = GameWorld.animations[animId];
                            anim.drawPieces(g, 2, turret[15], x, y, false);
                        }
                        else {
                            animId = stats[6];
                            anim = GameWorld.animations[animId];
                            anim.drawPieces(g, 27, stats[15], x, y, false);
                        }
                        if (abilityActive) {
                            drawTrail(g);
                        }
                        break;
                    case 7:
                        animId = stats[6];
                        anim = GameWorld.animations[animId];
                        anim.drawPieces(g, stats[7], offset[0], x, y, false);
                        anim = GameWorld.animations[animId];
                        if (firing) {
                            anim.drawPieces(g, 2, turret[15], x, y, false);
                        }
                        else {
                            anim.drawPieces(g, 0, turret[15], x, y, false);
                        }
                        break;
                }
            }
            else {
                // Other variants draw one sprite whose sequence shows firing over charging over
                // the plain pose.
                switch (stats[3]) {
                    default:
                        break;
                    case 0:
                        short animId = stats[6];
                        Animation anim = GameWorld.animations[animId];
                        if (firing) {
                            anim.drawPieces(g, 1, stats[15], x, y, false);
                        }
                        else if (charging) {
                            anim.drawPieces(g, 3, stats[15], x, y, false);
                        }
                        else {
                            anim.drawPieces(g, 0, stats[15], x, y, false);
                        }
                        break;
                    case 3:
                        animId = stats[6];
                        anim = GameWorld.animations[animId];
                        anim.drawPieces(g, 0, stats[15], x, y, false);
                        break;
                    case 4:
                        animId = stats[6];
                        anim = GameWorld.animations[animId];
                        anim.drawPieces(g, stats[7], offset[0], x, y, false);
                        break;
                    case 5:
                        animId = stats[6];
                        anim = GameWorld.animations[animId];
                        anim.drawPieces(g, stats[7], offset[0], x, y, false);
                        break;
                    case 1:
                    case 6:
                        animId = stats[6];
                        anim = GameWorld.animations[animId];
                        if (firing) {
                            anim.drawPieces(g, 1, stats[15], x, y, false);
                        }
                        else if (charging) {
                            anim.drawPieces(g, 3, stats[15], x, y, false);
                        }
                        else {
                            anim.drawPieces(g, stats[7], offset[0], x, y, false);
                        }
                        break;
                    case 7:
                        animId = stats[6];
                        anim = GameWorld.animations[animId];
                        anim.drawPieces(g, stats[7], offset[0], x, y, false);
                        if (firing) {
                            anim.drawPieces(g, 1, stats[15], x, y, false);
                        }
                        else if (charging) {
                            anim.drawPieces(g, 3, stats[15], x, y, false);
                        }
                        else {
                            anim.drawPieces(g, stats[7], offset[0], x, y, false);
                        }
                        break;
                }
            }
            // Effects and attachments are drawn over the body in every non-disabled state.
            paintEffects(g, x, y, 100);
            paintAttachments(g);
        }
    }

    public final void setMoveSpeed(short speed) {
        // values[2] is the current speed that accelerate ramps and moveDirection uses.
        values[2] = speed;
    }

    /**
     * Needs a weapon (values[7] not negative) and a full reload; ability mode also needs a charge
     * left.
     */
    public final boolean canFire() {
        if (values[7] >= 0) {
            if (abilityActive) {
                if (abilityCharges > 0 && reloadTicks >= values[8]) {
                    return true;
                }
            }
            else if (reloadTicks >= values[8]) {
                return true;
            }
        }
        return false;
    }

    public final void startFire() {
        // fireShot sees the flag on this same tick and emits the shot.
        firing = true;
        reloadTicks = 0;
    }

    /**
     * Returns three aim points for a spread shot: two points pushed apart across the hull facing,
     * then the given point. Facing 0 with (100, 50) gives (64, 50), (134, 50) and (100, 50).
     */
    public final int[][] getOffsets(int x, int y) {
        int x1 = x;
        int y1 = y;
        int x2 = x;
        int y2 = y;
        switch (stats[15]) {
            case 0:
                x1 -= 36;
                x2 += 34;
                break;
            case 4:
                x1 -= 30;
                x2 += 40;
                break;
            case 2:
                y1 += 30;
                y2 -= 30;
                break;
            case 6:
                y1 += 32;
                y2 -= 30;
                break;
            case 1:
                x1 -= 20;
                y1 += 20;
                x2 += 20;
                y2 -= 20;
                break;
            case 3:
                x1 += 26;
                y1 += 20;
                x2 -= 20;
                y2 -= 20;
                break;
            case 5:
                x1 -= 20;
                y1 += 18;
                x2 += 20;
                y2 -= 22;
                break;
            case 7:
                x1 -= 20;
                y1 -= 26;
                x2 += 20;
                y2 += 20;
                break;
        }
        // Facings outside 0 to 7 leave all three points on the given one.
        return new int[][] { { x1, y1 }, { x2, y2 }, { x, y } };
    }

    /**
     * Emits the shot started this tick, or advances the reload counter when none was started.
     */
    public final void fireShot() {
        if (values[7] >= 0) {
            if (firing) {
                reloadTicks = 0;
                // An ability shot leaves from the muzzle of sequence 26 with projectile kind 5,
                // goes to the hand-moved aim point, and uses one charge.
                if (abilityActive) {
                    frameBounds = frameRectAt(stats[6], (short) 26, turret[15], stats[8], stats[9]);
                    Projectile.fireAt(frameBounds[0], frameBounds[1], 5, aimX, aimY, 25, 360);
                    abilityCharges--;
                }
                else {
                    // Muzzle position and flash differ by variant: sequence 2 with effect 3, or
                    // sequence 1 with effect 2.
                    if (values[21] == 0) {
                        frameBounds = frameRectAt(stats[6], (short) 2, turret[15], stats[8], stats[9]);
                        addEffect(stats[6], (short) 3, frameBounds[0], frameBounds[1], 0, 0, true, (byte) 5, 100);
                    }
                    else if (values[21] == 1) {
                        frameBounds = frameRectAt(stats[6], (short) 1, turret[15], stats[8], stats[9]);
                        addEffect(stats[6], (short) 2, frameBounds[0], frameBounds[1], 0, 0, true, (byte) 5, 100);
                    }
                    // With selectedIndex 0 each shot is three projectiles toward the points from
                    // getOffsets; otherwise it is one.
                    if (GameWorld.selectedIndex == 0) {
                        int[][] offsets = getOffsets(aimX, aimY);
                        // With no target, or a turret already on its wanted heading, the shot goes
                        // to aimX and aimY.
                        if (targetIndex == -1) {
                            for (int idx = 0; idx < offsets.length; idx++) {
                                Projectile.fireAt(frameBounds[0], frameBounds[1], values[7], offsets[idx][0], offsets[idx][1], 25, values[9]);
                            }
                        }
                        else if (turret[15] == turret[16]) {
                            for (int idx = 0; idx < offsets.length; idx++) {
                                Projectile.fireAt(frameBounds[0], frameBounds[1], values[7], offsets[idx][0], offsets[idx][1], 25, values[9]);
                            }
                        }
                        else {
                            // A target is locked but the turret has not caught up, so the shot
                            // goes straight along the current turret heading at distance
                            // values[15].
                            short angle = getAimAngle();
                            // This local aimX hides the field, so the stored aim point is left
                            // unchanged.
                            int aimX = stats[8] + Rand.offsetX(values[15], angle);
                            int aimY = stats[9] + Rand.offsetY(values[15], angle);
                            offsets = getOffsets(aimX, aimY);
                            for (int idx = 0; idx < offsets.length; idx++) {
                                Projectile.fireAt(frameBounds[0], frameBounds[1], values[7], offsets[idx][0], offsets[idx][1], 25, values[9]);
                            }
                        }
                    }
                    else if (targetIndex == -1) {
                        Projectile.fireAt(frameBounds[0], frameBounds[1], values[7], aimX, aimY, 25, values[9]);
                    }
                    else if (turret[15] == turret[16]) {
                        Projectile.fireAt(frameBounds[0], frameBounds[1], values[7], aimX, aimY, 25, values[9]);
                    }
                    else {
                        short angle = getAimAngle();
                        int aimX = stats[8] + Rand.offsetX(values[15], angle);
                        int aimY = stats[9] + Rand.offsetY(values[15], angle);
                        Projectile.fireAt(frameBounds[0], frameBounds[1], values[7], aimX, aimY, 25, values[9]);
                    }
                }
            }
            else {
                // Counter stops at values[8]; canFire then allows the next shot.
                if (reloadTicks < values[8]) {
                    reloadTicks++;
                    return;
                }
            }
        }
    }

    /**
     * Steps the hull one direction toward stats[16] when its delay is up, and returns true only if
     * the hull was already aligned on entry.
     */
    public final boolean advanceFacing() {
        if (stats[15] != stats[16]) {
            // turn the shorter way round the 8 directions
            if (stats[16] > stats[15] && stats[16] - stats[15] <= 4 || stats[16] < stats[15] && stats[15] - stats[16] > 4) {
                // With values[20] at 2, the first step comes on the third call and then on every
                // second call, since the counter restarts at 0 and is then raised.
                if (facingTicks >= values[20]) {
                    stats[15]++;
                    facingTicks = 0;
                }
                if (stats[15] > 7) {
                    stats[15] = 0;
                }
            }
            else {
                if (facingTicks >= values[20]) {
                    stats[15]--;
                    facingTicks = 0;
                }
                if (stats[15] < 0) {
                    stats[15] = 7;
                }
            }
            facingTicks++;
            return false;
        }
        // Resetting here makes every new turn wait the full delay before its first step.
        facingTicks = 0;
        return true;
    }

    /**
     * For variant 0, steps the turret round 16 directions toward the target or the hull's wanted
     * facing; for other variants the turret just copies the hull facing. Returns true once
     * aligned.
     */
    public final boolean advanceAim() {
        if (values[21] == 0) {
            if (targetId == -1) {
                // With no target the turret follows the hull's wanted facing, doubled from 8 to 16
                // steps.
                turret[16] = (short) (2 * stats[16]);
            }
            else {
                // With a target it points at the aim point, rounded to one of 16 directions.
                turret[16] = headingFrom(aimX, aimY, 16);
            }
            if (turret[15] == turret[16]) {
                turnCounter = 0;
                return true;
            }
            // turn the shorter way round the 16 directions
            if (turret[16] > turret[15] && turret[16] - turret[15] <= 8 || turret[16] < turret[15] && turret[15] - turret[16] > 8) {
                if (turnCounter >= values[19]) {
                    turret[15]++;
                    turnCounter = 0;
                }
                if (turret[15] > 15) {
                    turret[15] = 0;
                }
            }
            else {
                if (turnCounter >= values[19]) {
                    turret[15]--;
                    turnCounter = 0;
                }
                if (turret[15] < 0) {
                    turret[15] = 15;
                }
            }
            turnCounter++;
            return false;
        }
        // Other variants have no separate turret; both entries take the hull facing.
        turret[16] = stats[15];
        turret[15] = turret[16];
        return true;
    }

    /**
     * Places the trail points along the line from the turret point, 30 above the unit, toward the
     * aim point, in screen space, and lifts each by its third value to make an arc.
     */
    public final void updateTrail(int x, int y) {
        for (int idx = 0; idx < trailPoints.length; idx++) {
            // Distance is divided before multiplying: 150 gives steps of 10, so point 7 sits 70
            // along and is lifted 41; a distance under 15 puts every point at the start.
            trailPoints[idx][0] = stats[8] + Rand.offsetX(x / trailPoints.length * idx, y) - GameWorld.cameraX;
            trailPoints[idx][1] = stats[9] - 30 + Rand.offsetY(x / trailPoints.length * idx, y) - GameWorld.cameraY;
            trailPoints[idx][1] -= trailPoints[idx][2];
        }
    }

    public final void drawTrail(Graphics g) {
        // Clip is reset to a fixed 176 by 220 area so the trail is not cut by a clip left from
        // earlier drawing.
        g.setClip(0, 0, 176, 220);
        g.setColor(/*RED*/ 0xFF0000);
        for (int idx = 0; idx < trailPoints.length; idx++) {
            g.drawString(".", trailPoints[idx][0], trailPoints[idx][1], 0);
        }
    }

    /**
     * Sets the aim point each tick: moved by hand in ability mode, otherwise at the target or
     * straight ahead of the turret.
     */
    public final void updateAim() {
        if (abilityActive) {
            switch (action) {
                case 2:
                    aimX += 8;
                    // Each press moves the aim 8 units; a move reaching 160 or more from the unit
                    // is undone. From (100, 100) with aim at 258, one more step gives 266 and
                    // distance 166, so it goes back to 258.
                    if (Rand.distance(stats[8] - aimX, stats[9] - aimY) >= 160) {
                        aimX -= 8;
                    }
                    // The hull is turned toward the moved aim point.
                    stats[16] = directionToPoint(aimX, aimY);
                    advanceFacing();
                    advanceAim();
                    break;
                case 1:
                case 3:
                case 5:
                default:
                    break;
                case 0:
                    aimY += 8;
                    if (Rand.distance(stats[8] - aimX, stats[9] - aimY) >= 160) {
                        aimY -= 8;
                    }
                    stats[16] = directionToPoint(aimX, aimY);
                    advanceFacing();
                    advanceAim();
                    break;
                case 6:
                    aimX -= 8;
                    if (Rand.distance(stats[8] - aimX, stats[9] - aimY) >= 160) {
                        aimX += 8;
                    }
                    stats[16] = directionToPoint(aimX, aimY);
                    advanceFacing();
                    advanceAim();
                    break;
                case 4:
                    aimY -= 8;
                    if (Rand.distance(stats[8] - aimX, stats[9] - aimY) >= 160) {
                        aimY += 8;
                    }
                    stats[16] = directionToPoint(aimX, aimY);
                    advanceFacing();
                    advanceAim();
                    break;
                case 8:
                    advanceFacing();
                    advanceAim();
                    break;
                case 9:
                    if (canFire()) {
                        startFire();
                    }
                    advanceFacing();
                    advanceAim();
                    break;
            }
            // Sound 115 plays on every tick of ability mode.
            GameWorld.playSound((short) 115);
            updateTrail(Rand.distance(stats[8] - aimX, stats[9] - 30 - aimY), Rand.angle(aimX - stats[8], aimY - (stats[9] - 30)));
        }
        else {
            // With no target, aim lies values[15] along the turret heading from a point 26 above
            // the unit.
            if (targetId == -1) {
                short angle = getAimAngle();
                aimX = stats[8] + Rand.offsetX(values[15], angle);
                aimY = stats[9] - 26 + Rand.offsetY(values[15], angle);
                GameWorld.playSound((short) 66);
            }
            else {
                // With a target, aim is 16 above its position; targetId must still index a live
                // actor.
                aimX = GameWorld.actors[targetId].stats[8];
                aimY = GameWorld.actors[targetId].stats[9] - 16;
                GameWorld.playSound((short) 67);
            }
        }
    }

    /**
     * Rebuilds the target list each tick from enemies inside the sector that Rand.inSector tests
     * with values[13] and values[15] around the hull facing, then keeps or picks a target.
     */
    public final void scanTargets() {
        for (int idx = 0; idx < targets.length; idx++) {
            targets[idx] = -1;
        }
        targetIndex = -1;
        short angle = getFacingAngle();
        for (int idx = 0; idx < GameWorld.unitCount; idx++) {
            // Units are added in unitIds order; past ten, addTarget drops them.
            if (GameWorld.actors[GameWorld.unitIds[idx]] != null && GameWorld.actors[GameWorld.unitIds[idx]].isEnemy() && GameWorld.actors[GameWorld.unitIds[idx]].canBeTargeted() && Rand.inSector(angle, stats[8], stats[9], values[13], values[15], GameWorld.actors[GameWorld.unitIds[idx]].stats[8], GameWorld.actors[GameWorld.unitIds[idx]].stats[9])) {
                addTarget(GameWorld.unitIds[idx]);
            }
        }
        // Keeps the current targetId when it is still in view, so a cycled choice lasts across
        // rescans.
        selectTarget(false);
    }

    /**
     * Writes into the first free slot; when all ten are full the id is dropped.
     */
    public final void addTarget(int id) {
        for (int idx = 0; idx < targets.length; idx++) {
            if (targets[idx] == -1) {
                targets[idx] = id;
                return;
            }
        }
    }

    /**
     * With cycle false keeps or replaces the target after a scan; with cycle true moves to the
     * next target in the list, wrapping.
     */
    public final void selectTarget(boolean cycle) {
        if (!cycle) {
            // An empty list clears both the index and the id.
            if (targets[0] == -1) {
                targetId = -1;
                targetIndex = -1;
                return;
            }
            boolean found = false;
            for (int idx = 0; idx < targets.length; idx++) {
                if (targets[idx] == -1) {
                    break;
                }
                if (targets[idx] == targetId) {
                    found = true;
                    targetIndex = idx;
                    break;
                }
            }
            // A target that left view is replaced by the first one in the list.
            if (!found) {
                targetId = targets[0];
                targetIndex = 0;
                return;
            }
        }
        else {
            // Counts filled slots up to the first -1.
            int count = targets.length;
            for (int idx = 0; idx < targets.length; idx++) {
                if (targets[idx] == -1) {
                    count = idx;
                    break;
                }
            }
            if (count > 0) {
                // With three targets, index 2 moves to 3 and wraps to 0; an index of -1 moves to
                // 0. An empty list leaves things as they are.
                targetIndex++;
                if (targetIndex >= count) {
                    targetIndex = 0;
                }
                targetId = targets[targetIndex];
            }
        }
    }

    /**
     * Turret heading as an angle, using 16 directions for variant 0 and 8 otherwise, matching
     * advanceAim.
     */
    public final short getAimAngle() {
        short angle = 0;
        if (values[21] == 0) {
            angle = directionAngle(turret[15], 16);
        }
        else {
            angle = directionAngle(turret[15], 8);
        }
        return angle;
    }

    /**
     * Rebuilds the attacker list from units with flag 128 or 256 and type flag 8 that are
     * targetable and inside the sector built from values[16] and values[18].
     */
    public final void scanAttackers() {
        for (int idx = 0; idx < attackers.length; idx++) {
            attackers[idx] = -1;
        }
        short angle = getFacingAngle();
        for (int idx = 0; idx < GameWorld.unitCount; idx++) {

            if (GameWorld.actors[GameWorld.unitIds[idx]] != null && (GameWorld.actors[GameWorld.unitIds[idx]].hasFlag(128) || GameWorld.actors[GameWorld.unitIds[idx]].hasFlag(256)) && hasTypeFlag(GameWorld.actors[GameWorld.unitIds[idx]], 8) && GameWorld.actors[GameWorld.unitIds[idx]].canBeTargeted() && Rand.inSector(angle, stats[8], stats[9], values[16], values[18], GameWorld.actors[GameWorld.unitIds[idx]].stats[8], GameWorld.actors[GameWorld.unitIds[idx]].stats[9])) {
                addAttacker(GameWorld.unitIds[idx]);
            }
        }
    }

    public final void addAttacker(int id) {
        for (int idx = 0; idx < attackers.length; idx++) {
            if (attackers[idx] == -1) {
                attackers[idx] = id;
                return;
            }
        }
    }

    /**
     * Hull facing as an angle from 8 directions; scanTargets and scanAttackers aim their sectors
     * with it.
     */
    public final short getFacingAngle() {
        return directionAngle(stats[15], 8);
    }

    /**
     * Returns null when the unit is outside the map; otherwise an array parallel to unitIds where
     * each targetable type 2 unit in the body rect has its stats[1] and every other slot is 0.
     */
    public final short[] findNearbyUnits() {
        if (!Rand.pointInRect(stats[8], stats[9], 0, 0, Level.mapWidth, Level.mapHeight)) {
            return null;
        }
        short[] bounds = getBodyRect();
        short[] found = new short[GameWorld.unitIds.length];
        Actor other;
        for (int idx = 0; idx < GameWorld.unitIds.length; idx++) {
            if ((other = GameWorld.actors[GameWorld.unitIds[idx]]) != null && hasTypeFlag(other, 2) && other.canBeTargeted() && other != this && Rand.pointInRect(other.stats[8], other.stats[9], bounds[0], bounds[1], bounds[2], bounds[3])) {
                found[idx] = other.stats[1];
            }
        }
        return found;
    }

    /**
     * Strikes every non-ally targetable type 2 unit that findNearbyUnits finds inside the body
     * rect, with a kind 2 hit of 1000 damage.
     */
    public final void attackNeighbors() {
        short[] neighbors;
        if ((neighbors = findNearbyUnits()) != null) {
            for (int idx = 0; idx < neighbors.length; idx++) {
                Actor other;
                // Every slot, including those left at 0, is passed to getActor; only a non-null
                // result that is not this unit goes on.
                if ((other = GameWorld.getActor(neighbors[idx])) != this && other != null) {
                    if (!other.isAlly() && other.canBeTargeted() && hasTypeFlag(other, 2)) {
                        // The hit point is this unit's position shifted by the first two entries
                        // of the inherited bounds array.
                        other.takeHit(stats[8] + bounds[0], stats[9] + bounds[1], 2, 1000);
                    }
                    else if (!other.isAlly() && other.canBeTargeted() && hasTypeFlag(other, 2)) {
                        other.takeHit(stats[8] + bounds[2], stats[9] + bounds[3], 2, 1000);
                    }
                    else if (!other.isAlly() && other.canBeTargeted() && hasTypeFlag(other, 2)) {
                        other.takeHit(stats[8] + bounds[0], stats[9] + bounds[3], 2, 1000);
                    }
                    else if (!other.isAlly() && other.canBeTargeted() && hasTypeFlag(other, 2)) {
                        other.takeHit(stats[8] + bounds[2], stats[9] + bounds[1], 2, 1000);
                    }
                    else if (!other.isAlly() && other.canBeTargeted() && hasTypeFlag(other, 2)) {
                        other.takeHit(stats[8], stats[9], 2, 1000);
                    }
                }
            }
        }
    }

    public final short headingFrom(int targetX, int targetY, int directions) {
        // Direction from this unit to the point, quantised into the given number of directions.
        return toDirection(targetX - stats[8], targetY - stats[9], directions);
    }

    public final void resetAttackFlags() {
        charging = false;
        firing = false;
    }

    /**
     * Sets the edge bits for the four tiles next to the one at (x, y) that hold tile type 2,
     * skipping sides too near the map border; standing on type 3 clears all bits.
     */
    public final void scanEdges(int x, int y) {
        // Row-major index: with 20-unit tiles and 10 columns, (50, 70) is row 3, column 2, tile
        // 32, so below is 42, right 33, above 22 and left 31.
        int tile = y / Level.tileHeight * Level.cols + (x / Level.tileWidth);
        clearEdges();
        int below = tile + Level.cols;
        int right = tile + 1;
        int above = tile - Level.cols;
        int left = tile - 1;
        // Only rows up to rows - 2 look below, and only rows from 2 up look above.
        if (y / Level.tileHeight <= Level.rows - 2 && Level.tileAt(below) == 2) {
            addEdge(1);
        }
        if (x / Level.tileHeight <= Level.cols - 2 && Level.tileAt(right) == 2) {
            addEdge(2);
        }
        if (y / Level.tileHeight >= 2 && Level.tileAt(above) == 2) {
            addEdge(4);
        }
        if (x / Level.tileHeight >= 2 && Level.tileAt(left) == 2) {
            addEdge(8);
        }
        // Tested last so a type 3 tile overrides any edge found around it.
        if (Level.tileAt(tile) == 3) {
            clearEdges();
        }
    }

    public final void addEdge(int dir) {
        // Bits accumulate in the static mask until clearEdges.
        edgeDirs |= dir;
    }

    public final void clearEdges() {
        edgeDirs = 0;
    }

    public final boolean hasEdge(int dir) {
        // True when any bit of dir is set in the mask.
        if ((edgeDirs & dir) == 0) {
            return false;
        }
        return true;
    }
}
