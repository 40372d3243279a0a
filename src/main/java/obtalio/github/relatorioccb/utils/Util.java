/*
 * Bundles UI, networking, date, location, image-file and app-launch helpers around one Activity
 * given to the constructor, which most instance methods use as their context for toasts, dialogs,
 * intents, system services and window flags. Remote lists are fetched through the shared Volley
 * queue from CcbAppsApi, turned into a list of JSONObject and handed to an
 * AsyncResponseListJsonObject, with null standing for any error. Several methods post delayed work
 * on a new Handler (Glide clearing, removing location updates, closing a progress dialog), so they
 * must be called on a thread that has a Looper. Settings such as full screen and rating are kept
 * both in SessionApplication and, through SettingOperations, in saved settings.
 */
package obtalio.github.relatorioccb.utils;

import obtalio.github.relatorioccb.R;
import obtalio.github.relatorioccb.SessionApplication;
import obtalio.github.relatorioccb.api.CcbAppsApi;
import obtalio.github.relatorioccb.interfaces.AsyncResponseListJsonObject;
import obtalio.github.relatorioccb.model.State;
import obtalio.github.relatorioccb.operation.SettingOperations;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.bumptech.glide.Glide;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.Collator;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only constructor takes an Activity, so instances are built with new Util(activity); every
 * instance method that shows UI or reads system services goes through that stored activity unless
 * it takes its own Context or Activity argument.
 */
public class Util extends Activity {

    /**
     * Set once by the constructor and never reassigned; a null activity makes almost every
     * instance method throw.
     */
    private Activity activity;

    public Util(Activity activity){
        this.activity = activity;
    }

