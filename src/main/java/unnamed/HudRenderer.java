/*
 * Draws HUD elements from a flat int array of records, each nine ints wide, which setRecords
 * installs and which must be set before any other method runs, since every loop reads
 * records.length. The accessors find the first record whose field 2 matches a kind and read or
 * write its x, y or value field. renderRecords draws only the records whose flag 0x08 matches its
 * argument: it draws each record's sprite frame from Resources.slots, then dispatches on kind to
 * text drawing or a bar helper. The bar helpers share one layout: two anchor points give the bar's
 * span, then a head frame, a run of wide tiles, one-pixel filler and a tail frame are drawn.
 * drawTimerBarSimple sets or clears bit 0x1 of Level.flagBits, which drawTimerBar reads to decide
 * its blink, and drawTimerBar writes its y back into the timer record.
 */
package unnamed;

/**
 *
 * 负责在屏幕上绘制各种HUD信息（分数、进度条、文本等）。
 */
public final class HudRenderer {

    // 当前绘制记录，每条占 9 个 int：[0]x [1]y [2]类型 [3]槽位 [4]帧 [5]标志 [6]数值
    private static int[] records = null;
    // 需要检查的资源槽位
    private static byte[] spriteSlots = {1, 22, 23};

    // 缓存上一次绘制位置
    public static int lastX;
    /**
     * Written only in renderRecords, by the time-mode, non-bonus branch of kind 2, as that
     * record's position.
     */
    public static int lastY;

    // 记录管理
    public static void setRecords(int[] recs) {
        // The array is kept as given, so setValue and setTimerY write into the caller's array;
        // loops step by 9 and read up to offset 6, so the length should be a multiple of 9.
        records = recs;
    }

    /**
     * Only the first record of the given kind is updated; if no record matches, nothing changes.
     */
    public static void setValue(int kind, int value) {
        for (int i = 0; i * 9 < records.length; i++) {
            if (records[i * 9 + 2] == kind) {
                records[i * 9 + 6] = value;
                return;
            }
        }
    }

    /**
     * Kind 3 marks the timer record; returns the value of the first one, or 0 when there is none,
     * which looks the same as a timer holding 0.
     */
    public static int getTimerValue() {
        for (int i = 0; i * 9 < records.length; i++) {
            if (records[i * 9 + 2] == 3)
                return records[i * 9 + 6];
        }
        return 0;
    }

    /**
     * Writes into field 1, the y coordinate, not into the value field that getTimerValue reads.
     */
    private static void setTimerY(int y) {
        for (int i = 0; i * 9 < records.length; i++) {
            if (records[i * 9 + 2] == 3) {
                records[i * 9 + 1] = y;
                return;
            }
        }
    }

    /**
     * Returns 0 when no record has this kind, which cannot be told apart from a record at x 0.
     */
    public static int getRecordX(int kind) {
        for (int i = 0; i * 9 < records.length; i++) {
            if (records[i * 9 + 2] == kind)
                return records[i * 9];
        }
        return 0;
    }

    /**
     * Same lookup as getRecordX but for field 1; 0 also means no match.
     */
    public static int getRecordY(int kind) {
        for (int i = 0; i * 9 < records.length; i++) {
            if (records[i * 9 + 2] == kind)
                return records[i * 9 + 1];
        }
        return 0;
    }

