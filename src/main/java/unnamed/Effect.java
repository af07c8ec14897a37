/*
 * Runs short-lived board effects: setup sets per-type positions and velocities, often in 1/256 px
 * (<< 8) or 1/64 px (<< 6), and may start an Animator on a sprite slot. update advances one frame
 * and clears alive when the effect ends; some types spawn further effects through
 * Level.addFirstItem. draw renders only some types. drawCurve draws a jagged line from (posX,
 * posY) to (velX, velY) by random midpoint subdivision. Each new set of points is averaged with
 * the set from the previous call, and the two sets swap roles after each call.
 */
package unnamed;

public final class Effect
{
  /** Effect data. */
  int type, spriteId, posX, posY, velX, velY, frame, param;
  /**
   * Set by setup and cleared by update when the effect has run its course; types 4 and 37 clear it
   * inside setup when param is not positive.
   */
  boolean alive;
  
  /** Animator. */
  Animator animator, ringAnimator;
  /**
   * After setup, -1 means no animator is created; each type picks its animation, often straight
   * from param.
   */
  private int animId;
  AnimatedSprite sprite;
  static short[] lineBreaks;
  static int lineCount;
  
  /** Linked-list parameters. */
  Effect linkNext, linkPrev;
  Image buffer;
  
  /** Point buffers of the curve, kept in two sets. */
  private int[][] pointCoords;
  /**
   * Two link arrays of 64 bytes, one per set; pointCoords holds four 64-entry arrays per set (x,
   * y, x2, y2), so set s uses entries 4s to 4s + 3.
   */
  private byte[][] pointLinks;
  /**
   * Stays -1 until the first drawCurve call allocates the buffers; after that it is 0 or 1 and
   * flips after each drawn curve.
   */
  private int currentSet = -1;
  /**
   * Both sets are linked lists through the links arrays: links[i] is the index of the next point,
   * and a negative value ends the list.
   */
  private int[] pointX, pointY, pointX2, pointY2, prevX, prevY, prevX2, prevY2;
  private byte[] links, prevLinks;
  /**
   * pointCount is the number of slots used in the current set, never more than 64.
   */
  private int pointCount, tensionRange, threshold;
  /**
   * Random offset from Level.randomRange(2, 30), added to frame in the type 7 angle, so each type
   * 7 effect starts at its own angle.
   */
  private byte phase;
  
  /** Constructors. */
  public Effect()
  {
    buffer = new Image((byte) 0);
    linkNext = linkPrev = null;
    alive = false;
    animId = 0;
  }
  
