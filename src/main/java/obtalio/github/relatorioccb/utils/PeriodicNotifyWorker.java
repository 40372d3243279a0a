/*
 * Runs in the background and, when the notification setting is on, looks up the nearest
 * congregation to the saved coordinates and posts a notification that opens the address screen for
 * it. doWork opens the database into a new session and builds the city and congregation
 * operations, then calls simpleFindChurchInProximity. That call fills the latitude and longitude
 * fields, then the congregacao field through getChurchFromRadius and getChurchInRadius, and doWork
 * reads congregacao afterwards. The search therefore needs appContext and both operations objects
 * set first. Failures go to the error API, and the run reports success whether or not a
 * notification was sent.
 */
package obtalio.github.relatorioccb.utils;

import obtalio.github.relatorioccb.EnderecoController;
import obtalio.github.relatorioccb.R;
import obtalio.github.relatorioccb.SessionApplication;
import obtalio.github.relatorioccb.api.CcbAppsApiErrors;
import obtalio.github.relatorioccb.operation.CidadeOperations;
import obtalio.github.relatorioccb.operation.Congregacao;
import obtalio.github.relatorioccb.operation.CongregacaoOperations;
import obtalio.github.relatorioccb.operation.SettingOperations;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class PeriodicNotifyWorker extends Worker {

    private static final String TAG = "PeriodicNotifyWorker";
    private Context appContext;
    private Context classContext;

    private CidadeOperations cidadeOperations;
    private CongregacaoOperations congregacaoOperations;

    /**
     * Result of the latest search; null means nothing was found, and doWork then skips the
     * notification.
     */
    private Congregacao congregacao = null;
    private SessionApplication sessionApp;

    /**
     * Search centre, 0.0 until set from the saved coordinates or from a Location passed to
     * getChurchFromRadius.
     */
    private double mapRouteLongitude = 0.0;
    private double mapRouteLatitude = 0.0;

    public PeriodicNotifyWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.classContext = context;
        Log.e(TAG, "PeriodicNotifyWorker: constructor called");
    }

    @Override
    public Result doWork() {
        appContext = getApplicationContext();
        // A new session is made on each run, so its database must be set before the operations
        // objects that take the session are built.
        sessionApp = new SessionApplication();
        try {
            sessionApp.setDatabase(DataBaseHelper.prepareDatabaseAndSessionSimple(appContext));
            cidadeOperations = new CidadeOperations(sessionApp);
            congregacaoOperations = new CongregacaoOperations(sessionApp);

            SettingOperations so = new SettingOperations();
            final boolean isActive = so.isNotificationActive(appContext);

            // When notifications are disabled, no search or notification happens, but the Glide
            // cleanup below still runs.
            if (isActive) {
                simpleFindChurchInProximity();

                if (congregacao != null) {
                    NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    String cityNome = cidadeOperations.getCidadeNomePorId(congregacao.getCidade_id() + "");
                    final Intent intent = new Intent(appContext, EnderecoController.class);
                    intent.putExtra("bairro", congregacao.getBairro());
                    intent.putExtra("cidade", congregacao.getCidade_id() + "");
                    intent.putExtra("nomeCidade", cityNome);
                    intent.putExtra("notification", "true");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Request code 100 with FLAG_CANCEL_CURRENT replaces any earlier pending
                    // intent with that code, so a tap carries this run's bairro and city extras.
                    PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 100, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                    String textoNotificacao = congregacao.getEndereco();

                    // The number is appended only when present: an address "Rua A" with number
                    // "12" gives "Rua A, 12", and an empty number leaves "Rua A".
                    if (congregacao.getNumero() != null && !congregacao.getNumero().isEmpty()) {
                        textoNotificacao += ", " + congregacao.getNumero();
                    }

                    NotificationCompat.Builder notification = new NotificationCompat.Builder(appContext, "channel_1")
                            .setContentIntent(pendingIntent)
                            .setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), R.drawable.icon_ccb))
                            .setContentTitle(congregacao.getBairro())
                            .setContentText("Culto hoje em " + textoNotificacao)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText("Culto hoje em " + textoNotificacao))
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setAutoCancel(true);

                    notification.setSmallIcon(getNotificationIcon());

                    // Notification id 100 replaces the one shown by an earlier run instead of
                    // stacking a second one.
                    notificationManager.notify(100, notification.build());
                } else {
                    System.out.println("=0=-0=-0=-0=-0");
                }
            }

        } catch (Exception err) {
            // Reporting has its own try so that a failure while sending the error does not skip
            // the cleanup and the success result.
            System.out.print(err.getMessage());
            try {
                CcbAppsApiErrors errors = new CcbAppsApiErrors();
                errors.sendError(appContext, sessionApp, "PeriodicNotifyWorker.doWork()", err.getMessage(), "Erro na notificação");
            } catch (Exception ignored) {
            }
        }

        try {
            // Glide's clearMemory has to run on the main thread, so it is posted to the main
            // looper rather than called from the worker thread.
            new Handler(Looper.getMainLooper()).post(() -> Glide.get(appContext).clearMemory());
            new ClearGlideCacheAsyncTask(appContext).execute();
        } catch (Exception e) {
        }
        return Result.success();
    }

    /**
     * Reads the saved position and searches from it; with no saved position congregacao keeps its
     * previous value.
     */
    public void simpleFindChurchInProximity() {
        SettingOperations sOps = new SettingOperations();
        // Expects "latitude,longitude": "-23.5, -46.6" gives -23.5 and -46.6 after trimming. A
        // malformed value throws, and doWork catches the exception.
        String coords = sOps.getCoordinates(appContext, null);
        if(!coords.isEmpty()){
            mapRouteLatitude = Double.parseDouble(coords.split(",")[0].trim());
            mapRouteLongitude = Double.parseDouble(coords.split(",")[1].trim());
            getChurchFromRadius(null);
        }
    }

    /**
     * When a Location is given, it becomes the search centre and is saved under lastLatitude and
     * lastLongitude, and a failed save is ignored. From this file the method is only called with
     * null.
     */
    private void getChurchFromRadius(Location location) {

        if(location != null) {
            mapRouteLatitude = location.getLatitude();
            mapRouteLongitude = location.getLongitude();
            try {
                SettingOperations sOps = new SettingOperations();
                sOps.genericUpdateString(appContext, "lastLatitude", String.valueOf(mapRouteLatitude));
                sOps.genericUpdateString(appContext, "lastLongitude", String.valueOf(mapRouteLongitude));
            } catch (Exception e) {
            }
        }

        // Widen the search radius step by step until a church is found
        congregacao = getChurchInRadius(0);

        // Radii are tried in the order 0, 3, 4, 5, and the first non-null result is kept; if all
        // four fail, congregacao stays null.
        if (congregacao == null) {
            congregacao = getChurchInRadius(3);
            if (congregacao == null) {
                congregacao = getChurchInRadius(4);
                if (congregacao == null) {
                    congregacao = getChurchInRadius(5);
                }
            }
        }
    }

    /**
     * Any exception, from the geocoder lookup or the database, returns null, which the caller
     * treats as nothing found at this radius and moves on to the next one.
     */
    public Congregacao getChurchInRadius(int radius) {
        try {
            String cityId = tryFindCityId();

            // The geocoder gave no usable city, so the city id is taken from the coordinates
            // through the database.
            if (cityId.isEmpty()) {
                cityId = congregacaoOperations.getCidadeIdPelaCoordenada(mapRouteLatitude, mapRouteLongitude);
            }
            return congregacaoOperations.getNearstChurch(mapRouteLatitude, mapRouteLongitude, radius, cityId);
        } catch (Exception err) {
            return null;
        }
    }

    /**
     * Returns the city id as a string, or "" when the geocoder fails, returns no address, gives no
     * admin area, or the name has no match.
     */
    public String tryFindCityId() {
        Geocoder geocoder = new Geocoder(appContext, Locale.getDefault());
        List<Address> addresses = null;
        try {
            addresses = geocoder.getFromLocation(mapRouteLatitude, mapRouteLongitude, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }

        String cityId = "";
        String cityName;

        if (addresses != null && !addresses.isEmpty() && addresses.get(0).getAdminArea() != null) {

            cityName = addresses.get(0).getSubAdminArea();
            if (cityName == null && addresses.get(0).getAddressLine(1) != null) {
                cityName = addresses.get(0).getAddressLine(1).split("-")[0].trim();
            }
            if (cityName == null) {
                cityName = addresses.get(0).getLocality();
            }
            if (cityName != null) {
                cityId = String.valueOf(cidadeOperations.getCidadeIdPorNome(cityName));
            }
            // A looked-up id of 0 counts as no match and becomes "", so the caller falls back to
            // the coordinate lookup.
            if (cityId.equals("0")) {
                cityId = "";
            }
        }

        return cityId;
    }

    @SuppressWarnings("deprecation")
    private int getNotificationIcon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.ic_stat_church_with_flag;
        }
        return R.drawable.icon_ccb_small_notification;
    }
}
