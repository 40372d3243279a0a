/*
 * Callback contract delivering a JSONArray produced by an asynchronous operation when it
 * completes.
 */
package obtalio.github.relatorioccb.interfaces;

import org.json.JSONArray;

public interface AsyncResponseJsonArray
{
	void processFinish(JSONArray output);
}
