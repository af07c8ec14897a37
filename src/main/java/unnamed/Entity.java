package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.midlet.MIDlet;

/**
 * Одна сцена или виджет меню. Хранит
 * тип, таймеры анимации и байтовые/короткие поля.
 */
public final class Entity implements DataSource{
  /**
   * When set, update() only waits for GameCanvas.justPressed(4144) to clear it and skips all other input.
   * drawIcon and drawIconRight draw nothing while it is set, and drawBanner draws only while it is
   * set.
   */
  static boolean blocked = false;
  /**
   * Type code that sets the array sizes in the constructor, the field layout in load and the
   * branch taken in tick, drawEntity and handleKey. Only 8 to 17 have any behaviour.
   */
  int type;
  /**
   * Animation flag bits. The low three bits go to sprite.draw as the draw mode, 0x20 marks that
   * the current sequence has passed its last frame, and 0x800 makes a sequence hold its last frame
   * instead of wrapping.
   */
  private int flags;
  /**
   * Milliseconds summed by the type 16 pager while its stats page is shown. A single counter is
   * shared by every instance.
   */
  private static long elapsedMs = 0L;
  /**
   * Flipped after every four seconds of stats-page time. drawStats reads it to alternate between
   * the level line and the rank title.
   */
  private static boolean blink = false;
  /**
   * Copy of the data[5] state that a type 8 node reads in load. resetState writes it back to leave
   * the confirmation state.
   */
  private byte savedState = -1;
  /**
   * For a type 16 pager, the index of the page now shown. It stays -1 until load reads at least
   * one child, and changeScene(4) sets the pager's value to 0.
   */
  int childIndex = -1;
  /**
   * First visible row of a type 17 page list. load sets it to 0, and it is reset to 0 whenever the
   * pager changes page.
   */
  private int topRow = -1;
  /**
   * Highlighted row within the three visible rows (0..2) of a type 17 page. load sets it to 0 only
   * when data[3] is 1, so other pages start at -1.
   */
  int cursor = -1;
  
  /**
   * Node position. drawSprite reads x and y as 8.8 fixed point, so the sprite paths in drawEntity
   * and drawSpecial shift them up by 8 around that call and back afterwards.
   */
  private int x;
  private int y;
  /**
   * Maps the font style bytes data[6] and data[7] of a type 9 list to an index into
   * GameEngine.fonts. As a four-entry identity table, it only accepts 0 to 3.
   */
  private static int[] fontMap = {0, 1, 2, 3};
  /**
   * Column where the rows of a type 9 list rest after the slide-in. load derives it from x,
   * shorts[3] and the alignment in data[3].
   */
  private int rowX;
  /**
   * Shared row index of whichever type 9 list is active, read by drawing, highlight and key code
   * on every node. load of any type 9 node resets it to 0, and so does every changeScene except
   * the one to scene 7.
   */
  public static int selection;
  /**
   * Counts calls to tick. drawChildren tests bit 2 of it, so a flashing row changes font every
   * four ticks.
   */
  private int tickCount;
  /**
   * Byte fields whose meaning depends on type. For type 8, data[5] is the list state (0, 1 or 2),
   * data[8] the child count and data[9] the active sub-list id that update and dispatchEvent
   * compare.
   */
  byte[] data;
  /**
   * Short fields such as text ids, sizes and scroll offsets. Types 8, 16 and 17 allocate none, and
   * their code paths never touch it.
   */
  private short[] shorts;
  /**
   * Index into Resources.slots for sprite types 11, 15 and 17, taken through slotMap in load.
   */
  private int spriteIndex;
  /**
   * Sequence, frame and per-frame countdown of the sprite animation, kept by setSequence and
   * advanceFrame.
   */
  private int seq;
  private int frame;
  private int frameTimer;
  /**
   * Geometry of the help and credits text box. It is taken from anchors 2 and 3 of frame 7 of slot
   * 30, placed on scene 2's second child. refreshHelpPage and changeScene(3) set it, and the type
   * 13 drawing and tick read it.
   */
  private static int scrollWidth;
  private static int scrollHeight;
  private static int scrollStartX;
  private static int scrollStartY;
  private static int scrollEndX;
  private static int scrollEndY;
  /**
   * Index of the last help page. Pages run from 0 to lastPage, four in all.
   */
  private static int lastPage = 3;
  /**
   * Help page now shown. Page p uses body text 44 + 2p and title text 43 + 2p, so page 1 uses
   * texts 46 and 45.
   */
  private static int pageIndex = 0;
  /**
   * Owning node. It is read for the active sub-list data[9], the state data[5] and the scene tag
   * data[0]. load takes it from lastEntity, or from pager for type 17. Types 8, 10, 11 and 14
   * never set it.
   */
  private Entity parent;
  /**
   * Child nodes in stream order. It stays null when the count byte read by load is 0 or negative.
   */
  Entity[] children;
  /**
   * Selection highlight animation of type 9 lists. tick advances it for types 8, 9, 11 and 13 to
   * 16, and updateHighlight draws it.
   */
  private Animator highlight = new Animator();
  /**
   * Scratch copy of the type byte of the child being read. It is masked to unsigned, so 0 to 255.
   */
  private int childType;
  /**
   * Maps selection to the mode that changeScene(7) passes to GameEngine.startLevel.
   */
  private static byte[] modeMap = {0, 1, 2, 3};
  /**
   * Number of rows that the panel currently drawn can scroll. drawMedals and drawTrophies set it each
   * frame, and type 17 key handling and the slider maths read it.
   */
  private static int panelRows = 0;
  /**
   * Trophy tables for rows 0..2, in step with achievements 10 to 12. They hold the slot 32 frame
   * for a locked trophy, the name text and the description for a locked trophy; the public arrays
   * beside them hold the frame and description for a won trophy.
   */
  private int[] trophyLockedIcons = {30, 31, 32};
  public static final int[] trophyIcons = {16, 17, 18};
  public static final int[] trophyNames = {92, 94, 96};
  private int[] trophyLockedTexts = {93, 95, 97};
  public static final int[] trophyTexts = {128, 129, 130};
  /**
   * Medal tables for the ten rows, indexed by achievement 0..9: slot 32 frames when locked and
   * when won, name text, goal text while below level 4, and the text used at level 4.
   */
  private int[] medalLockedIcons = {19, 20, 21, 23, 29, 24, 25, 26, 27, 28};
  public static final int[] medalIcons = {5, 6, 7, 9, 15, 10, 11, 12, 13, 14};
  public static final int[] medalNames = {68, 70, 72, 76, 78, 80, 82, 84, 86, 88};
  private int[] medalGoalTexts = {69, 71, 73, 77, 79, 81, 83, 85, 87, 89};
  public static final int[] medalDoneTexts = {118, 119, 120, 121, 122, 123, 124, 125, 126, 127};
  /**
   * Row chosen when selectItem opened the confirmation state. It later picks the label drawn over
   * the choice list and the level that scene 10 starts, and the level scene 7 starts while
   * choiceListShown holds.
   */
  private static byte lastChoice;
  /**
   * True while the current choice list (type 9 with data[4] 50) is active. tick of that list sets
   * it on every frame.
   */
  private static boolean choiceListShown = false;
  /**
   * Maps the sprite bytes 0..3 from the stream to indices of Resources.slots.
   */
  private int[] slotMap = {29, 30, 0, 31};
  /**
   * Tick count of an auto-scrolling type 13 node.
   */
  private long scrollTicks = 0L;
  /**
   * Scene history: a ring of five scene ids, with stackTop as the next free slot. changeScene
   * pushes onto it and popScene pops from it.
   */
  private static int stackTop;
  private static int[] sceneStack;
  /**
   * Number of entities slots in use. dispatchEvent walks exactly this many.
   */
  public static int registeredCount;
  /**
   * load reads it as the parent for types 9, 12, 13, 15 and 16, so it must hold the enclosing
   * scene root while that scene's children are read.
   */
  static Entity lastEntity;
  /**
   * Most recently constructed type 16 node. It becomes the parent of each type 17 page read
   * afterwards, and changeScene(4) returns it to page 0.
   */
  private static Entity pager;
  /**
   * Id of the scene now shown, used as the index into scenes. changeScene sets it, and tick of a
   * type 8 node with data[0] 14 sets it to 0 directly.
   */
  static int currentScene;
  /**
   * Input table of up to 100 registered nodes, in registration order. dispatchEvent offers keys in
   * this order.
   */
  private static Entity[] entities;
  /**
   * Scene roots by scene id, with 15 slots. update reads data[9] of scenes[currentScene] and ticks
   * it, so that slot must be filled.
   */
  public static Entity[] scenes;
  
  /**
   * Advances one frame of animation and timed state for this node. A type 8 node also ticks its
   * direct children, so ticking the scene root reaches its lists and widgets. time is used only by
   * the type 16 blink timer, which treats it as milliseconds.
   */
  private void tick(long time)
  {
    // Подсветка анимируется только у типов с обработкой кадра
    switch (type) {
    case 8:
    case 9:
    case 11:
    case 13:
    case 14:
    case 15:
    case 16:
      highlight.advance();
      break;
    default:
      break;
    }
    switch (type) {
      default:
          break;
      case 8:
        // With menuOk set and scene tag 14, an open menuScreen is closed, and this tick stops
        // there without ticking children. On a later tick, with the screen closed, currentScene is
        // set to 0 directly. This bypasses changeScene, so nothing is pushed and selection is
        // kept. The menu and its fonts are then cleared.
        if ((data[0] == 14) && (GameEngine.menuOk))
        {
          if ((GameEngine.menuScreen != null) && (GameEngine.menuScreen.isOpen()))
          {
            GameEngine.menuScreen.close();
            break;
          }
          currentScene = 0;
          
          GameEngine.clearMenuFonts();
          GameEngine.clearMenu();
        }
        for (int i = 0; (children != null) && (i < children.length); i++) {
          children[i].tick(time);
        }
        break;
      case 9: 
        // choiceListShown is set again every frame from the list with data[4] == 50. While it is true,
        // changeScene(7) starts lastChoice instead of modeMap[selection].
        if ((data[4] == 50) && (data[5] == 0)) {
          choiceListShown = true;
        } else {
          choiceListShown = false;
        }
        // Snaps the rows back to rowX only when the last child is off it. This undoes the
        // slide-in offset applied in load(). With no children the loop does nothing.
        if ((data[5] == 0) && ((children.length <= 0) || (children[(children.length - 1)].x != rowX))) {
          for (int i = 0; i < children.length; i++) {
            children[i].x = rowX;
          }
        }
        break;
      case 11: 
        if (data[2] == 1)
        {
          advanceFrame();
          // This loops by restarting. advanceFrame sets the end flag once the last frame has
          // passed, isIdle sees it and setSequence starts again from frame 0. The same call
          // switches to a new sequence when data[5] has changed.
          if ((isIdle()) || (seq != data[5])) {
            setSequence(data[5]);
          }
        }
        break;
      case 13: 
        // In mode 2 the text scrolls by itself: the offset shorts[1] grows by one on every fifth
        // tick, so it is 4 after 20 ticks. Other modes let GameEngine.updateScroll move
        // GameEngine.scrollLines within scrollHeight.
        if (data[1] == 2)
        {
          scrollTicks += 1L;
          if (scrollTicks % 5L == 0L) {
            shorts[1] += 1;
          }
        }
        else
        {
          GameEngine.updateScroll(GameEngine.scrollLines, scrollHeight);
        }
        break;
      case 15: 
        if ((data[1] == 0) && (data[3] == 1))
        {
          advanceFrame();
          // Same restart loop as type 11, but gated on data[1] 0 and data[3] 1 and using data[6]
          // as the sequence.
          if ((isIdle()) || (seq != data[6])) {
            setSequence(data[6]);
          }
        }
        break;
      case 16: 
        // Time is summed only by the pager of the scene with data[0] 4, and only while page 3 is
        // shown, because the sum is the last term of the && chain. The sum must reach 4000 ms,
        // since 3999 / 1000 gives 3, which is not over 3. Then blink flips and the count restarts.
        if ((parent.data[0] == 4) && (childIndex == 3) && ((elapsedMs += time) / 1000L > 3L))
        {
          elapsedMs = 0L;
          if (blink) {
            blink = false;
          } else {
            blink = true;
          }
        }
        break;
      }
    // Counted for every type, including types with no branch above.
    tickCount += 1;
  }
  
  /**
   * Draws this node when its type is 8 to 17; other types draw nothing. Children are not reached
   * from here: only type 16 paints a child, inside drawEntity.
   */
  final void paint(Painter painter)
  {
    switch (type) {
    default:
      break;
    case 8:
    case 9:
    case 10:
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
    case 16:
    case 17:
      drawEntity(painter);
    }
    
  }
  
