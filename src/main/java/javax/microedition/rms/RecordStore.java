/*
 * Keeps each named store as a directory of files, one per record, named by record id. The base
 * directory comes from diamond.saveDir, else LOCALAPPDATA, else the user's home directory. Records
 * are written through a temporary file and a move, so a reader sees either the old or the new
 * contents.
 */
package javax.microedition.rms;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.stream.Stream;

public final class RecordStore {
  private final Path dir;

  private RecordStore(Path dir) {
    this.dir = dir;
  }

  public static RecordStore openRecordStore(String name, boolean create) throws IOException {
    String property = System.getProperty("diamond.saveDir");
    if (property == null) {
      String local = System.getenv("LOCALAPPDATA");
      property = (local != null ? local : System.getProperty("user.home")) + File.separator + "DiamondRushN73";
    }
    // Every character outside letters, digits, underscore and hyphen becomes an underscore, so "my
    // save" maps to the folder my_save.
    Path dir = Paths.get(property).resolve(name.replaceAll("[^A-Za-z0-9_-]", "_"));
    if (create) Files.createDirectories(dir);
    else if (!Files.isDirectory(dir)) throw new FileNotFoundException(name);
    return new RecordStore(dir);
  }

  public int getNumRecords() throws IOException {
    try (Stream<Path> stream = Files.list(dir)) {
      return (int) stream.filter(path -> path.toString().endsWith(".bin")).count();
    }
  }

  public byte[] getRecord(int id) throws IOException {
    // Reading an id that was never written throws from Files.readAllBytes.
    return Files.readAllBytes(dir.resolve(id + ".bin"));
  }

  public int addRecord(byte[] data, int offset, int length) throws IOException {
    // Ids run from 1 to the record count, so a store with three records gives the next one id 4.
    int id = getNumRecords() + 1;
    setRecord(id, data, offset, length);
    return id;
  }

  public void setRecord(int id, byte[] data, int offset, int length) throws IOException {
    Path target = dir.resolve(id + ".bin");
    Path tmp = dir.resolve(id + ".tmp");
    // Only the given slice is written, so data[offset..offset+length) becomes the whole record.
    Files.write(tmp, Arrays.copyOfRange(data, offset, offset + length));
    try {
      Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (AtomicMoveNotSupportedException e) {
      // Where the file system cannot move atomically, a plain replacing move is used instead.
      Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  public void closeRecordStore() {}
}
