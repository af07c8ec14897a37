package unnamed;

/**
 * Receives start/stop, per-tick, time, graphics, key and pointer calls.
 */
public interface InputListener {
	void loadAssets();

	void onResume();

	void onPause();

	void update(long currentTime);

	void paint(Painter graphics);

	void setPainter(Painter painter);

	void onKeyAction(int mask);

	void onPointerPressed(int x, int y);

	void onPointerDragged(int x, int y);
	
	void onPointerReleased(int x, int y);
}
