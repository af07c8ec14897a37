/*
 * Tests reach the game through the emulator helpers by reflection: sounds() fetches the sound
 * manager singleton, player() looks up the MIDP Player it uses, and volume() reads its level. One
 * test works the options menu with keys, the other calls playSound directly and checks currentId
 * and the player state after each call.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;
import static unnamed.MenuTest.*;

import java.util.Arrays;
import java.util.Collections;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/**
 * Sound and vibration. Without an audio device (CI) MicroEmulator's MIDI player starts and stays STARTED;
 * with one, a sound that is not looped ends and closes its player.
 */
public class SoundTest {
    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    static Object sounds() throws Exception { return call("SoundManager", "getInstance"); }

    static Player player() throws Exception {
        // The slot comes from the index in the manager's handle, and it is null until a sound has
        // been played.
        return ((Player[]) get("GameContext", "players"))[(Short) field(field(sounds(), "handle"), "index")];
    }

    static int volume() throws Exception { return (Integer) call(sounds(), "getVolume"); }

    @Test
    public void optionsSoundPlaysAndStopsAndVibrationReachesTheDeviceOnlyWhenOn() throws Exception {
        mainMenu();
        choose(2);
        key(FIRE);
        assertNull("nothing played yet", player());
        key(FIRE);
        int playing = player().getState();
        // CLOSED is also accepted because, with an audio device, a sound that is not looped may
        // already have ended.
        assertTrue("started: " + playing, playing == Player.STARTED || playing == Player.CLOSED);
        key(FIRE);
        assertNotEquals(Player.STARTED, player().getState());
        key(DOWN);
        key(FIRE);
        key(FIRE);
        assertEquals(false, call("GameEngine", "isVibrationEnabled"));
        assertEquals(Collections.singletonList(100), vibrations);
        // Volume starts at 100 and each '-' lowers it by 10, so the tenth press reaches 0 and the
        // eleventh stays there; '=' then climbs back 10 a press, capped at 100.
        for (int i = 0; i < 11; i++) {
            key('-');
            assertEquals(Math.max(90 - 10 * i, 0), volume());
        }
        for (int i = 0; i < 11; i++) {
            key('=');
            assertEquals(Math.min(10 + 10 * i, 100), volume());
        }
    }

    @Test
    public void aPlayingSoundGivesWayOnlyToAHigherPriorityAndSoundOffSilencesAll() throws Exception {
        start("com.ea.sdk.SDKMIDlet");
        frames(2);
        call("GameEngine", "playSound", (short) 3, 2); // sound 17, priority 1, looped
        assertEquals(17, field(sounds(), "currentId"));
        assertEquals(Player.STARTED, player().getState());
        call("GameEngine", "playSound", (short) 0, 2); // priority 0
        assertEquals(17, field(sounds(), "currentId"));
        call("GameEngine", "playSound", (short) 4, 2); // sound 18, priority 2
        assertEquals(18, field(sounds(), "currentId"));
        assertEquals(Player.STARTED, player().getState());
        // Turning sound off stops the running player, and a later request changes neither
        // currentId nor the player state.
        call("GameEngine", "setSoundEnabled", false);
        assertNotEquals(Player.STARTED, player().getState());
        call("GameEngine", "playSound", (short) 5, 2);
        assertEquals(18, field(sounds(), "currentId"));
        assertNotEquals(Player.STARTED, player().getState());
    }
}
