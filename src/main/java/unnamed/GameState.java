package unnamed;

/**
 * Touch and layout state shared by the screens: what the pointer is doing, and the positions
 * that drawing code leaves for the touch handlers to hit-test.
 */
public final class GameState {
    // Pointer
    static boolean touched;
    /**
     * All static: one pointer and one screen layout at a time.
     */
    static boolean dragging;
    static boolean dragStarted;
    static int dragStartY;
    static boolean leftTap;
    static boolean rightTap;
    static int lastPointerItem;
    static int helpIndex;

    // Menu rows
    static int[] itemTops = new int[20];
    static int itemsVisible;
    static int itemHeight;
    static int menuTop;

    // Arrow buttons
    static int leftArrowX;
    static int rightArrowX;
    static int listTop;

    // Award rows
    static int panelX;
    static int panelY;

    // Scroll area
    static int sliderLeft;
    static int sliderTop;
    static int sliderHeight;

    // Board cursor
    static int cursorRow;
    static int cursorCol;
}
