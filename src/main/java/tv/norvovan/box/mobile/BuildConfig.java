package tv.norvovan.box.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tv.norvovan.box.mobile";
  public static final String APK_SIGN_SHA256 = "cfdfe56939cf8724537f0df96ed52392ae5988bf37fba57faba5d5dda96e1cbf";
  public static final String BUILD_TYPE = "release";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final int VERSION_CODE = 227001;
  public static final String VERSION_NAME = "2.0.05";
  public static final long BUILD_TIMESTAMP = 1789955130552L;
}
