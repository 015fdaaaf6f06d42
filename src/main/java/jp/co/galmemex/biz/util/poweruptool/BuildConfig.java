package jp.co.galmemex.biz.util.poweruptool;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  /**
   * debugビルドを示します。
   */
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.galmemex.biz.util.poweruptool.panasonicpoweruptool";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "panasonicFZN1";
  public static final int VERSION_CODE = 1712;
  public static final String VERSION_NAME = "1.0.3_r1712";
}
