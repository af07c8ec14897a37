package unnamed;

public final class Level {
    public static boolean enabled = false;
    public static byte mode = -1;
    private Animator backgroundLayer;
    private Animator overlay;
    static int originX = 0;
    static int originY = 0;
    private int[] columnCounts = new int[17];
    public static Cell2[][] cells;
    private byte[][] marks;
    private int[] activeMask;
    private static byte[][] imageData;
    private int rows = 0;
    private int cols = 0;
    private int dirtyState = -1;
    public static byte actions = 0;
    public static byte flagBits = 0;
    private static int levelScale = 1;
    private static int lastBonus = 0;
    public static int currentTime = 0;
    private boolean animating = false;
    private byte combo2 = 0;
    private int bonusCount;
    private int bonusPoints = 0;
    public static int bonus = 0;
    private static int bestChain = 0;
    private static int bigMoves = 0;
    private static int lineBonus = 0;
    private static int boostLevel;
    private static int bonusScore;
    public static int score = 0;
    private int aliveTime = 0;
    private static int bestMoves = 0;
    private static int bestScore = 0;
    private final int[] helpCodes = {35, 34, 36};
    private static boolean blinkPhase = false;
    private static int[] changedIndices;
    private static int bonusCounter2;
    private Image currentLabel;
    private static boolean isRecording = false;
    private static int cursorOffset = 0;
    private int currentProgress = 0;
    private static float alpha = 0.0F;

