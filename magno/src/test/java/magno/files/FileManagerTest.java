/*
 * Tests FileManager's download and decompress. The test class is its own listener: the progress
 * callbacks keep the last percentage in fields, and the end callbacks complete end with a string
 * built from success, identifier and path. The test waits on that string because FileManager does
 * its work on separate threads. end is replaced before a second operation, because a
 * CompletableFuture completes only once.
 */
package magno.files;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileManagerTest implements FileManagerListener {

    @TempDir Path folder;
    /**
     * The last percentage reported; 100 proves the final callback reached the whole size.
     */
    float downloaded = 0, decompressed = 0;
    CompletableFuture<String> end = new CompletableFuture<>();

    @Test
    void downloadsWithProgressAndUnzips() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // A single entry inside a subfolder, so decompress must create the parent folder.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("sync/fs.txt"));
            out.write("nuevo".getBytes(StandardCharsets.UTF_8));
        }
        // Port 0 makes the server take any free port, which the URL reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/fs.zip", exchange -> {
            // Sending the length sets Content-Length; FileManager reports progress only when that
            // length is known.
            exchange.sendResponseHeaders(200, zip.size());
            exchange.getResponseBody().write(zip.toByteArray());
            exchange.close();
        });
        server.start();
        FileManager fm = new FileManager();
        fm.setListener(this);
        String destination = folder.resolve("fs.zip").toString();
        try {
            fm.download("sync", "http://127.0.0.1:" + server.getAddress().getPort() + "/fs.zip", destination);
            assertEquals("download true sync " + destination, end.get(30, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
        // Each progress value is done * 100 / total, so the last one, after all bytes, is 100.
        assertEquals(100f, downloaded);
        assertArrayEquals(zip.toByteArray(), Files.readAllBytes(folder.resolve("fs.zip")));

        end = new CompletableFuture<>();
        // One entry gives 1 * 100 / 1 = 100 for the single progress call.
        fm.decompress("sync", destination, folder.resolve("out").toString());
        assertEquals("decompress true sync " + folder.resolve("out"), end.get(30, TimeUnit.SECONDS));
        assertEquals(100f, decompressed);
        assertEquals("nuevo", Files.readString(folder.resolve("out/sync/fs.txt")));
    }

    @Test
    void failuresEndWithoutSuccess() throws Exception {
        FileManager fm = new FileManager();
        fm.setListener(this);
        // Nothing listens on port 1, so the connection fails and the end callback reports false.
        fm.download("sync", "http://127.0.0.1:1/fs.zip", folder.resolve("fs.zip").toString());
        assertEquals("download false sync " + folder.resolve("fs.zip"), end.get(30, TimeUnit.SECONDS));

        end = new CompletableFuture<>();
        // A file that is not a zip makes opening the ZipFile fail, which again ends with false.
        Files.writeString(folder.resolve("roto.zip"), "not a zip");
        fm.decompress("sync", folder.resolve("roto.zip").toString(), folder.toString());
        assertEquals("decompress false sync " + folder, end.get(30, TimeUnit.SECONDS));
    }

    @Override public void onDownloadProcess(float percentage) { downloaded = percentage; }
    @Override public void onDownloadEnd(boolean success, String identifier, String path) { end.complete("download " + success + " " + identifier + " " + path); }
    @Override public void onDecompressProcess(float percentage) { decompressed = percentage; }
    @Override public void onDecompressEnd(boolean success, String identifier, String path) { end.complete("decompress " + success + " " + identifier + " " + path); }

}
