package alt.dev.szfoundation;

import java.util.Arrays;

/**
 *  Byte array helpers.
 *
 *
 */
public final class SZByte  {

  /**
   *  Hash code of the contents, consistent with Arrays.equals.
   *
   */
  public static int hashCodeForBytes(byte[] bytes) {
    // Equal contents give equal hashes, and a null array gives 0.
    return Arrays.hashCode(bytes);
  }
}
