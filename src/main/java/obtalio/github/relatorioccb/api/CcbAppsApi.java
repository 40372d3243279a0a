/*
 * Sends the app's requests to its web API through one shared Volley queue: statistics, audit
 * counts, login, single-column user updates, subscriptions and church validations. JSON calls go
 * through getJsonObject, which gives the delegate the parsed object, or null on any error. Form
 * posts go through postString, which reports only success or failure, while postChurchValidation
 * reports the HTTP status code. Church requests carry the fields built by churchParams, including
 * the request type from the constructor or setRequestType, so that value must be set before a
 * church call.
 */
package obtalio.github.relatorioccb.api;

import obtalio.github.relatorioccb.SessionApplication;
import obtalio.github.relatorioccb.interfaces.AsyncResponseBoolean;
import obtalio.github.relatorioccb.interfaces.AsyncResponseJsonObject;
import obtalio.github.relatorioccb.interfaces.AsyncResponseString;
import obtalio.github.relatorioccb.operation.Congregacao;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.android.billingclient.api.Purchase;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CcbAppsApi {

    // Endereço da API (a propriedade de sistema "relatorioccb.api.url" o substitui)
    public static String getBaseUrl() {
        // Endpoint paths are appended straight onto this value, so an override must end with "/".
        return System.getProperty("relatorioccb.api.url", "http://localhost:8089/");
    }

    /**
     * Created on first use and then shared by every instance.
     */
    private static RequestQueue requestQueue;

    // Uma só fila de requisições para todo o app: cada fila criada inicia as suas próprias threads
    public static synchronized RequestQueue getRequestQueue(Context context) {
        // synchronized stops two threads from both seeing null and each creating its own queue.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        return requestQueue;
    }

    /**
     * Built as each instance is created, so a changed system property only affects instances made
     * afterwards. Calls add their parameters after these with "&".
     */
    private String URL_STATISTICS = getBaseUrl() + "statistics.json?API_KEY";
    private String URL_AUDIT_QTY = getBaseUrl() + "audits/qty.json?API_KEY";
    private String URL_CHURCH_VALIDATION = getBaseUrl() + "churches/validation.json?API_KEY";
    private String URL_UPDATE_COLUMN = getBaseUrl() + "users/update_column.json?API_KEY";
    private String URL_SUBSCRIPTION = getBaseUrl() + "subscriptions.json?API_KEY";
    private String URL_LOGIN = getBaseUrl() + "users/login.json?API_KEY";

    private SessionApplication sessionApp;
    private Activity activity;
    private int requestType; // 1 criação, 2 edição, 3 remoção, 4 registro imediato

    public CcbAppsApi(SessionApplication sessionApp, Activity activity, int requestType){
        this.sessionApp = sessionApp;
        this.activity = activity;
        this.requestType = requestType;
    }

    /**
     * Lets one instance send several church requests of different types one after another.
     */
    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public void getStatistics(final AsyncResponseJsonObject asyncResponseJsonObject, Context context){
        getJsonObject(asyncResponseJsonObject, Request.Method.GET, URL_STATISTICS, null, context);
    }

    public void getAuditQty(final AsyncResponseJsonObject asyncResponseJsonObject, int userId){
        // The user id is appended without encoding, since an int holds only digits and a sign.
        getJsonObject(asyncResponseJsonObject, Request.Method.GET, URL_AUDIT_QTY + "&user_id=" + userId, null, this.activity);
    }

    public void login(final AsyncResponseJsonObject asyncResponseJsonObject, String name, String email){
        // Name and e-mail travel in the query string, percent-encoded, while the POST body is an
        // empty JSON object.
        String url = URL_LOGIN + "&name=" + encodeParam(name) + "&email=" + encodeParam(email);
        getJsonObject(asyncResponseJsonObject, Request.Method.POST, url, new JSONObject(), this.activity);
    }

    public void postUpdateColumn(final AsyncResponseJsonObject asyncResponseJsonObject, int userId, String column, String value){
        String url = URL_UPDATE_COLUMN;
        url += "&user_id=" + userId;
        url += "&column=" + encodeParam(column);
        url += "&value=" + encodeParam(value);
        getJsonObject(asyncResponseJsonObject, Request.Method.POST, url, new JSONObject(), this.activity);
    }

    // Envia a igreja para validação; o delegate recebe o status HTTP ("200" ok) ou null sem resposta
    public void postChurchValidation(final AsyncResponseString asyncResponseString, Congregacao congregacao, List<String> districtNames){
        final Map<String, String> params = churchParams(congregacao, districtNames);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_CHURCH_VALIDATION, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                asyncResponseString.processFinish(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An error that carries a response passes its code, such as "500". A timeout or
                // lost connection has no network response and passes null.
                asyncResponseString.processFinish(error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : null);
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Replaces the response body with its status code, so onResponse receives text
                // such as "200" instead of the server's content.
                return Response.success(String.valueOf(response.statusCode), HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        RequestQueue rQueue = getRequestQueue(this.activity);
        rQueue.add(stringRequest);
    }

    public void sendStringPostChurchValidation(Congregacao congregacao, List<String> districtNames){
        // Sends the same form fields as postChurchValidation but has no delegate, so the outcome
        // is never reported.
        postString(null, URL_CHURCH_VALIDATION, churchParams(congregacao, districtNames));
    }

    public void postChurchValidationRemotion(final AsyncResponseBoolean asyncResponseBoolean, Congregacao congregacao, List<String> districtNames){
        postString(asyncResponseBoolean, URL_CHURCH_VALIDATION, churchParams(congregacao, districtNames));
    }

    // Registra na nuvem a igreja que ainda não tem id: responde {"id"} ou {"error"}
    public void postChurchValidationInstantly(final AsyncResponseJsonObject asyncResponseJsonObject, Congregacao congregacao, List<String> districtNames){
        // Sends the fields as a JSON body instead of form parameters. Every map value is a string,
        // so numbers and flags arrive as text.
        JSONObject body = new JSONObject(churchParams(congregacao, districtNames));
        getJsonObject(asyncResponseJsonObject, Request.Method.POST, URL_CHURCH_VALIDATION, body, this.activity);
    }

    public void postSubscription(Purchase purchase, int status){
        Map<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(this.sessionApp.getUserId()));
        params.put("status", String.valueOf(status));
        // Without a purchase, only the user id and the status are sent.
        if(purchase != null){
            params.put("type_id", String.valueOf(this.sessionApp.getTypeIdByName()));
            params.put("paid_value", this.sessionApp.getPaidValue());
            params.put("sku", purchase.getSku());
            params.put("purchase_token", purchase.getPurchaseToken());
        }
        postString(null, URL_SUBSCRIPTION, params);
    }

    /**
     * districtNames must hold at least three entries, in the order country, state, city, or get
     * throws IndexOutOfBoundsException. put turns every value into a string, so booleans become
     * "true" or "false" and null getter results become "".
     */
    private Map<String, String> churchParams(Congregacao congregacao, List<String> districtNames){
        Map<String, String> params = new HashMap<>();
        put(params, "request_type", this.requestType);
        put(params, "user_id", this.sessionApp.getUserId());
        put(params, "church_id", congregacao.getId_ccbapps());
        put(params, "canticos_id", congregacao.getId_canticos());
        put(params, "ccbhinos_id", congregacao.getId_ccbhinos());
        put(params, "ondecongregar_id", congregacao.getId_ondecongregar());
        put(params, "city_id", congregacao.getCidade_id());
        put(params, "country", districtNames.get(0));
        put(params, "state", districtNames.get(1));
        put(params, "city", districtNames.get(2));
        put(params, "neighbor", congregacao.getBairro());
        put(params, "address", congregacao.getEndereco());
        put(params, "number", congregacao.getNumero());
        put(params, "complement", congregacao.getComplemento());
        put(params, "phone", congregacao.getTelefone());
        put(params, "zip_code", congregacao.getCep());
        put(params, "zip_code_box", congregacao.getCaixa_postal());
        put(params, "musical_essay", congregacao.getEnsaio());
        put(params, "cults", congregacao.getCultos());
        put(params, "rjm", congregacao.getRjm());
        put(params, "elder", congregacao.getAnciao());
        put(params, "deacon", congregacao.getDiacono());
        put(params, "cooperator", congregacao.getCooperador());
        put(params, "cooperator_rjm", congregacao.getCooperadorJm());
        put(params, "regional_music_manager", congregacao.getRegional());
        put(params, "local_music_manager", congregacao.getEncarregado());
        put(params, "property", congregacao.getPropriedades());
        put(params, "locality", congregacao.getLocality());
        put(params, "situation", congregacao.getSituation());
        put(params, "tsda", congregacao.isTsda());
        put(params, "central", congregacao.isCentral());
        put(params, "parking", congregacao.isParking());
        return params;
    }

    // Volley não aceita valores nulos em getParams()
    private static void put(Map<String, String> params, String key, Object value){
        params.put(key, value == null ? "" : String.valueOf(value));
    }

    /**
     * Every error, whatever its cause, reaches the delegate as null, so each delegate must check
     * for null before reading the response. The context is used only to fetch the shared queue.
     */
    private void getJsonObject(final AsyncResponseJsonObject asyncResponseJsonObject, int method, String url, JSONObject body, Context context){
        JsonObjectRequest jsonReq = new JsonObjectRequest(method, url, body, new com.android.volley.Response.Listener<JSONObject>() {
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
        RequestQueue requestQueue = getRequestQueue(context);
        requestQueue.add(jsonReq);
    }

    /**
     * Any successful response counts as true, whatever its body. A null delegate means nobody
     * hears the result.
     */
    private void postString(final AsyncResponseBoolean asyncResponseBoolean, String url, final Map<String, String> params){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(asyncResponseBoolean != null) asyncResponseBoolean.processFinish(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(asyncResponseBoolean != null) asyncResponseBoolean.processFinish(false);
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        RequestQueue rQueue = getRequestQueue(this.activity);
        rQueue.add(stringRequest);
    }

    /**
     * String.valueOf turns ints into digits, then Uri.encode percent-escapes reserved characters,
     * so "a b&c" becomes "a%20b%26c".
     */
    private static String encodeParam(Object value) {
        return Uri.encode(String.valueOf(value));
    }
}
