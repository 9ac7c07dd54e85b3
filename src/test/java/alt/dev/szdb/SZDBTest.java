/*
 * Tests SZDB in a fresh temporary folder per test, with each database opened through db under that
 * folder's root. log captures what one call prints to standard error, so the debug lines of check
 * and clean can be compared.
 */
package alt.dev.szdb;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public final class SZDBTest  {
  @Rule
  public TemporaryFolder _folder = new TemporaryFolder();

  private static byte[] key(String name) {
    return SZKey.bytesForValue(name);
  }

  private static byte[] bytes(String text) {
    return text.getBytes();
  }

  private SZDB db(String name) {
    return SZDB.dbWithNameInDirectory(name, _folder.getRoot());
  }

  @Test
  public void openGivesOneInstancePerFolder() {
    SZDB db = db("users");

    // The bare name and the name with the .szdb ending give one object, and opening alone creates
    // the folder.
    assertSame(db, db("users.szdb"));
    assertTrue(new File(_folder.getRoot(), "users.szdb").isDirectory());
    assertThrows(IllegalArgumentException.class, () -> SZDB.dbWithNameInDirectory(null, _folder.getRoot()));
    assertThrows(IllegalArgumentException.class, () -> SZDB.dbWithNameInDirectory("users", null));
  }

  @Test
  public void writeReplaceRead() throws Exception {
    SZDB db = db("users");

    db.write(key("a"), bytes("1"));
    db.write(key("b"), bytes("2"));
    // Rewriting a key replaces its value; an unknown key reads as null.
    db.write(key("a"), bytes("3"));

    assertArrayEquals(bytes("3"), db.read(key("a")));
    assertArrayEquals(bytes("2"), db.read(key("b")));
    assertNull(db.read(key("c")));
    assertThrows(IllegalArgumentException.class, () -> db.write(null, bytes("1")));
    assertThrows(IllegalArgumentException.class, () -> db.write(key("a"), null));
  }

  @Test
  public void deleteKey() throws Exception {
    SZDB db = db("users");

    db.write(key("a"), bytes("1"));
    db.write(key("b"), bytes("2"));
    db.delete(key("a"));
    // Deleting a key never written passes silently, and size then counts only b.
    db.delete(key("c"));

    assertNull(db.read(key("a")));
    assertArrayEquals(bytes("2"), db.read(key("b")));
    assertEquals(1, db.size());
  }

  @Test
  public void sizeAndKeys() throws Exception {
    SZDB db = db("users");

    // An empty database answers keys with null, not an empty collection.
    assertNull(db.keys());
    db.write(key("a"), bytes("1"));
    db.write(key("b"), bytes("2"));

    assertEquals(2, db.size());
    assertEquals(2, db.keys().size());
    for (Object each: db.keys()) {
      // Arrays compare by identity, so each key is matched by content.
      assertTrue(Arrays.equals(key("a"), (byte[])each) || Arrays.equals(key("b"), (byte[])each));
    }
  }

  @Test
  public void closeAndReopen() throws Exception {
    SZDB db = db("users");

    db.write(key("a"), bytes("1"));
    db.close();

    // The read after close still finds the value written before it.
    assertArrayEquals(bytes("1"), db.read(key("a")));
  }

  private static String log(Runnable runnable) {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    PrintStream err = System.err;

    // The old stream is restored in finally, so a run that throws leaves standard error in place.
    System.setErr(new PrintStream(output, true));
    try {
      runnable.run();
    }
    finally {
      System.setErr(err);
    }

    return output.toString();
  }

  @Test
  public void checkLogsCount() throws Exception {
    SZDB db = db("users");

    db.write(key("a"), bytes("1"));
    db.write(key("b"), bytes("2"));

    // trim drops the printed line separator.
    assertEquals("DEBUG count: 2", log(db::check).trim());
  }

  @Test
  public void cleanKeepsValues() throws Exception {
    SZDB db = db("users");

    for (int i = 0; i < 10; i++) {
      db.write(key("k" + i), bytes("v" + i));
    }
    db.delete(key("k0"));
    db.clean();
    db.write(key("k10"), bytes("v10"));

    // Ten writes, k0 deleted, then k10 added leave ten keys, which clean reports.
    assertEquals("DEBUG count: 10", log(db::clean).trim());

    assertSame(db, db("users"));
    assertEquals(10, db.size());
    for (int i = 1; i <= 10; i++) {
      assertArrayEquals(bytes("v" + i), db("users").read(key("k" + i)));
    }
    // The tilde-named copy that clean makes must not be left behind.
    assertFalse(new File(_folder.getRoot(), "~users.szdb").exists());

    // A folder holding a folder keeps the database's folder from being deleted, so the copy can't
    // be renamed to it.
    _folder.newFolder("users.szdb", "notes", "old");
    // With the rename blocked, clean still reports ten, the values stay readable and the copy is
    // removed.
    assertEquals("DEBUG count: 10", log(db::clean).trim());
    assertArrayEquals(bytes("v1"), db.read(key("k1")));
    assertFalse(new File(_folder.getRoot(), "~users.szdb").exists());
  }

  @Test
  public void deleteRemovesFolder() throws Exception {
    SZDB db = db("users");

    db.write(key("a"), bytes("1"));
    db.delete();

    // Deleting removes the folder and drops the instance, so opening the name again gives a new,
    // empty one.
    assertFalse(new File(_folder.getRoot(), "users.szdb").exists());
    SZDB next = db("users");
    assertNotSame(db, next);
    assertNull(next.read(key("a")));
  }

  @Test
  public void filterListsDatabases() throws Exception {
    db("users");
    db("orders");
    _folder.newFile("notes.txt");

    // The opened databases pass the filter; the plain text file does not.
    String[] names = _folder.getRoot().list(SZDB.Filter);
    Arrays.sort(names);

    assertArrayEquals(new String[] {"orders.szdb", "users.szdb"}, names);
  }

  @Test
  public void releasedDatabaseReopens() throws Exception {
    SZDB db = db("first");

    db.write(key("a"), bytes("1"));
    // Twenty further opens are expected to push first out of the databases kept open, so it comes
    // back as a new instance read from its folder.
    for (int i = 0; i < 20; i++) {
      db("other" + i);
    }

    SZDB next = db("first");
    assertNotSame(db, next);
    assertArrayEquals(bytes("1"), next.read(key("a")));
  }
}
