/**
 * Makes itself the single GameWorld.activeTrigger when the player stands inside its rectangle or
 * forceActivate is set. The previous trigger is retired, the trigger data for stats[1] is loaded,
 * player 0 returns to state 0 if it carries flag 8, and the key state is cleared.
 */
public final class ZoneTrigger extends Actor {
    public boolean forceActivate;

    public final void update() {
    }

    public final void onStateChanged() {
    }

    public final boolean dispatchState() {
        // In mode 1, a true tryStart makes dispatchState return false; mode 0 skips activation
        // while this is already the active trigger.
        if (stats[7] == 1 && tryStart()) {
            return false;
        }
        if (stats[7] == 0 && GameWorld.activeTrigger != this) {
            Actor player = GameWorld.player;
            short[] r = getRect();
            if (forceActivate || Rand.pointInRect(player.stats[8], player.stats[9], r[0], r[1], r[2], r[3])) {
                if (GameWorld.activeTrigger != null && GameWorld.activeTrigger != this) {
                    GameWorld.activeTrigger.trackIndex = -1;
                    GameWorld.activeTrigger.setFlags(1024);
                }
                GameWorld.triggerData = GameWorld.findTrigger(stats[1]);
                GameWorld.activeTrigger = this;
                GameWorld.triggerIndex = -1;
                for (int i = 0; i < 1; i++) {
                    if (GameWorld.players[i].hasFlag(8)) {
                        GameWorld.players[i].setState((short) 0);
                    }
                }
                KeyState.resetKeys();
            }
        }
        return true;
    }

    public ZoneTrigger() {
        forceActivate = false;
    }
}