  /**
   * Sets the effect.
   * 
   * @param declaredType  Effect type.
   * @param sprId         Sprite index.
   * @param x1            X position.
   * @param y1            Y position.
   * @param x2            X destination.
   * @param y2            Y destination.
   * @param par           Parameter.
   */
  public final void setup(int declaredType, int sprId, int x1, int y1, int x2, int y2, int par)
  {
    // Set parameters
    boolean restart = true, loop = false;
    frame = 0;
    alive = true;
    type = declaredType;
    spriteId = sprId;
    posX = x1;
    posY = y1;
    velX = x2;
    velY = y2;
    param = par;
    // Each case below may set animId; only then is an animator created after the switch, using the
    // restart and loop flags the case chose.
    animId = -1;
    
    // Moving types turn x2 and y2 into a per-frame step in 1/256 px, (x2 - x1) << 8 divided by the
    // step count. For example, a 32 px move over 16 steps gives 8192 / 16 = 512, which is 2 px per
    // update.
    switch (declaredType)
    {
    case 41:
      // For these types velY is a frame limit and velX a start delay, both counted down in update;
      // the animation loops only when there is a frame limit to stop it.
      if (velY > 0)
        loop = true;
      animId = param;
      break;
    
    case 42:
      if (velY > 0)
        loop = true;
      animId = 2;
      break;
    
    case 1:
    case 33:
      if (velY > 0)
        loop = true;
      animId = param;
      break;
    
    case 2:
      animId = param;
      break;
    
    case 3:
      // posX and posY stay in pixels here; update waits until frame passes velX, a random delay,
      // then lifts posY by velY >> 8 while velY grows by 156 per frame.
      velY = 1 << 8;
      velX = Level.randomRange(6, 12);
      break;
    
    case 4:
      // Six steps to the destination. The ring animation on slot 9 is advanced only in update case
      // 4.
      velX = ((x2 - x1) << 8) / 6;
      velY = ((y2 - y1) << 8) / 6;
      posX = x1 << 8;
      posY = y1 << 8;
      {
        AnimatedSprite spr = Resources.slots[9];
        ringAnimator = new Animator();
        ringAnimator.play(spr, 11, false, true, false);
      }
      // A non-positive param ends the effect before its first update.
      if (param <= 0)
        alive = false;
      break;
    
    case 5:
    case 6:
    case 13:
    case 32:
      // These types keep positions in 1/64 px. For type 6, velX and velY hold the target, which
      // update turns back into a board cell.
      posX = x1 << 6;
      posY = y1 << 6;
      velX = x2 << 6;
      velY = y2 << 6;
      break;
    
    case 7:
      {
        // velX becomes a radius in 1/256 px, 28 times the length of (x2 - 4, y2 - 4). For example,
        // x2 = 7 and y2 = 8 give vx 84, vy 112, isqrt(19600) = 140 and velX 35840. velY becomes
        // the angle step per frame.
        int vx = (velX - 4) * 28, vy = (velY - 4) * 28, dx = GameEngine.isqrt(vx * vx + vy * vy);
        posX += (dx / 2);
        posY += (dx / 2);
        velX = dx << 8;
        velY = Level.randomRange(5, 17);
      }
      posX = x1 << 8;
      posY = y1 << 8;
      phase = (byte)Level.randomRange(2, 30);
      break;
    
    case 28:
      posX = x1 << 8;
      posY = y1 << 8;
      break;
    
    case 30:
      velX = ((x2 - x1) << 8) / 16;
      velY = ((y2 - y1) << 8) / 16;
      posX = x1 << 8;
      posY = y1 << 8;
      animId = param;
      break;
    
    case 22:
      velX = ((x2 - x1) << 8) / 16;
      velY = ((y2 - y1) << 8) / 16;
      posX = x1 << 8;
      posY = y1 << 8;
      loop = true;
      animId = param;
      break;
    
    case 31:
      // Screen centre in pixels; update case 31 moves it toward a HUD position.
      posX = GameEngine.SCREEN_WIDTH >> 1;
      posY = GameEngine.SCREEN_HEIGHT >> 1;
      break;

    case 29:
      posX = GameEngine.SCREEN_WIDTH >> 1;
      posY = GameEngine.SCREEN_HEIGHT >> 1;
      break;
      
    case 34:
      velX = ((x2 - x1) << 8) / 6;
      velY = ((y2 - y1) << 8) / 6;
      posX = x1 << 8;
      posY = y1 << 8;
      animId = param + 14;
      break;

    case 35:
    case 11:
      velX = ((x2 - x1) << 8) / 16;
      velY = ((y2 - y1) << 8) / 16;
      posX = x1 << 8;
      posY = y1 << 8;
      break;
      
    case 36:
    case 12:
      velX = ((x2 - x1) << 8) / 16;
      velY = ((y2 - y1) << 8) / 16;
      posX = x1 << 8;
      posY = y1 << 8;
      animId = param;
      break;
      
    case 14:
      velY = 1 << 8;
      break;
    
    case 15:
      velX = ((x2 - x1) << 8) / 6;
      velY = ((y2 - y1) << 8) / 6;
      posX = x1 << 8;
      posY = y1 << 8;
      animId = param;
      break;
      
    case 16:
    case 39:
      posX = x1 << 8;
      posY = y1 << 8;
      animId = 5;
      restart = false;
      break;
    
    case 17:
      posX = x1 << 8;
      posY = y1 << 8;
      animId = 6;
      restart = false;
      break;

    case 18:
    case 40:
      velX = ((x2 - x1) << 8) / 16;
      velY = ((y2 - y1) << 8) / 16;
      posX = x1 << 8;
      posY = y1 << 8;
      // param becomes a frame of sprite slot 12, which draw paints directly for type 40; animId
      // stays -1, so no animator is made.
      param = 25;
      spriteId = 12;
      restart = false;
      break;
      
    case 19:
      posX = x1 << 8;
      posY = y1 << 8;
      animId = 0;
      break;
    
    case 20:
      posX = x1 << 8;
      posY = y1 << 8;
      animId = 1;
      restart = false;
      break;
    
    case 21:
      velX = ((x2 - x1) << 8) / 26;
      velY = ((y2 - y1) << 8) / 26;
      posX = x1 << 8;
      posY = y1 << 8;
      animId = 7;
      restart = false;
      break;
      
    case 24:
      velX = ((x2 - x1) << 8) / 16;
      velY = ((y2 - y1) << 8) / 16;
      posX = x1 << 8;
      posY = y1 << 8;
      // Maps param 12 to 15 onto frames 26 to 29 of slot 12; any other value is kept unchanged.
      switch (param)
      {
      case 12:
        param = 26;
        break;
        
      case 13:
        param = 27;
        break;

      case 14:
        param = 28;
        break;
        
      case 15:
        param = 29;
        break;
      }
      spriteId = 12;
      restart = false;
      break;
    
    case 25:
      velX = ((x2 - x1) << 8) / 16;
      velY = ((y2 - y1) << 8) / 16;
      posX = x1 << 8;
      posY = y1 << 8;
      loop = true;
      animId = 1;
      break;
    
    case 26:
      velX = ((x2 - x1) << 8) / 16;
      velY = ((y2 - y1) << 8) / 16;
      posX = x1 << 8;
      posY = y1 << 8;
      loop = true;
      animId = 0;
      break;
    
    case 27:
      velX = ((x2 - x1) << 8) / 16;
      velY = ((y2 - y1) << 8) / 16;
      posX = x1 << 8;
      posY = y1 << 8;
      param = par;
      spriteId = 12;
      restart = false;
      break;
    
    case 9:
      // Pixel positions relative to the board origin. A param of 5 or less starts at one and a
      // half screen widths, beyond the right edge, which lengthens the effect and makes it slide
      // in update case 9.
      posX = Level.originX + 112;
      posY = Level.originY + 140;
      if (par == 12)
        posY = Level.originY + 196;
      if (param <= 5)
      {
        posX = GameEngine.SCREEN_WIDTH + (GameEngine.SCREEN_WIDTH >> 1);
        posY = Level.originY + 56;
      }
      if (param == 8)
      {
        posX = GameEngine.SCREEN_WIDTH >> 1;
        posY = Level.originY + 168;
      }
      break;

    case 38:
      posX = GameEngine.SCREEN_WIDTH >> 1;
      posY = GameEngine.SCREEN_HEIGHT >> 1;
      if (par == 12)
        posY = Level.originY + 196;
      if (param <= 5)
      {
        posX = GameEngine.SCREEN_WIDTH + (GameEngine.SCREEN_WIDTH >> 1);
        posY = Level.originY + 112;
      }
      break;
      
    case 10:
      // posX still holds x1 in pixels here. Left of HUD record 12 the horizontal step is 64, which
      // is 1 px per frame in 1/64 px; otherwise the step is x2 minus 64.
      if (posX < HudRenderer.getRecordX(12))
        velX = 1 << 6;
      else
        velX -= 1 << 6;
      velY = 0;
      posX = x1 << 6;
      posY = y1 << 6;
      animId = param + 14;
      loop = true;
      break;

    case 37:
      velX = ((x2 - x1) << 8) / 6;
      velY = ((y2 - y1) << 8) / 6;
      posX = x1 << 8;
      posY = y1 << 8;
      if (param <= 0)
        alive = false;
      break;
    }
    
    // Initiate animation handler
    if (animId != -1)
    {
      // The sprite slot comes from spriteId, so callers that reach this line must pass an index
      // that Resources.slots holds.
      animator = new Animator();
      animator.play(Resources.slots[spriteId], animId, restart, loop, false);
    }
  }
  