    // 渲染所有记录
    public static void renderRecords(boolean wantBit) {
        // Fetched once per call and used only for the bonus-mode progress bar fill.
        Painter painter = AnimatedSprite.getPainter();

        for (int i = 0; i * 9 < records.length; i++) {
            int flags = records[i * 9 + 5];

            // Selects records whose 0x08 flag matches wantBit, so one call with false and one with
            // true together cover every record, split into two layers.
            if (wantBit && (flags & 0x08) != 0 || !wantBit && (flags & 0x08) == 0) {
                int px = records[i * 9];
                int py = records[i * 9 + 1];
                // Casting to byte keeps only the low 8 bits of kind, slot and frame.
                byte kind = (byte) records[i * 9 + 2];
                byte slot = (byte) records[i * 9 + 3];
                byte frame = (byte) records[i * 9 + 4];
                int amount = records[i * 9 + 6];

                // Field 3 indexes spriteSlots, so it must be 0..2; the chosen Resources slot must
                // already be loaded.
                AnimatedSprite sprite = Resources.slots[spriteSlots[slot]];
                sprite.drawFrame(frame, px, py, 0);

                switch (kind) {
                    case 1: { // 倍率
                        // Kind 1 draws X followed by the amount at anchor 7, for example amount 3
                        // shows X3.
                        int[] pos = Resources.slots[spriteSlots[slot]].getAnchor(7, px, py, 0);
                        int x = pos[0], y = pos[1];
                        Image label = new Image("X" + amount);
                        Draw.setFont(GameEngine.fonts[0]);
                        Draw.drawText(label, x, y, 3);
                        break;
                    }

                    case 2: // 数值/进度条
                        // Computed for every mode but used only outside time mode, where the
                        // amount is drawn at this anchor.
                        int[] valuePos = sprite.getAnchor(frame, px, py, 0);
                        if (Level.mode == Level.M_TIME) {
                            if (Level.bonusMode) {
                                // 详细模式：绘制进度条和文本
                                int[] left = sprite.getAnchor(8, px, py, 0);
                                int x1 = left[0], y1 = left[1];
                                left = sprite.getAnchor(8, px, py, 1);
                                int x2 = left[0], y2 = left[1];
                                int width = x2 - x1, height = y2 - y1;
                                int barW;
                                // Level.comboScore is in thousandths of the bar width and is capped
                                // at full width; for example 500 of a 120-pixel bar fills 60.
                                if ((barW = Level.comboScore * width / 1000) > width) {
                                    barW = width;
                                }
                                // Integer division truncates, so a streakBonus of 1250 shows 12.
                                int speed = Level.streakBonus / 100;
                                painter.setColor(0x905315);
                                painter.fillRect(x1, y1, barW, height);

                                Image title = new Image(100);
                                // Drawn after the fill so this frame is painted over the bar.
                                sprite.drawFrame(24, px, py, 0);
                                Image speedText = new Image(100);
                                title.append(Draw.getText(141, null));
                                Image titleText = title.build();
                                Draw.setFont(GameEngine.fonts[0]);
                                Draw.drawText(titleText, px, py, 3);
                                speedText.append(speed);
                                speedText.append(" ");
                                speedText.append(Draw.getText(17, null));
                                Draw.setFont(GameEngine.fonts[2]);
                                Draw.drawText(speedText, px, sprite.getAnchor(8, px, py, 3)[1], 3);
                            } else {
                                // 简化模式：只显示文本
                                int[] textPos = Resources.slots[spriteSlots[slot]].getAnchor(8, px, py, 2);
                                int x1 = textPos[0], y1 = textPos[1];
                                lastX = px;
                                lastY = py;
                                Draw.setFont(GameEngine.fonts[2]);
                                Draw.drawText(new Image("" + amount), x1, y1, 3);
                            }
                        } else {
                            Draw.setFont(GameEngine.fonts[2]);
                            Draw.drawText(new Image("" + amount), valuePos[0], valuePos[1], 3);
                        }
                        break;

                    case 3: // 计时条
                        // Time mode uses the full timer, which is drawn only while time remains;
                        // otherwise the simple timer, which also maintains flagBits bit 0x1.
                        if (Level.mode == Level.M_TIME) {
                            drawTimerBar(px, py, amount, slot);
                        } else {
                            drawTimerBarSimple(px, py, amount, slot);
                        }
                        break;

                    case 4: // 带符号的时间条
                        drawSignedTime(px, py, amount, slot);
                        break;

                    case 6: // 刻度条
                        drawTickBar(px, py, amount, slot);
                        break;

                    case 7: // 闪烁帧
                    case 14:
                        // (frameTicks >> 1 & 1) flips every two ticks, so the swap happens on two
                        // ticks out of every four.
                        if (amount == 1 && (Level.frameTicks >> 1 & 1) == 0) {
                            if (frame == 5) {
                                sprite.drawFrame(41, px, py, 0);
                            } else if (frame == 11) {
                                sprite.drawFrame(42, px, py, 0);
                            }
                        }
                        break;

                    case 8: // 距离显示
                        sprite.getAnchor(10, px, py, 0);
                        int[] distancePos = sprite.getAnchor(10, px, py, 1);
                        Draw.setFont(GameEngine.fonts[3]);

                        Image distanceText;
                        // Shows Level.bonus times 20 metres, zero-padded to three digits: bonus 0
                        // gives 000M, 3 gives 060M, 10 gives 200M and anything above 49 gives MAX.
                        if (Level.bonus == 0)
                            distanceText = new Image("000M");
                        else if (Level.bonus < 5)
                            distanceText = new Image("0" + (Level.bonus * 20) + "M");
                        else if (Level.bonus > 49)
                            distanceText = new Image("MAX");
                        else
                            distanceText = new Image("" + (Level.bonus * 20) + "M");

                        Draw.drawText(distanceText, distancePos[0], distancePos[1], 3);
                        break;

                    case 9: // 文本加数值
                        // Kind 9 ignores the amount and shows text id 18 followed by
                        // Level.levelNumber.
                        int[] levelPos = sprite.getAnchor(6, px, py, 0);
                        Draw.setFont(GameEngine.fonts[0]);
                        Draw.drawText(
                                new Image(Draw.getText(18, null).toString() + " " + Level.levelNumber),
                                levelPos[0], levelPos[1], 3);
                        break;

                    case 11: // 普通数字
                        // Kind 11 draws the bare amount at anchor 9.
                        int[] numberPos = sprite.getAnchor(9, px, py, 0);
                        Image numberText = new Image("" + amount);
                        Draw.setFont(GameEngine.fonts[0]);
                        Draw.drawText(numberText, numberPos[0], numberPos[1], 3);
                        break;
                }
            }
        }
    }

