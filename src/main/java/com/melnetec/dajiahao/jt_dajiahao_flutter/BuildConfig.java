package com.melnetec.dajiahao.jt_dajiahao_flutter;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melnetec.dajiahao";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final String FLAVOR_NAME = "DJH";
  public static final int VERSION_CODE = 25120501;
  public static final String VERSION_NAME = "1.4.1";

  public static final String AppCode = "YOUR_APP_CODE";
  public static final String AppKey = "YOUR_APP_KEY";
  public static final String Product = "YOUR_PRODUCT_ID";
  public static final String Secret = "YOUR_SECRET";
}
