package unnamed;

/**
 * Receives start/stop, per-tick, time, graphics, state, position and size calls.
 */
public interface InputListener {
	void start();

	void tick();

	void stop();

	void setTime(long time);

	void setGraphics(Painter graphics);

	void setState(int gameState);

	void moveTo(int x, int y);

	void drawAt(int x, int y);
	
	void setSize(int width, int height);
}