    /**
     * Draws the detail panel for entry bonusCounter2 of changedIndices. It draws nothing while
     * changedIndices is null. The title scrolls when it is as wide as the space between markers 9
     * and 10, or wider.
     */
    private static void drawSelectedItem(Painter painter) {
        if (changedIndices == null)
            return;
        int centerX = GameCanvas.SCREEN_WIDTH >> 1;
        int centerY = GameCanvas.SCREEN_HEIGHT >> 1;
        SpriteBank.slots[30].drawFrame(25, centerX, centerY, 0);
        int[] titlePos = SpriteBank.slots[30].getMarker(25, centerX, centerY, 0);
        int titleX = titlePos[0];
        int titleY = titlePos[1];
        Draw.setFont(GameCanvas.resources[0]);
        Image title = new Image(100);
        Image text = new Image(100);
        title.append(Draw.getText(116, null));
        int titleWidth = Draw.textWidth(title);
        int titleLeft = (SpriteBank.slots[30].getMarker(25, 0, 0, 9))[0];
        int titleSpace = (SpriteBank.slots[30].getMarker(25, 0, 0, 10))[0] - titleLeft;
        if (titleWidth >= titleSpace) {
            GameCanvas.drawScrollingText(painter, titleX, titleLeft, titleY, titleWidth, 0, title, titleSpace);
        } else {
            Draw.drawText(title, titleX, titleY, 1);
        }
        int[] iconPos = SpriteBank.slots[30].getMarker(25, centerX, centerY, 4);
        int buttonWidth = SpriteBank.slots[0].getFrameWidth(1, 0);
        int buttonHeight = SpriteBank.slots[0].getFrameHeight(1);
        SpriteBank.slots[0].drawFrame(1, buttonWidth >> 1, GameCanvas.SCREEN_HEIGHT - buttonHeight, 0);
        // Entries of 10 or more index the second set of catalog tables after subtracting 10.
        // Smaller entries index the level tables and GameCanvas.achievements directly.
        if (changedIndices[bonusCounter2] >= 10) {
            SpriteBank.slots[32].drawFrame(ItemCatalog.iconIdsB[changedIndices[bonusCounter2] - 10], iconPos[0], iconPos[1], 0);
            SpriteBank.slots[32].drawFrame(4, iconPos[0], iconPos[1], 0);
            Draw.setFont(GameCanvas.resources[3]);
            int[] namePos = SpriteBank.slots[30].getMarker(25, centerX, centerY, 3);
            title.clear();
            title.append(Draw.getText(ItemCatalog.labelIdsA[changedIndices[bonusCounter2] - 10], null));
            Draw.drawText(title, namePos[0], namePos[1], 3);
            Draw.setFont(GameCanvas.resources[2]);
            int[] topLeft = SpriteBank.slots[30].getMarker(25, centerX, centerY, 5);
            int left = topLeft[0];
            int top = topLeft[1];
            int[] bottomRight = SpriteBank.slots[30].getMarker(25, centerX, centerY, 6);
            int right = bottomRight[0];
            int bottom = bottomRight[1];
            GameCanvas.cachedImage = Draw.getText(330, GameCanvas.cachedImage);
            Image empty = new Image("");
            Image name = Draw.getText(ItemCatalog.labelIdsA[changedIndices[bonusCounter2] - 10], empty);
            GameCanvas.cachedImage = GameCanvas.cachedImage.format(name);
            Image description = new Image((byte) 0);
            Draw.getText(ItemCatalog.iconIdsD[changedIndices[bonusCounter2] - 10], description);
            text.append(GameCanvas.cachedImage);
            text.append("|");
            text.append(description);
            // lines[0] holds the wrapped line count and the line entries start at index 1, which
            // is why drawing begins at 1 + cursorOffset.
            short[] lines = Draw.wrapText(text, right - left, (short) 124);
            short lineCount = lines[0];
            int textHeight = Draw.lineHeight() * lineCount;
            int visibleLines = (bottom - top) / Draw.lineHeight();
            // isRecording is static and is recomputed on every draw, so it always reflects the
            // entry drawn last.
            if (textHeight > bottom - top) {
                isRecording = true;
            } else {
                isRecording = false;
            }
            if (!isRecording) {
                Draw.drawWrappedLines(text, lines, 1, lineCount, left + ((right - left) / 2), top, 1);
                return;
            }
            // The scroll offset wraps both ways. Past the last full page it returns to 0, and a
            // negative offset jumps to the last page (maxOffset), so stepping before the top lands
            // at the bottom.
            if (cursorOffset + visibleLines > lineCount) {
                cursorOffset = 0;
            }
            int[] barPos = SpriteBank.slots[30].getMarker(25, centerX, centerY, 7);
            int barX = barPos[0];
            int barY = barPos[1];
            int[] barEnd = SpriteBank.slots[30].getMarker(25, centerX, centerY, 6);
            int barLength = (barEnd[1] - barY) - 4;
            SpriteBank.slots[30].drawFrame(26, barX, barY - 2, 0);
            // maxOffset is at least 1 here: scrolling starts only when lineHeight * lineCount
            // exceeds the box height, so lineCount is greater than visibleLines and the division
            // below never divides by zero.
            int maxOffset = lineCount - visibleLines;
            if (cursorOffset < 0) {
                cursorOffset = maxOffset;
            }
            // The thumb moves in proportion to the scroll offset. For example, barLength 100,
            // maxOffset 4 and cursorOffset 2 put the thumb 50 pixels below barY + 2.
            SpriteBank.slots[30].drawFrame(27, barX + 4, (barY + ((cursorOffset * barLength) / maxOffset)) + 2, 0);
            // The caller's clip is saved and restored after the text is drawn, so later drawing is
            // not cut to the text box.
            int clipX = painter.getClipX();
            int clipY = painter.getClipY();
            int clipWidth = painter.getClipWidth();
            int clipHeight = painter.getClipHeight();
            painter.setClip(left, top, right - left, bottom - top);
            Draw.drawWrappedLines(text, lines, 1 + cursorOffset, (int) visibleLines, left + ((right - left) / 2), top, 1);
            painter.setClip(clipX, clipY, clipWidth, clipHeight);
            // The text area bounds are published only when the text scrolls. When the text fits,
            // they keep whatever values they had before.
            GameState.textAreaX = left;
            GameState.textAreaY = top;
            GameState.textAreaHeight = bottom - top;
            return;
        }
        SpriteBank.slots[32].drawFrame(ItemCatalog.levelIconsB[changedIndices[bonusCounter2]], iconPos[0], iconPos[1], 0);
        int sequence = ItemCatalog.setSequence(GameCanvas.achievements[changedIndices[bonusCounter2]]);
        SpriteBank.slots[32].drawFrame(sequence, iconPos[0], iconPos[1], 0);
        Draw.setFont(GameCanvas.resources[3]);
        int[] namePos = SpriteBank.slots[30].getMarker(25, centerX, centerY, 3);
        Draw.drawText(GameCanvas.cachedImage = Draw.getText(ItemCatalog.labelIds[changedIndices[bonusCounter2]], GameCanvas.cachedImage), namePos[0], namePos[1], 3);
        Draw.setFont(GameCanvas.resources[2]);
        int[] topLeft = SpriteBank.slots[30].getMarker(25, centerX, centerY, 5);
        int left = topLeft[0];
        int top = topLeft[1];
        int[] bottomRight = SpriteBank.slots[30].getMarker(25, centerX, centerY, 6);
        int right = bottomRight[0];
        int bottom = bottomRight[1];
        GameCanvas.cachedImage = Draw.getText(117, GameCanvas.cachedImage);
        Image empty = new Image("");
        Image levelText = ItemCatalog.getMessage(GameCanvas.achievements[changedIndices[bonusCounter2]] - 1);
        Image name = Draw.getText(ItemCatalog.labelIds[changedIndices[bonusCounter2]], empty);
        Image[] formatArgs = {levelText, name};
        GameCanvas.cachedImage = GameCanvas.cachedImage.format(formatArgs);
        Image description = new Image((byte) 0);
        Draw.getText(ItemCatalog.labelIdsC[changedIndices[bonusCounter2]], description);
        // the level is lowered by one only while the cost text is looked up
        GameCanvas.achievements[changedIndices[bonusCounter2]]--;
        Image costText = ItemCatalog.getCostText(changedIndices[bonusCounter2]);
        GameCanvas.achievements[changedIndices[bonusCounter2]]++;
        Image details = description.format(costText);
        Image fullText = new Image(20000);
        fullText.append(GameCanvas.cachedImage);
        fullText.append("|");
        fullText.append(details);
        short[] lines = Draw.wrapText(fullText, right - left, (short) 124);
        short lineCount = lines[0];
        int textHeight = Draw.lineHeight() * lineCount;
        int visibleLines = (bottom - top) / Draw.lineHeight();
        if (textHeight > bottom - top) {
            isRecording = true;
        } else {
            isRecording = false;
        }
        if (!isRecording) {
            Draw.drawWrappedLines(fullText, lines, 1, (int) lineCount, left + ((right - left) / 2), top, 1);
            return;
        }
        if (cursorOffset + visibleLines > lineCount) {
            cursorOffset = 0;
        }
        int[] barPos = SpriteBank.slots[30].getMarker(25, centerX, centerY, 7);
        int barX = barPos[0];
        int barY = barPos[1];
        int[] barEnd = SpriteBank.slots[30].getMarker(25, centerX, centerY, 6);
        int barLength = (barEnd[1] - barY) - 4;
        SpriteBank.slots[30].drawFrame(26, barX, barY - 2, 0);
        int maxOffset = lineCount - visibleLines;
        if (cursorOffset < 0) {
            cursorOffset = maxOffset;
        }
        int thumbOffset = (cursorOffset * barLength) / maxOffset;
        int[] thumbPos = SpriteBank.slots[30].getMarker(25, centerX, centerY, 11);
        SpriteBank.slots[30].drawFrame(27, thumbPos[0], barY + thumbOffset + 2, 0);
        int clipX = painter.getClipX();
        int clipY = painter.getClipY();
        int clipWidth = painter.getClipWidth();
        int clipHeight = painter.getClipHeight();
        painter.setClip(left, top, right - left, bottom - top);
        Draw.drawWrappedLines(fullText, lines, 1 + cursorOffset, (int) visibleLines, left + ((right - left) / 2), top, 1);
        painter.setClip(clipX, clipY, clipWidth, clipHeight);
        GameState.textAreaX = left;
        GameState.textAreaY = top;
        GameState.textAreaHeight = bottom - top;
    }

