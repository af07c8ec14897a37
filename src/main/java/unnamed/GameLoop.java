package unnamed;

public final class GameLoop implements Runnable
{
  private AppMidlet midlet;
  
  /** Constructors. */
  public GameLoop(AppMidlet midlet)
  {
    this.midlet = midlet;
  }
  
  /** Default constructor. */
  public GameLoop()
  {
    this.midlet = new AppMidlet();
  }
  
  /** The last registered system time. */
  private int lastTime;
  
  /** Runs the game loop. */
  public final void run()
  {
    try
    {
      // The millisecond value is truncated to int; the subtraction still gives correct differences
      // across wraparound.
      lastTime = (int)System.currentTimeMillis();
      while (!midlet.finished)
      {
        // Track time
        int currTime = (int)System.currentTimeMillis(),
            dt = currTime - lastTime;
  
        countPass();
        // dt is the time since the last frame (or the start): a frame runs once more than
        // frameMillis went by, so an interval above the 100 ms sleep skips passes.
        if (dt > GameContext.frameMillis)
        {
          // -1 means not started; the first frame records its time.
          if (midlet.startTime == -1)
            midlet.startTime = lastTime;
          GameContext.attach(midlet);
          midlet.onFrame();
          lastTime = currTime;
        }
        
        // Sleep
        // An interrupt ends the loop silently.
        Thread.sleep(100);
      }
    }
    catch (InterruptedException ex) { }
  }
  
  private void countPass()
  {
    GameContext.prepareFrame();
    int threadIndex = GameContext.threadIndex(Thread.currentThread());
    // This decrements every pass, whether or not a frame ran.
    GameContext.threadCounters[threadIndex]--;
  }
}
