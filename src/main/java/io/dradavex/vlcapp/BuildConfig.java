package io.dradavex.vlcapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.dradavex.vlcapp";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.7.0";
  public static final int VERSION_CODE = 8;
  public static final String API_URL = "https://cms.example/";
  public static final String API_CUSTOMER_NUMBER = "YOUR_CUSTOMER_NUMBER";
  public static final String API_WORKSPACE = "Sample Workspace";
  public static final String TOKEN_USERNAME = "YOUR_TOKEN_USERNAME";
  public static final String TOKEN_PASSWORD = "YOUR_TOKEN_PASSWORD";
  public static final String FOCCAL_URL = "https://service.example/";
  public static final String FOCCAL_USERNAME = "YOUR_FOCCAL_USERNAME";
  public static final String FOCCAL_PASSWORD = "YOUR_FOCCAL_PASSWORD";
  public static final String FOCCAL_LICENCE_NUMBER = "YOUR_FOCCAL_LICENCE_NUMBER";
}