    /**
     * Draws the cells and the full-screen background first, then the results panel on top. The
     * rows depend on mode: mode 2 shows the three share percentages, and the other modes show best
     * score, moves or bonus score, and time.
     */
    private void drawStatistics(Painter painter) {
        drawCells();
        redrawGrid(true);
        int centerX = GameCanvas.SCREEN_WIDTH >> 1;
        int centerY = GameCanvas.SCREEN_HEIGHT >> 1;
        SpriteBank.slots[30].drawFrame(11, centerX, centerY, 0);
        Draw.setFont(GameCanvas.resources[0]);
        Draw.getText(108, currentLabel);
        int[] titlePos = SpriteBank.slots[30].getMarker(11, centerX, centerY, 0);
        Draw.drawText(currentLabel, titlePos[0], titlePos[1], 17);
        currentLabel = new Image(new StringBuffer().append("").append(score).toString());
        int[] scorePos = SpriteBank.slots[30].getMarker(11, centerX, centerY, 1);
        Draw.drawText(currentLabel, scorePos[0], scorePos[1], 17);
        Draw.setFont(GameCanvas.resources[2]);
        int[] rowPos = SpriteBank.slots[30].getMarker(11, centerX, centerY, 4);
        int labelX = rowPos[0];
        int y = rowPos[1];
        int valueX = (SpriteBank.slots[30].getMarker(11, centerX, centerY, 8))[0];
        if (mode == 0) {
            Draw.getText(107, currentLabel);
        } else if (mode == 1) {
            Draw.getText(101, currentLabel);
        } else if (mode == 3) {
            Draw.getText(114, currentLabel);
        } else {
            Draw.getText(110, currentLabel);
        }
        Draw.setFont(GameCanvas.resources[3]);
        Draw.drawText(currentLabel, labelX, y, 20);
        int modeValue = 0;
        if (mode == 0) {
            modeValue = currentTime;
        } else if (mode == 1) {
            modeValue = levelScale;
        } else if (mode == 2) {
            modeValue = bonus;
        } else if (mode == 3) {
            modeValue = boostLevel;
        }
        if (mode != 2) {
            currentLabel = new Image(new StringBuffer().append("X").append(modeValue).toString());
        } else {
            // Mode 2 shows bonus times 20 with an " M" suffix, so a bonus of 7 shows as "140 M".
            // Every other mode shows "X" followed by its value.
            currentLabel = new Image(new StringBuffer().append("").append(modeValue * 20).append(" M").toString());
        }
        Draw.setFont(GameCanvas.resources[2]);
        Draw.drawText(currentLabel, valueX, y, 20);
        if (mode == 2) {
            int total = bestChain + bigMoves + lineBonus;
            int chainPercent = 0;
            int movesPercent = 0;
            int linePercent = 0;
            // When all three counters are zero, every percentage stays 0. Otherwise moves takes
            // the remainder so the three always sum to 100. For example, 1, 1 and 1 give 33 %
            // chain, 34 % moves and 33 % line.
            if (total != 0) {
                chainPercent = (bestChain * 100) / total;
                linePercent = (lineBonus * 100) / total;
                movesPercent = 100 - (chainPercent + linePercent);
            }
            y += 28;
            Draw.getText(113, currentLabel);
            Draw.setFont(GameCanvas.resources[3]);
            Draw.drawText(currentLabel, labelX, y, 20);
            currentLabel = new Image(new StringBuffer().append("").append(chainPercent).append(" %").toString());
            Draw.setFont(GameCanvas.resources[2]);
            Draw.drawText(currentLabel, valueX, y, 20);
            y += 28;
            Draw.getText(65, currentLabel);
            Draw.setFont(GameCanvas.resources[3]);
            Draw.drawText(currentLabel, labelX, y, 20);
            currentLabel = new Image(new StringBuffer().append("").append(movesPercent).append(" %").toString());
            Draw.setFont(GameCanvas.resources[2]);
            Draw.drawText(currentLabel, valueX, y, 20);
            y += 28;
            Draw.getText(332, currentLabel);
            Draw.setFont(GameCanvas.resources[3]);
            Draw.drawText(currentLabel, labelX, y, 20);
            currentLabel = new Image(new StringBuffer().append("").append(linePercent).append(" %").toString());
            Draw.setFont(GameCanvas.resources[2]);
            Draw.drawText(currentLabel, valueX, y, 20);
        } else {
            y += 28;
            Draw.getText(102, currentLabel);
            Draw.setFont(GameCanvas.resources[3]);
            Draw.drawText(currentLabel, labelX, y, 20);
            currentLabel = new Image(new StringBuffer().append("").append(bestScore).toString());
            Draw.setFont(GameCanvas.resources[2]);
            Draw.drawText(currentLabel, valueX, y, 20);
            y += 28;
            if (mode == 3) {
                Draw.getText(115, currentLabel);
            } else {
                Draw.getText(103, currentLabel);
            }
            Draw.setFont(GameCanvas.resources[3]);
            Draw.drawText(currentLabel, labelX, y, 20);
            if (mode == 3) {
                currentLabel = new Image(new StringBuffer().append("").append(bonusScore).toString());
            } else {
                currentLabel = new Image(new StringBuffer().append("").append(bestMoves).toString());
            }
            Draw.setFont(GameCanvas.resources[2]);
            Draw.drawText(currentLabel, valueX, y, 20);
            y += 28;
            Draw.getText(104, currentLabel);
            Draw.setFont(GameCanvas.resources[3]);
            Draw.drawText(currentLabel, labelX, y, 20);
            // round the time up to the next full second from 700 ms on
            if (aliveTime % 1000 >= 700) {
                aliveTime += 1000 - (aliveTime % 1000);
            }
            // aliveTime itself is rounded, so repeated draws give the same result. For example,
            // 125700 ms becomes 126000 ms, which shows as 2:06 and is padded to two digits for
            // seconds.
            int seconds = aliveTime / 1000;
            int minutes = seconds / 60;
            int restSeconds = seconds % 60;
            currentLabel = new Image(new StringBuffer().append("").append(minutes).append(":").append(restSeconds < 10 ? "0" : "").append(restSeconds).toString());
            Draw.setFont(GameCanvas.resources[2]);
            Draw.drawText(currentLabel, valueX, y, 20);
        }
        y += 28;
        Draw.getText(106, currentLabel);
        Draw.setFont(GameCanvas.resources[3]);
        Draw.drawText(currentLabel, labelX, y, 20);
        currentLabel = new Image(new StringBuffer().append("").append(GameCanvas.scores[mode]).toString());
        // The best score for this mode is drawn in font 3 when the current score has beaten it,
        // and in font 2 otherwise.
        if (score > GameCanvas.scores[mode]) {
            Draw.setFont(GameCanvas.resources[3]);
        } else {
            Draw.setFont(GameCanvas.resources[2]);
        }
        Draw.drawText(currentLabel, valueX, y, 20);
        drawSliderPanel(painter, centerX, centerY);
    }

