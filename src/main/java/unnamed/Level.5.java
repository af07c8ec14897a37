package unnamed;

public final class Level {
   public static boolean enabled = false;
   public static byte mode = -1;
   private byte direction;
   private Animator backgroundLayer;
   private Animator overlay;
   static int originX = 0;
   static int originY = 0;
   public static Cell2[][] cells;
   private byte[][] cellTypes;
   private byte[][][] cellInfo;
   private byte[][] marks;
   private int[] activeMask;
   private byte[][] cellKinds;
   private static byte[][] cellTypes2;
   public static int[][] cellFlags;
   private int rows = 0;
   private int cols = 0;
   private int[] buffer2;
   public static byte flagBits = 0;
   private static int levelScale = 1;
   private static int lastBonus = 0;
   public static int combo = 0;
   public static int currentTime = 0;
   private byte combo2 = 0;
   private static byte bonusKind = 0;
   public static int bonusPoints2;
   public static int bonusLevel;
   public static boolean gameOver;
   private static int boostLevel;
   private int comboStep;
   private int bonusRow;
   private int bonusCol;
   private boolean isDirty;
   private int altHintRow;
   private int altHintCol;
   private int selRow;
   private int selCol;
   public static int score = 0;
   private static int[][] bonusGrid;
   private int animFrame = 0;
   private short[][] chainPath = new short[40][3];
   private int chainRow = 0;
   private int chainCol = 0;
   private int chainEndRow = 0;
   private int chainEndCol;
   public static boolean chainFound = false;
   private static int animTimer = 0;
   private static Effect cursorGem;

   private void flushScores(boolean withBonus) {
      for(int row = 0; row < this.rows; ++row) {
         for(int col = 0; col < this.cols; ++col) {
            if(bonusGrid[row][col] > 0) {
               int points = bonusGrid[row][col];
               int multiplier = 1;
               if(mode == 0) {
                  multiplier = currentTime;
               } else if(mode == 1) {
                  multiplier = levelScale;
               }

               if(mode == 1 || mode == 3) {
                  if(bonusGrid[row][col] == 650) {
                     // With the stored value 650 this gives 500 + 5 * 150 = 1250. A stored 500 is
                     // kept as it is, and any other value is multiplied by five.
                     points = 500 + 5 * (bonusGrid[row][col] - 500);
                  } else if(bonusGrid[row][col] != 500) {
                     points *= 5;
                  }
               }

               int frame = this.animFrame;
               if(mode == 2) {
                  frame = 0;
               }

               // Example in mode 1: a stored 100 becomes 500, and with levelScale 2 and animFrame
               // 1 it becomes 500 * 2 * 2 = 2000. Mode 2 ignores animFrame.
               points = points * multiplier * (frame + 1);
               score += points;
               // Game.flagD makes this trigger fire at most once.
               if(mode == 1 && !Game.flagD && score > 100000) {
                  Game.flagD = true;
                  this.changeState(11);
                  Game.saveStats();
               }

               int extra = 0;
               // extra only enlarges the number shown in the popup; it is never added to score.
               if(mode == 1 && bonusPoints2 > 100 && withBonus) {
                  extra = bonusPoints2;
               }

               boolean hidden = false;
               Effect first;
               // The popup is skipped while the first effect linked after cursorGem has type 13.
               if((first = cursorGem.linkNext) != null) {
                  if(first.type == 13) {
                     hidden = true;
                  } else {
                     hidden = false;
                  }
               } else {
                  hidden = false;
               }

               if(!hidden) {
                  sendMessage(3, 3, originX + col * 28, originY + row * 28, 0, 0, points + extra);
               }

               Stats.setValue(2, score);
               // Zeroing the cell stops the next flush from paying the same points again.
               bonusGrid[row][col] = 0;
            }
         }
      }

   }

