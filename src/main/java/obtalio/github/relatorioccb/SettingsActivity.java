/*
 * Lets the user change app preferences and schedules or cancels background notifications to match
 * them. Each control reads its start state from SessionApplication or SharedPreferences, and its
 * listener updates the session, saves the new value through SettingOperations and, for
 * notifications, enqueues or cancels WorkManager jobs. The daily verse notification needs location
 * permission, so the location request in askLocationPermisssion and the result callback
 * onRequestPermissionsResult work together, both saving the last known coordinates. Views must be
 * bound in onCreate before any setup method runs, since the listeners read the shared view fields.
 */
package obtalio.github.relatorioccb;

import obtalio.github.relatorioccb.operation.SettingOperations;
import obtalio.github.relatorioccb.utils.PeriodicNotifyWorker;
import obtalio.github.relatorioccb.utils.PeriodicWeeklyStatisticWorker;
import obtalio.github.relatorioccb.utils.Util;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Shared application object holding the current setting values; listeners flip these values
     * first and then save them.
     */
    private SessionApplication sessionApp;
    private Util util;
    /**
     * One instance reused by most listeners to save preferences; setupCheckLocalize builds its own
     * instead.
     */
    private SettingOperations settingOperations = new SettingOperations();
    private SwitchMaterial switchScreen;
    private SwitchMaterial localizeWhenOpen;
    private Spinner spinNotificationHour;
    private SeekBar seekerSpeed;
    private SwitchMaterial switchVersicleDay;
    private SwitchMaterial switchWeekelyStatistic;

    /**
     * Used both as the WorkManager unique work name and as its tag, so the same string both
     * replaces and cancels the daily job.
     */
    private String tagWorkNotification = "notification_worker";
    private String tagWorkNotificationWeeklyStatistic = "notification_worker_weekly_statistic";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        sessionApp = (SessionApplication)getApplicationContext();
        util = new Util(this);

        // Every view field is assigned before the setup calls below, because those methods and
        // their listeners dereference them; the spinner in particular is enabled or disabled from
        // the notification switch listener.
        switchVersicleDay =  findViewById(R.id.versicle_day);
        switchWeekelyStatistic =  findViewById(R.id.weekly_statistics);

        spinNotificationHour = findViewById(R.id.notification_hour);

        switchScreen = findViewById(R.id.full_screen);

        localizeWhenOpen = findViewById(R.id.localize_when_open);

        setupCheckScreen();

        setupCheckLocalize();

        setupSeekerSpeed();

        setupSwitchNotification();

        setupSwitchWeeklyStatistic();

        setupSpinnerNotificationHour();

    }

    @Override
    public void onStart() {
        super.onStart();

        // If there is no support action bar, the call on it throws; the exception is printed and
        // the rest of onStart still runs.
        try {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Configurações");
        } catch(Exception error){
            System.out.println(error);
        }

        // Reapplied on every start so the screen mode follows the saved setting after returning to
        // this screen.
        if(sessionApp.isFullScreen()){
            util.setFullScreen();
        }

        // Runs on every start: either refreshes the saved coordinates or shows the permission
        // prompt.
        askLocationPermisssion();
    }

    public void setupSeekerSpeed(){
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preferencesFileName), Activity.MODE_PRIVATE);

        // Speed is stored as an integer tenfold the displayed value; the default 10 shows as
        // "Velocidade(1.0)" and a stored 15 as "Velocidade(1.5)".
        int speed = sharedPref.getInt(getString(R.string.speecherSpeed), 10);
        seekerSpeed = findViewById(R.id.seekBarSpeed);
        seekerSpeed.setProgress(speed);

        TextView textSeekerSpeed = findViewById(R.id.textSeekerSpeed);
        textSeekerSpeed.setText("Velocidade("+(speed/10.0)+")");

        seekerSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the latest progress seen by onProgressChanged; only this value is written when
            // the user lets go.
            int progressChangedValue = 10;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressChangedValue = progress;
                textSeekerSpeed.setText("Velocidade("+(progressChangedValue/10.0)+")");
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Saving on release rather than on every progress change writes the preference once
            // per drag.
            public void onStopTrackingTouch(SeekBar seekBar) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt(getString(R.string.speecherSpeed), progressChangedValue);
                editor.apply();

            }
        });
    }

    public void buildNotification(Context context){

        // Falls back to 6 o'clock when the application context is not a SessionApplication.
        int hours = 6;
        if(context.getApplicationContext() instanceof SessionApplication){
            hours = ((SessionApplication) context.getApplicationContext()).getNotificationHour();
        }

        long delay = calculateDelay(hours);

        // Runs every 24 hours, with the first run pushed to the next occurrence of the chosen hour
        // via the computed delay.
        PeriodicWorkRequest notificationWork = new PeriodicWorkRequest.Builder(
                PeriodicNotifyWorker.class,24, TimeUnit.HOURS)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .addTag(tagWorkNotification)
                .build();

        // REPLACE cancels any earlier job under the same name, so changing the hour reschedules
        // instead of adding a second daily notification.
        WorkManager
                .getInstance(context)
                .enqueueUniquePeriodicWork(
                        tagWorkNotification,
                        ExistingPeriodicWorkPolicy.REPLACE,
                        notificationWork
                );
    }

    public void buildNotificationWeeklyStatistic(Context context){

        // The first run waits a full week and then repeats weekly, so enabling the switch never
        // fires a report right away.
        PeriodicWorkRequest notificationWork = new PeriodicWorkRequest.Builder(
                PeriodicWeeklyStatisticWorker.class,
                7, TimeUnit.DAYS
        )
        .setInitialDelay(7,TimeUnit.DAYS)
        .addTag(tagWorkNotificationWeeklyStatistic)
        .build();

        WorkManager
                .getInstance(context)
                .enqueueUniquePeriodicWork(
                        tagWorkNotificationWeeklyStatistic,
                        ExistingPeriodicWorkPolicy.REPLACE,
                        notificationWork
                );
    }

    /**
     * Returns the milliseconds from now until the next time the clock reads hour:00:00.000.
     */
    private long calculateDelay(int hour){
        Calendar calendar = Calendar.getInstance();

        long current = calendar.getTimeInMillis();

        // When the current hour is past or equal to the target, the target moves to tomorrow.
        // Example: at 14:30 with hour 6 the target is 06:00 tomorrow, a delay of 15.5 hours; at
        // 05:20 with hour 6 it is 06:00 today, 40 minutes. At 06:10 with hour 6 the equal-hour
        // branch also moves it to tomorrow.
        if (calendar.get(Calendar.HOUR_OF_DAY) > hour
                || (calendar.get(Calendar.HOUR_OF_DAY) == hour && calendar.get(Calendar.MINUTE)+1 >= 0)) {
            calendar.add(Calendar.DATE, 1);
        }

        // Fields are set after the optional day change so the date roll-over is kept and only the
        // time of day is replaced.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis() - current;
    }

    public void stopNotification(){
        // Cancels by tag, which matches the tag added in buildNotification.
        WorkManager.getInstance(getApplicationContext()).cancelAllWorkByTag(tagWorkNotification);
    }

    public void stopNotificationWeeklyStatistic(){
        WorkManager.getInstance(getApplicationContext()).cancelAllWorkByTag(tagWorkNotificationWeeklyStatistic);
    }


    private void setupCheckLocalize(){
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preferencesFileName), Activity.MODE_PRIVATE);
        // The switch start state comes from the "runWhenOpen" preference, while the listener flips
        // the session's flag and saves that result under the same key.
        boolean runWhenOpenning = sharedPref.getBoolean("runWhenOpen", false);
        localizeWhenOpen.setChecked(runWhenOpenning);
        localizeWhenOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sessionApp.setRunWhenOpenning(!sessionApp.isRunWhenOpenning());

                SettingOperations settingOperations = new SettingOperations();
                settingOperations.genericUpdateBoolean(
                        getApplicationContext(),
                        "runWhenOpen",
                        sessionApp.isRunWhenOpenning()
                );
            }
        });
    }

    private void setupSpinnerNotificationHour(){
        // The hour can only be picked while the daily verse notification is on.
        spinNotificationHour.setEnabled(sessionApp.isVerseDay());
        // Only hours 6 through 18 are offered; the values are strings so they can be matched
        // against the saved hour text.
        final String[] hours = {"6","7","8","9","10","11","12","13","14","15","16","17","18"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,hours);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinNotificationHour.setAdapter(adapter);


        // getPosition returns -1 when the saved hour is not in the list.
        int spinnerPosition = adapter.getPosition(String.valueOf(sessionApp.getNotificationHour()));
        spinNotificationHour.setSelection(spinnerPosition,false);

        // The listener is attached after the initial selection is set.
        spinNotificationHour.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                // The chosen hour is saved and the daily job rebuilt at once, replacing the one
                // with the old hour.
                int selectedHour = Integer.parseInt(hours[position]);
                sessionApp.setNotificationHour(selectedHour);
                settingOperations.genericUpdateInt(
                        getApplicationContext(),
                        "notificationHour",
                        sessionApp.getNotificationHour()
                );

                buildNotification(getApplicationContext());

                String message = "Notificação agendada para as "+sessionApp.getNotificationHour()+" horas";
                util.snackBar(spinNotificationHour, message);

            }

            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    private void setupSwitchNotification(){
        switchVersicleDay.setChecked(sessionApp.isVerseDay());

        switchVersicleDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enabling is only allowed with location permission; otherwise the switch is
                // forced off and permission is requested, and the result callback finishes turning
                // the notification on.
                if(util.hasLocationPermission(getApplicationContext())){
                    sessionApp.setVerseDay(!sessionApp.isVerseDay());
                    settingOperations.genericUpdateBoolean(
                            getApplicationContext(),
                            "verseDay",
                            sessionApp.isVerseDay()
                    );
                    // The current hour is saved together with the flag, so a hour never changed in
                    // the spinner still gets written.
                    settingOperations.genericUpdateInt(
                            getApplicationContext(),
                            "notificationHour",
                            sessionApp.getNotificationHour()
                    );

                    if(sessionApp.isVerseDay()){
                        spinNotificationHour.setEnabled(true);
                        // Scheduling happens only after the session value is flipped, since
                        // buildNotification reads the hour from the session.
                        buildNotification(getApplicationContext());

                        showSuccessAlert();

                    }else{
                        spinNotificationHour.setEnabled(false);
                        util.snackBar(spinNotificationHour, "Notificação Desabilitada");
                        stopNotification();
                    }
                }else{
                    switchVersicleDay.setChecked(false);
                    askLocationPermisssion();
                }
            }
        });
    }

    private void setupSwitchWeeklyStatistic(){

        switchWeekelyStatistic.setChecked(sessionApp.isWeeklyStatistic());

        switchWeekelyStatistic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the verse switch, this one needs no permission and toggles right away.
                sessionApp.setWeeklyStatistic(!sessionApp.isWeeklyStatistic());

                settingOperations.genericUpdateBoolean(
                        getApplicationContext(),
                        "weeklyStatistic",
                        sessionApp.isWeeklyStatistic()
                );

                if(sessionApp.isWeeklyStatistic()){
                    buildNotificationWeeklyStatistic(getApplicationContext());

                    util.snackBar(switchWeekelyStatistic, "Notificação de Relatório semanal estatístico agendada com sucesso :)");

                }else{
                    util.snackBar(switchWeekelyStatistic, "Notificação Desabilitada");
                    stopNotificationWeeklyStatistic();
                }

            }
        });
    }

    /**
     * Alerta para configurar a bateria pois pode bloquear a notificação
     */
    private void showSuccessAlert() {
        // Html.fromHtml turns the <br> tags in the message into line breaks.
        new MaterialAlertDialogBuilder(this)
                .setTitle("Notificação agendada com sucesso!")
                .setMessage(Html.fromHtml("Atenção! Se as configurações da bateria estiverem sendo otimizadas, as notificações podem ser bloqueadas;<br><br>Configurações > Bateria > Otimização > Relatório CCB<br><br>Garanta que o aplicativo não está incluído na otimização"))
                .setPositiveButton("Verificar configurações", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openBatterySettings();
                    }
                })
                .setNeutralButton("Outras Razões", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        notificationAlertOtherReasons();
                    }
                })
                .show();
    }

    private void openBatterySettings(){
        // The manufacturer check is an exact, case-sensitive comparison with "samsung".
        if ("samsung".equals(Build.MANUFACTURER)) {
            try {
                Intent intent = new Intent();

                // Above Android N one battery screen component is used, above Lollipop another; on
                // older versions the intent has no target, starting it throws, and the catch opens
                // the general settings screen.
                if(Build.VERSION.SDK_INT>Build.VERSION_CODES.N){
                    intent.setComponent(new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"));
                }else if(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP){
                    intent.setComponent(new ComponentName("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity"));
                }
                startActivityForResult(intent,0);

            } catch (Exception e) {
                // Any failure to open the vendor screen falls back to the general system settings.
                startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS),0);
            }
        }else{
            try {
                    // Other devices open the system list of battery optimization exceptions, with
                    // the same general settings fallback.
                    startActivityForResult(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),0);
            } catch (Exception e) {
                    startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS),0);
            }
        }
    }

    private void notificationAlertOtherReasons(){
        // The text uses <br> tags, so alertbox is given HTML-style markup for line breaks.
        util.alertbox(
                "Bloqueios de notificação:",
                "- Abilite as notificações do aplicativo nas 'Informações do app':<br>" +
                        "  Abra Configurações > Aplicativos > Relatório CCB > Notificações;<br><br>" +
                        " - Celular no modo 'Não pertube' ou 'Silencioso';<br><br>" +
                        "- Reinstale o aplicativo ou espere por uma atualização;<br><br>" +
                        "- Reinicie seu celular;<br>"
        );
    }

    private void setupCheckScreen(){
        switchScreen.setChecked(sessionApp.isFullScreen());
        switchScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Besides toggling the mode, two session flags are raised so other screens that
                // read setUpdateSettingsHome and setUpdateSettingsAddress can react to the change.
                util.toggleScreen(sessionApp);
                sessionApp.setUpdateSettingsHome(true);
                sessionApp.setUpdateSettingsAddress(true);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected menu item, including the up arrow enabled in onStart, closes this screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    private void askLocationPermisssion(){
        Context ctx = getApplicationContext();
        // Below Android M runtime permissions do not apply, so nothing is requested or refreshed
        // there.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            if(util.hasLocationPermission(ctx)){
                // A null location leaves the saved coordinates as they were.
                Location location = util.getBestLocationByContext(ctx);
                if(location != null){
                    try{
                        // Coordinates are saved as strings under "lastLatitude" and
                        // "lastLongitude"; an exception while saving is printed and ignored.
                        settingOperations.genericUpdateString(
                                ctx,
                                "lastLatitude", String.valueOf(location.getLatitude())
                        );
                        settingOperations.genericUpdateString(
                                ctx,
                                "lastLongitude", String.valueOf(location.getLongitude())
                        );
                    }catch(Exception error){System.out.println("--------------");}
                }
            }else{
                // Request code 1 is what onRequestPermissionsResult checks to handle this prompt.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // Only the first result, the fine location permission, decides whether access was
            // granted; an empty result array counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Context ctx = getApplicationContext();
                Location location = util.getBestLocationByContext(ctx);
                // With permission but no location available, nothing is saved and the notification
                // is not turned on.
                if(location != null){
                    try{
                        settingOperations.genericUpdateString(
                                ctx, "lastLatitude", String.valueOf(location.getLatitude())
                        );
                        settingOperations.genericUpdateString(
                                ctx, "lastLongitude", String.valueOf(location.getLongitude())
                        );
                        // Turning the switch on here completes the enable step that
                        // setupSwitchNotification deferred while permission was missing.
                        activeVersicle(true);
                        buildNotification(getApplicationContext());
                    }catch(Exception error){}
                }

            }
            else{
                // A denial turns the notification off in the switch, session, stored preference
                // and spinner.
                activeVersicle(false);
                util.snackBar(switchVersicleDay, "Notificação desabilitada: Permissão negada");
            }
        }
    }

    /**
     * Keeps the switch, the session value, the saved "verseDay" preference and the spinner's
     * enabled state in step; it does not schedule or cancel work itself.
     */
    private void activeVersicle(Boolean enabled){
        switchVersicleDay.setChecked(enabled);
        sessionApp.setVerseDay(enabled);
        settingOperations.genericUpdateBoolean(
                getApplicationContext(),
                "verseDay",
                enabled
        );
        spinNotificationHour.setEnabled(enabled);
    }
}