    /**
     * Draws the progress bar for currentProgress + alpha and, below it, either the level text or
     * the tip chosen by frameCounter.
     */
    private void drawSliderPanel(Painter painter, int centerX, int centerY) {
        Image tip = new Image(100);
        Image levelText = new Image(100);
        Draw.setFont(GameCanvas.resources[2]);
        // The tip text id is offset from 164 by frameCounter, and the level text shows the same
        // frameCounter after a colon.
        tip.append(Draw.getText(164 + GameCanvas.frameCounter, null));
        levelText.append(Draw.getText(100, null));
        levelText.append(":");
        levelText.append(GameCanvas.frameCounter);
        int[] barPos = SpriteBank.slots[30].getMarker(11, centerX, centerY, 2);
        int barX = barPos[0];
        int barY = barPos[1];
        int[] textPos = SpriteBank.slots[30].getMarker(11, centerX, centerY, 5);
        int textY = textPos[1];
        int textX = textPos[0];
        int segmentWidth = SpriteBank.slots[1].getFrameWidth(23, 0);
        SpriteBank.slots[1].drawFrame(20, barX, barY, 0);
        int offset = 0;
        // The bar is filled with whole segments while a full segment still fits, then finished one
        // pixel at a time, then capped. For example, with segmentWidth 8 and progress 20.5,
        // segments go at 0 and 8, pixels at 16 to 20, and the cap at 21.
        while (offset < (this.currentProgress + alpha) - segmentWidth) {
            SpriteBank.slots[1].drawFrame(23, barX + offset, barY, 0);
            offset += segmentWidth;
        }
        while (offset <= this.currentProgress + alpha) {
            SpriteBank.slots[1].drawFrame(22, barX + offset, barY, 0);
            offset++;
        }
        SpriteBank.slots[1].drawFrame(21, barX + offset, barY, 0);
        SpriteBank.slots[30].getMarker(11, centerX, centerY, 3);
        int levelTextWidth = Draw.textWidth(levelText);
        int tipWidth = Draw.textWidth(tip);
        int textLeft = (SpriteBank.slots[30].getMarker(11, 0, 0, 6))[0];
        int textSpace = (SpriteBank.slots[30].getMarker(11, 0, 0, 7))[0] - textLeft;
        // blinkPhase picks whether the level text or the tip is shown. Either one scrolls when it
        // is at least as wide as the space between markers 6 and 7.
        if (blinkPhase) {
            if (levelTextWidth >= textSpace) {
                GameCanvas.drawScrollingText(painter, textX, textLeft, textY, levelTextWidth, 2, levelText, textSpace);
                return;
            } else {
                Draw.drawText(levelText, textX, textY, 17);
                return;
            }
        }
        if (tipWidth >= textSpace) {
            GameCanvas.drawScrollingText(painter, textX, textLeft, textY, tipWidth, 2, tip, textSpace);
        } else {
            Draw.drawText(tip, textX, textY, 17);
        }
    }

