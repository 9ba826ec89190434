/**
 * Decides a success or failure outcome from level conditions. update copies threshold stats into
 * values. While the instance is active, each dispatchState checks a success group, values[13] to
 * [20], where every enabled check must pass, then a failure group, values[22] to [29], where any
 * passing check suffices. Each check hands the elapsed time, or a count of allies, units or
 * enemies without flag 1024, to GameWorld.checkCondition. The first decision is written to the
 * static outcome and deactivates the instance.
 */
public final class TimedSpawner extends Actor {

    /**
     * Cleared once either group decides, and after that dispatchState returns false on every call.
     */
    private boolean active;
    /**
     * Static, so it is shared by all instances: 0 while undecided, 1 after success, -1 after
     * failure; each active call first resets it to 0.
     */
    public static byte outcome;

    public final void update() {
        values = new short[30];
        values[7] = stats[15];
        values[8] = stats[35];
        values[9] = stats[16];
        values[10] = stats[17];
        values[11] = stats[18];
        values[12] = 0;
        values[13] = stats[19];
        // Time thresholds are scaled by 60000 / GameWorld.tempo and stored as short, so stat 2 at
        // tempo 120 gives 1000, and results above 32767 wrap.
        values[14] = (short) (stats[20] * 60000 / GameWorld.tempo);
        values[15] = stats[21];
        values[16] = stats[22];
        values[17] = stats[23];
        values[18] = stats[24];
        values[19] = stats[25];
        values[20] = stats[26];
        values[21] = 0;
        values[22] = stats[27];
        values[23] = (short) (stats[28] * 60000 / GameWorld.tempo);
        values[24] = stats[29];
        values[25] = stats[30];
        values[26] = stats[31];
        values[27] = stats[32];
        values[28] = stats[33];
        values[29] = stats[34];
        clearFlags(16);
    }

    public final void onStateChanged() {
    }

    public final boolean dispatchState() {
        if (!active) {
            return false;
        }
        outcome = 0;
        if (outcome != -1) {
            int count = 0;
            // A player carrying flag 1024 blocks success.
            boolean ready = !GameWorld.player.hasFlag(1024);
            // With all four success checks disabled (-1), success is never reached; only failure
            // can end the tracking.
            if (values[13] == -1 && values[15] == -1 && values[17] == -1 && values[19] == -1) {
                ready = false;
            }
            // Each enabled success check is ANDed in, and later checks are skipped once ready is
            // false.
            if (ready && values[13] != -1) {
                ready &= GameWorld.checkCondition(GameWorld.elapsed, values[13], values[14]);
            }
            if (ready && values[15] != -1) {
                int alive = 0;
                for (int i = 0; i < GameWorld.allyCount; i++) {
                    Actor actor;
                    if ((actor = GameWorld.actors[GameWorld.allyIds[i]]) != null && !actor.hasFlag(1024)) {
                        alive++;
                    }
                }
                ready &= GameWorld.checkCondition(alive, values[15], values[16]);
            }
            if (ready && values[17] != -1) {
                int alive = 0;
                for (int i = 0; i < GameWorld.unitCount; i++) {
                    Actor actor;
                    if ((actor = GameWorld.actors[GameWorld.unitIds[i]]) != null && !actor.hasFlag(1024)) {
                        alive++;
                    }
                }
                ready &= GameWorld.checkCondition(alive, values[17], values[18]);
            }
            if (ready && values[19] != -1) {
                int alive = 0;
                for (int i = 0; i < GameWorld.enemyCount; i++) {
                    try {
                        Actor actor;
                        if ((actor = GameWorld.actors[GameWorld.enemyIds[i]]) != null && !actor.hasFlag(1024)) {
                            alive++;
                        }
                    } catch (Exception exception) {
                        System.out.println(i);
                    }
                }
                ready &= GameWorld.checkCondition(alive, values[19], values[20]);
            }
            if (ready) {
                outcome = 1;
                active = false;
            }
        }
        if (outcome != 1) {
            boolean done;
            // Failure starts true when the player carries flag 1024; otherwise the enabled checks
            // are ORed in, and evaluation stops at the first that passes.
            if (!(done = GameWorld.player.hasFlag(1024)) && values[22] != -1) {
                done |= GameWorld.checkCondition(GameWorld.elapsed, values[22], values[23]);
            }
            if (!done && values[24] != -1) {
                int alive = 0;
                for (int i = 0; i < GameWorld.allyCount; i++) {
                    Actor actor;
                    if ((actor = GameWorld.actors[GameWorld.allyIds[i]]) != null && !actor.hasFlag(1024)) {
                        alive++;
                    }
                }
                done |= GameWorld.checkCondition(alive, values[24], values[25]);
            }
            if (!done && values[26] != -1) {
                int alive = 0;
                for (int i = 0; i < GameWorld.unitCount; i++) {
                    Actor actor;
                    if ((actor = GameWorld.actors[GameWorld.unitIds[i]]) != null && !actor.hasFlag(1024)) {
                        alive++;
                    }
                }
                done |= GameWorld.checkCondition(alive, values[26], values[27]);
            }
            if (!done && values[28] != -1) {
                int alive = 0;
                for (int i = 0; i < GameWorld.enemyCount; i++) {
                    Actor actor;
                    if ((actor = GameWorld.actors[GameWorld.enemyIds[i]]) != null && !actor.hasFlag(1024)) {
                        alive++;
                    }
                }
                done |= GameWorld.checkCondition(alive, values[28], values[29]);
            }
            if (done) {
                outcome = -1;
                active = false;
            }
        }
        // Returns true on every active call, including the one that decides the outcome.
        return true;
    }

    public TimedSpawner() {
        active = true;
    }

}
