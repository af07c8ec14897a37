/*
 * Runs the game's top-level state machine: it loads fonts and resources, lets the player pick a
 * language and sound setting, shows two splash images and an intro animation, loads entity scenes
 * in stages, then runs either the entity-driven menus or a Level. Each frame, update advances
 * whichever numbered state is current and paint draws it. The pointer and key callbacks turn
 * touches into canvas key presses, or hand them to the menu, the current scene or the level.
 * Shared static fields hold the state, the language, the scroll-list position, and the statistics,
 * achievements and scores that saveStats and loadStats pack into record 0 in one fixed order.
 * loadAssets must run before update or paint, because it fills the fonts, the sine table and the
 * resource slots they read.
 */
package unnamed;

import java.io.InputStream;
import java.util.Random;

/**
 * Serves as the InputListener for the pointer and key callbacks, and as the SoundBank that
 * loadAssets registers with the SoundManager once everything else is loaded.
 */
public final class GameEngine implements InputListener, SoundBank {
    // Screen
    static int SCREEN_WIDTH = 240;
    static int SCREEN_HEIGHT = 320;
    /**
     * Set by the constructor. Every pointer handler calls pressKey or releaseKey on it, so it must
     * be assigned before any input arrives.
     */
    public static GameCanvas canvas;

    // Resources
    public static Object[] fonts;
    static Random random = new Random();
    /**
     * Created only by startLevel. onPause, update and paint dereference it in state 8, and
     * setState(8) calls resetToStart on it, so it must exist before that state is entered.
     */
    private static Level level = null;
    /**
     * While true, a key press can cut short the 3-second wait on the splash states 3 and 4.
     */
    public static boolean debugKeys = true;

    /**
     * Values used here: 0 checks the stored language, 1 is the language list, 2 is the sound
     * on/off choice, 3 and 4 are splash images, 5 is the intro animation, 6 is staged loading, 7
     * runs entity scenes and 8 runs a level. -1 is used only briefly inside loadAssets.
     */
    public static int state;

    /**
     * -1 means no frame has run yet. The first update copies its own time in here, so its elapsed
     * time comes out as 0.
     */
    private static long lastTime = -1;
    /**
     * Stamped when states 3 and 4 are entered, so their 3000 ms timeout counts from that moment.
     */
    private static long stateStartTime;

    /**
     * -1 means no soft key is assigned. setState resets both soft keys on every transition, so
     * each screen has to set its own through setSoftKeys.
     */
    public static byte leftSoftKey = -1;
    public static byte rightSoftKey = -1;
    public static boolean vibrationEnabled;
    public static boolean deepDigUnlocked = false;
    public static boolean rescueUnlocked = false;
    /**
     * A negative value means no language is chosen yet. Otherwise it is an index below
     * languageCount, which state 1 cycles and persists through saveStats.
     */
    public static int language = -1;
    /**
     * Scratch area of 50 bytes for the flags and ints in the stats record. bufferPos is the shared
     * cursor that pushBool, pushInt, popBool and popInt advance.
     */
    private static byte[] statBuffer = new byte[50];
    private static int bufferPos = 0;
    /**
     * Seventeen counters stored as 8 bytes each. Indices 0 to 2 feed achievements, 3 to 12 are gem
     * counts, 13 is XP, and 14 and 15 are combined into playTimeHours.
     */
    public static long[] stats = new long[17];
    /**
     * One tier per achievement, from 0 to 4. Tier 4 is final: updateAchievements skips any entry
     * that has reached it.
     */
    public static byte[] achievements = new byte[13];
    /**
     * Four scores, stored as 4-byte ints. scores[0] through scores[3] drive achievements 3, 5, 6
     * and 8.
     */
    public static int[] scores = new int[4];
    /**
     * Persisted by saveStats and restored by loadStats; nothing else here changes it.
     */
    private static int savedSlot = -1;
    /**
     * Bit id+1 is set for each unlocked id. The mask is stored as a single byte, so ids 0 to 6
     * fit.
     */
    private static byte unlockMask = 0;
    public static int languageCount = 0;
    /**
     * 1-based index of the first wrapped text line shown by drawScrollList. updateScroll moves it,
     * and createScrollList resets it to 1.
     */
    private static int topLine = 0;
    private static boolean isScrolling = false;
    /**
     * Pixel offset of the scroll thumb below the top of the track. drawScrollList recomputes it on
     * each draw.
     */
    private static int thumbOffset = 0;
    /**
     * -1 until setMode is called. It is compared against Level.M_CLASSIC in achievement 12.
     */
    private static byte mode = -1;
    private static Animator introScreen;
    public static int xpBarWidth;
    protected static SoundManager sound;
    /**
     * Holds sine values for 0 to 90 degrees inclusive, in whatever fixed-point scale file 106
     * stores. sinDegrees and cosDegrees fold every other angle onto these 91 entries.
     */
    private static int[] sinTable = new int[91];
    static MenuScreen menuScreen = null;
    /**
     * Result of building the menu screen, passed to Entity.showMoreGames during loading.
     */
    static boolean menuOk = false;
    private static Object[] menuFonts;
    /**
     * An instance field, unlike most state here. In state 8, a gap of more than 1500 ms between
     * two updates triggers level.resumeFromPause before the next level update.
     */
    private long lastPauseCheck = System.currentTimeMillis();

    public static long gemsMatched;
    public static long blastGems;
    public static long crossGems;
    public static long rainbowGems;
    public static long totalXp;
    public static long startXp;
    public static int playerLevel;
    public static byte favouriteColour;
    public static float playTimeHours;
    private static int currentSound = -1;
    /**
     * The short index passed to loadSound and playSound selects a row here. The first value goes
     * to the SoundManager, and the second decides in playSound whether the sound may interrupt the
     * one already playing.
     */
    private static short[][] soundTable = {{14, 0}, {15, 0}, {16, 0}, {17, 1}, {18, 2}, {19, 4}, {20, 2}, {21, 4}, {22, 3}, {23, 3}, {24, 4}, {25, 2}};

    /**
     * Marquee state for drawScrollingText: scrollMax is the width of the text, xOffset its current
     * shift and scrollStep the pixels moved on each draw. xOffset is shared by every marquee.
     */
    private static int scrollMax = SCREEN_WIDTH;
    private static int xOffset = 0;
    private static int scrollStep = 5;
    /**
     * One row of ARGB pixels, as wide as the screen. drawShade fills it and reuses it for every
     * row of the shade.
     */
    private static int[] shadeRow = new int[SCREEN_WIDTH];
    /**
     * Reusable text image. Draw.getText and Draw.languageName receive it and hand back the image
     * to keep using.
     */
    public static Image cachedImage;
    public static short[] scrollLines = new short[1024];
    private static int rowHeight = 0;

    public GameEngine(GameCanvas canvas) {
        GameEngine.canvas = canvas;
    }

