/*
 * Apache HTTP client whose HTTPS connections trust only servers whose certificates chain to one of
 * two CA certificates bundled as application assets. DefaultHttpClient asks
 * createClientConnectionManager for its connection manager. That method registers plain HTTP on
 * port 80, and HTTPS on port 443 with the socket factory from createSSLSocketFactory. The assets
 * are read through ClienteAndroid's context, so that context must exist before the manager is
 * first created.
 */
package gal.xunta.siscom.comandroid.util.http;

import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

public class MyHttpClient extends DefaultHttpClient {

  public MyHttpClient(HttpParams params) {
    super(params);
  }

  @Override
  protected ClientConnectionManager createClientConnectionManager() {
    SchemeRegistry registry = new SchemeRegistry();
    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    // The HTTPS factory is built here, so a failure to read or parse either asset reaches the
    // caller as a RuntimeException from connection-manager creation.
    registry.register(new Scheme("https", createSSLSocketFactory(), 443));
    HttpParams params = getParams();
    // Reuses the params already set by the constructor, and the thread-safe manager lets one
    // client serve several threads.
    return new ThreadSafeClientConnManager(params, registry);
  }

  private SSLSocketFactory createSSLSocketFactory() {
    SSLSocketFactory factory = null;
    try {
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      InputStream caInput = ClienteAndroid.getContext().getAssets().open("amtega-stg-prdrootca01.pem");
      InputStream caInput2 = ClienteAndroid.getContext().getAssets().open("globalsign_R3.pem");
      Certificate ca01 = cf.generateCertificate(caInput);
      Certificate ca02 = cf.generateCertificate(caInput2);
      System.out.println("ca01=" + ((X509Certificate) ca01).getSubjectDN());
      System.out.println("ca02=" + ((X509Certificate) ca02).getSubjectDN());

      // Create a KeyStore containing our trusted CAs
      String keyStoreType = KeyStore.getDefaultType();
      KeyStore keyStore = KeyStore.getInstance(keyStoreType);
      // Loading with nulls creates an empty in-memory store; setCertificateEntry would throw on a
      // KeyStore that was never loaded.
      keyStore.load(null, null);
      keyStore.setCertificateEntry("prdrootca01", ca01);
      keyStore.setCertificateEntry("GlobalSign Root CA - R3", ca02);
      // The store is used as trust material, so a server chain must end at one of the two entries
      // added above.
      factory = new SSLSocketFactory(keyStore);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return factory;
  }

}