    // 绘制刻度条（ID 6）
    private static void drawTickBar(int px, int py, int amount, int slot) {
        // The fill is proportional to amount over the level's score span; for width 100, range
        // 2000 and amount 500 it is 25 pixels.
        AnimatedSprite sprite = Resources.slots[spriteSlots[slot]];
        int spacing = sprite.getFrameWidth(19, 0);
        int[] left = sprite.getAnchor(2, px, py, 0);
        int x = left[0], y = left[1];
        int[] right = sprite.getAnchor(2, px, py, 1);
        int width = right[0] - x;
        int range = Level.targetScore - Level.levelStartScore;
        // Dividing by range throws ArithmeticException when targetScore equals levelStartScore.
        int filled = width * amount / range;
        boolean warn = false;

        // The bar blinks, on two ticks out of every four, when it overflows or shownScore is below
        // score - levelStartScore.
        if (filled > width || Level.shownScore < Level.score - Level.levelStartScore) {
            if ((Level.frameTicks >> 1 & 1) == 0) {
                warn = true;
            }
        }
        if (filled > width)
            filled = width;

        // Wide tiles step by spacing while they end before filled, then one-pixel filler runs up
        // to and including filled and the tail goes at the final k; for filled 25 and spacing 8,
        // tiles go at 0, 8 and 16, filler at 24 and 25, and the tail at 26.
        int k = 0;
        sprite.drawFrame(warn ? 31 : 16, x, y, 0);
        for (; k < filled - spacing; k += spacing) {
            sprite.drawFrame(warn ? 34 : 19, x + k, y, 0);
        }
        for (; k <= filled; k++) {
            sprite.drawFrame(warn ? 33 : 18, x + k, y, 0);
        }
        sprite.drawFrame(warn ? 32 : 17, x + k, y, 0);
    }

