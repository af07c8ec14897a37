package unnamed;

public final class Level
{
	public static boolean enabled = false;

	public static byte mode = -1;

	private byte direction;

	private byte pendingDirection;

	private Animator backgroundLayer;

	private Animator overlay;

	static int originX = 0;

	static int originY = 0;

	public static Cell2[][] cells;

	private byte[][] cellTypes;

	private int[][] cellFlags3;

	private byte[][][] cellInfo;

	private byte[][] marks;

	private byte[][] cellKinds;

	private static byte[][] cellTypes2;

	public static int[][] cellFlags;

	private static byte[][] savedCellKinds;

	private int rows = 0;

	private int cols = 0;

	private int[] buffer2;

	private byte[] buffer;

	private int tileCount = 0;

	private byte[] rowBuffer;

	private int countdown;

	private int phase3 = -1;

	private int dirtyState = -1;

	public static byte frameTicks = 0;

	public static byte operationFlags = 0;

	public static int startCountdown = 0;

	private static boolean active = false;

	private boolean animating = false;

	private byte chosenPiece = -1;

	private byte combo2 = 0;

	private int frameCounter = 0;

	private long comboTimer;

	private int bonusCount;

	private boolean autoWalk = false;

	public static int bonus = 0;

	private static int bestChain = 0;

	private int bonusCount2 = 0;

	private static byte bonusKind = 0;

	private static int shieldCount = 0;

	private static int bigMoves = 0;

	private static int lineBonus = 0;

	private boolean frozen = false;

	public static boolean gameOver;

	private boolean clearAll = false;

	private byte clearCount = 0;

	private static boolean cascadePending;

	private static boolean finished;

	private static int boostLevel;

	private static int bestCombo;

	private int comboStep;

	private int bonusRow;

	private int bonusCol;

	private boolean isDirty;

	private long idleTime;

	private byte eventFlags;

	private int blinkFrame;

	public static int score = 0;

	private int lastAction = 0;

	private int aliveTime = 0;

	private int animFrame = 0;

	private static int bestMoves = 0;

	private static int bestScore = 0;

	private long fadeTime = 0L;

	private boolean blocked = false;

	public static boolean bonusActive = false;

	private int lastBonus2 = -1;

	static boolean fireActive = false;

