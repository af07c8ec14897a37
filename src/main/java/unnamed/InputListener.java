package unnamed;

/**
 * Receives start/stop, per-tick, time, graphics, key and pointer calls.
 */
public interface InputListener {
	void loadAssets();

	void idleTick();

	void togglePause();

	void update(long currentTime);

	void paint(Painter graphics);

	void setPainter(Painter painter);

	void onKeyAction(int keyCode);

	void onPointerPressed(int x, int y);

	void onPointerDragged(int x, int y);
	
	void onPointerReleased(int x, int y);
}
