package jp.co.talvito.rfmeister;

/**
 * Automatic  build configuration for the "rfmeister_onpre" app.
 */
public final class BuildConfig {
  //Do not modify this class!
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.talvito.rfmeister_onpre";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 30701;
  public static final String VERSION_NAME = "3.7.1";
}
