/*
 * Integration tests that copy the built fsu.jar, with its lib and javafx folders, into a fresh
 * temporary school folder, start it as a separate JVM and check it from outside: its daily log
 * file, conf.json, the files it unzips and the fs.exe.args file that appears once sync starts.
 * school must run first in each test, because it sets app, which start, log and the assertions all
 * resolve against. Name resolution is steered through the jdk.net.hosts.file property: /dev/null
 * resolves no host, while stubs/hosts is used with the UpdateServer.java program that server
 * starts on port 80. Waits poll through await instead of sleeping for fixed times.
 */
package fsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the built jar as its own process, two folders below a school folder, with the stand-ins of
 * stubs/ (MariaDB with stubs/aula.sql loaded, and a display, are needed).
 */
class FsuIT {

    /**
     * The java launcher of the JVM running the tests, so every child process uses the same
     * runtime.
     */
    static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    /**
     * Resolved against the working folder, as are the relative target paths below, so the tests
     * must run from the fsu module folder.
     */
    static final Path STUBS = Paths.get("../stubs").toAbsolutePath().normalize();
    /**
     * Day and month are not zero padded, so the 5th day of the 3rd month gives "5-3-" followed by
     * the year, the form of the program's log file names.
     */
    static final SimpleDateFormat LOG_NAME = new SimpleDateFormat("d-M-yyyy");

    /**
     * Static, so it is created once for the class and keeps the Escuela.mdb built in escuela;
     * school is a new folder for each test.
     */
    @TempDir static Path shared;
    @TempDir Path school;
    Path app;

    @BeforeAll
    static void escuela() throws Exception {
        run(JAVA, "-cp", "target/lib/*", STUBS.resolve("Escuela.java").toString(), shared.resolve("Escuela.mdb").toString());
    }

    @Test
    void startCleansLogsCreatesSettingsAndReadsDeviceIdThroughEscuela() throws Exception {
        school(false);
        Path logs = Files.createDirectories(app.resolve("logs"));
        Calendar recent = Calendar.getInstance();
        recent.add(Calendar.DATE, -2);
        // An old dated name, a name dated two days back and two names that do not parse as a date,
        // so the assertions below can tell which ones the cleanup removes.
        for (String name : new String[] {"1-1-2020.log", LOG_NAME.format(recent.getTime()) + ".log", "x-y-z.log", "a-b.log"}) {
            Files.writeString(logs.resolve(name), "old\n");
        }
        // A folder inside logs, to check that the cleanup also removes folders.
        Files.createDirectory(logs.resolve("viejo"));

        // No update host: the countdown, then a new try
        Process program = start("/dev/null");
        // The program writes this line when it cannot reach the update host, which marks the end
        // of its startup.
        await(() -> log().contains("Internet connection is unreacheable"), 60);
        // Waiting for the killed process makes sure it no longer writes the files read below.
        program.destroyForcibly().waitFor();

        // With no conf.json present, the program writes one holding only version 0.
        assertEquals("{\"version\":0}", Files.readString(app.resolve("conf.json")).trim());
        // Passing the log as the message shows the whole log when the assertion fails.
        assertTrue(log().contains("HomeView: DVS_ID: 7"), log());
        // The old dated log and the folder are removed, while the recent log and the two names
        // that are not dates are kept.
        assertFalse(Files.exists(logs.resolve("1-1-2020.log")));
        assertFalse(Files.exists(logs.resolve("viejo")));
        assertTrue(Files.exists(logs.resolve(LOG_NAME.format(recent.getTime()) + ".log")));
        assertTrue(Files.exists(logs.resolve("x-y-z.log")));
        assertTrue(Files.exists(logs.resolve("a-b.log")));
    }