   private void handleSpecialCell(int row, int col, boolean immediate) {
      if(mode == 1 && !gameOver && (cellTypes2[row][col] == 5 || cellTypes2[row][col] == 6) && bonusLevel < 60) {
         lastBonus = 10;
         if(cellTypes2[row][col] == 5) {
            lastBonus = 5;
         }

         this.addCellScore(250, row, col, 1);
         // Resetting the type makes each special cell pay out only once.
         cellTypes2[row][col] = 0;
         sendMessage(4, 3, originX + 14 + col * 28, originY + 14 + row * 28, 40, 300, lastBonus);
         if(bonusLevel > 60) {
            bonusLevel = 60;
         }
      }

      if(mode == 3 && cellTypes2[row][col] == 7) {
         ++boostLevel;
         ++this.comboStep;
         if(!immediate) {
            this.bonusRow = col;
            this.bonusCol = row;
            this.isDirty = true;
         } else {
            // Example: with boostLevel 2 and comboStep 1 this is 155 + 10 + 0 = 165; a second step
            // in the same combo adds 105 more.
            this.addCellScore(155 + boostLevel * 5 + (this.comboStep - 1) * 105, row, col, 3);
         }

         cellTypes2[row][col] = 0;
         Stats.setValue(11, boostLevel);
      }

   }

   private void revealCell(int row, int col, int color, boolean forced) {
      this.explodeCell(row, col, color, forced, false);
   }

