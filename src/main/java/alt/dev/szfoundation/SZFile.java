/*
 * Filters file names by a fixed ending, as File.list needs when listing a directory.
 */
package alt.dev.szfoundation;

import java.io.File;
import java.io.FilenameFilter;

/**
 *  File helpers.
 *
 *
 */
public final class SZFile  {

  // SZFile.SuffixFilter

  /**
   *  Accepts the names ending with suffix.
   *
   */
  public static final class SuffixFilter implements FilenameFilter  {
    private String _suffix = null;

    public SuffixFilter(String suffix) {
      super();

      _suffix = suffix;
    }

    public boolean accept(File directory, String name) {
      // Only the name is tested, case-sensitively; the directory argument is ignored.
      return name.endsWith(_suffix);
    }
  }
}
