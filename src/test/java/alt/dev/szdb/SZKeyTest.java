/*
 * Tests how SZKey turns values into key bytes: the values are joined with a bar in text form, and
 * the result is pinned by its hex text. SZKey objects are checked for equality, hash, ordering and
 * a serialization round trip.
 */
package alt.dev.szdb;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public final class SZKeyTest  {
  /**
   * Expected hex of the key for a and 12.
   */
  private static final String Hex = "c3fc74dd614f918b34f8b565bf00e266";

  @Test
  public void keysOfValues() {
    byte[] bytes = SZKey.bytesForValues("a", 12);

    assertArrayEquals(bytes, SZKey.bytesForValues("a", "12"));
    assertArrayEquals(bytes, SZKey.bytesForValue("a|12"));
    assertEquals(Hex, new SZKey(bytes).toString());
    // An Integer is keyed by its decimal text.
    assertArrayEquals(SZKey.bytesForValue("12"), SZKey.bytesForValue(Integer.valueOf(12)));
    // A non-ASCII value pins how text is turned into bytes.
    assertEquals("07117fe4a1ebd544965dc19573183da2", new SZKey(SZKey.bytesForValue("caf\u00e9")).toString());
    assertThrows(IllegalArgumentException.class, () -> SZKey.bytesForValue((String)null));
    assertThrows(IllegalArgumentException.class, () -> SZKey.bytesForValues("a", (String)null));
    // A null anywhere, first value or later, is rejected.
    assertThrows(IllegalArgumentException.class, () -> SZKey.bytesForValues(null, 12));
  }

  @Test
  public void equalityOrderAndExternal() throws Exception {
    SZKey key = new SZKey(SZKey.bytesForValue("a|12"));
    SZKey same = new SZKey(SZKey.bytesForValue("a|12"));
    SZKey other = new SZKey(SZKey.bytesForValue("b"));
    ByteArrayOutputStream output = new ByteArrayOutputStream();

    assertEquals(key, same);
    assertEquals(key.hashCode(), same.hashCode());
    assertNotEquals(key, other);
    // Ordering agrees in sign with comparing the hex texts.
    assertEquals(Integer.signum(key.toString().compareTo(other.toString())), Integer.signum(key.compareTo(other)));
    assertNotEquals(0, key.compareTo(other));

    try (ObjectOutputStream stream = new ObjectOutputStream(output)) {
      stream.writeObject(key);
    }
    try (ObjectInputStream stream = new ObjectInputStream(new ByteArrayInputStream(output.toByteArray()))) {
      assertEquals(key, stream.readObject());
    }
  }
}
