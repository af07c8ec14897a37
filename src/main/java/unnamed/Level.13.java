package unnamed;

// Effect list handling (updating, drawing, adding and removing items), the tile and
// cell flag checks, and the reset routine.
public final class Level {
    public static int bonusLevel;
    private int difficulty = 1;
    private int rows = 0;
    private int cols = 0;
    public static boolean enabled = false;
    public static byte mode = -1;
    static int originX = 0;
    static int originY = 0;
    private int[] columnCounts = new int[17];
    private byte direction;
    private byte phase2;
    private Animator overlay;
    private Animator backgroundLayer;
    public static BoardCell[][] cells;
    private byte[][] cellTypes;
    private byte[][] cellFlags2;
    private byte[][][] cellInfo;
    private byte[][] marks;
    public static int[][] cellFlags;
    private static byte[][] cellTypes2;
    private static byte[][] imageData;
    public static int phase;
    public static int currentTime = 0;
    private boolean animating = false;
    private byte combo2 = 0;
    private boolean autoWalk = false;
    public static boolean bonusMode2;
    private int altHintRow;
    private int altHintCol;
    private long fadeTime = 0L;
    private boolean frozen = false;
    private boolean blocked = false;
    static boolean fireActive = false;
    private static float alpha = 0.0F;
    private static byte bonusKind = 0;
    // Sentinel head of the effect list; its linkNext is the first item.
    private static Effect cursorGem;

    /**
     * Advances every effect once. With useMove false each effect runs its own update; otherwise
     * the per-type motion below is applied. Dead items are unlinked during the same pass.
     */
    private void updateItems(boolean useMove) {
        Effect item = cursorGem.linkNext;
        while (item != null) {
            if (!useMove) {
                item.update();
            } else {
                Effect effect = item;
                switch (item.type) {
                    case 34:
                    case 37:
                        effect.frame++;
                        // Types 34 and 37 drift by their velocity and die after 7 frames. Types
                        // 35, 36 and 40 do the same but last 17 frames.
                        effect.posX += effect.velX;
                        effect.posY += effect.velY;
                        if (effect.frame >= 7) {
                            effect.alive = false;
                        }
                        break;
                    case 35:
                    case 36:
                    case 40:
                        effect.frame++;
                        effect.posX += effect.velX;
                        effect.posY += effect.velY;
                        if (effect.frame >= 17) {
                            effect.alive = false;
                        }
                        break;
                    case 38:
                        effect.frame++;
                        // Lifetime is 10 frames, or 30 when the effect starts beyond the right
                        // screen edge.
                        int duration = 10;
                        if (effect.posX > GameEngine.SCREEN_WIDTH) {
                            duration += 20;
                        }
                        if (effect.posX > GameEngine.SCREEN_WIDTH) {
                            // Since + binds tighter than >>, this is (SCREEN_WIDTH / duration) <<
                            // 2. For example, with a width of 240 and a duration of 30, velX drops
                            // by 32 each frame.
                            effect.velX += -((GameEngine.SCREEN_WIDTH + GameEngine.SCREEN_WIDTH >> 1)
                                    / duration << 2);
                        }
                        if (effect.frame >= duration) {
                            effect.alive = false;
                        }
                    // Case 38 has no break of its own and falls into default, which only breaks.
                    default:
                        break;
                    case 39:
                        effect.frame++;
                        effect.posX += effect.velX;
                        effect.posY += effect.velY;
                        effect.animator.advance();
                        if (!effect.animator.playing) {
                            effect.alive = false;
                        }
                        break;
                    case 41:
                        // velX is a start delay counted down first. Only then does the animator
                        // run, and velY, when positive, is a second countdown that ends the effect
                        // at zero.
                        if (effect.velX > 0) {
                            effect.velX--;
                        } else {
                            effect.animator.advance();
                            if (effect.velY > 0) {
                                effect.velY--;
                                if (effect.velY == 0) {
                                    effect.alive = false;
                                }
                            } else if (!effect.animator.playing) {
                                effect.alive = false;
                            }
                        }
                        break;
                }
            }
            // The successor must be fetched before removeItem, because removeItem clears linkNext
            // and linkPrev.
            Effect current = item;
            item = getNextItem(item);
            // In phase 16 with the overlay hidden, every item is removed, live or not.
            if (!current.alive || phase == 16 && !GameLevel.overlayVisible) {
                removeItem(current);
            }
        }
    }

