import alt.dev.szdb.SZDB;
import alt.dev.szdb.SZKey;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 *  Opens the database "example" in the folder given first; writes each name=value argument and
 *  reads each bare name, printing the value now stored for it, then the database's size.
 *
 */
public final class Example  {

  /**
   * The first argument is the folder holding the database; each later argument is either
   * "name=value" or a bare "name".
   */
  public static void main(String[] arguments) throws Exception {
    SZDB db = SZDB.dbWithNameInDirectory("example", new File(arguments[0]));

    for (int i = 1; i < arguments.length; i++) {
      // The limit of 2 keeps any later '=' inside the value, so "a=b=c" writes "b=c" under "a". A
      // bare name gives a single part.
      String[] parts = arguments[i].split("=", 2);
      byte[] key = SZKey.bytesForValue(parts[0]);

      if (parts.length == 2) {
        db.write(key, parts[1].getBytes(StandardCharsets.UTF_8));
      }

      // This read also runs after a write, so it prints the value just stored.
      byte[] value = db.read(key);
      System.out.println(parts[0] + ": " + (value != null ? new String(value, StandardCharsets.UTF_8) : null));
    }

    System.out.println("size: " + db.size());
    db.close();
  }
}
