/*
 * Runs a data-driven non-player actor whose behaviours are switched on by bits in values[7].
 * update copies the stat row into values, sets those bits and starts idle, and dispatchState then
 * runs one state handler per tick. Idle covers shooting, spawning, pickup effects and timed moves,
 * and attacks fire projectiles from the hit rectangle's edge toward the nearest target. takeHit
 * drains health, pays a reward and enters the dying state, whose burst effects play before the
 * dead state. Spawns, hits and rewards all go through shared GameWorld lists and counters.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Enemy extends Actor {
    private int[] timers;
    public static short effectsAnim;
    /**
     * Reward pairs for GameWorld.addReward, indexed by values[3]; row 3 pays addReward(3, 300).
     */
    public static final short[][] levelStats;
    /**
     * Triples of frame index, first dying step and loop count for each values[3]; row 2 holds four
     * triples, one of which waits for step 5.
     */
    public static final byte[][] burstTable;
    private static final byte[][] frameTable = new byte[][]{ // indexed by state and direction
            {0, 0, 0, 0, 0, 0, 0, 0}, //0
            {0, 0, 0, 0, 0, 0, 0, 0}, //1
            {0, 0, 0, 0, 0, 0, 0, 0}, //2
            {0, 0, 0, 0, 0, 0, 0, 0}, //3

            {1, 1, 1, 1, 1, 1, 1, 1}, //4
            {1, 1, 1, 1, 1, 1, 1, 1}, //5
            {0, 0, 0, 0, 0, 0, 0, 0}, //6

    };
    /**
     * Offsets of the burst triples already shown in this dying sequence, stored as strings so
     * contains can match them.
     */
    public Vector burstsShown;

    public final void update() {
        // Reallocated on every call, so health and the remaining spawn pool restart from the
        // stats.
        values = new short[26];
        values[0] = values[1] = stats[17];
        values[2] = stats[18];
        values[3] = stats[19];
        values[4] = stats[20];
        values[6] = stats[22];
        // Bits of values[7]: 1 shooting, 2 targetable, 4 spawning, 8 spawn on death, 16 pickup, 32
        // timed moves, 64 single-use pickup.
        if (stats[29] != -1) {
            values[7] |= 1;
        }
        if (stats[23] == 0) {
            values[7] |= 2;
        }
        if (stats[33] != -1 || stats[34] != -1) {
            values[7] |= 4;
        }
        if (stats[24] == 0) {
            values[7] |= 8;
        }
        if (stats[38] != 0) {
            values[7] |= 16;
        }
        if (stats[18] != 0) {
            values[7] |= 32;
        }
        if (stats[39] == 1) {
            values[7] |= 64;
        }
        values[8] = stats[25];
        // Sector values are scaled to four fifths with truncation, so 50 becomes 40 and 7 becomes
        // 5.
        values[9] = (short) (stats[26] * 4 / 5);
        values[10] = stats[27];
        values[11] = (short) (stats[28] * 4 / 5);
        values[12] = stats[29];
        values[13] = stats[30];
        values[14] = stats[31];
        values[15] = stats[32];
        values[16] = stats[33];
        values[17] = stats[34];
        values[18] = stats[35];
        values[19] = stats[36];
        values[20] = stats[37];
        values[21] = stats[38];
        values[22] = stats[39];
        values[23] = stats[40];
        values[24] = stats[21];
        values[25] = stats[41];

        setState((short) 0);
        updateSpeed();
        updateSavedBounds(2);
    }

    public final void onStateChanged() {
        // stats[3] holds the state and stats[15] the direction; only the dying and dead rows
        // select frame 1.
        super.setFrame(frameTable[stats[3]][stats[15]]);
    }

    public final void setState(short state) {
        super.setState(state);
        // Entering state 4 removes the actor from GameWorld at once, before onDying has played its
        // bursts.
        if (state == 4) {
            GameWorld.removeActor(this);
            updateSavedBounds(1);
        }
    }

    public final void fitBoundsToBody() {
        short[] rect = getBodyRect();
        rect[0] -= stats[8];
        rect[1] -= stats[9];
        rect[2] -= stats[8];
        rect[3] -= stats[9];
        computeBounds(rect);
    }

    public final boolean dispatchState() {
        // counter is the 30-tick hit timer set by takeHit, counted down to zero here.
        if (counter > 0) {
            counter--;
        }
        // When tryStart returns true, no handler runs and false is returned; otherwise the current
        // state is handled and true is returned.
        if (!tryStart()) {
            switch (stats[3]) {
                default:
                    break;

                case 3:
                    onHit();
                    break;

                case 5:
                    onDead();
                    break;

                case 2:
                    onAttack();
                    break;

                case 0:
                    onIdle();
                    break;

                case 1:
                    onMove();
                    break;

                case 4:
                    onDying();
                    break;
            }
            return true;
        }
        return false;
    }

    public final void onIdle() {
        // Shooting: the reload timer drops every idle tick, and an attack starts only once it is
        // spent and the target lies inside the facing sector.
        if ((values[7] & 1) == 1) {
            timers[0]--;
            if (values[12] != -1 && timers[0] <= 0 && canReachTarget()) {
                setState((short) 2);
            }
        }
        // Spawning: while the player is inside getRect, a wave of at most values[19] units comes
        // from the pool values[20] every values[18] ticks; with 3 per wave and 2 left, 2 spawn and
        // the pool reaches 0.
        if ((values[7] & 4) == 4) {
            timers[1]--;
            if (values[20] > 0 && timers[1] <= 0 && canSeePlayer()) {
                short spawnCount = values[19];
                if (values[20] < spawnCount) {
                    spawnCount = values[20];
                }
                frameBounds = getHitRect();
                spawnUnits(frameBounds, spawnCount, 0);
                values[20] = (short) (values[20] - spawnCount);
                timers[1] = values[18];
            }
        }
        // Pickup: fires when the Manhattan distance to the player is under twice
        // Level.detectRange, and repeats every idle tick unless bit 64 ends it.
        if ((values[7] & 16) == 16 && Math.abs(stats[8] - GameWorld.player.stats[8]) + Math.abs(stats[9] - GameWorld.player.stats[9]) < Level.detectRange << 1) {
            switch (values[21]) {
                case 1:
                    GameWorld.player.addHealth(values[23]);
                    break;

                case 2:
                    PlayerUnit.abilityCharges++;
                    break;

                case 3:
                    // Cases 3 to 5 switch the player to stat row 0, 1 or 2; copying starts at
                    // index 2, so the player's slots 0 and 1 keep their current values.
                    GameWorld.selectedIndex = 0;
                    for (int i = 2; i < GameWorld.player.values.length; i++) {
                        GameWorld.player.values[i] = PlayerUnit.statTable[GameWorld.selectedIndex][i];
                    }

                    GameWorld.player.stats[6] = GameWorld.animIds[GameWorld.selectedIndex];
                    break;

                case 4:
                    GameWorld.selectedIndex = 1;
                    for (int i = 2; i < GameWorld.player.values.length; i++) {
                        GameWorld.player.values[i] = PlayerUnit.statTable[GameWorld.selectedIndex][i];
                    }

                    GameWorld.player.stats[6] = GameWorld.animIds[GameWorld.selectedIndex];
                    break;

                case 5:
                    GameWorld.selectedIndex = 2;
                    for (int i = 2; i < GameWorld.player.values.length; i++) {
                        GameWorld.player.values[i] = PlayerUnit.statTable[GameWorld.selectedIndex][i];
                    }
                    GameWorld.player.stats[6] = GameWorld.animIds[GameWorld.selectedIndex];
                    break;
            }
            // Flag 1024 and the dead state keep the pickup from firing again.
            if ((values[7] & 64) == 64) {
                setFlags(1024);
                setState((short) 5);
            }
        }
        // Once the body leaves the play area flag 16 is set, and then timers[2] counts down before
        // a move starts; onMove sets that timer to 30 after a hit.
        if ((values[7] & 32) == 32) {
            if (hasFlag(16)) {
                timers[2]--;
                if (timers[2] <= 0) {
                    setState((short) 1);
                }
            } else {
                short[] rect = getBodyRect();
                if (!Rand.rectsOverlap(rect, GameWorld.playArea)) {
                    setFlags(16);
                }
            }
        }
    }

    /**
     * Spawns up to count copies of the types in values[16] and values[17], picked at random.
     * Points on blocked tiles are skipped, so fewer may appear. Mode 0 places them inside rect;
     * mode 1 places them on a random edge.
     */
    private void spawnUnits(short[] rect, int count, int mode) {
        Vector choices = new Vector();
        if (values[16] != -1) {
            choices.addElement(String.valueOf(values[16]));
        }
        if (values[17] != -1) {
            choices.addElement(String.valueOf(values[17]));
        }
        if (choices.size() <= 0) {
            return;
        }
        int i = count;
        while (--i >= 0) {
            int actorId = Integer.parseInt((String) choices.elementAt(Rand.nextInt(choices.size())));
            short x, y;
            x = (short) (rect[0] + Rand.nextInt(rect[2] - rect[0]));
            y = (short) (rect[1] + Rand.nextInt(rect[3] - rect[1]));
            // Mode 1 keeps one random coordinate and snaps the other to an edge; a roll of 0 sets
            // y to the bottom edge rect[3].
            if (mode == 1) {
                switch (Rand.nextInt(4)) {
                    case 0:
                        y = rect[3];
                        break;

                    case 1:
                        x = rect[2];
                        break;

                    case 2:
                        y = rect[1];
                        break;

                    case 3:
                        x = rect[0];
                        break;
                }
            }
            if (!Level.isBlocked(x, y)) {
                Actor spawned;
                if ((spawned = GameWorld.cloneActor(GameWorld.actors[actorId])) != null) {
                    spawned.setPosition(x, y);
                    // Copies start with flags 16 and 8 set and 32, 64, 128 and 256 cleared, then
                    // take this actor's side: ally gives 32, enemy gives 128.
                    spawned.setFlags(16);
                    spawned.setFlags(8);
                    spawned.clearFlags(32);
                    spawned.clearFlags(64);
                    spawned.clearFlags(128);
                    spawned.clearFlags(256);
                    if (isAlly()) {
                        spawned.setFlags(32);
                    } else if (isEnemy()) {
                        spawned.setFlags(128);
                    }
                    // BattleActor copies enter state 1 from an idle wave (mode 0) or state 13 from
                    // a death spawn (mode 1); other types start idle.
                    if (spawned instanceof BattleActor) {
                        if (mode == 0) {
                            spawned.setState((short) 1);
                        } else if (mode == 1) {
                            spawned.setState((short) 13);
                        }
                    } else {
                        spawned.setState((short) 0);
                    }
                    GameWorld.registerActor(spawned);
                }
            }
        }
    }

    public final void onMove() {
        moveDirection(stats[15]);
        boolean hasTarget = hitTouching();
        // Leaving the map, inset by values[2] + 1, returns the actor to its start point and idle
        // with flag 16 cleared; a margin of 4 on a 100-wide map keeps x between 5 and 95.
        if (!Rand.pointInRect(stats[8], stats[9], values[2] + 1, values[2] + 1, Level.mapWidth - values[2] - 1, Level.mapHeight - values[2] - 1)) {
            clearFlags(16);
            setPosition(startX, startY);
            setState((short) 0);
            return;
        }
        // A hit ends the move and waits 30 idle ticks before the next one.
        if (hasTarget) {
            timers[2] = 30;
            setState((short) 0);
        }
    }

    public final void onAttack() {
        // Shots fire only on the first tick of the attack state, and then the reload and the
        // return to idle follow at once.
        stepCount++;
        if (stepCount == 1) {
            short[] hitRect = getHitRect();
            int sx, sy;
            short ex, ey;
            int count = Rand.nextInt(values[15] + 1);
            Actor player = findNearestTarget();
            if (player != null) {
                ex = player.stats[8];
                ey = player.stats[9];
                int i = count;
                while (--i >= 0) {
                    // Each shot starts on the side of the hit rectangle that faces the target. A
                    // target right of and below it uses the bottom-right corner, and one level
                    // with it uses a random point on the right edge.
                    if (ex > hitRect[2]) {
                        if (ey > hitRect[3]) {
                            sx = hitRect[2];
                            sy = hitRect[3];
                        } else if (ey < hitRect[1]) {
                            sx = hitRect[2];
                            sy = hitRect[1];
                        } else {
                            sx = hitRect[2];
                            sy = hitRect[1] + Rand.nextInt(hitRect[3] - hitRect[1]);
                        }
                    } else if (ex < hitRect[0]) {
                        if (ey > hitRect[3]) {
                            sx = hitRect[0];
                            sy = hitRect[3];
                        } else if (ey < hitRect[1]) {
                            sx = hitRect[0];
                            sy = hitRect[1];
                        } else {
                            sx = hitRect[0];
                            sy = hitRect[1] + Rand.nextInt(hitRect[3] - hitRect[1]);
                        }
                    } else if (ey > hitRect[3]) {
                        sx = hitRect[0] + Rand.nextInt(hitRect[2] - hitRect[0]);
                        sy = hitRect[3];
                    } else {
                        sx = hitRect[0] + Rand.nextInt(hitRect[2] - hitRect[0]);
                        sy = hitRect[1];
                    }
                    // Projectile kind follows the shooter's side: 21 enemy, 25 ally, 29 neutral;
                    // values[13] is also the contact damage in tryTarget.
                    Projectile.fireAt(sx, sy, values[12], ex, ey, isEnemy() ? 21 : (isAlly() ? 25 : 29), values[13]);
                }
            }
            timers[0] = values[14];
            setState((short) 0);
        }
    }

    public final void onDead() {
        // Once values[4] is zero and the offset has settled, flags 16 and 8 are cleared; these are
        // the same two flags spawnUnits sets.
        if ((values[4] == 0) && isOffsetZero()) {
            clearFlags(16);
            clearFlags(8);
        }
    }

    public final void onDying() {
        stepCount++;
        // On the first dying tick, bit 8 deals one last contact hit and releases at most 4 units
        // from the remaining pool onto the body edges.
        if (stepCount == 1 && (values[7] & 8) == 8) {
            hitTouching();
            short count = values[20];
            if (count > 4) {
                count = 4;
            }
            spawnUnits(getBodyRect(), count, 1);
        }
        if (values[3] != -1) {
            byte[] w = burstTable[values[3]];
            int tx, ty;
            for (int j = 0; j < w.length; j += 3) {
                // Each triple fires once, when the dying step reaches its start step, at a random
                // point in the body, using timer group 100, which paint draws.
                if (stepCount >= w[j + 1] && !burstsShown.contains(String.valueOf(j))) {
                    short[] b = getBodyRect();
                    tx = b[0] + Rand.nextInt(b[2] - b[0]);
                    ty = b[1] + Rand.nextInt(b[3] - b[1]);
                    addEffect(effectsAnim, (short) w[j + 0], tx, ty, 0, 0, true, w[j + 2], 100);
                    burstsShown.addElement(String.valueOf(j));
                }
            }
            // All triples are shown when the list size reaches the triple count, for example 12
            // bytes give 4; the list is cleared so a later death starts fresh.
            if (burstsShown.size() >= w.length / 3) {
                burstsShown.removeAllElements();
                setState((short) 5);
            }
        } else {
            setState((short) 5);
        }
    }

    public final boolean canBeTargeted() {
        if (!super.canBeTargeted()) {
            return false;
        }
        if ((values[7] & 2) == 2) {
            return true;
        }
        return false;
    }

    public final boolean takeHit(int x, int y, int kind, int damage) {
        if (!canBeTargeted()) {
            return false;
        }
        // Flags 64 and 256 set the 30-tick counter that dispatchState counts down.
        if (hasFlag(64) || hasFlag(256)) {
            counter = 30;
        }
        addHealth(-damage);
        if (values[0] <= 0) {
            if ((values[7] & 32) == 32) {
                values[2] = 0;
            }
            // A negative values[3] pays no reward; 0 to 5 index levelStats.
            if (values[3] >= 0) {
                GameWorld.addReward(levelStats[values[3]][0], levelStats[values[3]][1]);
            }
            setState((short) 4);
            fitBoundsToBody();
        }
        return true;
    }

    public final void paint(Graphics g, int camX, int camY) {
        super.paint(g, camX, camY);
        paintEffects(g, camX, camY, 100);
        if (canBeTargeted()) {
            // Marker types 0 to 2 draw a ring: frame 89 for enemies or flag 256, and frame 88 for
            // allies or flag 64. Neutral actors without those flags get no ring.
            if (values[24] == 0 || values[24] == 1 || values[24] == 2) {
                if (!isEnemy() && !hasFlag(256)) {
                    if (isAlly() || hasFlag(64)) {
                        GameWorld.drawFrame(g, (byte) 0, 88, camX, camY);
                    }
                } else {
                    GameWorld.drawFrame(g, (byte) 0, 89, camX, camY);
                }
            }
            paintMark(g, camX, camY);
        }
        paintHealthBar(g, camX, camY);
        if (values[24] != 3 && values[24] != 4 && values[24] != 5) {
            paintAttachments(g);
        }
    }

    // true when any candidate was hit
    private boolean hitTouching() {
        boolean hit = false;
        short[] hitRect = getHitRect();
        Actor actor;
        // Enemies hit players and allies, and allies hit enemies. Neutral actors hit every other
        // unit lacking type flag 1 plus every player. Every candidate is tried, so one call can
        // damage several.
        if (isEnemy()) {
            for (int i = 0; i < GameWorld.players.length; i++) {
                hit |= tryTarget(GameWorld.players[i], hitRect);
            }
            int i = GameWorld.allyCount;
            while (--i >= 0) {
                hit |= tryTarget(GameWorld.actors[GameWorld.allyIds[i]], hitRect);
            }
        } else if (isAlly()) {
            int i = GameWorld.enemyCount;
            while (--i >= 0) {
                hit |= tryTarget(GameWorld.actors[GameWorld.enemyIds[i]], hitRect);
            }
        } else {
            int i = GameWorld.unitCount;
            while (--i >= 0) {
                if (((actor = GameWorld.actors[GameWorld.unitIds[i]]) != null) && actor != this && !Actor.hasTypeFlag(actor, 1)) {
                    hit |= tryTarget(actor, hitRect);
                }
            }
            int i2 = GameWorld.players.length;
            while (--i2 >= 0) {
                if (GameWorld.players[i2] == null) {
                    continue;
                }
                hit |= tryTarget(GameWorld.players[i2], hitRect);
            }
        }
        return hit;
    }

    /**
     * Deals values[13] damage from this actor's position, and returns true only when the actor is
     * targetable and its body overlaps hitRect.
     */
    private boolean tryTarget(Actor actor, short[] hitRect) {
        if (actor == null) {
            return false;
        }
        if (actor.canBeTargeted()) {
            if (!Rand.rectsOverlap(hitRect, actor.getBodyRect())) {
                return false;
            }
            actor.takeHit(stats[8], stats[9], 1, values[13]);
            return true;
        }
        return false;
    }

    public final boolean canSeePlayer() {
        short[] r = getRect();
        Actor player;
        if ((player = GameWorld.player) != null) {
            return Rand.pointInRect(player.stats[8], player.stats[9], r[0], r[1], r[2], r[3]);
        }
        return false;
    }

    public final boolean canReachTarget() {
        Actor player = findNearestTarget();
        short[] hitRect = getHitRect();
        // The sector is centred on the hit rectangle, turned to the facing direction, and sized by
        // values[10] and values[11].
        if (player != null && Rand.inSector(Actor.directionAngle(stats[15], 8), (hitRect[0] + hitRect[2]) >> 1, (hitRect[1] + hitRect[3]) >> 1, values[10], values[11], player.stats[8], player.stats[9])) {
            return true;
        }
        return false;
    }

    public Enemy() {
        // timers[0] is the reload, timers[1] the wave delay and timers[2] the move delay; all
        // start at zero, so the first attack or wave is not delayed.
        timers = new int[10];
        burstsShown = new Vector();
    }

    static {
        effectsAnim = GameWorld.animIds[71];
        levelStats = new short[][]{
                {1, 200}, {2, 200}, {2, 200}, {3, 300}, {5, 500}, {8, 800}
        };
        burstTable = new byte[][]{
                {57, 0, 1}, {58, 0, 1},
                {8, 0, 1, 58, 0, 1, 58, 5, 1, 60, 0, 1},
                {8, 0, 1, 8, 4, 1, 58, 0, 1, 58, 5, 1, 58, 10, 1, 60, 0, 1},
                {8, 0, 1, 8, 4, 1, 8, 10, 1, 8, 3, 1, 59, 5, 1, 60, 0, 1},
                {8, 0, 1, 8, 2, 1, 59, 0, 1, 59, 3, 1, 60, 0, 1},
        };
    }
}
