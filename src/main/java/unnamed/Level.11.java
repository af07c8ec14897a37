package unnamed;

public final class Level {
    public static boolean isActive = false;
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
    private byte[][] cellMarks;
    private byte[][] cellTimers;
    private static byte[][] cellStates;
    public static int[][] boardValues;
    private static byte[][] savedLayout;
    private int rows = 0;
    private int cols = 0;
    public static int phase;
    public static byte difficulty2;
    private int selectedIndex = -1;
    private int stepCount = 0;
    private int tickCount = 0;
    private static int levelNumber = 1;
    private static int levelProgress = 0;
    private static int stageCount = 1;
    private static int bonusCount = 0;
    private boolean paused = false;
    private byte chosenPiece = -1;
    private byte hintState = 0;
    private int frameCounter = 0;
    private int timer;
    private int elapsed = 0;
    private static boolean musicEnabled = true;
    private static int helpStep = 0;
    private static byte bonusKind = 0;
    public static boolean bonusMode2;
    private static byte difficultyLevel = 2;
    private static boolean markerDisabled;
    private static int markerCol;
    private static int markerRow;
    private static int markerOffset;
    private Animator inputTimer;
    private int altHintRow;
    private int altHintCol;
    private int anchorRow;
    private int anchorCol;
    private int bottomRow;
    private int dy;
    private byte moveStep;
    private byte dropPhase;
    private int animStage;
    private boolean cancelled;
    private GameLevel menuScreen;
    private int levelIndex = -1;
    private static final int[] mainMenuCodes = new int[] {28, 20, 31, 24, 26};
    private final int[] menuIconsB = new int[] {307, 308, 309, 310, 311};
    private final int[] helpCodes = new int[] {35, 34, 36};
    private int mainMenuIndex = 0;
    private int flashTimer = 0;
    private int menuIndexC = 0;
    private TextLabel currentLabel;
    private short[] blinkFrames;

