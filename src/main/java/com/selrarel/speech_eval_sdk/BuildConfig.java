package com.selrarel.speech_eval_sdk;

/**
 * 自动生成的配置类
 */
public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String LIBRARY_PACKAGE_NAME = "com.selrarel.speech_eval_sdk";
  public static final String BUILD_TYPE = "release";
  //sdk版本号
  public final static String VersionName = "1.6.2.5";
}
