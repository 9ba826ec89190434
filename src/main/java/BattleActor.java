/*
 * Drives a combat actor as a per-tick state machine. update seeds the values array from stats and
 * picks the first state. dispatchState then counts down the cooldowns and runs the handler for the
 * state held in stats[3], and each handler moves, aims or fires before calling setState to hand
 * over to the next state. findTarget, findNearestTarget and the sector tests inMeleeRange,
 * canSeeTarget and canReach decide between wandering, approaching, closing in, rushing and
 * attacking. Hits arrive through takeHit, which leaves the damage to onHit unless the actor
 * scatters, and onStateChanged turns state, facing and attack or hit kind into an animation frame.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleActor
  extends Actor
{
  /**
   * Frame per state (row) and per facing (column), eight entries per kind; the rows for states 2
   * and 3 carry a second block of eight for attackKind or hitKind 1. Read when values[7] is 0.
   */
  private static final byte[][] frameTableA = {
    { 1, 1, 3, 3, 0, 0, 2, 2 }, 
    { 5, 5, 7, 7, 4, 4, 6, 6 }, 
    { 17, 17, 19, 19, 16, 16, 18, 18, 21, 21, 23, 23, 20, 20, 22, 22 }, 
    { 9, 9, 11, 11, 8, 8, 10, 10, 29, 29, 31, 31, 28, 28, 30, 30 }, 
    new byte[0], 
    { 25, 25, 27, 27, 24, 24, 26, 26 }, 
    { 5, 5, 7, 7, 4, 4, 6, 6 }, 
    { 56, 56, 56, 56, 56, 56, 56, 56 }, 
    { 57, 57, 57, 57, 57, 57, 57, 57 }, 
    { 58, 58, 58, 58, 58, 58, 58, 58 }, 
    { 9, 9, 11, 11, 8, 8, 10, 10 }, 
    { 13, 13, 15, 15, 12, 12, 14, 14 }, 
    { 5, 5, 7, 7, 4, 4, 6, 6 }, 
    { 5, 5, 7, 7, 4, 4, 6, 6 }, 
    { 5, 5, 7, 7, 4, 4, 6, 6 } };
  /**
   * Same layout as frameTableA, read when values[7] is 1.
   */
  private static final byte[][] frameTableB = {
    { 33, 33, 35, 35, 32, 32, 34, 34 }, 
    { 37, 37, 39, 39, 36, 36, 38, 38 }, 
    { 49, 49, 51, 51, 48, 48, 50, 50, 53, 53, 55, 55, 52, 52, 54, 54 }, 
    { 41, 41, 43, 43, 40, 40, 42, 42, 29, 29, 31, 31, 28, 28, 30, 30 }, 
    new byte[0], 
    { 25, 25, 27, 27, 24, 24, 26, 26 }, 
    { 37, 37, 39, 39, 36, 36, 38, 38 }, 
    { 56, 56, 56, 56, 56, 56, 56, 56 }, 
    { 57, 57, 57, 57, 57, 57, 57, 57 }, 
    { 58, 58, 58, 58, 58, 58, 58, 58 }, 
    { 41, 41, 43, 43, 40, 40, 42, 42 }, 
    { 45, 45, 47, 47, 44, 44, 46, 46 }, 
    { 37, 37, 39, 39, 36, 36, 38, 38 }, 
    { 37, 37, 39, 39, 36, 36, 38, 38 }, 
    { 37, 37, 39, 39, 36, 36, 38, 38 } };
  private int attackKind;
  private int hitKind;
  /**
   * Counts down idle waits and the pause in state 10; onMove loads 10 and onHit loads 25.
   */
  private int recoverTimer;
  /**
   * Gun cooldowns, decremented on every tick in dispatchState; a gun is ready only while its timer
   * is below zero, and onAttack reloads it from values[17] or values[21].
   */
  private int firstGunTimer;
  private int secondGunTimer;
  public short savedSpeed;
  public short[] paletteFrames;
  /**
   * Distance covered while descending, summed from values[9] per step that was made, and reset on
   * landing.
   */
  private int descended;
  public Actor target;
  /**
   * Damage stored as a negative number in takeHit and applied in onHit once the hit reaction ends.
   */
  private int pendingDamage;
  public short recoilDirection;
  
  public final void update()
  {
    // A new array on each call, so every derived value is rebuilt from stats; values[0] and
    // values[1] both start from stats[17].
    this.values = new short[24];
    this.values[0] = (this.values[1] = this.stats[17]);
    this.values[2] = this.stats[18];
    this.values[4] = this.stats[23];
    this.values[6] = this.stats[24];
    this.values[7] = this.stats[25];
    this.values[8] = this.stats[19];
    this.values[9] = this.stats[20];
    this.values[10] = this.stats[21];
    this.values[11] = this.stats[26];
    // Scaled to four fifths, e.g. 100 becomes 80; values[14] gets the same scaling.
    this.values[12] = ((short)(this.stats[27] * 4 / 5));
    this.values[13] = this.stats[28];
    this.values[14] = ((short)(this.stats[29] * 4 / 5));
    // values[7] picks which stats block, 30 to 33 or 38 to 41, supplies the first gun's values,
    // matching the frame table that onStateChanged chooses.
    this.values[15] = (this.values[7] == 0 ? this.stats[30] : this.stats[38]);
    this.values[16] = (this.values[7] == 0 ? this.stats[31] : this.stats[39]);
    this.values[17] = (this.values[7] == 0 ? this.stats[32] : this.stats[40]);
    this.values[18] = (this.values[7] == 0 ? this.stats[33] : this.stats[41]);
    this.values[19] = this.stats[34];
    this.values[20] = this.stats[35];
    this.values[21] = this.stats[36];
    this.values[22] = this.stats[37];
    this.values[23] = this.stats[42];
    // Starts in state 7 (descent start) when stats[22] is nonzero, otherwise idle.
    setState(this.stats[22] == 0 ? (short)0 : (short)7);
    updateSpeed();
  }
  
  public final void onStateChanged()
  {
    int index = 0;
    switch (this.stats[3])
    {
    case 2: 
      index = this.attackKind;
      break;
    case 3: 
      index = this.hitKind;
      break;
    }
    byte frame = 0;
    switch (this.values[7])
    {
    case 0: 
      // Row is the state, column is facing plus eight times the kind; e.g. state 2, facing 3 and
      // attackKind 1 read frameTableA[2][11], which is 23.
      frame = frameTableA[this.stats[3]][(this.stats[15] + (index << 3))];
      break;
    case 1: 
      frame = frameTableB[this.stats[3]][(this.stats[15] + (index << 3))];
      break;
    }
    super.setFrame((short)frame);
  }
  
  public final void setState(short state)
  {
    // Entering state 2 needs a ready gun. The second gun is tried first: values[19] must not be
    // -1, its timer must have run out and a Rand.chance roll with values[22] over 1000 must pass.
    // Otherwise the first gun is tried with values[15], firstGunTimer and values[18]. If neither
    // gun qualifies, the request is dropped and the state stays.
    if (state == 2) {
      if ((this.values[19] != -1) && (this.secondGunTimer < 0) && (Rand.chance(this.values[22], 1000)))
      {
        this.attackKind = 1;
      }
      else
      {
        if ((this.values[15] == -1) || (this.firstGunTimer >= 0) || (!Rand.chance(this.values[18], 1000))) {
          return;
        }
        this.attackKind = 0;
      }
    }
    super.setState(state);
    // Entering state 11 swaps the step value values[2] for values[8], and leaving it by any route
    // restores the saved value.
    if ((this.lastState != 11) && (this.stats[3] == 11))
    {
      this.savedSpeed = this.values[2];
      this.values[2] = this.values[8];
    }
    else if ((this.lastState == 11) && (this.stats[3] != 11))
    {
      this.values[2] = this.savedSpeed;
    }
  }
  
  public final boolean dispatchState()
  {
    if (this.counter > 0) {
      this.counter -= 1;
    }
    // These timers run on every tick in every state, so they go negative and stay ready until the
    // next shot.
    this.firstGunTimer -= 1;
    this.secondGunTimer -= 1;
    // When tryStart takes the tick, no state handler runs and false is returned.
    if (tryStart()) {
      return false;
    }
    switch (this.stats[3])
    {
    case 7: 
      updateDescentStart();
      break;
    case 8: 
      updateDescent();
      break;
    case 10: 
      updateRecover();
      break;
    case 9: 
      updateLanding();
      break;
    case 6: 
      onReturn();
      break;
    case 13: 
      updateScatter();
      break;
    case 14: 
      updateApproach();
      break;
    case 12: 
      updateCloseIn();
      break;
    case 11: 
      updateRush();
      break;
    case 0: 
      onIdle();
      break;
    case 1: 
      onMove();
      break;
    case 2: 
      onAttack();
      break;
    case 3: 
      onHit();
      break;
    case 5: 
      onDead();
    }
    return true;
  }
  
  public final void paint(Graphics g, int x, int y)
  {
    Animation anim = null;
    try
    {
      short animId;
      // Early returns inside the try skip the health bar and the mark; an exception is printed and
      // the mark is still drawn.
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
      if (isEnemy()) {
        anim.applyFramesAndDraw(g, this.stats[7], this.offset[0], x, y, false, null);
      } else {
        // Non-enemy actors draw with their own copy of the animation's default frames, made on the
        // first paint and kept in paletteFrames.
        if ((this.paletteFrames == null) && (this.stats[6] != -1)) {
          this.paletteFrames = GameWorld.animations[this.stats[6]].copyDefaultFrames();
        }
        if (this.paletteFrames == null) {
          return;
        }
        anim.applyFramesAndDraw(g, this.stats[7], this.offset[0], x, y, false, this.paletteFrames);
      }
      paintHealthBar(g, x, y);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    if (canBeTargeted()) {
      paintMark(g, x, y);
    }
  }
  
  public final void setDescentLength(short length)
  {
    this.values[10] = length;
  }
  
  private boolean descendStep()
  {
    boolean moved;
    // descended grows only on steps that moveDirection reports as made.
    if (moved = moveDirection(0)) {
      this.descended += this.values[9];
    }
    return moved;
  }
  
  public final void updateDescentStart()
  {
    // State 7 steps down until blocked, which goes straight to landing (state 9), or until
    // isOffsetZero holds, which continues in state 8.
    if (!descendStep())
    {
      setState((short)9);
      return;
    }
    if (isOffsetZero()) {
      setState((short)8);
    }
  }
  
  public final void updateDescent()
  {
    // Ends the descent when blocked or past values[10]; e.g. with values[9] 4 and values[10] 20,
    // the sixth counted step makes descended 24 and lands.
    if ((!descendStep()) || 
      (this.descended > this.values[10])) {
      setState((short)9);
    }
  }
  
  public final void updateLanding()
  {
    if (isOffsetZero())
    {
      // Reset so the next descent measures from zero.
      this.descended = 0;
      setState((short)0);
    }
  }
  
  public final void onIdle()
  {
    // A pending wait from onMove or onHit holds off every decision until it runs out.
    if (this.recoverTimer > 0)
    {
      this.recoverTimer -= 1;
      return;
    }
    if (inMeleeRange())
    {
      setState((short)12);
      return;
    }
    if (canSeeTarget())
    {
      this.target = findTarget();
      // Approach only when the Manhattan distance is over 40, e.g. dx 30 and dy 15 give 45; a
      // closer target leaves the actor idle.
      if ((this.target != null) && (
        (Math.abs(this.stats[8] - this.target.stats[8]) + 
        Math.abs(this.stats[9] - this.target.stats[9])) > 40)) {
        setState((short)14);
      }
    }
    else if (Rand.chance(100, 1000))
    {
      // With no target seen, a Rand.chance roll of 100 over 1000 picks one of eight directions at
      // random and starts wandering.
      setDirection((short)Rand.nextInt(8));
      setState((short)1);
    }
  }
  
  public final boolean canSeeTarget()
  {
    short[] box = getHitRect();
    Actor other;
    // Tests the player from findTarget against a sector at angle 0 centred on the hit rect's
    // midpoint and sized by values[11] and values[12]; inMeleeRange uses the same sector with
    // findNearestTarget.
    if (((other = findTarget()) != null) && 
      (Rand.inSector(0, box[0] + box[2] >> 1, 
      box[1] + box[3] >> 1, 
      this.values[11], 
      this.values[12], 
      other.stats[8], 
      other.stats[9]))) {
      return true;
    }
    return false;
  }
  
  public final Actor findTarget()
  {
    // The player counts as a target only while flag 32 or 64 is set.
    if ((!hasFlag(32)) && (!hasFlag(64))) {
      return null;
    }
    return GameWorld.player;
  }
  
  public final void onMove()
  {
    if (inMeleeRange())
    {
      setState((short)12);
      return;
    }
    if ((!moveDirection(this.stats[15])) || 
      (isOffsetZero()))
    {
      // A blocked or finished move makes idle wait 10 ticks before deciding again.
      this.recoverTimer = 10;
      setState((short)0);
    }
  }
  
  public final void onReturn()
  {
    // The inherited return behaviour runs only while flag 2048 is set.
    if (hasFlag(2048)) {
      super.onReturn();
    }
  }
  
  private void updateCloseIn()
  {
    this.stepCount += 1;
    Actor other;
    // Re-aims only on the first step or when isOffsetZero holds, so between re-aims the clockwise
    // turn below can steer round obstacles.
    if (((this.stepCount == 1) || (isOffsetZero())) && (
      (other = findNearestTarget()) != null)) {
      setDirection(directionToActor(other));
    }
    // blocked: turn one step clockwise
    if (!moveDirection(this.stats[15]))
      setDirection((short)((this.stats[15] + 1) % 8));
    // In range but out of reach, the actor keeps closing in; reach hands over to the pause in
    // state 10, which attacks when its timer expires; leaving range drops to idle.
    if (inMeleeRange())
    {
      if (canReach()) {
        setState((short)10);
      }
    }
    else {
      setState((short)0);
    }
  }
  
  private void updateApproach()
  {
    this.stepCount += 1;
    if (inMeleeRange())
    {
      setState((short)12);
    }
    else if ((this.target != null) && ((Math.abs(this.stats[8] - this.target.stats[8]) + 
      Math.abs(this.stats[9] - this.target.stats[9])) > 40))
    {
      // Same re-aim rule as updateCloseIn, kept up until the target is within 40 (Manhattan),
      // where the actor idles.
      if (((this.stepCount == 1) || (isOffsetZero())) && 
        (this.target != null)) {
        setDirection(directionToActor(this.target));
      }
      if (!moveDirection(this.stats[15]))
        setDirection((short)((this.stats[15] + 1) % 8));
    }
    else
    {
      setState((short)0);
    }
  }
  
  public final void onAttack()
  {
    this.stepCount += 1;
    Actor other;
    if ((other = findNearestTarget()) == null)
    {
      setState((short)10);
    }
    else
    {
      // Fires only on the first step of the state; the projectile owner code is 21 for enemies, 25
      // for allies and 29 otherwise.
      if (this.stepCount == 1) {
        if (this.attackKind == 0)
        {
          // Restarts the first gun's cooldown, which setState checks before allowing the next
          // attack.
          this.firstGunTimer = this.values[17];
          this.frameBounds = getHitRect();
          Projectile.fireAt(this.frameBounds[0], this.frameBounds[1], this.values[15], other.stats[8], other.stats[9], 
            isEnemy() ? 21 : isAlly() ? 25 : 29, this.values[16]);
        }
        else if (this.attackKind == 1)
        {
          this.secondGunTimer = this.values[21];
          this.frameBounds = getHitRect();
          Projectile.fireAt(this.frameBounds[0], this.frameBounds[1], this.values[19], other.stats[8], other.stats[9], 
            isEnemy() ? 21 : isAlly() ? 25 : 29, this.values[20]);
        }
      }
      // The attack lasts until isOffsetZero holds, then goes to the pause in state 10.
      if (isOffsetZero()) {
        setState((short)10);
      }
    }
  }
  
  public final void updateRecover()
  {
    Actor other;
    // Keeps facing the nearest target throughout the pause.
    if (((other = findNearestTarget()) != null) && (this.stats[15] != directionToActor(other))) {
      setDirection(directionToActor(other));
    }
    // The timer counts through zero to -1 before deciding: from 25 that takes 26 ticks, and the
    // next tick attacks if canReach holds, else rushes. A refused attack leaves the timer at -1,
    // so the check repeats on every tick.
    if (this.recoverTimer >= 0) {
      this.recoverTimer -= 1;
    } else if (canReach()) {
      setState((short)2);
    } else {
      setState((short)11);
    }
  }
  
  private void updateRush()
  {
    // The rush ends at an obstacle or when isOffsetZero holds, going back to the pause.
    if ((!moveDirection(this.stats[15])) || 
      (isOffsetZero())) {
      setState((short)10);
    } else {
      // Inside range it attacks when reachable and otherwise turns toward the target and keeps
      // rushing; outside range it idles.
      if (inMeleeRange())
      {
        Actor other;
        if (((other = findNearestTarget()) != null) && (canReach()))
        {
          setDirection(directionToActor(other));
          setState((short)2);
        }
        else if ((other != null) && (this.stats[15] != directionToActor(other)))
        {
          setDirection(directionToActor(other));
        }
        return;
      }
      setState((short)0);
    }
  }
  
  public final boolean takeHit(int x, int y, int kind, int damage)
  {
    // Hits are ignored while the actor can't be targeted or is in descent states 7, 8 or 9;
    // returning false tells the caller nothing landed.
    if ((canBeTargeted()) && (this.stats[3] != 7) && 
      (this.stats[3] != 8) && (this.stats[3] != 9)) {
      if ((hasFlag(64)) || (hasFlag(256))) {
        this.counter = 30;
      }
      // In states 10 and 11 damage is halved with a floor of 1: 5 becomes 2, and 1 becomes 0 and
      // then 1.
      if (((this.stats[3] == 10) || (this.stats[3] == 11)) && 
        ((damage >>= 1) < 1)) {
        damage = 1;
      }
      this.pendingDamage = (-damage);
      // Outside melee range, a Rand.chance roll of 300 over 1000 applies the damage at once and
      // scatters instead of playing the hit reaction.
      if ((!inMeleeRange()) && (Rand.chance(300, 1000)))
      {
        addHealth(this.pendingDamage);
        setState((short)13);
      }
      else
      {
        // Kinds 0 and 2 give the plain reaction, kind 1 recoils away from the hit point, and any
        // other kind keeps the previous hitKind.
        switch (kind)
        {
        case 0: 
        case 2: 
          this.hitKind = 0;
          break;
        case 1: 
          this.hitKind = 1;
          this.recoilDirection = ((short)Actor.oppositeDirection(directionToPoint(x, y)));
        }
        setState((short)3);
      }
      
      return true;
    }
    return false;
  }
  
  public final void onHit()
  {
    this.stepCount += 1;
    boolean done = false;
    // hitKind 0 ends at once; hitKind 1 recoils on each tick until isOffsetZero holds.
    switch (this.hitKind)
    {
    case 0: 
      done = true;
      break;
    case 1: 
      recoil();
      done = isOffsetZero();
      break;
    }
    if (done)
    {
      addHealth(this.pendingDamage);
      // A survivor pauses 25 ticks in state 10; otherwise the actor is flagged 1024, reported to
      // GameWorld and set dead.
      if (this.values[0] > 0)
      {
        this.hitKind = 0;
        this.recoverTimer = 25;
        setState((short)10);
        return;
      }
      setFlags(1024);
      GameWorld.onActorDeath(this);
      
      setState((short)5);
    }
  }
  
  public final void onDead()
  {
    // Flags 16 and 8 are cleared only when values[4] is 0 and isOffsetZero holds.
    if (this.values[4] == 0) {
      if (isOffsetZero())
      {
        clearFlags(16);
        clearFlags(8);
      }
    }
  }
  
  public final void updateScatter()
  {
    this.stepCount += 1;
    boolean moved = moveDirection(this.stats[15]);
    // Scatter lasts 30 steps and picks a random direction whenever blocked or when isOffsetZero
    // holds.
    if (this.stepCount > 30) {
      setState((short)0);
    } else if ((!moved) || 
      (isOffsetZero())) {
      setDirection((short)Rand.nextInt(8));
    }
  }
  
  public final void recoil()
  {
    short frame;
    // Uses the current frame index as the step size for one move and restores values[2]
    // afterwards; frame 0 means no movement that tick.
    if ((frame = (short)getFrameIndex()) != 0)
    {
      short saved = this.values[2];
      this.values[2] = frame;
      moveDirection(this.recoilDirection);
      this.values[2] = saved;
    }
  }
  
  public final boolean canReach()
  {
    short[] box = getHitRect();
    Actor other;
    // Like inMeleeRange, but the sector points along the current facing and is sized by values[13]
    // and values[14]. The centre is (box[0]+box[2])>>1 because + binds before >>, e.g. 10 and 50
    // give 30.
    if (((other = findNearestTarget()) != null) && 
      (Rand.inSector(Actor.directionAngle(this.stats[15], 8), 
      box[0] + box[2] >> 1, 
      box[1] + box[3] >> 1, 
      this.values[13], 
      this.values[14], 
      other.stats[8], 
      other.stats[9]))) {
      return true;
    }
    return false;
  }
  
  public final boolean inMeleeRange()
  {
    short[] box = getHitRect();
    Actor other;
    if (((other = findNearestTarget()) != null) && 
      (Rand.inSector(0, box[0] + box[2] >> 1, 
      box[1] + box[3] >> 1, 
      this.values[11], 
      this.values[12], 
      other.stats[8], 
      other.stats[9]))) {
      return true;
    }
    return false;
  }
}
