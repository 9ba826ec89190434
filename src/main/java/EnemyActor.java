/*
 * Runs an enemy as a per-tick state machine that guards its post until the player enters its rect,
 * then chases, turns toward the nearest target and picks between attack runs, volleys and melee.
 * dispatchState first applies contact damage to any overlapping player through scanForTargets,
 * then runs the handler for the state held in stats[3]. Damage from takeHit lowers health at once,
 * and at zero the actor enters dying, which plays burst effects before the dead state. The static
 * attackCount is shared by every EnemyActor, so attacks by all of them together decide when one is
 * sent to move again.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EnemyActor
  extends Actor
{
  /**
   * Frame per state (row) and facing stats[15] (column), read by onStateChanged.
   */
  private static final byte[][] frameTable = {
    { 0, 0, 0, 0, 0, 0, 0, 0 }, 
    { 1, 3, 2, 4, 1, 3, 2, 4 }, 
    { 5, 5, 5, 5, 5, 5, 5, 5 }, 
    { 8, 8, 8, 8, 8, 8, 8, 8 }, 
    { 9, 9, 9, 9, 9, 9, 9, 9 }, 
    { 9, 9, 9, 9, 9, 9, 9, 9 }, 
    new byte[0], 
    { 0, 0, 0, 0, 0, 0, 0, 0 }, 
    { 3, 3, 3, 3, 3, 3, 3, 3 }, 
    { 4, 4, 4, 4, 4, 4, 4, 4 }, 
    { 7, 7, 7, 7, 7, 7, 7, 7 }, 
    { 6, 6, 6, 6, 6, 6, 6, 6 } };
  /**
   * Idle delay after an attack or a failed move, loaded from values[14].
   */
  private int waitTimer;
  /**
   * Ticks to rest in the guard state after returning to the start point.
   */
  private int restTicks;
  /**
   * Set the first time the player enters the guard rect and never cleared, so
   * GameWorld.onAreaEntered is called once per actor.
   */
  private boolean areaEntered;
  /**
   * Target chosen in onIdle and read by the volley and the ranged attacks; cleared after each
   * attack.
   */
  public Actor lastTarget;
  public static int attackCount;
  /**
   * Indices of burst entries already shown while dying, stored as strings.
   */
  public Vector burstsShown;
  public int recoilDirection;
  /**
   * Ticks since the last facing step, compared with values[15] in turnToward.
   */
  public int turnTicks;
  
  public EnemyActor()
  {
    this.restTicks = 0;
    this.areaEntered = false;
    this.burstsShown = new Vector();
    this.recoilDirection = 0;
    this.turnTicks = 0;
  }
  
  public final void update()
  {
    this.values = new short[18];
    this.values[0] = (this.values[1] = this.stats[17]);
    this.values[3] = this.stats[18];
    this.values[4] = this.stats[19];
    this.values[6] = this.stats[20];
    this.values[8] = this.stats[21];
    // Four fifths of stats[22], e.g. 50 becomes 40.
    this.values[9] = ((short)(this.stats[22] * 4 / 5));
    this.values[12] = this.stats[23];
    this.values[13] = this.stats[24];
    this.values[14] = this.stats[25];
    this.values[15] = this.stats[26];
    this.values[16] = this.stats[27];
    this.values[17] = this.stats[28];
    updateSavedBounds(0);
    // Every enemy starts out guarding, a state in which takeHit ignores damage.
    setState((short)7);
    updateSpeed();
  }
  
  public final void onStateChanged()
  {
    super.setFrame((short)frameTable[this.stats[3]][this.stats[15]]);
  }
  
  public final void setState(short state)
  {
    super.setState(state);
    // Entering state 4 (dying) reports the death to GameWorld at once.
    if (state == 4) {
      GameWorld.onActorDeath(this);
    }
  }
  
  public final boolean dispatchState()
  {
    if (this.counter > 0) {
      this.counter -= 1;
    }
    // Contact damage runs before tryStart, so it applies even on ticks when the state handler is
    // skipped.
    scanForTargets();
    if (tryStart()) {
      return false;
    }
    switch (this.stats[3])
    {
    case 7: 
      updateGuard();
      break;
    case 9: case 8: 
      updateAttackRun();
      break;
    case 4: 
      onDying();
      break;
    case 2: case 10: 
      onAttack();
      break;
    case 0: 
      onIdle();
      break;
    case 1: 
      onMove();
      break;
    case 5: 
      onDead();
      break;
    case 11: 
      // State 11 falls through into the empty cases for states 3 and 6, which do nothing.
      updateVolley();
    case 3: case 6: }
    return true;
  }
  
  public final void updateVolley()
  {
    this.stepCount += 1;
    // Fires only on the first step; stats[0] 20 fires two shots, 10 left of and 50 right of the
    // hit rect's first corner. The last argument is 4 when this actor's y exceeds the target's y
    // minus 50, else Rand.between(0, 4). Needs lastTarget, which onIdle sets before choosing state
    // 11.
    if (this.stepCount == 1)
    {
      this.frameBounds = getHitRect();
      if (this.stats[0] == 20)
      {
        Projectile.fire(this.frameBounds[0] - 10, this.frameBounds[1], 8, 
          isEnemy() ? 21 : isAlly() ? 25 : 29, this.values[13], this.stats[9] > this.lastTarget.stats[9] - 50 ? 4 : Rand.between(0, 4));
        Projectile.fire(this.frameBounds[0] + 50, this.frameBounds[1], 8, 
          isEnemy() ? 21 : isAlly() ? 25 : 29, this.values[13], this.stats[9] > this.lastTarget.stats[9] - 50 ? 4 : Rand.between(0, 4));
      }
      else
      {
        Projectile.fire(this.frameBounds[0], this.frameBounds[1], 8, 
          isEnemy() ? 21 : isAlly() ? 25 : 29, this.values[13], this.stats[9] > this.lastTarget.stats[9] - 50 ? 4 : Rand.between(0, 4));
      }
    }
    // Once the state ends, counts one attack toward the shared total and waits values[14] ticks in
    // idle.
    if (isOffsetZero())
    {
      attackCount += 1;
      this.lastTarget = null;
      this.waitTimer = this.values[14];
      setState((short)0);
    }
  }
  
  public final void updateAttackRun()
  {
    setMoveSpeed((short)2);
    // Heads along direction 2 or 6 depending on which side of the player the actor is on, at speed
    // 2; states 8 and 9 behave the same here.
    if (this.stats[8] < GameWorld.player.stats[8]) {
      this.stats[16] = 2;
    } else {
      this.stats[16] = 6;
    }
    boolean moved = moveDirection(this.stats[16]);
    // Within 3 of the player's x, an even roll picks state 2 or 10; a blocked step in the same
    // tick then overrides that with idle.
    if (Math.abs(this.stats[8] - 
      GameWorld.player.stats[8]) < 3)
    {
      if (Rand.chance(500, 1000)) {
        setState((short)2);
      } else {
        setState((short)10);
      }
    }
    if (!moved)
    {
      this.waitTimer = this.values[14];
      setState((short)0);
    }
  }
  
  public final void onMove()
  {
    boolean moved = false;
    // After guarding, chases the nearest target at speed 4 until more than 120 from the start;
    // after idle, heads back to the start.
    if (this.lastState == 7)
    {
      setMoveSpeed((short)4);
      Actor other;
      if ((other = findNearestTarget()) != null) {
        this.stats[16] = directionToActor(other);
      }
      moved = moveDirection(this.stats[16]);
      if (Rand.distance(this.stats[8] - this.startX, this.stats[9] - this.startY) > 120)
      {
        this.waitTimer = this.values[14];
        setState((short)0);
      }
    }
    else if (this.lastState == 0)
    {
      setMoveSpeed((short)4);
      this.stats[16] = directionToPoint(this.startX, this.startY);
      moved = moveDirection(this.stats[16]);
      // Within 10 of the start it snaps onto it, rests 20 ticks and guards again.
      if (Rand.distance(this.stats[8] - this.startX, this.stats[9] - this.startY) < 10)
      {
        moveTo(this.startX, this.startY);
        this.restTicks = 20;
        setState((short)7);
      }
    }
    if (!moved)
    {
      this.waitTimer = this.values[14];
      setState((short)0);
    }
  }
  
  public final void updateGuard()
  {
    if (this.restTicks > 0)
    {
      this.restTicks -= 1;
      return;
    }
    short[] bounds = getRect();
    // The player's position is tested against getRect, and entering it starts the chase in state
    // 1.
    if (Rand.pointInRect(GameWorld.player.stats[8], GameWorld.player.stats[9], bounds[0], bounds[1], bounds[2], bounds[3]))
    {
      if (!this.areaEntered)
      {
        this.areaEntered = true;
        GameWorld.onAreaEntered(bounds, 15);
      }
      setState((short)1);
    }
  }
  
  public final void onIdle()
  {
    // Once all enemies together pass six attacks, the count resets and this one is set to move;
    // the checks below can still replace that state in the same tick.
    if (attackCount > 6)
    {
      attackCount = 0;
      setState((short)1);
    }
    boolean moved = false;
    Actor other;
    if ((other = findNearestTarget()) != null)
    {
      this.stats[16] = directionToActor(other);
      // Turning goes on even while waitTimer runs, so the actor is usually facing the target when
      // the wait ends.
      moved = turnToward();
    }
    if (this.waitTimer > 0)
    {
      this.waitTimer -= 1;
      return;
    }
    // Attacks need the facing to match and values[12] not to be -1. A Rand.chance roll of 400 over
    // 1000 starts an attack run (state 8 when at or left of the player, else 9); otherwise a
    // volley.
    if (moved)
    {
      this.lastTarget = findNearestTarget();
      if ((this.values[12] != -1) && (this.lastTarget != null)) {
        if (Rand.chance(400, 1000))
        {
          if (this.stats[8] <= GameWorld.player.stats[8])
          {
            setState((short)8);
          }
          else
          {
            setState((short)9);
            return;
          }
        }
        else {
          setState((short)11);
        }
      }
    }
  }
  
  public final void onAttack()
  {
    this.stepCount += 1;
    if (this.stepCount == 1) {
      this.frameBounds = getHitRect();
    }
    // stats[0] 21 fires one to three projectiles when isFrameReached, stacked 16 apart in state 2
    // or 20 apart in state 10; other actors test melee overlap instead.
    if ((this.stats[0] == 21) && (this.stats[3] == 2)) {
      if (isFrameReached())
      {
        this.frameBounds = getHitRect();
        int count = Rand.between(1, 3);
        for (int index = 0; index < count; index++) {
          Projectile.fireAt(this.frameBounds[0], this.frameBounds[1] + index * 16, 6, this.lastTarget.stats[8], this.lastTarget.stats[9], 
            isEnemy() ? 21 : isAlly() ? 25 : 29, this.values[13]);
        }
      }
    } else if ((this.stats[0] == 21) && (this.stats[3] == 10)) {
      if (isFrameReached())
      {
        this.frameBounds = getHitRect();
        int count = Rand.between(1, 3);
        for (int index = 0; index < count; index++) {
          Projectile.fireAt(this.frameBounds[0], this.frameBounds[1] + index * 20, 0, this.lastTarget.stats[8], this.lastTarget.stats[9], 
            isEnemy() ? 21 : isAlly() ? 25 : 29, this.values[13]);
        }
      }
    } else if (isFrameReached()) {
      scanForHit();
    }
    if (isOffsetZero())
    {
      attackCount += 1;
      this.lastTarget = null;
      this.waitTimer = this.values[14];
      setState((short)0);
    }
  }
  
  public final void onDying()
  {
    // values[2] is used up as the remaining knockback steps along recoilDirection.
    if (this.values[2] > 0)
    {
      this.values[2] -= 1;
      moveDirection(this.recoilDirection);
    }
    this.stepCount += 1;
    if (this.values[3] != -1)
    {
      // entries of three: effect sequence, start step, loops
      byte[] wave = Enemy.burstTable[this.values[3]];
      for (int index = 0; index < wave.length; index += 3) {
        // Each entry shows once, when stepCount reaches its start step; e.g. a six-byte table has
        // entries at 0 and 3, and dying ends when both are recorded.
        if ((this.stepCount >= wave[(index + 1)]) && 
          (!this.burstsShown.contains(String.valueOf(index))))
        {
          short[] body = getBodyRect();
          // The burst position is random inside the body rect.
          int x = body[0] + Rand.nextInt(body[2] - body[0]);
          int y = body[1] + Rand.nextInt(body[3] - body[1]);
          addEffect(Enemy.effectsAnim, (short)wave[(index + 0)], x, y, 0, 0, true, wave[(index + 2)], 100);
          
          this.burstsShown.addElement(String.valueOf(index));
        }
      }
      if (this.burstsShown.size() >= wave.length / 3)
      {
        // Emptied on leaving dying, so burstsShown starts empty next time.
        this.burstsShown.removeAllElements();
        setState((short)5);
      }
    }
    else
    {
      // With no burst table (values[3] is -1), dying ends at once.
      setState((short)5);
    }
  }
  
  public final void onDead()
  {
    // Remaining knockback is finished before anything else.
    if (this.values[2] > 0)
    {
      this.values[2] -= 1;
      moveDirection(this.recoilDirection);
      return;
    }
    // With values[4] 0, once isOffsetZero holds, reports the defeat and clears flags 16 and 8.
    if (this.values[4] == 0) {
      if (isOffsetZero())
      {
        GameWorld.onEnemyDefeated();
        clearFlags(16);
        clearFlags(8);
      }
    }
  }
  
  public final void onHit() {}
  
  public final void setMoveSpeed(short speed)
  {
    this.values[2] = speed;
  }
  
  public final boolean takeHit(int x, int y, int kind, int damage)
  {
    // Guarding enemies and untargetable ones ignore hits; accepted damage is applied at once, and
    // health at or below zero starts dying.
    if (this.stats[3] == 7) {
      return false;
    }
    if (!canBeTargeted()) {
      return false;
    }
    if ((hasFlag(64)) || (hasFlag(256))) {
      this.counter = 30;
    }
    addHealth(-damage);
    if (this.values[0] <= 0) {
      setState((short)4);
    }
    return true;
  }
  
  public final void paint(Graphics g, int x, int y)
  {
    // In states 0 and 3 the drawn offset follows the facing.
    if ((this.stats[3] == 0) || (this.stats[3] == 3)) {
      this.offset[0] = this.stats[15];
    }
    Animation anim = null;
    try
    {
      short animId;
      // Early returns skip the effects, mark, health bar and attachments, while an exception skips
      // only the animation draw.
      if ((animId = this.stats[6]) < 0) {
        return;
      }
      if ((anim = GameWorld.animations[animId]) == null)
      {
        System.out.println(">>paint(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation\n\tactorID=" + 
          this.stats[1] + 
          "\n\tclassID=" + 
          this.stats[0]);
        
        return;
      }
      if (this.stats[7] < 0) {
        return;
      }
      anim.applyFramesAndDraw(g, this.stats[7], this.offset[0], x, y, false, null);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    paintEffects(g, x, y, 100);
    if (canBeTargeted()) {
      paintMark(g, x, y);
    }
    paintHealthBar(g, x, y);
    paintAttachments(g);
  }
  
  public final boolean turnToward()
  {
    // Example: from 1 toward 6 the gap is 5, which is over 4, so the facing steps down through 0
    // and 7 to 6.
    if (this.stats[15] != this.stats[16])
    {
      // turn the shorter way round the eight directions
      if (((this.stats[16] > this.stats[15]) && (this.stats[16] - this.stats[15] <= 4)) || 
        ((this.stats[16] < this.stats[15]) && (this.stats[15] - this.stats[16] > 4)))
      {
        // With values[15] 3, the first step comes on the fourth call and later ones every third
        // call, since turnTicks restarts at 0 and is then incremented.
        if (this.turnTicks >= this.values[15])
        {
          this.stats[15] = ((short)(this.stats[15] + 1));
          this.turnTicks = 0;
        }
        if (this.stats[15] > 7) {
          this.stats[15] = 0;
        }
      }
      else
      {
        if (this.turnTicks >= this.values[15])
        {
          this.stats[15] = ((short)(this.stats[15] - 1));
          this.turnTicks = 0;
        }
        if (this.stats[15] < 0) {
          this.stats[15] = 7;
        }
      }
      this.turnTicks += 1;
      return false;
    }
    // Returns true only when already facing stats[16].
    this.turnTicks = 0;
    return true;
  }
  
  private boolean tryHit(Actor other, short[] rect, int damage)
  {
    if ((other != null) && (other.canBeTargeted()))
    {
      short[] bounds = other.getBodyRect();
      // True means the rect overlapped, whatever takeHit returned; the hit point is the other
      // actor's values[8] and values[9], with kind 1.
      if (Rand.rectsOverlap(rect, bounds)) {
        other.takeHit(other.values[8], other.values[9], 1, damage);
      } else {
        return false;
      }
      return true;
    }
    return false;
  }
  
  private void scanForHit()
  {
    this.frameBounds = getHitRect();
    int length = GameWorld.players.length;
    // stops at the first actor hit
    while ((--length >= 0) && (!tryHit(GameWorld.players[length], this.frameBounds, this.values[13] * 4))) {}
  }
  
  public final void scanForTargets()
  {
    int length = GameWorld.players.length;
    // Contact check using this actor's bounds and the unscaled values[13], stopping at the first
    // player hit.
    while ((--length >= 0) && (!tryHit(GameWorld.players[length], this.bounds, this.values[13]))) {}
  }
}
