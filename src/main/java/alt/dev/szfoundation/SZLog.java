package alt.dev.szfoundation;

/**
 *  Log writing one line per message, with its level, to standard error.
 *
 *
 */
public final class SZLog  {

  public static void debug(String message) {
    System.err.println("DEBUG " + message);
  }

  public static void warning(Exception exception) {
    // This prints the exception's class and message only, with no stack trace.
    System.err.println("WARNING " + exception);
  }

  public static void error(Exception exception) {
    System.err.println("ERROR " + exception);
  }
}
