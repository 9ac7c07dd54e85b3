package alt.dev.szfoundation;

/**
 *  Settings of a class, read from the system properties "<class name>.<key>".
 *
 *
 */
public final class SZConfiguration  {
  private String _name = null;

  /**
   *  Settings of type.
   *
   */
  public static SZConfiguration get(Class type) {
    return new SZConfiguration(type.getName());
  }

  /**
   *  Designated.
   *
   */
  private SZConfiguration(String name) {
    super();

    _name = name;
  }

  /**
   *  Integer set for key, or defaultValue if none is set.
   *
   */
  public int get(String key, int defaultValue) {
    // The property name is the class name, a dot and the key. A missing or unparsable value gives
    // defaultValue. Integer.decode rules apply, so "0x10" reads as 16.
    return Integer.getInteger(_name + "." + key, defaultValue);
  }
}
