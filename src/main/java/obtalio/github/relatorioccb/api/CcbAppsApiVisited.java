/*
 * Calls the visited_churches endpoints for the session's user: clearing all records, saving or
 * deleting one church, and fetching the list. Each method appends user_id and its other values to
 * the URL, queues a Volley request on CcbAppsApi's shared queue and reports through the callback
 * it receives. Failure is signalled differently per method. destroy_all reports false and
 * syncGetChurches reports null, while syncChurch only shows util.messageRequestFail.
 */
package obtalio.github.relatorioccb.api;

import obtalio.github.relatorioccb.SessionApplication;
import obtalio.github.relatorioccb.interfaces.AsyncResponseBoolean;
import obtalio.github.relatorioccb.interfaces.AsyncResponseJsonArray;
import obtalio.github.relatorioccb.interfaces.AsyncResponseJsonObject;
import obtalio.github.relatorioccb.operation.Congregacao;
import obtalio.github.relatorioccb.utils.Util;

import android.app.Activity;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CcbAppsApiVisited extends Activity {

    private Activity activity;
    private Util util;
    private SessionApplication sessionApp;

    public CcbAppsApiVisited(Activity activity, SessionApplication sessionApp){
        this.activity = activity;
        this.util = new Util(this.activity);
        this.sessionApp = sessionApp;
    }

    /**
     * POSTs with the user id in the query string. Any successful reply reports true, whatever its
     * body.
     */
    public void destroy_all(final AsyncResponseBoolean asyncResponseBoolean){
        String url = CcbAppsApi.getBaseUrl() + "visited_churches/destroy_all.json?API_KEY";
        url += "&user_id=" + this.sessionApp.getUserId();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                asyncResponseBoolean.processFinish(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                asyncResponseBoolean.processFinish(false);
            }
        });
        RequestQueue rQueue = CcbAppsApi.getRequestQueue(this.activity);
        rQueue.add(stringRequest);
    }

    /**
     * type "save" adds save=1. Any other value, null included, adds delete=1. church_id comes from
     * getId_ccbapps, while canticos_id and ccbhinos_id are appended as they are. ondecongregar_id,
     * neighbor, number and zip_code become empty when util.isValid rejects them.
     */
    public void syncChurch(final AsyncResponseJsonObject asyncResponseJsonObject, String type, Congregacao congregacao){
        String url = CcbAppsApi.getBaseUrl() + "visited_churches/sync_church.json?API_KEY";
        url += "&user_id=" + this.sessionApp.getUserId();
        url += "&church_id=" + congregacao.getId_ccbapps();
        url += "&canticos_id=" + congregacao.getId_canticos();
        url += "&ccbhinos_id=" + congregacao.getId_ccbhinos();
        url += "&ondecongregar_id=" + (this.util.isValid(congregacao.getId_ondecongregar()) ? congregacao.getId_ondecongregar() : "");
        url += ("save".equals(type) ? "&save=1" : "&delete=1");
        url += "&neighbor=" + (this.util.isValid(congregacao.getBairro()) ? encodeParam(congregacao.getBairro()) : "");
        url += "&number=" + (this.util.isValid(congregacao.getNumero()) ? encodeParam(congregacao.getNumero()) : "");
        url += "&zip_code=" + (this.util.isValid(congregacao.getCep()) ? encodeParam(congregacao.getCep()) : "");

        final Map<String,String> params = new HashMap<>();

        // The body is built from an empty map, so it is "{}". Because the body is not null, this
        // Volley constructor sends a POST.
        JsonObjectRequest jsonReq = new JsonObjectRequest(url, new JSONObject(params), new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                asyncResponseJsonObject.processFinish(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error the callback is not called at all. Only the failure message from util
                // runs, so a caller waiting on the callback gets no signal.
                util.messageRequestFail();
            }
        });

        RequestQueue requestQueue = CcbAppsApi.getRequestQueue(this.activity);
        requestQueue.add(jsonReq);
    }

    public void syncGetChurches(final AsyncResponseJsonArray asyncResponseJsonArray){
        String url = CcbAppsApi.getBaseUrl() + "visited_churches.json?API_KEY";
        url += "&user_id=" + sessionApp.getUserId();
        // With no method argument and no body, this request is a GET. On success the callback
        // receives the whole array.
        JsonArrayRequest jsonRequest = new JsonArrayRequest(url, new com.android.volley.Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                asyncResponseJsonArray.processFinish(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                asyncResponseJsonArray.processFinish(null);
            }
        });

        RequestQueue requestQueue = CcbAppsApi.getRequestQueue(this.activity);
        requestQueue.add(jsonRequest);
    }

    /**
     * String.valueOf sends a null value as the text "null". Uri.encode percent-encodes spaces and
     * other reserved characters.
     */
    private static String encodeParam(Object value) {
        return Uri.encode(String.valueOf(value));
    }
}