   private void explodeCell(int row, int col, int color, boolean forced, boolean showSparks) {
      // each cell is handled at most once per pass
      if((this.buffer2[row] & 1 << col) != 0) {
         return;
      }
      this.buffer2[row] |= 1 << col;
      if(!isEmptyTile(cells[row][col].actor.getState())) {
         return;
      }

      if(cellTypes2[row][col] == 4) {
         byte selectedType = -1;
         if(this.selRow >= 0 && this.selCol >= 0) {
            selectedType = cellTypes[this.selRow][this.selCol];
         }

         byte hintType = -1;
         if(this.altHintRow >= 0 && this.altHintCol >= 0) {
            hintType = cellTypes[this.altHintRow][this.altHintCol];
         }

         // The colour to clear is taken from the selected cell. A type 7 selection defers to the
         // hint cell, and a type 7 cell here defers to the incoming colour. With neither
         // available, the cell above is used, or the cell below when on the top row.
         int targetType = selectedType;
         boolean clearAll = false;
         if(!forced) {
            if(selectedType == 7) {
               targetType = hintType;
            }

            if(cellTypes[row][col] == 7 && color != 7) {
               targetType = color;
            }

            if(targetType == -1) {
               if(row > 0) {
                  targetType = cellTypes[row - 1][col];
               } else {
                  targetType = cellTypes[row + 1][col];
               }
            }

            // Two type 7 cells swapped together clear the whole board and keep both positions as
            // the chain ends for finishChain.
            if(selectedType == 7 && hintType == 7) {
               this.chainRow = this.altHintRow;
               this.chainCol = this.altHintCol;
               this.chainEndRow = this.selRow;
               this.chainEndCol = this.selCol;
               if(!chainFound) {
                  chainFound = true;
               }

               clearAll = true;
            }
         } else {
            byte neighbourType;
            // In forced mode the colour comes from the right neighbour, or from the left one in
            // the last column. A type 7 neighbour maps to colour 0.
            if(col >= this.cols - 1) {
               targetType = neighbourType = cellTypes[row][col - 1];
            } else {
               targetType = neighbourType = cellTypes[row][col + 1];
            }

            clearAll = false;
            if(neighbourType == 7) {
               targetType = 0;
            }

            // Flag 16 marks a tile as already counted, so countTile runs only once per tile; the
            // same pattern recurs below.
            if((cellFlags[row][col] & 16) == 0) {
               this.countTile(row, col);
            }

            cellFlags[row][col] |= 16;
            this.activeMask[row] |= 1 << col;
         }

         // The path is emptied first so that recordChainCell starts writing again at slot 0.
         this.clearChain();

         for(int r = 0; r < this.rows; ++r) {
            for(int c = 0; c < this.cols; ++c) {
               if(clearAll || cellTypes[r][c] == targetType) {
                  this.activeMask[r] |= 1 << c;
                  this.marks[r][c] = 9;
                  if(cellTypes2[r][c] != 7) {
                     this.addCellScore(50, r, c, 1);
                  }

                  if(showSparks && cellTypes2[r][c] == 7) {
                     sendMessage(10, 21, originX + 14 + c * 28, originY + 14 + r * 28, 0, 0, targetType);
                  }

                  this.handleSpecialCell(r, c, true);
                  if(!clearAll) {
                     this.chainRow = row;
                     this.chainCol = col;
                  }

                  if(!clearAll) {
                     this.recordChainCell(r, c, targetType);
                  }

                  // A matching cell that carries flag 1 explodes in turn. The origin is excluded
                  // so the recursion does not start over on itself.
                  if(isTileFlagged(cellTypes[r][c], cellTypes2[r][c], 1) && (r != row || c != col)) {
                     this.revealCell(r, c, color, false);
                  }
               }
            }
         }

         this.comboStep = 0;
         if(!clearAll) {
            this.drawChainPath();
         } else {
            this.finishChain();
         }

         this.addCellScore(50, row, col, 1);
         return;
      }

      if(cellTypes2[row][col] == 3) {
         flagBits |= 4;
         Game.selectWeapon((short)4, 0);
         int cleared = 0;

         // three columns around the cell
         for(int offset = -1; offset <= 1; ++offset) {
            if(col + offset >= 0) {
               // Offsets only grow, so once a column falls past the right edge, no later one fits
               // either.
               if(col + offset >= this.cols) {
                  break;
               }

               for(int r = 0; r < this.rows; ++r) {
                  this.activeMask[r] |= 1 << col + offset;
                  this.marks[r][col + offset] = 17;
                  this.handleSpecialCell(r, col + offset, false);
                  cells[r][col + offset].actor.setLock(1);
                  ++cleared;
                  int x = originX + 14 + (col + offset) * 28;
                  int y = originY + 14 + r * 28;
                  Effect effect;
                  (effect = new Effect()).setup(42, 9, x, y, (Math.abs(col + offset - r) << 1) + 2, 0, color);
                  addFirstItem(effect);
                  this.activateTile(r, col + offset, true, (Math.abs(col + offset - r) << 1) + 2);
               }
            }
         }

         // three rows around the cell
         for(int offset = -1; offset <= 1; ++offset) {
            if(row + offset >= 0) {
               if(row + offset >= this.rows) {
                  break;
               }

               for(int c = 0; c < this.cols; ++c) {
                  this.activeMask[row + offset] |= 1 << c;
                  this.marks[row + offset][c] = 17;
                  this.handleSpecialCell(row + offset, c, false);
                  cells[row + offset][c].actor.setLock(1);
                  ++cleared;
                  int x = originX + 14 + c * 28;
                  int y = originY + 14 + (row + offset) * 28;
                  Effect effect;
                  (effect = new Effect()).setup(42, 9, x, y, (Math.abs(row + offset - c) << 1) + 2, 0, color);
                  addFirstItem(effect);
                  this.activateTile(row + offset, c, true, (Math.abs(row + offset - c) << 1) + 2);
               }
            }
         }

         // Cells where the rows and columns cross are counted twice. On an 8x8 board with a
         // centred cell, cleared is 48, giving 50 + 46 * 50 = 2350.
         this.addCellScore(50 + (cleared - 2) * 50, row, col, 1);
         int baseX = originX;
         int baseY = originY;
         sendMessage(5, 9, baseX + col * 28 + 14, baseY, baseX + col * 28 + 14, baseY + this.rows * 28, color);
         if(col > 0) {
            sendMessage(5, 9, baseX + col * 28 - 10, baseY, baseX + col * 28 - 10, baseY + this.rows * 28, color);
         }

         if(col < this.cols - 1) {
            sendMessage(5, 9, baseX + col * 28 + 37, baseY, baseX + col * 28 + 37, baseY + this.rows * 28, color);
         }

         sendMessage(5, 9, baseX, baseY + row * 28 + 14, baseX + this.cols * 28, baseY + row * 28 + 14, color);
         if(row > 0) {
            sendMessage(5, 9, baseX, baseY + row * 28 - 10, baseX + this.cols * 28, baseY + row * 28 - 10, color);
         }

         if(row < this.rows - 1) {
            sendMessage(5, 9, baseX, baseY + row * 28 + 37, baseX + this.cols * 28, baseY + row * 28 + 37, color);
         }

         return;
      }

      if(cellTypes2[row][col] == 2) {
         flagBits |= 4;
         Game.selectWeapon((short)4, 0);
         int cleared = 0;

         for(int r = 0; r < this.rows; ++r) {
            int distance = Math.abs(row - r);
            this.activeMask[r] |= 1 << col;
            this.marks[r][col] = 5;
            this.handleSpecialCell(r, col, false);
            cells[r][col].actor.setLock(1);
            ++cleared;
            int x = originX + 14 + col * 28;
            int y = originY + 14 + r * 28;
            Effect effect;
            (effect = new Effect()).setup(42, 9, x, y, (distance << 1) + 2, 0, color);
            addFirstItem(effect);
            this.activateTile(r, col, true, (distance << 1) + 2);
         }

         for(int c = 0; c < this.cols; ++c) {
            int distance = Math.abs(col - c);
            this.activeMask[row] |= 1 << c;
            this.marks[row][c] = 5;
            this.handleSpecialCell(row, c, false);
            cells[row][c].actor.setLock(1);
            ++cleared;
            int x = originX + 14 + c * 28;
            int y = originY + 14 + row * 28;
            Effect effect;
            (effect = new Effect()).setup(42, 9, x, y, (distance << 1) + 2, 0, color);
            addFirstItem(effect);
            this.activateTile(row, c, true, (distance << 1) + 2);
         }

         // The origin cell is counted in both loops, so cleared equals rows + cols. On an 8x8
         // board this gives 50 + 14 * 50 = 750.
         this.addCellScore(50 + (cleared - 2) * 50, row, col, 1);
         int baseX = originX;
         int baseY = originY;
         sendMessage(5, 9, baseX + col * 28 + 14, baseY, baseX + col * 28 + 14, baseY + this.rows * 28, color);
         sendMessage(5, 9, baseX, baseY + row * 28 + 14, baseX + this.cols * 28, baseY + row * 28 + 14, color);
         return;
      }

      if(cellTypes2[row][col] == 1) {
         sendMessage(1, 28, originX + 14 + col * 28, originY + 14 + row * 28, 4, 0, 1);
         Game.selectWeapon((short)3, 0);
         int cleared = 0;

         // 3x3 area around the cell
         for(int r = row - 1; r <= row + 1 && r < this.rows; ++r) {
            if(r >= 0) {
               for(int c = col - 1; c <= col + 1 && c < this.cols; ++c) {
                  if(c >= 0) {
                     if((cellFlags[r][c] & 16) == 0) {
                        this.countTile(r, c);
                     }

                     cellFlags[r][c] |= 16;
                     this.activeMask[r] |= 1 << c;
                     this.marks[r][c] = 3;
                     this.handleSpecialCell(r, c, false);
                     cells[r][c].actor.setLock(1);
                     ++cleared;
                     // Cells in the blast are pushed 14 pixels away from the centre, and the cell
                     // beyond each of them by 9.
                     if(r < row) {
                        cells[r][c].actor.setPendingOffset(-14, 6);
                     }

                     if(r > row) {
                        cells[r][c].actor.setPendingOffset(14, 6);
                     }

                     if(c < col) {
                        cells[r][c].actor.setNextOffset(-14, 6);
                     }

                     if(c > col) {
                        cells[r][c].actor.setNextOffset(14, 6);
                     }

                     if(r < row && r > 0) {
                        cells[r - 1][c].actor.setPendingOffset(-9, 6);
                     }

                     if(r > row && r < this.rows - 1) {
                        cells[r + 1][c].actor.setPendingOffset(9, 6);
                     }

                     if(c < col && c > 0) {
                        cells[r][c - 1].actor.setNextOffset(-9, 6);
                     }

                     if(c > col && c < this.cols - 1) {
                        cells[r][c + 1].actor.setNextOffset(9, 6);
                     }

                     this.activateTile(r, c, true, 0);
                     if(isTileFlagged(cellTypes[r][c], cellTypes2[r][c], 1) && (r != row || c != col)) {
                        this.revealCell(r, c, color, false);
                     }
                  }
               }
            }
         }

         // A full 3x3 area gives 20 + 9 * 20 = 200; a corner cell, which touches only 4 cells,
         // gives 100.
         this.addCellScore(20 + cleared * 20, row, col, 1);
      }
   }

