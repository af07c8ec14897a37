package unnamed;

/**
 * Holds the board state plus the shuffle sequence and bonus countdown driven by tick2. Most of the
 * state is static and shared.
 */
public final class Level {
  public static boolean enabled = false;
  public static byte mode = -1;
  private byte direction;
  private byte phase2;
  private Animator backgroundLayer;
  private Animator overlay;
  static int originX = 0;
  static int originY = 0;
  private int[] columnCounts = new int[17];
  public static BoardCell[][] cells;
  private byte[][] cellTypes;
  private byte[][] cellFlags2;
  private int[][] cellFlags3;
  private int[] rowCounts;
  private byte[][][] cellInfo;
  private byte[][] marks;
  /**
   * One int per row, with bit col set for a matched cell.
   */
  private int[] activeMask;
  private static byte[][] cellTypes2;
  public static int[][] cellFlags;
  private static byte[][] cellLayers;
  private static byte[][] imageData;
  private int rows = 0;
  private int cols = 0;
  /**
   * Per row, the bits of cells already revealed in the current findMatches call.
   */
  private int[] buffer2;
  /**
   * Bag of tile types drawn during the refill. bagSize is the index of the top slot still in play.
   */
  private byte[] buffer;
  private int bagSize = 0;
  /**
   * Pairs of tile type and cellTypes2 flag.
   */
  private byte[] matchPairs;
  /**
   * Phase of the tick2 sequence, shared by modes 0 and 1.
   */
  private static int frameCount = 0;
  
  private long lastTickTime = 0L;
  
  public static int combo = 0;
  public static int currentTime = 0;
  
  private static boolean active = false;
  private static boolean bonusActive2 = false;
  private static int bonusStep = 1;
  private static int sevenCount = 0;
  private boolean animating = false;
  private long comboTimer;
  private int bonusCount;
  private static long bonusTimeMs;
  public static int bonusPoints2;
  private static long elapsedTime;
  public static int comboScore;
  public static boolean bonusMode;
  public static boolean autoPlay;
  private static int defaultLimit = 60;
  private static int stageLimit;
  public static int bonusLevel;
  private int altHintRow;
  private int altHintCol;
  private int selRow;
  private int selCol;
  public static int score = 0;

  private static int[][] bonusGrid;
  private int animFrame = 0;
  public static int maxTicks = 0;
  public static int moveCount = 0;
  public static int levelClears = 0;
  private static Effect cursorGem;

