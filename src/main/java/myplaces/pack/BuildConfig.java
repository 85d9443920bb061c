package myplaces.pack;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
