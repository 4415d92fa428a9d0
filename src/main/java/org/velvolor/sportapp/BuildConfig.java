package org.velvolor.sportapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "org.velvolor.sportapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 34;
  public static final String VERSION_NAME = "3.6.8";
  // Fields from build type: release
  public static final String API_URL = "https://api.equestrian.example/";
  public static final String ECS_URL = "https://ecs.equestrian.example/";
  public static final boolean FIREBASE_ANALYTICS = true;
  public static final String TEAM_REPORT_BASE_URL = "https://team-reporting.equestrian.example/mobile_login";
  public static final String COUNTRIES_LIST_FILE = "countries.json";
  public static final String CORE_APP_URL = "https://data.equestrian.example";
  public static final String URL_RSS_FEI_NEWS = "https://inside.equestrian.example/tv_news";
  public static final boolean TEAM_REPORT = true;
}