  /**
   * Reads this node's fields from reader in the byte order fixed for its type. It then builds and
   * loads children recursively from the same stream, each child preceded by its own type byte. Any
   * exception is caught, and the node is returned as far as it was read, so a short stream leaves
   * the later fields at their defaults.
   */
  final Entity load(DataReader reader)
  {
    try
    {
      switch (type) {
      default:
        break;
      case 8: 
        // The child count comes first in the stream but is stored in data[8].
        data[8] = ((byte)reader.read());
        data[0] = ((byte)reader.read());
        data[1] = ((byte)reader.read());
        data[2] = ((byte)reader.read());
        data[3] = ((byte)reader.read());
        data[4] = ((byte)reader.read());
        data[5] = ((byte)reader.read());
        data[6] = ((byte)reader.read());
        data[7] = ((byte)reader.read());
        // Sub-list 0 is active after loading.
        data[9] = 0;
        
        savedState = data[5];
        // The node is registered before its children load, so in entities the scene root comes
        // ahead of its lists and its handleKey runs first in dispatchEvent.
        register(this);
        if (data[8] > 0)
        {
          // Children are not given this node as parent here; the types that need a parent read it
          // from lastEntity or pager.
          children = new Entity[data[8]];
          for (int i = 0; i < data[8]; i++)
          {
            childType = (reader.read() & 0xff);
            children[i] = new Entity(childType);
            children[i].load(reader);
          }
        }
        break;
      case 9: 
        x = reader.readShort();
        y = reader.readShort();
        data[0] = ((byte)reader.read());
        data[4] = ((byte)reader.read());
        data[5] = ((byte)reader.read());
        shorts[0] = reader.readShort();
        shorts[1] = reader.readShort();
        shorts[2] = reader.readShort();
        shorts[3] = reader.readShort();
        shorts[4] = reader.readShort();
        data[3] = ((byte)reader.read());
        data[2] = ((byte)reader.read());
        data[1] = ((byte)reader.read());
        data[6] = ((byte)reader.read());
        data[7] = ((byte)reader.read());
        data[8] = ((byte)reader.read());
        

        // Alignment offset. Mode 1 shifts by the full width in shorts[3] and mode 2 by half of it.
        // For example, x=40 and shorts[3]=60 give rowX 100 in mode 1 and 70 in mode 2.
        rowX = x;
        // Loading any list resets the shared selection.
        selection = 0;
        if (data[3] == 1) {
          rowX += shorts[3];
        }
        if (data[3] == 2) {
          rowX += shorts[3] / 2;
        }
        if (data[0] > 0)
        {
          children = new Entity[data[0]];
          
          for (int t = 0; t < data[0]; t++)
          {
            childType = (reader.read() & 0xff);
            children[t] = new Entity(childType);
            children[t].load(reader);
            // Slide-in start position in 8.8 units. Each row starts further left by (shorts[0] +
            // 2*t) * 256. For example, rowX=100, shorts[0]=3 and t=2 give 100 - 768 - 1024 =
            // -1692. tick() later snaps it back.
            if (shorts[0] > 0) {
              children[t].x = (rowX - (shorts[0] << 8) - (t << 1 << 8));
            } else {
              children[t].x = rowX;
            }
            // Each row sits shorts[1] pixels below the one before it. With y 60 and a pitch of 25,
            // row 2 is at 110.
            children[t].y = (y + t * shorts[1]);
          }
          // Only lists that have rows get a parent and join entities, so a list without rows never
          // receives keys.
          parent = lastEntity;
          register(this);
        }
        break;
      case 10: 
        shorts[0] = reader.readShort();
        data[0] = ((byte)reader.read());
        data[1] = ((byte)reader.read());
        data[2] = ((byte)reader.read());
        break;
      case 11: 
        x = reader.readShort();
        y = reader.readShort();
        data[0] = ((byte)reader.read());
        data[1] = ((byte)reader.read());
        data[2] = ((byte)reader.read());
        data[3] = ((byte)reader.read());
        data[4] = ((byte)reader.read());
        data[5] = ((byte)reader.read());
        shorts[0] = reader.readShort();
        // data[3] picks the sprite bank slot through slotMap, so it must be in the range 0..3.
        spriteIndex = slotMap[data[3]];
        if (data[2] == 1) {
          // Only animated nodes (data[2] 1) start a sequence. Still nodes leave seq and frame at
          // 0.
          setSequence(data[5]);
        }
        break;
      case 12: 
        x = reader.readShort();
        y = reader.readShort();
        data[0] = ((byte)reader.read());
        data[1] = ((byte)reader.read());
        shorts[2] = reader.readShort();
        data[2] = ((byte)reader.read());
        shorts[0] = reader.readShort();
        shorts[1] = reader.readShort();
        // Type 12 boxes take a parent but are not registered, so they never receive keys.
        // drawEntity compares their data[1] with the parent's active sub-list.
        parent = lastEntity;
        break;
      case 13: 
        x = reader.readShort();
        y = reader.readShort();
        data[0] = ((byte)reader.read());
        shorts[0] = reader.readShort();
        shorts[2] = reader.readShort();
        shorts[3] = reader.readShort();
        data[1] = ((byte)reader.read());
        data[2] = ((byte)reader.read());
        data[3] = ((byte)reader.read());
        data[4] = ((byte)reader.read());
        data[5] = ((byte)reader.read());
        // The scroll offset starts at the top.
        shorts[1] = 0;
        
        parent = lastEntity;
        register(this);
        break;
      case 14: 
        x = reader.readShort();
        y = reader.readShort();
        shorts[0] = reader.readShort();
        shorts[1] = reader.readShort();
        break;
      case 15: 
        x = reader.readShort();
        y = reader.readShort();
        data[0] = ((byte)reader.read());
        data[1] = ((byte)reader.read());
        data[2] = ((byte)reader.read());
        data[3] = ((byte)reader.read());
        data[4] = ((byte)reader.read());
        data[5] = ((byte)reader.read());
        data[6] = ((byte)reader.read());
        shorts[0] = reader.readShort();
        shorts[1] = reader.readShort();
        shorts[2] = reader.readShort();
        data[7] = ((byte)reader.read());
        data[8] = ((byte)reader.read());
        data[9] = ((byte)reader.read());
        data[10] = ((byte)reader.read());
        data[11] = ((byte)reader.read());
        data[12] = ((byte)reader.read());
        data[13] = ((byte)reader.read());
        // Here data[4] picks the sprite slot; data[3] picks the draw mode in drawEntity.
        spriteIndex = slotMap[data[4]];
        parent = lastEntity;
        register(this);
        break;
      case 16:  
        data[0] = ((byte)reader.read());
        data[1] = ((byte)reader.read());
        if (data[0] > 0)
        {
          children = new Entity[data[0]];
          for (int i = 0; i < data[0]; i++)
          {
            childType = (reader.read() & 0xff);
            children[i] = new Entity(childType);
            children[i].load(reader);
          }
          // The first page is shown. All pages were read before this line, and each took this node
          // as parent through pager.
          childIndex = 0;
          parent = lastEntity;
          register(this);
        }
        break;
      case 17:  
        x = reader.readShort();
        y = reader.readShort();
        data[0] = ((byte)reader.read());
        data[1] = ((byte)reader.read());
        data[2] = ((byte)reader.read());
        data[3] = ((byte)reader.read());
        spriteIndex = slotMap[data[1]];
        // Pages start scrolled to the top.
        topRow = 0;
        if (data[3] == 1) {
          cursor = 0;
        }
        // pager is this page's enclosing type 16 node, because the type 16 constructor ran before
        // its children were read.
        parent = pager;
        register(this);
        break;
      }
      
    }
    catch (Exception ex)
    {
      // Only a fixed message is printed; the exception and the read position are dropped.
      System.out.println("Entity.Load");
    }
    return this;
  }
  
  /**
   * Starts the given sequence from frame 0 with that frame's duration and clears the end flag
   * 0x20. A duration of 0 makes the frame still: advanceFrame then does nothing and isIdle reports
   * true.
   */
  private void setSequence(int sequence)
  {
    this.seq = sequence;
    this.frame = 0;
    this.frameTimer = Resources.slots[this.spriteIndex].getDuration(this.seq, this.frame);
    this.flags &= 0xFFFFFFDF;
  }
  
  /**
   * Counts one tick down on the current frame. When the count reaches 0, it moves to the next
   * frame and loads that frame's duration. Past the last frame it wraps to 0, or stays on the last
   * frame when 0x800 is set, and sets 0x20 in both cases. Example: with three frames, on frame 2
   * with one tick left, frame becomes 3, which is not below 3, so it returns to 0 and 0x20 is set.
   */
  private void advanceFrame()
  {
    // A zero countdown is a still frame. A held sequence that has ended, with both 0x800 and 0x20
    // set, stops changing.
    if ((this.frameTimer == 0) || ((this.flags & 0x820) == 2080)) {
      return;
    }
    // The end flag lasts only until the next call, so isIdle sees it only on the tick the wrap
    // happened.
    this.flags &= 0xFFFFFFDF;
    

    this.frameTimer -= 1;
    if (this.frameTimer <= 0)
    {
      AnimatedSprite sprite = Resources.slots[this.spriteIndex];
      
      this.frame += 1;
      if (this.frame >= sprite.getFrameCount(this.seq))
      {
        if ((this.flags & 0x800) != 0) {
          this.frame -= 1;
        } else {
          this.frame = 0;
        }
        this.flags |= 0x20;
      }
      this.frameTimer = sprite.getDuration(this.seq, this.frame);
    }
  }
  
  /**
   * True for a still frame or for a sequence that ended on this tick. tick then restarts the
   * sequence.
   */
  private boolean isIdle()
  {
    return (this.frameTimer == 0) || ((this.flags & 0x20) != 0);
  }
  
  /**
   * x and y are read as 8.8 fixed point and shifted down to pixels. The low three flag bits go to
   * draw.
   */
  private void drawSprite(Painter painter)
  {
    AnimatedSprite sprite = Resources.slots[this.spriteIndex];
    
    AnimatedSprite.setPainter(painter);
    sprite.draw(this.seq, this.frame, this.x >> 8, this.y >> 8, this.flags & 0x7);
  }
  
  /**
   * Draws the "current/target" progress text for panel rows 0 to 2. row is the cursor row (0..2)
   * and chooses which anchor position is used.
   */
  private void drawProgressCount(int item, int row)
  {
    int[] firstPos = Resources.slots[this.spriteIndex].getAnchor(this.data[2], this.x, this.y, 17);
    int firstX = firstPos[0];
    int firstY = firstPos[1];
    
    int[] secondPos = Resources.slots[this.spriteIndex].getAnchor(this.data[2], this.x, this.y, 18);
    int secondX = secondPos[0];
    int secondY = secondPos[1];
    // The third row sits a fixed 42 pixels below the second anchor.
    int thirdY = secondY + 42;
    
    Draw.setFont(GameEngine.fonts[3]);
    switch (item)
    {
    case 0: 
      int firstTarget = -1;
      // The target depends on the achievement level. Levels 3 and 4 share the top target. For any
      // other level firstTarget stays -1.
      switch (GameEngine.achievements[item])
      {
      case 0: 
        firstTarget = 50;
        break;
      case 1: 
        firstTarget = 400;
        break;
      case 2: 
        firstTarget = 1400;
        break;
      case 3: 
      case 4: 
        firstTarget = 3400;
      }
      // Item 0 shows stats[11] over its target. With stats[11] at 120 and level 1, the text is
      // "120/400".
      Image firstProgress = new Image(new StringBuffer().append(GameEngine.stats[11]).append("/").append(firstTarget).toString());
      switch (row)
      {
      case 0: 
        Draw.drawText(firstProgress, firstX, firstY, 1);
        break;
      case 1: 
        Draw.drawText(firstProgress, secondX, secondY, 1);
        break;
      case 2: 
        Draw.drawText(firstProgress, secondX, thirdY, 1);
      }
      break;
    case 2: 
    case 1: 
      int target = -1;
      switch (GameEngine.achievements[item])
      {
      case 0: 
        target = 25;
        break;
      case 1: 
        target = 150;
        break;
      case 2: 
        target = 550;
        break;
      case 3: 
      case 4: 
        target = 1300;
      }
      Image progress;
      // Item 1 reads stats[12] and item 2 reads stats[10]. Both share the same target ladder.
      if (item == 1) {
        progress = new Image(new StringBuffer().append(GameEngine.stats[12]).append("/").append(target).toString());
      } else {
        progress = new Image(new StringBuffer().append(GameEngine.stats[10]).append("/").append(target).toString());
      }
      switch (row)
      {
      case 0: 
        Draw.drawText(progress, firstX, firstY, 1);
        break;
      case 1: 
        Draw.drawText(progress, secondX, secondY, 1);
        break;
      case 2: 
        Draw.drawText(progress, secondX, thirdY, 1);
      }
      break;
    }
  }
  
  /**
   * Returns the target text for medal item 0..9 at its current achievement level. Levels 3 and 4
   * share the top target. An item outside 0..9, or a level outside 0..4, leaves target at -1, so
   * the text is "-1". Example: item 4 at level 2 gives "40000". Items 1 and 2 use the same ladder,
   * and so do items 5, 6 and 8.
   */
  public static Image getTargetText(int item)
  {
    int target = -1;
    switch (item)
    {
    case 0: 
      switch (GameEngine.achievements[item])
      {
      case 0: 
        target = 50;
        break;
      case 1: 
        target = 400;
        break;
      case 2: 
        target = 1400;
        break;
      case 3: 
      case 4: 
        target = 3400;
      }
      break;
    case 2: 
    case 1: 
      switch (GameEngine.achievements[item])
      {
      case 0: 
        target = 25;
        break;
      case 1: 
        target = 150;
        break;
      case 2: 
        target = 550;
        break;
      case 3: 
      case 4: 
        target = 1300;
      }
      break;
    case 3: 
      switch (GameEngine.achievements[item])
      {
      case 0: 
        target = 50000;
        break;
      case 1: 
        target = 150000;
        break;
      case 2: 
        target = 300000;
        break;
      case 3: 
      case 4: 
        target = 500000;
      }
      break;
    case 4: 
      switch (GameEngine.achievements[item])
      {
      case 0: 
        target = 20000;
        break;
      case 1: 
        target = 30000;
        break;
      case 2: 
        target = 40000;
        break;
      case 3: 
      case 4: 
        target = 60000;
      }
      break;
    case 5: 
      switch (GameEngine.achievements[item])
      {
      case 0: 
        target = 100000;
        break;
      case 1: 
        target = 300000;
        break;
      case 2: 
        target = 500000;
        break;
      case 3: 
      case 4: 
        target = 750000;
      }
      break;
    case 6: 
      switch (GameEngine.achievements[item])
      {
      case 0: 
        target = 100000;
        break;
      case 1: 
        target = 300000;
        break;
      case 2: 
        target = 500000;
        break;
      case 3: 
      case 4: 
        target = 750000;
      }
      break;
    case 7: 
      switch (GameEngine.achievements[item])
      {
      case 0: 
        target = 5;
        break;
      case 1: 
        target = 8;
        break;
      case 2: 
        target = 12;
        break;
      case 3: 
      case 4: 
        target = 15;
      }
      break;
    case 8: 
      switch (GameEngine.achievements[item])
      {
      case 0: 
        target = 100000;
        break;
      case 1: 
        target = 300000;
        break;
      case 2: 
        target = 500000;
        break;
      case 3: 
      case 4: 
        target = 750000;
      }
      break;
    case 9: 
      switch (GameEngine.achievements[item])
      {
      case 0: 
        target = 4;
        break;
      case 1: 
        target = 6;
        break;
      case 2: 
        target = 8;
        break;
      case 3: 
      case 4: 
        target = 10;
      }
      break;
    }
    return new Image(new StringBuffer().append("").append(target).toString());
  }
  
