package gal.xunta.siscom.comandroid;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "gal.xunta.siscom.comandroid";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "amtegaPrd";
  public static final int VERSION_CODE = 11800;
  public static final String VERSION_NAME = "1.18.0";
  public static final String URL_PROTECCION_DATOS = "https://web.app.example/comweb/loginPage#homeDatos";
  public static final String PING_TIMEOUT = "4000";
  public static final String SERVIDOR_NUBE_REST = "https://api.app.example/pub-subastas";
  public static final String ENCRYPT = "aes";
  public static final boolean SSL_AUTOSIGNED = false;
}
