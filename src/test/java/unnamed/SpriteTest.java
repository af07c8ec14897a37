/*
 * Checks the shipped sprite data: every slot in Resources is loaded, and its frame rectangles and
 * animation sequences are tested against its image. A second test drives an Animator by hand to
 * check that restarting a sequence resets its tick count. It also compares the game's fixed-point
 * sine and cosine with Math.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.After;
import org.junit.Test;

/** The sprite slots: each loads from its shipped files into frames that lie on its image. */
public class SpriteTest {
    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    @Test
    public void everySlotLoadsFramesAndSequencesFromItsFiles() throws Exception {
        start("com.ea.sdk.SDKMIDlet");
        frames(2);
        set(get("com.ea.sdk.SDKMIDlet", "instance"), "finished", true); // the game loop no longer draws the slots
        // Gives a frame already under way time to finish before the slots are loaded from the test
        // thread.
        Thread.sleep(300);
        Object[] slots = (Object[]) get("Resources", "slots");
        for (int slot = 0; slot < slots.length; slot++) {
            call("Resources", "load", slot);
            javax.microedition.lcdui.Image image = (javax.microedition.lcdui.Image) field(slots[slot], "image");
            short[][] rects = (short[][]) field(slots[slot], "rects"), sequences = (short[][]) field(slots[slot], "sequences");
            assertNotNull("slot " + slot + " image", image);
            assertTrue("slot " + slot + " frames", rects != null && rects.length > 0);
            // Each frame is x, y, width, height and must lie wholly inside the image.
            for (short[] r : rects)
                assertTrue("slot " + slot + " frame off its image", r[0] >= 0 && r[1] >= 0 && r[2] > 0 && r[3] > 0
                        && r[0] + r[2] <= image.getWidth() && r[1] + r[3] <= image.getHeight());
            assertTrue("slot " + slot + " sequences", sequences.length > 0);
            // A sequence is pairs of frame index and tick count; each index must name an existing
            // frame and each count must be positive.
            for (short[] s : sequences)
                for (int i = 0; i < s.length; i += 2)
                    assertTrue("slot " + slot + " sequence step", s[i] >= 0 && s[i] < rects.length && s[i + 1] > 0);
        }
    }

    @Test
    public void restartedSequencesShowTheirFirstFrameWholeAndOrbitsGoRound() throws Exception {
        start("com.ea.sdk.SDKMIDlet");
        frames(2);
        Object animator = gameClass("Animator").getConstructor().newInstance();
        Object panel = ((Object[]) get("Resources", "slots"))[30]; // sequence 0: four frames of two ticks
        call(animator, "play", panel, 0, true, true, false);
        call(animator, "advance"); // half-way through frame 0
        // Restarting half-way through frame 0 resets its ticks, so one more advance still shows
        // frame 0, and the next, after two ticks, moves on to frame 1.
        call(animator, "play", panel, 0, true, true, false);
        call(animator, "advance");
        assertEquals(0, field(animator, "frameIndex"));
        call(animator, "advance");
        assertEquals(1, field(animator, "frameIndex"));
        for (int a = -360; a <= 720; a += 15) { // the orbit effect's sine and cosine, 1.0 = 65536
            // A tolerance of 2 units allows for the game's rounding, including negative angles and
            // angles past 360.
            assertEquals("sin " + a, Math.sin(Math.toRadians(a)) * 65536, (Integer) call("GameEngine", "sinDegrees", a), 2);
            assertEquals("cos " + a, Math.cos(Math.toRadians(a)) * 65536, (Integer) call("GameEngine", "cosDegrees", a), 2);
        }
    }
}
