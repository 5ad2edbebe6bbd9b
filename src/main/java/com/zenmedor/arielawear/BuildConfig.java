package com.zenmedor.arielawear;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zenmedor.arielapro";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 215;
  public static final String VERSION_NAME = "1.3.7.6";
  public static final boolean WEAR_APP = true;
  public static final String FLAVOR = "ariela_pro";
}