    /**
     * Active only while bit 4 of flagBits is set. It covers each cell whose column bit in
     * activeMask[row] is clear and whose state is below 2. A column bit of the int mask is shifted
     * by col, so col must stay below 32.
     */
    private void drawHiddenCells() {
        if ((flagBits & 4) != 0) {
            for (int row = rows - 1; row >= 0; row--) {
                for (int col = cols - 1; col >= 0; col--) {
                    if ((activeMask[row] & 1 << col) == 0 && cells[row][col].state < 2) {
                        int x = originX + col * 28;
                        int y = originY + row * 28;
                        SpriteBank.slots[9].drawFrame(9, x, y, 0);
                    }
                }
            }
        }
    }

    /**
     * With all set, the whole screen is tiled in 28-pixel squares with one extra row and column to
     * cover partial tiles at the right and bottom edges. For example, a width of 240 gives 9
     * columns covering 252 pixels.
     */
    private void redrawGrid(boolean all) {
        // When all is not set, tiles are redrawn only over the grid area, and only while
        // dirtyState is 0.
        if (dirtyState == 0 && !all) {
            for (int row = rows - 1; row >= 0; row--) {
                for (int col = cols - 1; col >= 0; col--) {
                    int x = originX + col * 28;
                    int y = originY + row * 28;
                    SpriteBank.slots[9].drawFrame(9, x, y, 0);
                }
            }
        }
        if (all) {
            for (int row = 0; row < GameCanvas.SCREEN_HEIGHT / 28 + 1; row++) {
                for (int col = 0; col < GameCanvas.SCREEN_WIDTH / 28 + 1; col++) {
                    SpriteBank.slots[9].drawFrame(9, col * 28, row * 28, 0);
                }
            }
        }
    }

