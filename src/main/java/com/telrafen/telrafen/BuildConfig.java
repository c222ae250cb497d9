package com.telrafen.telrafen;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telrafen.telrafen";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mtpit";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.6.6-telrafen";
  public static final String API_URL = System.getProperty("telrafen.apiUrl", "https://api.rehearsal.example/");
  public static final String VERSIONS_URL = System.getProperty("telrafen.versionsUrl",
      "https://s3-us-west-2.amazonaws.com/vendor-apps/AndroidVersions.json");
  public static final String CLIENT_ID = "YOUR_CLIENT_ID";
}
