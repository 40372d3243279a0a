package obtalio.github.relatorioccb;

import static org.robolectric.Shadows.shadowOf;

import obtalio.github.relatorioccb.stubs.ApiServer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public final class TestUtil {

    private TestUtil() {
    }

    /** Starts the API stand-in on a free port and points the app's API address at it. */
    public static ApiServer startApi() {
        // Port 0 lets the system pick a free port, so runs never clash on a fixed one.
        ApiServer server = ApiServer.start(0);
        System.setProperty("relatorioccb.api.url", server.getUrl());
        return server;
    }

    /** Runs the main looper (where Volley delivers its answers) until done is true; fails after 10 s. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // The deadline is wall-clock time, as Volley works on its own threads and not on the
        // paused looper clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling before each check delivers answers posted since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("no answer within 10 s");
            // The short pause lets Volley's background threads move on between passes.
            Thread.sleep(20);
        }
    }

    /** Robolectric's networks have no type name; a device names them "WIFI" / "MOBILE", which the app reads. */
    public static void nameNetworks(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : manager.getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName",
                    info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
    }

    /** Named networks (as a device has them), connected or not. */
    public static void network(Context context, boolean on) {
        nameNetworks(context);
        for (NetworkInfo info : ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        }
    }

    /** The Volley request queues running in this sandbox (each has one cache thread). */
    public static long requestQueues() {
        // Each started queue has one CacheDispatcher thread, so this counts queues; a queue made
        // per request would raise it.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.CacheDispatcher).count();
    }

    /** The title of the latest alert dialog. */
    public static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }
}