  private void tick2(long frame) {
      if (mode == 0) {
          Effect item;

          // Nothing runs while inactive, and phase 0 also waits until allTilesMatched.
          if (!active || frameCount == 0 && !this.allTilesMatched()) return;
          // Time accumulates only in the timed phases 0, 3, 5 and 6. The other phases advance on
          // events.
          if ((frameCount == 3 || frameCount == 0 || frameCount == 5 || frameCount == 6)) this.lastTickTime += frame;

          switch (frameCount) {
          case 0: {
              if (lastTickTime >= 1000L) {
                  lastTickTime = 0;
                  frameCount++;
              } else {
                  // Fires on every tick whose accumulated time lies in 200..299 ms.
                  if (lastTickTime / 100 == 2) {
                      this.resetTileTimers(false);
                      this.sendMessage(9, 1,
                              GameEngine.SCREEN_WIDTH / 2,
                                      GameEngine.SCREEN_HEIGHT / 2, 0, 0, 8);
                      GameEngine.selectWeapon((short) 7, 0);
                  }
                  return;
              }
              break;
          }
          case 1: {
              // The bag holds every current tile type. matchPairs stores two bytes per direction
              // tile, its type and then its cellTypes2 flag, so the flags can be put back after
              // the refill.
              buffer = new byte[rows * this.cols];
              int pairCount = 0;
              for (int row = 0; row < this.rows; row++) {
                  for (int col = 0; col < this.cols; col++) {
                      if (isDirectionTile(Level.cellTypes2[row][col])) pairCount++;
                  }
              }
              this.matchPairs = new byte[pairCount << 1];
              int bufferIndex = 0;
              int pairIndex = 0;
              sevenCount = 0;
              for (int row = 0; row < rows; row++) {
                  for (int col = 0; col < this.cols; col++) {
                      // Cells are 28 px apart, and col 8, row 8 land on the screen centre.
                      this.sendMessage(7,3, (GameEngine.SCREEN_WIDTH >> 1) + (col - 8) * 28, (GameEngine.SCREEN_HEIGHT >> 1) + (row - 8) * 28, col, row, cellTypes[row][col]);
                      if (isDirectionTile(Level.cellTypes2[row][col])) {
                          this.matchPairs[pairIndex++] = this.cellTypes[row][col];
                          this.matchPairs[pairIndex++] = Level.cellTypes2[row][col];
                      }
                      // sevenCount caps how many 7 tiles the refill may place.
                      if (this.cellTypes[row][col] == 7) sevenCount++;
                      this.buffer[bufferIndex] = this.cellTypes[row][col];
                      bufferIndex++;
                      this.cellTypes[row][col] = -1;
                      Level.cellTypes2[row][col] = 0;
                      this.cells[row][col].effect.setKind((byte) 0);
                      this.cells[row][col].setCell(this.cellTypes[row][col], -1,
                              (byte) 0);
                  }
              }
              this.sendMessage(29,0,0, 0, 0, 0, 0);
              frameCount++;
              break;
          }
          
          case 2: {
              this.bagSize = this.buffer.length - 1;
              // Refill the emptied cells from the shuffled bag, avoiding ready-made lines of three.
              do {
                  // Only cells still at -1 are filled. The do-while re-tests countAvailableMoves
                  // and stops once it returns 2 or more.
                  int sevenLimit = sevenCount;
                  int placedSevens = 0;
                  for (int row = 0; row < this.rows; row++) {
                      for (int col = 0; col < this.cols; col++) {
                          if (this.cellTypes[row][col] == -1) {
                              byte b = (byte) -1;
                              boolean horizontal = true;
                              boolean tooManySevens = false;
                              // Draws repeat while the drawn tile would complete three in a column
                              // or row with placed neighbours on either side, or would exceed the
                              // count of 7 tiles taken off the board. vertical starts true only to
                              // force the first draw.
                              for (boolean vertical = true; vertical || horizontal || tooManySevens; vertical = (row > 1 && b == this.cellTypes[row - 1][col] && b == this.cellTypes[row - 2][col] || row > 0 && row < this.rows - 1 && b == this.cellTypes[row - 1][col] && b == this.cellTypes[row + 1][col] || row < this.rows - 2 && b == this.cellTypes[row + 1][col] && b == this.cellTypes[row + 2][col]), horizontal = (col > 1 && b == this.cellTypes[row][col - 1] && b == this.cellTypes[row][col - 2] || col > 0 && col < this.cols - 1 && b == this.cellTypes[row][col - 1] && b == this.cellTypes[row][col + 1] || col < this.cols - 2 && b == this.cellTypes[row][col + 1] && b == this.cellTypes[row][col + 2])) {
                                  byte drawn;
                                  // Bag draw: a random slot below bagSize is swapped into the top
                                  // slot and taken. With 64 cells the first draw picks from slots
                                  // 0..62 into slot 63. When bagSize reaches 0, slot 0 is taken
                                  // and the whole bag is reused, so a type can be drawn more often
                                  // than it was on the board.
                                  if (this.bagSize == 0) {
                                      drawn = this.buffer[this.bagSize];
                                      this.bagSize = this.buffer.length - 1;
                                  } else {
                                      int pick = (Math.abs(GameEngine.random.nextInt())) % this.bagSize;
                                      byte swap = this.buffer[this.bagSize];
                                      this.buffer[this.bagSize] = this.buffer[pick];
                                      this.buffer[pick] = swap;
                                      drawn = this.buffer[this.bagSize];
                                      this.bagSize--;
                                  }
                                  b = drawn;
                                  tooManySevens = (drawn == 7 && placedSevens + 1 > sevenLimit);
                              }
                              if (b == 7) placedSevens++;
                              this.sendMessage(28, 3, originX + 14 + col * 28, originY + 14 + row * 28, 0, 0, b);
                              this.cellTypes[row][col] = b;
                              // A 7 tile always gets flag 4 in cellTypes2.
                              if (this.cellTypes[row][col] == 7) {
                                  Level.cellTypes2[row][col] = (byte) 4;
                                  this.cells[row][col].setCell(this.cellTypes[row][col],
                                          0, Level.cellTypes2[row][col]);
                              } else this.cells[row][col].setCell(this.cellTypes[row][col],
                                      0, (byte) 0);
                          }
                      }
                  }
              } while (countAvailableMoves() < 2);

              // Each saved flag goes back onto a random unflagged tile of the same type.
              for (int j = 0; j < matchPairs.length; j += 2)
              	markRandomTile(matchPairs[j], matchPairs[j + 1]);
              
              int changed = 0;
              while (changed < 8) {
                  int index;
                  // Index 0..63 assumes an 8 x 8 board, so index 27 gives row 3, col 3. A cell can
                  // be chosen and counted again. Only cells with a type and a non-rotatable phase
                  // count.
                  int row = (index = randomRange(0, 63)) / 8;
                  int col = index % 8;
                  if (!isRotatable(cells[row][col].effect.getPhase())
                                  && this.cellTypes[row][col] != -1) {
                      this.cells[row][col].setCell(
                              this.cellTypes[row][col], -1,
                              (byte) 0);
                      changed++;
                  }
              }
              this.lastTickTime = 0;
              frameCount = frameCount + 1;
              currentTime++;
              
              Level.levelClears = 0;
              Level.moveCount = score;
              // The stage target grows with the stage number. After the third shuffle currentTime
              // is 3, so stageStep = 1750 + 2250 = 4000 and maxTicks = score + 12000. moveCount
              // must be set from score first.
              int stageStep = 1750 + currentTime * 750;
              Level.maxTicks = moveCount + stageStep * currentTime;
              HudRenderer.setValue(6,0);
              break;
          }

            case 3:
            	// Phase 3 waits while any type 29 item exists, then converts one cell with effect
            	// type -1 every 200 ms. It advances once none is left.
            	if(hasItemOfType(29)) {
            		break;
            	}
              if (lastTickTime > 200L) {
                  for (int row = 0; row < rows; row++) {
                      for (int col = 0; col < this.cols; col++) {
                          if (this.cells[row][col].effect.getType() == -1) {
                              int x = originX + 14 + col * 28;
                              int y = originY + 14 + row * 28;
                              this.cells[row][col].setCell(
                                      this.cellTypes[row][col], 10, (byte) 0);
                              this.sendMessage(1, 9, x, y, 0, 0, 10);
                              lastTickTime = 0;
                              return;
                          }
                      }
                  }
                  frameCount = frameCount + 1;
              } else return;
              break;
          case 4:
        	  item = cursorGem.linkNext;
              // Phase 4 waits while the item linked after cursorGem is of type 7, 28, 13 or 6.
              // With no linked item it proceeds.
              if (!(item != null && (item.type == 7 || item.type == 28 || item.type == 13 || item.type == 6))) {
                  this.drawBoard();
                  // From the fifth shuffle on, state 11 is entered and the board flags are saved,
                  // only once while GameEngine.flagC is false.
                  if(currentTime > 4 && !GameEngine.flagC) {
                	  GameEngine.flagC = true;
                	  this.changeState(11);
                	  GameEngine.saveStats();
                      saveBoard(
                      		GameEngine.getDifficulty() + 2,
                    		GameEngine.flatten(cellTypes2));
                  }
                  lastTickTime = 0;
                  frameCount = frameCount + 1;
                  this.sendMessage(9, 1, GameEngine.SCREEN_WIDTH / 2,
                		  GameEngine.SCREEN_HEIGHT / 2, 0, 0, 14);
              }
              break;
          case 5:
              // Phases 5 and 6 each hold for one second before moving on. Phase 7 ends the
              // sequence and rearms phase 0.
              if (lastTickTime < 1000L) return;
              this.lastTickTime = 0;
              this.sendMessage(9, 1, GameEngine.SCREEN_WIDTH / 2, GameEngine.SCREEN_HEIGHT / 2, 0, 0, 11);
              frameCount = frameCount + 1;
              break;
          case 6:
              if (lastTickTime < 1000L) return;
              this.lastTickTime = 0;
              frameCount = frameCount + 1;
              break;
          case 7:
              Level.active = false;
              frameCount = 0;
              break;
          }
      }
      if (mode == 1) {
          if (!Level.bonusActive2) return;
          // One bonusStep counts as 2 s per call, not per elapsed time, and frame is unused here.
          // With the initial defaultLimit of 60 and bonusStep 3, elapsed is 6000 and remaining is
          // 54000.
          int elapsedMs = Level.bonusStep * 2000;
          int remainingMs = Level.defaultLimit * 1000 - Level.bonusStep * 2000;
          switch (frameCount) {
          case 0:
              // Ends once the elapsed whole seconds reach stageLimit.
              if (elapsedMs / 1000 > Level.stageLimit - 1) {
                  this.removeItemsOfType(32);
                  frameCount = frameCount + 1;
              } else {
                  HudRenderer.setValue(3, elapsedMs);
                  HudRenderer.setValue(4, remainingMs);
                  // This is true only while bonusStep is 1, so message 32 goes out on the first
                  // step alone.
                  if (elapsedMs / 2000 == 1) {
                      int[] offsets = SlotManager.slots[1].computeOffsets(4, 0, 0, 0);
                      sendMessage(32, 9,
                              HudRenderer.getFirstValue(4) + offsets[0],
                              HudRenderer.getSecondValue(4),
                              HudRenderer.getFirstValue(1),
                              HudRenderer.getSecondValue(1), 5);
                  }
                  Level.bonusStep++;
                  return;
              }
              break;
          case 1:
              Level.bonusLevel = 0;
              Level.bonusStep = 1;
              Level.bonusActive2 = false;
              frameCount = 0;
              break;
          }
      }
  }
  /**
   * Marks at most one tile: the first unflagged cell of tileType reached once remaining counts
   * down to zero.
   */
  private void markRandomTile(byte tileType, byte flag) {
      int candidates = 0;
      for (int row = 0; row < rows; row++) {
          for (int col = 0; col < this.cols; col++) {
              if (cellTypes[row][col] == tileType
                      && Level.cellTypes2[row][col] == 0) candidates++;
          }
      }
      int remaining = randomRange(0, candidates - 1);
      for (int row = 0; row < rows; row++) {
          for (int col = 0; col < this.cols; col++) {
              if (this.cellTypes[row][col] == tileType
                      && Level.cellTypes2[row][col] == 0) {
                  if (remaining > 0) remaining--;
                  if (remaining == 0) {
                      Level.cellTypes2[row][col] = flag;
                      this.cells[row][col].setCell(
                              this.cellTypes[row][col], 0, flag);
                      return;
                  }
              }
          }
      }
      return;
  }

