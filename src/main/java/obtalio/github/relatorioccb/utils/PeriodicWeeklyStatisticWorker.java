/*
 * Runs in the background and, when the weekly statistic setting is on, fetches 30-day statistics
 * from the API and posts a notification with one of five messages picked at random, which opens
 * the state screen. The request and the notification are built in a callback posted to the main
 * looper, so doWork returns success before the response arrives. No notification appears if the
 * response is null or any of its five fields is missing or not a number.
 */
package obtalio.github.relatorioccb.utils;

import obtalio.github.relatorioccb.EstadoController;
import obtalio.github.relatorioccb.R;
import obtalio.github.relatorioccb.api.CcbAppsApi;
import obtalio.github.relatorioccb.interfaces.AsyncResponseJsonObject;
import obtalio.github.relatorioccb.operation.SettingOperations;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class PeriodicWeeklyStatisticWorker extends Worker {

    private Context appContext;
    private Context classContext;

    public PeriodicWeeklyStatisticWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.classContext = context;
    }

    @Override
    public Result doWork() {
        appContext = getApplicationContext();

        try {
            SettingOperations so = new SettingOperations();
            boolean isActive = so.isWeeklyStatisticActive(appContext);
            if (isActive) {
                NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

                // isWeeklyNotification is set to true here. Request code 102 differs from the 100
                // used by the proximity worker, so the two pending intents do not cancel each
                // other.
                final Intent intent = new Intent(appContext, EstadoController.class);
                intent.putExtra("isWeeklyNotification", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                final PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 102, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                Handler handler = new Handler(Looper.getMainLooper());
                // The API call starts on the main thread, and processFinish runs after this worker
                // may already have finished.
                handler.post(() -> {
                    CcbAppsApi ccbAppApi = new CcbAppsApi(null, null, 0);
                    ccbAppApi.getStatistics(new AsyncResponseJsonObject() {
                        @Override
                        public void processFinish(JSONObject output) {
                            if(output != null) {
                                try {
                                    // getInt throws JSONException for a missing or non-numeric
                                    // key; the catch below then drops the whole notification.
                                    int updated_created = output.getInt("updated_created");
                                    int qty_images = output.getInt("qty_images");
                                    int qty_visited = output.getInt("qty_visited");
                                    int qty_words = output.getInt("qty_words");
                                    int total = output.getInt("total");
                                    ArrayList<String> textsList = new ArrayList<>();
                                    textsList.add(updated_created + " novas atualizações de igrejas nos últimos 30 dias! Acompanhe! :)");
                                    textsList.add(qty_images + " novas fotos de igrejas nos últimos 30 dias! Venha ver! :)");
                                    textsList.add(qty_visited + " novas marcações de visitas nos últimos 30 dias! Abra agora e veja :)");
                                    textsList.add(qty_words + " novas Palavras enviadas nos últimos 30 dias! Abra agora e veja :)");
                                    textsList.add(total + " atualizações, fotos, visitas e Palavras nos últimos 30 dias :). Acompanhe agora!");
                                    // Pick one of the messages at random
                                    Collections.shuffle(textsList);
                                    String notificationText = textsList.get(0);

                                    NotificationCompat.Builder notification = new NotificationCompat.Builder(appContext, "channel_1")
                                            .setContentIntent(pendingIntent)
                                            .setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), R.drawable.icon_ccb))
                                            .setContentTitle("Relatório CCB da Semana")
                                            .setContentText(notificationText)
                                            .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                                            .setAutoCancel(true);
                                    notification.setSmallIcon(getNotificationIcon());
                                    // Id 102 replaces last week's notification without touching
                                    // the proximity notification, which uses id 100.
                                    notificationManager.notify(102, notification.build());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, appContext);
                });
            }
        } catch (Exception err) {
            // Only catches exceptions thrown before the post; exceptions inside the callback
            // happen later, outside this try.
            System.out.print(err.getMessage());
        }
        return Result.success();
    }

    @SuppressWarnings("deprecation")
    private int getNotificationIcon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.ic_stat_church_with_flag;
        }
        return R.drawable.icon_ccb_small_notification;
    }
}
