/*
 * Keeps one shared Volley request queue and one request as static state. initRequestQueue must run
 * before doRequest, and defaultRequest must be assigned before it is queued. Connections in this
 * queue do not follow redirects, so a redirect response reaches Volley unchanged.
 */
package gal.xunta.siscom.comandroid.activities.servicios.http;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import gal.xunta.siscom.comandroid.aplicacion.ClienteAndroid;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class RestClient {

    public enum Request { DEFAULT }

    static String BASE_URL;

    public static RequestQueue requestQueue;
    public static DefaultRequest defaultRequest;

    public static void initRequestQueue(Context context) {
        requestQueue = Volley.newRequestQueue(context, new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                HttpURLConnection connection = super.createConnection(url);
                connection.setInstanceFollowRedirects(false);
                return connection;
            }
        });
    }

    public static void setBaseUrl() {
        // Copies the server address from ClienteAndroid whenever it differs. getAbsoluteUrl joins
        // it to the relative part with no separator, so one side must supply the slash.
        if (BASE_URL == null || !BASE_URL.equals(ClienteAndroid.getServidorRest())) {
            BASE_URL = ClienteAndroid.getServidorRest();
        }
    }

    static String getAbsoluteUrl(String relativeUrl) {
        return BASE_URL + relativeUrl;
    }

    public static void doRequest(Request request) {
        switch (request) {
            case DEFAULT:
                requestQueue.add(defaultRequest);
        }
    }

    public static Gson getGson() {
        // Builds a new Gson with default settings on every call.
        return new GsonBuilder().create();
    }

}
