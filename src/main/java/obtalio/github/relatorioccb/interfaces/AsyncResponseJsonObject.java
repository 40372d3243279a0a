/*
 * Callback contract delivering a JSONObject produced by an asynchronous operation when it
 * completes.
 */
package obtalio.github.relatorioccb.interfaces;

import org.json.JSONObject;

public interface AsyncResponseJsonObject {
    void processFinish(JSONObject object);
}