  public static int spriteIdFor(int type) {
    // Maps type 0 to 7 onto sprite slots 13 to 20; any other value throws
    // ArrayIndexOutOfBoundsException. A new table is built on each call.
    return new int[] { 13, 14, 15, 16, 17, 18, 19, 20 }[type];
  }
  
  /**
   * Gives extra frames added to the duration in update case 9: param 5 gives -10, 7 gives 40, 8,
   * 10 and 11 give 20, and any other value gives 0.
   */
  public static int getYOffset(int i) {
    if (i == 5) {
      return -10;
    }
    if (i == 7) { 
      return 40;
    }
    if (i == 11 || i == 8 || i == 10) {
      return 20;
    }
    return 0;
  }
  
  /**
   * Writes val into every entry and returns the same array.
   */
  public static int[] fill(int table[], int val) {
    int i = 0;
    for (i = 0; i < table.length; i++) {
      table[i] = val;
    }
    return table;
  }
  /** Draws this effect. */
  public final void draw()
  {
    // Coordinates in 1/256 px are shifted down by 8 before drawing; types not listed draw nothing
    // here.
    switch (type)
    {
    case 41:
      // Type 41 keeps pixel coordinates and is drawn only after its start delay in velX has
      // counted down to zero.
      if(velX == 0){
        animator.draw(posX, posY);
      }
      break;
    case 34:
      animator.draw(posX >> 8, posY >> 8);
      break;
    case 35:
      {
        Painter graphics = AnimatedSprite.getPainter();
        // Clips to a 112 by 112 px area that starts 56 px left of the anchor 7 point of slot 30 at
        // screen centre. The full-screen clip is restored afterwards so later drawing is not cut
        // off.
        int[] coords = Resources.slots[30].getAnchor(7,
            GameEngine.SCREEN_WIDTH >> 1,
            GameEngine.SCREEN_HEIGHT >> 1, 1);
          graphics.setClip(coords[0] - 56, coords[1], 112, 112);
        {
          sprite = Resources.slots[spriteId];
          sprite.drawFrame(param, posX >> 8, posY >> 8, 0);
        }
        graphics.setClip(0, 0, GameEngine.SCREEN_WIDTH, GameEngine.SCREEN_HEIGHT);
      }
      break;

    case 36:
      {
        Painter graphics = AnimatedSprite.getPainter();
        int[] coords = Resources.slots[30].getAnchor(7,
            GameEngine.SCREEN_WIDTH >> 1,
            GameEngine.SCREEN_HEIGHT >> 1, 1);
          graphics.setClip(coords[0] - 56, coords[1], 112, 112);
        animator.draw(posX >> 8, posY >> 8);
        graphics.setClip(0, 0, GameEngine.SCREEN_WIDTH, GameEngine.SCREEN_HEIGHT);
      }
      break;

    case 37:
      drawNumber(param, posX >> 8, posY >> 8, spriteId, true);
      break;

    case 38:
      {
        // param is forced to 5 on each draw, replacing the value from setup. The text is drawn at
        // posX + velX, where velX is the slide offset that update case 38 lowers.
        param = 5;
        Image text = new Image("");
        Draw.getText(DataSource.textIds[param], text);

        // The same text is drawn with two fonts
        Draw.setFont(GameEngine.fonts[5]);
        for (int i = 0; i < 6; i++)
          Draw.drawText(text, posX + velX, posY, 3);
        Draw.setFont(GameEngine.fonts[6]);
        for (int i = 0; i < 6; i++)
          Draw.drawText(text, posX + velX, posY, 3);
      }
      break;
      
    case 39:
      animator.draw(posX >> 8, posY >> 8);
      break;
    
    case 40:
      sprite = Resources.slots[spriteId];
      sprite.drawFrame(param, posX >> 8, posY >> 8, 0);
      break;
      
    default:
    }
  }
  