  /**
   * level is an achievement level in the range 0..4 and picks the message image. Levels 3 and 4
   * share an image. Any value outside that range throws.
   */
  public static Image getMedalName(int level)
  {
    Image image = new Image((byte) 0);
    int message = new int[] { 67, 66, 65, 64, 64 }[level];
    Draw.getText(message, image);
    return image;
  }
  
  /**
   * Draws frame frameId of the given slot at the bottom-left. It is inset by half the width of
   * frame 0 and raised by the height of frame 0. While GameState.leftTap is set, frame frameId + 7
   * is drawn over it.
   */
  private static void drawIcon(int slot, int frameId)
  {
    if (blocked) {
      return;
    }
    AnimatedSprite sprite = Resources.slots[slot];
    int height = sprite.getFrameHeight(0);
    int width = sprite.getFrameWidth(0, 0);
    Resources.slots[slot].drawFrame(frameId, width >> 1, GameEngine.SCREEN_HEIGHT - height, 0);
    if (GameState.leftTap) {
      Resources.slots[slot].drawFrame(frameId + 7, width >> 1, GameEngine.SCREEN_HEIGHT - height, 0);
    }
  }
  
  /**
   * Mirror of drawIcon for the bottom-right, with GameState.rightTap for the overlay. The left
   * edge is SCREEN_WIDTH minus 1.5 times the frame 0 width: with a 240 pixel screen and a 20 pixel
   * frame, it is 210.
   */
  private static void drawIconRight(int slot, int frameId)
  {
    if (blocked) {
      return;
    }
    AnimatedSprite sprite = Resources.slots[slot];
    int height = sprite.getFrameHeight(0);
    int width = sprite.getFrameWidth(0, 0);
    Resources.slots[slot].drawFrame(frameId, GameEngine.SCREEN_WIDTH - width - (width >> 1), GameEngine.SCREEN_HEIGHT - height, 0);
    if (GameState.rightTap) {
      Resources.slots[slot].drawFrame(frameId + 7, GameEngine.SCREEN_WIDTH - width - (width >> 1), GameEngine.SCREEN_HEIGHT - height, 0);
    }
  }
  
  /**
   * Draws the modal banner. Panel frame 5 of slot 30 goes at the screen centre, with title text
   * 321 at anchor 0. A body text is wrapped to the span between anchors 1 and 2 and centred in the
   * box. Frame 1 of slot 0 is drawn at the bottom-left. kind picks the body text: 2 gives 319 and
   * 3 gives 320.
   */
  private static void drawBanner(int kind)
  {
    if (!blocked) {
      return;
    }
    int centerX = GameEngine.SCREEN_WIDTH >> 1;
    int centerY = GameEngine.SCREEN_HEIGHT >> 1;
    AnimatedSprite sprite = Resources.slots[30];
    sprite.drawFrame(5, centerX, centerY, 0);
    int[] pos = sprite.getAnchor(5, centerX, centerY, 0);
    Draw.setFont(GameEngine.fonts[0]);
    GameEngine.cachedImage = Draw.getText(321, GameEngine.cachedImage);
    Draw.drawText(GameEngine.cachedImage, pos[0], pos[1], 1);
    
    int[] topLeft = sprite.getAnchor(5, centerX, centerY, 1);
    int left = topLeft[0];
    int top = topLeft[1];
    int[] bottomRight = sprite.getAnchor(5, centerX, centerY, 2);
    int right = bottomRight[0];
    int bottom = bottomRight[1];
    int spanWidth = right - left;
    
    Draw.setFont(GameEngine.fonts[3]);
    
    // The blocked paths in selectItem leave selection at 2 or 3, and drawEntity passes selection
    // here as kind.
    if (kind == 2) {
      GameEngine.cachedImage = Draw.getText(319, GameEngine.cachedImage);
    } else if (kind == 3) {
      GameEngine.cachedImage = Draw.getText(320, GameEngine.cachedImage);
    }
    short[] cells = Draw.wrapText(GameEngine.cachedImage, spanWidth, (short) 0);
    Draw.drawText(GameEngine.cachedImage, cells, 1, cells[0], left + spanWidth / 2, top + (bottom - top) / 2, 3);
    

    AnimatedSprite keySprite = Resources.slots[0];
    int width = keySprite.getFrameWidth(1, 0);
    int height = keySprite.getFrameHeight(1);
    keySprite.drawFrame(1, width >> 1, GameEngine.SCREEN_HEIGHT - height, 0);
  }
  
  /**
   * Draws this node by type. Several branches also write positions into GameState (arrow x, list
   * top, row tops, slider and panel positions), so those fields hold the values of the last frame
   * drawn.
   */
  private void drawEntity(Painter painter)
  {
    switch (type) {
    default:
      break;
    case 8:
      // With menuOk set and scene tag 14, an open menuScreen replaces the whole scene drawing.
      if ((data[0] == 14) && (GameEngine.menuOk) && (GameEngine.menuScreen != null) && (GameEngine.menuScreen.isOpen()))
      {
        GameEngine.menuScreen.paint(painter);
      }
      else
      {
        // Corner icons are hidden in state 2, and a negative slot byte turns off each icon.
        if (data[5] != 2)
        {
          if (data[1] >= 0) {
            drawIcon(slotMap[data[1]], data[2]);
          }
          if (data[3] >= 0) {
            drawIconRight(slotMap[data[3]], data[4]);
          }
        }
        // Called every frame; drawBanner returns at once unless blocked.
        drawBanner(getSelection());
      }
      break;
    case 9: 
      // drawChildren runs before updateHighlight. It also fills GameState with the row positions that
      // touch input uses.
      drawChildren(painter);
      updateHighlight();
      AnimatedSprite sprite = Resources.slots[30];
      
      Draw.setFont(GameEngine.fonts[0]);
      // Scene 1 shows two rows with left and right arrows, at anchors 5 and 4 of frame 5 for row 0
      // and at anchors 7 and 8 for row 1, all placed on scene 1's second child. The arrow x values
      // and top of the selected row go to GameState.
      if (currentScene == 1)
      {
        Entity scene = scenes[1];
        
        int[] pos = sprite.getAnchor(5, scene.children[1].x, scene.children[1].y, 0);
        GameEngine.drawText(24, pos[0], pos[1], 3);
        
        Draw.setFont(GameEngine.fonts[3]);
        
        int[] leftPos = sprite.getAnchor(5, scene.children[1].x, scene.children[1].y, 5);
        sprite.drawFrame(18, leftPos[0], leftPos[1], 1);
        if (selection == 0)
        {
          int width = sprite.getFrameWidth(18, 0);
          GameState.leftArrowX = (leftPos[0] - width);
          GameState.listTop = leftPos[1];
        }
        int[] rightPos = sprite.getAnchor(5, scene.children[1].x, scene.children[1].y, 4);
        sprite.drawFrame(18, rightPos[0], rightPos[1], 0);
        if (selection == 0)
        {
          GameState.listTop = leftPos[1];
          GameState.rightArrowX = rightPos[0];
        }
        int[] leftPos2 = sprite.getAnchor(5, scene.children[1].x, scene.children[1].y, 7);
        sprite.drawFrame(18, leftPos2[0], leftPos2[1], 1);
        if (selection == 1)
        {
          int width = sprite.getFrameWidth(18, 0);
          GameState.leftArrowX = (leftPos2[0] - width);
          GameState.listTop = leftPos2[1];
        }
        int[] rightPos2 = sprite.getAnchor(5, scene.children[1].x, scene.children[1].y, 8);
        sprite.drawFrame(18, rightPos2[0], rightPos2[1], 0);
        if (selection == 1)
        {
          GameState.listTop = leftPos2[1];
          GameState.rightArrowX = rightPos2[0];
        }
        if (currentScene == 1)
        {
          switch (selection)
          {
          case 0: 
            // While GameCanvas reports mask 2052 or 8200 held, frame 19 is drawn over that side of
            // the selected row.
            if (GameCanvas.isDown(2052)) {
              pos = sprite.getAnchor(5, scene.children[1].x, scene.children[1].y, 5);
              sprite.drawFrame(19, pos[0], pos[1], 1);
            }
            else if (GameCanvas.isDown(8200)) {
              pos = sprite.getAnchor(5, scene.children[1].x, scene.children[1].y, 4);
              sprite.drawFrame(19, pos[0], pos[1], 0);
            }
            break;
          case 1: 
            if (GameCanvas.isDown(2052)) {
              pos = sprite.getAnchor(5, scene.children[1].x, scene.children[1].y, 7);
              sprite.drawFrame(19, pos[0], pos[1], 1);
            }
            else if (GameCanvas.isDown(8200)) {
              pos = sprite.getAnchor(5, scene.children[1].x, scene.children[1].y, 8);
              sprite.drawFrame(19, pos[0], pos[1], 0);
            }
            break;
          }
        }
        pos = sprite.getAnchor(5, scene.children[1].x, scene.children[1].y, 6);
        
        // The two rows show on or off images. The first row reads isSoundEnabled() and the second
        // reads vibrationEnabled.
        GameEngine.cachedImage = Draw.getText(GameEngine.isSoundEnabled() ? 303 : 304, GameEngine.cachedImage);
        // The two state texts take their y from this list's own rows, not from the anchor.
        Draw.drawText(GameEngine.cachedImage, pos[0], children[0].y, 0);
        
        GameEngine.cachedImage = Draw.getText(GameEngine.vibrationEnabled ? 303 : 304, GameEngine.cachedImage);
        Draw.drawText(GameEngine.cachedImage, pos[0], children[1].y, 0);
      }
      else if (currentScene == 12)
      {
        Entity scene = scenes[12];
        
        int[] pos = sprite.getAnchor(6, scene.children[1].x, scene.children[1].y, 0);
        GameEngine.drawText(13, pos[0], pos[1], 1);
      }
      // Above the choice list, the label for lastChoice is drawn at scene 1's title anchor. Values
      // 0, 1 and 2 have their own texts, and any other value shows text 42.
      if ((data[4] == 50) && (data[5] == 0))
      {
        Entity scene = scenes[1];
        int[] pos = sprite.getAnchor(5, scene.children[1].x, scene.children[1].y, 0);
        
        int logoX = pos[0];
        int logoY = pos[1];
        if (lastChoice == 0) {
          GameEngine.drawText(39, logoX, logoY, 3);
        } else if (lastChoice == 1) {
          GameEngine.drawText(40, logoX, logoY, 3);
        } else if (lastChoice == 2) {
          GameEngine.drawText(41, logoX, logoY, 3);
        } else {
          GameEngine.drawText(42, logoX, logoY, 3);
        }
      }
      break;
    case 11:
      drawSpecial(painter);
      break;
    case 12:
      // A box shows only on the sub-list that its data[1] names, and only when its data[0] is 0.
      if ((data[1] == parent.data[9]) && (data[0] == 0))
      {
        GameEngine.drawShade(painter, x, y, shorts[0], shorts[1]);
        painter.setColor(10066329);
        painter.drawRect(x, y, shorts[0], shorts[1]);
        if (shorts[2] != -1)
        {
          GameEngine.cachedImage = Draw.getText(shorts[2], GameEngine.cachedImage);
          // data[2] aligns the title with a 10 pixel inset: 0 left, 1 right, 2 centre. Any other
          // value draws no text.
          switch (data[2])
          {
          case 0:
            Draw.drawText(GameEngine.cachedImage, x + 10, y + 10, 0);
            break;
          case 1:
            Draw.drawText(GameEngine.cachedImage, x + shorts[0] - 10, y + 10, 8);
            break;
          case 2:
            Draw.drawText(GameEngine.cachedImage, x + shorts[0] / 2, y + 10, 1);
            break;
          }
        }
      }
      break;
    case 13: 
      // Only mode 0 draws. Auto-scrolling mode 2 draws nothing here.
      switch (data[1]) {
      case 0: 
        AnimatedSprite sprite2 = Resources.slots[30];
        Entity scene = scenes[2];
        int[] pos = sprite2.getAnchor(7, scene.children[1].x, scene.children[1].y, 0);
        // Text id 8 selects the credits layout, which draws text 8 with the app's MIDlet-Version
        // attribute appended. Any exception while reading that attribute leaves the version empty.
        if (shorts[0] == 8)
        {
          String version;
          try {
            version = SDKMIDlet.stringOrNull("MIDlet-Version").trim();
          } catch (Exception ex) {
            version = "";
          }
          Image image = new Image((byte) 0);
          Draw.getText(8, image);
          Draw.setFont(GameEngine.fonts[0]);
          GameEngine.drawText(27, pos[0], pos[1], 3);
          GameEngine.drawScrollList(scrollStartX, scrollStartY, scrollWidth, scrollHeight, GameEngine.scrollLines, image, true, version);
        }
        else
        {
          // Help layout: title 26, body text 44 + 2 * pageIndex scrolled in the box, a page title
          // that scrolls when it is too wide, page arrows and a page counter.
          Draw.setFont(GameEngine.fonts[0]); 
          GameEngine.drawText(26, pos[0], pos[1], 3);
          
          Draw.setFont(GameEngine.fonts[3]);
          
          pos = sprite2.getAnchor(7, scene.children[1].x, scene.children[1].y, 2);
          GameEngine.drawScrollList(pos[0], pos[1], scrollWidth, scrollHeight, GameEngine.scrollLines, 44 + (pageIndex << 1));
          int textWidth = Draw.textWidth(GameEngine.cachedImage = Draw.getText(43 + (pageIndex << 1), GameEngine.cachedImage));
          int clipLeft = sprite2.getAnchor(7, 0, 0, 4)[0];
          int clipWidth = sprite2.getAnchor(7, 0, 0, 5)[0] - clipLeft;
          pos = sprite2.getAnchor(7, scene.children[1].x, scene.children[1].y, 9);
          
          Draw.setFont(GameEngine.fonts[2]);
          // A title as wide as the bar or wider is drawn through drawScrollingText, which is given
          // the bar width clipWidth.
          if (textWidth >= clipWidth) {
            GameEngine.drawScrollingText(painter, pos[0], clipLeft, pos[1], textWidth, 2, GameEngine.cachedImage, clipWidth);
          } else {
            GameEngine.drawText(43 + (pageIndex << 1), pos[0], pos[1], 3);
          }
          pos = sprite2.getAnchor(7, scene.children[1].x, scene.children[1].y, 4);
          sprite2.drawFrame(GameCanvas.isDown(2052) ? 19 : 18, pos[0], pos[1], 1);
          int width = sprite2.getFrameWidth(18, 0);
          GameState.leftArrowX = (pos[0] - width);
          GameState.listTop = pos[1];
          
          pos = sprite2.getAnchor(7, scene.children[1].x, scene.children[1].y, 5);
          sprite2.drawFrame(GameCanvas.isDown(8200) ? 19 : 18, pos[0], pos[1], 0);
          GameState.rightArrowX = pos[0];
          
          Image pageLabel = new Image("");
          
          Draw.getText(54, pageLabel);
          
          // The page counter is 1-based. For example, pageIndex 0 with lastPage 3 shows ":1/4".
          Image pageCounter = new Image(new StringBuffer().append(":").append(pageIndex + 1).append("/").append(lastPage + 1).toString());
          
          pos = sprite2.getAnchor(7, scene.children[1].x, scene.children[1].y, 8);
          // The label and the counter share anchor 8 with different flags, so they sit side by
          // side.
          Draw.drawText(pageLabel, pos[0], pos[1], 24);
          Draw.drawText(pageCounter, pos[0], pos[1], 20);
        }
        
        break;
      }
      break;
    case 14: 
      // Outline with the top-right corner cut off: the top edge stops 10 pixels short, and a
      // diagonal drops 10 pixels to the right edge. With x 0, y 0 and a size of 100 by 50, the
      // corners are (0,0), (90,0), (100,10), (100,50) and (0,50).
      int x1 = x;
      int x2 = x + shorts[0] - 10;
      int x3 = x + shorts[0];
      int y1 = y;
      int y2 = y + 10;
      int y3 = y + shorts[1];
      painter.setColor(4473924);
      painter.drawLine(x1, y1, x2, y1);
      painter.drawLine(x2, y1, x3, y2);
      painter.drawLine(x3, y2, x3, y3);
      painter.drawLine(x3, y3, x1, y3);
      painter.drawLine(x1, y3, x1, y1);
      break;
    case 15: 
      // A hidden node (data[1] not 0) returns before any drawing, including its corner icons.
      if (data[1] != 0) return;
      if (data[1] == 0) {
        Draw.setFont(GameEngine.fonts[3]);
      }
      // data[3] picks what is drawn: 1 the animated sprite; 2 a still frame placed by computeX and
      // computeY with the corner mode in data[2]; 4 wrapped text; 6 a still frame with wrapped
      // text and a header.
      if (data[3] == 1)
      {
        // drawSprite expects 8.8 fixed point, so the pixel x and y are scaled up for the call and
        // scaled back afterwards.
        x <<= 8;
        y <<= 8;
        drawSprite(painter);
        x >>= 8;
        y >>= 8;
      }
      if (data[3] == 2)
      {
        // select is called before AnimatedSprite.bounds is read, and the frame's width and height
        // for computeX and computeY come from those bounds.
        Resources.slots[spriteIndex].select(data[5]);
        int height = AnimatedSprite.bounds[3] - AnimatedSprite.bounds[1];
        int width = AnimatedSprite.bounds[2] - AnimatedSprite.bounds[0];
        int positionX = computeX(data[2], x, width);
        int positionY = computeY(data[2], y, height);
        
        Resources.slots[spriteIndex].drawFrame(data[5], positionX, positionY, 0);
      }
      int[] pos;
      if (data[3] == 4)
      {
        GameEngine.cachedImage = Draw.getText(shorts[0], GameEngine.cachedImage);
        AnimatedSprite sprite3 = Resources.slots[30];
        int boxLeft = sprite3.getAnchor(5, GameEngine.SCREEN_WIDTH >> 1, GameEngine.SCREEN_HEIGHT >> 1, 1)[0];
        int boxWidth = sprite3.getAnchor(5, GameEngine.SCREEN_WIDTH >> 1, GameEngine.SCREEN_HEIGHT >> 1, 2)[0] - boxLeft;
        // The text is wrapped to the width of panel frame 5 of slot 30 centred on screen, and
        // drawn centred at shorts[1], shorts[2].
        short[] cells = Draw.wrapText(GameEngine.cachedImage, boxWidth, (short) 0);
        Draw.drawText(GameEngine.cachedImage, cells, 1, cells[0], shorts[1], shorts[2], 3);
      }
      if (data[3] == 6)
      {
        AnimatedSprite sprite3 = Resources.slots[30];
        
        Resources.slots[spriteIndex].select(data[5]);
        int height = AnimatedSprite.bounds[3] - AnimatedSprite.bounds[1];
        int width = AnimatedSprite.bounds[2] - AnimatedSprite.bounds[0];
        int positionX = computeX(data[2], x, width);
        int positionY = computeY(data[2], y, height);
        
        Resources.slots[spriteIndex].drawFrame(data[5], positionX, positionY, 0);
        
        GameEngine.cachedImage = Draw.getText(shorts[0], GameEngine.cachedImage);
        int boxLeft = sprite3.getAnchor(5, GameEngine.SCREEN_WIDTH >> 1, GameEngine.SCREEN_HEIGHT >> 1, 1)[0];
        int boxWidth = sprite3.getAnchor(5, GameEngine.SCREEN_WIDTH >> 1, GameEngine.SCREEN_HEIGHT >> 1, 2)[0] - boxLeft;
        short[] cells = Draw.wrapText(GameEngine.cachedImage, boxWidth, (short) 0);
        Draw.drawText(GameEngine.cachedImage, cells, 1, cells[0], shorts[1], shorts[2], 3);
        
        Draw.setFont(GameEngine.fonts[0]);
        // Header text 29 is used when the confirm target data[8] is 11, the target that makes
        // handleKey reset the stats; otherwise text 19 is used.
        if ((data[8] == 11) && (data[1] == 0))
        {
          Entity scene = scenes[1];
          pos = sprite3.getAnchor(5, scene.children[1].x, scene.children[1].y, 0);
          GameEngine.drawText(29, pos[0], pos[1], 3);
        }
        else
        {
          Entity scene = scenes[1];
          pos = sprite3.getAnchor(5, scene.children[1].x, scene.children[1].y, 0);
          GameEngine.drawText(19, pos[0], pos[1], 3);
        }
      }
      // A negative slot byte in data[10] or data[12] hides that icon.
      if (data[10] >= 0) {
        drawIcon(slotMap[data[10]], data[11]);
      }
      if (data[12] >= 0) {
        drawIconRight(slotMap[data[12]], data[13]);
      }
      break;
    case 16: 
      // data[1] 1 hides the pager; otherwise only the current page is painted.
      if (data[1] == 1) {
        return;
      }
      children[childIndex].paint(painter);
      
      break;
    case 17: 
      // The pager sets data[0] to 1 on the page it moves away from, which hides that page.
      if (data[0] == 1) {
        return;
      }
      // Draws the background frame data[2] of the page's slot, then the page content chosen by the
      // pager's current index.
      Resources.slots[spriteIndex].drawFrame(data[2], x, y, 0);
      
      drawStatusPanel(painter);
      break;
    }
  }
  