	/**
	 * Per-frame update of the board, effects, scoring and mode-specific logic.
	 * {@code l} is the elapsed time since the previous update.
	 */
	private void update2(long l)
	{
		try
		{
			if (!handleInput()) return;

			frameTicks = (byte) (((int) frameTicks) + 1);

			if (combo2 > 0)
			{
				combo2 = (byte) (((int) combo2) - 1);
			}
			else
			{
				combo2 = 0;
			}

			tickCells();
			checkFinishedCells();
			updateItems(false);

			Level self = this;
			idleTime += l;
			// Masking to 31 bits keeps idleTime non-negative; it wraps to 0 after 0x7fffffff
			// instead of turning negative.
			self.idleTime &= 0x7fffffff;

			// Sweeps a diagonal wave across the board, one diagonal per frame
			if ((self.eventFlags & 1) != 0 || (self.eventFlags & 2) != 0)
			{
				// Only cells on the diagonal row + column == blinkFrame are advanced, and only if
				// they have a state and are not already playing. An 8x8 board has 15 diagonals, 0
				// to 14.
				for (int i = 0; i < self.rows; i++)
					for (int j = 0; j < self.cols; j++)
						if (i + j == self.blinkFrame && cells[i][j].animator.getState() != -1
								&& cells[i][j].animator.isPlaying() == 0) cells[i][j].animator.advance();
				Level level2 = self;
				level2.blinkFrame++;
				// After the last diagonal the wave restarts at 0 and clears bit 1 if it is set,
				// otherwise bit 2. With both bits set, two sweeps run back to back.
				if (self.blinkFrame == self.rows + self.cols - 1)
				{
					self.blinkFrame = 0;
					if ((self.eventFlags & 1) != 0)
						self.eventFlags &= -2;
					else
						self.eventFlags &= -3;
				}
			}
			if (!blocked)
			{
				self.fadeTime += l;
				self.fadeTime &= 0x7fffffff;
			}
			// The hint is hidden as soon as the board stops being idle or fully matched.
			if (self.blocked && (!self.isIdle() || !self.allTilesMatched())) self.hideHint();
			// The hint appears after more than 12000 time units without a block, in the same units
			// as l.
			if (self.fadeTime > 12000L && !self.blocked && self.allTilesMatched() && self.isIdle()) self.showHint();
			saveTileStates();
			int flag = 0;
			int flag2 = 0;
			boolean flag5 = false;
			boolean flag6 = false;
			// Scans from the bottom-right corner. The first cell of kind 3 or 4 resets idleTime
			// and calls updateSwapState once. The rest of the frame is then skipped.
			for (int row2 = rows - 1; row2 >= 0; row2--)
				for (int colIdx = cols - 1; colIdx >= 0; colIdx--)
				{
					byte cellState = cellKinds[row2][colIdx];
					if (flag == 0 && (cellState == 3 || cellState == 4))
					{
						idleTime = 0L;
						flag = 1;
						updateSwapState();
					}
				}
			if (flag != 0)
			{
				return;
			}
			for (int colIdx = rows - 1; colIdx >= 0; colIdx--)
				for (int cellState = cols - 1; cellState >= 0; cellState--)
				{
					// Bit 0x10 requests one animation start. The flags are cleared below, so the
					// start happens only once.
					if (cellFlags[colIdx][cellState] != 0 && (cellFlags[colIdx][cellState] & 0x10) != 0)
					{
						// Bit 0x100 takes precedence over the direction and timing bits.
						if ((cellFlags3[colIdx][cellState] & 0x100) != 0)
						{
							cells[colIdx][cellState].animator.setSequence(cellFlags3[colIdx][cellState]);
							cells[colIdx][cellState].animator.setAnimation(14);
						}
						else
						{
							int flag3 = 0;
							int flag4 = 0;
							// The first set bit wins: 0x200, 0x400, 0x800 and 0x1000 map to 1 to
							// 4.
							if ((cellFlags3[colIdx][cellState] & 0x200) != 0)
							{
								flag4 = 1;
							}
							else if ((cellFlags3[colIdx][cellState] & 0x400) != 0)
							{
								flag4 = 2;
							}
							else if ((cellFlags3[colIdx][cellState] & 0x800) != 0)
							{
								flag4 = 3;
							}
							else if ((cellFlags3[colIdx][cellState] & 0x1000) != 0)
							{
								flag4 = 4;
							}
							// Direction bits 1, 2, 4 and 8 map to 1, 4, 3 and 2, which is not
							// their bit order.
							if ((cellFlags3[colIdx][cellState] & 1) != 0)
							{
								flag3 = 1;
							}
							else if ((cellFlags3[colIdx][cellState] & 2) != 0)
							{
								flag3 = 4;
							}
							else if ((cellFlags3[colIdx][cellState] & 4) != 0)
							{
								flag3 = 3;
							}
							else if ((cellFlags3[colIdx][cellState] & 8) != 0)
							{
								flag3 = 2;
							}
							if (cellTypes[colIdx][cellState] != -1)
							{
								cells[colIdx][cellState].animator.setSequence(cellFlags3[colIdx][cellState]);
								cells[colIdx][cellState].animator.setTiming((byte) flag3, (byte) flag4);
								cells[colIdx][cellState].animator.setAnimation(13);
							}
						}
						cellFlags[colIdx][cellState] = 0;
					}
					int flag7;
					// flag6 marks a cell playing state 12. flag5 marks an occupied cell in a
					// special state. flag2 marks a mode-2 cell in state 1.
					if ((flag7 = cells[colIdx][cellState].animator.isPlaying()) == 12) flag6 = true;
					if (cellTypes[colIdx][cellState] != -1 && isSpecialTile(flag7)) flag5 = true;
					if (mode == 2 && cells[colIdx][cellState].state == 1) flag2 = 1;
				}
			if (mode == 3 && isDirty)
			{
				if (bestCombo < comboStep) bestCombo = comboStep;
				if (comboStep >= 2)
				{
					// Each later combo step earns 25 less. For comboStep 3 and boostLevel 10 the
					// total is 1250 + 1225 + 1200 = 3675.
					int score3 = 0;
					for (int j = 0; j < comboStep; j++)
						score3 += (200 + (boostLevel - j) * 5) * 5;
					score += score3;
					int dur = 0;
					// Cells are 28 pixels wide. For bonusRow 0 or 1 the message sits at the fixed
					// x originX + 42.
					if (bonusRow != 0 && bonusRow != 1) dur = originX + bonusRow * 28;
					else dur = originX + (28 + 14);
					sendMessage(14, 3, (dur), originY + bonusCol * 28, comboStep, 0, score3);
					Hud.setValue(2, score);
				}
				else
				{
					addCellScore(200 + boostLevel * 5, bonusCol, bonusRow, 0);
				}
				flushScores(false);
				comboStep = 0;
				isDirty = false;
			}
			if (chosenPiece != -1)
			{
				updateSwapState();
			}
			boolean flag8 = false;
			if ((operationFlags & 4) != 0 && hasItemOfType(6)) flag8 = true;
			// Settling starts only when some cell plays state 12 and no occupied cell is special.
			// It also requires no mode-2 cell in state 1 and no pending type-6 item while
			// operation bit 4 is set.
			if (flag2 == 0 && flag6 && !flag5 && !flag8)
			{
				animFrame++;
				operationFlags &= -5;
				frozen = false;
				settleTiles();
				animating = true;
				for (int k = rows - 1; k >= 0; k--)
					for (int j = cols - 1; j >= 0; j--)
						marks[k][j] = 0;
			}
			if (animating)
			{
				boolean flag11 = false;
				// Setting k and j to their limits ends both loops at the first active cell that is
				// still animating.
				for (int k = 0; k < rows; k++)
					for (int j = 0; j < cols; j++)
					{
						if ((flag11 = !isEmptyTile(cells[k][j].animator.isPlaying()) && cells[k][j].isActive()))
						{
							k = rows;
							j = cols;
						}
					}
				if (!flag11)
				{
					// Once no matches remain, the chain is recorded for the best move count and
					// the best score gain since the previous settle. The state is saved only when
					// the board is idle.
					if (!findMatches(2))
					{
						if (bestMoves < animFrame) bestMoves = animFrame;
						animFrame = 0;
						if (bestScore < score - lastAction) bestScore = score - lastAction;
						lastAction = score;
						clearAll = true;
						clearCount = 0;
						if (isIdle()) saveState(Engine.getDifficulty() + 2, Engine.encodeGrid(cellTypes2));
					}
					animating = false;
					fadeTime = 0L;
				}
			}
			if (mode != 3 && mode != 2)
			{
				// bonusCount is reset only after comboTimer has run down to zero or below.
				if (comboTimer > 0L) comboTimer -= l;
				else bonusCount = 0;
				int comboIdx = -1;
				// Counts 2, 4, 5, 6 and 7 map to messages 0 to 4. A count of 3 or 8 and above
				// shows nothing.
				if (bonusCount >= 2) switch (bonusCount)
				{
					case 7:
						comboIdx = 4;
						break;
					case 6:
						comboIdx = 3;
						break;
					case 5:
						comboIdx = 2;
						break;
					case 4:
						comboIdx = 1;
						break;
					case 2:
						comboIdx = 0;
						break;
					default:
						break;
				}
				// The same combo message is never shown twice in a row, and never while another is
				// active.
				boolean flag14 = !bonusActive && comboTimer > 0L && !gameOver && !active && comboIdx != -1 && lastBonus2 != comboIdx;
				if (flag14)
				{
					sendMessage(9, 3, (Engine.screenWidth >> 1), (Engine.screenHeight >> 2), 0, 0, comboIdx);
					bonusActive = true;
					lastBonus2 = comboIdx;
				}
				// While the game is over, message 6 is re-sent every 10th frame after clearing
				// type-9 items.
				if (gameOver && !fireActive && frameCounter % 10 == 0)
				{
					removeItemsOfType(9);
					sendMessage(9, 2, (Engine.screenWidth >> 1), (originY + 224), 0, 0, 6);
				}
			}
			if (mode == 0) this.updateStartCountdown();
			if (mode == 1) this.updateTimers(l);
			if (mode == 2) this.settleRows(l);
			if (mode == 3)
			{
				if (phase3 != 1)
				{
					if (finished)
					{
						if (allTilesMatched())
						{
							resetTileTimers(true);
							sendMessage(9, 2, (Engine.screenWidth / 2), (Engine.screenHeight / 2), 0, 0, 10);
							dirtyState = 2;
							phase3 = 1;
							Engine.selectWeapon((short) 5, 0);
							if (Engine.isDataLoaded()) Engine.playHudMessage(200);
						}
					}
					else
					{
						if (cascadePending)
						{
							int j = 1;
							// A boostLevel above 30 places two tiles per cascade instead of one.
							if (boostLevel > 30) j = 2;
							else if (boostLevel > 100) j = 3;
							do
							{
								placeRandomTile(false);
							}
							while (--j > 0);
							cascadePending = false;
						}
					}
				}
				updateScroll(false);
			}
			// aliveTime stops growing once phase3 reaches 1 or the game is over.
			if (phase3 != 1 && !gameOver) aliveTime = (int) (aliveTime + l);
			tick2(l);
			updateStats();
		}
		catch (Exception ex)
		{
			// An exception aborts only the rest of the current frame. The next update runs
			// normally.
			System.out.println("ERROR " + 0 + " EX " + ex);
			ex.printStackTrace();
		}
	}