   /**
    * The new effect is placed at the front of the effect list.
    */
   private static void sendMessage(int type, int frame, int x, int y, int targetX, int targetY, int value) {
      Effect effect;
      (effect = new Effect()).setup(type, frame, x, y, targetX, targetY, value);
      addFirstItem(effect);
   }

   private void clearChain() {
      animTimer = 0;

      for(int i = 0; i < this.chainPath.length; ++i) {
         for(int j = 0; j < this.chainPath[i].length; ++j) {
            this.chainPath[i][j] = 0;
         }
      }

   }

   /**
    * Slot 0 holds the chain start and is written only on the first call after clearChain. Every
    * call appends one cell, so animTimer must stay below the 40 slots of chainPath.
    */
   private void recordChainCell(int row, int col, int type) {
      int left = originX + 14;
      int top = originY + 14;
      int startX = left + this.chainCol * 28;
      int startY = top + this.chainRow * 28;
      int x = left + col * 28;
      int y = top + row * 28;
      if(animTimer == 0) {
         this.chainPath[animTimer][0] = (short)startX;
         this.chainPath[animTimer][1] = (short)startY;
         this.chainPath[animTimer][2] = (short)type;
         sendMessage(1, 9, startX, startY, 0, animTimer << 1, 0);
         sendMessage(1, 9, startX, startY, 0, animTimer << 1, 1);
         ++animTimer;
      }

      this.chainPath[animTimer][0] = (short)x;
      this.chainPath[animTimer][1] = (short)y;
      this.chainPath[animTimer][2] = (short)type;
      ++animTimer;
   }

