package unnamed;

/**
 * Game board and end-of-round bookkeeping. Much of the state is static, so every instance shares
 * the board arrays, score, mode and bonus counters.
 */
public final class Level {
   public static boolean enabled = false;

   public static byte mode = -1;
   private byte phase2;
   private Animator backgroundLayer;
   private Animator overlay;
   static int originX = 0;

   private int[] columnCounts = new int[17];
   public static BoardCell[][] cells;
   private byte[][] cellTypes;
   private byte[][][] cellInfo;
   private static byte[][] cellTypes2;
   public static int[][] cellFlags;
   private static byte[][] cellLayers;
   private static byte[][] imageData;
   private int rows = 0;
   private int cols = 0;
   private int[] buffer2;
   private byte[] bestScores;
   private byte[] bodyBytes;
   private int cursorX = 0;
   private int phase3 = -1;
   private int speed = 0;
   private int combo3 = 0;
   public static int combo = 0;
   private byte chosenPiece = -1;
   private byte combo2 = 0;
   private int difficulty = 1;
   public static int bonus = 0;
   private static int bestChain = 0;
   private int bonusCount2 = 0;
   private static byte bonusKind = 0;
   private static int shieldCount = 0;
   private static long bonusTimeMs;
   private static int bonusScore;
   public static int score = 0;
   private static int lastDelta = 0;
   private int aliveTime = 0;
   private static byte[] chosenIndices = null;
   private static byte[] chosenMapping = null;
   private static int[] changedIndices;
   /**
    * pickPiece relies on the order of these tables. Each one ends with 16, and bonusSteps and
    * delayTable hold 18 second to last, so shortening the random range by one or two leaves those
    * pieces out.
    */
   private int[] speedTable = new int[] {2, 2, 3, 3, 6, 7, 16};
   private int[] scoreSteps = new int[] {2, 3, 3, 9, 4, 18, 16};
   private int[] bonusSteps = new int[] {3, 3, 4, 5, 12, 13, 17, 18, 16};
   private int[] delayTable = new int[] {4, 4, 5, 5, 15, 17, 18, 16};
   private void updateStats() {
      if(this.phase3 == 1) {
         --this.speed;
      }

      if(this.speed < 0) {
         // Example of the rounding: 61500 ms becomes 62000, which gives 1 minute and 2 seconds.
         // Minutes wrap at 60 only once hours are non-zero.
         long elapsedMs = (long)this.aliveTime;
         Level level = this;
         // round up to whole seconds
         if(elapsedMs % 1000L > 0L) {
            elapsedMs += 1000L - elapsedMs % 1000L;
         }

         int totalSeconds;
         int index;
         int seconds;
         int minutes;
         int totalMinutes = (totalSeconds = (int)(elapsedMs / 1000L)) / 60;
         seconds = totalSeconds % 60;
         int hours = totalMinutes / 60;
         if(totalMinutes < 60) {
            minutes = totalMinutes;
         } else {
            minutes = totalMinutes % 60;
         }

         int currentScore = Level.score;
         float divisor = 0.0F;
         switch(Level.mode) {
         case 0:
            divisor = 1.0F;
            break;
         case 1:
            divisor = 5.67F;
            break;
         case 2:
            divisor = 2.67F;
            break;
         case 3:
            divisor = 4.0F;
         }

         // The score is scaled per mode before the reward tiers. In mode 1, 56700 points give
         // 10000.
         int normalized = (int)((float)currentScore / divisor);
         int reward = 0;
         // Each tier adds 50 per step, and the -1 keeps an exact boundary in the lower step. For
         // example 60000 gives 100 + 2*50 = 200, 250000 gives 550 and 250001 gives 600. Zero or
         // negative scores give no reward.
         if(normalized > 0 && normalized <= 250000) {
            reward = 100 + (normalized - 1) / 25000 * 50;
         } else if(normalized > 250000 && normalized <= 500000) {
            reward = 600 + (normalized - 250000 - 1) / 50000 * 50;
         } else if(normalized > 500000 && normalized <= 1000000) {
            reward = 850 + (normalized - 500000 - 1) / 100000 * 50;
         } else if(normalized > 1000000 && normalized <= 2000000) {
            reward = 1100 + (normalized - 1000000 - 1) / 200000 * 50;
         } else if(normalized > 2000000) {
            reward = 1300;
         }

         level.columnCounts[13] = reward;
         level.columnCounts[14] = hours;
         level.columnCounts[15] = minutes;
         level.columnCounts[16] = seconds;
         // In mode 1, lastDelta becomes the points gained since it was last stored, and only a
         // larger gain is kept.
         if(Level.mode == 1) {
            lastDelta = Level.score - lastDelta;
            if(lastDelta > level.columnCounts[0]) {
               level.columnCounts[0] = lastDelta;
            }
         } else if(Level.mode == 3) {
            if(bonusScore > level.columnCounts[1]) {
               level.columnCounts[1] = bonusScore;
            }
         } else if(Level.mode == 2 && bestChain > level.columnCounts[2]) {
            level.columnCounts[2] = bestChain;
         }

         // The achievements are copied before updateAchievements runs, so the entries it changes
         // can be found afterwards.
         byte[] previous = new byte[engine.achievements.length];

         for(int i = 0; i < engine.achievements.length; ++i) {
            previous[i] = engine.achievements[i];
         }

         switch(Level.mode) {
         case 0:
            if(Level.score > engine.scores[Level.mode]) {
               engine.scores[Level.mode] = Level.score;
            }
            break;
         case 1:
            if(Level.score > engine.scores[Level.mode]) {
               engine.scores[Level.mode] = Level.score;
            }
            break;
         case 2:
            if(Level.score > engine.scores[Level.mode]) {
               engine.scores[Level.mode] = Level.score;
            }
            break;
         case 3:
            if(Level.score > engine.scores[Level.mode]) {
               engine.scores[Level.mode] = Level.score;
            }
         }

         // applyDifficulty has to run while the entries set above are still filled in, because the
         // array is cleared straight after.
         level.applyDifficulty();
         clearInts(level.columnCounts);
         engine.updateAchievements();
         // maxDepth is set from stats[13] first, and that same value is passed to levelForXp.
         engine.frameCounter = engine.levelForXp(engine.maxDepth = engine.stats[13]);
         byte[] before = previous;
         int changed = 0;

         for(index = 0; index < engine.achievements.length; ++index) {
            if(before[index] != engine.achievements[index]) {
               ++changed;
            }
         }

         boolean anyChanged;
         if(changed == 0) {
            anyChanged = false;
         } else {
            // remember which achievements changed
            changedIndices = new int[changed];
            changed = 0;

            for(index = 0; index < engine.achievements.length; ++index) {
               if(before[index] != engine.achievements[index]) {
                  changedIndices[changed] = index;
                  ++changed;
               }
            }

            anyChanged = true;
         }

         if(!anyChanged) {
            slotManager.unload(32);
            level.changeState(10);
         } else {
            slotManager.load(32);
            level.changeState(9);
         }
      }
   }