    private static boolean hasItemOfType(int type) {
        for (Effect item = cursorGem.linkNext; item != null; item = item.linkNext) {
            if (item.type == type)
                return true;
        }
        return false;
    }

    private void removeItemsOfType(int type) {
        Effect item = cursorGem.linkNext;
        while (item != null) {
            Effect current = item;
            item = getNextItem(item);
            if (current.type == type) {
                removeItem(current);
            }
        }
    }

    /**
     * Runs the type's side effects on the board, then unlinks the item.
     */
    private void removeItem(Effect item) {
        int row;
        int col;
        if (item.type == 2) {
            animating = false;
            fadeTime = 0L;
        } else if (item.type == 6) {
            // velX/velY hold a position in 1/64 pixel units. Cells are 28 px wide, with their
            // centres 14 px past the origin. For example, if (velY >> 6) equals originY + 14 + 84,
            // the row is 3.
            row = ((item.velY >> 6) - originY - 14) / 28;
            col = ((item.velX >> 6) - originX - 14) / 28;
            if (cellTypes[row][col] != 7 && cellTypes[row][col] != -1) {
                // Flag 0x10 marks a cell as already counted, so countTile runs at most once per
                // cell.
                if ((cellFlags[row][col] & 0x10) == 0) {
                    countTile(row, col);
                }
                cellFlags[row][col] |= 0x10;
            }
            if (mode == 2) {
                autoWalk = true;
                // In mode 2, the neighbours below, right and left whose state is at least 2 are
                // activated as well.
                if (row > 0 && row < rows - 1 && cells[row + 1][col].state >= 2) {
                    activateTile(row + 1, col, true, 0);
                }
                if (col < cols - 1 && cells[row][col + 1].state >= 2) {
                    activateTile(row, col + 1, true, 0);
                }
                if (col > 0 && col < cols - 1 && cells[row][col - 1].state >= 2) {
                    activateTile(row, col - 1, true, 0);
                }
            }
        } else if (item.type == 13) {
            // Type 13 clears the whole row under the item.
            row = ((item.posY >> 6) - originY - 14) / 28;
            for (col = 0; col < cols; col++) {
                if (cellTypes[row][col] != 7 && cellTypes[row][col] != -1) {
                    if ((cellFlags[row][col] & 0x10) == 0) {
                        countTile(row, col);
                    }
                    cellFlags[row][col] |= 0x10;
                }
                activateTile(row, col, true, 1);
            }
        } else if (item.type == 11 || item.type == 12) {
            bonusMode2 = false;
            frozen = false;
            if (altHintCol != -1 && altHintRow != -1) {
                hintTile(altHintRow, altHintCol);
            }
        } else if (item.type == 9) {
            if (item.param == 9) {
                fireActive = false;
            }
        } else if (item.type == 42) {
            // Type 42 stores plain pixel coordinates, not the 1/64 units used by type 6.
            row = (item.posY - originY - 14) / 28;
            col = (item.posX - originX - 14) / 28;
            revealCell(row, col, item.param, false);
            if ((cellFlags[row][col] & 0x10) == 0) {
                countTile(row, col);
            }
            cellFlags[row][col] |= 0x10;
        }
        Effect node = item;
        if (item.type == 4) {
            // A type 4 item adds its param to bonusLevel only when it leaves the list.
            bonusLevel += node.param;
        }
        // Both links null means the item is not in any list.
        if (node.linkNext == null && node.linkPrev == null) {
            throw new IllegalArgumentException("ListItem: remove item not in a list");
        }
        if (node.linkNext != null) {
            node.linkNext.linkPrev = node.linkPrev;
        }
        // Every listed item has a linkPrev, the sentinel at least, so no null check is needed
        // here.
        node.linkPrev.linkNext = node.linkNext;
        node.linkNext = null;
        node.linkPrev = null;
    }

