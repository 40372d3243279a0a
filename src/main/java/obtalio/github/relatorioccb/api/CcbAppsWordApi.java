/*
 * Sends Word records to the words endpoints. It covers creating or updating one word through query
 * parameters, syncing a list as a JSON array body, deleting one word by id, and deleting all of a
 * user's words. Each method queues a Volley request on CcbAppsApi's shared queue and reports
 * through its callback, using null or false for failure. Unlike the church and visited clients, it
 * takes the session per call instead of holding it.
 */
package obtalio.github.relatorioccb.api;

import obtalio.github.relatorioccb.SessionApplication;
import obtalio.github.relatorioccb.interfaces.AsyncResponseBoolean;
import obtalio.github.relatorioccb.interfaces.AsyncResponseJsonArray;
import obtalio.github.relatorioccb.interfaces.AsyncResponseJsonObject;
import obtalio.github.relatorioccb.model.Word;

import android.app.Activity;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CcbAppsWordApi {

    private Activity activity;
    /**
     * Built once at construction. delete_all appends the user id to it.
     */
    private String URL_DESTROY_ALL = CcbAppsApi.getBaseUrl() + "words/destroy_all.json?API_KEY";

    public CcbAppsWordApi(Activity activity){
        this.activity = activity;
    }

    /**
     * A positive id adds "&id=" to the URL to update that word, while 0 or below leaves it out. Id
     * 7 gives "create_update.json?API_KEY&id=7&user_id=…". message, preacher and sent_date are
     * encoded, and the numeric fields are appended as they are.
     */
    public void createOrUpdateWord(final AsyncResponseJsonObject asyncResponseJsonObject, SessionApplication sessionApplication, Word word) {
        String url = "";
        if(word.getId() > 0) {
            url = CcbAppsApi.getBaseUrl() + "words/create_update.json?API_KEY&id=" + word.getId();
        }else{
            url = CcbAppsApi.getBaseUrl() + "words/create_update.json?API_KEY";
        }

        url += "&user_id="+ sessionApplication.getUserId();
        url += "&church_id="+ word.getChurchId();
        url += "&book_ordination="+ word.getBookOrdination();
        url += "&chapter="+ word.getChapter();
        url += "&versicle_from="+ word.getVersicleFrom();
        url += "&versicle_to="+ word.getVersicleTo();
        url += "&message="+ encodeParam(word.getMessage());
        url += "&preacher="+ encodeParam(word.getPreacher());
        url += "&public_type="+ word.getPublicType();
        url += "&sent_date="+ encodeParam(word.getSentDate());

        // The raw empty HashMap serializes to "{}". Because the body is not null, Volley sends
        // this request as a POST.
        final JSONObject jsonObject = new JSONObject(new HashMap());
        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, jsonObject, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                asyncResponseJsonObject.processFinish(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                asyncResponseJsonObject.processFinish(null);
            }
        });

        RequestQueue requestQueue = CcbAppsApi.getRequestQueue(this.activity);
        requestQueue.add(jsonRequest);
    }

    /**
     * Builds one JSON object per word. It carries the same fields as createOrUpdateWord plus id
     * and local_id, so each reply can be matched to a local row. An empty list posts "[]".
     */
    public void syncWords(final AsyncResponseJsonArray asyncResponseJsonArray, List<Word> wordList, SessionApplication sessionApplication){
        JSONArray jsonArray = new JSONArray();
        for (Word word: wordList ) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("user_id", sessionApplication.getUserId());
                jsonObject.put("id", word.getId());
                jsonObject.put("local_id", word.getLocalId());
                jsonObject.put("church_id", word.getChurchId());
                jsonObject.put("book_ordination", word.getBookOrdination());
                jsonObject.put("chapter", word.getChapter());
                jsonObject.put("versicle_from", word.getVersicleFrom());
                jsonObject.put("versicle_to", word.getVersicleTo());
                jsonObject.put("message", word.getMessage());
                jsonObject.put("preacher", word.getPreacher());
                jsonObject.put("public_type", word.getPublicType());
                jsonObject.put("sent_date", word.getSentDate());

                // The object is added only after every put succeeds. If any put throws, the catch
                // below silently drops that word from the batch.
                jsonArray.put(jsonObject);
            }catch (Exception e){}
        }
        String url = CcbAppsApi.getBaseUrl() + "words/sync.json?API_KEY";
        url += "&user_id="+sessionApplication.getUserId();

        // Only user_id goes in the URL, and the word data travels as the JSON array body of the
        // POST.
        JsonArrayRequest jsonRequest = new JsonArrayRequest(Request.Method.POST, url, jsonArray,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        asyncResponseJsonArray.processFinish(response);
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                asyncResponseJsonArray.processFinish(null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                return headers;
            }
            // Falls back to an empty array when the body cannot be parsed
            @Override
            protected com.android.volley.Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                // The charset comes from the Content-Type header through
                // HttpHeaderParser.parseCharset. A reply that is a JSON object, for example, still
                // reaches onResponse as an empty array. Null in the callback therefore means only
                // that the request itself failed.
                JSONArray body = new JSONArray();
                if(response != null) {
                    try {
                        String data = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                        body = new JSONArray(data);
                    } catch (Exception e) {
                        System.out.println("-------");
                    }
                }
                return com.android.volley.Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        RequestQueue requestQueue = CcbAppsApi.getRequestQueue(this.activity);
        requestQueue.add(jsonRequest);
    }

    /**
     * Sends a DELETE to words/<id>.json, so id 7 targets words/7.json. Any successful reply
     * reports true.
     */
    public void delete(int id, final AsyncResponseBoolean asyncResponse){
        String url = CcbAppsApi.getBaseUrl() + "words/"+id+".json?API_KEY";
        StringRequest stringRequest = new StringRequest(Request.Method.DELETE, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                asyncResponse.processFinish(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                asyncResponse.processFinish(false);
            }
        });
        RequestQueue rQueue = CcbAppsApi.getRequestQueue(this.activity);
        rQueue.add(stringRequest);
    }

    private static String encodeParam(Object value) {
        return Uri.encode(String.valueOf(value));
    }

    /**
     * Uses the userId argument rather than a session and sends a DELETE. Success reports true, and
     * any Volley error reports false.
     */
    public void delete_all(int userId, final AsyncResponseBoolean asyncResponse){
        String url = URL_DESTROY_ALL + "&user_id="+userId;
        StringRequest stringRequest = new StringRequest(Request.Method.DELETE, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                asyncResponse.processFinish(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                asyncResponse.processFinish(false);
            }
        });
        RequestQueue rQueue = CcbAppsApi.getRequestQueue(this.activity);
        rQueue.add(stringRequest);
    }
}
