/*
 * Turns strings and numbers into MD5 digest keys and wraps such byte arrays as comparable,
 * externalizable values. The static methods hash text: numbers become text through toString, and a
 * value-context pair is joined with a separator before hashing. An instance holds its byte array
 * through setBytes, which also caches the hash code, so equality, hashing and ordering all rest on
 * those bytes. The public no-argument constructor leaves the key empty until readExternal fills
 * it.
 */
package alt.dev.szdb;

import alt.dev.szfoundation.SZByte;
import alt.dev.szfoundation.SZHexCoder;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 *  Database key based on MD5 128 bits keys.
 *
 *
 */
public final class SZKey implements Comparable, Externalizable  {
  private static final String MessageDigestName = "MD5";
  private static final String Separator = "|";
  public static final int Length = 32;
  private static final long serialVersionUID = 4231979907679569669L;

  private byte[] _bytes = null;
  /**
   * Transient, so it is not serialized; readExternal recomputes it through setBytes.
   */
  private transient int _hashCode = 0;

  /**
   *  Designated; for Externalizable.
   *
   */
  public SZKey() {
    super();
  }

  SZKey(byte[] bytes) {
    this();

    this.setBytes(bytes);
  }

  /**
   *  Key for value.
   *
   */
  public static byte[] bytesForValue(Number value)  {
    if (value != null) {
      // Keys depend only on the number's text, so Integer 5 and Long 5 both hash "5" and give the
      // same key.
      return SZKey.bytesForValue(value.toString());
    }
    else {
      throw new IllegalArgumentException("SZKey.bytesForValue: null value.");
    }
  }

  /**
   *  Key for value.
   *
   */
  public static byte[] bytesForValue(String value)  {
    if (value != null) {
      try {
        // Hashes the text's UTF-8 bytes, so the same string gives the same key on every system.
        return MessageDigest.getInstance(MessageDigestName).digest(value.getBytes("UTF-8"));
      }
      catch (Exception ex) {
        // Checked exceptions from the digest lookup or the UTF-8 encoding are rethrown unchecked.
        throw new RuntimeException("SZKey.bytesForValue: " + ex);
      }
    }
    else {
      throw new IllegalArgumentException("SZKey.bytesForValue: null value.");
    }
  }

  /**
   *  Key for value and context.
   *
   */
  public static byte[] bytesForValues(String value, Number context)  {
    if (value != null) {
      if (context != null) {
        // Example: value "a" with context 7 hashes the text "a|7". A separator inside the value is
        // not escaped, so ("a|b", "c") and ("a", "b|c") hash the same text.
        return SZKey.bytesForValue(value + SZKey.Separator + context);
      }
      else {
        throw new IllegalArgumentException("SZKey.bytesForValues: null other value.");
      }
    }
    else {
      throw new IllegalArgumentException("SZKey.bytesForValues: null value.");
    }
  }

  /**
   *  Key for value and context.
   *
   */
  public static byte[] bytesForValues(String value, String context) {
    if (value != null) {
      if (context != null) {
        return SZKey.bytesForValue(value + SZKey.Separator + context);
      }
      else {
        throw new IllegalArgumentException("SZKey.bytesForValues: null other value.");
      }
    }
    else {
      throw new IllegalArgumentException("SZKey.bytesForValues: null value.");
    }
  }

  private byte[] bytes() {
    return _bytes;
  }

  private void setBytes(byte[] bytes)  {
    if (bytes != null) {
      _bytes = bytes;
      // Computed once here, so hashCode() only returns the stored value.
      _hashCode = SZByte.hashCodeForBytes(_bytes);
    }
    else {
      throw new IllegalArgumentException("SZKey.setBytes: null value.");
    }
  }

  // equality

  public int hashCode() {
    return _hashCode;
  }

  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    else
    if (object instanceof SZKey) {
      // Compares array contents, so two keys built from equal digests are equal.
      return Arrays.equals(this.bytes(), ((SZKey)object).bytes());
    }
    else {
      return false;
    }
  }

  public String toString() {
    return SZHexCoder.encode(this.bytes());
  }

  public int compareTo(Object object) {
    if (object != null) {
      // Orders by hex text and compares against the argument's toString, so an argument that is
      // not an SZKey is compared by its string form.
      return this.toString().compareTo(object.toString());
    }
    else {
      throw new IllegalArgumentException("SZKey.compareTo: null object.");
    }
  }

  // Externalizable

  public void writeExternal(ObjectOutput output) throws IOException {
    // The length goes out as a 16-bit value ahead of the raw bytes, and readExternal reads them
    // back in that order.
    output.writeShort(_bytes.length);
    output.write(_bytes);
  }

  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    _bytes = new byte[input.readShort()];
    input.readFully(_bytes);

    this.setBytes(_bytes);
  }
}