	/** Whether the animation state is one of 5, 6, 11, 13 or 14. */
	private static boolean isSpecialTile(int animState)
	{
		return animState == 13 || animState == 6 || animState == 11 || animState == 14 || animState == 5;
	}

	/** Whether the cell value is 1, 2 or 3. */
	private static boolean isDirectionTile(byte cellValue)
	{
		return cellValue == 1 || cellValue == 2 || cellValue == 3;
	}

	/** Whether the cell value is 1, 2, 3 or 4. */
	private static boolean isRotatable(byte cellValue)
	{
		return cellValue == 1 || cellValue == 4 || cellValue == 2 || cellValue == 3;
	}

	/** Whether the animation state is 0, 1, 2 or 16. */
	private static boolean isEmptyTile(int animState)
	{
		return animState == 0 || animState == 2 || animState == 1 || animState == 16;
	}

	/**
	 * In mode 2, activates the four neighbouring cells (clamped to the board)
	 * whose value is at least 2.
	 */
	private void spreadNeighbours(int ignitedRow, int ignitedCol)
	{
		if (mode == 2)
			for (int i = 0; i < 4; i++)
			{
				int neighbourRow = ignitedRow;
				int neighbourCol = ignitedCol;
				if (i == 0) neighbourRow = ignitedRow - 1;
				if (i == 1) neighbourRow = ignitedRow + 1;
				if (i == 2) neighbourCol = ignitedCol - 1;
				if (i == 3) neighbourCol = ignitedCol + 1;
				// Clamping turns an off-board neighbour into the ignited cell itself, so an edge
				// cell may be activated again.
				if (neighbourRow >= rows) neighbourRow = rows - 1;
				if (neighbourRow < 0) neighbourRow = 0;
				if (neighbourCol >= cols) neighbourCol = cols - 1;
				if (neighbourCol < 0) neighbourCol = 0;
				if (cells[neighbourRow][neighbourCol].value >= 2) activateTile(neighbourRow, neighbourCol, false, 0);
			}
	}

