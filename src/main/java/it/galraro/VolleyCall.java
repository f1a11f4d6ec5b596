/*
 * Builds Volley requests that send a string body and read the reply as a JSONObject or a
 * JSONArray, with an optional Authorization header, and runs them on one process-wide queue
 * created on first use. Both request kinds extend Call, which turns the reply text into the result
 * and maps failures to a DataErrorResponse, so each kind only supplies parse and the completion
 * call it makes. Callers build a request with setupObjectRequest or setupArrayRequest, then hand
 * it to addToRequestQueue.
 */
package it.galraro;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.google.gson.Gson;

import it.galraro.engine.DataErrorResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Posts a JSON body to the web service: a 2xx answer is a success (object or array), anything else
// an error carrying the server's DataErrorResponse, or an empty one when there is none.
public class VolleyCall {

    /**
     * Static, so every VolleyCall shares one queue; its disk cache sits in the cache directory of
     * whichever context queued first.
     */
    private static RequestQueue requestQueue;
    private Context ctx;

    public interface VolleyCallCompletion {

        /**
         * Only one of result and arrayResult is set, by request kind; message is always null from
         * the requests built here.
         */
        void onSucces(JSONObject result, JSONArray arrayResult, String message);

        void onError(DataErrorResponse errorResponse);
    }

    public VolleyCall(Context ctx) {
        this.ctx = ctx;
    }

    public Request<JSONObject> setupObjectRequest(boolean auth, String authValue, int method, String url, String body, final VolleyCallCompletion completion) {
        return new Call<JSONObject>(auth, authValue, method, url, body, completion) {
            @Override
            JSONObject parse(String text) throws Exception {
                return new JSONObject(text);
            }

            @Override
            protected void deliverResponse(JSONObject response) {
                completion.onSucces(response, null, null);
            }
        };
    }

    public Request<JSONArray> setupArrayRequest(boolean auth, String authValue, int method, String url, String body, final VolleyCallCompletion completion) {
        return new Call<JSONArray>(auth, authValue, method, url, body, completion) {
            @Override
            JSONArray parse(String text) throws Exception {
                return new JSONArray(text);
            }

            @Override
            protected void deliverResponse(JSONArray response) {
                completion.onSucces(null, response, null);
            }
        };
    }

    public <T> void addToRequestQueue(Request<T> request) {
        if (requestQueue == null) {
            // start must run before added requests get dispatched.
            requestQueue = new RequestQueue(new DiskBasedCache(new File(ctx.getCacheDir(), "volley")), new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        requestQueue.add(request);
    }

    private abstract static class Call<T> extends JsonRequest<T> {
        private boolean auth;
        private String authValue;

        Call(boolean auth, String authValue, int method, String url, String body, final VolleyCallCompletion completion) {
            // No success listener is passed because each subclass overrides deliverResponse
            // instead.
            super(method, url, body, null, error -> {
                DataErrorResponse errorResponse = null;
                NetworkResponse response = error.networkResponse;
                try {
                    // With no response (no connection, timeout) or a body Gson cannot read, an
                    // empty DataErrorResponse is sent, so onError never gets null.
                    if (response != null && response.data != null)
                        errorResponse = new Gson().fromJson(new String(response.data, StandardCharsets.UTF_8), DataErrorResponse.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                completion.onError(errorResponse != null ? errorResponse : new DataErrorResponse());
            });
            this.auth = auth;
            this.authValue = authValue;
        }

        abstract T parse(String text) throws Exception;

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> headers = new HashMap<>();
            // authValue goes out exactly as given; nothing is prefixed to it.
            if (auth)
                headers.put("Authorization", authValue);
            return headers;
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            try {
                // A body that fails to parse becomes a ParseError and ends in the error listener
                // above; the cache entry is built from the response headers.
                return Response.success(parse(new String(response.data, StandardCharsets.UTF_8)), HttpHeaderParser.parseCacheHeaders(response));
            } catch (Exception e) {
                return Response.error(new ParseError(e));
            }
        }
    }
}
