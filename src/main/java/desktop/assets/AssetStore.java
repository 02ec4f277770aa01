/*
 * Keeps a checked copy of the manifest's resources in a per-user folder and serves them to the
 * game. install reads every listed JAR entry into memory, checking size and SHA-256, and writes
 * only after all pass; ready re-checks the files on disk against the same manifest; open returns a
 * listed file's bytes. Each call resolves the folder through directory() again, so changing the
 * property or environment between calls points them at different places.
 */
package desktop.assets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class AssetStore {
    /**
     * The diamond.assetsDir property is used as given, with no version folder; otherwise the
     * result is <LOCALAPPDATA or user.home>/DiamondRushN73/assets/<VERSION>.
     */
    public static Path directory() {
        String override = System.getProperty("diamond.assetsDir");
        if (override != null) return Paths.get(override);
        String localData = System.getenv("LOCALAPPDATA");
        return Paths.get(localData != null ? localData : System.getProperty("user.home"),
                "DiamondRushN73", "assets", AssetManifest.VERSION);
    }

    /**
     * Gives 64 lowercase hex digits, with bytes masked so 0x0A prints as "0a"; every Java platform
     * must provide SHA-256, so the catch cannot normally run.
     */
    private static String hash(byte[] data) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data))
                out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (NoSuchAlgorithmException ex) { throw new AssertionError(ex); }
    }

    /**
     * Reads in 8 KB chunks and throws as soon as the total would pass expected, so an oversized
     * entry is never fully buffered; for expected 88, a first read of 100 bytes fails at once, and
     * a stream that ends early fails the exact-size check.
     */
    private static byte[] readBounded(InputStream input, int expected) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(expected);
        byte[] buf = new byte[8192];
        for (int read; (read = input.read(buf)) != -1;) {
            if (out.size() + read > expected) throw new IOException("Resource exceeds expected size");
            out.write(buf, 0, read);
        }
        if (out.size() != expected) throw new IOException("Resource has incorrect size");
        return out.toByteArray();
    }

    public static boolean ready() {
        try {
            for (String[] entry : AssetManifest.FILES) {
                Path file = directory().resolve(entry[0]);
                int expectedSize = Integer.parseInt(entry[1]);
                // Missing files and wrong sizes are rejected before any bytes are read; only files
                // that pass are read in full and hashed.
                if (!Files.isRegularFile(file) || Files.size(file) != expectedSize) return false;
                if (!hash(Files.readAllBytes(file)).equals(entry[2])) return false;
            }
            return true;
        } catch (IOException | SecurityException ex) {
            return false;
        }
    }

    /**
     * Throws on the first missing, directory, wrong-size or wrong-digest entry, before any file is
     * written, so a bad JAR leaves an earlier install untouched.
     */
    public static void install(Path source) throws IOException {
        Map<String, byte[]> validated = new LinkedHashMap<>();
        try (ZipFile jar = new ZipFile(source.toFile())) {
            for (String[] entry : AssetManifest.FILES) {
                ZipEntry zipEntry = jar.getEntry(entry[0]);
                if (zipEntry == null || zipEntry.isDirectory())
                    throw new IOException("Missing required resource: " + entry[0]);
                byte[] data;
                try (InputStream input = jar.getInputStream(zipEntry)) {
                    data = readBounded(input, Integer.parseInt(entry[1]));
                }
                if (!hash(data).equals(entry[2]))
                    throw new IOException("Incompatible resource: " + entry[0]);
                validated.put(entry[0], data);
            }
        }

        // Every resource is validated before anything is written; each is then moved into place from a temp file.
        Path destination = directory();
        Files.createDirectories(destination);
        for (var item : validated.entrySet()) {
            Path target = destination.resolve(item.getKey());
            // The temp file sits in the target folder, so the move stays on one file system, where
            // an atomic rename is possible.
            Path temporary = Files.createTempFile(destination, "import-", ".tmp");
            try {
                Files.write(temporary, item.getValue());
                try {
                    Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException ex) {
                    // Falls back to a plain replacing move where atomic moves are not supported.
                    Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
                }
            } finally { Files.deleteIfExists(temporary); }
        }
        // Re-reads everything from disk, so an unwritable or altered folder fails here instead of
        // at game start.
        if (!ready()) throw new IOException("Extracted assets failed validation");
    }

    public static InputStream open(String path) throws IOException {
        // Strips one leading slash, so "/icon.png" and "icon.png" give the same file.
        String relative = path.startsWith("/") ? path.substring(1) : path;
        // Only exact manifest names are served, so any other path fails without touching the disk;
        // contents are not re-hashed here.
        for (String[] entry : AssetManifest.FILES)
            if (entry[0].equals(relative))
                return new ByteArrayInputStream(Files.readAllBytes(directory().resolve(relative)));
        throw new FileNotFoundException("Unknown game resource: " + path);
    }
}
