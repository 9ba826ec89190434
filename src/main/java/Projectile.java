/** A shot: flies toward its target point or along its direction, hits the first actor of the other side, then bursts. */
public final class Projectile extends Actor {
    /**
     * Pixels travelled per tick.
     */
    private static final int SPEED = 10;
    private int angle;
    private int range;
    private int side;
    private int damage;

    // side: 25 from our side, 21 from the enemy, 29 from neither (hits both)
    public static final void fireAt(int x, int y, int type, int targetX, int targetY, int side, int damage) {
        // The range is the distance to the target, so the shot stops there: aimed from (0, 0) at
        // (30, 40), it flies 50 px and arrives after 5 ticks.
        launch(x, y, type, side, damage, Rand.angle(targetX - x, targetY - y), Rand.distance(targetX - x, targetY - y));
    }

    public static final void fire(int x, int y, int type, int side, int damage, int direction) {
        // Flies along one of 8 directions to a fixed range of 200 px.
        launch(x, y, type, side, damage, Actor.directionAngle(direction, 8), 200);
    }

    private static void launch(int x, int y, int type, int side, int damage, int angle, int range) {
        // With no free slot, no shot is made.
        int id = GameWorld.freeId();
        if (id < 0) {
            return;
        }
        Projectile shot = new Projectile();
        shot.angle = angle;
        shot.range = range;
        shot.side = side;
        shot.damage = damage;
        // The row follows the stage-row layout: class 70, id, flags 16, the shot animation in [6]
        // and the type as its sequence in [7], then the position.
        shot.joinStage(new short[] {70, (short) id, 16, 1, 0, -1, GameWorld.animIds[71], (short) type, (short) x, (short) y});
    }

    // a shot's course is set when it is launched
    public final void update() {
    }

    public final void onStateChanged() {
    }

    public final boolean dispatchState() {
        // State 4 is the burst; the slot is freed only once the burst has played out.
        if (stats[3] == 4) {
            // the burst has played
            if (isOffsetZero()) {
                GameWorld.actors[stats[1]] = null;
            }
            return true;
        }
        // Distance grows 10 px per tick and is capped at the range; with a range of 25 the shot
        // goes 10, 20, then 25.
        int travelled = Math.min(stepCount++ * SPEED + SPEED, range);
        stats[8] = (short) (startX + Rand.offsetX(travelled, angle));
        stats[9] = (short) (startY + Rand.offsetY(travelled, angle));
        boolean hit = false;
        // Scanning stops at the first hit. Side 29 hits anyone, 25 hits enemies, and anything else
        // hits allies.
        for (int i = 0; i < GameWorld.actors.length && !hit; i++) {
            Actor a = GameWorld.actors[i];
            if (a != null && !(a instanceof Projectile) && a.canBeTargeted() && (side == 29 || (side == 25 ? a.isEnemy() : a.isAlly()))) {
                short[] body = a.getBodyRect();
                // A hit needs both the point inside the body and takeHit agreeing, so a refused
                // hit lets the shot fly on.
                hit = Rand.pointInRect(stats[8], stats[9], body[0], body[1], body[2], body[3]) && a.takeHit(stats[8], stats[9], 0, damage);
            }
        }
        // The shot ends on a hit, at full range, or inside a blocked cell.
        if (hit || travelled == range || Level.isBlocked(stats[8], stats[9])) {
            // Type 5 bursts as a blast with frame 57; every other type uses frame 58.
            if (stats[7] == 5) {
                blast();
            }
            stats[3] = 4;
            setFrame(stats[7] == 5 ? (short) 57 : (short) 58);
        }
        return true;
    }

    // the grenade hurts every enemy near the point it reached
    private void blast() {
        for (int i = 0; i < GameWorld.actors.length; i++) {
            Actor a = GameWorld.actors[i];
            // Any targetable enemy within 40 px of the burst point takes a hit of kind 1.
            if (a != null && a.isEnemy() && a.canBeTargeted() && Rand.distance(a.stats[8] - stats[8], a.stats[9] - stats[9]) < 40) {
                a.takeHit(stats[8], stats[9], 1, damage);
            }
        }
    }
}