    /**
     * Builds a notification that closes when tapped, on channel "channel_1", with the full message
     * in expanded big-text style, and posts it under the fixed id 101, so each call replaces the
     * notification left by the previous call instead of adding a new one. Resources and the
     * notification service come from the context argument, not from the stored activity.
     */
    public void basicNotification(Context context, String title, final String message){

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "channel_1")
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.icon_ccb))
                        .setContentTitle(title)
                        .setContentText(message)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(message))
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setAutoCancel(true);

        builder.setSmallIcon(getNotificationIcon());

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // notificationId is a unique int for each notification that you must define
        notificationManager.notify(101, builder.build());
    }

    /**
     * Chooses the small status-bar icon by API level: one drawable from Lollipop (API 21) on,
     * another below it.
     */
    private int getNotificationIcon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            return R.drawable.ic_stat_church_with_flag;
        } else {
            return R.drawable.icon_ccb_small_notification;
        }
    }

    /**
     * Schedules instantClearGlide 30000 ms (30 s) later on the calling thread's Looper; it returns
     * at once, and nothing here can cancel the pending run.
     */
    public void prepareClearGlide() {

        final Handler finishHandler = new Handler();

        int timeFinish = 30000;

        finishHandler.postDelayed(new Runnable() {
            public void run() {

                instantClearGlide();

            }
        }, timeFinish);
    }

    /**
     * Glide's memory cache has to be cleared on the main thread, hence runOnUiThread, while
     * ClearGlideCacheAsyncTask runs separately with the application context; neither step waits
     * for the other.
     */
    public void instantClearGlide() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Glide.get(activity.getApplicationContext()).clearMemory();

                System.out.println("-------------------------- clearMemory!!!");
            }
        });

        new ClearGlideCacheAsyncTask(activity.getApplicationContext()).execute();
    }

    /**
     * Builds the request URL by plain concatenation, so param must already hold its own separators
     * and encoding. The request goes onto the shared queue for the stored activity, and the
     * callback gets either the converted list or null.
     */
    public void getVolleyList(final AsyncResponseListJsonObject result,
                              String url, String param) {

        String link = obtalio.github.relatorioccb.api.CcbAppsApi.getBaseUrl();

        // Example: url "states" and param "&id=3" give the base URL, then "states", then the fixed
        // query literal, then "&id=3", with nothing inserted between them.
        url = link + url + "?YOUR_API_KEY" + param;

        JsonArrayRequest jsObjRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                List<JSONObject> fullList = convertJsonArrayToJsonObject(response);

                result.onSuccess(fullList);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Errors reuse onSuccess instead of a separate failure method, so callers tell
                // failure apart only by null; an empty list is a valid empty answer.
                result.onSuccess(null);

            }
        });

        RequestQueue requestQueue = CcbAppsApi.getRequestQueue(activity);

        requestQueue.add(jsObjRequest);

    }

    /**
     * Copies each element that is a JSON object into a new list in array order. Elements that are
     * not objects make getJSONObject throw, are logged and skipped, so the list can be shorter
     * than the array: [{"a":1}, 5, {"b":2}] gives two objects. jsonArray must not be null.
     */
    public List<JSONObject> convertJsonArrayToJsonObject(JSONArray jsonArray) {

        List<JSONObject> listData = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                listData.add(jsonArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return listData;
    }

    /**
     * Goes through upperCase, so a null text shows an empty long toast instead of throwing.
     */
    public void message(String text){
        Toast.makeText(activity, upperCase(text),  Toast.LENGTH_LONG).show();
    }

    /**
     * Null becomes "" rather than throwing; other text is upper-cased with the default locale,
     * e.g. "olá" becomes "OLÁ".
     */
    public String upperCase(String text) {

        if(text != null){
            text = text.toUpperCase();
        }
        else text = "";

        return text;
    }

    /**
     * The message/rfc822 type limits handlers to email apps; recipient and subject are fixed and
     * the body is empty. If no app accepts the intent, a short toast replaces the crash.
     */
    public void sendEmail() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"support@mail.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, "Relatório CCB - Sugestões/Opiniões");
        i.putExtra(Intent.EXTRA_TEXT   , "");
        try {
            activity.startActivity(i);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(activity, "Não existe gerenciador de email para o envio.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * content is parsed as HTML, so tags such as <b> render and a bare < or & in plain text may be
     * misread; the single button only closes the dialog.
     */
    public void alertbox(String title, String content){

        new MaterialAlertDialogBuilder(activity)
                .setTitle(title)
                .setMessage(Html.fromHtml(content))
                .setPositiveButton("Ok, continuar", null)
                .show();
    }

    /**
     * The two buttons hand off to openFacebook and openInstagram; dismissing the dialog does
     * nothing else.
     */
    public void alertSocial() {

        new MaterialAlertDialogBuilder(activity)
                .setTitle("Já conhece nossas Redes Sociais?")
                .setIcon(R.drawable.icon_ccb)
                .setMessage("Venha conhecer nossas páginas no Facebook e Instagram :) ")
                .setPositiveButton("Facebook", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        openFacebook();
                    }
                })
                .setNeutralButton("Instagram", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        openInstagram();
                    }
                })
                .show();
    }

    /**
     * lenght goes straight to Toast.makeText, so it should be Toast.LENGTH_SHORT or
     * Toast.LENGTH_LONG; the toast is centred with no offset.
     */
    public void messageCenter(String text, int lenght){
        Toast toast = Toast.makeText(activity, text, lenght);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Snackbar.make throws when the view has no suitable parent; that and any other exception here
     * is swallowed, so a failed snackbar is silent.
     */
    public void snackBar(View view, String text){

        try {
            Snackbar.make(view, text, Snackbar.LENGTH_LONG)
                    .show();
        } catch(Exception ex){}
    }

    /**
     * Same as snackBar, with the short duration.
     */
    public void snackBarShort(View view, String text){

        try {
            Snackbar.make(view, text, Snackbar.LENGTH_SHORT)
                    .show();
        } catch(Exception ex){}
    }

    /**
     * Only builds the view intent; the caller starts it. FLAG_ACTIVITY_NEW_TASK lets it be
     * launched from a context that is not an activity.
     */
    public Intent linkToWithFlag(String link){
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse( link ) ) ;
        i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) ;

        return i;
    }

    /**
     * Returns a new TreeMap ordered by an English Collator instead of raw char codes, so keys "b",
     * "Á", "a" come out as a, Á, b; the argument map is not changed. If the collator ranks two
     * keys equal, only one entry survives, holding the later value.
     */
    public static Map<String, String> sortThisByKey(Map<String, String> map) {
        TreeMap<String, String> sorted = new TreeMap<>(Collator.getInstance(Locale.ENGLISH));
        sorted.putAll(map);
        map = sorted;

        return map;
    }

    /**
     * Sorts in place with a US Collator at PRIMARY strength, which ignores case and accents:
     * "maria", "Ana", "Álvaro" becomes Álvaro, Ana, maria. Collections.sort is stable, so names
     * equal at that strength keep their input order.
     */
    public void sortList(List<String> list){
        Collator col = Collator.getInstance(Locale.US);
        col.setStrength(Collator.PRIMARY);

        Collections.sort(list, col);
    }

    /**
     * Sorts in place by name after NFD decomposition, which splits an accented letter into its
     * base letter and a combining mark before a case-insensitive char-by-char compare. Example:
     * "Ceará" and "Acre" differ at C vs A, so Acre comes first; "Amapá" becomes "Amapa" plus a
     * mark and sorts right after a plain "Amapa". A null name throws.
     */
    public void sortListStateName(List<State> statesList) {

        Comparator<State> name = new Comparator<State>() {
            @Override
            public int compare(State lhs, State rhs) {

                String compLHS = Normalizer.normalize(lhs.getName(), Normalizer.Form.NFD),
                        compRHS = Normalizer.normalize(rhs.getName(), Normalizer.Form.NFD);


                return compLHS.compareToIgnoreCase(compRHS);

            }
        };

        Collections.sort(statesList, name);

    }

    /**
     * Scans every network entry and returns true if any WIFI or MOBILE entry reports isConnected;
     * entries of other types are not counted. Both flags are only ever set to true, so one
     * connected entry of either kind is enough.
     */
    public boolean connectedToInternet(){

        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();

        boolean wifi = false, internet = false;

        for (NetworkInfo netInfo : allNetworkInfo) {
            if (netInfo.getTypeName().equalsIgnoreCase("WIFI")) {
                if (netInfo.isConnected())
                    wifi = true;
            }

            if (netInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (netInfo.isConnected())
                    internet = true;
            }

        }

        if(internet || wifi)
            return true;
        else return false;
    }

    /**
     * Delegates with the application context, so it behaves exactly like getBestLocationByContext.
     */
    public Location getBestLocation() {

        return getBestLocationByContext(activity.getApplicationContext());

    }

    /**
     * Reads the last known fixes of the enabled GPS and network providers and returns the more
     * accurate one, or the only non-null one, or else the fused last location, which can still be
     * null. Location permission must already be granted (see hasLocationPermission), and the
     * calling thread needs a Looper for requestLocationUpdates and the Handler.
     */
    public Location getBestLocationByContext(Context context){

        Location gps_loc=null,network_loc=null,final_loc=null;

        final LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        LocationListener listener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {}

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        };

        // The listener ignores every callback, so this registration only keeps the GPS provider
        // requested for 10000 ms until the posted removeUpdates; the values returned below come
        // from getLastKnownLocation, not from this listener.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);

        final Handler finishHandler = new Handler();

        int timeFinish = 10000;

        finishHandler.postDelayed(new Runnable() {
            public void run() {

                locationManager.removeUpdates(listener);

            }
        }, timeFinish);

        boolean gps_enabled=false;
        boolean network_enabled=false;

        gps_enabled=locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        network_enabled=locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if(gps_enabled)
            gps_loc=locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if(network_enabled)
            network_loc=locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        // Worked case: GPS 20 m against network 35 m picks GPS; equal values pick network because
        // the test is >=.
        if(gps_loc!=null && network_loc!=null){
            // a smaller accuracy value means a more accurate location
            if(gps_loc.getAccuracy()>=network_loc.getAccuracy())
                final_loc=network_loc;
            else
                final_loc=gps_loc;

        }else{

            if(gps_loc!=null){
                final_loc=gps_loc;
            }else if(network_loc!=null){
                final_loc=network_loc;
            }

        }

        // Fallback used only when neither provider has a cached fix: a GoogleApiClient with
        // LocationServices is built and the fused API is asked for its last location.
        if(final_loc == null){

            GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .build();

            final_loc= LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }

        return final_loc;
    }

    /**
     * Parses dd/MM/yy and maps Calendar.DAY_OF_WEEK (Sunday 1 to Saturday 7) minus one onto the
     * name array, so index 0 is Domingo. Example: "01/01/24" is a Monday, index 1,
     * "Segunda-Feira". Any failure, null input included, leaves the index at -1 and returns "".
     */
    public String getWeekDayByDate(String dateStr){

        String[] daysWeek = {"Domingo", "Segunda-Feira", "Terça-Feira", "Quarta-Feira", "Quinta-Feira",
                "Sexta-Feira", "Sábado"};

        List listWeek = Arrays.asList(daysWeek);

        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy");

        Date date = null;

        int indexdayWeek = -1;

        try {

            date = format.parse(dateStr);

            Calendar c = Calendar.getInstance();
            c.setTime(date);
            indexdayWeek = c.get(Calendar.DAY_OF_WEEK)-1;

        } catch (Exception e) {
        }

        if(indexdayWeek != -1) {

            dateStr = (String) listWeek.get(indexdayWeek);

            return dateStr;

        } else return "";
    }

    /**
     * Turns "2024-03-05 14:07:09" into "05/03/2024 - 14:07:09". Parsing needs only a matching
     * prefix, so trailing text such as fractional seconds is dropped. A date without a time fails
     * here and goes to convertDateSimple, so "2024-03-05" becomes "05/03/2024".
     */
    public String convertToDate(String dateStr){

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date date;

        try {
            date = format.parse(dateStr);
            format.applyPattern("dd/MM/yyyy - HH:mm:ss");
            dateStr = format.format(date);
        } catch (ParseException e) {
            dateStr = convertDateSimple(dateStr);
        }

        return dateStr;
    }

    /**
     * Every exception is caught, so input that does not start with yyyy-MM-dd comes back exactly
     * as given.
     */
    public String convertDateSimple (String dateStr){
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

            Date date = format.parse(dateStr);
            format.applyPattern("dd/MM/yyyy");
            dateStr = format.format(date);
        } catch (Exception ex){
        }

        return dateStr;
    }

    /**
     * True for null or length zero; a string of spaces counts as not empty.
     */
    public boolean isNullOrEmpty(String data){

        boolean status = false;

        if(data == null || data.isEmpty()){
            status = true;
        }

        return status;
    }

    /**
     * Always the exact negation of isNullOrEmpty.
     */
    public boolean isValid(String data){

        boolean status = false;

        if(data != null && !data.isEmpty()){
            status = true;
        }

        return status;
    }

    // Storage permissions requested together
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Checks only WRITE_EXTERNAL_STORAGE but requests both storage permissions with code as the
     * request code, and returns false at once; the user's answer arrives later in the activity's
     * onRequestPermissionsResult, so the caller must retry its work from there.
     */
    public boolean hasStoragePermissions(int code) {

        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(permission != PackageManager.PERMISSION_GRANTED){
            //We don't have permission so prompt the user
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, code);
            return false;
        } else return true;
    }

    /**
     * Captures the activity's root view through its drawing cache and writes it as JPEG quality 80
     * to the external storage root, named from the current time with a 12-hour hour: 14:07:09 on 5
     * March 2024 gives "2024-03-05_02:07:09.jpg". Any I/O or permission error goes to the caller;
     * hasStoragePermissions is the matching check.
     */
    public File takeScreenshot() throws Exception {
        Date date = new Date();
        CharSequence now = DateFormat.format("yyyy-MM-dd_hh:mm:ss", date);

        String path = Environment.getExternalStorageDirectory().toString() + '/' + now + ".jpg";

        View v = activity.getWindow().getDecorView().getRootView();
        v.setDrawingCacheEnabled(true);
        Bitmap bmp = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);
        File imageFile = new File(path);

        FileOutputStream stream = new FileOutputStream(imageFile);
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        stream.flush();
        stream.close();

        return imageFile;
    }

    //Location Permissions - LOCATION
    public boolean hasLocationPermission(Context context){

        // Unlike hasStoragePermissions this only checks and never asks; it is true only when both
        // fine and coarse location are granted, so a grant of coarse alone gives false.
        int permission1 = context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
        int permission2 = context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);

        return permission1 == PackageManager.PERMISSION_GRANTED && permission2 == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reads the FLAG_FULLSCREEN bit from the window's current flags, independent of the value kept
     * in SessionApplication.
     */
    public boolean isFullScreen() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    /**
     * Passing the same value as mask sets only the fullscreen bit and leaves the other window
     * flags as they were.
     */
    public void setFullScreen() {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void endFullScreen() {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Flips the value in application first, then applies the window change from the new value and
     * saves it under "fullScreen", so session, window and saved setting agree afterwards. The
     * current window flag is not read, so the toggle always follows application.
     */
    public void toggleScreen(SessionApplication application) {

        application.setFullScreen(!application.isFullScreen());

        if (application.isFullScreen()) {
            setFullScreen();
        } else {
            endFullScreen();
        }

        new SettingOperations().genericUpdateBoolean(activity.getApplicationContext(), "fullScreen", application.isFullScreen());
    }

    /**
     * linkApp is a package name: an installed package is launched, any other is sent to its store
     * page.
     */
    public void checkApp(String linkApp) {
        if (isPackageInstalled(linkApp)) {
            openApp(linkApp);
        } else {
            downloadApp(linkApp);
        }
    }

    /**
     * An installed package with no launcher activity yields a null launch intent and is treated
     * like a missing app, going to downloadApp.
     */
    public void openApp(String linkApp) {

        Intent LaunchIntent = activity.getPackageManager().getLaunchIntentForPackage(linkApp);

        if (LaunchIntent != null) {
            LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(LaunchIntent);
        } else {
            downloadApp(linkApp);
        }
    }

    /**
     * Tries the market: scheme first; when no app handles it, ActivityNotFoundException leads to
     * the web store URL for the same package.
     */
    public void downloadApp(String linkApp) {

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + linkApp));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(i);
        } catch (android.content.ActivityNotFoundException ex) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + linkApp));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }

    /**
     * getPackageGids throws for an unknown package name; any exception counts as not installed,
     * and the returned gids are ignored.
     */
    public boolean isPackageInstalled(String packageName) {

        try {
            activity.getPackageManager().getPackageGids(packageName);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fixed release-notes dialog; the positive button chains into alertSocial and the negative
     * button only closes it.
     */
    public void alertNews(){
        new MaterialAlertDialogBuilder(activity)
                .setIcon(R.drawable.icon_ccb)
                .setTitle("Relatório CCB Novidades :)")
                .setMessage("* Agora você pode marcar sua comum dentro do endereço da igreja;\n" +
                        "* Adicionamos diversas melhorias para facilitar a usabilidade do App; \n" +
                        "* Adicionado planos de Assinaturas;\n" +
                        "* Correção de bugs;\n" +
                        "* Atualizações de dados;\n\n" +
                        "Já conhece nosso Instagram e Facebook?")
                .setPositiveButton("Redes Sociais", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        alertSocial();
                    }
                })
                .setNegativeButton("Continuar", null)
                .show();
    }

    /**
     * The app-scheme intent throws ActivityNotFoundException when nothing handles it, and the
     * catch opens the web page instead.
     */
    public void openFacebook(){

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/examplepage"));
            activity.startActivity(intent);
        } catch (Exception ex){
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage"));
            activity.startActivity(intent);
        }
    }

    /**
     * Opens the web URL directly; unlike openFacebook there is no catch, so a missing handler
     * throws to the caller.
     */
    public void openInstagram() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/examplepage/"));
        activity.startActivity(intent);
    }

    /**
     * Marks the session as rated as soon as the dialog is built, before any answer, so the
     * in-memory flag is true even after "Depois"; the saved "rated" setting is written only by the
     * positive and neutral buttons. setCancelable(false) blocks back and outside taps, so one of
     * the three buttons must close it.
     */
    public void messageRate(Activity classActivity, final SessionApplication application) {

        LayoutInflater inflater = classActivity.getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.star_image_rate, null);

        application.setRated(true);

        new MaterialAlertDialogBuilder(classActivity)
                .setTitle("Gostou? deixe sua avaliação :)")
                .setView(dialoglayout)
                .setCancelable(false)
                .setPositiveButton("Avaliar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        new GenericController(null, classActivity).rateRelatorio();
                        new SettingOperations().genericUpdateBoolean(classActivity.getApplicationContext(), "rated", true);
                    }
                })
                .setNeutralButton("Já avaliei", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        new SettingOperations().genericUpdateBoolean(classActivity.getApplicationContext(), "rated", true);
                    }
                })
                .setNegativeButton("Depois", null)
                .show();
    }

    /**
     * NFD splits accented letters into base letter and combining marks, and the regex removes runs
     * of those marks: "São Paulo" becomes "Sao Paulo". Letters with no decomposition, such as "ø",
     * are kept, and null throws.
     */
    public String removeAccents(String text){

        text = Normalizer.normalize(text, Normalizer.Form.NFD);
        text = text.replaceAll("[\\p{InCombiningDiacriticalMarks}]+", "");

        return text;
    }

    /**
     * Upper-cases only the first char: "igreja" gives "Igreja". An empty string throws
     * ArrayIndexOutOfBoundsException and null throws NullPointerException.
     */
    public String upcaseFirstLetter(String word){

        char[] charArray = word.toCharArray();

        charArray[0] = Character.toUpperCase(charArray[0]);

        word= new String(charArray);

        return word;
    }

    /**
     * find() looks for any ASCII digit anywhere, so "Rua 7" gives true and "Rua sete" false; the
     * pattern is compiled again on each call.
     */
    public boolean stringContainsNumber( String s ) {
        Pattern p = Pattern.compile( "[0-9]" );
        Matcher m = p.matcher( s );
        return m.find();
    }

    public void copyText(Activity currentActivity, String text) {
        // Gets a handle to the clipboard service.
        int sdk = Build.VERSION.SDK_INT;
        // Below Honeycomb (API 11) the old text clipboard takes the string; otherwise a plain-text
        // ClipData labelled "Relatório CCB" is set. The service comes from currentActivity, not
        // from the stored activity.
        if(sdk < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                    currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                    currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("Relatório CCB",text);
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Converts dp to pixels for the stored activity's display and rounds to the nearest int: 16 dp
     * at density 2.0 gives 32 px. If anything fails, dp comes back unchanged.
     */
    public int dpToPx(int dp) {
        try {
            Resources r = activity.getResources();
            dp = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
        } catch (Exception ex){}

        return dp;
    }

    /**
     * A first pass decodes only the bounds; scale then doubles while both halved dimensions stay
     * at or above 75, and the second decode uses that sample size. Example: bounds of 1000x600 go
     * 500/300, 250/150, 125/75, then 62 stops, so scale is 8. The result overwrites file in place:
     * JPEG for exactly "jpg" or "jpeg" (case-sensitive), otherwise PNG, whose quality argument the
     * encoder ignores. Any exception returns null.
     */
    public File compressFile(File file, String fileExtension) {

        try{
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            o.inSampleSize = 6;

            FileInputStream inputStream = new FileInputStream(file);

            // Decoding only the bounds first helps to avoid an OutOfMemory Error
            BitmapFactory.decodeStream(inputStream , null, o);

            inputStream.close();

            // The new size we want to scale to
            final int REQUIRED_SIZE = 75;

            // Find the correct scale value. It should be the power of 2.
            int scale = 1;
            while (o.outWidth / scale / 2 >= REQUIRED_SIZE &&
                    o.outHeight / scale / 2 >= REQUIRED_SIZE) {
                scale *= 2;
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;

            inputStream = new FileInputStream(file);

            Bitmap selectedBitmap = BitmapFactory.decodeStream(inputStream , null, o2);

            inputStream.close();

            // here i override the original image file
            file.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(file);

            if (fileExtension.equals("jpg") || fileExtension.equals("jpeg")){
                selectedBitmap.compress(Bitmap.CompressFormat.JPEG,80,outputStream);
            }
            else {
                selectedBitmap.compress(Bitmap.CompressFormat.PNG,80,outputStream);
            }
            outputStream.close();

            return file;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes the file at full size and recompresses it in memory with the same format rule as
     * compressFile. BitmapFactory.decodeFile returns null for an unreadable path, and compress
     * then throws NullPointerException.
     */
    public byte[] getFileDataFromPath(String path, String fileExtension){

        Bitmap bmp = BitmapFactory.decodeFile( path );
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // Compress as JPEG or PNG depending on the extension, with quality 80
        if (fileExtension.equals("jpg") || fileExtension.equals("jpeg")){
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        } else {
            bmp.compress(Bitmap.CompressFormat.PNG, 80, stream);
        }

        // Create a byte array from the compressed image
        return stream.toByteArray();
    }

    /**
     * Reads the asset book_numbers.json into one buffer sized by available(), relying on that size
     * and a single read() to cover the whole file, then decodes the bytes as UTF-8; an IOException
     * is logged and gives null.
     */
    public String loadJSONFromAsset() {
        String json = null;
        try {


            InputStream is = activity.getAssets().open("book_numbers.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (java.io.IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;

    }

    /**
     * Shows a warning that favourites could not be saved online and offers a button that opens the
     * store page of a fixed package through downloadApp; any exception while building or showing
     * the dialog is swallowed.
     */
    public void messageRequestFail(){

        try{
            new MaterialAlertDialogBuilder(activity)
                    .setTitle("Atenção! Não foi possível salvar favoritos na nuvem corretamente")
                    .setMessage("- Verifique se você está com a última versão da Biblia CCB na PlayStore;\n\n" +
                            "- Verifique sua conexão com a internet;\n\n" +
                            "- Tente novamente am alguns instantes;\n\n")
                    .setNegativeButton("Cancelar", null)
                    .setPositiveButton("Verificar atualização",
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            downloadApp("com.example.bibleapp");
                        }
                    })
                    .show();
        } catch (Exception ex){
        }
    }

    /**
     * Shows an indeterminate progress dialog with a fixed message for 400 ms.
     */
    public void simpleProgressDialog() {

        String msg = "Preparando...";
        int time = 400;

        showProgressDialog(msg, time);
    }


    /**
     * Shows an indeterminate ProgressDialog on the stored activity and posts its dismissal time ms
     * later on the calling thread's Looper. The isShowing check skips a dialog the user already
     * closed, and errors in both steps are swallowed.
     */
    public void showProgressDialog(String msg, int time){

        try{
            final ProgressDialog mProgressDialog = new ProgressDialog(activity);

            mProgressDialog.setMessage(msg);
            mProgressDialog.setIndeterminate(true);

            mProgressDialog.show();

            final Handler finishHandler = new Handler();

            finishHandler.postDelayed(new Runnable() {
                public void run() {

                    try {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                    } catch (Exception ex) {
                    }
                }
            }, time);
        } catch (Exception ex){
        }
    }

    /**
     * Acts only when some view has focus, using that view's window token; with nothing focused it
     * does nothing.
     */
    public void hideKeyboard(){

        try{
            View v = activity.getCurrentFocus();
            if (v != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        } catch (Exception ex){
        }
    }

    /**
     * Formats epoch milliseconds as dd/MM/yy in the default time zone, the same format
     * getWeekDayByDate parses; 0 gives "01/01/70" in UTC and "31/12/69" in a zone behind UTC.
     */
    public String getDateByMillis(long millis){

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
        Date resultdate = new Date(millis);

        return sdf.format(resultdate);
    }
}