   private void adjustWeights() {
      if(mode == 0) {
         // Integer division: with 7 weights the target is 14. Each step also truncates, so a
         // weight less than 17 away from the target does not move.
         int target = 100 / chosenMapping.length;

         // move every weight 6% of the way towards an even share
         for(int index = 0; index < chosenMapping.length; ++index) {
            int diff = target - chosenMapping[index];
            if(diff < 0) {
               chosenMapping[index] -= -diff * 6 / 100;
            } else {
               chosenMapping[index] += diff * 6 / 100;
            }
         }
      }

      // The table is rebuilt in every mode. Only mode 0 also evens out the weights.
      fillRandomTable(chosenIndices, chosenMapping);
   }

   private byte pickPiece() {
      // With no bonus running, draws always fall back to the first table.
      if(Level.bonus == 0) {
         this.difficulty = 1;
      }

      byte piece;
      // While a 16 is already out, the last entry (16) is left out of the draw. While a shield is
      // out, the 18 before it is left out as well.
      if(this.bonusCount2 > 0) {
         switch(this.difficulty) {
         case 1:
            piece = (byte)this.speedTable[engine.random.nextInt(this.speedTable.length - 1)];
            break;
         case 2:
            piece = (byte)this.scoreSteps[engine.random.nextInt(this.scoreSteps.length - 1)];
            break;
         case 3:
            if(shieldCount > 0) {
               piece = (byte)this.bonusSteps[engine.random.nextInt(this.bonusSteps.length - 2)];
            } else {
               piece = (byte)this.bonusSteps[engine.random.nextInt(this.bonusSteps.length - 1)];
            }
            break;
         default:
            if(shieldCount > 0) {
               piece = (byte)this.delayTable[engine.random.nextInt(this.delayTable.length - 2)];
            } else {
               piece = (byte)this.delayTable[engine.random.nextInt(this.delayTable.length - 1)];
            }
         }
      } else {
         switch(this.difficulty) {
         case 1:
            piece = (byte)this.speedTable[engine.random.nextInt(this.speedTable.length)];
            break;
         case 2:
            piece = (byte)this.scoreSteps[engine.random.nextInt(this.scoreSteps.length)];
            break;
         case 3:
            piece = (byte)this.bonusSteps[engine.random.nextInt(this.bonusSteps.length)];
            break;
         default:
            piece = (byte)this.delayTable[engine.random.nextInt(this.delayTable.length)];
         }
      }

      if(piece == -1) {
         piece = (byte)this.speedTable[engine.random.nextInt(this.speedTable.length - 1)];
      }

      // At most one 16 and one 18 are out at a time. A repeat becomes piece 3. bonusKind is rolled
      // again on every 16 drawn, even one that gets replaced.
      if(piece == 16) {
         if(this.bonusCount2 == 0) {
            ++this.bonusCount2;
         } else {
            piece = 3;
         }

         bonusKind = (byte)engine.random.nextInt(4);
      }

      if(piece == 18) {
         if(shieldCount == 0) {
            ++shieldCount;
         } else {
            piece = 3;
         }
      }

      return piece;
   }

