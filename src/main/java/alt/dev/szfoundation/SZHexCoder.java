package alt.dev.szfoundation;

import java.util.HexFormat;

/**
 *  Hex text of bytes.
 *
 *
 */
public final class SZHexCoder  {

  /**
   *  Lowercase hex, two digits per byte.
   *
   */
  public static String encode(byte[] bytes) {
    // Bytes {0x0a, 0xff} give "0aff", and an empty array gives "".
    return HexFormat.of().formatHex(bytes);
  }
}