    /**
     * The overlay is drawn over every grid cell only in mode 1, with bit 1 of flagBits set and bit
     * 1 of actions clear.
     */
    private void drawCellOverlay() {
        if (mode == 1 && (flagBits & 1) != 0 && (actions >> 1 & 1) == 0) {
            for (int row = rows - 1; row >= 0; row--) {
                for (int col = cols - 1; col >= 0; col--) {
                    int x = originX + col * 28;
                    int y = originY + row * 28;
                    SpriteBank.slots[9].drawFrame(8, x, y, 0);
                }
            }
        }
    }

    /**
     * y is the index of the highlighted item. That row uses font 1, receives the cursor, and
     * scrolls its text when it is wider than the slider space.
     */
    private void drawMenuItems(Painter painter, int[] items, int y, int textId) {
        int centerX = GameCanvas.SCREEN_WIDTH >> 1;
        int centerY = GameCanvas.SCREEN_HEIGHT >> 1;
        Draw.setFont(GameCanvas.resources[0]);
        int itemCount = items.length;
        int itemHeight = Draw.lineHeight();
        int rowHeight = itemHeight + 12;
        SpriteBank.slots[30].drawFrame(6, centerX, centerY, 0);
        int[] titlePos = SpriteBank.slots[30].getMarker(6, centerX, centerY, 0);
        Draw.getText(textId, currentLabel);
        Draw.drawText(currentLabel, titlePos[0], titlePos[1], 17);
        int firstRowY = (SpriteBank.slots[30].getMarker(6, centerX, centerY, 1))[1];
        Image label = new Image("");
        for (int idx = 0; idx < itemCount; idx++) {
            int highlight;
            if (idx == y) {
                highlight = 1;
                Draw.setFont(GameCanvas.resources[1]);
            } else {
                highlight = 0;
                Draw.setFont(GameCanvas.resources[0]);
            }
            if (y == idx && items != helpCodes) {
                DataReader.setCursor(GameCanvas.SCREEN_WIDTH / 2, firstRowY + idx * rowHeight + (itemHeight >> 1));
            }
            Draw.getText(items[idx], label);
            // Only this exact helpCodes array gets the toggle layout, because the comparison is by
            // reference. A copy with the same codes falls through to the plain layout.
            if (items == helpCodes) {
                Image itemText = new Image(20);
                if (y == idx) {
                    // Help rows, their cursor and menuTop are all shifted down by one rowHeight
                    // compared with plain menu items.
                    DataReader.setCursor(GameCanvas.SCREEN_WIDTH / 2, rowHeight + firstRowY + idx * rowHeight + (itemHeight >> 1));
                }
                // Codes 35 and 34 append the sound or vibration state as text 303 or 304 after two
                // spaces. Code 36 shows its label alone.
                if (items[idx] == 35) {
                    Image stateText = new Image("");
                    Draw.getText(GameCanvas.isSoundOn() ? 303 : 304, stateText);
                    itemText.append(label);
                    itemText.append(" ");
                    itemText.append(" ");
                    itemText.append(stateText);
                } else if (items[idx] == 34) {
                    Image stateText = new Image("");
                    Draw.getText(GameCanvas.isVibrationOn() ? 303 : 304, stateText);
                    itemText.append(label);
                    itemText.append(" ");
                    itemText.append(" ");
                    itemText.append(stateText);
                }
                if (items[idx] == 36) {
                    itemText.append(label);
                }
                int textWidth = Draw.textWidth(itemText);
                int sliderLeft = (SpriteBank.slots[30].getMarker(0, 0, 0, 0))[0];
                int sliderWidth = (SpriteBank.slots[30].getMarker(0, 0, 0, 1))[0] - sliderLeft;
                if (y == idx && textWidth > sliderWidth) {
                    GameCanvas.drawScrollingText(painter, GameCanvas.SCREEN_WIDTH >> 1, sliderLeft, rowHeight + firstRowY + idx * rowHeight, textWidth, highlight, itemText, sliderWidth);
                } else {
                    Draw.drawText(itemText, GameCanvas.SCREEN_WIDTH >> 1, rowHeight + firstRowY + idx * rowHeight, 5);
                }
                GameState.menuTop = firstRowY + rowHeight - 4;
            } else {
                int textWidth = Draw.textWidth(label);
                int sliderLeft = (SpriteBank.slots[30].getMarker(0, 0, 0, 0))[0];
                int sliderWidth = (SpriteBank.slots[30].getMarker(0, 0, 0, 1))[0] - sliderLeft;
                GameState.menuTop = firstRowY - 4;
                if (y == idx && textWidth > sliderWidth) {
                    GameCanvas.drawScrollingText(painter, GameCanvas.SCREEN_WIDTH >> 1, sliderLeft, firstRowY + idx * rowHeight, textWidth, highlight, label, sliderWidth);
                } else {
                    Draw.drawText(label, GameCanvas.SCREEN_WIDTH >> 1, firstRowY + idx * rowHeight, 17);
                }
            }
        }
    }

    /**
     * An item with both links null counts as outside any list and throws. For an item that is in a
     * list, linkNext may still be null.
     */
    private static Effect getNextItem(Effect listItem) {
        if (listItem.linkNext == null && listItem.linkPrev == null) {
            throw new IllegalArgumentException("ListItem: getNext from item not in list");
        }
        return listItem.linkNext;
    }
}
