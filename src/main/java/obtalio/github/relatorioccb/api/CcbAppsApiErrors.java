/*
 * Sends an error report to the ghost_errors endpoint as a fire-and-forget POST. Both listeners are
 * empty, so the caller learns nothing about the outcome and failed reports are dropped. The form
 * fields are built in getParams, which Volley calls when it writes the request body. The Context
 * argument, not this Activity, supplies both the request queue and the device id.
 */
package obtalio.github.relatorioccb.api;

import obtalio.github.relatorioccb.SessionApplication;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class CcbAppsApiErrors extends Activity {

    private String URL_GHOST_ERROR = CcbAppsApi.getBaseUrl() + "ghost_errors.json?API_KEY";

    /**
     * Volley calls getParams when it sends the request, not inside this method. The user id and
     * version code are therefore read from sessionApp at send time.
     */
    public void sendError(final Context classActivity, final SessionApplication sessionApp, final String classLocation, final String errorMessage, final String query){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_GHOST_ERROR, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {}
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {}
        }){
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String,String>();
                // app_id is fixed to 1 for every report.
                params.put("app_id","1");
                params.put("user_id",String.valueOf(sessionApp.getUserId()));
                // The device id is Settings.Secure.ANDROID_ID, read through the application
                // context.
                params.put("device_uuid", Settings.Secure.getString(classActivity.getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID));
                params.put("error_message", errorMessage);
                params.put("class_location", classLocation);
                params.put("version_code", String.valueOf(sessionApp.getVersionCode()));
                params.put("query", query);
                return params;
            }
        };
        RequestQueue rQueue = CcbAppsApi.getRequestQueue(classActivity);
        rQueue.add(stringRequest);
    }
}
