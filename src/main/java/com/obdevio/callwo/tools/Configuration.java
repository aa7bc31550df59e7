package com.obdevio.callwo.tools;

/**
 * Database settings; oldVersion starts at -1, below any real version.
 */
public class Configuration {
  public static final String DB_NAME = "citys.db";
  public static final int DB_VERSION = 1;

  public static final String DB_PATH = "schema";
  public static int oldVersion = -1;
  
}
