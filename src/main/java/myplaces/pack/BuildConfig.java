package myplaces.pack;

public final class BuildConfig {
  public final static boolean DEBUG = false;
  /** The app's web server; the system property myplaces.server points it elsewhere (tests and runs: the stand-in). */
  public final static String SERVER = System.getProperty("myplaces.server", "https://www.server.example");
  /** Google's Places web service; the system property myplaces.places points it elsewhere. */
  public final static String PLACES = System.getProperty("myplaces.places", "https://maps.googleapis.com");
}
