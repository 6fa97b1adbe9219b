package magno.files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import magno.utils.Log;

/**
 * Downloads and unzips files, each on its own thread; the listener is told the progress and the
 * end on that thread.
 */
public class FileManager {

    private static final String TAG = "FileManager";

    private FileManagerListener listener;

    public void setListener(FileManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Downloads the url into the destination file
     *
     * @param identifier  handed back in the callbacks
     * @param url         the file to download
     * @param destination the path of the downloaded file
     */
    public void download(final String identifier, final String url, final String destination) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    URLConnection connection = new URL(url).openConnection();
                    // The length is -1 when the server does not send it.
                    long total = connection.getContentLengthLong();
                    try (InputStream in = connection.getInputStream();
                            OutputStream out = new FileOutputStream(destination)) {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            done += read;
                            // The percentage is known only when the server sends the length
                            if (total > 0) {
                                // For example, 4096 of 8192 bytes gives 50.0.
                                listener.onDownloadProcess(done * 100f / total);
                            }
                        }
                    }
                    success = true;
                } catch (IOException ex) {
                    Log.e(TAG, "Download error: " + ex.toString());
                }
                // Called on success and on failure, on the download thread; the listener must be
                // set before downloading.
                listener.onDownloadEnd(success, identifier, destination);
            }
        }).start();
    }

    /**
     * Unzips the zip file into the folder, replacing the files that are there
     *
     * @param identifier handed back in the callbacks
     * @param zip        the path of the zip file
     * @param folder     the folder to unzip into
     */
    public void decompress(final String identifier, final String zip, final String folder) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try (ZipFile zip_file = new ZipFile(zip)) {
                    int done = 0;
                    Enumeration<? extends ZipEntry> entries = zip_file.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        // Entry names are resolved under the folder exactly as they are stored in
                        // the zip.
                        File file = new File(folder, entry.getName());
                        if (entry.isDirectory()) {
                            file.mkdirs();
                        } else {
                            // Parent folders are created for files whose folder entry is missing
                            // or comes later.
                            file.getParentFile().mkdirs();
                            try (InputStream in = zip_file.getInputStream(entry)) {
                                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            }
                        }
                        // Progress counts entries, folders included; the 3rd of 4 entries gives
                        // 75.0, and the last one gives 100.
                        listener.onDecompressProcess(++done * 100f / zip_file.size());
                    }
                    success = true;
                } catch (IOException ex) {
                    Log.e(TAG, "Decompress error: " + ex.toString());
                }
                // Called on success and on failure, on the unzip thread.
                listener.onDecompressEnd(success, identifier, folder);
            }
        }).start();
    }

}