  private static int getSelection()
  {
    return selection;
  }
  
  /**
   * Draws the rows of an active type 9 list and records the row positions in GameState. A row is
   * drawn when it has a text id (shorts[0] not -1), is not hidden (bit 0x4 of its data[0]) and
   * fits fully between y and y + shorts[4]. With y 50, shorts[4] 100 and a line height of 20, a
   * row at 130 fits and a row at 131 does not.
   */
  private void drawChildren(Painter painter)
  {
    if (data[5] != 0) {
      return;
    }
    // data[3] picks both the rowX offset in load and this flag: 0 gives 4, 1 gives 8, and 2 or any
    // other value gives 1.
    int flag = data[3] == 0 ? 4 : data[3] == 1 ? 8 : 1;
    
    // itemTops must have room for every row, because its size is not checked here.
    GameState.itemsVisible = children.length;
    // The touch row height is the row pitch less 2 pixels.
    GameState.itemHeight = (shorts[1] - 2);
    for (int i = 0; i < children.length; i++) {
      GameState.itemTops[i] = children[i].y;
    }
    for (int i = 0; i < children.length; i++) {
      if ((children[i].shorts[0] != -1) && (
        ((children[i].data[0] & 0x4)) == 0) && (children[i].y >= y) && (children[i].y + Draw.getLineHeight() <= y + shorts[4])) {
        // The selected row uses font 1, or font 2 in scenes 1 and 12. When menuOk is set, a row
        // with text id 12 flashes between the data[7] and data[6] fonts.
        if (i == selection)
        {
          if ((currentScene != 1) && (currentScene != 12))
          {
            Draw.setFont(GameEngine.fonts[1]);
          }
          else
          {
            Draw.setFont(GameEngine.fonts[2]);
          }
        }
        else if ((children[i].shorts[0] == 12) && (GameEngine.menuOk) && (((tickCount >> 2 & 0x1)) != 0)) {
          Draw.setFont(GameEngine.fonts[fontMap[data[7]]]);
        } else {
          Draw.setFont(GameEngine.fonts[fontMap[data[6]]]);
        }
        if (parent.data[0] == 5)
        {
          // Rows 2 and 3 of the level list stay locked as "?" with a lock sprite until
          // deepDigUnlocked or rescueUnlocked is set.
          if (((i == 2) && (!GameEngine.deepDigUnlocked)) || ((i == 3) && (!GameEngine.rescueUnlocked)))
          {
            Resources.slots[30].drawFrame(4, children[i].x, children[i].y + 10, 0);
            GameEngine.cachedImage = new Image("?");
          }
          else
          {
            GameEngine.cachedImage = Draw.getText(children[i].shorts[0], GameEngine.cachedImage);
          }
        }
        else {
          GameEngine.cachedImage = Draw.getText(children[i].shorts[0], GameEngine.cachedImage);
        }
        AnimatedSprite sprite = Resources.slots[30];
        int textWidth = Draw.textWidth(GameEngine.cachedImage);
        int clipLeft = sprite.getAnchor(0, 0, 0, 0)[0];
        int clipWidth = sprite.getAnchor(0, 0, 0, 1)[0] - clipLeft;
        // Long selected rows scroll inside drawScrollingText. Lists with parent data[0] == 1 use the
        // screen width less 20 pixels. Other lists use the anchor span clipWidth.
        if ((parent.data[0] == 1) && (textWidth > GameEngine.SCREEN_WIDTH - 20) && (i == selection)) {
          GameEngine.drawScrollingText(painter, children[i].x, 20, children[i].y, textWidth, 3, GameEngine.cachedImage, GameEngine.SCREEN_WIDTH - 20);
        } else if ((i == selection) && (textWidth > clipWidth) && (parent.data[0] != 1)) {
          GameEngine.drawScrollingText(painter, children[i].x, clipLeft, children[i].y, textWidth, 0, GameEngine.cachedImage, clipWidth);
        } else {
          Draw.drawText(GameEngine.cachedImage, children[i].x, children[i].y, 0x2 | flag);
        }
        // Row bits 0x1 and 0x2 add text 303 or 304 to the right of the row, at x + shorts[3] +
        // shorts[0].
        if ((children[i].data[0] & 0x1) != 0) {
          GameEngine.cachedImage = Draw.getText(303, GameEngine.cachedImage);
          Draw.drawText(GameEngine.cachedImage, children[i].x + shorts[3] + shorts[0], children[i].y, 10);
        } else if ((children[i].data[0] & 0x2) != 0) {
          GameEngine.cachedImage = Draw.getText(304, GameEngine.cachedImage);
          Draw.drawText(GameEngine.cachedImage, children[i].x + shorts[3] + shorts[0], children[i].y, 10);
        }
      }
    }
    // Leaves cachedImage holding the selected row's text, so selection must be a valid row index.
    // The colour set for the active sub-list stays on the painter for later drawing.
    GameEngine.cachedImage = Draw.getText(children[selection].shorts[0], GameEngine.cachedImage);
    if (data[2] == parent.data[9]) {
      painter.setColor(10665417);
    }
  }
  