   private void finishChain() {
      Game.selectWeapon((short)4, 0);
      int left = originX + 14;
      int top = originY + 14;
      int delay = 0;
      sendMessage(13, 0, left + this.chainCol * 28, top + this.chainRow * 28, left, top + this.cols * 28, 1);

      // Rows are swept from the bottom up, and each row's line waits (rows - row) * 2 frames.
      // Every type 7 tile is counted once.
      for(int row = this.rows - 1; row >= 0; --row) {
         for(int col = 0; col < this.cols; ++col) {
            if(col == 0) {
               int lineY = top + row * 28;
               int endX = left + 7 * 28;
               int endY = lineY;
               delay = this.rows - row << 1;
               sendMessage(13, delay, left, lineY, endX, endY, 1);
            }

            if(cellTypes[row][col] == 7) {
               if((cellFlags[row][col] & 16) == 0) {
                  this.countTile(row, col);
               }

               cellFlags[row][col] |= 16;
            }
         }

         sendMessage(13, delay, left, top + (row > 0 ? row - 1 : row) * 28, left + (this.rows - 1) * 28, top + row * 28, 1);
      }

      // The two chain ends are counted here as well, in case the sweep above left them out.
      if(cellTypes[this.chainRow][this.chainCol] == 7) {
         if((cellFlags[this.chainRow][this.chainCol] & 16) == 0) {
            this.countTile(this.chainRow, this.chainCol);
         }

         cellFlags[this.chainRow][this.chainCol] |= 16;
      }

      if(cellTypes[this.chainEndRow][this.chainEndCol] == 7) {
         if((cellFlags[this.chainEndRow][this.chainEndCol] & 16) == 0) {
            this.countTile(this.chainEndRow, this.chainEndCol);
         }

         cellFlags[this.chainEndRow][this.chainEndCol] |= 16;
      }

   }