    // 绘制计时器（ID 3）
    private static void drawTimerBar(int px, int py, int amount, int slot) {
        int k;
        // A negative amount becomes 0, which then fails the check below, so nothing is drawn.
        if (amount < 0)
            amount = 0;

        AnimatedSprite sprite = Resources.slots[spriteSlots[slot]];
        int[] left = sprite.getAnchor(4, px, py, 0);
        int x = left[0], y = left[1];
        int[] right = sprite.getAnchor(4, px, py, 1);
        int width = right[0] - x;

        int spacing = sprite.getFrameWidth(23, 0);
        int labelOffset = sprite.getFrameWidth(21, 0);

        if (amount > 0 && !Level.gameOver) {
            // A full bar stands for 60000 ms; for width 120 and amount 30000 the fill is 60.
            int filled = width * amount / 60000;
            k = 0;
            boolean warn = false;

            // Blinks only while drawTimerBarSimple has set bit 0x1, on two ticks of every four;
            // the sound plays on the first of those two ticks.
            if ((Level.flagBits & 1) != 0 && (Level.frameTicks >> 1 & 1) == 0) {
                if (Level.frameTicks % 4 == 0) {
                    GameEngine.playSound((short) 9, 0);
                }
                warn = true;
            }
            if (warn) {
                // The warning frame is centred horizontally at half the screen width.
                sprite.drawFrame(40, GameEngine.SCREEN_WIDTH >> 1, py, 0);
            }

            sprite.drawFrame(warn ? 35 : 20, x, y, 0);
            for (; k < filled - spacing; k += spacing) {
                sprite.drawFrame(warn ? 38 : 23, x + k, y, 0);
            }
            for (; k <= filled; k++) {
                sprite.drawFrame(warn ? 37 : 22, x + k, y, 0);
            }

            int seconds;
            // Milliseconds become m:ss, for example 75500 gives 75 seconds and shows 1:15, and
            // 65000 shows 1:05.
            int minutes = (seconds = amount / 1000) / 60;
            int secs = seconds % 60;
            Image timeText = new Image(
                    "" + minutes + ":" + (secs < 10 ? "0" : "") + secs);
            Draw.setFont(GameEngine.fonts[2]);
            int[] labelPos = sprite.getAnchor(25, x, py, 0);
            int tx = labelPos[0], ty = labelPos[1];
            // The label frame sits at the bar's end, since k has advanced past the last filler
            // pixel.
            sprite.drawFrame(25, x + k - labelOffset, py, 0);

            // The time text appears only once startStep reaches 5 or isReady is set; the label
            // frame above is drawn either way.
            if (Level.startStep == 5 || Level.isReady) {
                Draw.drawText(timeText, k + tx - labelOffset, ty, 3);
            }

            // Stores py in field 1 of the first kind-3 record, only when the bar was drawn.
            setTimerY(py);
        }
    }