    /**
     * Inserts right after the sentinel, so the newest item is updated and drawn first. An item
     * already linked is rejected.
     */
    static void addFirstItem(Effect item) {
        if (item.linkNext != null || item.linkPrev != null) {
            throw new IllegalArgumentException("DoublyLinkedList: addFirst item already in list");
        }
        item.linkNext = cursorGem.linkNext;
        if (item.linkNext != null) {
            item.linkNext.linkPrev = item;
        }
        item.linkPrev = cursorGem;
        cursorGem.linkNext = item;
    }

    /**
     * With useDraw true each item draws itself. Otherwise the per-type rendering below is used.
     * Positions are fixed point: >> 6 or >> 8 depending on the type.
     */
    private static void renderItems(boolean useDraw) {
        int span = 0;
        int steps = 0;
        int count = 0;
        int frame = 0;
        Effect item = cursorGem.linkNext;
        while (item != null) {
            if (!useDraw) {
                Effect effect = item;
                switch (item.type) {
                    case 1:
                        // Type 1 is positioned only once its velX has reached zero.
                        if (effect.velX == 0) {
                            effect.animator.setPosition(effect.posX, effect.posY);
                        }
                        break;
                    case 2:
                    case 33:
                        effect.animator.setPosition(effect.posX, effect.posY);
                        break;
                    case 10:
                        effect.animator.setPosition(effect.posX >> 6, effect.posY >> 6);
                        break;
                    case 12:
                    case 15:
                        effect.animator.setPosition(effect.posX >> 8, effect.posY >> 8);
                        break;
                    case 3:
                        if (effect.frame > effect.velX) {
                            for (frame = effect.frame; frame < effect.velX + 6; frame++) {
                                Effect.drawNumber(effect.param, effect.posX, effect.posY,
                                        effect.spriteId, false);
                            }
                            Effect.drawNumber(effect.param, effect.posX, effect.posY, effect.spriteId,
                                    false);
                        }
                        break;
                    case 4:
                        effect.ringAnimator.setPosition(effect.posX >> 8, effect.posY >> 8);
                        Effect.drawNumber(effect.param, effect.posX >> 8, effect.posY >> 8,
                                effect.spriteId, true);
                        break;
                    case 5:
                        if (effect.frame > 4) {
                            effect.drawCurve(4, 8, 16, effect.param);
                        }
                        break;
                    case 6:
                        if (effect.frame > effect.spriteId / 2) {
                            if (effect.param < 0) {
                                effect.alive = false;
                            } else
                                effect.drawCurve(8, 16, 32, effect.param);
                        }
                        break;
                    case 7:
                        if (effect.frame > 0 && effect.frame < 40) {
                            AnimatedSprite animSprite = SlotManager.slots[Effect
                                    .spriteIdFor(effect.param)];
                            // The sprite frame advances every 10 ticks, so ticks 1 to 39 give
                            // frames 0 to 3.
                            if ((frame = effect.frame / 10) >= 4) {
                                frame--;
                            }
                            animSprite.drawFrame(frame, effect.posX >> 8, effect.posY >> 8, 0);
                        }
                        break;
                    case 8:
                        TextRenderer.setFont(GameEngine.resources[0]);
                        TextRenderer.drawText(new TextLabel("+" + effect.param), effect.posX, effect.posY, 3);
                        break;
                    case 9:
                        if (effect.param == 7 && effect.frame < 20) {
                            break;
                        }
                        if (effect.spriteId == 1) {
                            TextRenderer.setFont(GameEngine.resources[4]);
                        } else
                            TextRenderer.setFont(GameEngine.resources[5]);
                        // Text 14 is followed by the current time value.
                        if (effect.param == 14) {
                            TextRenderer.drawText(
                                    new TextLabel(TextRenderer.getText(DataSource.textIds[effect.param], null).toString()
                                            + currentTime),
                                    effect.posX, effect.posY >> 1, 3);
                            break;
                        }
                        if ((effect.spriteId == 1) || (effect.spriteId == 2)) {
                            Effect.lineCount = (Effect.lineBreaks = TextRenderer.layoutText(
                                    TextRenderer.getText(DataSource.textIds[effect.param], effect.buffer),
                                    Layout.rightMargin, (short) 124))[0];
                            span = 10 + Effect.getYOffset(effect.param);
                            // The draw count rises, then falls over the effect's span. For
                            // example, with span 20, frame 4 gives 2 and frame 14 gives (20 - 14)
                            // / 2 = 3.
                            steps = (effect.frame > span >> 1) ? (span - effect.frame) / 2 : (effect.frame / 2);
                            for (count = 0; count < steps + 1; count++) {
                                TextRenderer.drawGlyphs(effect.buffer, Effect.lineBreaks,
                                        1, Effect.lineCount,
                                        effect.posX, effect.posY + TextRenderer.getLineHeight() * Effect.lineCount >> 1, 3);
                            }
                            if (effect.spriteId == 1) {
                                break;
                            }
                            // spriteId 2 draws the same text a second time in font 6.
                            TextRenderer.setFont(GameEngine.resources[6]);
                            count = 0;
                            while (count < steps + 1) {
                                TextRenderer.drawGlyphs(effect.buffer, Effect.lineBreaks,
                                        1, Effect.lineCount,
                                        effect.posX, effect.posY + TextRenderer.getLineHeight() * Effect.lineCount >> 1, 3);
                                ++count;
                            }
                        } else {
                            // Only text params up to 5 are drawn in this style.
                            if (effect.param <= 5) {
                                count = 0;
                                TextLabel label = new TextLabel("");
                                TextRenderer.getText(DataSource.textIds[effect.param], label);
                                while (count < 6) {
                                    TextRenderer.drawText(label, effect.posX + effect.velX,
                                            effect.posY, 3);
                                    count++;
                                }
                                if (effect.spriteId != 1) {
                                    TextRenderer.setFont(GameEngine.resources[6]);
                                    count = 0;
                                    while (count < 6) {
                                        TextRenderer.drawText(label, effect.posX + effect.velX,
                                                effect.posY, 3);
                                        count++;
                                    }
                                }
                            }
                        }
                        break;
                    case 18:
                    case 24:
                        effect.sprite = SlotManager.slots[effect.spriteId];
                        effect.sprite.drawFrame(effect.param,
                                effect.posX >> 8, effect.posY >> 8, 0);
                        break;
                    case 11:
                        effect.sprite = SlotManager.slots[effect.spriteId];
                        effect.sprite.drawFrame(effect.param,
                                effect.posX >> 8, effect.posY >> 8, 0);
                        break;
                    case 13:
                        if (effect.frame > effect.spriteId / 2) {
                            effect.drawCurve(8, 16, 32, 3);
                        }
                        break;
                    case 14:
                        if (effect.frame > 3) {
                            // Draws "X<velX> <text 146>", with the param value 15 px below it.
                            TextLabel countLabel = new TextLabel(100);
                            countLabel.append("X");
                            countLabel.append(effect.velX);
                            countLabel.append(" ");
                            countLabel.append(TextRenderer.getText(146, null));
                            TextLabel valueLabel = new TextLabel(effect.param + "");
                            TextRenderer.setFont(GameEngine.resources[0]);
                            TextRenderer.drawText(countLabel, effect.posX, effect.posY, 3);
                            TextRenderer.setFont(GameEngine.resources[1]);
                            TextRenderer.drawText(valueLabel, effect.posX, effect.posY + 15, 3);
                        }
                        break;
                    case 16:
                    case 17:
                    case 19:
                    case 20:
                        // These types are positioned only once velX is zero or negative.
                        if (effect.velX <= 0) {
                            effect.animator.setPosition(effect.posX >> 8, effect.posY >> 8);
                        }
                        break;
                    case 21:
                    case 22:
                    case 25:
                    case 26:
                        effect.animator.setPosition(effect.posX >> 8, effect.posY >> 8);
                        break;
                    case 27:
                        effect.sprite = SlotManager.slots[effect.spriteId];
                        effect.sprite.drawFrame(effect.param,
                                effect.posX >> 8, effect.posY >> 8, 0);
                        break;
                    case 28:
                        SlotManager.slots[Effect.spriteIdFor(effect.param)]
                                .drawFrame(0, effect.posX >> 8, effect.posY >> 8, 0);
                        break;
                    case 29:
                        Painter painter = AnimatedSprite.getPainter();
                        painter.setColor(0);
                        painter.fillRect(0, 0, GameEngine.SCREEN_WIDTH, GameEngine.SCREEN_HEIGHT);
                        int colorBase = randomRange(0, 100);
                        int offsetX = randomRange(-8, 8);
                        int offsetY = randomRange(-8, 8);
                        // There are 20 concentric ovals, each with a diameter of ring * 20 px,
                        // centred on the jittered position. The largest is drawn first so the
                        // smaller ones stay visible on top.
                        for (int ring = 20; ring > 0; ring--) {
                            painter.setColor(colorBase + 1000 + ring * 100);
                            painter.fillOval(effect.posX + offsetX - ring * 20 / 2,
                                    effect.posY + offsetY - ring * 20 / 2,
                                    ring * 20, ring * 20);
                        }
                        if (effect.frame >= 40) {
                            // From frame 40 the screen is overlaid with white whose alpha grows by
                            // 25 per frame. For example, frame 44 gives alpha 100 (0x64FFFFFF),
                            // and frame 50 gives 250.
                            int fadeColor = 16777215 + ((effect.frame - 40) * 25 << 24);
                            int[] pixels = new int[GameEngine.SCREEN_WIDTH * GameEngine.SCREEN_HEIGHT];
                            painter.drawRGB(Effect.fill(pixels, fadeColor),
                                    GameEngine.SCREEN_WIDTH, 0, 0, GameEngine.SCREEN_WIDTH, GameEngine.SCREEN_HEIGHT);
                        }
                        break;
                    case 30:
                        effect.animator.setPosition(effect.posX >> 8, effect.posY >> 8);
                        break;
                    case 31:
                        TextRenderer.setFont(GameEngine.resources[4]);
                        // Shows the param seconds as m:ss. For example, 125 is shown as "2:05".
                        int minutes = effect.param / 60;
                        int seconds = effect.param % 60;
                        TextRenderer.drawText(
                                new TextLabel("" + minutes + ":" + ((seconds < 10 ? "0" : "") + seconds)), effect.posX,
                                effect.posY, 17);
                        break;
                    case 32:
                        effect.drawCurve(4, 8, 16, effect.param);
                        break;
                }

            } else {
                item.draw();
            }
            item = getNextItem(item);
        }
    }

