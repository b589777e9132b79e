package app.config;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obnozo.wanasa";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 39;
  public static final String VERSION_NAME = "2.2.4";
  public static final boolean ENABLE_LOGGING = false;
}