  /** Updates this effect.  */
  public final void update()
  {
    // Called once per frame. Each case advances frame or its animator and clears alive when its
    // time, animation or condition runs out.
    switch (type)
    {
    case 5:
      if (++frame >= 15)
        alive = false;
      break;

    case 11:
    case 12:
    case 35:
    case 36:
    case 40:
      frame++;
      posX += velX;
      posY += velY;
      // Moves on every update and ends on the 17th.
      if (frame >= 17)
          alive = false;
      break;

    case 34:
    case 37:
      frame++;
      posX += velX;
      posY += velY;
      if (frame >= 7)
        alive = false;
      break;

    case 38:
      {
        frame++;
        // 10 frames, or 30 when it starts beyond the right edge, sliding in by velX.
        int duration = posX > GameEngine.SCREEN_WIDTH ? 30 : 10;
        // posX never changes in this case, so the test gives the same answer on every frame. With
        // a 240 px wide screen, velX drops by (240 / 30) << 2 = 32 per frame.
        if (posX > GameEngine.SCREEN_WIDTH)
          velX -= (GameEngine.SCREEN_WIDTH / duration) << 2;
        if (frame >= duration)
          alive = false;
      }
      break;
    
    case 15:
      frame++;
      // Holds still for 7 frames, then moves until frame 17.
      if (frame > 7)
      {
        posX += velX;
        posY += velY;
      }
      if (frame >= 17)
          alive = false;
      break;

    case 13:
      // spriteId serves as a timing value here: explosions spawn at frame spriteId + 3 and the
      // effect ends at spriteId + 5.
      if (++frame >= 3 + spriteId + 2)
        alive = false;
      
      // Spawn explosions along the row
      if (frame == spriteId + 3)
      {
        // The first column is 0 or 1, from the parity of the row at posY, and steps by 4; an odd
        // row spawns at columns 1 and 5. Each spawn is a type 1 effect on slot 9 at the centre of
        // a 28 px cell, offset 14 px from the board origin.
        for (int col = (((posY >> 6) -  Level.originY - 14) /
          28) % 2; col < 8; col += 4)
        {
          int x = 14 + Level.originX + col * 28;
          Effect effect = new Effect();
          effect.setup(1, 9, (x), (posY >> 6), (0), (0), (2));
          Level.addFirstItem(effect);
        }
      }
      break;
    
    case 16:
    case 17:
    case 19:
    case 20:
      frame++;
      // velX is a start delay passed in as x2. The animator, started without restart, advances
      // only once the delay reaches zero, and the effect ends when the animation stops.
      if (velX > 0)
        velX--;
      else
      {
        animator.advance();
        if (!animator.isPlaying())
          alive = false;
      }
      break;
    
    case 6:
      if (++frame >= 5 + spriteId)
          alive = false;
      
      // Start the attack animation of the gem in the target cell
      if (frame == spriteId - (5 - 2))
      {
        // Converts the target in 1/64 px to a cell index: 28 px cells after a 14 px border. For
        // example, y at originY + 70 gives row (70 - 14) / 28 = 2.
        int row = (((velY >> 6) -  Level.originY - 14) /
            28);
        int col = (((velX >> 6) -  Level.originX - 14) /
            28);
        // Cells flagged exactly 16 (1 << 4) skip it.
        if (Level.cellFlags[row][col] != 1 << (5 - 1))
          Level.cells[row][col].actor.startAttackAnimation();
      }
      // Two frames before the effect ends, an explosion spawns at its own position.
      if (frame == 3 + spriteId)
      {
        Effect effect = new Effect();
        effect.setup(1, 9, (posX >> 6), (posY >> 6), (0), (0), (2));
        Level.addFirstItem(effect);
      }
      break;
    
    case 7:
      frame++;
      {
        // The radius in velX shrinks by a random amount each frame, but only when the result stays
        // above zero.
        int dec = Level.randomRange(500, 250);
        if (velX - dec > 0)
          velX -= dec;
      }
      {
        // The centre is the screen middle in 1/256 px, since W << 7 equals (W / 2) << 8. Dividing
        // by 65536 brings the scaled sine and cosine back to the radius units.
        int centerX = GameEngine.SCREEN_WIDTH << (8 - 1),
            centerY = GameEngine.SCREEN_HEIGHT << (8 - 1);
        posX = centerX + (velX * 
            GameEngine.sinDegrees(velY * (frame + phase)) ) / 65536;
        posY = centerY + (velX *
            GameEngine.cosDegrees(velY * (frame + phase)) ) / 65536;
      }
      if (frame >= 50)
        alive = false;
      break;
      
    case 14:
      ++frame;
      if (frame > 3)
      {
        // After a 3-frame pause posY rises by a growing step: velY starts at 256 and gains 156,
        // about 0.6 px, per frame.
        velY += 156;
        posY -= velY >> 8;
        if (frame >= 16)
          alive = false;
      }
      break;
    
    case 8:
      if (++frame >= 21)
        alive = false;
      break;
      
    case 42:
      // velX counts down from its setup value. A type 1 explosion, with this effect's velY as its
      // frame limit, spawns only on the frame where velX equals 4, and the effect ends at zero.
      if (velX == 4)
      {
        Effect effect = new Effect();
        effect.setup(1, 9, posX, posY, 0, velY, 2);
        Level.addFirstItem(effect);
      }
      if (velX > 0)
        velX--;
      else
        alive = false;
      break;
    case 26:
    case 25:
      frame++;
      posX += velX;
      posY += velY;
      animator.advance();
      // Both bonus types end as soon as Level.boardShifting is cleared.
      if (!animator.isPlaying() || !Level.boardShifting)
        alive = false;
      
      // On its first frame a type 25 effect spawns a type 26 on slot 10 aimed 56 px (0x38) higher.
      // The /16 step from setup makes that effect rise 3.5 px per frame.
      if (type == 25 && frame == 1)
      {
        Effect effect = new Effect();
        effect.setup(26, 10, posX >> 8, posY >> 8, posX >> 8, (posY >> 8) - ((0x38)), (0));
        Level.addFirstItem(effect);
      }
      break;
    
    case 18:
    case 24:
      frame++;
      posX += velX;
      posY += velY;
      
      if (frame >= 17)
        alive = false;
      // Spawns on frames 3, 6, 9, 12 and 15: each spawn is a type 21 trail on slot 25, 28 px below
      // the current position. Its start and destination are equal, so it stays in place.
      if (frame % 3 == 0)
      {
        Effect effect = new Effect();
        effect.setup(21, 25, posX >> 8, (posY >> 8) + ((0x38) / 2), posX >> 8, (posY >> 8) + ((0x38) / 2), (0));
        Level.addFirstItem(effect);
      }
      break;
    
    case 21:
    case 39:
      frame++;
      posX += velX;
      posY += velY;
      
      // Animation
      animator.advance();
      if (!animator.isPlaying())
        alive = false;
      break;
      
    case 22:
      frame++;
      posX += velX;
      posY += velY;
      
      // Animation
      animator.advance();
      if (!animator.isPlaying() || !Level.boardShifting)
        alive = false;
      break;
    
    case 27:
      frame++;
      posX += velX;
      posY += velY;
      if (frame >= 17)
          alive = false;
      break;

    case 30:
      frame++;
      posX += velX;
      posY += velY;

      // Animation
      animator.advance();
      if (!animator.isPlaying())
        alive = false;
      break;
    
    case 31:
      {
        frame++;
        // e.g. W=240 gives vx = 120 >> 3 = 15. Movement happens only at startStep == 2; passing
        // targetY sets Level.isReady.
        int targetY = HudRenderer.getRecordY(3),
            vy = Math.abs((GameEngine.SCREEN_HEIGHT / 2) - targetY) >> (5 - 2),
            vx = Math.abs((GameEngine.SCREEN_WIDTH / 2) - (GameEngine.SCREEN_WIDTH)) >> (5 - 2);
        if (Level.startStep == 2)
        {
          posX += vx;
          posY += vy << 1;
        }
        if (posY > targetY)
        {
          Level.isReady = true;
          alive = false;
        }
      }
      break;

    case 32:
      if (++frame >= 45)
        alive = false;
      break;
    
    // Never clears alive itself; the animator just keeps advancing.
    case 33:
      animator.advance();
      break;
      
    case 29:
      if (++frame >= 50)
          alive = false;
      break;
    
    case 28:
      if (++frame >= 5)
        alive = false;
      break;
      
    case 10:
      {
        frame++;
        animator.advance();
      
        // Add effect
        if (frame % 3 == 0)
        {
          Effect effect = new Effect();
          effect.setup(1, 9, posX >> 6, posY >> 6, 0, 0, 12);
          Level.addFirstItem(effect);
        }
      }
      // For up to 15 frames the effect flies in an arc, rising by velY until frame 12 and then
      // falling, with both steps growing each frame. Passing below HUD record 12 sets frame to 15,
      // so homing starts on the next update.
      if (frame < 16)
      {
        posX += velX;
        if (frame < 12)
          posY -= velY;
        else
          posY += velY;
        if (velX > 0)
          velX += (1 << 8) / 8;
        else
          velX -= (1 << 8) / 8;
        velY += (1 << 8) / 4;
        if (posY > HudRenderer.getRecordY(11 + (13 - 12)) << 6)
          frame = 15;
      }
      else if (frame == 16)
      {
        int firstValue = HudRenderer.getRecordX(11 + (13 - 12)),
            secondValue = HudRenderer.getRecordY(11 + (13 - 12));
        int[] offsets = Resources.slots[22].getAnchor(14, firstValue,
            secondValue, 0);
        // Eight equal steps toward the anchor 14 point of slot 22 at HUD record 12, taken on
        // frames 17 to 24. Frames 25 and 26 are idle, and the effect ends once frame passes 26.
        velX = ((offsets[0] << 6) - posX) / 8;
        velY = ((offsets[1] << 6) - posY) / 8;
      }
      else if (frame <= 24)
      {
        posX += velX;
        posY += velY;
      }
      else if (frame > 26)
        alive = false;
      break;
    
    // Ends after 7 moves; only the ring animator is advanced.
    case 4:
      frame++;
      posX += velX;
      posY += velY;
      if (frame >= 7)
        alive = false;
      ringAnimator.advance();
      break;
      
    case 2:
      animator.advance();
      // After the animation stops, three more updates pass before the effect ends.
      if (!animator.isPlaying())
        if (++frame >= 3)
          alive = false;
      break;
  
    case 9:
      ++frame;
      // For example, param 7 starting off-screen gives 10 + 40 + 20 = 70 frames; with a 240 px
      // screen, velX falls by (240 / 70) << 1 = 6 per frame. Ending also clears Level.bonusActive,
      // and param 9 clears Level.fireActive.
      int maxFrames = 10 + getYOffset(param) + 
          (posX > GameEngine.SCREEN_WIDTH ? 20 : 0);
      if (posX > GameEngine.SCREEN_WIDTH)
        velX -= (GameEngine.SCREEN_WIDTH / (maxFrames)) << 1;
      if (frame >= maxFrames)
      {
        alive = false;
        Level.bonusActive = false;
        if (param == 9)
          Level.fireActive = false;
      }
      break;
      
    case 3:
      ++frame;
      if (frame > velX)
      {
        velY += 156;
        posY -= velY >> 8;
        if (frame >= 16)
          alive = false;
      }
      break;
      
    default:
      break;
  
    // velX delays the start, velY limits the number of frames
    case 1:
    case 41:
      if (velX > 0)
      {
        velX--;
        break;
      }
      animator.advance();
      // With a frame limit, the effect ends when velY counts down to zero, even while its looping
      // animation runs; without one, it ends when the animation stops.
      if (velY > 0)
      {
        if (--velY == 0)
          alive = false;
      }
      else if (!animator.isPlaying())
        alive = false;
      break;
    }
  }
  