	/** Activates the tile at the given cell in mode 2, spawning effects and awarding points. */
	private void activateTile(int row, int col, boolean direct, int bombVariant)
	{
		if (mode == 2)
		{
			// Blocking values return before any effect or score.
			if (isBlocking(cells[row][col].value)) return;
			int fx = -1;
			// 14 is half a 28-pixel cell, so effects start at the cell centre.
			int posX = cells[row][col].posX + 14;
			int posY = cells[row][col].posY + 14;
			byte originalTileType = cells[row][col].value;
			if (cells[row][col].value >= 6 && cells[row][col].value <= 11)
			{
				int fromX = cells[row][col].posX;
				int fromY = cells[row][col].posY;
				Effect effect = new Effect();
				effect.setup(18, 12, (fromX), (fromY), (Engine.screenWidth / 2), 0, 0);
				addFirstItem(effect);
				Engine.selectWeapon((short) 11, 0);
			}
			else if (cells[row][col].value >= 12 && cells[row][col].value <= 15)
			{
				sendMessage(24, 12, (cells[row][col].posX + 14), (cells[row][col].posY + 14), (Engine.screenWidth / 2), 0, cells[row][col].value);
			}
			int fy = 0;
			boolean isBonus = false;
			switch (cells[row][col].value)
			{
				case 3:
					// (row + col) % 2 gives a checkerboard of variants 0 and 1. Indirect
					// activation uses the fixed variants 2 to 4 instead.
					if (direct || autoWalk)
						cells[row][col].setVariant((byte) ((row + col) % 2), bombVariant);
					else
						cells[row][col].setVariant((byte) (2), bombVariant);
					fx = 17;
					break;
				case 2:
					cells[row][col].setVariant((byte) ((row + col) % 2), bombVariant);
					fx = 16;
					break;
				case 4:
					if (direct || autoWalk)
						if (cells[row][col].state == 1)
							cells[row][col].setVariant((byte) ((row + col) % 2), bombVariant);
						else
							cells[row][col].setVariant((byte) (2), bombVariant);
					else
						cells[row][col].setVariant((byte) (3), bombVariant);
					fx = 17;
					break;
				case 5:
					if (direct || autoWalk)
						if (cells[row][col].state == 1)
							cells[row][col].setVariant((byte) ((row + col) % 2), bombVariant);
						else
							cells[row][col].setVariant((byte) (3), bombVariant);
					else
						cells[row][col].setVariant((byte) (4), bombVariant);
					fx = 17;
					break;
				case 6:
					bigMoves++;
					fy = 2000;
					fx = 16;
					cells[row][col].setVariant((byte) ((row + col) % 2), bombVariant);
					isBonus = true;
					break;
				case 7:
					bigMoves++;
					fy = 2000;
					// Value 7 counts twice toward bigMoves.
					bigMoves++;
					fx = 16;
					cells[row][col].setVariant((byte) ((row + col) % 2), bombVariant);
					isBonus = true;
					break;
				case 8:
					bigMoves++;
					fy = 3000;
					fx = 16;
					cells[row][col].setVariant((byte) ((row + col) % 2), bombVariant);
					isBonus = true;
					break;
				case 9:
					bigMoves++;
					fy = 4000;
					fx = 16;
					cells[row][col].setVariant((byte) ((row + col) % 2), bombVariant);
					isBonus = true;
					break;
				case 10:
					bigMoves++;
					fy = 5000;
					fx = 16;
					cells[row][col].setVariant((byte) ((row + col) % 2), bombVariant);
					isBonus = true;
					break;
				case 11:
					bigMoves++;
					fy = 6000;
					fx = 16;
					cells[row][col].setVariant((byte) ((row + col) % 2), bombVariant);
					isBonus = true;
					break;
				case 12:
					lineBonus++;
					fy = 10000;
					fx = 16;
					cells[row][col].setVariant((byte) ((row + col) % 2), bombVariant);
					isBonus = true;
					break;
				case 13:
					lineBonus++;
					fy = 15000;
					fx = 16;
					cells[row][col].setVariant((byte) ((row + col) % 2), bombVariant);
					isBonus = true;
					break;
				case 14:
					lineBonus++;
					fy = 20000;
					fx = 16;
					cells[row][col].setVariant((byte) ((row + col) % 2), bombVariant);
					isBonus = true;
					break;
				case 15:
					lineBonus++;
					fy = 25000;
					fx = 16;
					cells[row][col].setVariant((byte) ((row + col) % 2), bombVariant);
					isBonus = true;
					break;
				case 16:
				{
					int boomX0 = originX + (col * 28);
					int boomY0 = originY + (row * 28);
					int boomHD0 = Engine.screenWidth / 2;
					Effect effect = new Effect();
					effect.setup(15, 24, (boomX0), (boomY0), boomHD0, 0, bonusKind);
					addFirstItem(effect);
					bestChain++;
					isBonus = true;
					cells[row][col].setVariant((byte) ((row + col) % 2), bombVariant);
					if (bonus > 0)
					{
						// With bonus 3 this tile scores 7500 + 1500 = 9000.
						fy = 7500 + (bonus * 500);
					}
					else
					{
						fy = 7500;
					}
					Engine.selectWeapon((short) 11, 0);
					bonusCount2 = 0;
					break;
				}
				case 17:
					if (direct || autoWalk)
					{
						fx = 17;
						cells[row][col].setVariant((byte) ((row + col) % 2), bombVariant);
					}
					break;
				case 18:
					isBonus = false;
					cells[row][col].setVariant((byte) ((row + col) % 2), bombVariant);
					// Value 18 converts the tile in place to type 7, kind 0 and type2 4 without a
					// burst effect.
					cellTypes[row][col] = 7;
					cellKinds[row][col] = 0;
					cellTypes2[row][col] = 4;
					cells[row][col].animator.setSequenceState((byte) 7, 0, (byte) 4);
					shieldCount = 0;
					break;
				default:
					break;
			}
			if (fx != -1)
				if (isBonus)
				{
					Effect effect = new Effect();
					effect.setup(20, 25, (posX), (posY), bombVariant, -1, cells[row][col].value);
					addFirstItem(effect);
				}
				else
				{
					Effect effect = new Effect();
					effect.setup(19, 25, (posX), (posY), bombVariant, -1, cells[row][col].value);
					addFirstItem(effect);
				}
			if (direct || autoWalk)
			{
				// Once this activation has used it, autoWalk is cleared, so the following
				// recursive activations count as indirect.
				autoWalk = false;
			}
			// This reads three rows above, so when the right neighbour is 18 the row must be at
			// least 3.
			if (col >= 0 && col < cols - 1)
				if (cells[row][col + 1].value == 18 && cells[row - 3][col].value < 2 && cells[row - 2][col].value < 2 && cells[row - 1][col].value < 2
						&& cells[row][col].value < 2) this.activateTile(row, col + 1, false, 0);
			if (col > 0 && col < cols - 1)
				if (cells[row][col - 1].value == 18 && cells[row - 3][col].value < 2 && cells[row - 2][col].value < 2 && cells[row - 1][col].value < 2
						&& cells[row][col].value < 2) this.activateTile(row, col - 1, false, 0);
			// A value-18 tile directly below is activated recursively once this cell's value is
			// below 2.
			if (row < rows - 1)
				if (cells[row + 1][col].value == 18 && cells[row][col].value < 2) this.activateTile(row + 1, col, false, 0);
			Effect effect = new Effect();
			effect.setup(fx, 25, (posX), (posY), bombVariant, originalTileType, cells[row][col].value);
			addFirstItem(effect);
			if (isBonus)
			{
				addCellScore(fy, row, col, 2);
				addCellScore((0), row, col, 2);
				flushScores(false);
			}
		}
	}

	/** Whether some cell below the top row holds the given kind while the cell above it has type 4. */
	private boolean hasKindInColumn(int kind)
	{
		for (int col = 0; col < cols; col++)
			for (int row = rows - 1; row > 0; row--)
				if (cellTypes[row][col] == kind && cellTypes2[row - 1][col] == 4) return true;
		return false;
	}

}