    /**
     * op -1 always answers false whatever the flags hold. Otherwise bit flagBit of
     * tileFlags[flagIndex] is tested.
     */
    public static final boolean isTileFlagged(int op, int flagIndex, int flagBit) {
        if (op == -1) {
            return false;
        }
        return (DataSource.tileFlags[flagIndex] & flagBit) != 0;
    }

    /**
     * op -1 always answers false. Otherwise bit 0 of flags[op] decides.
     */
    public static final boolean isBlocking(int op) {
        if (op == -1) {
            return false;
        }
        return (DataSource.flags[op] & 1) == 1;
    }

    /**
     * alpha is cleared on every call. A first reset only sets the text leading. Later resets add
     * time, zero the column counts, save state and then update achievements.
     */
    public final void reset(boolean isFirst) {
        Level.alpha = 0.0F;
        if (!isFirst) {
            addTime();
            clearInts(columnCounts);
        }
        if (isFirst) {
            TextRenderer.setLeading(GameEngine.getDifficulty() + 2);
        } else {
            // The state is saved with difficulty + 2, the same value a first reset passes to
            // setLeading.
            saveState(GameEngine.getDifficulty() + 2,
                    GameEngine.flatten(cellTypes2));
        }
        if (!isFirst) {
            GameEngine.updateAchievements();
        }
    }
}