   private byte chooseColor(int row, int col, boolean initialFill, boolean avoidMatch) {
      // The match count picks the strategy: queued pieces in mode 2, a bag draw when above 2,
      // neighbour analysis at 2 or fewer. Above 5, in mode 0, or during the initial fill, it takes
      // a plain bag draw.
      int matchCount = findMatches();
      if(!initialFill && mode == 2 && matchCount > 0) {
         byte queued = -1;

         // take the lowest queued piece of this column
         for(int layer = cellLayers.length - 1; layer >= 0; --layer) {
            if(cellLayers[layer][col] != -1) {
               queued = cellLayers[layer][col];
               cellTypes2[row][col] = imageData[layer][col];
               cellLayers[layer][col] = -1;
               imageData[layer][col] = -1;
               break;
            }
         }

         if(queued != -1) {
            return queued;
         }
      }

      if(mode != 0 && matchCount <= 5 && !initialFill) {
         if(matchCount > 2) {
            int attempts = 0;

            // This gives up after 10 rejected candidates and takes the last one even if it
            // completes a line. When the cursor is at 0, the bag only rewinds and nothing is
            // returned on that pass.
            while(true) {
               if(cursorX == 0) {
                  if(!initialFill && mode != 1) {
                     adjustWeights();
                  }

                  cursorX = bodyBytes.length - 1;
               } else {
                  // swapIndex is below cursorX, so the entry at the cursor is always swapped with
                  // an earlier one before it is taken.
                  int swapIndex = Math.abs(engine.random.nextInt()) % cursorX;
                  byte candidate = bodyBytes[cursorX];
                  bodyBytes[cursorX] = bodyBytes[swapIndex];
                  bodyBytes[swapIndex] = candidate;
                  if(!wouldMatch(candidate, row, col) || attempts >= 10) {
                     --cursorX;
                     return candidate;
                  }

                  --cursorX;
                  ++attempts;
               }
            }
         } else {
            byte hint = -1;
            // A cell has up to 8 neighbours, so this needs rows to be at least 8. Unused slots
            // stay -1.
            byte[] neighbours = fillNegative(new byte[rows]);
            int neighbourCount = 0;

            for(int r = row - 1; r <= row + 1; ++r) {
               if(r >= 0 && r != rows) {
                  for(int c = col - 1; c <= col + 1; ++c) {
                     if(c >= 0 && c != rows && (r != row || c != col)) {
                        neighbours[neighbourCount] = cellTypes[r][c];
                        ++neighbourCount;
                     }
                  }
               }
            }

            int distinctCount = 0;
            // Pre-filling with -1 makes every -1 in neighbours count as already seen. Empty cells
            // and unused slots therefore never become candidates.
            byte[] distinct = fillNegative(new byte[rows]);

            int i;
            for(i = 0; i < neighbours.length; ++i) {
               boolean seen = false;

               for(int j = 0; j < distinct.length; ++j) {
                  if(neighbours[i] == distinct[j]) {
                     seen = true;
                     break;
                  }
               }

               if(!seen) {
                  distinct[distinctCount] = neighbours[i];
                  ++distinctCount;
               }
            }

            // prefer a neighbouring colour that would complete a match next to this cell
            if(!avoidMatch) {
               for(i = 0; i < distinct.length; ++i) {
                  if(wouldMatch(distinct[i], row - 1, col)) {
                     hint = distinct[i];
                     break;
                  }

                  if(wouldMatch(distinct[i], row, col - 1)) {
                     hint = distinct[i];
                     break;
                  }

                  if(wouldMatch(distinct[i], row, col + 1)) {
                     hint = distinct[i];
                     break;
                  }

                  if(wouldMatch(distinct[i], row + 1, col)) {
                     hint = distinct[i];
                     break;
                  }
               }
            }

            if(hint == -1) {
               byte count5 = 0;
               byte count4 = 0;
               byte count1 = 0;
               byte count2 = 0;
               byte count6 = 0;
               byte count3 = 0;
               byte count0 = 0;
               byte[] counts = new byte[7];

               for(i = 0; i < neighbours.length; ++i) {
                  switch(neighbours[i]) {
                  case 0:
                     count0 = (byte)(count0 + 1);
                     counts[0] = count0;
                     break;
                  case 1:
                     count1 = (byte)(count1 + 1);
                     counts[1] = count1;
                     break;
                  case 2:
                     count2 = (byte)(count2 + 1);
                     counts[2] = count2;
                     break;
                  case 3:
                     count3 = (byte)(count3 + 1);
                     counts[3] = count3;
                     break;
                  case 4:
                     count4 = (byte)(count4 + 1);
                     counts[4] = count4;
                     break;
                  case 5:
                     count5 = (byte)(count5 + 1);
                     counts[5] = count5;
                     break;
                  case 6:
                     count6 = (byte)(count6 + 1);
                     counts[6] = count6;
                  }
               }

               // Ties go to the lowest colour. With no coloured neighbours all counts are 0 and
               // colour 0 is chosen.
               byte highest = counts[0];
               int mostCommon = 0;

               for(int j = 0; j + 1 < counts.length; ++j) {
                  if(counts[j + 1] > highest) {
                     highest = counts[j + 1];
                     mostCommon = j + 1;
                  }
               }

               byte colour = (byte)mostCommon;
               if(colour == -1) {
                  hint = 7;
               } else if(avoidMatch && wouldMatch(colour, row, col)) {
                  int attempts = 0;

                  while(true) {
                     if(cursorX == 0) {
                        cursorX = bodyBytes.length - 1;
                     } else {
                        int swapIndex = Math.abs(engine.random.nextInt()) % cursorX;
                        byte candidate = bodyBytes[cursorX];
                        bodyBytes[cursorX] = bodyBytes[swapIndex];
                        bodyBytes[swapIndex] = candidate;
                        if(!wouldMatch(candidate, row, col) || attempts >= 10) {
                           hint = candidate;
                           break;
                        }

                        --cursorX;
                        ++attempts;
                     }
                  }
               } else {
                  hint = colour;
               }
            }

            return hint;
         }
      } else {
         byte piece;
         // The bag is drawn from the end down to index 0. Index 0 is returned without a swap, then
         // the cursor rewinds to the last entry. The weights are adjusted only outside the initial
         // fill.
         if(cursorX == 0) {
            piece = bodyBytes[cursorX];
            if(!initialFill) {
               adjustWeights();
            }

            cursorX = bodyBytes.length - 1;
         } else {
            int swapIndex = Math.abs(engine.random.nextInt()) % cursorX;
            byte swapped = bodyBytes[cursorX];
            bodyBytes[cursorX] = bodyBytes[swapIndex];
            bodyBytes[swapIndex] = swapped;
            piece = bodyBytes[cursorX];
            --cursorX;
         }

         return piece;
      }
   }

