/*
 * Runs the game from a fresh start through its start-up states, checking state numbers, the chosen
 * language and what is drawn. The first test restarts to show that the language is kept and the
 * sound prompt comes first. The others check choosing by touch on the language list, a slow frame
 * interval, and key presses that land at random points of a frame.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;
import static unnamed.MenuTest.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

/** The start chain: language choice, sound prompt, splash screens, loading, intro, main menu. */
public class StartTest {
    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    @Test
    public void firstStartAsksTheLanguageAndTheNextStartRemembersIt() throws Exception {
        start("com.ea.sdk.SDKMIDlet");
        frames(2);
        assertEquals(1, state());
        // The list starts at language 0 and wraps, so Up lands on 4 and two Downs then go 4, 0, 1.
        key(UP);
        assertEquals(4, get("GameEngine", "language"));
        key(DOWN);
        key(DOWN);
        assertEquals(1, get("GameEngine", "language"));
        tap(20, 310); // the left soft key's strip
        assertEquals(2, state());
        assertEquals(TextTest.table(1, 10), text(10));
        key(FIRE);
        assertEquals(3, state());
        assertNotEquals("splash screen drawn", 0, pixel(120, 160));
        key(FIRE);
        assertEquals(4, state());
        assertNotEquals("splash screen drawn", 0, pixel(120, 160));
        key(FIRE);
        List<Integer> seen = new ArrayList<Integer>();
        // Records each state once, when it changes, so the assertion below checks the order of the
        // states passed on the way to 7.
        until(() -> {
            int s = state();
            if (seen.isEmpty() || seen.get(seen.size() - 1) != s) seen.add(s);
            return s == 7;
        });
        assertEquals(Arrays.asList(6, 5, 7), seen);
        assertEquals(0, scene());
        restart();
        frames(2);
        assertEquals(2, state());
        assertEquals(TextTest.table(1, 10), text(10));
        key(BACK);
        assertEquals(false, call("GameEngine", "isSoundEnabled"));
        assertEquals(3, state());
        // Declining sound still shows the splash, which moves on to state 4 without a key.
        until(() -> state() == 4);
    }

    @Test
    public void aSecondTapOnALanguageRowChoosesIt() throws Exception {
        start("com.ea.sdk.SDKMIDlet");
        frames(2);
        tap(120, 160); // the middle row of five
        assertEquals(2, get("GameEngine", "language"));
        assertEquals(1, state());
        tap(120, 160);
        assertEquals(2, state());
    }

    @Test
    public void framesRunAtAFrameIntervalLongerThanTheLoopsSleep() throws Exception {
        start("com.ea.sdk.SDKMIDlet");
        // The frames must still arrive with each frame stretched to 200 ms.
        frames(2);
        set("GameContext", "frameMillis", 200);
        frames(3);
    }

    @Test
    public void aKeyPressedAtAnyMomentOfAFrameReachesTheGame() throws Exception {
        start("com.ea.sdk.SDKMIDlet");
        frames(2);
        Random random = new Random(1);
        for (int i = 1; i <= 30; i++) { // the language list: five rows, Down wraps round
            // Five rows wrap, so after the i-th Down the language is i mod 5; for example, the
            // fifth press returns it to 0.
            int row = i % 5;
            frames(1);
            Thread.sleep(random.nextInt(100)); // the next frame runs about 100 ms after this paint
            press(DOWN);
            release(DOWN);
            until(() -> (Integer) get("GameEngine", "language") == row);
            Thread.sleep(60); // MicroEmulator delays a release 50 ms
        }
    }
}
