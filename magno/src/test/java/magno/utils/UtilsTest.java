/*
 * Tests Time's duration formatting, Log writing to a file, and ResourcesUtils' colour parsing, jar
 * path lookup and file reading. Log and Basics.mainClass are static state, so the log test sets
 * its path back to null afterwards.
 */
package magno.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.paint.Color;

import magno.datastore.Basics;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {

    @Test
    void durationsAsText() {
        // 3723000 ms is 3723 s, which is 1 h, 2 min and 3 s; each part has two digits and is
        // joined by the separator.
        assertEquals("01:02:03", Time.getTimeFromMs(3723000, ":"));
        // 93609 s is 26 h, 0 min and 9 s, so hours do not wrap at 24.
        assertEquals("26-00-09", Time.getTimeFromS(93609, "-"));
    }

    @Test
    void logLinesGoToTheFile(@TempDir Path folder) throws Exception {
        // Both Log.e and Log.m write to the file given here.
        Log.setPath(folder.resolve("1-1-2026.log").toString());
        Log.e("Test", "uno");
        Log.m("Test", "dos");
        // One line per call, each as "[dd/MM/yyyy HH:mm] tag: message".
        String[] lines = Files.readString(folder.resolve("1-1-2026.log")).split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0].matches("\\[\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d\\] Test: uno"), lines[0]);
        assertTrue(lines[1].endsWith("] Test: dos"));
        // Restores the null path so that later tests do not log into this test's temporary folder.
        Log.setPath(null);
    }

    @Test
    void coloursJarFolderAndFiles(@TempDir Path folder) throws Exception {
        // The hex digits give the red, green and blue values 255, 128 and 0.
        assertEquals(Color.rgb(255, 128, 0), ResourcesUtils.parseColor("#FF8000"));
        // With the test class as mainClass, the path comes from target/test-classes; true gives
        // that folder and no argument gives its parent, target.
        Basics.mainClass = UtilsTest.class;
        assertTrue(ResourcesUtils.getJARPath(true).endsWith("test-classes"));
        assertTrue(ResourcesUtils.getJARPath().endsWith("target"));
        Files.writeString(folder.resolve("a.txt"), "uno\r\ndos");
        // CRLF becomes LF, and every line, including the last, ends with a newline.
        assertEquals("uno\ndos\n", ResourcesUtils.readFile(folder.resolve("a.txt").toString()));
        // A missing file reads as an empty string.
        assertEquals("", ResourcesUtils.readFile(folder.resolve("no.txt").toString()));
    }

}