    @Test
    void windowAtTheRightEdgeMovesWhenDraggedAndTheHideButtonExits() throws Exception {
        school(false);
        Process program = start("/dev/null");
        await(() -> log().contains("Internet connection is unreacheable"), 60);
        // Window id of the first visible window whose class name is fsu.Main.
        String window = xdotool("search", "--onlyvisible", "--classname", "fsu.Main").split("\n")[0];
        // Expected left edge: display width minus 364 minus 10, so a 1920-pixel-wide display gives
        // 1546.
        int x = Integer.parseInt(xdotool("getdisplaygeometry").split(" ")[0]) - 364 - 10;
        assertTrue(xdotool("getwindowgeometry", "--shell", window).contains("X=" + x + "\nY=0\n"));

        // The drag starts at (x+20, 300) and ends at (x-80, 350), a move of -100 and +50, so the
        // window should end up at x-100 and Y=50; each xdotool call pauses so the window can
        // follow.
        xdotool("mousemove", String.valueOf(x + 20), "300");
        xdotool("mousedown", "1");
        xdotool("mousemove", String.valueOf(x - 40), "320");
        xdotool("mousemove", String.valueOf(x - 80), "350");
        xdotool("mouseup", "1");
        assertTrue(xdotool("getwindowgeometry", "--shell", window).contains("X=" + (x - 100) + "\nY=50\n"));

        // The hide button sits in the middle; without a tray it ends the program
        xdotool("mousemove", String.valueOf(x - 100 + 182), "260", "click", "1");
        // The click at the window's X plus 182, half of 364, must end the process within 30
        // seconds.
        assertTrue(program.waitFor(30, TimeUnit.SECONDS));
    }

    @Test
    void onlineSchoolReadsPlantillaAndTheLocalServerSetting() throws Exception {
        // The online layout: OAlumnos.mdb and plantilla.fac instead of Escuela.mdb, and a
        // conf.json that already names the local server.
        school(true);
        Process program = start("/dev/null");
        await(() -> log().contains("DVS_ID"), 60);
        program.destroyForcibly().waitFor();

        // The user name must come from plantilla.fac, and local_server must still be in conf.json
        // after the program has run.
        assertTrue(log().contains("HomeView: USER: aula_online_user"), log());
        assertTrue(log().contains("HomeView: DVS_ID: 7"), log());
        assertTrue(Files.readString(app.resolve("conf.json")).contains("local_server"));
    }

    @Test
    void newVersionIsDownloadedUnzippedAndSyncStarted() throws Exception {
        school(false);
        // The update folder handed to the server holds datos/nuevo.txt, which the program must
        // download as a zip and unzip into app.
        Path update = Files.createDirectories(school.resolve("update/datos"));
        Files.writeString(update.resolve("nuevo.txt"), "v3");
        // Server version 3 is newer than the version 0 that the program writes, so a download
        // follows; the program must exit by itself.
        runUntilExit("3", school.resolve("update").toString());
        assertEquals("v3", Files.readString(app.resolve("datos/nuevo.txt")));
        assertFalse(Files.exists(app.resolve("fs.zip")));
        // fs.exe.args may appear after the program has exited, hence the extra wait.
        await(() -> Files.exists(app.resolve("fs.exe.args")), 10);
        // The arguments read back are the app folder with a trailing separator and "cmd /c start".
        assertEquals(Arrays.asList(app + File.separator, "cmd /c start"), Files.readAllLines(app.resolve("fs.exe.args")));
    }

    @Test
    void sameVersionStartsSyncAtOnce() throws Exception {
        school(false);
        // The local version equals the server's 3, so sync should start without any download.
        Files.writeString(app.resolve("conf.json"), "{\"version\":3}");
        runUntilExit("3", STUBS.resolve("update").toString());
        await(() -> Files.exists(app.resolve("fs.exe.args")), 10);
        // No update content is unzipped into the app folder.
        assertFalse(Files.exists(app.resolve("LEEME.txt")));
    }

    @Test
    void failedDownloadIsTriedAgainAndSyncNotStarted() throws Exception {
        school(false);
        // The server is told version 3 but given no update folder, so each download attempt fails.
        Process server = server("3");
        try {
            Process program = start(STUBS.resolve("hosts").toString());
            // split with limit -1 keeps trailing parts, so two "Download error" lines give three
            // parts; more than two parts means the download was tried again.
            await(() -> log().split("Download error", -1).length > 2, 60);
            program.destroyForcibly().waitFor();
        } finally {
            server.destroyForcibly().waitFor();
        }
        // A failed download must never lead on to starting sync.
        assertFalse(Files.exists(app.resolve("fs.exe.args")));
    }

    @Test
    void failedOrRefusedVersionCheckIsAskedAgainAfterTheWait() throws Exception {
        school(false);
        // Nothing on port 80 yet: the failed request is made again after the countdown
        Process program = start(STUBS.resolve("hosts").toString());
        await(() -> log().contains("Connection refused"), 60);
        // The server started after the refusal answers "none" to the version check.
        Process server = server("none");
        try {
            // The first check that reaches the server, then 5 seconds with no second check, proves
            // the program waits before asking again.
            await(() -> asked() == 1, 60);
            Thread.sleep(5000);
            assertEquals(1, asked());
            await(() -> asked() == 2, 30);
            program.destroyForcibly().waitFor();
        } finally {
            server.destroyForcibly().waitFor();
        }
    }