   public static int randomRange(int low, int high) {
      if(low > high) {
         int temp = high;
         high = low;
         low = temp;
      }

      // Both ends are included, and reversed bounds are swapped: (5, 2) returns 2 to 5.
      return low + engine.random.nextInt(high + 1 - low);
   }

   /**
    * These helpers fill the array in place and return the same array, so they can wrap a new
    * allocation.
    */
   private static boolean[] clearFlags(boolean[] bits) {
      for(int i = 0; i < bits.length; ++i) {
         bits[i] = false;
      }

      return bits;
   }

   private static int[] clearInts(int[] values) {
      for(int i = 0; i < values.length; ++i) {
         values[i] = 0;
      }

      return values;
   }

   private static byte[] fillNegative(byte[] t) {
      for(int i = 0; i < t.length; ++i) {
         t[i] = -1;
      }

      return t;
   }

   private boolean wouldMatch(byte piece, int row, int col) {
      // Positions off the board never count as a match.
      if(row >= 0 && row < rows && col >= 0 && col < cols) {
         boolean found = false;
         boolean inRun = false;
         int runLength = 0;
         int from;
         int to;
         // The scan covers up to two cells on each side. It is clipped at 0 and 7, so it assumes
         // an 8-wide, 8-high board. Column 0 checks 0..2 and column 7 checks 5..7.
         switch(col) {
         case 0:
            from = 0;
            to = col + 2;
            break;
         case 1:
            from = col - 1;
            to = col + 2;
            break;
         case 6:
            from = col - 2;
            to = col + 1;
            break;
         case 7:
            from = col - 2;
            to = col;
            break;
         default:
            from = col - 2;
            to = col + 2;
         }

         // horizontal run through the cell
         for(int c = from; c <= to; ++c) {
            // The tested cell counts as holding the piece, so only two matching cells are needed
            // around it.
            if(cellTypes[row][c] == piece || c == col) {
               if(!inRun) {
                  runLength = 0;
               }

               inRun = true;
               ++runLength;
               if(runLength >= 3) {
                  found = true;
                  break;
               }
            } else {
               inRun = false;
            }
         }

         if(!found) {
            inRun = false;
            runLength = 0;
            int rowFrom;
            int rowTo;
            switch(row) {
            case 0:
               rowFrom = 0;
               rowTo = row + 2;
               break;
            case 1:
               rowFrom = row - 1;
               rowTo = row + 2;
               break;
            case 6:
               rowFrom = row - 2;
               rowTo = row + 1;
               break;
            case 7:
               rowFrom = row - 2;
               rowTo = row;
               break;
            default:
               rowFrom = row - 2;
               rowTo = row + 2;
            }

            // vertical run through the cell
            for(int r = rowFrom; r <= rowTo; ++r) {
               if(cellTypes[r][col] == piece || r == row) {
                  if(!inRun) {
                     runLength = 0;
                  }

                  inRun = true;
                  ++runLength;
                  if(runLength >= 3) {
                     found = true;
                     break;
                  }
               } else {
                  inRun = false;
               }
            }
         }

         return found;
      } else {
         return false;
      }
   }

