package app.calvofen.ets;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "app.calvofen.ets";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "0.1.12";
  public static final String TRIAL_URL = System.getProperty("ets.trial.url", "https://203.0.113.10:18443/v1/trial");
  public static final String INVITE_HOST = "invite.example";
}
