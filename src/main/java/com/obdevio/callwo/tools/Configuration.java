package com.obdevio.callwo.tools;

/**
 * Database settings; oldVersion starts at -1, below any real version.
 */
public class Configuration {
  public static final String DB_NAME = "citys.db";
  public static final int DB_VERSION = 1;

  public static final String DB_PATH = "schema";
  public static int oldVersion = -1;

  /** The system property "callwo.server" (read once) points the app at another server, e.g. the stand-in. */
  public static final String SERVER = System.getProperty("callwo.server");
  public static final String API_URL = SERVER == null ? "https://api.example/client/api" : SERVER + "/api";
  public static final String APP_URL = SERVER == null ? "http://app.example" : SERVER;
  
}