    /**
     * Re-scans the board on every call for the first cell in state 7 and slides the marker towards
     * it. If no cell is in state 7, col ends equal to cols, so only a reset moves the marker; a
     * reset then sets markerRow to rows and markerCol to cols.
     */
    private void updateMarker(boolean reset) {
        inputTimer.reset();
        if (!markerDisabled) {
            int col = 0;
            int row = 0;
            boolean found = false;
            // Locate the first cell in state 7, scanning row by row
            for (; row < rows; row++) {
                for (col = 0; col < cols; col++) {
                    if (cellStates[row][col] == 7) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
            // Without a reset, the marker is only re-targeted once it has stopped sliding and a
            // state-7 cell exists. It also needs that cell to be in a new row, or the marker to be
            // near the top: with 8 rows, rows >> 2 is 2, so rows 0 and 1 keep re-targeting within
            // the same row.
            if (reset || markerOffset == 0 && col < cols && (markerRow != row || markerRow < rows >> 2)) {
                markerRow = row;
                int previousCol = markerCol;
                markerCol = col;
                // This is the pixel distance still to slide, at 28 px per column. Moving from
                // column 5 to column 2 gives 84.
                markerOffset = (previousCol - markerCol) * 28;
                if (markerRow <= 1) {
                    Screen.setFlag(7, 1);
                    Screen.setFlag(14, 1);
                } else {
                    Screen.setFlag(7, 0);
                    Screen.setFlag(14, 0);
                }
                // A reset snaps the marker in place with sequence 1. A column change plays
                // sequence 2 while the marker slides. The same column leaves the running animation
                // alone.
                if (reset) {
                    markerOffset = 0;
                    inputTimer.play(SpriteBank.sprites[22], 1, false, false, false);
                } else if (markerOffset != 0) {
                    inputTimer.play(SpriteBank.sprites[22], 2, false, true, false);
                }
            }
            if (inputTimer.state == 1 && !inputTimer.finished) {
                inputTimer.play(SpriteBank.sprites[22], 3, false, true, false);
            }
            // Slide the marker towards its new column, 7 pixels per step
            if (markerOffset != 0 && Math.abs(markerOffset += markerOffset > 0 ? -7 : 7) <= 7) {
                markerOffset = 0;
                inputTimer.play(SpriteBank.sprites[22], 3, false, true, false);
            }
        }
    }

    /**
     * Picks one bottom-row cell that is not in state 7 or 4 and whose animator kind passes
     * isEligible, and puts it in state 7. The bottom row must have at least 8 columns, because
     * column 7 is indexed.
     */
    private void placeSpecialCell(boolean instant) {
        int row = rows - 1;
        byte[] candidates = {2, 3, 4, 5, 6};
        byte tried = 0;
        byte col;
        // Try the inner columns of the bottom row in random order
        do {
            // The abs of a remainder lies in 0 to n-1. Only the first length - tried candidates
            // are still live.
            byte pick = (byte) Math.abs(Display.random.nextInt() % (candidates.length - tried));
            col = candidates[pick];
            int kind = cells[row][col].animator.currentKind();
            if (cellStates[row][col] != 7 && cellStates[row][col] != 4 && isEligible(kind)) {
                break;
            }
            // A rejected column is swapped to the end of the live range, so each inner column is
            // tried at most once, in random order.
            byte swap = candidates[candidates.length - tried - 1];
            candidates[candidates.length - tried - 1] = candidates[pick];
            candidates[pick] = swap;
        } while (++tried < candidates.length);
        // Fall back to the edge columns 0 and 7
        if (tried >= candidates.length) {
            col = 0;
            int attempts = 0;
            while (true) {
                int kind = cells[row][col].animator.currentKind();
                if (cellStates[row][col] != 7 && cellStates[row][col] != 4 && isEligible(kind)) {
                    // This lowers tried below the candidate count so the placement check below
                    // passes for an edge column.
                    tried = (byte) (candidates.length - 1);
                } else {
                    // Column 0 is tried first and column 7 second. When both are rejected,
                    // attempts reaches 2 and col becomes -1, so nothing is placed.
                    col = 7;
                    if (++attempts < 2) {
                        continue;
                    }
                }
                if (attempts == 2) {
                    col = -1;
                }
                break;
            }
        }
        if (col != -1 && tried < candidates.length) {
            // Type 7 is replaced by the hint cell's type plus one, wrapping at 7. A hint type of 6
            // gives 0.
            if (cellTypes[row][col] == 7) {
                cellTypes[row][col] = (byte) ((cellTypes[altHintRow][altHintCol] + 1) % 7);
            }
            cellStates[row][col] = 7;
            if (instant) {
                // An instant placement starts the timer at 0; otherwise it starts at 15.
                cellTimers[row][col] = 0;
            } else {
                cellTimers[row][col] = 15;
            }
            cells[row][col].setState(cellTypes[row][col], cellTimers[row][col], cellStates[row][col]);
        }
    }

    /**
     * Renders the current phase. drawOverlays runs exactly once per frame: either inside a case
     * that sets overlaysDrawn, or at the end. Phases not listed draw only the overlays.
     */
    public final void draw(Painter painter) {
        boolean overlaysDrawn = false;
        switch (phase) {
            case 2:
                Display.drawStatsScreen(painter, false);
                break;
            case 3: {
                playSceneAnimation();
                if (mode == 2) {
                    refreshCursor();
                    drawDangerLine();
                }

                drawCells();
                Screen.setClipped(false);
                // In phase 3 the cell animators advance only while difficulty2 is above 0.
                if (difficulty2 > 0) {
                    updateCells();
                }

                renderItems(false);
                Screen.setClipped(true);
                if (mode == 2) {
                    drawDangerLine();
                }

                // When difficulty2 is 4, a centred panel from sprite 30, sequence 5, shows text
                // 326 as the title. Its body is text 327 followed by text 39 + mode, wrapped to
                // the panel width, with softkeys in both bottom corners.
                if (difficulty2 == 4) {
                    redrawGrid(true);
                    int centerX = Display.SCREEN_WIDTH >> 1;
                    int centerY = Display.SCREEN_HEIGHT >> 1;
                    GraphicsKit kit = SpriteBank.sprites[30];
                    kit.draw(5, centerX, centerY, 0);
                    int[] title = kit.getPoint(5, centerX, centerY, 0);
                    TextRenderer.setFont(Display.resources[0]);
                    TextRenderer.drawText(Display.cachedImage = TextRenderer.loadText(326, Display.cachedImage), title[0], title[1], 1);
                    int[] topLeft = kit.getPoint(5, centerX, centerY, 1);
                    int left1 = topLeft[0];
                    int top1 = topLeft[1];
                    int[] bottomRight = kit.getPoint(5, centerX, centerY, 2);
                    int right1 = bottomRight[0];
                    int bottom1 = bottomRight[1];
                    TextRenderer.setFont(Display.resources[3]);
                    Display.cachedImage = TextRenderer.loadText(327, Display.cachedImage);
                    TextLabel label1 = new TextLabel((byte) 0);
                    TextRenderer.loadText(39 + mode, label1);
                    short[] lines = TextRenderer.wrapText(Display.cachedImage = Display.cachedImage.append(label1), right1 - left1, (short) 0);
                    TextRenderer.drawWrappedText(Display.cachedImage, lines, 1, lines[0], left1 + (right1 - left1) / 2, top1 + (bottom1 - top1) / 2, 3);
                    GraphicsKit softkeys = SpriteBank.sprites[0];
                    int keyHeight = softkeys.frameHeight(1);
                    int keyWidth = softkeys.frameWidth(1, 0);
                    // The left key sits half its width in from the left edge. The right key is
                    // drawn at SCREEN_WIDTH - keyWidth.
                    softkeys.draw(1, keyWidth >> 1, Display.SCREEN_HEIGHT - keyHeight, 0);
                    softkeys.draw(2, Display.SCREEN_WIDTH - keyWidth, Display.SCREEN_HEIGHT - keyHeight, 0);
                }

                // The board is not drawn over that panel.
                if (mode == 2 && difficulty2 != 4) {
                    drawBoard(painter);
                }
                break;
            }
            case 4:
                playSceneAnimation();
                if (mode == 2) {
                    refreshCursor();
                }

                if (!bonusMode2) {
                    drawCells();
                    Screen.setClipped(false);
                    drawOverlay();
                    // Outside mode 2 the overlays go under the grid, tiles and cursor. In mode 2
                    // they are drawn later, after the danger line, on top.
                    if (mode != 2) {
                        overlaysDrawn = true;
                        drawOverlays();
                    }

                    updateCells();
                    redrawGrid(false);
                    drawUncoveredTiles();
                    Screen.setClipped(true);
                    if (mode == 3) {
                        drawBanner();
                    }

                    updateCursor();
                    renderItems(false);
                    if (mode == 2) {
                        drawBoard(painter);
                    }
                } else {
                    drawGrid();
                    Screen.setClipped(false);
                    updateCursor();
                    renderItems(false);
                    refreshCursor();
                    drawBoard(painter);
                    Screen.setClipped(false);
                    Screen.setClipped(true);
                }

                if (mode == 2) {
                    drawDangerLine();
                    if (!overlaysDrawn) {
                        overlaysDrawn = true;
                        drawOverlays();
                    }
                }
                break;
            case 5:
                playSceneAnimation();
                drawCells();
                redrawGrid(true);
                drawMenu(painter, mainMenuCodes, mainMenuIndex, 21);
                break;
            case 9:
                playSceneAnimation();
                if (!bonusMode2) {
                    drawCells();
                    Screen.setClipped(false);
                    drawOverlay();
                    updateCells();
                    drawUncoveredTiles();
                    updateCursor();
                } else {
                    drawGrid();
                    Screen.setClipped(false);
                }

                Screen.setClipped(true);
                if (mode == 3) {
                    drawBanner();
                }

                updateCells();
                redrawGrid(true);
                drawSelectedItem(painter);
                break;
            case 10:
                playSceneAnimation();
                redrawGrid(true);
                drawStatistics(painter);
                break;
            case 11: {
                playSceneAnimation();
                if (!bonusMode2) {
                    drawCells();
                    Screen.setClipped(false);
                    drawOverlay();
                    updateCells();
                    drawUncoveredTiles();
                    updateCursor();
                } else {
                    drawGrid();
                    Screen.setClipped(false);
                }

                Screen.setClipped(true);
                if (mode == 3) {
                    drawBanner();
                }

                updateCells();
                redrawGrid(true);
                int centerX = Display.SCREEN_WIDTH >> 1;
                int centerY = Display.SCREEN_HEIGHT >> 1;
                GraphicsKit kit = SpriteBank.sprites[30];
                kit.draw(5, centerX, centerY, 0);
                int[] title = kit.getPoint(5, centerX, centerY, 0);
                int titleX = title[0];
                int titleY = title[1];
                TextRenderer.setFont(Display.resources[0]);
                int textWidth = TextRenderer.textWidth(Display.cachedImage = TextRenderer.loadText(322, Display.cachedImage));
                int textZoneX = kit.getPoint(5, 0, 0, 9)[0];
                int textZoneWidth = kit.getPoint(5, 0, 0, 10)[0] - textZoneX;
                // A title at least as wide as the zone between panel points 9 and 10 goes through
                // drawItemBar, clipped to that width, instead of being drawn directly.
                if (textWidth >= textZoneWidth) {
                    Display.drawItemBar(painter, titleX, textZoneX, titleY, textWidth, 0, Display.cachedImage, textZoneWidth);
                } else {
                    TextRenderer.drawText(Display.cachedImage, titleX, titleY, 1);
                }

                int[] topLeft = kit.getPoint(5, centerX, centerY, 1);
                int left1 = topLeft[0];
                int top1 = topLeft[1];
                int[] bottomRight = kit.getPoint(5, centerX, centerY, 2);
                int right1 = bottomRight[0];
                int bottom1 = bottomRight[1];
                int width = right1 - left1;
                TextRenderer.setFont(Display.resources[3]);
                Display.cachedImage = TextRenderer.loadText(323, Display.cachedImage);
                TextLabel label2 = new TextLabel((byte) 0);
                if (mode == 0) {
                    TextRenderer.loadText(41, label2);
                    Display.cachedImage = Display.cachedImage.append(label2);
                } else if (mode == 1) {
                    TextRenderer.loadText(42, label2);
                    Display.cachedImage = Display.cachedImage.append(label2);
                }

                TextRenderer.wrapText(Display.cachedImage, width, (short) 0);
                short[] lines = TextRenderer.wrapText(Display.cachedImage, width, (short) 124);
                TextRenderer.drawWrappedText(Display.cachedImage, lines, 1, lines[0], left1 + width / 2, top1 + (bottom1 - top1) / 2, 3);
                GraphicsKit softkeys = SpriteBank.sprites[0];
                int keyWidth = softkeys.frameWidth(1, 0);
                int keyHeight = softkeys.frameHeight(1);
                softkeys.draw(1, keyWidth >> 1, Display.SCREEN_HEIGHT - keyHeight, 0);
                break;
            }
            case 12:
                playSceneAnimation();
                drawCells();
                redrawGrid(true);
                switch (levelIndex) {
                    case 1:
                        drawIcon(painter, 20, 329);
                        break;
                    case 2:
                        drawIcon(painter, 31, 11);
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                playSceneAnimation();
                drawCells();
                redrawGrid(true);
                drawMenu(painter, helpCodes, flashTimer, 24);
                break;
            case 16:
                playSceneAnimation();
                drawCells();
                redrawGrid(true);
                menuScreen.draw(painter);
                renderItems(true);
                if (mode == 2 && menuScreen.page == 1) {
                    menuScreen.drawBoard(painter);
                }
                break;
            case 20: {
                playSceneAnimation();
                drawCells();
                int centerX = Display.SCREEN_WIDTH >> 1;
                int centerY = Display.SCREEN_HEIGHT >> 1;
                TextRenderer.setFont(Display.resources[0]);
                int count = menuIconsB.length;
                int lineHeight = TextRenderer.lineHeight();
                // Rows sit 12 px further apart than the line height. With a 16 px line, rows are
                // 28 px apart and row 2 starts at firstRowY + 56.
                int rowStep = lineHeight + 12;
                GraphicsKit kit = SpriteBank.sprites[30];
                kit.draw(6, centerX, centerY, 0);
                int[] title = kit.getPoint(6, centerX, centerY, 0);
                TextRenderer.loadText(36, currentLabel);
                TextRenderer.drawText(currentLabel, title[0], title[1], 17);
                int firstRowY = kit.getPoint(6, centerX, centerY, 1)[1];
                TextLabel label = new TextLabel("");

                for (int i = 0; i < count; i++) {
                    int highlighted;
                    if (i == menuIndexC) {
                        highlighted = 1;
                        TextRenderer.setFont(Display.resources[1]);
                    } else {
                        highlighted = 0;
                        TextRenderer.setFont(Display.resources[0]);
                    }

                    if (menuIndexC == i) {
                        // The overlay follows the highlighted row and is centred on it vertically.
                        overlay.setPosition(Display.SCREEN_WIDTH / 2, firstRowY + i * rowStep + (lineHeight >> 1));
                    }

                    TextRenderer.loadText(menuIconsB[i], label);
                    int textWidth = TextRenderer.textWidth(label);
                    int zoneX = kit.getPoint(0, 0, 0, 0)[0];
                    int zoneWidth = kit.getPoint(0, 0, 0, 1)[0] - zoneX;
                    Hud.textTop = firstRowY - 4;
                    // Only the highlighted row falls back to drawItemBar when too wide. Other rows
                    // are drawn directly even if they overflow the zone.
                    if (menuIndexC == i && textWidth > zoneWidth) {
                        Display.drawItemBar(painter, Display.SCREEN_WIDTH >> 1, zoneX, firstRowY + i * rowStep, textWidth, highlighted, label, zoneWidth);
                    } else {
                        TextRenderer.drawText(label, Display.SCREEN_WIDTH >> 1, firstRowY + i * rowStep, 17);
                    }
                }
                break;
            }
            default:
                break;
        }

        if (!overlaysDrawn) {
            drawOverlays();
        }

    }

    private void drawIcon(Painter painter, int titleId, int labelId) {
        int centerX = Display.SCREEN_WIDTH >> 1;
        int centerY = Display.SCREEN_HEIGHT >> 1;
        TextRenderer.setFont(Display.resources[0]);
        GraphicsKit kit = SpriteBank.sprites[30];
        kit.draw(5, centerX, centerY, 0);
        int[] coords = kit.getPoint(5, 0, 0, 9);
        int zoneX = coords[0];
        int zoneWidth = kit.getPoint(5, 0, 0, 10)[0] - zoneX;
        kit.getPoint(5, centerX, centerY, 0);
        coords = kit.getPoint(5, centerX, centerY, 0);
        int left = coords[0];
        int top = coords[1];
        TextRenderer.loadText(titleId, currentLabel);
        int textWidth = TextRenderer.textWidth(currentLabel);
        if (textWidth >= zoneWidth) {
            Display.drawItemBar(painter, left, zoneX, top, textWidth, 0, currentLabel, zoneWidth);
        } else {
            TextRenderer.drawText(currentLabel, left, top, 17);
        }

        TextRenderer.setFont(Display.resources[3]);
        coords = kit.getPoint(5, centerX, centerY, 1);
        int top2 = coords[1];
        int left2 = coords[0];
        coords = kit.getPoint(5, centerX, centerY, 2);
        int bottom2 = coords[1];
        int width2 = coords[0] - left2;
        int height2 = bottom2 - top2;
        TextRenderer.loadText(labelId, currentLabel);
        // blinkFrames is used as the wrap result for this text and is not computed here. It must
        // already hold lines wrapped for labelId.
        TextRenderer.drawWrappedText(currentLabel, blinkFrames, 1, blinkFrames[0], left2 + width2 / 2, top2 + height2 / 2, 3);
    }

    private void playSceneAnimation() {
        // The backdrop is drawn first in each phase that calls it, so everything later paints over
        // it.
        SpriteBank.sprites[direction].draw(phase2, 0, 0, 0);
    }

    /**
     * Emits border effects as messages, each running from a cell's top-left corner up 28 *
     * difficultyLevel px. For example, level 2 gives 56 px. Left, right and top edges use frames
     * 21, 20 and 19, the same frames drawCells uses. Row 0 never gets a top edge.
     */
    private void drawBorders() {
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (j == 0 && cells[i][j].isActive() || j > 0 && cells[i][j].isActive() && isBlocking(cells[i][j - 1].type)) {
                    sendMessage(27, 12, originX + j * 28, originY + i * 28, originX + j * 28, originY + i * 28 - 28 * difficultyLevel, 21);
                }

                if (j == cols - 1 && cells[i][j].isActive() || j < cols - 1 && cells[i][j].isActive() && isBlocking(cells[i][j + 1].type)) {
                    sendMessage(27, 12, originX + j * 28, originY + i * 28, originX + j * 28, originY + i * 28 - 28 * difficultyLevel, 20);
                }

                if (i > 0 && cells[i][j].isActive() && isBlocking(cells[i - 1][j].type)) {
                    sendMessage(27, 12, originX + j * 28, originY + i * 28, originX + j * 28, originY + i * 28 - 28 * difficultyLevel, 19);
                }
            }
        }

    }

    private void drawCells() {
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                // Every cell ticks each frame, in every mode, before any mode-2 decoration.
                cells[i][j].tick();
                if (mode == 2) {
                    if (cells[i][j].type == 16) {
                        SpriteBank.sprites[12].draw(16, cells[i][j].posX, cells[i][j].posY, 0);
                        // Types 16 and 18 share base frame 16. Type 16 overlays frame bonusKind;
                        // type 18 overlays fixed frame 10.
                        SpriteBank.sprites[24].draw(bonusKind, cells[i][j].posX, cells[i][j].posY, 0);
                    } else if (cells[i][j].type == 18) {
                        SpriteBank.sprites[12].draw(16, cells[i][j].posX, cells[i][j].posY, 0);
                        SpriteBank.sprites[24].draw(10, cells[i][j].posX, cells[i][j].posY, 0);
                    } else if (cells[i][j].type >= 6 && cells[i][j].type <= 11) {
                        // Even columns emit at the cell centre (+14 is half of 28) every 100
                        // frames and odd columns every 70. Both fire together only on multiples of
                        // 700, including frame 0.
                        if (j % 2 == 0) {
                            if (frameCounter % 100 == 0) {
                                int x = cells[i][j].posX + 14;
                                int y = cells[i][j].posY + 14;
                                sendMessage(30, 25, x, y, x, y, 2);
                            }
                        } else if (frameCounter % 70 == 0) {
                            int x = cells[i][j].posX + 14;
                            int y = cells[i][j].posY + 14;
                            sendMessage(30, 25, x, y, x, y, 2);
                        }
                    }
                }
            }
        }

