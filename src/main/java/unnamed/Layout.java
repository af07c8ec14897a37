package unnamed;

/**
 * Interface fields are implicitly static final, so rightMargin is fixed once, 20 px left of the
 * right edge.
 */
public interface Layout {
	/** X offset for the right side of the screen. */
	int rightMargin = GameEngine.SCREEN_WIDTH - 20;
}