    /**
     * Returns the bytes of a classpath resource, read with one call into a 10000-byte buffer. It
     * returns null when the resource is absent, when the read reports end of stream, or when an
     * exception is caught and printed.
     */
    private static byte[] loadResource(String name) {
        // Resources are read with a single fixed-size read
        byte[] buf = new byte[10000];
        byte[] data = null;

        try {
            InputStream is;
            int len;
            // Looks the resource up through String's class, so a name starting with "/", such as
            // "/moregames", is resolved from the root of the classpath.
            if ((is = "".getClass().getResourceAsStream(name)) != null) {
                len = is.read(buf);
                if (len != -1) {
                    data = new byte[len];
                    System.arraycopy(buf, 0, data, 0, len);
                }
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Fonts come in pairs: fonts[k] is built from sprite 2k plus the record in file 2k+1, for
     * sprite and file ids 0 and 1 up to 12 and 13. After the fonts, the method loads stats, the
     * language header, the sine table, resource slots and the two splash sprites, then enters
     * state 0 and registers the sound bank.
     */
    public final void loadAssets() {
        fonts = new Object[7];
        byte[] rec = readFile(1);
        fonts[0] = Draw.loadFont(DataReader.readSprite(0), rec);
        rec = readFile(3);
        fonts[1] = Draw.loadFont(DataReader.readSprite(2), rec);
        rec = readFile(5);
        fonts[2] = Draw.loadFont(DataReader.readSprite(4), rec);
        rec = readFile(7);
        fonts[3] = Draw.loadFont(DataReader.readSprite(6), rec);
        rec = readFile(9);
        fonts[4] = Draw.loadFont(DataReader.readSprite(8), rec);
        rec = readFile(11);
        fonts[5] = Draw.loadFont(DataReader.readSprite(10), rec);
        rec = readFile(13);
        fonts[6] = Draw.loadFont(DataReader.readSprite(12), rec);
        // Must run before readLanguage, because the language it restores is the value passed to
        // Draw.readLanguage just below.
        loadStats();
        // languageCount is the modulus for cycling in state 1 and sets the height of the language
        // list in both painting and touch handling.
        languageCount = Draw.loadHeader(ResourceLoader.loadResource("/hdr"));
        byte slot;
        // A negative slot means none was stored; state 0 later turns language into -1 -
        // language, so -1 becomes 0.
        if ((slot = (byte) Draw.readLanguage(language)) >= 0) {
            language = slot;
            Draw.selectLanguage(slot);
        } else {
            language = -1;
        }

        Draw.setFont(1);
        rec = readFile(106);
        int i = 0;

        // Sine table stored as little-endian ints
        for (int offset = 0; i < sinTable.length; offset += 4) {
            // Four bytes per entry, least significant first, so the 91 entries take 364 bytes of
            // file 106. For example, the bytes 16, 0, 0, 0 give 16.
            sinTable[i] = rec[offset] & 255 | (rec[offset + 1] & 255) << 8 | (rec[offset + 2] & 255) << 16 | (rec[offset + 3] & 255) << 24;
            ++i;
        }

        Resources.load(0);
        Resources.load(29);
        Resources.load(30);
        AnimatedSprite panel;
        // The XP bar width is the horizontal distance between anchors 2 and 3 of frame 11 in slot
        // 30.
        xpBarWidth = (panel = Resources.slots[30]).getAnchor(11, 0, 0, 3)[0] - panel.getAnchor(11, 0, 0, 2)[0];
        Resources.load(31);

        // The splash images come from sprite ids 26 and 28. States 3 and 4 draw them as
        // sprites[state - 3], and the first pass through loading step 4 releases them.
        for (int j = 0; j < 2; ++j) {
            sprites[j] = DataReader.readSprite(26 + (j << 1));
        }

        // State is set to -1 first so that setState(0) sees a previous state other than 7 and
        // leaves Entity.registeredCount alone. The SoundManager is attached only after this, so
        // until then sound is null and the sound helpers skip it.
        state = -1;
        setState(0);
        (sound = SoundManager.getInstance()).setSoundBank(this);
    }

    /**
     * Blocks the calling thread for 500 ms. An interruption is printed and ends the wait early.
     */
    private static void sleepBriefly() {
        try {
            Thread.sleep(500);
            return;
        } catch (Exception e) {
            System.out.println("Exception " + e);
        }
    }

    /**
     * Does nothing during loading (state 6) or while Level.phase is 2. Otherwise it handles the
     * level's pause and saved flag, then saves stats between waits, blocking for about 1.5 seconds
     * in total.
     */
    public final void onPause() {
        if (state != 6 && Level.phase != 2) {
            sleepBriefly();

            if (state == 8) {
                if (level.isPlayable()) {
                    level.resumeFromPause();
                    System.out.println("*************** pause control game pause");
                } else {
                    System.out.println("*************** game Not pause");
                }

                // Flips the level's saved flag on each pause: a level marked saved is unmarked,
                // and one not marked is marked.
                if (level.isSaved()) {
                    level.setSaved(false);
                    System.out.println("**************** Exit level data save");
                } else {
                    level.setSaved(true);
                    System.out.println("**************** Exit level data Removed");
                }
            } else {
                // Outside a level, forgetting the current sound means the next playSound call
                // won't be ranked against a sound that may no longer be playing.
                currentSound = -1;
            }

            sleepBriefly();
            saveStats();
            sleepBriefly();
        }
    }

    /**
     * Skips the same cases as onPause; otherwise it only waits 500 ms.
     */
    public final void onResume() {
        if (state == 6 || Level.phase == 2) {
            return;
        }

        sleepBriefly();
    }

    public final void setPainter(Painter painter) {
        AnimatedSprite.setPainter(painter);
    }

    /**
     * Mask 2097152 raises the volume by 10 only while it is at most 90, so the volume never passes
     * 100; for example, 95 stays at 95. Mask 4194304 lowers it by 10 only while it is at least 10,
     * so it never drops below 0. Any mask is then also forwarded to a visible menu screen.
     */
    public final void onKeyAction(int mask) {
        int vol;
        if (mask == 2097152) {
            if (sound != null) {
                vol = SoundManager.getInstance().getVolume();
                if (vol <= 90) {
                    sound.setVolume(vol + 10);
                }
            }
        } else if (mask == 4194304) {
            if (sound != null) {
                vol = SoundManager.getInstance().getVolume();
                if (vol >= 10) {
                    sound.setVolume(vol - 10);
                }
            }
        }

        // The menu receives every key, including the two volume masks.
        if (menuScreen != null && menuScreen.isVisible()) {
            menuScreen.handleKey(mask);
        }
    }

    /**
     * A touch strictly inside the 5-by-5 pixel square at the top-left or top-right corner presses
     * 131072 or 262144. The touch is then dispatched by state, and finally the bottom corners act
     * as soft keys.
     */
    public final void onPointerPressed(int x, int y) {
        if (x > 0 && x < 6 && y > 0 && y < 6) {
            canvas.pressKey(131072);
        }

        if (x > SCREEN_WIDTH - 6 && x < SCREEN_WIDTH && y > 0 && y < 6) {
            canvas.pressKey(262144);
        }

        // touched stays set until release. Drag handling acts only while it is set, and a double
        // tap on a list item clears it after confirming.
        GameState.touched = true;
        switch (state) {
            case 1:
                handleMenuTouch(y);
                break;
            case 7:
                if (!isDialogOpen() && !Entity.blocked) {
                    handleGameTouch(x, y);
                    break;
                } else {
                    break;
                }

            // Presses reach the level with code 0; drags use 8 and releases use 4.
            case 8:
                level.onInput(x, y, 0);
        }

        // The bottom band is the last 39 pixel rows (y from 281 to 319 on a 320-pixel screen).
        // Within it, the leftmost 50 pixels press 32 and the rightmost 50 press 64, and each sets
        // the tap flag that state 2 uses to draw a pressed button.
        if (y > SCREEN_HEIGHT - 40) {
            if (x < 50) {
                canvas.pressKey(32);
                GameState.leftTap = true;
            }

            if (x > SCREEN_WIDTH - 50) {
                canvas.pressKey(64);
                GameState.rightTap = true;
            }
        }

    }

    public final void onPointerReleased(int x, int y) {
        // The level hears about a release only in phase 4.
        if (state == 8 && Level.phase == 4) {
            level.handlePress(x, y, 4);
        }

        // Clears all touch flags so the next press starts a fresh tap or drag. The keys released
        // below are the ones the touch handlers press, apart from the two corner keys.
        GameState.touched = false;
        GameState.dragging = false;
        GameState.dragStarted = false;
        GameState.rightTap = false;
        GameState.leftTap = false;
        canvas.releaseKey(4);
        canvas.releaseKey(8);
        canvas.releaseKey(1);
        canvas.releaseKey(2);
        canvas.releaseKey(16);
        canvas.releaseKey(32);
        canvas.releaseKey(64);
    }

    public final void onPointerDragged(int x, int y) {
        if (GameState.touched) {
            // dragging is set before dispatch, so the tap-to-confirm checks, which require
            // !dragging, never fire while the finger moves.
            GameState.dragging = true;
            switch (state) {
                case 1:
                    handleMenuTouch(y);
                    break;
                case 7:
                    if (isDialogOpen() || Entity.blocked) {
                        return;
                    }

                    handleGameTouch(x, y);
                    break;
                case 8:
                    level.onInput(x, y, 8);

            }

        }
    }

    /**
     * Counts a dialog as open when one of the first data[8] children of the current scene has type
     * 15, data[1] equal to 0 and data[7] not equal to 1. While one is open, touches in state 7 are
     * ignored.
     */
    private static boolean isDialogOpen() {
        for (int i = 0; i < Entity.scenes[Entity.currentScene].data[8]; ++i) {
            if (Entity.scenes[Entity.currentScene].children[i].type == 15 && Entity.scenes[Entity.currentScene].children[i].data[1] == 0 && Entity.scenes[Entity.currentScene].children[i].data[7] != 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Acts only in state 1. The first tap on a row moves the highlight to it, and a second tap on
     * the same row without dragging presses 16 to confirm it.
     */
    private static void handleMenuTouch(int y) {
        int top;
        switch (state) {
            case 1:
                Draw.setFont(fonts[1]);
                int rowSize = Draw.getLineHeight();
                // Centres the list vertically, in the same way paint does, so touched rows line up
                // with drawn rows. For example, with 4 languages and a row height of 20, top is
                // (320 - 80) / 2 = 120, and y = 150 selects row (150 - 120) / 20 = 1.
                top = SCREEN_HEIGHT - languageCount * rowSize >> 1;
                if (y > top && y < top + languageCount * rowSize) {
                    language = (y - top) / rowSize;
                    if (GameState.lastPointerItem == language && !GameState.dragging) {
                        canvas.pressKey(16);
                        GameState.touched = false;
                    } else {
                        GameState.lastPointerItem = language;
                    }
                }
            default:
        }
    }

    /**
     * Maps a touch to the current scene's controls. Scenes 0, 1, 5 and 12 are item lists, scenes 2
     * to 4 have a three-row panel plus swipe scrolling, and scene 14 hands the touch to
     * menuScreen. Scenes not listed ignore touches.
     */
    private static void handleGameTouch(int x, int y) {
        int i;
        int child;
        switch (Entity.currentScene) {
            case 0:
            case 1:
            case 5:
            case 12:
                for (i = 0; i < GameState.itemsVisible; ++i) {
                    // Each item is hit only between its top and 5 pixels above its bottom edge, so
                    // the gap between items selects nothing.
                    if (y > GameState.itemTops[i] && y < GameState.itemTops[i] + GameState.itemHeight - 5) {
                        Entity.selection = i;
                        if (GameState.lastPointerItem == Entity.selection && !GameState.dragging) {
                            canvas.pressKey(16);
                            GameState.touched = false;
                        } else {
                            GameState.lastPointerItem = Entity.selection;
                        }
                        // Stops at the first item hit, so overlapping items resolve to the lower
                        // index.
                        break;
                    }
                }

                // Scene 1 also has arrow boxes 30 pixels wide and 25 tall at listTop. They press 4
                // or 8, but only on a tap, not on a drag.
                if (Entity.currentScene == 1) {
                    if (y > GameState.listTop && y < GameState.listTop + 25) {
                        if (x > GameState.leftArrowX && x < GameState.leftArrowX + 30 && !GameState.dragging) {
                            canvas.pressKey(4);
                            GameState.touched = false;
                        }

                        if (x > GameState.rightArrowX && x < GameState.rightArrowX + 30 && !GameState.dragging) {
                            canvas.pressKey(8);
                            GameState.touched = false;
                        }
                    }
                }
                break;
            case 2:
            case 3:
            case 4:
                // Only children of type 16 whose childIndex is 1 or 2 have their cursor set, and
                // childIndex also picks which of their own children receives it.
                for (i = 0; i < Entity.scenes[Entity.currentScene].children.length; ++i) {
                    if (Entity.scenes[Entity.currentScene].children[i].type == 16 && ((child = Entity.scenes[Entity.currentScene].children[i].childIndex) == 1 || child == 2)) {
                        // The rows are 42 pixels apart, each reaching 21 pixels either side of its
                        // centre, within 102 pixels of panelX. For example, with panelY = 100, y =
                        // 140 falls in the second row (121 to 163) and sets cursor 1.
                        if (x > GameState.panelX - 102 && x < GameState.panelX + 102) {
                            if (y > GameState.panelY - 21 && y < GameState.panelY + 21) {
                                Entity.scenes[Entity.currentScene].children[i].children[child].cursor = 0;
                            } else if (y > 42 + GameState.panelY - 21 && y < 42 + GameState.panelY + 21) {
                                Entity.scenes[Entity.currentScene].children[i].children[child].cursor = 1;
                            } else if (y > 84 + GameState.panelY - 21 && y < 84 + GameState.panelY + 21) {
                                Entity.scenes[Entity.currentScene].children[i].children[child].cursor = 2;
                            }
                        }
                    }
                }

                // The first event of a touch only records where it started. Later drags inside the
                // slider area press 2 when more than 10 pixels below that start, and 1 when more
                // than 10 above.
                if (!GameState.dragStarted) {
                    GameState.dragStartY = y;
                    GameState.dragStarted = true;
                } else if (x > GameState.sliderLeft && y > GameState.sliderTop && y < GameState.sliderTop + GameState.sliderHeight && GameState.dragging) {
                    // dragStartY is not moved after a press, so each further drag event past the
                    // threshold presses the key again.
                    if (y > GameState.dragStartY + 10) {
                        canvas.pressKey(2);
                    }

                    if (y < GameState.dragStartY - 10) {
                        canvas.pressKey(1);
                    }
                }

                // In scenes 2 and 4 the arrow band runs from listTop - 10 to listTop + 40. The
                // left box is widened to leftArrowX - 10 to leftArrowX + 45, while the right box
                // is rightArrowX to rightArrowX + 25.
                if ((Entity.currentScene == 2 || Entity.currentScene == 4) && y > GameState.listTop - 10 && y < GameState.listTop + 20 + 20) {
                    if (x > GameState.leftArrowX - 10 && x < GameState.leftArrowX + 25 + 20 && !GameState.dragging) {
                        canvas.pressKey(4);
                        GameState.touched = false;
                    }

                    if (x > GameState.rightArrowX && x < GameState.rightArrowX + 25 && !GameState.dragging) {
                        canvas.pressKey(8);
                        GameState.touched = false;
                    }
                }
                break;
            case 14:
                // menuScreen is created by buildMenu.
                menuScreen.handleTouch(x, y);


        }

    }

    /**
     * Called once per frame with the current time in milliseconds. The elapsed time goes to
     * Entity.update in state 7 and Level.update in state 8.
     */
    public final void update(long currentTime) {

        if (lastTime < 0L) {
            lastTime = currentTime;
        }

        // Elapsed time since the previous call; the first call gives 0.
        long durationMs = currentTime - lastTime;
        switch (state) {

            case 0:
                // A negative language means none has been chosen, so the list is shown. A stored
                // language skips straight to the sound choice.
                if (language < 0) {
                    setState(1);
                    // Turns the stored negative code into a row index: -1 becomes 0 and -3 becomes
                    // 2.
                    language = -1 - language;
                } else {
                    cachedImage = Draw.getText(10, cachedImage);
                    setState(2);
                }
                break;
            case 1: // Menu state
                // Confirming applies the language and saves stats right away, so the choice
                // persists.
                if (GameCanvas.justPressed(4144)) {
                    Draw.selectLanguage(language);
                    saveStats();
                    setState(2);
                } else if (GameCanvas.justPressed(513)) {
                    // Adding languageCount before the modulo keeps the index from going negative;
                    // languageCount 0 would divide by zero.
                    language = (language + languageCount - 1) % languageCount;
                } else if (GameCanvas.justPressed(32770)) {
                    // Wraps forward; for example, with 3 languages, (2 + 3 + 1) % 3 takes index 2
                    // back to 0.
                    language = (language + languageCount + 1) % languageCount;
                }
                break;
            case 2:
                // One mask enables sound and the other disables it. Both stamp stateStartTime so
                // the first splash timer starts now.
                if (GameCanvas.justPressed(4144)) {
                    setSoundEnabled(true);
                    stateStartTime = currentTime;
                    setState(3);
                } else if (GameCanvas.justPressed(8912960)) {
                    setSoundEnabled(false);
                    stateStartTime = currentTime;
                    setState(3);
                }
                break;
            case 3:
            case 4:
                // The splash screens advance after 3 seconds, or sooner on a key press while
                // debugKeys is set; state 4 jumps to 6, skipping 5.
                if (currentTime - stateStartTime > 3000L || GameCanvas.justPressed(4112) && debugKeys) {
                    if (state == 4) {
                        setState(6);
                    } else {
                        setState(state + 1);
                    }
                    // Restarts the timer for the next splash, or for state 6, which ignores it.
                    stateStartTime = currentTime;
                }
                break;
            case 5:
                // Advances the intro by one frame per update. Once the last frame of the sequence
                // is reached, scene 0 is shown and state 7 begins.
                if (introScreen.frameIndex >= introScreen.sprite.getFrameCount(introScreen.sequence) - 1) {
                    Entity.changeScene(0, false);
                    setState(7);
                } else {
                    introScreen.advance();
                }
                break;
            case 6:
                // Only the even steps do work, so each load step gets its own frame and the
                // loading bar in drawLoadingScreen advances between them.
                switch (stepCounter) {
                    // Step 0 creates the intro Animator and loads resource slots 29, 0 and 32.
                    case 0:
                        introScreen = new Animator();
                        Resources.load(29);
                        Resources.load(0);
                        Resources.load(32);
                        break;
                    case 2:
                        try {
                            // Step 2 reads the entity stream in file 105. Each record starts with
                            // a type byte, and only type 8 is handled: such an entity is loaded,
                            // remembered as lastEntity, and stored under the scene index in
                            // data[0] unless that index is -1.
                            DataReader stream = new DataReader(105);
                            while (stream.available() != 0) {
                                int type;
                                switch (type = stream.read() & 0xFF) {
                                    case 8:
                                        Entity e = new Entity(type);
                                        Entity.lastEntity = e;
                                        e.load(stream);
                                        if (e.data[0] != -1) {
                                            Entity.scenes[e.data[0]] = e;
                                        }
                                        break;
                                }
                            }
                            stream.close();
                        } catch (Exception ex) {
                            System.out.println("LoadEntities");
                        }
                        // menuOk still holds its earlier value at this step. Step 4 calls
                        // showMoreGames again after building the menu.
                        Entity.showMoreGames(menuOk);
                        break;
                    case 4:
                        // loadDone separates the first pass through loading from later visits. The
                        // first pass builds the menu, starts the intro on slot 31 and frees the
                        // splash sprites. Later passes go straight to state 7, opening scene 5
                        // when Level.resumeRequested is set and scene 0 otherwise.
                        if (!loadDone) {
                            buildMenu();
                            // buildMenu has already called build once. menuOk keeps the result of
                            // this second call, after which the screen and its fonts are dropped.
                            menuOk = menuScreen.build();
                            Entity.showMoreGames(menuOk);
                            menuScreen = null;
                            clearMenuFonts();
                            loadDone = true;
                            setState(5);
                            introScreen.play(Resources.slots[31], 0, false, false, true);
                            for (int i = 0; i < 2; i++) {
                                sprites[i] = null;
                            }
                            // States 3 and 4 paint from this array, so they must not be entered
                            // again after this point.
                            sprites = null;
                        } else if (Level.resumeRequested) {
                            // The request is cleared before changing scene so it is honoured only
                            // once.
                            Level.resumeRequested = false;
                            Entity.changeScene(5, false);
                            setState(7);
                        } else {
                            Entity.changeScene(0, false);
                            setState(7);
                        }
                        break;
                }
                // stepCounter counts every update in state 6, odd or even. drawLoadingScreen reads
                // it as progress over 5 steps.
                ++stepCounter;
                break;
            case 7:
                // Resetting stepCounter in state 7 makes a later visit to state 6 start again at
                // step 0.
                stepCounter = 0;
                Entity.update(durationMs);
                break;
            case 8:
                // A gap of more than 1500 ms since the last state-8 update, for example after the
                // app was suspended, calls resumeFromPause before the level updates.
                if (System.currentTimeMillis() - lastPauseCheck > 1500) {
                    level.resumeFromPause();
                }
                lastPauseCheck = System.currentTimeMillis();
                // Exceptions from the level update are printed, and the frame still finishes by
                // recording lastTime.
                try {
                    level.update(durationMs);
                } catch (Exception e) {
                    System.out.println(" ERROR @ LEVEL UPDATE  :: " + e);
                    e.printStackTrace();
                }
                break;
        }

        lastTime = currentTime;
    }

    /**
     * The order matters: the Level must exist and have its mode set before setState(8), because
     * that call resets the level through resetToStart.
     */
    public static void startLevel(byte gameMode, boolean fromSave) {
        level = new Level();
        Level.setGameMode(gameMode, fromSave);
        setState(8);
    }

    /**
     * Clears to black, points Draw and AnimatedSprite at this painter, then draws the current
     * state. State 0 draws nothing beyond the black fill.
     */
    public final void paint(Painter g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        Draw.setPainter(g);
        AnimatedSprite.setPainter(g);
        switch (state) {
            case 0:
                break;
            case 1: { // menu
                Draw.setFont(fonts[1]);
                rowHeight = Draw.getLineHeight();
                // Fills cachedImage once, before the loop, because the loop reuses it without
                // reassigning it.
                cachedImage = Draw.languageName(language, cachedImage);
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.setColor(0);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                int centerX = SCREEN_WIDTH >> 1;
                // Uses the same centring as handleMenuTouch, so the drawn rows match the touch
                // rows.
                int rowY = SCREEN_HEIGHT - languageCount * rowHeight >> 1;

                for (int row = 0; row < languageCount; ++row) {
                    Draw.languageName(row, cachedImage);
                    // The selected row is drawn in fonts[0] and the others in fonts[1]. The font
                    // is switched back afterwards so the next row uses fonts[1].
                    if (row == language) {
                        Draw.setFont(fonts[0]);
                        Draw.drawText(cachedImage, centerX, rowY, 1);
                        Draw.setFont(fonts[1]);
                    } else {
                        Draw.drawText(cachedImage, centerX, rowY, 1);
                    }

                    rowY += rowHeight;
                }
                AnimatedSprite buttons;
                // Frame 1 of slot 0 sits at the bottom-left, with its x set to half its own width.
                int buttonHeight = (buttons = Resources.slots[0]).getFrameHeight(1);
                buttons.drawFrame(1, buttons.getFrameWidth(1, 0) >> 1, SCREEN_HEIGHT - buttonHeight, 0);
                break;
            }
            case 2: {
                int centerX = SCREEN_WIDTH >> 1;
                int centerY = SCREEN_HEIGHT >> 1;
                g.setColor(0);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                AnimatedSprite panel;
                (panel = Resources.slots[30]).drawFrame(5, centerX, centerY, 0);
                // Two texts are drawn on panel frame 5: one at anchor 0 in fonts[0] and one at
                // anchor 3 in fonts[3], both with anchor flag 17.
                cachedImage = Draw.getText(10, cachedImage);
                Draw.getText(35, cachedImage);

                int[] anchor = panel.getAnchor(5, centerX, centerY, 0);
                Draw.setFont(fonts[0]);
                Draw.drawText(cachedImage, anchor[0], anchor[1], 17);
                Draw.getText(10, cachedImage);

                Draw.setFont(fonts[3]);
                anchor = panel.getAnchor(5, centerX, centerY, 3);
                Draw.drawText(cachedImage, anchor[0], anchor[1], 17);

                // left button
                AnimatedSprite leftButton;
                int leftHeight = (leftButton = Resources.slots[0]).getFrameHeight(3);
                int leftWidth = leftButton.getFrameWidth(0, 0);
                Resources.slots[0].drawFrame(1, leftWidth >> 1, SCREEN_HEIGHT - leftHeight, 0);
                // The pressed overlay is shown while the bottom-left soft key is held; release
                // clears leftTap.
                if (GameState.leftTap) {
                    Resources.slots[0].drawFrame(8, leftWidth >> 1, SCREEN_HEIGHT - leftHeight, 0);
                }

                // right button
                AnimatedSprite rightButton;
                int rightHeight = (rightButton = Resources.slots[0]).getFrameHeight(3);
                int rightWidth = rightButton.getFrameWidth(0, 0);
                // The right button's x is the screen width minus 1.5 times the button width,
                // mirroring the left button.
                Resources.slots[0].drawFrame(2, SCREEN_WIDTH - rightWidth - (rightWidth >> 1), SCREEN_HEIGHT - rightHeight, 0);
                if (GameState.rightTap) {
                    Resources.slots[0].drawFrame(9, SCREEN_WIDTH - rightWidth - (rightWidth >> 1), SCREEN_HEIGHT - rightHeight, 0);
                }
                break;
            }
            case 3:
            case 4:
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.setColor(0);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                // Draws sprites[0] in state 3 and sprites[1] in state 4, centred on the screen.
                g.drawSprite(sprites[state - 3], SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, 3);
                break;
            case 5:
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.setColor(0);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                Resources.slots[29].drawFrame(0, 0, 0, 0);
                // The intro animation plays at the top centre, over the slot-29 background.
                introScreen.draw(SCREEN_WIDTH >> 1, 0);
                break;
            case 6:
                // true selects stepCounter over 5 steps as the progress, rather than the level's
                // own load step.
                drawLoadingScreen(g, true);
                break;
            case 7:
                g.setColor(0);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

                // A scene index out of range paints only the black fill.
                if (Entity.currentScene >= 0 && Entity.currentScene < Entity.scenes.length) {

                    // The first data[8] children are painted before the scene entity itself, so
                    // the scene draws over them.
                    for (int i = 0; i < Entity.scenes[Entity.currentScene].data[8]; ++i) {
                        Entity.scenes[Entity.currentScene].children[i].paint(g);
                    }

                    Entity.scenes[Entity.currentScene].paint(g);
                    break;
                } else {

                    return;
                }
            case 8:
                level.draw(g);
                break;
        }
    }

    // Utility
    public static byte[] flatten(byte[][] grid) {
        // Copies row by row. For example, {{1,2},{3,4}} becomes {1,2,3,4}.
        int len = grid.length;
        int offset = 0;
        // Assumes a square input: only grid.length by grid.length bytes are copied.
        byte[] result = new byte[len * len];

        for (int i = 0; i < len; ++i) {
            for (int j = 0; j < len; ++j) {
                result[offset] = grid[i][j];
                ++offset;
            }
        }

        return result;
    }

    public static byte[][] toSquareMatrix(byte[] chunk) {
        // Does the reverse of flatten, with side = floor(sqrt(length)). For example, 10 bytes give
        // a 3-by-3 grid, and the tenth byte is left out.
        int side = (int) Math.sqrt(chunk.length);
        int offset = 0;
        byte[][] result = new byte[side][side];

        for (int i = 0; i < side; ++i) {
            for (int j = 0; j < side; ++j) {
                result[i][j] = chunk[offset];
                ++offset;
            }
        }

        return result;
    }

    /**
     * Derives the display statistics from stats: total gems matched, special gem counts, the
     * most-matched colour and play time.
     */
    public static void computeStats() {
        gemsMatched = 0L;
        for (int i = 0; i < 8; i++)
            gemsMatched += stats[i + 3];

        // stats[10], stats[11] and stats[12] hold the rainbow, blast and cross counts
        // respectively.
        rainbowGems = stats[10];
        blastGems = stats[11];
        crossGems = stats[12];

        long[] colourCounts = new long[7];
        // Only stats[3..9] enter the ranking, while gemsMatched above sums stats[3..10].
        for (int i = 0; i < colourCounts.length; i++)
            colourCounts[i] = (int) stats[i + 3];


        // bubble sort, descending
        boolean swapped;
        // Each pass swaps the first out-of-order pair and starts again, ending in descending
        // order. For example, {2,5,1} becomes {5,2,1}, so index 0 holds the maximum.
        do {
            swapped = false;
            for (int i = 0; i < colourCounts.length - 1; i++) {
                if (colourCounts[i + 1] > colourCounts[i]) {
                    long temp = colourCounts[i + 1];
                    colourCounts[i + 1] = colourCounts[i];
                    colourCounts[i] = temp;
                    swapped = true;
                    break;
                }
            }
        } while (swapped);

        // The favourite colour is the first index whose count equals the maximum, so a tie goes to
        // the lower index. When every count is 0 it is -1.
        if (colourCounts[0] != 0) {
            for (byte i = 0; i < colourCounts.length; i++) {
                if (colourCounts[0] == stats[i + 3]) {
                    favouriteColour = i;
                    break;
                }
            }
        } else
            favouriteColour = -1;

        // For example, stats[14] = 2 and stats[15] = 30 give 2.5 hours.
        playTimeHours = stats[14] + stats[15] / 60f;
    }

    /**
     * Recomputes each achievement's tier from a stat or score. For example, achievement 0 uses
     * stats[11]: below 50 gives 0, 50 to 399 gives 1, 400 to 1399 gives 2, 1400 to 3399 gives 3,
     * and 3400 or more gives 4, so 500 lands on tier 2.
     */
    static void updateAchievements() {

        for (int i = 0; i < achievements.length; i++)
            if (achievements[i] != 4) {
                // Tiers 0 to 9 are recomputed on every call, so a stat that dropped would lower
                // the tier. Achievements 10 to 12 only ever jump straight to 4.
                switch (i) {
                    case 0:
                        achievements[i] = (byte) (stats[11] >= 50 ? (stats[11] >= 400 && stats[11] < 1400) ? 2 : (stats[11] >= 1400 && stats[11] < 3400) ? 3 : (stats[11] >= 3400) ? 4 : 1 : 0);
                        break;
                    case 1:
                        achievements[i] = (byte) (stats[12] >= 25 ? (stats[12] >= 150 && stats[12] < 550) ? 2 : (stats[12] >= 550 && stats[12] < 1300) ? 3 : (stats[12] >= 1300) ? 4 : 1 : 0);
                        break;
                    case 2:
                        achievements[i] = (byte) (stats[10] >= 25 ? (stats[10] >= 150 && stats[10] < 550) ? 2 : (stats[10] >= 550 && stats[10] < 1300) ? 3 : (stats[10] >= 1300) ? 4 : 1 : 0);
                        break;
                    case 3:
                        achievements[i] = (byte) (scores[0] >= 50000 ? (scores[0] >= 150000 && scores[0] < 300000) ? 2 : (scores[0] >= 300000 && scores[0] < 500000) ? 3 : (scores[0] >= 500000) ? 4 : 1 : 0);
                        break;
                    case 4:
                        achievements[i] = (byte) (stats[0] >= 20000 ? (stats[0] >= 30000 && stats[0] < 40000) ? 2 : (stats[0] >= 40000 && stats[0] < 60000) ? 3 : (stats[0] >= 60000) ? 4 : 1 : 0);
                        break;
                    case 5:
                        if (scores[1] >= 100000 && scores[1] < 300000) {
                            System.out.println("-------------------->>>>>>>>>>>>> @@@@@@@@@@@@@");
                        }
                        achievements[i] = (byte) (scores[1] >= 100000 ? (scores[1] >= 300000 && scores[1] < 500000) ? 2 : (scores[1] >= 500000 && scores[1] < 750000) ? 3 : (scores[1] >= 750000) ? 4 : 1 : 0);
                        break;
                    case 6:
                        achievements[i] = (byte) (scores[2] >= 100000 ? (scores[2] >= 300000 && scores[2] < 500000) ? 2 : (scores[2] >= 500000 && scores[2] < 750000) ? 3 : (scores[2] >= 750000) ? 4 : 1 : 0);
                        break;
                    case 7:
                        achievements[i] = (byte) (stats[2] >= 5 ? (stats[2] >= 8 && stats[2] < 12) ? 2 : (stats[2] >= 12 && stats[2] < 15) ? 3 : (stats[2] >= 15) ? 4 : 1 : 0);
                        break;
                    case 8:
                        achievements[i] = (byte) (scores[3] >= 100000 ? (scores[3] >= 300000 && scores[3] < 500000) ? 2 : (scores[3] >= 500000 && scores[3] < 750000) ? 3 : (scores[3] >= 750000) ? 4 : 1 : 0);
                        break;
                    case 9:
                        achievements[i] = (byte) (stats[1] >= 4 ? (stats[1] >= 6 && stats[1] < 8) ? 2 : (stats[1] >= 8 && stats[1] < 10) ? 3 : (stats[1] >= 10) ? 4 : 1 : 0);
                        break;
                    case 10:
                        // Achievements 10 and 11 keep their current tier unless their Level flag
                        // is set.
                        if (Level.chainFound)
                            achievements[i] = 4;
                        break;
                    case 11:
                        if (Level.bonusSeen)
                            achievements[i] = 4;
                        break;
                    case 12:
                        // Only in Classic, mode 0; the default of -1 never qualifies.
                        if (mode == Level.M_CLASSIC && Level.levelNumber > 9)
                            achievements[i] = 4;
                        break;
                }
            }
    }

    /**
     * Clears the soft keys, resets Entity.registeredCount when leaving state 7, and prepares the
     * level when entering state 8. The field is assigned last so the first switch still sees the
     * previous state. The parameter hides the field, which is why the field is written as
     * GameEngine.state.
     */
    public static void setState(int state) {
        leftSoftKey = -1;
        rightSoftKey = -1;

        switch (GameEngine.state) {
            case 7:
                Entity.registeredCount = 0;
                break;
        }
        switch (state) {
            case 8:
                // Records the XP at the start of the level, and stops any playing sound before the
                // level resets.
                startXp = stats[13];
                stopSound();
                level.resetToStart();
                break;
        }

        GameEngine.state = state;
    }

    /**
     * Soft keys set here last only until the next setState, which clears them.
     */
    public static void setSoftKeys(byte left, byte right) {
        leftSoftKey = left;
        rightSoftKey = right;
    }

    public final byte[] readFile(int id) {
        return DataReader.readFile(id);
    }

    /**
     * Stores the index and persists it at once through saveStats.
     */
    public static void saveLanguage(int index) {
        language = index;
        saveStats();
    }

    public static void setVibrationEnabled(boolean enabled) {
        vibrationEnabled = enabled;
    }

    public static boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    /**
     * The parameter turns the sound manager on or off. Before loadAssets attaches the manager,
     * this call does nothing.
     */
    public static void setSoundEnabled(boolean visible) {

        if (sound != null) {
            sound.setEnabled(visible);
        }

    }

    public static boolean isSoundEnabled() {
        return sound != null ? sound.isEnabled() : false;
    }

    public static void loadSound(short index) {
        // soundTable rows are {sound id, priority}; an index outside 0..11 throws.
        if (soundTable[index][0] == -1) {
            return;
        }

        if (sound != null) {
            sound.loadSound(soundTable[index][0]);
        }

    }

    /**
     * Plays a sound by table index, applying these rules in order. A negative index, an id of -1
     * or a missing manager is ignored. While bit 0 of Level.flagBits is set, only index 9 or
     * priority-4 sounds play. A priority-4 sound stops whatever is playing. Otherwise the new
     * sound competes with the current one.
     */
    public static void playSound(short index, int repeat) {
        if (index >= 0 && soundTable[index][0] >= 0 && sound != null) {
            if ((Level.flagBits & 1) != 0 && index != 9 && soundTable[index][1] < 4) {
                return;
            }

            if (soundTable[index][1] == 4) {
                stopSound();
            }

            // A sound that has finished counts as idle, whatever currentSound still says.
            if (currentSound != -1 && sound.isPlaying()) {
                int compare;
                // A lower priority is dropped, and so is an equal nonzero priority; two priority-0
                // sounds replace each other. For example, if index 3 (priority 1) is playing,
                // index 0 (priority 0) is dropped, while index 4 (priority 2) stops it and plays.
                if (((compare = soundTable[index][1] - soundTable[currentSound][1]) != 0 || soundTable[index][1] != 0) && compare <= 0) {
                    return;
                }

                stopSound();
            }

            // Remembered only once the sound actually starts, so later calls can rank against it.
            currentSound = index;
            if (sound != null) {
                sound.setRepeat(repeat);
                sound.play(soundTable[index][0]);
            }
        }
    }

    /**
     * Also clears currentSound, so the next playSound call finds nothing to compete with.
     */
    public static void stopSound() {
        if (sound != null) {
            sound.stop();
        }

        currentSound = -1;
    }

    /**
     * Vibration is skipped until a SoundManager is attached, even though the call itself is
     * static.
     */
    public static void vibrate(int millis) {
        if (sound != null) {
            SoundManager.vibrate(millis);
        }

    }

    public static short[] createScrollList(int width, int height, int titleId, int textId, int titleSheet, int textSheet) {
        return createScrollList(width, height, titleId, textId, titleSheet, textSheet, false, null);
    }

    /**
     * Wraps the text to the width less 22 pixels. lines[0] holds the wrapped line count, compared
     * against the rows that fit. A title takes one line height plus 3 pixels from the height. For
     * example, a height of 200 with 20-pixel rows fits 10 rows, so 14 lines trigger scrolling.
     */
    public static short[] createScrollList(int width, int height, int titleId, int textId, int titleSheet, int textSheet, boolean withSuffix, String suffix) {
        Image titleImage = new Image((byte) 0);
        Image textImage = new Image((byte) 0);
        // A titleId of -1 means no title, and then the full height is used for text.
        if (titleId != -1) {
            Draw.getText(titleId, titleImage);
        } else {
            titleImage = null;
        }

        Draw.getText(textId, textImage);
        int listHeight = height;
        if (titleImage != null) {
            Draw.setFont(fonts[titleSheet]);
            listHeight = height - (Draw.getLineHeight() + 3);
        }

        Draw.setFont(fonts[textSheet]);
        Image text = textImage;
        if (withSuffix) {
            text = text.withText(suffix);
        }

        // The count compared below is lines[0], so later steps rely on that first entry.
        short[] lines = Draw.wrapText(text, width - 12 - 10, (short) 124);
        topLine = 1;
        // When the text overflows, it is wrapped again 4 pixels narrower and isScrolling is set.
        // Otherwise it is drawn as is.
        if (listHeight / Draw.getLineHeight() < lines[0]) {
            isScrolling = true;
            AnimatedSprite panel;
            (panel = Resources.slots[30]).getAnchor(7, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, 10);
            panel.getAnchor(7, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, 11);
            // Rewrap narrower to leave room for the scroll bar
            lines = Draw.wrapText(text, width - 12 - 10 - 4, (short) 124);
            thumbOffset = 5;
        } else {
            isScrolling = false;
        }
        return lines;
    }

    /**
     * Fetches the text for textId into a fresh image, so cachedImage is left untouched.
     */
    public static void drawScrollList(int xPos, int yPos, int width, int height, short[] lines, int textId) {
        Image textImage = new Image((byte) 0);
        Draw.getText(textId, textImage);
        drawScrollList(xPos, yPos, width, height, lines, textImage, false, null);
    }

    /**
     * Draws the wrapped text centred on x + width / 2 in fonts[3]. When it overflows, it also
     * draws the track (frame 23 at panel anchor 10) and a thumb (frame 27) whose position follows
     * topLine.
     */
    public static void drawScrollList(int x, int y, int width, int height, short[] lines, Image textImage, boolean withSuffix, String suffix) {
        int xPos = x + (width >> 1);
        Draw.setFont(fonts[3]);
        int visibleRows = height / Draw.getLineHeight();
        if (textImage != null) {
            Image text = textImage;
            if (withSuffix) {
                text = text.withText(suffix);
            }

            if (visibleRows < lines[0]) {
                AnimatedSprite panel;
                int[] trackTop;
                int trackY = (trackTop = (panel = Resources.slots[30]).getAnchor(7, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, 10))[1];
                Resources.slots[30].drawFrame(23, trackTop[0], trackTop[1], 0);
                // The track runs from anchor 10 down to anchor 11 of panel frame 7.
                int trackLength = panel.getAnchor(7, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, 11)[1] - trackY;
                short lineCount = lines[0];
                int viewTop = panel.getAnchor(7, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, 2)[1];
                // Number of scroll positions the thumb spans; if all lines fit this is 0 or less
                // and the division below would fail, so this path runs only when visibleRows <
                // lines[0].
                int scrollSteps = lineCount - (panel.getAnchor(7, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, 3)[1] - viewTop) / Draw.getLineHeight();
                // For example, trackLength 100, scrollSteps 10 and topLine 6 put the thumb (6 - 1)
                // * 100 / 10 = 50 pixels down the track.
                thumbOffset = (topLine - 1) * trackLength / scrollSteps;
                int[] thumb = panel.getAnchor(7, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, 12);
                Resources.slots[30].drawFrame(27, thumb[0], thumbOffset + trackY + 4, 0);
                Draw.drawText(text, lines, visibleRows < lines[0] ? topLine : 1, visibleRows < lines[0] ? visibleRows : lines[0], xPos, y, 17);
                return;
            }

            Draw.drawText(text, lines, visibleRows < lines[0] ? topLine : 1, visibleRows < lines[0] ? visibleRows : lines[0], xPos, y, 17);
        }
    }

    /**
     * Moves topLine one step at a time on key presses, wrapping at both ends. For example, with 14
     * lines and 10 visible rows, topLine ranges from 1 to 5: going up from 1 jumps to 5, and going
     * down from 5 jumps to 1.
     */
    public static void updateScroll(short[] listData, int listHeight) {
        Draw.setFont(fonts[3]);

        int visibleRows;
        // Visible rows are measured in fonts[3], the font drawScrollList also uses, so both agree
        // on when scrolling is needed.
        if ((visibleRows = listHeight / Draw.getLineHeight()) < listData[0]) {
            isScrolling = true;
            thumbOffset = 0;
        } else {
            isScrolling = false;
            visibleRows = listData[0];
        }

        if (isScrolling) {
            if (GameCanvas.checkJustPressed(513)) {
                if (topLine > 1) {
                    --topLine;
                } else {
                    topLine = listData[0] - visibleRows + 1;
                }
            } else if (GameCanvas.checkJustPressed(32770)) {
                if (topLine < listData[0] - visibleRows + 1) {
                    ++topLine;
                } else {
                    topLine = 1;
                }
            }
        }

    }

    public static byte getMode() {
        return mode;
    }

    public static void setMode(byte value) {
        mode = value;
    }

    /**
     * For example, id 2 sets bit 3 (value 8). Stats are saved at once, so the unlock persists.
     */
    public static void unlockAchievement(int id) {
        unlockMask |= 1 << id + 1;
        saveStats();
    }

    /**
     * An id counts as locked until its bit id+1 is set.
     */
    public static boolean isAchievementLocked(int id) {
        int mask = 1 << id + 1;
        return (unlockMask & mask) != mask;
    }

    /**
     * Clears the flags, the unlock mask and Level's two achievement flags. If record 0 exists, it
     * is overwritten with zeros of the full record size and reloaded, so the in-memory stats,
     * achievements and scores come from that zeroed record. It then deletes records 0 and 2 to 5,
     * leaving record 1 alone.
     */
    public static void resetStats() {
        setSoundEnabled(false);

        vibrationEnabled = true;
        deepDigUnlocked = false;
        rescueUnlocked = false;
        Level.chainFound = false;
        Level.bonusSeen = false;
        unlockMask = 0;
        if (Draw.readRecord(0) != null) {
            // Same size as saveStats: 17 * 8 + 50 + 13 + 4 * 4 = 215 bytes.
            byte[] record = new byte[(stats.length << 3) + statBuffer.length + achievements.length + (scores.length << 2)];

            for (int i = 0; i < record.length; ++i) {
                record[i] = 0;
            }

            Draw.writeRecord(0, record);
            loadStats();
        }

        Draw.deleteRecord(0);
        Draw.deleteRecord(2);
        Draw.deleteRecord(3);
        Draw.deleteRecord(4);
        Draw.deleteRecord(5);
    }

    /**
     * Writes record 0 in four sections: 17 little-endian longs at offset 0, the 50-byte statBuffer
     * at 136, the 13 achievement bytes at 186, and 4 little-endian ints at 199, for 215 bytes in
     * all. loadStats reads the sections in the same order.
     */
    public static void saveStats() {
        // Packing restarts at statBuffer[0] on every save.
        bufferPos = 0;
        int size;
        byte[] record = new byte[size = (stats.length << 3) + statBuffer.length + achievements.length + (scores.length << 2)];
        System.out.println("sizeOfStatsRecord: " + size);
        int offset = 0;

        int i;
        for (i = 0; i < stats.length; ++i) {
            record = writeLongTo(stats[i], record, offset);
            offset += 8;
        }

        // Field order here defines the stored format: three flags, language, savedSlot, then
        // the unlock mask, 3 + 4 + 4 + 1 = 12 bytes of the 50.
        pushBool(vibrationEnabled);
        pushBool(deepDigUnlocked);
        pushBool(rescueUnlocked);
        pushInt(language);
        pushInt(savedSlot);
        // The mask needs one byte after the 11 written so far, which always fits in 50.
        if (bufferPos >= statBuffer.length) {
            System.out.println("int Constants.BUFFER_SIZE too small!" + bufferPos);
        } else {
            statBuffer[bufferPos++] = unlockMask;
        }

        // The whole 50-byte buffer is copied, so the bytes after the 12 packed ones keep whatever
        // statBuffer last held.
        for (i = 0; i < statBuffer.length; ++offset) {
            record[offset] = statBuffer[i];
            ++i;
        }

        for (i = 0; i < achievements.length; ++offset) {
            record[offset] = achievements[i];
            ++i;
        }

        for (i = 0; i < scores.length; ++i) {
            record = writeIntTo(scores[i], record, offset);
            offset += 4;
        }

        // Every field is rewritten on each call; record 0 holds only the latest snapshot.
        Draw.writeRecord(0, record);
    }

    /**
     * Type 0 maps to record 2; the records after it are the ones resetStats deletes.
     */
    public static boolean isSaveMissing(int type) {
        return Draw.readRecord(type + 2) == null;
    }

    /**
     * Where statsMissing() is true, the current in-memory stats are written out rather than read;
     * otherwise record 0 is parsed, field by field in the same order saveStats writes them.
     */
    private static void loadStats() {
        if (Draw.statsMissing()) {
            saveStats();
        } else {
            int offset = 0;
            byte[] record = Draw.readRecord(0);

            int i;
            for (i = 0; i < stats.length; offset += 8) {
                stats[i] = readLong(offset, record);
                ++i;
            }

            // totalXp mirrors stats[13] from the moment stats are loaded.
            totalXp = stats[13];

            for (i = 0; i < statBuffer.length; ++offset) {
                statBuffer[i] = record[offset];
                ++i;
            }

            // The pops must mirror saveStats exactly (three booleans, two ints, then the mask
            // byte), because each one advances the shared bufferPos.
            vibrationEnabled = popBool();
            deepDigUnlocked = popBool();
            rescueUnlocked = popBool();
            language = popInt();
            savedSlot = popInt();
            // When no byte is left in the buffer, the mask falls back to 0, meaning nothing is
            // unlocked.
            byte mask = 0;
            if (bufferPos < statBuffer.length) {
                mask = statBuffer[bufferPos];
                ++bufferPos;
            }

            unlockMask = mask;

            for (i = 0; i < achievements.length; ++offset) {
                achievements[i] = record[offset];
                ++i;
            }

            for (i = 0; i < scores.length; offset += 4) {
                scores[i] = readInt(offset, record);
                ++i;
            }

        }
    }

    /**
     * Writes 4 bytes, least significant first: 0x01020304 becomes 04 03 02 01. When fewer than 4
     * bytes remain, it returns null and writes nothing.
     */
    public static byte[] writeIntTo(int v, byte[] target, int offset) {
        if (offset + 4 > target.length) {
            System.out.println("int Constants.BUFFER_SIZE too small!" + offset);
            return null;
        } else {
            for (int i = 0; i < 4; ++i) {
                target[offset] = (byte) v;
                ++offset;
                v >>= 8;
            }

            return target;
        }
    }

    /**
     * Writes 8 bytes, least significant first, masking each with 255. When fewer than 8 remain, it
     * returns null and writes nothing.
     */
    public static byte[] writeLongTo(long v, byte[] target, int offset) {
        if (offset + 8 > target.length) {
            System.out.println("Long Constants.BUFFER_SIZE too small!" + offset);
            return null;
        } else {
            for (int i = 0; i < 8; ++i) {
                target[offset] = (byte) (v & 255L);
                ++offset;
                v >>= 8;
            }

            return target;
        }
    }

    /**
     * Stores true as 1 and false as 0 in a single byte.
     */
    public static byte[] writeBoolTo(boolean v, byte[] target, int offset) {
        if (offset > target.length) {
            System.out.println("bool Constants.BUFFER_SIZE too small!");
            return null;
        } else {
            target[offset] = (byte) (v ? 1 : 0);
            return target;
        }
    }

    /**
     * Rebuilds an int from 4 bytes, least significant first; for example, 0x2C 0x01 0x00 0x00
     * gives 300. When fewer than 4 bytes remain, it returns 0.
     */
    public static int readInt(int offset, byte[] source) {
        if (offset + 4 > source.length) {
            System.out.println("ERROR: ARRAY INDEX OUT OF BOUNDS !! >>>>>>>>>> ------------ >>>>>>>>> INT");
            return 0;
        } else {
            int result = 0;

            for (int i = 0; i < 4; ++i) {
                result += (source[offset++] & 255) << (i << 3);
            }

            return result;
        }
    }

    /**
     * Returns 0 when fewer than 8 bytes remain after offset. Otherwise it sums the 8 bytes, each
     * shifted left by 8 times its position.
     */
    public static long readLong(int offset, byte[] source) {
        if (offset + 8 > source.length) {
            System.out.println("ERROR: ARRAY INDEX OUT OF BOUNDS !! >>>>>>>>>> ------------ >>>>>>>>> LONG " + offset);
            return 0L;
        } else {
            long result = 0L;

            for (int i = 0; i < 8; ++i) {
                result += (long) ((source[offset++] & 255) << (i << 3));
            }

            return result;
        }
    }

    /**
     * Only a byte equal to 1 reads as true; any other value, including other nonzero values, is
     * false.
     */
    public static boolean readBool(int offset, byte[] source) {
        if (offset > source.length) {
            System.out.println("ERROR: ARRAY INDEX OUT OF BOUNDS !! >>>>>>>>>> ------------ >>>>>>>>> BOOLEAN");
            return false;
        } else {
            return source[offset] == 1;
        }
    }

    /**
     * Appends 4 bytes, least significant first, at bufferPos; from bufferPos 3 it fills bytes 3 to
     * 6 and leaves bufferPos at 7. When the limit test fails, nothing is written and bufferPos
     * stays put.
     */
    private static void pushInt(int v) {
        if (bufferPos + 4 >= statBuffer.length) {
            System.out.println("int Constants.BUFFER_SIZE too small!" + bufferPos);
        } else {
            for (int i = 0; i < 4; ++i) {
                statBuffer[bufferPos++] = (byte) v;
                v >>= 8;
            }
        }
    }

    /**
     * Appends a single 0 or 1 byte at bufferPos.
     */
    private static void pushBool(boolean v) {
        if (bufferPos >= statBuffer.length) {
            System.out.println("bool Constants.BUFFER_SIZE too small!");
        } else {
            statBuffer[bufferPos++] = (byte) (v ? 1 : 0);
        }
    }

    /**
     * Returns 0 without moving bufferPos when the limit test fails, so the reads after it start
     * from the same position.
     */
    private static int popInt() {
        if (bufferPos + 4 >= statBuffer.length) {
            return 0;
        } else {
            int result = 0;

            for (int i = 0; i < 4; ++i) {
                result += (statBuffer[bufferPos++] & 255) << (i << 3);
            }

            return result;
        }
    }

    /**
     * Returns false without moving bufferPos once the buffer is exhausted.
     */
    private static boolean popBool() {
        if (bufferPos >= statBuffer.length) {
            return false;
        } else {
            return statBuffer[bufferPos++] == 1;
        }
    }

    /**
     * Draws text clipped to a box 20 pixels tall, starting at x1 + x2 and y + 3 and clipWidth
     * wide. Text wider than the box scrolls as a marquee: it moves left by scrollStep pixels on
     * each call.
     */
    public static void drawScrollingText(Painter g, int x1, int x2, int y, int textWidth, int font, Image text, int clipWidth) {
        Draw.setFont(fonts[font]);
        scrollMax = textWidth;
        g.setClip(x1 + x2, y + 3, clipWidth, 20);
        Draw.drawText(text, x1 + xOffset, y, 3);
        // Text that fits in the clip stays still at its current offset.
        if (scrollMax > clipWidth) {
            if (x1 + xOffset > x2) {
                xOffset -= scrollStep;
            } else {
                // Once the text has moved past x2, it jumps back to start at its own width and
                // scrolls in again.
                xOffset = scrollMax;
            }
        }

        // The full-screen clip is restored so later drawing is not cut off.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Darkens a rectangle by drawing one ARGB row, repeated for each pixel row of the height.
     */
    static void drawShade(Painter g, int x, int y, int width, int height) {
        int[] rowData;
        int length;
        if ((length = (rowData = shadeRow).length) > 0) {
            rowData[0] = -872415232;
        }

        // Fill the whole row with the first color by doubling copies
        for (int filled = 1; filled < length; filled += filled) {
            // Each copy doubles the filled part. For a 240-pixel row, copies of 1, 2, 4, 8, 16,
            // 32, 64 and then 112 pixels (eight calls) fill it.
            System.arraycopy(rowData, 0, rowData, filled, length - filled < filled ? length - filled : filled);
        }

        for (int row = 0; row < height; ++row) {
            // The scan length is SCREEN_WIDTH, matching shadeRow, so width must not exceed the
            // screen width.
            g.drawRGB(shadeRow, SCREEN_WIDTH, x, y + row, width, 1);
        }

    }

    /**
     * Fetches the text into the shared cachedImage, draws it and returns its width for layout.
     */
    public static int drawText(int textId, int x, int y, int anchor) {
        cachedImage = Draw.getText(textId, cachedImage);
        Draw.drawText(cachedImage, x, y, anchor);
        return Draw.textWidth(cachedImage);
    }

    /**
     * Draws the logo, then a progress bar made of a left cap, full segments, 1-pixel pieces and a
     * right cap. During loading the progress is stepCounter over 5 steps; otherwise it is
     * Level.loadStep over 16 steps.
     */
    static void drawLoadingScreen(Painter g, boolean loading) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        Resources.slots[31].drawFrame(0, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 2, 0);

        AnimatedSprite bar;
        (bar = Resources.slots[30]).drawFrame(12, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, 0);
        int segmentWidth = bar.getFrameWidth(15, 0);
        int[] start;
        int startX = (start = bar.getAnchor(12, 0, 0, 0))[0];
        int startY = start[1];
        int[] end;
        int endX = (end = bar.getAnchor(12, 0, 0, 1))[0];
        int endY = end[1];
        int boxWidth = endX - startX;
        int baseX = (SCREEN_WIDTH >> 1) + startX;
        int baseY = (SCREEN_HEIGHT >> 1) + startY;
        int steps = loading ? 5 : 16;
        int progress = loading ? stepCounter : Level.loadStep;
        // Integer step width: for example, a 160-pixel box over 5 steps gives 40 pixels per step,
        // so progress 2 fills 80. The full width is forced at the last step so rounding can't
        // leave a gap.
        int fillWidth = progress * (boxWidth / (steps - 1));
        boolean finished = false;
        if (progress >= steps - 1) {
            fillWidth = boxWidth;
            finished = true;
        }

        int i = 0;
        bar.drawFrame(13, baseX, baseY, 0);

        // Whole segments are drawn while more than one segment's width remains. Single-pixel
        // frames then cover the rest, up to and including fillWidth, and the right cap follows.
        while (i < fillWidth - segmentWidth) {
            bar.drawFrame(15, baseX + i, baseY, 0);
            i += segmentWidth;
        }

        while (i <= fillWidth) {
            bar.drawFrame(16, baseX + i, baseY, 0);
            ++i;
        }

        bar.drawFrame(14, baseX + i, baseY, 0);
        int textY = (SCREEN_HEIGHT >> 1) + endY;
        // The caption (text 9) shows under the bar until it is full.
        if (!finished) {
            Draw.setFont(fonts[0]);
            drawText(9, SCREEN_WIDTH >> 1, textY + 20, 1);
        }
    }

    /**
     * Sums 250 * i for i from 1 to level - 1, which equals 125 * level * (level - 1). For example,
     * level 3 needs 250 + 500 = 750, and level 1 or below needs 0.
     */
    public static int xpForLevel(int level) {
        int total = 0;
        for (int i = 1; i < level; i++) {
            total += i * 250;
        }
        return total;
    }

    /**
     * Returns the level corresponding to a given total XP value.
     */
    public static int levelForXp(long xp) {
        // Subtracts 250 * level for each level until the XP runs out, mirroring xpForLevel. For
        // example, 750 XP: subtract 250 (level 2), subtract 500 leaves 0 (level 3), subtract 750
        // goes negative, so the result is 3.
        int level = 1;

        while (level < 132) {
            xp -= level * 250;

            if (xp < 0) break;

            ++level;
        }

        // The result is capped at 131, so the loop never runs past its bound of 132.
        if (level > 131) level = 131;
        if (level == 0) level = 1;
        return level;
    }

    /**
     * Works in whole degrees. Any angle is folded into 0 to 359 (360 for exact negative multiples
     * of 360), then onto the 0 to 90 table by quadrant symmetry.
     */
    public static int sinDegrees(int angle) {

        // A negative angle gets 360 added after the remainder, so -30 becomes 330.
        int normalized = 0;
        if (angle < 0) {
            normalized = angle % 360 + 360;
        } else {
            normalized = angle % 360;
        }

        // For example, 150 reads sinTable[30], 200 gives -sinTable[20], and 330 gives
        // -sinTable[30].
        if (normalized <= 90) {
            return sinTable[normalized];
        } else if (normalized <= 180) {
            return sinTable[180 - normalized];
        } else {
            return normalized <= 270 ? -sinTable[normalized - 180] : -sinTable[360 - normalized];
        }
    }

    /**
     * Uses the same folding as sinDegrees, reading the table at 90 minus the angle.
     */
    public static int cosDegrees(int angle) {

        int normalized = 0;
        if (angle < 0) {
            normalized = angle % 360 + 360;
        } else {
            normalized = angle % 360;
        }

        // For example, 60 reads sinTable[30], 120 gives -sinTable[30], and 300 gives sinTable[30].
        if (normalized <= 90) {
            return sinTable[90 - normalized];
        } else if (normalized <= 180) {
            return -sinTable[normalized - 90];
        } else {
            return normalized <= 270 ? -sinTable[270 - normalized] : sinTable[normalized - 270];
        }
    }

    /**
     * Integer square root rounded down for positive input. For example, 10 goes guess 5, then 3,
     * then 3 again, with the step falling to 0, and returns 3.
     */
    public static int isqrt(int a) {
        if (a == 0) {
            return 0;
        } else {
            // Newton iteration until the step stops shrinking
            int guess = a + 1 >> 1;
            long lastDiff = guess;
            int next;
            int diff;

            // The loop continues only while the new step is strictly smaller than the last one, so
            // it ends once the guess stops moving.
            while ((diff = Math.abs((next = guess + a / guess >> 1) - guess)) < lastDiff) {
                lastDiff = diff;
                guess = next;
            }

            return guess;
        }
    }

    /**
     * Splash images for states 3 and 4. Loading step 4 nulls the array once the intro starts.
     */
    private static SpriteImage[] sprites = new SpriteImage[2];
    /**
     * Shared between update, which counts loading frames, and drawLoadingScreen, which turns the
     * count into bar progress.
     */
    private static int stepCounter = 0;
    /**
     * Set on the first completion of loading step 4, so later visits to state 6 skip the menu
     * build and intro.
     */
    private static boolean loadDone = false;

    /**
     * Must follow buildMenu, which creates menuFonts; it empties each slot before dropping the
     * array.
     */
    public static void clearMenuFonts() {
        for (int i = 0; i < menuFonts.length; ++i) {
            menuFonts[i] = null;
        }

        menuFonts = null;
    }

    public static void clearMenu() {
        menuScreen = null;
    }

    /**
     * Creates a screen-sized MenuScreen, maps its five font slots onto loaded fonts 2, 0, 1, 2 and
     * 0, and loads it from the "/moregames" resource. The result of build decides menuOk, and a
     * successful build also shows "mnu".
     */
    public static void buildMenu() {
        Draw.setFont(2);
        menuScreen = new MenuScreen(SCREEN_WIDTH, SCREEN_HEIGHT);
        menuFonts = new Object[5];
        menuFonts[0] = fonts[2];
        menuFonts[2] = fonts[1];
        menuFonts[3] = fonts[2];
        menuFonts[4] = fonts[0];
        menuFonts[1] = fonts[0];
        // loadResource returns null when the resource is absent, and that null is what the menu
        // receives.
        menuScreen.load(loadResource("/moregames"));
        menuScreen.setFonts(menuFonts);
        if (menuScreen.build()) {
            menuOk = true;
            menuScreen.show("mnu");
        } else {
            menuOk = false;
        }
    }

}