  // Bit mask of the cells along one line that belong to runs of three or more equal tiles.
  private int computeLineMask(int x, int y, int dx, int dy, byte[][] grid) {
      // Bit index is the column for a horizontal walk and the row for a vertical one. The cell
      // after the start is read before any bounds check, so the line must hold at least two cells.
      // A run breaks on a type change, on -1 or 7, when either effect type is not empty, or when
      // isBlocking returns false for the next item. Runs shorter than three lose their bits. A row
      // A A A B B gives 0b00111 = 7.
      if (x < 0 || x >= this.cols || y < 0 || y >= rows) return 0;
      byte runLength = 1;
      byte current = grid[y][x];
      int currentType = this.cells[y][x].effect.getType();
      int cx = x;
      int cy = y;
      int mask = (dx != 0) ? 1 << cx : 1 << cy;
      cx += dx;
      cy += dy;
      for (;;) {
          byte previous = current;
          current = grid[cy][cx];
          int previousType = currentType;
          currentType = this.cells[cy][cx].effect.getType();
          boolean blocked = !(isEmptyTile(previousType) && isEmptyTile(currentType));
          if (previous != current || blocked || !isBlocking(this.cells[cy][cx].item) || previous == -1 || current == -1 || previous == 7 || current == 7) {
              if (runLength < 3) {
                  for (int k = 1; k <= runLength; k++) {
                      if (dx != 0) mask &= ~(1 << cx - dx * k);
                      else mask &= ~(1 << cy - dy * k);
                  }
              }
              if (dx != 0) mask |= 1 << cx;
              else mask |= 1 << cy;
              runLength = 1;
          } else {
              runLength++;
              if (dx != 0) mask |= 1 << cx;
              else mask |= 1 << cy;
          }
          cx += dx;
          cy += dy;
          if (cx < 0 || cx >= this.cols || cy < 0 || cy >= rows) break;
      }
      if (runLength < 3) {
          for (int k = 1; k <= runLength; k++) {
              if (dx != 0) mask &= ~(1 << cx - dx * k);
              else mask &= ~(1 << cy - dy * k);
          }
      }
      return mask;
  }

