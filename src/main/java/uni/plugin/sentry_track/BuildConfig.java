package uni.plugin.sentry_track;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "uni.plugin.sentry_track";
  public static final String BUILD_TYPE = "debug";
}
