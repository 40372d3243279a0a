/*
 * Callback contract delivering a String result from an asynchronous operation when it completes.
 */
package obtalio.github.relatorioccb.interfaces;

public interface AsyncResponseString
{
	void processFinish(String output);
}
