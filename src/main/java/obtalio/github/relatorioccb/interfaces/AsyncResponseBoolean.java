/*
 * Callback contract that receives a boolean result once an asynchronous operation finishes.
 */
package obtalio.github.relatorioccb.interfaces;

public interface AsyncResponseBoolean
{
	void processFinish(boolean output);
}
