/*
 * Loads each of five resource files with LocaleStrings and checks how many lines each key has.
 * Each key in SINGLE must appear once, and each list key must have the count at the same index of
 * COUNTS. A key missing from a file leaves getLines with a null list, so the test throws instead
 * of failing an assertion.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Every language file holds every text and list the screens ask for, in the line counts they index. */
public class LanguageFilesTest {
    static final String[] SINGLE = {"text.ok", "text.action", "text.menu", "text.title", "text.back", "text.yes", "text.no", "text.change", "text.history", "text.move", "text.symbol"};
    static final String[] LISTS = {"title", "lang", "save", "sound", "theme", "options", "action", "game", "menu", "rating", "skill", "players", "board", "msg", "promote", "instructions"};
    /**
     * COUNTS is paired index by index with LISTS, so both arrays must keep the same length and
     * order.
     */
    static final int[] COUNTS = {5, 5, 9, 4, 3, 4, 3, 3, 5, 2, 3, 3, 2, 7, 5, 1};

    @Test
    public void everyFileHoldsEveryKey() throws Exception {
        for (String language : new String[] {"en", "de", "es", "fr", "it"}) {
            LocaleStrings texts = new LocaleStrings("/t-" + language + ".txt");
            for (String key : SINGLE) {
                assertEquals(language + " " + key, 1, texts.getLines(key).length);
            }
            // text.symbol must be exactly five characters in every language.
            assertEquals(language, 5, texts.get("text.symbol").length());
            for (int i = 0; i < LISTS.length; i++) {
                assertEquals(language + " " + LISTS[i], COUNTS[i], texts.getLines(LISTS[i]).length);
            }
            // Row 3 of lang is identical in all files, and its ç also checks the UTF-8 reading.
            assertEquals("Français", texts.getLine("lang", 3));
        }
    }
}