  /**
   * Bit 0x1 means a swap between the selected and alt-hint cells. Bit 0x2 counts toward bonusCount
   * and selects a weapon by animFrame. Returns false when nothing matched, or when a swap matched
   * neither of its cells.
   */
  private boolean findMatches(int flags) {
      for (int row = 0; row < this.rows; row++) {
          this.activeMask[row] = 0;
          buffer2[row] = 0;
      }
      int rowFound = 0;
      int colFound = 0;
      boolean sevenSwapped = false;
      int[] columnMasks = new int[cols];
      int[] rowMasks = new int[this.rows];
      for (int col = 0; col < this.cols; col++) {
          columnMasks[col] = this.computeLineMask(col, 0, 0, 1, this.cellTypes);
          colFound |= columnMasks[col] != 0 ? 1 : 0;
      }
      for (int row = 0; row < this.rows; row++) {
          rowMasks[row] = this.computeLineMask(0, row, 1, 0, this.cellTypes);
          rowFound |= rowMasks[row] != 0 ? 1 : 0;
      }
      if ((flags & 0x1) != 0) {
          byte selectedType = this.cellTypes[this.selRow][this.selCol];
          byte otherType = this.cellTypes[this.altHintRow][this.altHintCol];
          // A swapped 7 tile counts as matched even without a line.
          if (selectedType == 7) {
              this.activeMask[this.selRow] |= 1 << this.selCol;
              sevenSwapped = true;
          } else if (otherType == 7) {
              this.activeMask[this.altHintRow] |= 1 << this.altHintCol;
              sevenSwapped = true;
          }
      }
      if (rowFound == 0 && colFound == 0 && !sevenSwapped) return false;
      int[] previousMask = this.activeMask;
      for (int row = 0; row < this.rows; row++) {
          for (int col = 0; col < this.cols; col++)
              this.activeMask[row] |= rowMasks[row] & 1 << col
                      | ((columnMasks[col] & 1 << row) != 0 ? 1 : 0) << col;
      }
      if ((flags & 0x1) != 0 && (this.activeMask[this.selRow] & 1 << this.selCol) == 0 && (this.activeMask[this.altHintRow] & 1 << this.altHintCol) == 0) {
          this.activeMask = previousMask;
          return false;
      }
      for (int row = 0; row < this.rows; row++) {
          for (int col = 0; col < this.cols; col++) {
              if ((this.activeMask[row] & 1 << col) != 0) {
                  // 0x10 marks a cell as already counted, so countTile runs once per cell however
                  // often it is matched.
                  if ((Level.cellFlags[row][col] & 0x10) == 0) {
                      this.countTile(row, col);
                  }
                  Level.cellFlags[row][col] |= 0x10;
                  this.handleSpecialCell(row, col, sevenSwapped);
              }
          }
      }
      // When both swapped cells are in lines and no 7 is involved, the selected cell earns 50.
      if ((flags & 0x1) != 0 && !sevenSwapped && (this.activeMask[this.selRow] & 1 << this.selCol) != 0 && (this.activeMask[this.altHintRow] & 1 << this.altHintCol) != 0) {
          Level.addCellScore(50, this.selRow, this.selCol, 0);
      }
      boolean revealed = false;
      if ((flags & 0x1) != 0) {
          // The walks use a copy taken before any reveal. buffer2 records revealed cells so that
          // none is revealed twice.
          int[] snapshot = new int[this.activeMask.length];
          for (int k = 0; k < snapshot.length; k++)
              snapshot[k] = this.activeMask[k];
          // Pass 0 starts from the selected cell and pass 1 from the alt-hint cell. From each, the
          // walk follows the matched run down, up, right and left.
          for (int pass = 0; pass < 2; pass++) {
              int startRow = this.selRow;
              int startCol = this.selCol;
              if (pass == 1) {
                  startRow = this.altHintRow;
                  startCol = this.altHintCol;
              }
              if (startRow != -1 && startCol != -1
                      && (snapshot[startRow] & 1 << startCol) != 0
                      && (buffer2[startRow] & 1 << startCol) == 0) {
                  if (this.isTileFlagged(this.cellTypes[startRow][startCol], Level.cellTypes2[startRow][startCol], 1)) {
                      this.revealCell(startRow,
                              startCol, this.cellTypes[startRow][startCol], false);
                      buffer2[startRow] |= 1 << startCol;
                      revealed = true;
                  }
                  for (int row = startRow + 1; row < this.rows
                          && ((snapshot[row] & (1 << startCol)) != 0); row++) {
                      if (this.isTileFlagged(this.cellTypes[row][startCol], Level.cellTypes2[row][startCol], 1)) {
                          this.revealCell(row, startCol,
                                  this.cellTypes[row][startCol], false);
                          buffer2[row] |= 1 << startCol;
                          revealed = true;
                      }
                  }
                  for (int row = startRow - 1; row > 0
                          && ((snapshot[row] & (1 << startCol)) != 0); row--) {
                      if (this.isTileFlagged(this.cellTypes[row][startCol], Level.cellTypes2[row][startCol], 1)) {
                          this.revealCell(row, startCol,
                                  this.cellTypes[row][startCol], false);
                          buffer2[row] |= 1 << startCol;
                          revealed = true;
                      }
                  }
                  for (int col = startCol + 1; col < this.cols
                          && ((snapshot[startRow] & (1 << col)) != 0); col++) {
                      if (this.isTileFlagged(this.cellTypes[startRow][col], Level.cellTypes2[startRow][col], 1)) {
                          this.revealCell(startRow, col,
                                  this.cellTypes[startRow][col], false);
                          buffer2[startRow] |= 1 << col;
                          revealed = true;
                      }
                  }
                  for (int col = startCol - 1; col > 0
                          && (snapshot[startRow] & (1 << col)) != 0; col--) {
                      if (this.isTileFlagged(this.cellTypes[startRow][col], Level.cellTypes2[startRow][col], 1)) {
                          this.revealCell(startRow, col,
                                  this.cellTypes[startRow][col], false);
                          buffer2[startRow] |= 1 << col;
                          revealed = true;
                      }
                  }
              }
          }
      }

      // Fallback for when no run through a swapped cell revealed anything.
      if (!revealed) {
          for (int row = 0; row < this.rows; row++) {
              for (int col = 0; col < this.cols; col++) {
                  if ((this.activeMask[row] & 1 << col) != 0 && (buffer2[row] & 1 << col) == 0 && this.isTileFlagged(this.cellTypes[row][col], Level.cellTypes2[row][col], 1)) {
                      this.revealCell(row, col,
                              this.cellTypes[row][col], false);
                      buffer2[row] |= 1 << col;
                  } else if (Level.mode == 1 && Level.autoPlay && (this.activeMask[row] & 1 << col) != 0
                          && (flags & 1) != 0
                          && (this.selRow == row && this.selCol == col || this.altHintRow == row && this.altHintCol == col)) {
                      Level.cellTypes2[row][col] = (byte) 1;
                      this.revealCell(row, col,
                              this.cellTypes[row][col], false);
                  }
              }
          }
      }
      // Per-cell chain data is reset before the steps below rebuild it. They run in this order,
      // with forced moves skipped in mode 2.
      for (int row = 0; row < this.rows; row++) {
          this.rowCounts[row] = 0;
          for (int col = 0; col < this.cols; col++) {
              this.cellFlags3[row][col] = 8192;
              for (int k = 0; k < 5; k++)
                  this.cellInfo[row][col][k] = (byte) -11;
          }
      }
      this.computeChainLengths();
      this.markGroups(flags);
      this.scoreGroups();
      if (Level.mode != 2) this.applyForcedMoves();
      this.applyCellFlags();
      for (int row = 0; row < this.rows; row++) {
          for (int col = 0; col < this.cols; col++) {
              if (isEmptyTile(this.cells[row][col].effect.getType())) {
                  this.cellFlags2[row][col] = this.cellTypes[row][col];
              }
          }
      }
      // comboTimer is set just before the test, so bonusCount rises on every call with bit 0x2.
      this.comboTimer = 2000;
      if (this.comboTimer > 0L && (flags & 0x2) != 0) this.bonusCount++;
      if ((flags & 0x2) != 0) {
          if (this.animFrame == 1) GameEngine.selectWeapon((short) 1, 0);
          else if (this.animFrame == 2) {
              GameEngine.selectWeapon((short) 2, 0);
          } else GameEngine.selectWeapon((short) 0, 0);
      }
      if (Level.mode == 1 && (flags & 0x1) != 0) {
          // bonusPoints2 grows by 100 per swap match and is added whole to score each time. From
          // 0, three matches add 100 + 200 + 300. The popup shows only for values 200 to 900.
          Level.bonusPoints2 += 100;
          if (!Level.bonusMode) {
              Level.bonusTimeMs = 4000L;
              if (Level.bonusPoints2 < 1000 && Level.bonusPoints2 > 100)
                  this.sendMessage(8, 3, HudRenderer.lastX, HudRenderer.lastY, 0,0,bonusPoints2);
          }
          if (Level.bonusMode && !Level.autoPlay) {
        	  elapsedTime = 3000L;
        	  comboScore += 100;
          }
          Level.score += Level.bonusPoints2;
      }
      if (Level.mode != 2) this.flushScores((flags & 0x1) != 0);
      return true;
  }
  /**
   * Mode 2 counts only kind 2. In other modes, kind 1 skips cells flagged 7 and kind 3 sets the
   * value rather than adding to it.
   */
  private static void addCellScore(int amount, int row, int col, int kind) {
      if (Level.mode == 2) {
          if (kind != 2) return;
      } else if (kind == 1) {
          if (Level.cellTypes2[row][col] == 7) return;
      } else if (kind == 3) {
          Level.bonusGrid[row][col] = amount;
          return;
      }
      Level.bonusGrid[row][col] += amount;
  }
}