    // 绘制简单版计时器（ID 3 简化版）
    private static void drawTimerBarSimple(int px, int py, int amount, int slot) {
        int k;
        if (amount < 0)
            amount = 0;

        AnimatedSprite sprite = Resources.slots[spriteSlots[slot]];
        int spacing = sprite.getFrameWidth(23, 0);
        int labelOffset = sprite.getFrameWidth(21, 0);
        int[] left = sprite.getAnchor(2, px, py, 0);
        int x = left[0], y = left[1];
        // The right end comes from point 2 of anchor 2, where drawTickBar uses point 1.
        int[] right = sprite.getAnchor(2, px, py, 2);
        int width = right[0] - x;
        // Full width equals linesTimeLimit seconds; linesTimeLimit of 0 throws ArithmeticException.
        int filled = width * amount / (Level.linesTimeLimit * 1000);
        k = 0;
        boolean warn = false;

        // Below 10 seconds left, bit 0x1 is set in flagBits, which drawTimerBar uses to decide its
        // warning blink.
        if (amount / 1000 < 10) {
            Level.flagBits |= 1;
        } else {
            Level.flagBits &= ~1;
        }
        if (amount > 0) {
            if (amount / 1000 < 10 && (Level.frameTicks >> 1 & 1) == 0) {
                // Among blinking ticks, the sound plays only when frameTicks is also a multiple of
                // 5 and startStep is 5.
                if (Level.frameTicks % 5 == 0 && Level.startStep == 5) {
                    GameEngine.playSound((short) 9, 0);
                }
                warn = true;
            }
            if (warn && Level.startStep == 5) {
                sprite.drawFrame(39, GameEngine.SCREEN_WIDTH >> 1, py, 0);
            }
        }

        // Unlike drawTimerBar, the bar and label are drawn even at 0, which leaves one filler
        // pixel and the text 0:00.
        sprite.drawFrame(warn ? 35 : 20, x, y, 0);
        for (; k < filled - spacing; k += spacing) {
            sprite.drawFrame(warn ? 38 : 23, x + k, y, 0);
        }
        for (; k <= filled; k++) {
            sprite.drawFrame(warn ? 37 : 22, x + k, y, 0);
        }

        int seconds;
        int minutes = (seconds = amount / 1000) / 60;
        int secs = seconds % 60;
        Image timeText = new Image(
                "" + minutes + ":" + (secs < 10 ? "0" : "") + secs);
        Draw.setFont(GameEngine.fonts[2]);
        int[] labelPos = sprite.getAnchor(25, x, py, 0);
        int tx = labelPos[0], ty = labelPos[1];
        sprite.drawFrame(25, x + k - labelOffset, py, 0);

        if (Level.startStep == 5 || Level.isReady) {
            Draw.drawText(timeText, tx + k - labelOffset, ty, 3);
        }
    }

    // 绘制带符号的时间条（ID 4）
    private static void drawSignedTime(int px, int py, int amount, int slot) {
        int k;
        AnimatedSprite sprite = Resources.slots[spriteSlots[slot]];
        int spacing = sprite.getFrameWidth(15, 0);
        int labelOffset = sprite.getFrameWidth(13, 0);
        int[] left = sprite.getAnchor(3, px, py, 0);
        int x = left[0], y = left[1];
        int[] right = sprite.getAnchor(3, px, py, 1);
        int width = right[0] - x;
        // Integer division happens before the conversion to float, so filled always holds a whole
        // number.
        float filled = width * amount / 60000;
        k = 0;
        boolean warn = false;

        // Blinks on two ticks of every four while Level.combo is below Level.bonusLevel.
        if (Level.combo < Level.bonusLevel) {
            if ((Level.frameTicks >> 1 & 1) == 0) {
                warn = true;
            }
        }

        sprite.drawFrame(warn ? 27 : 12, x, y, 0);
        for (; k < filled - spacing; k += spacing) {
            sprite.drawFrame(warn ? 30 : 15, x + k, y, 0);
        }
        for (; k <= filled; k++) {
            sprite.drawFrame(warn ? 29 : 14, x + k, y, 0);
        }

        int seconds;
        int minutes = (seconds = amount / 1000) / 60;
        int secs = seconds % 60;
        // The plus sign is added only when the seconds part is above 0, so 61000 shows +1:01 while
        // 60000 shows 1:00.
        Image timeText = new Image(
                "" + (secs > 0 ? "+" : "") + minutes + ":" + (secs < 10 ? "0" : "") + secs);
        int[] labelPos = sprite.getAnchor(26, x, py, 0);
        int tx = labelPos[0], ty = labelPos[1];

        Draw.setFont(GameEngine.fonts[2]);
        sprite.drawFrame(26, x + k - labelOffset, py, 0);
        Draw.drawText(timeText, tx + k - labelOffset, ty, 3);
    }
}
