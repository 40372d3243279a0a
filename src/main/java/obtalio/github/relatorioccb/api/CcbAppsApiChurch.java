/*
 * Wraps the server calls about one church, whose id is fixed at construction, on the base URL that
 * CcbAppsApi supplies. Each public method adds parameters to a fixed endpoint, builds a Volley
 * request and adds it to the queue from CcbAppsApi.getRequestQueue. The result arrives later
 * through the callback passed in, never as a return value. Text values pass through encodeParam
 * before joining the URL, while ids are appended as they are. In this file every error listener
 * calls its callback once, with null, false or "error" standing for failure.
 */
package obtalio.github.relatorioccb.api;

import obtalio.github.relatorioccb.SessionApplication;
import obtalio.github.relatorioccb.interfaces.AsyncResponseBoolean;
import obtalio.github.relatorioccb.interfaces.AsyncResponseJsonObject;
import obtalio.github.relatorioccb.interfaces.AsyncResponseString;
import obtalio.github.relatorioccb.operation.Congregacao;
import obtalio.github.relatorioccb.utils.Util;
import obtalio.github.relatorioccb.utils.VolleyMultipartRequest;

import android.app.Activity;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CcbAppsApiChurch extends Activity {

    /**
     * Each endpoint string already opens its query with ?API_KEY, so every parameter added later
     * starts with &. The base URL is read once, when field initializers run at construction.
     */
    private String URL_GET_CHURCH = CcbAppsApi.getBaseUrl() + "churches/show_details.json?API_KEY";
    private String URL_GET_CHURCH_IMAGES_WITH_APPS = CcbAppsApi.getBaseUrl() + "church_images/with_apps.json?API_KEY";

    private String URL_POST_REPORT_CHURCH_IMAGE_SITUATION = CcbAppsApi.getBaseUrl() + "church_images/update_situation.json?API_KEY";
    private SessionApplication sessionApp;
    private Activity classActivity;
    private int churchId;
    private Util util;

    /**
     * The activity serves both as the Util context and as the context for the shared request
     * queue. churchId is used by every call on this instance.
     */
    public CcbAppsApiChurch(Activity activity, SessionApplication sessionApp, int churchId){
        this.classActivity = activity;
        this.sessionApp = sessionApp;
        this.churchId = churchId;
        this.util = new Util(this.classActivity);
    }

    /**
     * Sends a GET for the church's details. updated_at is added only when util.isNullOrEmpty
     * reports the congregation's atualizacao as present. For church 12 with an update value, the
     * URL ends "&church_id=12&updated_at=" followed by the encoded value. Without one, it ends at
     * "&church_id=12".
     */
    public void getChurchDetails(final AsyncResponseJsonObject asyncResponseJsonObject, Congregacao congregacao){
        String url = URL_GET_CHURCH + "&church_id=" + this.churchId;
        if(!this.util.isNullOrEmpty(congregacao.getAtualizacao())){
            url += "&updated_at=" + encodeParam(congregacao.getAtualizacao());
        }

        JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET,
                url, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                asyncResponseJsonObject.processFinish(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A null JSON object is the only failure signal, so callers must check for null
                // before reading the response.
                asyncResponseJsonObject.processFinish(null);
            }
        });

        RequestQueue requestQueue = CcbAppsApi.getRequestQueue(this.classActivity);
        requestQueue.add(jsonReq);
    }

    /**
     * POSTs with every value in the query string and no form body. situation is always 2 here. The
     * reason is encoded, so "no photo" is sent as "no%20photo".
     */
    public void postReportChurchImageSituation(final AsyncResponseBoolean asyncResponseBoolean, String reason){
        String url = URL_POST_REPORT_CHURCH_IMAGE_SITUATION;
        url += "&church_id=" + this.churchId;
        url += "&situation=2";
        url += "&reason_situation=" + encodeParam(reason);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The response body is ignored, so any successful reply reports true.
                asyncResponseBoolean.processFinish(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                asyncResponseBoolean.processFinish(false);
            }
        });
        RequestQueue rQueue = CcbAppsApi.getRequestQueue(this.classActivity);
        rQueue.add(stringRequest);
    }

    public void postChurchImage(final AsyncResponseString asyncResponseString, final byte[] imgData, final String imgExtension){
        // The file name is the current epoch milliseconds plus the extension, for example 1000 and
        // "jpg" give "1000.jpg". The same name goes into the URL and into the multipart part, so
        // the two always match.
        final String imageName = System.currentTimeMillis()+"."+imgExtension;

        String URL = CcbAppsApi.getBaseUrl() + "church_images/create_aws.json?API_KEY";
        URL += "&user_id="+ sessionApp.getUserId();
        URL += "&church_id="+ this.churchId;
        URL += "&origin_id=1";
        URL += "&image_name="+ encodeParam(imageName);

        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, URL,
                new com.android.volley.Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        try {
                            // Decodes the bytes with the platform default charset and hands the
                            // raw text to the caller unparsed.
                            String jsonString = new String(response.data);
                            asyncResponseString.processFinish(jsonString);
                        }catch (Exception e) {
                            // The literal string "error" stands for failure, both here and in the
                            // error listener below.
                            asyncResponseString.processFinish("error");
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        asyncResponseString.processFinish("error");
                    }
                }) {
            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                params.put("image_data", new DataPart(imageName, imgData));
                return params;
            }
        };
        RequestQueue requestQueue = CcbAppsApi.getRequestQueue(this.classActivity);
        requestQueue.add(multipartRequest);
    }

    /**
     * When allImages is false, store_id, situation and app_id are each fixed to 1 to narrow the
     * result. When it is true, those filters are left out.
     */
    public void getChurchImages(
            final AsyncResponseJsonObject asyncResponseJsonObject, boolean allImages, Congregacao congregacao){
        String url = URL_GET_CHURCH_IMAGES_WITH_APPS;
        url+= "&church_id=" + this.churchId;

        if(!allImages) {
            url += "&store_id=1";
            url += "&situation=1";
            url += "&app_id=1";
        }

        url+= "&canticos_id=" + congregacao.getId_canticos();
        url+= "&ondecongregar_id=" + congregacao.getId_ondecongregar();
        url+= "&ccbhinos_id=" + congregacao.getId_ccbhinos();
        // neighbor, number and zip_code are always present. Each one is empty when util.isValid
        // rejects the value, giving for example "&neighbor=&number=12".
        url+= "&neighbor=" + ( this.util.isValid(congregacao.getBairro()) ? encodeParam(congregacao.getBairro()) : "" );
        url+= "&number=" + ( this.util.isValid(congregacao.getNumero()) ? encodeParam(congregacao.getNumero()) : "" );
        url+= "&zip_code=" + ( this.util.isValid(congregacao.getCep()) ? encodeParam(congregacao.getCep()) : "" );

        JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET,
                url, null, new com.android.volley.Response.Listener<JSONObject>() {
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

        RequestQueue requestQueue = CcbAppsApi.getRequestQueue(this.classActivity);
        requestQueue.add(jsonReq);
    }

    /**
     * String.valueOf turns null into the text "null", so a null value is sent as "null" rather
     * than as an empty value. Uri.encode leaves letters, digits and _-!.~'()* as they are and
     * percent-encodes the rest, so "Rua A" becomes "Rua%20A".
     */
    private static String encodeParam(Object value) {
        return Uri.encode(String.valueOf(value));
    }
}