  /**
   * Draws a type 11 node. data[2] picks the mode (1 animated sprite, 2 still frame data[4], 4 text
   * shorts[0]), and data[1] is the corner mode for computeX and computeY. Nodes with data[0] 29
   * switch to font 0 before and after drawing.
   */
  private void drawSpecial(Painter painter)
  {
    if (data[0] == 29) {
      Draw.setFont(GameEngine.fonts[0]);
    }
    if (data[2] == 1)
    {
      x <<= 8;
      y <<= 8;
      drawSprite(painter);
      x >>= 8;
      y >>= 8;
    }
    if (data[2] == 2)
    {
      Resources.slots[spriteIndex].select(data[4]);
      int height = AnimatedSprite.bounds[3] - AnimatedSprite.bounds[1];
      int width = AnimatedSprite.bounds[2] - AnimatedSprite.bounds[0];
      int positionX = computeX(data[1], x, width);
      int positionY = computeY(data[1], y, height);
      
      Resources.slots[spriteIndex].drawFrame(data[4], positionX, positionY, 0);
    }
    if (data[2] == 4)
    {
      GameEngine.cachedImage = Draw.getText(shorts[0], GameEngine.cachedImage);
      
      int height = Draw.getLineHeight();
      int width = Draw.textWidth(GameEngine.cachedImage);
      

      int positionX = computeX(data[1], x, width);
      int positionY = computeY(data[1], y, height);
      
      // The text anchor follows the corner mode: 0 and 2 give 4, 1 and 3 give 8, and 4 gives 1.
      // The 2 bit is added in every case.
      int flag = 4;
      switch (data[1])
      {
      case 0: 
      case 2: 
        flag = 4;
        break;
      case 4: 
        flag = 1;
        break;
      case 1: 
      case 3: 
        flag = 8;
      }
      
      Draw.drawText(GameEngine.cachedImage, positionX, positionY, 0x2 | flag);
    }
    if (data[0] == 29) {
      Draw.setFont(GameEngine.fonts[0]);
    }
  }
  
  /**
   * Maps medal level 1..4 to overlay frame 0..3 of slot 32. Level 0 or any other value gives -1.
   */
  public static int getMedalFrame(byte level)
  {
    int index = -1;
    switch (level)
    {
    case 1: 
      index = 0;
      break;
    case 2: 
      index = 1;
      break;
    case 3: 
      index = 2;
      break;
    case 4: 
      index = 3;
    }
    return index;
  }
  
  /**
   * Draws the stats page. The title scrolls when it is wider than the span from anchor 3 to anchor
   * 4. Six labels and six values follow, then an XP bar from Resources.slots[1], then one line
   * that alternates between the level and the rank title as blink flips. drawStatusPanel calls
   * Resources.load(1) just before this.
   */
  private void drawStats(Painter painter)
  {
    int[] pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 0);
    int titleX = pos[0];
    int titleY = pos[1];
    
    pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 1);
    int barX = pos[0];
    int barY = pos[1];
    
    pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 2);
    int labelX = pos[0];
    int labelY = pos[1];
    
    int clipLeft = Resources.slots[spriteIndex].getAnchor(data[2], 0, 0, 3)[0];
    int clipRight = Resources.slots[spriteIndex].getAnchor(data[2], 0, 0, 4)[0];
    
    pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 5);
    int levelX = pos[0];
    int levelY = pos[1];
    
    Draw.setFont(GameEngine.fonts[0]);
    int textWidth = Draw.textWidth(GameEngine.cachedImage = Draw.getText(55, GameEngine.cachedImage));
    int clipWidth = clipRight - clipLeft;
    if (textWidth >= clipWidth) {
      GameEngine.drawScrollingText(painter, titleX, clipLeft, titleY, textWidth, 0, GameEngine.cachedImage, clipWidth);
    } else {
      Draw.drawText(GameEngine.cachedImage, titleX, titleY, 1);
    }
    Draw.setFont(GameEngine.fonts[3]);
    int lineHeight = Draw.getLineHeight();
    GameEngine.cachedImage = Draw.getText(57, GameEngine.cachedImage);
    Draw.drawText(GameEngine.cachedImage, labelX, labelY, 4);
    GameEngine.cachedImage = Draw.getText(58, GameEngine.cachedImage);
    // Rows are lineHeight + 10 apart. With a 14 pixel line, the six labels sit at labelY plus 0,
    // 24, 48, 72, 96 and 120.
    Draw.drawText(GameEngine.cachedImage, labelX, labelY + lineHeight + 10, 4);
    GameEngine.cachedImage = Draw.getText(59, GameEngine.cachedImage);
    Draw.drawText(GameEngine.cachedImage, labelX, labelY + 2 * (lineHeight + 10), 4);
    GameEngine.cachedImage = Draw.getText(60, GameEngine.cachedImage);
    Draw.drawText(GameEngine.cachedImage, labelX, labelY + 3 * (lineHeight + 10), 4);
    GameEngine.cachedImage = Draw.getText(61, GameEngine.cachedImage);
    Draw.drawText(GameEngine.cachedImage, labelX, labelY + 4 * (lineHeight + 10), 4);
    GameEngine.cachedImage = Draw.getText(62, GameEngine.cachedImage);
    Draw.drawText(GameEngine.cachedImage, labelX, labelY + 5 * (lineHeight + 10), 4);
    
    Draw.setFont(GameEngine.fonts[2]);
    // All values share one column, from anchor 6 of frame 10 of slot 30 rather than from this
    // page's own sprite.
    pos = Resources.slots[30].getAnchor(10, x, y, 6);
    int valueX = pos[0];
    GameEngine.cachedImage = new Image(new StringBuffer().append("- ").append(GameEngine.gemsMatched).toString());
    Draw.drawText(GameEngine.cachedImage, valueX, labelY, 4);
    GameEngine.cachedImage = new Image(new StringBuffer().append("- ").append(GameEngine.blastGems).toString());
    Draw.drawText(GameEngine.cachedImage, valueX, labelY + (lineHeight + 10), 4);
    GameEngine.cachedImage = new Image(new StringBuffer().append("- ").append(GameEngine.crossGems).toString());
    Draw.drawText(GameEngine.cachedImage, valueX, labelY + 2 * (lineHeight + 10), 4);
    GameEngine.cachedImage = new Image(new StringBuffer().append("- ").append(GameEngine.rainbowGems).toString());
    Draw.drawText(GameEngine.cachedImage, valueX, labelY + 3 * (lineHeight + 10), 4);
    
    Image favouriteLine = new Image(100);
    
    byte favourite = GameEngine.favouriteColour;
    
    int[] favouriteTexts = { 296, 298, 297, 299, 300, 301, 302 };
    Image favouriteName;
    // -1 means no favourite and shows "NA".
    if (favourite == -1) {
      favouriteName = new Image("NA");
    } else {
      Image buffer = new Image((byte) 0);
      // favouriteColour must be -1 or in the range 0..6.
      favouriteName = Draw.getText(favouriteTexts[favourite], buffer);
    }
    GameEngine.cachedImage = new Image(new StringBuffer().append("- ").append(favouriteName).toString());
    favouriteLine.append(GameEngine.cachedImage);
    Draw.drawText(favouriteLine, valueX, labelY + 4 * (lineHeight + 10), 4);
    
    // Truncates play time to two decimals and stores it back in GameEngine, so 1.2389 becomes 1.23
    // here and for every later reader.
    GameEngine.playTimeHours = (float) ((int) (GameEngine.playTimeHours * 100.0F) / 100.0);
    GameEngine.cachedImage = new Image(new StringBuffer().append("- ").append(GameEngine.playTimeHours).append(Draw.getText(331, GameEngine.cachedImage).toString()).toString());
    Draw.drawText(GameEngine.cachedImage, valueX, labelY + 5 * (lineHeight + 10), 4);
    
    Image rankTitle = new Image(100);
    Image levelText = new Image(100);
    // The level line is text 100, a colon and the level. The rank title is text level + 164, so
    // level 3 uses text 167.
    long xp; int level = GameEngine.levelForXp(xp = GameEngine.stats[13]);
    
    levelText.append(Draw.getText(100, null));
    levelText.append(":");
    levelText.append(level);
    rankTitle.append(Draw.getText(level + 164, null));
    AnimatedSprite sprite = Resources.slots[1];
    int tileWidth = sprite.getFrameWidth(23, 0);
    int levelStartXp = GameEngine.xpForLevel(GameEngine.levelForXp(xp));
    // Длина полосы опыта до следующего уровня
    int barLength;
    // Progress through the current level, as a percent, scaled to xpBarWidth pixels. With xp 150,
    // a level start of 100 and a next level at 200, the result is 50 * xpBarWidth / 100. Results
    // that are negative or too large are clamped to the full length.
    if (((barLength = (int)(xp - levelStartXp) * 100 / (GameEngine.xpForLevel(GameEngine.levelForXp(xp) + 1) - levelStartXp) * GameEngine.xpBarWidth / 100) > GameEngine.xpBarWidth) || (barLength < 0)) {
      barLength = GameEngine.xpBarWidth;
    }
    // Bar layout: start cap frame 20, then whole tiles of frame 23 while a full tile still ends
    // before barLength, then one-pixel frames 22 up to barLength inclusive, then end cap frame 21.
    // With barLength 50 and 8 pixel tiles, tiles sit at 0 to 40, single pixels at 48, 49 and 50,
    // and the end cap at 51.
    int i = 0;
    sprite.drawFrame(20, barX, barY, 0);
    for (; i < barLength - tileWidth; i += tileWidth) {
      sprite.drawFrame(23, barX + i, barY, 0);
    }
    for (; i <= barLength; i++) {
      sprite.drawFrame(22, barX + i, barY, 0);
    }
    sprite.drawFrame(21, barX + i, barY, 0);
    if (blink) {
      Draw.drawText(levelText, levelX, levelY, 1);
    } else {
      Draw.drawText(rankTitle, levelX, levelY, 1);
    }
    pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 3);
    // Each arrow uses frame 19 while its key mask is held, and frame 18 otherwise.
    Resources.slots[30].drawFrame(GameCanvas.isDown(2052) ? 19 : 18, pos[0], pos[1], 1);
    pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 4);
    Resources.slots[30].drawFrame(GameCanvas.isDown(8200) ? 19 : 18, pos[0], pos[1], 0);
  }
  
  /**
   * Trophy page. It lists three of three items, so topRow stays 0, and it reads achievements 10
   * to 12.
   */
  private void drawTrophies(Painter painter)
  {
    panelRows = 3;
    
    int[] pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 0);
    int titleX = pos[0];
    int titleY = pos[1];
    
    pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 1);
    int icon1X = pos[0];
    int icon1Y = pos[1];
    
    pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 2);
    int label1X = pos[0];
    int label1Y = pos[1];
    
    pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 3);
    int icon2X = pos[0];
    int icon2Y = pos[1];
    
    pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 4);
    int label2X = pos[0];
    int label2Y = pos[1];
    
    pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 5);
    int icon3X = pos[0];
    int icon3Y = pos[1];
    
    pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 6);
    int label3X = pos[0];
    int label3Y = pos[1];
    
    pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 7);
    int descX = pos[0];
    int descY = pos[1];
    
    int descRight = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 8)[0];
    int spanWidth = descRight - descX;
    
    int clipLeft = Resources.slots[spriteIndex].getAnchor(data[2], 0, 0, 11)[0];
    int clipRight = Resources.slots[spriteIndex].getAnchor(data[2], 0, 0, 10)[0];
    
    Draw.setFont(GameEngine.fonts[0]);
    int textWidth = Draw.textWidth(GameEngine.cachedImage = Draw.getText(90, GameEngine.cachedImage));
    int clipWidth = clipRight - clipLeft;
    if (textWidth >= clipWidth) {
      GameEngine.drawScrollingText(painter, titleX, clipLeft, titleY, textWidth, 0, GameEngine.cachedImage, clipWidth);
    } else {
      Draw.drawText(GameEngine.cachedImage, titleX, titleY, 1);
    }
    // Row highlight is frame 20, 21 or 22 of slot 30 for cursor 0, 1 or 2. Any other cursor value
    // draws none.
    switch (cursor) {
    case 0: 
      Resources.slots[30].drawFrame(20, x, y, 0);
      break;
    case 1: 
      Resources.slots[30].drawFrame(21, x, y, 0);
      break;
    case 2: 
      Resources.slots[30].drawFrame(22, x, y, 0);
    }
    
    // topRow + 2 must stay under 3 for the id arrays, so this panel depends on panelRows being
    // 3.
    if (GameEngine.achievements[(10 + topRow)] == 0)
    {
      Resources.slots[32].drawFrame(trophyLockedIcons[topRow], icon1X, icon1Y, 0);
    }
    else
    {
      // A won trophy draws its icon and then overlay frame 4 on top.
      Resources.slots[32].drawFrame(trophyIcons[topRow], icon1X, icon1Y, 0);
      Resources.slots[32].drawFrame(4, icon1X, icon1Y, 0);
    }
    Draw.setFont(GameEngine.fonts[3]);
    GameEngine.cachedImage = Draw.getText(trophyNames[topRow], GameEngine.cachedImage);
    Draw.drawText(GameEngine.cachedImage, label1X, label1Y, 3);
    
    if (GameEngine.achievements[(10 + topRow + 1)] == 0)
    {
      Resources.slots[32].drawFrame(trophyLockedIcons[(topRow + 1)], icon2X, icon2Y, 0);
    }
    else
    {
      Resources.slots[32].drawFrame(trophyIcons[(topRow + 1)], icon2X, icon2Y, 0);
      Resources.slots[32].drawFrame(4, icon2X, icon2Y, 0);
    }
    Draw.setFont(GameEngine.fonts[3]);
    GameEngine.cachedImage = Draw.getText(trophyNames[(topRow + 1)], GameEngine.cachedImage);
    Draw.drawText(GameEngine.cachedImage, label2X, label2Y, 3);
    
    if (GameEngine.achievements[(10 + topRow + 2)] == 0)
    {
      Resources.slots[32].drawFrame(trophyLockedIcons[(topRow + 2)], icon3X, icon3Y, 0);
    }
    else
    {
      Resources.slots[32].drawFrame(trophyIcons[(topRow + 2)], icon3X, icon3Y, 0);
      Resources.slots[32].drawFrame(4, icon3X, icon3Y, 0);
    }
    Draw.setFont(GameEngine.fonts[3]);
    GameEngine.cachedImage = Draw.getText(trophyNames[(topRow + 2)], GameEngine.cachedImage);
    Draw.drawText(GameEngine.cachedImage, label3X, label3Y, 3);
    
    // Absolute index of the highlighted row. It drives the description and, in drawMedals, the
    // slider.
    int row = topRow + cursor;
    Draw.setFont(GameEngine.fonts[2]);
    // The description shows the locked text until the trophy is won.
    if (GameEngine.achievements[(row + 10)] == 0) {
      GameEngine.cachedImage = Draw.getText(trophyLockedTexts[row], GameEngine.cachedImage);
    } else {
      GameEngine.cachedImage = Draw.getText(trophyTexts[row], GameEngine.cachedImage);
    }
    short[] cells = Draw.wrapText(GameEngine.cachedImage, spanWidth, (short) 0);
    Draw.drawText(GameEngine.cachedImage, cells, 1, cells[0], descX + spanWidth / 2, descY, 17);
    
    pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 11);
    Resources.slots[30].drawFrame(GameCanvas.isDown(2052) ? 19 : 18, pos[0], pos[1], 1);
    pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 10);
    Resources.slots[30].drawFrame(GameCanvas.isDown(8200) ? 19 : 18, pos[0], pos[1], 0);
  }
  
  /**
   * Medal page over 10 achievements, three rows visible. topRow is the first visible row, in the
   * range 0..7.
   */
  private void drawMedals(Painter painter)
  {
    panelRows = 10;
    
    int[] pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 0);
    int titleX = pos[0];
    int titleY = pos[1];
    
    pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 1);
    // Records the screen centre x and the first row's y in GameState.
    GameState.panelX = (GameEngine.SCREEN_WIDTH / 2);
    GameState.panelY = pos[1];
    int icon1X = pos[0];
    int icon1Y = pos[1];
    
    pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 14);
    int label1X = pos[0];
    int label1Y = pos[1];
    
    pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 3);
    int icon2X = pos[0];
    int icon2Y = pos[1];
    
    pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 15);
    int label2X = pos[0];
    int label2Y = pos[1];
    
    pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 5);
    int icon3X = pos[0];
    int icon3Y = pos[1];
    
    pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 16);
    int label3X = pos[0];
    int label3Y = pos[1];
    
    pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 7);
    int descX = pos[0];
    int descY = pos[1];
    
    int descRight = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 8)[0];
    int spanWidth = descRight - descX;
    
    int clipLeft = Resources.slots[spriteIndex].getAnchor(data[2], 0, 0, 11)[0];
    int clipRight = Resources.slots[spriteIndex].getAnchor(data[2], 0, 0, 10)[0];
    
    Draw.setFont(GameEngine.fonts[0]);
    int textWidth = Draw.textWidth(GameEngine.cachedImage = Draw.getText(63, GameEngine.cachedImage));
    int clipWidth = clipRight - clipLeft;
    if (textWidth >= clipWidth) {
      GameEngine.drawScrollingText(painter, titleX, clipLeft, titleY, textWidth, 0, GameEngine.cachedImage, clipWidth);
    } else {
      Draw.drawText(GameEngine.cachedImage, titleX, titleY, 1);
    }
    switch (cursor) {
    case 0: 
      Resources.slots[30].drawFrame(20, x, y, 0);
      break;
    case 1: 
      Resources.slots[30].drawFrame(21, x, y, 0);
      break;
    case 2: 
      Resources.slots[30].drawFrame(22, x, y, 0);
    }
    
    if (GameEngine.achievements[topRow] == 0)
    {
      Resources.slots[32].drawFrame(medalLockedIcons[topRow], icon1X, icon1Y, 0);
    }
    else
    {
      Resources.slots[32].drawFrame(medalIcons[topRow], icon1X, icon1Y, 0);
      // The medal frame comes from getMedalFrame. A level outside 1..4 would give frame -1.
      int medalFrame = getMedalFrame(GameEngine.achievements[topRow]);
      
      Resources.slots[32].drawFrame(medalFrame, icon1X, icon1Y, 0);
    }
    Draw.setFont(GameEngine.fonts[3]);
    GameEngine.cachedImage = Draw.getText(medalNames[topRow], GameEngine.cachedImage);
    Draw.drawText(GameEngine.cachedImage, label1X, label1Y, 3);
    
    if (GameEngine.achievements[(topRow + 1)] == 0)
    {
      Resources.slots[32].drawFrame(medalLockedIcons[(topRow + 1)], icon2X, icon2Y, 0);
    }
    else
    {
      Resources.slots[32].drawFrame(medalIcons[(topRow + 1)], icon2X, icon2Y, 0);
      int medalFrame = getMedalFrame(GameEngine.achievements[(topRow + 1)]);
      
      Resources.slots[32].drawFrame(medalFrame, icon2X, icon2Y, 0);
    }
    Draw.setFont(GameEngine.fonts[3]);
    GameEngine.cachedImage = Draw.getText(medalNames[(topRow + 1)], GameEngine.cachedImage);
    Draw.drawText(GameEngine.cachedImage, label2X, label2Y, 3);
    
    if (GameEngine.achievements[(topRow + 2)] == 0)
    {
      Resources.slots[32].drawFrame(medalLockedIcons[(topRow + 2)], icon3X, icon3Y, 0);
    }
    else
    {
      Resources.slots[32].drawFrame(medalIcons[(topRow + 2)], icon3X, icon3Y, 0);
      int medalFrame = getMedalFrame(GameEngine.achievements[(topRow + 2)]);
      
      Resources.slots[32].drawFrame(medalFrame, icon3X, icon3Y, 0);
    }
    Draw.setFont(GameEngine.fonts[3]);
    GameEngine.cachedImage = Draw.getText(medalNames[(topRow + 2)], GameEngine.cachedImage);
    Draw.drawText(GameEngine.cachedImage, label3X, label3Y, 3);
    
    int row = topRow + cursor;
    Draw.setFont(GameEngine.fonts[2]);
    // Below level 4, the goal text is filled with the target text and the level name through
    // format. Rows 0 to 2 also show a current/target count at the cursor row.
    if (GameEngine.achievements[row] != 4)
    {
      if ((row == 0) || (row == 1) || (row == 2)) {
        drawProgressCount(row, cursor);
      }
      Draw.setFont(GameEngine.fonts[2]);
      
      GameEngine.cachedImage = Draw.getText(medalGoalTexts[row], GameEngine.cachedImage);
      
      Image targetText = getTargetText(row);
      Image[] parts = {targetText, getMedalName(GameEngine.achievements[row])};
      
      short[] cells = Draw.wrapText(GameEngine.cachedImage = GameEngine.cachedImage.format(parts), spanWidth, (short) 0);
      Draw.drawText(GameEngine.cachedImage, cells, 1, cells[0], descX + spanWidth / 2, descY, 17);
    }
    else
    {
      // At level 4, text 333 is drawn first and the filled text one line below it.
      Draw.drawText(GameEngine.cachedImage = Draw.getText(333, GameEngine.cachedImage), descX + spanWidth / 2, descY, 17);
      GameEngine.cachedImage = Draw.getText(medalDoneTexts[row], GameEngine.cachedImage);
      
      Image targetText = getTargetText(row);
      Image[] parts = {targetText, getMedalName(GameEngine.achievements[row])};
      
      short[] cells = Draw.wrapText(GameEngine.cachedImage = GameEngine.cachedImage.format(parts), spanWidth, (short) 0);
      Draw.drawText(GameEngine.cachedImage, cells, 1, cells[0], descX + spanWidth / 2, descY + Draw.getLineHeight(), 17);
    }
    pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 9);
    int sliderX = pos[0];
    int sliderY = pos[1];
    // The track runs in y from anchor 9 to anchor 13.
    int trackLength = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 13)[1] - sliderY;
    // Slider knob y. For example, panelRows 10, row 4 and a track of 90 give sliderY + 40.
    int knobY = sliderY + row * trackLength / (panelRows - 1);
    
    // The slider geometry is written to GameState for other code to read.
    GameState.sliderLeft = sliderX;
    GameState.sliderTop = sliderY;
    GameState.sliderHeight = trackLength;
    Resources.slots[30].drawFrame(17, sliderX, sliderY, 0);
    pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 12);
    Resources.slots[30].drawFrame(27, pos[0], knobY + 5, 0);
    
    pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 11);
    Resources.slots[30].drawFrame(GameCanvas.isDown(2052) ? 19 : 18, pos[0], pos[1], 1);
    pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 10);
    Resources.slots[30].drawFrame(GameCanvas.isDown(8200) ? 19 : 18, pos[0], pos[1], 0);
  }
  
  /**
   * When the pager's scene has data[0] 4, draws the content for the pager's current index: 0
   * scores, 1 medals, 2 trophies, 3 stats. The choice follows the pager's index, not this page's
   * own position. The code reads parent.parent, so a page must sit in a pager that has a parent
   * itself.
   */
  private void drawStatusPanel(Painter painter)
  {
    if ((parent.parent.data[0] == 4) && (parent.childIndex == 0))
    {
      

      int[] pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 0);
      int titleX = pos[0];
      int titleY = pos[1];
      
      pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 3);
      int label1X = pos[0];
      int label1Y = pos[1];
      
      pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 4);
      int value1X = pos[0];
      int value1Y = pos[1];
      
      pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 5);
      int label2X = pos[0];
      int label2Y = pos[1];
      
      pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 6);
      int value2X = pos[0];
      int value2Y = pos[1];
      
      pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 7);
      int label3X = pos[0];
      int label3Y = pos[1];
      
      pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 8);
      int value3X = pos[0];
      int value3Y = pos[1];
      
      pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 9);
      int label4X = pos[0];
      int label4Y = pos[1];
      
      pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 10);
      int value4X = pos[0];
      int value4Y = pos[1];
      
      int clipLeft = Resources.slots[spriteIndex].getAnchor(data[2], 0, 0, 1)[0];
      int clipRight = Resources.slots[spriteIndex].getAnchor(data[2], 0, 0, 2)[0];
      
      Draw.setFont(GameEngine.fonts[0]);
      int textWidth = Draw.textWidth(GameEngine.cachedImage = Draw.getText(98, GameEngine.cachedImage));
      int spanWidth = clipRight - clipLeft;
      if (textWidth >= spanWidth) {
        GameEngine.drawScrollingText(painter, titleX, clipLeft, titleY, textWidth, 0, GameEngine.cachedImage, spanWidth);
      } else {
        Draw.drawText(GameEngine.cachedImage, titleX, titleY, 1);
      }
      Draw.setFont(GameEngine.fonts[3]);
      // The labels reuse texts 39 to 42, the same ids drawn for lastChoice over the choice list,
      // beside scores[0] to scores[3].
      GameEngine.cachedImage = Draw.getText(39, GameEngine.cachedImage);
      Draw.drawText(GameEngine.cachedImage, label1X, label1Y, 4);
      GameEngine.cachedImage = Draw.getText(40, GameEngine.cachedImage);
      Draw.drawText(GameEngine.cachedImage, label2X, label2Y, 4);
      GameEngine.cachedImage = Draw.getText(41, GameEngine.cachedImage);
      Draw.drawText(GameEngine.cachedImage, label3X, label3Y, 4);
      GameEngine.cachedImage = Draw.getText(42, GameEngine.cachedImage);
      Draw.drawText(GameEngine.cachedImage, label4X, label4Y, 4);
      
      Draw.setFont(GameEngine.fonts[2]);
      GameEngine.cachedImage = new Image(new StringBuffer().append("- ").append(GameEngine.scores[0]).toString());
      Draw.drawText(GameEngine.cachedImage, value1X, value1Y, 4);
      GameEngine.cachedImage = new Image(new StringBuffer().append("- ").append(GameEngine.scores[1]).toString());
      Draw.drawText(GameEngine.cachedImage, value2X, value2Y, 4);
      GameEngine.cachedImage = new Image(new StringBuffer().append("- ").append(GameEngine.scores[2]).toString());
      Draw.drawText(GameEngine.cachedImage, value3X, value3Y, 4);
      GameEngine.cachedImage = new Image(new StringBuffer().append("- ").append(GameEngine.scores[3]).toString());
      Draw.drawText(GameEngine.cachedImage, value4X, value4Y, 4);
      
      pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 1);
      Resources.slots[30].drawFrame(GameCanvas.isDown(2052) ? 19 : 18, pos[0], pos[1], 1);
      
      // The left arrow touch x is a fixed 15 pixels left of its anchor.
      GameState.leftArrowX = (pos[0] - 15);
      GameState.listTop = pos[1];
      
      pos = Resources.slots[spriteIndex].getAnchor(data[2], x, y, 2);
      Resources.slots[30].drawFrame(GameCanvas.isDown(8200) ? 19 : 18, pos[0], pos[1], 0);
      GameState.rightArrowX = pos[0];
    }
    if ((parent.parent.data[0] == 4) && (parent.childIndex == 1)) {
      drawMedals(painter);
    }
    if ((parent.parent.data[0] == 4) && (parent.childIndex == 2)) {
      drawTrophies(painter);
    }
    // Resource 1 is loaded on every frame that shows the stats page and unloaded on every frame
    // that shows any other page or scene tag.
    if ((parent.parent.data[0] == 4) && (parent.childIndex == 3)) {
      Resources.load(1);
      
      drawStats(painter);
    } else {
      Resources.unload(1);
    }
  }
  
  /**
   * Plays and draws the highlight animation at the selected row, centred on the line height. Only
   * an active list (data[5] 0) shows it. play is called each frame for the choice list, and for
   * active lists outside scene 1 whose parent is also in state 0.
   */
  private void updateHighlight() {
    if (data[5] != 0) return;
    if (((data[5] == 0) && (parent.data[5] == 0) && (currentScene != 1)) || ((data[4] == 50) && (data[5] == 0)))
    {
      highlight.play(Resources.slots[30], 0, false, true, false);
    }
    // selection must index a row of this list.
    highlight.draw(children[selection].x, children[selection].y + Draw.getLineHeight() / 2);
  }
  
  /**
   * Moves a type 8 scene root, or the parent of a type 9 list, into state 2. Every type 15 child
   * is shown. A type 15 child with data[7] 1 activates the choice list (type 9 with data[4] 50)
   * and resets selection. The list tagged data[4] 100 (from type 8) or 200 (from type 9) is
   * switched off. lastChoice keeps the chosen row.
   */
  private void selectItem()
  {
    if (type == 8)
    {
      // A mode without a saved game goes straight to the game (scene 7), skipping confirmation.
      if ((data[0] == 5) && (GameEngine.isSaveMissing(selection)))
      {
        // On the level scene, rows 2 and 3 need their unlock flags. While a row is locked, the
        // banner is raised instead, and update does nothing else until the banner is cleared.
        if (((selection == 2) && (!GameEngine.deepDigUnlocked)) || ((selection == 3) && (!GameEngine.rescueUnlocked)))
        {
          blocked = true;
          return;
        }
        changeScene(7, false);
        return;
      }
      lastChoice = ((byte)selection);
      
      data[5] = 2;
      for (int i = 0; i < data[8]; i++)
      {
        if (children[i].type == 15)
        {
          children[i].data[1] = 0;
          if (children[i].data[7] == 1) {
            for (int j = 0; j < data[8]; j++)
            {
              if ((children[j].type == 9) && (children[j].data[4] == 50))
              {
                children[j].data[5] = 0;
                selection = 0;
                
                break;
              }
            }
          }
        }
        if ((children[i].type == 9) && (children[i].data[4] == 100)) {
          children[i].data[5] = 1;
        }
      }
    }
    // Same steps as the type 8 path, applied to the parent scene root.
    if (type == 9)
    {
      if ((parent.data[0] == 5) && (GameEngine.isSaveMissing(selection)))
      {
        if (((selection == 2) && (!GameEngine.deepDigUnlocked)) || ((selection == 3) && (!GameEngine.rescueUnlocked)))
        {
          blocked = true;
          return;
        }
        changeScene(7, false);
        return;
      }
      lastChoice = ((byte)selection);
      
      parent.data[5] = 2;
      for (int i = 0; i < parent.data[8]; i++)
      {
        if (parent.children[i].type == 15)
        {
          parent.children[i].data[1] = 0;
          if (parent.children[i].data[7] == 1) {
            for (int j = 0; j < parent.data[8]; j++)
            {
              if ((parent.children[j].type == 9) && (parent.children[j].data[4] == 50))
              {
                selection = 0;
                parent.children[j].data[5] = 0;
                
                break;
              }
            }
          }
        }
        if ((parent.children[i].type == 9) && (parent.children[i].data[4] == 200)) {
          parent.children[i].data[5] = 1;
        }
      }
    }
  }
  
  /**
   * Undoes selectItem on a type 8 scene root. data[5] goes back to savedState, type 15 children
   * are hidden, the choice list is switched off and the list tagged 100 is switched on again.
   */
  private void resetState()
  {
    data[5] = savedState;
    for (int i = 0; i < data[8]; i++)
    {
      if (children[i].type == 15)
      {
        children[i].data[1] = 1;
        if (children[i].data[7] == 1) {
          for (int j = 0; j < data[8]; j++)
          {
            if ((children[j].type == 9) && (children[j].data[4] == 50))
            {
              children[j].data[5] = 1;
              
              break;
            }
          }
        }
      }
      if ((children[i].type == 9) && (children[i].data[4] == 100)) {
        children[i].data[5] = 0;
      }
    }
  }
  
  /**
   * key is the input code 0..6 from update(). scene is the scene id passed in by dispatchEvent,
   * so the second switch branches on the scene, not on a key.
   */
  private void handleKey(int key, int scene)
  {
    switch (type)
    {
    default: 
      break;
    case 13: 
      // Manual scroll: key 0 moves up one line and key 1 down one. The offset is clamped at 0
      // only.
      if (data[1] != 2)
      {
        if (key == 0) {
          shorts[1] -= 1;
        }
        if (key == 1) {
          shorts[1] += 1;
        }
        if (shorts[1] < 0) {
          shorts[1] = 0;
        }
      }
      break;
    case 9: 
      if (data[5] == 0)
      {
        if (currentScene == 1)
        {
          // In scene 1, keys 2, 3, 4 and 6 all toggle the selected option. Turning sound on plays
          // sound 0, and turning vibration on calls vibrate(100).
          if ((key == 4) || (key == 2) || (key == 3) || (key == 6)) {
            switch (selection)
            {
            case 0: 
              if (GameEngine.isSoundEnabled()) {
                GameEngine.setSoundEnabled(false);
              } else {
                GameEngine.setSoundEnabled(true);
                GameEngine.playSound((short)0, 1);
              }
              break;
            case 1: 
              GameEngine.setVibrationEnabled(!GameEngine.isVibrationEnabled());
              if (GameEngine.isVibrationEnabled()) {
                GameEngine.vibrate(100);
              }
              break;
            }
          }
        }
        // Only the list of the active sub-list moves. Key 0 steps back and key 1 steps forward,
        // wrapping at both ends and skipping rows with bit 0x4. Example: with four rows and row 3
        // hidden, stepping forward from row 2 skips row 3 and lands on row 0.
        if ((data[2] == parent.data[9]) && (key == 0))
        {
          do
          {
            selection -= 1;
            if (selection < 0) {
              selection = (children.length - 1);
            }
          } while ((children[selection].data[0] & 0x4) != 0);
          // If the new row lies above the list top, every row moves down by one pitch, shorts[1].
          if (children[selection].y < y) {
            for (int i = 0; i < children.length; i++) {
              children[i].y += shorts[1];
            }
          }
        }
        if ((data[2] == parent.data[9]) && (key == 1)) {
          do
          {
            selection += 1;
            if (selection >= children.length) {
              selection = 0;
            }
          } while ((children[selection].data[0] & 0x4) != 0);
          // Likewise, if the new row's bottom passes y + shorts[4], every row moves up by one
          // pitch.
          if (children[selection].y + Draw.getLineHeight() > y + shorts[4]) {
            for (int i = 0; i < children.length; i++) {
              children[i].y -= shorts[1];
            }
          }
        }
      }
      break;
    case 16: 
      // Keys 2 and 3 step the pager back or forward with wrap, so with four pages, back from 0
      // goes to 3. The page left is hidden (data[0] 1) and the page entered is shown. Both restart
      // at topRow 0 and cursor 0.
      if (key == 2)
      {
        children[childIndex].topRow = 0;
        children[childIndex].cursor = 0;
        children[childIndex].data[0] = 1;
        if (childIndex == 0) {
          childIndex = (data[0] - 1);
        } else {
          childIndex -= 1;
        }
        if (children[childIndex].data[0] == 1) {
          children[childIndex].data[0] = 0;
        }
        children[childIndex].topRow = 0;
        children[childIndex].cursor = 0;
      }
      if (key == 3) {
        children[childIndex].topRow = 0;
        children[childIndex].cursor = 0;
        children[childIndex].data[0] = 1;
        if (childIndex == data[0] - 1) {
          childIndex = 0;
        } else {
          childIndex += 1;
        }
        if (children[childIndex].data[0] == 1) {
          children[childIndex].data[0] = 0;
        }
        children[childIndex].topRow = 0;
        children[childIndex].cursor = 0;
      }
      break;
    case 17: 
      // Moves the cursor within the three visible rows. The list scrolls only from the middle row,
      // so the cursor reaches rows 0 and 2 only at the list ends. topRow stays in the range
      // 0..panelRows-3.
      if (((key == 0) && (cursor > 1)) || 
        ((key == 0) && (cursor == 1) && (topRow == 0))) {
        cursor -= 1;
      } else if ((key == 0) && (topRow > 0)) {
        topRow -= 1;
      }
      if (((key == 1) && (topRow < panelRows - 3)) && ((cursor == 1) || (cursor == 2))) {
        topRow += 1;
      } else if (((key == 1) && (cursor <= 0)) || 
        ((key == 1) && (cursor == 1) && (topRow == panelRows - 3))) {
        cursor += 1;
      }
      break;
    }
    // Second stage, by scene id. In scenes 0 to 6 the type 8 state in data[5] decides. Keys 4 and
    // 6 follow one target and key 5 another, and a target of 8 means selectItem rather than a
    // scene.
    switch (scene)
    {
    case 14: 
      return;
    case 0: 
    case 1: 
    case 2: 
    case 3: 
    case 4: 
    case 5: 
    case 6: 
      if (type == 8)
      {
        if (data[5] == 0)
        {
          // State 0: the first active type 9 child decides, using the selected row's data[1] for
          // keys 4 and 6 and its data[2] for key 5.
          for (int i = 0; i < data[8]; i++)
          {
            if ((children[i].type == 9) && (children[i].data[5] == 0) && (data[5] == 0))
            {
              if ((key == 6) || (key == 4)) {
                if (children[i].children[selection].data[1] == 8)
                {
                  selectItem();
                }
                else
                {
                  changeScene(children[i].children[selection].data[1], false);
                }
              }
              if (key == 5)
              {
                if (children[i].children[selection].data[2] == 8)
                {
                  selectItem();
                  return;
                }
                changeScene(children[i].children[selection].data[2], false);
                return;
              }
              break;
            }
          }
          return;
        }
        // State 1: the scene root's own data[6] and data[7] are the targets.
        if (data[5] == 1)
        {
          if ((key == 6) || (key == 4)) {
            if (data[6] == 8)
            {
              selectItem();
            }
            else
            {
              changeScene(data[6], false);
            }
          }
          if (key == 5) {
            if (data[7] == 8)
            {
              selectItem();
              return;
            }
            changeScene(data[7], false);
            return;
          }
          break;
        }
        // State 2 (confirmation): the first type 15 child decides. With data[7] 0, keys 4 and 6 go
        // to its data[8] scene, where 11 resets the stats and leaves the state, and key 5 cancels
        // when its data[9] is 9. With data[7] 1, the selected row of the choice list supplies the
        // targets instead.
        if (data[5] == 2)
        {
          for (int i = 0; i < data[8]; i++)
          {
            if ((children[i].type == 15) && (children[i].data[7] == 0))
            {
              if ((key == 6) || (key == 4)) {
                if (children[i].data[8] == 11)
                {
                  GameEngine.resetStats();
                  resetState();
                }
                else
                {
                  changeScene(children[i].data[8], false);
                }
              }
              if ((key == 5) && (children[i].data[9] == 9))
              {
                resetState();
                return;
              }
              break;
            }
            if ((children[i].type == 15) && (children[i].data[7] == 1))
            {
              for (int j = 0; j < data[8]; j++)
              {
                if ((children[j].type == 9) && (children[j].data[5] == 0) && (children[j].data[4] == 50))
                {
                  if ((key == 6) || (key == 4)) {
                    changeScene(children[j].children[selection].data[1], false);
                  }
                  if ((key == 5) && (children[j].children[selection].data[2] == 9))
                  {
                    resetState();
                    return;
                  }
                  break;
                }
              }
              return;
            }
          }
          return;
        }
      }
      break;
    // Language scene. In state 1, keys 4 and 6 use data[6] and key 5 uses data[7]; a data[6] of 12
    // re-enters this scene through changeScene, and 8 calls selectItem. In any state, mask 4144
    // stores selection as the language, applies it and saves it.
    case 12:
      if (type == 8)
      {
        if (data[5] == 1)
        {
          if ((key == 6) || (key == 4)) {
            if (data[6] == 12)
            {
              changeScene(12, false);
            }
            else if (data[6] == 8)
            {
              selectItem();
            }
            else
            {
              changeScene(data[6], false);
            }
          }
          if (key == 5)
          {
            if (data[7] == 8)
            {
              selectItem();
            }
            else
            {
              changeScene(data[7], false);
            }
          }
        }
        if (GameCanvas.justPressed(4144))
        {
          GameEngine.language = selection;
          
          Draw.selectLanguage(GameEngine.language);
          GameEngine.saveLanguage(GameEngine.language);
          return;
        }
      }
      break;
    // Scene 13 has three sub-lists, picked by data[2]. From sub-list 0, key 4 or 5 on row 2 opens
    // sub-list 1, and on row 4 opens sub-list 2, switching on the lists with that tag. In sub-list
    // 1 or 2 the same keys return to 0 and switch those lists off. Key 6 on the active list pops
    // the scene history.
    case 13: 
      if ((type == 9) && (data[2] == 1) && (data[2] == parent.data[9]))
      {
        if ((key != 5) && (key != 4)) {
          break;
        }
        parent.data[9] = 0;
        for (int i = 0; i < parent.children.length; i++) {
          if ((parent.children[i].type == 9) && (parent.children[i].data[2] == 1)) {
            parent.children[i].data[5] = 1;
          }
        }
        return;
      }
      if ((type == 9) && (data[2] == 2) && (data[2] == parent.data[9]))
      {
        if ((key != 5) && (key != 4)) {
          break;
        }
        parent.data[9] = 0;
        for (int i = 0; i < parent.children.length; i++) {
          if ((parent.children[i].type == 9) && (parent.children[i].data[2] == 2)) {
            parent.children[i].data[5] = 1;
          }
        }
        if (selection == 0) {
          return;
        }
        break;
      }
      if ((type == 9) && (data[2] == 0) && (data[2] == parent.data[9]) && ((key == 5) || (key == 4)))
      {
        switch (selection)
        {
        case 2: 
          parent.data[9] = 1;
          for (int i = 0; i < parent.children.length; i++) {
            if ((parent.children[i].type == 9) && (parent.children[i].data[2] == 1)) {
              parent.children[i].data[5] = 0;
            }
          }
          break;
        case 4: 
          parent.data[9] = 2;
          for (int i = 0; i < parent.children.length; i++) {
            if ((parent.children[i].type == 9) && (parent.children[i].data[2] == 2)) {
              parent.children[i].data[5] = 0;
            }
          }
          break;
        }
      }
      // Each change of data[9] above also stops dispatchEvent, because the sub-list no longer
      // matches.
      if ((key == 6) && (type == 9) && (data[2] == parent.data[9]))
      {
        popScene();
      }
      break;
    default:
      break;
    }
  }
  
  /**
   * Horizontal position for a corner mode. Modes 0, 2 and 4 use baseX as is; modes 1 and 3 measure
   * from the right edge, so baseX is an offset from it. With a 240 pixel screen, baseX -10 and
   * width 50, modes 1 and 3 give 180. Any other mode gives 0.
   */
  private static int computeX(int mode, int baseX, int width)
  {
    int result = 0;
    switch (mode)
    {
    case 0: 
    case 2: 
    case 4: 
      result = baseX;
      break;
    case 1: 
    case 3: 
      result = GameEngine.SCREEN_WIDTH + (baseX - width);
    }
    return result;
  }
  
  /**
   * Vertical twin of computeX: modes 2 and 3 measure from the bottom, modes 0, 1 and 4 use baseY,
   * and any other mode gives 0. With a 320 pixel screen, baseY -5 and height 40, mode 2 gives 275.
   */
  private static int computeY(int mode, int baseY, int height)
  {
    int result = 0;
    switch (mode)
    {
    case 0: 
    case 1: 
    case 4: 
      result = baseY;
      break;
    case 2: 
    case 3: 
      result = GameEngine.SCREEN_HEIGHT - height + baseY;
    }
    return result;
  }
  
  /**
   * Runs one frame of menu input and logic. While blocked, it only waits for mask 4144. Otherwise
   * the first key mask found pressed, in the order below, becomes one key code for dispatchEvent,
   * so at most one code is sent per frame. Scene 2's page keys are handled next, and then the
   * scene that is current after dispatch is ticked.
   */
  public static void update(long time)
  {
    if (blocked)
    {
      if (GameCanvas.justPressed(4144))
      {
        blocked = false;
      }
      return;
    }
    int scene = currentScene;
    // The sub-list is read before dispatch, so dispatchEvent can stop as soon as a handler changes
    // it.
    byte subList = scenes[scene].data[9];
    if (GameCanvas.justPressed(513)) {
      dispatchEvent(0, scene, subList);
    }
    else if (GameCanvas.justPressed(32770)) {
      dispatchEvent(1, scene, subList);
    }
    else if (GameCanvas.justPressed(2052)) {
      dispatchEvent(2, scene, subList);
    }
    else if (GameCanvas.justPressed(8200)) {
      dispatchEvent(3, scene, subList);
    }
    else if (GameCanvas.justPressed(4112)) {
      dispatchEvent(4, scene, subList);
    }
    else if (GameCanvas.justPressed(32)) {
      dispatchEvent(6, scene, subList);
    }
    else if (GameCanvas.justPressed(8912960)) {
      dispatchEvent(5, scene, subList);
    }
    else if ((GameEngine.debugKeys) && (GameCanvas.justPressed(262144)))
    {
      // Mask 262144 unlocks both locked level rows, but only while debugKeys is on; mask 131072
      // flips debugKeys. Neither sends a key code.
      GameEngine.deepDigUnlocked = true;
      GameEngine.rescueUnlocked = true;
    }
    else if (GameCanvas.justPressed(131072))
    {
      GameEngine.debugKeys = (!GameEngine.debugKeys);
    }
    // Masks 2052 and 8200 were also sent to dispatchEvent as keys 2 and 3 above, so on scene 2 one
    // press both dispatches and turns the page.
    if ((scenes[currentScene] == scenes[2]) && (GameCanvas.justPressed(2052)))
    {
      // Page keys wrap between 0 and lastPage, and the scroll text is rebuilt for the new page.
      if (pageIndex >= 0) {
        pageIndex -= 1;
      }
      if (pageIndex < 0) {
        pageIndex = lastPage;
      }
      refreshHelpPage();
    }
    else if ((scenes[currentScene] == scenes[2]) && (GameCanvas.justPressed(8200)))
    {
      if (pageIndex <= lastPage) {
        pageIndex += 1;
      }
      if (pageIndex > lastPage) {
        pageIndex = 0;
      }
      refreshHelpPage();
    }
    if (scenes[currentScene] != null) {
      scenes[currentScene].tick(time);
    }
  }
  
  /**
   * Rebuilds the help text box for pageIndex. The box comes from anchors 2 and 3 of frame 7,
   * placed on scene 2's second child. GameEngine.scrollLines is rebuilt from text 44 + 2 *
   * pageIndex once per type 13 child of the current scene, and the box position and height go to
   * the GameState slider fields.
   */
  private static void refreshHelpPage()
  {
    AnimatedSprite sprite = Resources.slots[30];
    Entity scene = scenes[2];
    int[] pos = sprite.getAnchor(7, scene.children[1].x, scene.children[1].y, 2);
    scrollStartX = pos[0];
    scrollStartY = pos[1];
    
    pos = sprite.getAnchor(7, scene.children[1].x, scene.children[1].y, 3);
    scrollEndX = pos[0];
    scrollEndY = pos[1];
    
    scrollWidth = (scrollEndX - scrollStartX);
    scrollHeight = (scrollEndY - scrollStartY);
    
    for (int i = 0; i < scenes[currentScene].children.length; i++)
    {
      if (scenes[currentScene].children[i].type == 13)
      {
        GameEngine.scrollLines = GameEngine.createScrollList(scrollWidth, scrollHeight, -1, 44 + (pageIndex << 1), 3, 3);
      }
    }
    GameState.sliderLeft = scrollStartX;
    GameState.sliderTop = scrollStartY;
    GameState.sliderHeight = scrollHeight;
  }
  
  /**
   * Hides or shows row 1 of the list that is scene 0's second child. Hiding sets bit 0x4 on that
   * row and lifts rows 1 onward by one pitch, so the rows after it close the gap; showing reverses
   * both. The bit test makes repeated calls with the same value do nothing. Example: with a pitch
   * of 30 and rows at 100, 130 and 160, hiding moves them to 70, 100 and 130, and drawing and key
   * moves then skip row 1.
   */
  static void showMoreGames(boolean shown)
  {
    Entity list = scenes[0].children[1];
    if ((!shown) && ((list.children[1].data[0] & 0x4) == 0))
    {
      for (int i = 1; i < list.children.length; i++) {
        list.children[i].y -= list.shorts[1];
      }
      list.children[1].data[0] = ((byte)(list.children[1].data[0] | 0x4));
    }
    else if ((shown) && ((list.children[1].data[0] & 0x4) != 0))
    {
      for (int i = 1; i < list.children.length; i++) {
        list.children[i].y += list.shorts[1];
      }
      list.children[1].data[0] = ((byte)(list.children[1].data[0] & 0xFFFFFFFB));
    }
  }
  
  /**
   * Sends the key to the current scene, its direct children and every type 17 entity. It stops
   * as soon as a handler changes the scene, the cursor or the active sub-list.
   */
  private static void dispatchEvent(int key, int scene, int subList)
  {
    // The scene, GameEngine.state 7 and the sub-list are checked again before every node, because
    // any handler may change them.
    for (int i = 0; i < registeredCount; i++)
    {
      if (scene != currentScene) return;
      if (GameEngine.state != 7) return;
      if (subList != scenes[scene].data[9]) return;
      // Keys go to the scene root, to nodes whose parent is the scene root, and to every type 17
      // page in any scene.
      if ((entities[i] == scenes[scene]) || (entities[i].parent == scenes[scene]) || (entities[i].type == 17))
      {
        entities[i].handleKey(key, scene);
      }
    }
  }
  
  /**
   * Appends to entities. With 100 slots, the 101st registration throws
   * ArrayIndexOutOfBoundsException. Nothing in this method removes entries.
   */
  private static void register(Entity entity)
  {
    entities[(registeredCount++)] = entity;
  }
  
  /**
   * Steps stackTop back by one, wrapping from 0 to 4, and enters that scene without pushing.
   * Example: stackTop 2 enters sceneStack[1] and leaves stackTop at 1.
   */
  private static void popScene()
  {
    if (--stackTop < 0) {
      stackTop = 4;
    }
    changeScene(sceneStack[stackTop], true);
  }
  
  /**
   * Enters scene sceneId. -1 does nothing; -2 shuts the app down through destroyApp and
   * notifyDestroyed, ignoring any exception. Unless keepStack is set, the current scene is pushed
   * first. Per-scene setup then runs for the help and credits boxes, stats, level start, the
   * language header and the menu.
   */
  static void changeScene(int sceneId, boolean keepStack)
  {
    if (sceneId == -1) {
      return;
    }
    if (sceneId == -2)
    {
      try
      {
        ((AppMidlet) SDKMIDlet.instance).destroyApp(true);
        ((MIDlet) SDKMIDlet.instance).notifyDestroyed();
      } catch (Exception ex) {}
      return;
    }
    if (!keepStack)
    {
      int prev = currentScene;
      // When all five slots are used, the history restarts: with stackTop 5, sceneStack[0] takes
      // prev and stackTop becomes 1.
      if (stackTop < 5) {
        sceneStack[(stackTop++)] = prev;
      } else {
        sceneStack[0] = prev;
        stackTop = 1;
      }
    }
    currentScene = sceneId;
    // Scene 7 keeps selection because its start-level code reads it through modeMap.
    if (sceneId != 7)
    {
      selection = (GameState.lastPointerItem = 0);
    }
    switch (currentScene)
    {
    case -2: 
      break;
    case 0: 
      GameEngine.loadSound((short)0);
      
      break;
    case 1: 
      break;
    case 2: 
      // Entering help always starts on page 0.
      pageIndex = 0;
      refreshHelpPage(); break;
    case 3: 
    {
      // Credits use the same box as help, taken from scene 2's anchors. The text of each type 13
      // child of this scene is shown with the app version appended, and any exception while
      // reading the version leaves it empty.
      String version;
      try
      {
        version = SDKMIDlet.stringOrNull("MIDlet-Version").trim();
      } catch (Exception ex) {
        version = "";
      }
      AnimatedSprite sprite = Resources.slots[30];
      Entity scene = scenes[2];
      int[] pos = sprite.getAnchor(7, scene.children[1].x, scene.children[1].y, 2);
      scrollStartX = pos[0];
      scrollStartY = pos[1];
      
      pos = sprite.getAnchor(7, scene.children[1].x, scene.children[1].y, 3);
      scrollEndX = pos[0];
      scrollEndY = pos[1];
      
      scrollWidth = (scrollEndX - scrollStartX);
      scrollHeight = (scrollEndY - scrollStartY);
      for (int i = 0; i < scenes[currentScene].children.length; i++)
      {
        if (scenes[currentScene].children[i].type == 13)
        {
          GameEngine.scrollLines = GameEngine.createScrollList(scrollWidth, scrollHeight, -1, scenes[currentScene].children[i].shorts[0], 3, 3, true, version);
        }
      }
      GameState.sliderLeft = scrollStartX;
      GameState.sliderTop = scrollStartY;
      GameState.sliderHeight = scrollHeight;
      
      break;
    }
    case 4: 
      // The pager returns to page 0, and that page is shown.
      pager.childIndex = 0;
      pager.children[pager.childIndex].data[0] = 0;
      
      GameEngine.computeStats();
      
      break;
    case 5: 
      break;
    case 6: 
      break;
    case 7: 
      // When the choice list was shown, the level runs from lastChoice. Otherwise record
      // modeMap[selection] + 2 is deleted and mode modeMap[selection] starts, so selection 1
      // deletes record 3 and starts mode 1.
      if (choiceListShown)
      {
        GameEngine.startLevel(lastChoice, false);
      }
      else
      {
        Draw.deleteRecord(modeMap[selection] + 2);
        GameEngine.startLevel(modeMap[selection], false);
      }
      break;
    case 10: 
      // Scene 10 starts lastChoice with true as the second argument, where scene 7 passes false.
      GameEngine.startLevel(lastChoice, true);
      
      break;
    case 8: 
      break;
    case 12: 
      // Reads the language header resource /hdr and stores its result in GameEngine.languageCount.
      GameEngine.languageCount = Draw.loadHeader(ResourceLoader.loadResource("/hdr"));
      byte index;
      // A negative index means no stored choice was found, and the language is cleared to -1.
      if ((index = (byte) Draw.readLanguage(GameEngine.language)) >= 0)
      {
        GameEngine.language = index;
        Draw.selectLanguage(index);
      }
      else
      {
        GameEngine.language = -1;
      }
      Draw.setFont(1);
      
      break;
    case 9: 
      break;
    case 11: 
      break;
    case 14: 
      // The menu is rebuilt and the sound reset only when menuOk is set.
      if (GameEngine.menuOk)
      {
        GameEngine.buildMenu();
        if (GameEngine.sound != null) {
          GameEngine.sound.reset();
        }
      }
      break;
    }
  }
  
  /**
   * Fixed capacities: five history entries, 100 registered nodes and 15 scene slots.
   */
  static
  {
    stackTop = 0;
    sceneStack = new int[5];
    registeredCount = 0;
    lastEntity = null;
    pager = null;
    entities = new Entity[100];
    scenes = new Entity[15];
  }
  
  /**
   * Allocates the data and shorts arrays at the sizes that load writes for this type, so a node
   * must be built with the type of its stream record. Types without a case keep both arrays null
   * and are skipped by load and paint.
   */
  Entity(int type)
  {
    this.type = type;
    // An invalid slot index until load sets it for types 11, 15 and 17.
    spriteIndex = Integer.MIN_VALUE;
    switch (type)
    {
    case 12: 
      data = new byte[3];
      shorts = new short[3];
      break;
    case 8: 
      data = new byte[10];
      break;
    case 11: 
      data = new byte[6];
      shorts = new short[1];
      break;
    case 10: 
      data = new byte[3];
      shorts = new short[1];
      break;
    case 14: 
      data = new byte[0];
      shorts = new short[2];
      break;
    case 9: 
      data = new byte[9];
      shorts = new short[5];
      break;
    case 15: 
      data = new byte[14];
      shorts = new short[3];
      break;
    case 16: 
      data = new byte[2];
      // Every type 16 entity built replaces pager, so the last one built wins.
      pager = this;
      break;
    case 13: 
      data = new byte[6];
      shorts = new short[4];
      break;
    case 17: 
      data = new byte[4];
      break;
    }
  }
}
