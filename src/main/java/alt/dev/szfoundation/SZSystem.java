package alt.dev.szfoundation;

/**
 *  System helpers.
 *
 *
 */
public final class SZSystem  {

  /**
   *  Runs the garbage collector, letting unreachable file handles go.
   *
   */
  public static void gc() {
    // This is only a request; the JVM may not collect anything.
    System.gc();
  }
}
