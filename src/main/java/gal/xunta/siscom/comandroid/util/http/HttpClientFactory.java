/*
 * Builds a plain Apache DefaultHttpClient from the given parameters, with no custom socket or
 * certificate setup.
 */
package gal.xunta.siscom.comandroid.util.http;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class HttpClientFactory {

  public static HttpClient create(HttpParams params) {
    return new DefaultHttpClient(params);
  }

}