   private void drawChainPath() {
      // Entries after slot 0 end at the first zero coordinate, which is why clearChain zeroes the
      // array. With three or more points, the ones nearest the start in x and in y are moved to
      // slots 1 and 2.
      if(animTimer >= 3) {
         short[][] swap = new short[1][3];
         int minDx = 10000;
         int minDy = 10000;

         for(int i = 1; i < this.chainPath.length && this.chainPath[i][1] != 0 && this.chainPath[i][0] != 0; ++i) {
            int dx = Math.abs(this.chainPath[i][0] - this.chainPath[0][0]);
            int dy = Math.abs(this.chainPath[i][1] - this.chainPath[0][1]);
            if(dx < minDx) {
               minDx = dx;
            }

            if(dy < minDy) {
               minDy = dy;
            }
         }

         boolean foundY = false;
         boolean foundX = false;

         // move the nearest points to slots 1 and 2
         for(int i = 1; i < this.chainPath.length && this.chainPath[i][1] != 0 && this.chainPath[i][0] != 0; ++i) {
            if(Math.abs(this.chainPath[i][0] - this.chainPath[0][0]) == minDx) {
               for(int j = 0; j < this.chainPath[i].length; ++j) {
                  swap[0][j] = this.chainPath[i][j];
                  this.chainPath[i][j] = this.chainPath[1][j];
                  this.chainPath[1][j] = swap[0][j];
               }

               foundX = true;
            }

            if(Math.abs(this.chainPath[i][1] - this.chainPath[0][1]) == minDy) {
               for(int j = 0; j < this.chainPath[i].length; ++j) {
                  swap[0][j] = this.chainPath[i][j];
                  this.chainPath[i][j] = this.chainPath[2][j];
                  this.chainPath[2][j] = swap[0][j];
               }

               foundY = true;
            }

            if(foundY && foundX) {
               break;
            }
         }
      }

      flagBits |= 4;
      Game.selectWeapon((short)6, 0);

      // A segment whose next slot is empty is drawn back to the start point instead, which closes
      // the path. Each segment starts 2 frames after the previous one.
      for(int i = 0; i < animTimer; ++i) {
         if(this.chainPath[i + 1][0] > 0 && this.chainPath[i][0] > 0) {
            sendMessage(6, i << 1, this.chainPath[i][0], this.chainPath[i][1], this.chainPath[i + 1][0], this.chainPath[i + 1][1], this.chainPath[i + 1][2]);
         } else {
            sendMessage(6, i << 1, this.chainPath[i][0], this.chainPath[i][1], this.chainPath[0][0], this.chainPath[0][1], this.chainPath[0][2]);
         }
      }

   }

   private void computeChainLengths() {
      for(int row = this.rows - 1; row >= 0; --row) {
         for(int col = this.cols - 1; col >= 0; --col) {
            if((this.activeMask[row] & 1 << col) != 0 && cellTypes[row][col] != 7) {
               byte type = cellTypes[row][col];
               // When the cell itself is not in the empty state, every run loop is skipped and
               // both counts stay at 1.
               boolean free = isEmptyTile(cells[row][col].actor.getState());
               byte horizontal = 1;
               byte vertical = 1;

               int i;
               for(i = col + 1; free && i < this.cols && type == cellTypes[row][i] && isEmptyTile(cells[row][i].actor.getState()) && (this.activeMask[row] & 1 << i) != 0; ++i) {
                  ++horizontal;
               }

               for(i = col - 1; free && i >= 0 && type == cellTypes[row][i] && isEmptyTile(cells[row][i].actor.getState()) && (this.activeMask[row] & 1 << i) != 0; --i) {
                  ++horizontal;
               }

               // A run of two does not count as a match, so it drops back to the cell alone; only
               // runs of three or more survive.
               if(horizontal > 1 && horizontal < 3) {
                  horizontal = 1;
               }

               for(i = row + 1; free && i < this.rows && type == cellTypes[i][col] && isEmptyTile(cells[i][col].actor.getState()) && (this.activeMask[i] & 1 << col) != 0; ++i) {
                  ++vertical;
               }

               for(i = row - 1; free && i >= 0 && type == cellTypes[i][col] && isEmptyTile(cells[i][col].actor.getState()) && (this.activeMask[i] & 1 << col) != 0; --i) {
                  ++vertical;
               }

               if(vertical > 1 && vertical < 3) {
                  vertical = 1;
               }

               byte total;
               // A cell sitting in both a row run and a column run is counted in each, hence the
               // minus one: a run of 3 across and 3 down gives 5. The value is only kept when it
               // beats the total already stored for the cell.
               if((total = (byte)(horizontal + vertical - 1)) > cellInfo[row][col][0]) {
                  cellInfo[row][col][0] = total;
                  cellInfo[row][col][2] = vertical;
                  cellInfo[row][col][1] = horizontal;
               }
            }
         }
      }

   }
}