  /** Draws a number via sprite slot. */
  public static void drawNumber(long val, int posX, int posY,
      int spriteId, boolean drawBonusSigns)
  {
    // Nothing is drawn for zero
    if (val == 0)
      return;

    // Digits come from the absolute value. A sign frame (10 when positive, 11 when negative) is
    // drawn first only when drawBonusSigns is set. advances holds the width of each frame as an
    // unsigned byte.
    char[] digits = String.valueOf(Math.abs(val)).toCharArray();
    AnimatedSprite sprite = Resources.slots[spriteId];
    
    int i, index;
    if (drawBonusSigns)
    {
      index = (val < 0 ? 11 : 10);
      i = sprite.advances[index] & 0xFF;
      sprite.drawFrame(index, posX, posY, 0); // Sign
      posX += i;
    }
    
    // Draw as digits
    for (i = 0; i < digits.length; i++)
    {
      // Digit frames 0 to 9 match digit values, so '7' - '0' gives 7; posX moves right by each
      // frame's advance width.
      index = digits[i] - '0';
      int advWidth = sprite.advances[index] & 0xFF;
      sprite.drawFrame(index, posX, posY, 0);
      posX += advWidth;
    }
  }
  
  /** Selects the current buffers for the given set. */
  private void selectBuffers()
  {
    // Set s takes links s and coordinate arrays 4s to 4s + 3, and the other set becomes prev.
    // After a flip, the points just drawn become the blend source for the next curve.
    int current = currentSet;
    links = pointLinks[current];
    
    current <<= 2;
    pointX = pointCoords[current++];
    pointY = pointCoords[current++];
    pointX2 = pointCoords[current++];
    pointY2 = pointCoords[current];
    
    current = 1 - currentSet;
    prevLinks = pointLinks[current];
    current <<= 2;
    prevX = pointCoords[current++];
    prevY = pointCoords[current++];
    prevX2 = pointCoords[current++];
    prevY2 = pointCoords[current];
  }
  