   private void drawBoard() {
      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < cols; ++col) {
            // Type 7 cells are always drawn with layer value 4.
            if(cellTypes[row][col] == 7) {
               cellTypes2[row][col] = 4;
            }

            cells[row][col].setTile(cellTypes[row][col], 0, cellTypes2[row][col]);
         }
      }

   }

   private void refillBoard() {
      boolean noMoves;
      do {
         for(int row = 0; row < rows; ++row) {
            for(int col = 0; col < cols; ++col) {
               BoardCell cell = cells[row][col];
               boolean refill = cellTypes[row][col] == -1 && isBlocking(cell.tile);
               // Mode 2 keeps colours only in rows 0-3 and in the edge cells of row 4. Every other
               // cell is emptied and given a drawn piece. In other modes only empty cells on a
               // blocking tile are refilled.
               if(mode == 2) {
                  boolean topRows = row < 4;
                  boolean sideColumns = (col == 0 | col == cols - 1) & row < 5;
                  if(!topRows && !sideColumns) {
                     cellTypes[row][col] = -1;
                     cells[row][col].tile = pickPiece();
                     continue;
                  }
               } else if(!refill) {
                  continue;
               }

               // draw colours until the cell does not complete a line of three
               byte piece;
               boolean verticalMatch;
               boolean horizontalMatch;
               do {
                  // The initial fill flag sends chooseColor to a plain bag draw, so the position
                  // passed is not used. All three placements of a triple through the cell are
                  // checked in each direction.
                  piece = chooseColor(0, 0, true, false);
                  verticalMatch = row > 1 && piece == cellTypes[row - 1][col] && piece == cellTypes[row - 2][col]
                        || row > 0 && row < rows - 1 && piece == cellTypes[row - 1][col] && piece == cellTypes[row + 1][col]
                        || row < rows - 2 && piece == cellTypes[row + 1][col] && piece == cellTypes[row + 2][col];
                  horizontalMatch = col > 1 && piece == cellTypes[row][col - 1] && piece == cellTypes[row][col - 2]
                        || col > 0 && col < cols - 1 && piece == cellTypes[row][col - 1] && piece == cellTypes[row][col + 1]
                        || col < cols - 2 && piece == cellTypes[row][col + 1] && piece == cellTypes[row][col + 2];
               } while(verticalMatch || horizontalMatch);

               cellTypes[row][col] = piece;
            }
         }

         // A count of zero from findMatches is taken as a board with no moves, and the board is
         // refilled until that count is non-zero.
         noMoves = findMatches() == 0;
         if(noMoves) {
            refillBoard();
            System.out.println(" no more moves");
         }
      } while(noMoves);

   }

}
