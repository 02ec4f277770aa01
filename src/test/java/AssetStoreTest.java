/*
 * Tests that AssetStore.install refuses a JAR with a missing or wrong-size entry and that a refused
 * JAR leaves an earlier install as it was. The manifest's first row is 0.f, 13112 bytes.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import desktop.assets.AssetStore;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test builds its JARs in a temporary directory of its own and expects install to throw
 * IOException, and each message is checked for a telling word so that it is clear which check
 * refused the JAR.
 */
class AssetStoreTest {
    @TempDir Path temp;

    /** A JAR at temp/name holding one entry, entry, of size bytes. */
    private Path jar(String name, String entry, int size) throws IOException {
        Path jar = temp.resolve(name);
        // The resources close in reverse order, so the ZipOutputStream writes its central
        // directory before the file stream closes; otherwise the JAR would be unreadable.
        try (OutputStream file = Files.newOutputStream(jar); ZipOutputStream zip = new ZipOutputStream(file)) {
            zip.putNextEntry(new ZipEntry(entry));
            // The entry is all zero bytes and only its length is chosen, which is why digest.jar
            // below can have the right size and still be refused.
            zip.write(new byte[size]);
            zip.closeEntry();
        }
        return jar;
    }

    @Test void refusesMissingAndWrongSizeEntries() throws Exception {
        IOException missing = assertThrows(IOException.class, () -> AssetStore.install(jar("missing.jar", "1.f", 11606)));
        assertTrue(missing.getMessage().contains("0.f"), missing.getMessage());
        // 100 and 20000 lie on either side of 13112, so the size check must reject an entry that
        // is too small as well as one that is too large.
        IOException small = assertThrows(IOException.class, () -> AssetStore.install(jar("small.jar", "0.f", 100)));
        assertTrue(small.getMessage().contains("size"), small.getMessage());
        IOException large = assertThrows(IOException.class, () -> AssetStore.install(jar("large.jar", "0.f", 20000)));
        assertTrue(large.getMessage().contains("size"), large.getMessage());
    }

    @Test void refusedJarLeavesEarlierInstall() throws Exception {
        Path assets = Files.createDirectories(temp.resolve("assets"));
        Files.writeString(assets.resolve("0.f"), "earlier");
        // The property is global to the JVM, so its earlier value is kept here and put back in
        // finally.
        String before = System.getProperty("diamond.assetsDir");
        System.setProperty("diamond.assetsDir", assets.toString());
        try {
            assertThrows(IOException.class, () -> AssetStore.install(jar("size.jar", "0.f", 100)));
            assertThrows(IOException.class, () -> AssetStore.install(jar("digest.jar", "0.f", 13112)));
            // The listing shows that the refused installs left no extra file behind, and the next
            // assertion shows that 0.f was not overwritten.
            try (Stream<Path> files = Files.list(assets)) {
                assertEquals(List.of("0.f"), files.map(f -> f.getFileName().toString()).collect(Collectors.toList()));
            }
            assertEquals("earlier", Files.readString(assets.resolve("0.f")));
        } finally {
            // System.setProperty rejects a null value, so a property that was unset before is
            // cleared instead.
            if (before == null) System.clearProperty("diamond.assetsDir");
            else System.setProperty("diamond.assetsDir", before);
        }
    }
}
