/*
 * Starts the game once for the whole class and halts its loop, so every test calls Draw from the
 * test thread on one shared instance. table() reads the expected text straight from the shipped
 * resources. image() wraps a string in the game's text type so it can be passed to Draw's
 * wrapping, width and formatting methods. The tests cover per-language texts, wrapping, formatting
 * and records.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;
import static unnamed.MenuTest.text;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Texts and saved records, through Draw and Image as the running game loaded them. */
public class TextTest {
    @BeforeClass
    public static void startAndHaltTheLoop() throws Exception {
        start("com.ea.sdk.SDKMIDlet");
        frames(2);
        set(get("com.ea.sdk.SDKMIDlet", "instance"), "finished", true); // no frame may change Draw's font meanwhile
        // Lets any frame already running finish before the tests start.
        Thread.sleep(300);
    }

    @AfterClass
    public static void stop() throws Exception {
        Emulator.stop();
    }

    /** Text id of language lang, read from the shipped files as /hdr names them. */
    static String table(int lang, int id) throws Exception {
        // The lang-th line of /hdr names that language's table file in its first tab-separated
        // field; for example, lang 1 takes the second line.
        String table = lines("/hdr")[lang].split("\t")[0];
        for (String line : lines("/" + table))
            if (line.startsWith(id + "\t")) return line.substring(line.indexOf('\t') + 1);
        return null;
    }

    private static String[] lines(String resource) throws Exception {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(TextTest.class.getResourceAsStream(resource), StandardCharsets.UTF_8))) {
            return r.lines().toArray(String[]::new);
        }
    }

    /** An Image (the game's text buffer) holding s. */
    static Object image(String s) throws Exception {
        return call(call("Draw", "getText", -1, null), "append", s);
    }

    @Test
    public void everyLanguageHasItsOwnNameAndEveryText() throws Exception {
        assertEquals(5, get("GameEngine", "languageCount"));
        call("Draw", "selectLanguage", 0);
        Set<Integer> ids = new HashSet<Integer>();
        for (int id = 0; id < 400; id++)
            if (!text(id).isEmpty()) ids.add(id);
        assertTrue(ids.size() > 300);
        Set<String> names = new HashSet<String>(), sound = new HashSet<String>();
        for (int lang = 0; lang < 5; lang++) {
            names.add(call("Draw", "languageName", lang, null).toString());
            call("Draw", "selectLanguage", lang);
            for (int id : ids) assertFalse("language " + lang + " text " + id, text(id).isEmpty());
            sound.add(text(35));
        }
        assertEquals(5, names.size());
        assertEquals(5, sound.size());
    }

    @Test
    public void wrappingBreaksAtSpacesAndAtTheSeparatorWithinTheWidth() throws Exception {
        call("Draw", "selectLanguage", 0);
        call("Draw", "setFont", 3);
        String help = text(44);
        // The result holds the line count in element 0, then a start and end index for each line,
        // so line i spans lines[2i-1] to lines[2i].
        short[] lines = (short[]) call("Draw", "wrapText", image(help), 100, (short) '|');
        int empty = 0;
        for (int i = 1, end = 0; i <= lines[0]; i++) {
            String gap = help.substring(end, lines[2 * i - 1]), line = help.substring(lines[2 * i - 1], lines[2 * i]);
            assertTrue("dropped '" + gap + "'", gap.matches("[ |]*"));
            // A line with no space is a single word and may be wider than 100.
            assertTrue(line, line.indexOf(' ') < 0 || (Integer) call("Draw", "textWidth", image(line)) <= 100);
            if (line.isEmpty()) empty++;
            end = lines[2 * i];
            assertTrue("a word cut at " + end, end == help.length() || " |".indexOf(help.charAt(end)) >= 0);
        }
        assertEquals(help.length(), lines[2 * lines[0]]);
        // Each double separator forces exactly one empty line.
        assertEquals("one empty line per ||", help.split("\\|\\|", -1).length - 1, empty);
        // With separator 0 the '|' is ordinary text, so a short string stays on one line.
        assertEquals(1, ((short[]) call("Draw", "wrapText", image("a|b"), 100, (short) 0))[0]);
    }

    @Test
    public void formattingPutsTheArgumentsInPlaceOfTheMarkers() throws Exception {
        call("Draw", "selectLanguage", 0);
        Object medal = call("Entity", "getMedalName", 0);
        Object args = Array.newInstance(gameClass("Image"), 2);
        Array.set(args, 0, image("25"));
        Array.set(args, 1, medal);
        String goal = table(0, 69);
        // Medal 0's name is text 67, so both markers are filled; with a single argument the
        // missing marker becomes empty.
        assertEquals(goal.replace("{0}", "25").replace("{1}", table(0, 67)), call(call("Draw", "getText", 69, null), "format", args).toString());
        assertEquals(goal.replace("{0}", "25").replace("{1}", ""), call(call("Draw", "getText", 69, null), "format", image("25")).toString());
    }

    @Test
    public void aRecordWrittenThroughDrawReadsBack() throws Exception {
        // Record 9 is kept in the store r9 as record 1; a second write replaces it, and after
        // deletion a read returns null.
        call("Draw", "writeRecord", 9, new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, record("r9", 1));
        call("Draw", "writeRecord", 9, new byte[] {4});
        assertArrayEquals(new byte[] {4}, (byte[]) call("Draw", "readRecord", 9));
        call("Draw", "deleteRecord", 9);
        assertNull(call("Draw", "readRecord", 9));
    }
}
