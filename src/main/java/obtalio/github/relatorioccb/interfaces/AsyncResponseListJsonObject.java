/*
 * Callback contract whose onSuccess receives a list of JSONObject responses from asynchronous
 * work.
 */
package obtalio.github.relatorioccb.interfaces;

import java.util.List;

import org.json.JSONObject;

public interface AsyncResponseListJsonObject {
    void onSuccess(List<JSONObject> finishedResponseList);
}
