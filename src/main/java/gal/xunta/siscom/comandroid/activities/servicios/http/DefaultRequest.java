package gal.xunta.siscom.comandroid.activities.servicios.http;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * Volley request whose answer is the body as text. The url is relative to the REST server that
 * RestClient holds; null headers or params leave Volley's defaults.
 */
public class DefaultRequest extends Request<String> {

    private final Map<String, String> cabeceras;
    private final Map<String, String> parametros;
    private final Response.Listener<String> listener;

    public DefaultRequest(int method, String url, Map<String, String> cabeceras, Map<String, String> parametros,
                          Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, obtenerUrlAbsoluta(url), errorListener);
        this.cabeceras = cabeceras;
        this.parametros = parametros;
        this.listener = listener;
    }

    private static String obtenerUrlAbsoluta(String url) {
        // The base is refreshed first, so a change of server since the last request is used.
        RestClient.setBaseUrl();
        return RestClient.getAbsoluteUrl(url);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return cabeceras != null ? cabeceras : super.getHeaders();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return parametros != null ? parametros : super.getParams();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // The server answers JSON, so UTF-8 applies when the answer names no charset.
        String cuerpo = new String(response.data,
                Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
        return Response.success(cuerpo, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
