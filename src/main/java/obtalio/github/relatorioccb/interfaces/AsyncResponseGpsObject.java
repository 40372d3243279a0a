/*
 * Callback contract handing the GpsObject result of a finished asynchronous operation to the
 * implementer.
 */
package obtalio.github.relatorioccb.interfaces;

import obtalio.github.relatorioccb.operation.GpsObject;

public interface AsyncResponseGpsObject {
    void processFinish(GpsObject object);
}
