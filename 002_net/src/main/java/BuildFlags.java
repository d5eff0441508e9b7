public class BuildFlags {
  public static final boolean DEBUG = false;
}
