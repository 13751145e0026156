package alroNia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "iboxpro.iboxpro";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 248;
  public static final String VERSION_NAME = "2.48";
}