        // This pass is fixed at 8x8 regardless of rows and cols, so mode 2 needs a board of at
        // least 8 by 8.
        if (mode == 2) {
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 8; j++) {
                    if (j == 0 && cells[i][j].isActive() || j > 0 && cells[i][j].isActive() && isBlocking(cells[i][j - 1].type)) {
                        SpriteBank.sprites[12].draw(21, originX + j * 28, originY + i * 28, 0);
                    }

                    if (j == 7 && cells[i][j].isActive() || j < 7 && cells[i][j].isActive() && isBlocking(cells[i][j + 1].type)) {
                        SpriteBank.sprites[12].draw(20, originX + j * 28, originY + i * 28, 0);
                    }

                    if (i > 0 && cells[i][j].isActive() && isBlocking(cells[i - 1][j].type)) {
                        // Top edges in row 4, and in row 5 at columns 0 and 7, use frame 22 while
                        // musicEnabled is set; otherwise they use 19.
                        if (i != 4 && (i != 5 || j != 0 && j != 7)) {
                            SpriteBank.sprites[12].draw(19, originX + j * 28, originY + i * 28, 0);
                        } else if (musicEnabled) {
                            SpriteBank.sprites[12].draw(22, originX + j * 28, originY + i * 28, 0);
                        } else {
                            SpriteBank.sprites[12].draw(19, originX + j * 28, originY + i * 28, 0);
                        }
                    }
                }
            }
        }

    }

    private void drawGrid() {
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                // Frames 0 and 1 alternate by (i + j) % 2 into a checkerboard.
                SpriteBank.sprites[12].draw((i + j) % 2, originX + j * 28, originY + i * 28, 0);
            }
        }

    }

    /**
     * Every animator advances before any is drawn, so each draw sees the same frame's state. Rows
     * are drawn from the bottom up, so a higher row paints over anything a lower row extends into.
     */
    private void updateCells() {
        int i;
        for (i = rows - 1; i >= 0; --i) {
            for (int j = 0; j < cols; ++j) {
                cells[i][j].animator.updateFrame();
            }
        }

        for (i = rows - 1; i >= 0; --i) {
            for (int j = 0; j < cols; ++j) {
                cells[i][j].animator.drawFrame();
            }
        }

    }

    /**
     * Draws the cursor at the hint cell's centre plus the bottomRow and dy pixel offsets. moveStep
     * advances once per call even when nothing is drawn.
     */
    private void updateCursor() {
        int targetX = originX + 14 + altHintCol * 28 + bottomRow;
        int targetY = originY + 14 + altHintRow * 28 + dy;
        if (animStage == 3) {
            // In stage 3 the offsets count twice: dy of 5 puts the cursor 10 px below the centre.
            targetX += bottomRow;
            targetY += dy;
        } else if (cancelled && moveStep == 0) {
            // Place the cursor on the edge of the anchor cell facing the drop direction
            int offsetX = dropPhase == 3 ? 1 : (dropPhase == 2 ? -1 : 0);
            int offsetY = dropPhase == 4 ? 1 : (dropPhase == 1 ? -1 : 0);
            targetX = originX + 14 + anchorCol * 28 + offsetX * 14;
            targetY = originY + 14 + anchorRow * 28 + offsetY * 14;
        } else if (bottomRow != 0 || dy != 0) {
            setPhase((byte) 0);
        }

        GraphicsKit kit = SpriteBank.sprites[2];
        byte frameSeq = 0;
        if (animStage == 2) {
            frameSeq = 1;
        } else if (animStage == 3) {
            // dropPhase 1 to 4 selects sequences 2 to 5.
            frameSeq = (byte) (1 + dropPhase);
        }

        // Past the last frame, stage 3 ends, moving the hint to the anchor when chosenPiece is 1.
        // A cancelled move holds on its last frame once. Otherwise the sequence loops.
        if (moveStep >= kit.frameCount(frameSeq)) {
            if (animStage == 3) {
                if (chosenPiece == 1) {
                    altHintRow = anchorRow;
                    altHintCol = anchorCol;
                }

                setPhase((byte) 0);
            } else if (cancelled) {
                cancelled = false;
                moveStep = (byte) (kit.frameCount(frameSeq) - 1);
            } else {
                moveStep = 0;
            }
        }

        // The cursor is drawn only when idle or during stage 3.
        if (isIdle() || animStage == 3) {
            kit.drawFrame(frameSeq, moveStep, targetX, targetY, 0);
        }

        ++moveStep;
    }

}