  /** Draws the approximated curve. */
  public final void drawCurve(int tension, int minLength, int wiggle, int particleFrame)
  {
    // Initialize
    if (currentSet < 0)
    {
      // Eight coordinate arrays of 64 ints and two link arrays of 64 bytes, allocated once and
      // reused on every later call.
      pointCoords = new int[4 << 1][];
      for (int i = 0; i < 4 << 1; i++)
        pointCoords[i] = new int[1 << 6];
      pointLinks = new byte[1 << 1][];
      for (int i = 0; i < 1 << 1; i++)
        pointLinks[i] = new byte[1 << 6];
      
      // Set first set
      currentSet = 0;
      selectBuffers();
      links[0] = -1;
      // An empty previous list makes the first blend loop do nothing.
      prevLinks[0] = -1;
    }
    Painter graphics = AnimatedSprite.getPainter();
    
    // Initial point
    tensionRange = tension << 6;
    // tensionRange bounds the random shift of each tension point, and threshold is the Manhattan
    // length at which splitting stops, both in 1/64 px.
    threshold = minLength << 6;
    {
      // The end points come from posX/posY and velX/velY in 1/64 px, as the >> 6 in the drawing
      // code shows.
      pointX[0] = pointX2[0] = posX;
      pointY[0] = pointY2[0] = posY;
      links[0] = 1;
    }
    
    // Final point
    {
      pointX[1] = pointX2[1] = velX;
      pointY[1] = pointY2[1] = velY;
      links[1] = -1;
    }
    // Only the two end points exist before subdivision.
    pointCount = 2;
    
    // Mid-points
    subdivide(0, 1, wiggle << 6);
    
    // Blend with the previous set and draw
    {
      AnimatedSprite sprite = Resources.slots[9];
      {
        byte current = 0, next = 0;
        // Walks both lists in step and averages each point with the point at the same position in
        // the previous curve, stopping at the shorter list. For example, x 100 and a previous x of
        // 60 give 80.
        while (links[next] >= 0 && prevLinks[current] >= 0)
        {
          byte newNext = links[next], newCurr = prevLinks[current];
          pointX[next] = (pointX[next] + prevX[current]) >> 1;
          pointY[next] = (pointY[next] + prevY[current]) >> 1;
          pointX2[next] = (pointX2[next] + prevX2[current]) >> 1;
          pointY2[next] = (pointY2[next] + prevY2[current]) >> 1;
          next = newNext;
          current = newCurr;
        }
      }
      byte next = 0;
      while (links[next] >= 0)
      {
        // Each segment gets two crossing lines, white from a point to the next tension point and
        // grey from its tension point to the next point. A particle is drawn midway between the
        // next point and this point's tension point.
        byte newNext = links[next];
  
        {
          // Draw particle
          sprite.drawFrame(particleFrame,
              (((pointX[newNext] + pointX2[next]) >> 1) >> 6),
            (((pointY[newNext] + pointY2[next]) >> 1) >> 6),
            0);
  
          // Draw lines
          graphics.setColor(0xFFFFFF);
          graphics.drawLine(pointX[next] >> 6, pointY[next] >> 6,
              pointX2[newNext] >> 6, pointY2[newNext] >> 6);
          graphics.setColor(0xC0C0C0);
          graphics.drawLine((pointX2[next] >> 6), (pointY2[next] >> 6),
            (pointX[newNext] >> 6), (pointY[newNext] >> 6));
        }
        next = newNext;
      }
      
      // Switch sets
      currentSet = 1 - currentSet;
      selectBuffers();
    }
  }
  