    /* The school folder, with the jar, its lib/, javafx/ and fs.exe two folders below it */
    void school(boolean online) throws IOException {
        // app is school/sync/fsu, two folders below the school folder.
        app = Files.createDirectories(school.resolve("sync/fsu"));
        // Files.walk lists each folder before its contents, and Files.copy of a folder creates it
        // empty, so the parent folders exist before the files inside them are copied; paths stay
        // relative to target.
        for (String part : new String[] {"fsu.jar", "lib", "javafx"}) {
            try (Stream<Path> files = Files.walk(Paths.get("target", part))) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Files.copy(file, app.resolve(Paths.get("target").relativize(file)), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // COPY_ATTRIBUTES keeps fs.exe's file permissions, including the executable bit.
        Files.copy(STUBS.resolve("fs.exe"), app.resolve("fs.exe"), StandardCopyOption.COPY_ATTRIBUTES);
        // The online school gets the online files and a conf.json naming the local server; any
        // other school gets the shared Escuela.mdb.
        if (online) {
            Files.copy(STUBS.resolve("OAlumnos.mdb"), school.resolve("OAlumnos.mdb"));
            Files.copy(STUBS.resolve("plantilla.fac"), school.resolve("plantilla.fac"));
            Files.writeString(app.resolve("conf.json"), "{\"version\":0,\"local_server\":\"127.0.0.1\"}");
        } else {
            Files.copy(shared.resolve("Escuela.mdb"), school.resolve("Escuela.mdb"));
        }
    }

    Process start(String hosts) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(JAVA, "--module-path", app.resolve("javafx").toString(),
                "--add-modules", "javafx.controls", "-Djdk.net.hosts.file=" + hosts, "-jar", app.resolve("fsu.jar").toString());
        // Standard output and errors both go to program.out, so the output stays out of the pipe
        // and off the test console.
        return builder.redirectErrorStream(true).redirectOutput(school.resolve("program.out").toFile()).start();
    }

    /* Runs the program against the update server stand-in until the program exits */
    void runUntilExit(String... server_args) throws Exception {
        // The server must be listening before the program starts, and it is killed even when the
        // assertion fails.
        Process server = server(server_args);
        try {
            // The program must exit within 90 seconds; on failure the log is shown as the message.
            assertTrue(start(STUBS.resolve("hosts").toString()).waitFor(90, TimeUnit.SECONDS), log());
        } finally {
            server.destroyForcibly().waitFor();
        }
    }

    Process server(String... args) throws Exception {
        // Runs UpdateServer.java through the source launcher with target/fsu.jar on its class
        // path, followed by the given arguments.
        List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-cp", "target/fsu.jar", STUBS.resolve("UpdateServer.java").toString()));
        command.addAll(Arrays.asList(args));
        // server.out is the file that asked reads.
        Process server = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(school.resolve("server.out").toFile()).start();
        // Polls until a connection to port 80 succeeds, for up to 30 seconds, so callers can
        // assume the server is ready.
        await(() -> {
            try (Socket socket = new Socket("127.0.0.1", 80)) {
                return true;
            } catch (IOException ex) {
                return false;
            }
        }, 30);
        return server;
    }

    /* Version checks that the update server stand-in has had */
    long asked() {
        try {
            // Each line containing check_updates counts as one version check.
            return Files.readAllLines(school.resolve("server.out")).stream().filter(line -> line.contains("check_updates")).count();
        } catch (IOException ex) {
            // Before server.out exists the count is 0.
            return 0;
        }
    }

    String log() {
        try {
            // The log file named by today's date in LOG_NAME form.
            return Files.readString(app.resolve("logs").resolve(LOG_NAME.format(new Date()) + ".log"));
        } catch (IOException ex) {
            // A missing log reads as empty, so await conditions simply stay false until the file
            // appears.
            return "";
        }
    }

    static String xdotool(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("xdotool"));
        command.addAll(Arrays.asList(args));
        Process xdotool = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so a full pipe cannot block the child process.
        String output = new String(xdotool.getInputStream().readAllBytes());
        xdotool.waitFor();
        // The pause gives the window time to react before the next call.
        Thread.sleep(300);
        return output;
    }

    static void run(String... command) throws Exception {
        // inheritIO shows the child's output on the test console.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        // The condition is checked before each 200 ms sleep, and the test fails with "timed out"
        // once the deadline passes.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(200);
        }
    }

}
