package com.telnevel.aos;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.telnevel.aos";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "prod";

  public static final int VERSION_CODE = 2;

  public static final String VERSION_NAME = "1.0.1";

  public static final Boolean IS_REAL = true;


  //URL Host
  public static final String SERVER_URL = "http://wms.client.example/";
  public static final String MAIN_URL = "/bm/client/main/main.do";

  //Update Host
  public static final String VERSION_URL = "https://www.vendor.example/";
  public static final String VERSION_FILE = "atoz/wms/client/release/client_release_update";


}