  /** Fills in a set of points. */
  private void subdivide(int p1, int p2, int wiggle)
  {
    // Subdivide
    while (pointCount < 1 << 6)
    {
      // Stop when the segment is short enough
      int x1 = pointX[p1], y1 = pointY[p1], x2 = pointX[p2], y2 = pointY[p2];
      // This is the Manhattan length of the segment. At or below threshold no point is inserted;
      // with an 8 px threshold (512), a 6 by 3 px segment (384 + 192 = 576) still splits.
      if ((Math.abs(x2 - x1) +
          Math.abs(y2 - y1)) <= threshold)
        return;

      // Approximate point
      {
        // The new point is the midpoint moved by Level.randomRange(-wiggle, wiggle) on each axis;
        // its tension point is moved further by the tension range.
        int avgX = (x1 + x2) >> 1, avgY = (y1 + y2) >> 1;
        int xLine = 0, yLine = 0;
        int newX = avgX + Level.randomRange(-wiggle, wiggle),
          newY = avgY + Level.randomRange(-wiggle, wiggle);
        {
          // Tension point
          xLine = newX + Level.randomRange(-tensionRange, tensionRange);
          yLine = newY + Level.randomRange(-tensionRange, tensionRange);
        }
        {
          // Append
          int handle = pointCount++;
          pointX[handle] = newX;
          pointY[handle] = newY;
          pointX2[handle] = xLine;
          pointY2[handle] = yLine;
          
          // Add point
          links[p1] = (byte)handle;
          // Inserting between p1 and p2 keeps the list in order along the curve.
          links[handle] = (byte)p2;
          
          // Subdivide the first half, then continue with the second
          wiggle >>= 1;
          subdivide(p1, handle, wiggle);
          p1 = handle;
        }
      }
    }
  }
}
