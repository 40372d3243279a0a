/*
 * Robolectric tests of the background workers and the secondary screens, each run against a local
 * HTTP API server that the test starts and stops. Data is placed on the server by posting forms
 * straight to its routes, and the app then reads it through its own requests. Workers are built
 * with hand-made WorkerParameters and doWork() is called on the test thread. Asynchronous answers,
 * which Volley delivers on the main looper, are awaited with TestUtil.waitFor. Other tests check
 * the intents started by the apps, about, doctrine and login screens, text-to-speech shutdown, and
 * the drawer header after login and logout.
 */
package obtalio.github.relatorioccb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import obtalio.github.relatorioccb.stubs.ApiServer;
import obtalio.github.relatorioccb.utils.DataBaseHelper;
import obtalio.github.relatorioccb.utils.PeriodicNotifyWorker;
import obtalio.github.relatorioccb.utils.PeriodicWeeklyStatisticWorker;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WorkersAndExtrasTest {

    /**
     * A new server for each test, stopped in tearDown so that no server is left behind.
     */
    private ApiServer server;
    private Application app;

    @Before
    public void setUp() {
        // The server starts before any activity is built, so the app reads the API address only
        // after the system property points at it.
        server = TestUtil.startApi();
        app = RuntimeEnvironment.getApplication();
        // The app reads network type names, which Robolectric's networks lack until
        // TestUtil.nameNetworks sets them.
        TestUtil.nameNetworks(app);
        // the database handle is static: let each test copy its own
        ReflectionHelpers.setStaticField(DataBaseHelper.class, "myDataBase", null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // WorkerParameters' public constructor (work-runtime 2.7.1); the workers only use it through Worker's constructor
    private static WorkerParameters params() {
        // Each worker gets a random id, empty input, no tags, attempt count 0 and an executor that
        // runs tasks inline; the remaining collaborators are null.
        return new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
    }

    private void prefs(String key, Object value) {
        android.content.SharedPreferences.Editor e = app.getSharedPreferences(
                app.getString(R.string.preferencesFileName), Context.MODE_PRIVATE).edit();
        // Only Boolean and String values are handled; any other type throws ClassCastException at
        // the String cast.
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else e.putString(key, (String) value);
        // commit() writes synchronously, so a worker run right after sees the value.
        e.commit();
    }

    private Notification notification(int id) {
        // Returns the notification posted under this id, or null when none has been posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private String post(String route, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + route).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // The status code is returned as text, so callers compare it with "200".
        return String.valueOf(c.getResponseCode());
    }

    private void postImage(String query) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + "church_images/create_aws.json?" + query).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XX");
        try (OutputStream out = c.getOutputStream()) {
            // A single multipart file part named image_data whose body is the three bytes "JPG",
            // closed by the XX boundary.
            out.write(("--XX\r\nContent-Disposition: form-data; name=\"image_data\"; filename=\"a.jpg\"\r\n\r\nJPG\r\n--XX--\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    /** A home feed of 11 rows: drawing the last row of page 1 brings page 2, and page 3 ([]) adds nothing. */
    private static void pageToTheEnd(ListView list) throws Exception {
        // Waits for the first page of at least 10 rows before drawing row 9, the last row of page
        // 1, which requests page 2.
        TestUtil.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 10);
        list.getAdapter().getView(9, null, list);
        TestUtil.waitFor(() -> list.getAdapter().getCount() == 11);
        // Drawing row 10, the last row, requests page 3; the loop then gives an empty answer about
        // 300 ms (15 × 20 ms) to arrive and shows it added no rows.
        list.getAdapter().getView(10, null, list);
        for (int i = 0; i < 15; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(11, list.getAdapter().getCount());
    }

    @Test
    public void homeShowsTheNewsAsksARatingAndPagesTheFeeds() throws Exception {
        for (int i = 1; i <= 11; i++) {
            // Church ids 101 to 111 and chapters 1 to 11 give 11 distinct images and words, one
            // more than a page of 10.
            postImage("user_id=7&church_id=" + (100 + i) + "&image_name=i" + i);
            assertEquals("200", post("words/create_update.json", "user_id=7&church_id=101&public_type=1&book_ordination=1"
                    + "&chapter=" + i + "&versicle_from=1&versicle_to=2&sent_date=01/02/24&message=Paz"));
        }
        org.robolectric.android.controller.ActivityController<EstadoController> controller =
                Robolectric.buildActivity(EstadoController.class).setup();
        EstadoController home = controller.get();
        // Advancing the looper clock by one second lets the delayed news dialog appear.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("Relatório CCB Novidades :)", TestUtil.dialogTitle()); // central message 0
        SessionApplication session = (SessionApplication) app;
        // Showing message 0 moves the session and the stored messageId on to 1, so the same news
        // is not shown again.
        assertEquals(1, session.getMessageId());
        assertEquals(1, app.getSharedPreferences(app.getString(R.string.preferencesFileName), 0).getInt("messageId", 0));

        com.google.android.material.tabs.TabLayout tabs = home.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        pageToTheEnd(home.findViewById(R.id.list_view_last_images));
        // Three pages were requested: two with rows and a last empty one.
        assertEquals(3, (int) ReflectionHelpers.getField(home, "page"));
        tabs.getTabAt(2).select();
        pageToTheEnd(home.findViewById(R.id.list_view_last_words));
        assertEquals(3, (int) ReflectionHelpers.getField(home, "page_words"));

        session.setCanRate(true);
        // With canRate set, restarting the activity shows the rating prompt, and isRated is
        // already true while the prompt is shown.
        controller.stop().restart().start().resume();
        assertEquals("Gostou? deixe sua avaliação :)", TestUtil.dialogTitle());
        assertTrue(session.isRated());
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick(); // "Já avaliei"
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The neutral button stores "rated" as true in preferences.
        assertTrue(app.getSharedPreferences(app.getString(R.string.preferencesFileName), 0).getBoolean("rated", false));
    }

    /** A geocoder answering a state and a city, but no sub-admin area and a single address line. */
    @Implements(Geocoder.class)
    public static class OneLineGeocoder {
        @Implementation
        protected java.util.List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(java.util.Locale.getDefault());
            address.setAdminArea("SP");
            address.setAddressLine(0, "Rua Visconde de Parnaíba, 1616");
            address.setLocality("São Paulo");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = OneLineGeocoder.class)
    public void dailyWorkerNotifiesTheNearChurchWithCultToday() throws Exception {
        // Building the home activity copies the database the worker will read.
        Robolectric.buildActivity(EstadoController.class).setup(); // copies the database
        // The address screen gives the app the helper's open database, so the later check can show
        // that the worker left it open.
        Robolectric.buildActivity(EnderecoController.class, new Intent(app, EnderecoController.class)
                .putExtra("congregacaoId", "1").putExtra("nomeCidade", "São Paulo")).create(); // hands the app the helper's database
        prefs("lastLatitude", "-23.5433");
        prefs("lastLongitude", "-46.6166");
        // With verseDay off, the worker posts nothing under id 100.
        prefs("verseDay", false); // switched off: nothing
        new PeriodicNotifyWorker(app, params()).doWork();
        assertNull(notification(100));
        assertTrue(((SessionApplication) app).getDatabase().isOpen()); // the open app goes on with its database
        prefs("verseDay", true);
        new PeriodicNotifyWorker(app, params()).doWork();

        // With verseDay on and the saved coordinates, the worker finds Brás with a service today
        // and posts on channel_1.
        Notification n = notification(100);
        assertNotNull(n);
        assertEquals("channel_1", n.getChannelId());
        assertEquals("Brás", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Culto hoje em Rua Visconde de Parnaíba, 1616", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(EnderecoController.class.getName(), open.getComponent().getClassName());
        assertEquals("Brás", open.getStringExtra("bairro"));
        assertEquals("1", open.getStringExtra("cidade"));
        assertEquals("São Paulo", open.getStringExtra("nomeCidade"));
        // The content intent opens the address screen with the church, its city id and name, and
        // "notification" as the string "true".
        assertEquals("true", open.getStringExtra("notification"));

        // a failing run (bad coordinates) reports its error to the API. A device always has an ANDROID_ID, which
        // the report sends; Robolectric has none, and Volley refuses a null parameter without sending anything
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3");
        // Text that is not a number makes the coordinate parse fail; the exception message is
        // reported as error_message.
        prefs("lastLatitude", "abc");
        new PeriodicNotifyWorker(app, params()).doWork();
        // The report is sent through Volley, so the test waits until the server has recorded it.
        TestUtil.waitFor(() -> errors().size() == 1);
        org.json.JSONObject error = errors().get(0);
        assertEquals("PeriodicNotifyWorker.doWork()", error.getString("class_location"));
        assertEquals("For input string: \"abc\"", error.getString("error_message"));
        assertEquals("Erro na notificação", error.getString("query"));
        assertEquals("a1b2c3", error.getString("device_uuid"));
        new PeriodicNotifyWorker(app, params()).doWork(); // a second report goes through the same request queue
        TestUtil.waitFor(() -> errors().size() == 2);
        // After two reports there is still one CacheDispatcher thread, so both went through one
        // request queue.
        assertEquals(1, TestUtil.requestQueues());
    }

    private java.util.List<org.json.JSONObject> errors() {
        // Copies the server's private errors list while holding the server's monitor, so the test
        // reads a snapshot instead of the live list.
        synchronized (server) {
            return new ArrayList<>(ReflectionHelpers.<java.util.List<org.json.JSONObject>>getField(server, "errors"));
        }
    }

    @Test
    public void weeklyWorkerNotifiesTheApiStatistics() throws Exception {
        // One word posted now, so the server's 30-day counts are 1 word, no updates, no photos, no
        // visits, and a total of 1.
        assertEquals("200", post("words/create_update.json", "user_id=1&church_id=1&public_type=1&message=Paz"));
        prefs("weeklyStatistic", true);
        new PeriodicWeeklyStatisticWorker(app, params()).doWork();
        // The statistics arrive asynchronously, so the test waits until notification 102 exists.
        TestUtil.waitFor(() -> notification(102) != null);

        Notification n = notification(102);
        assertEquals("Relatório CCB da Semana", n.extras.getString(Notification.EXTRA_TITLE));
        // The worker picks one of these five texts, so any of them is accepted, each one carrying
        // the counts that match the posted word.
        assertTrue(Arrays.asList(
                "0 novas atualizações de igrejas nos últimos 30 dias! Acompanhe! :)",
                "0 novas fotos de igrejas nos últimos 30 dias! Venha ver! :)",
                "0 novas marcações de visitas nos últimos 30 dias! Abra agora e veja :)",
                "1 novas Palavras enviadas nos últimos 30 dias! Abra agora e veja :)",
                "1 atualizações, fotos, visitas e Palavras nos últimos 30 dias :). Acompanhe agora!")
                .contains(n.extras.getString(Notification.EXTRA_TEXT)));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(EstadoController.class.getName(), open.getComponent().getClassName());
        // Tapping the notification opens home with isWeeklyNotification set.
        assertTrue(open.getBooleanExtra("isWeeklyNotification", false));
    }

    private static View withText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches without regard to case and also on part of a text; get(0)
        // throws when nothing matches, so the call also checks that the text is shown.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static String clickAndGetUrl(Activity activity, View view) {
        view.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // Each click must start an ACTION_VIEW intent; its data URI is returned for comparison.
        return started.getDataString();
    }

    @Test
    public void appsPageOpensTheSocialPagesAndTheStore() {
        AppsActivity apps = Robolectric.buildActivity(AppsActivity.class).setup().get();
        // Each labelled item opens its page through a web or app URI.
        assertEquals("https://www.instagram.com/examplepage/", clickAndGetUrl(apps, withText(apps, "Instagram")));
        assertEquals("fb://page/examplepage", clickAndGetUrl(apps, withText(apps, "Facebook")));
        assertEquals("market://developer?id=ExampleDev", clickAndGetUrl(apps, withText(apps, "Mais aplicativos")));
    }

    @Test
    public void aboutSharesRatesMailsAndOpensTheDoctrineWhichReadsAloud() {
        // The doctrine screen reads from the database, so the home activity is built first to copy
        // it.
        Robolectric.buildActivity(EstadoController.class).setup(); // the doctrine screen uses the database
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                new Intent(app, AboutActivity.class).putExtra("startShare", true)).setup().get();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent whose text ends with the app's store link.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=obtalio.github.relatorioccb"));

        ListView list = about.findViewById(R.id.listView);
        // Item 1 rates, item 2 writes an e-mail and item 3 opens the doctrine screen.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("market://details?id=obtalio.github.relatorioccb&hl=pt_BR",
                shadowOf(about).getNextStartedActivity().getDataString());
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals("message/rfc822", mail.getType());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        Intent doctrineIntent = shadowOf(about).getNextStartedActivity();
        assertEquals(DoctrineActivity.class.getName(), doctrineIntent.getComponent().getClassName());

        org.robolectric.android.controller.ActivityController<DoctrineActivity> doctrine =
                Robolectric.buildActivity(DoctrineActivity.class, doctrineIntent).setup();
        doctrine.get().findViewById(R.id.btn_doctrine3).performClick();
        // The speech comes from the most recently created TextToSpeech, which the doctrine button
        // uses.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertTrue(tts.getLastSpokenText().startsWith("3. Nós cremos que Jesus Cristo"));
        doctrine.pause().stop().destroy(); // leaving the screen ends the speech and frees the engine
        // Destroying the screen must shut down the speech engine.
        assertTrue(tts.isShutdown());
    }

    @Test
    public void loginAndLogoutChangeTheDrawerHeader() throws Exception {
        org.robolectric.android.controller.ActivityController<EstadoController> home =
                Robolectric.buildActivity(EstadoController.class).setup();
        TextView header = home.get().findViewById(R.id.nav_header_textView);
        // Without a login, the drawer header invites the user to log in or sign up.
        assertEquals("Fazer Login/ Cadastrar-se", header.getText().toString());

        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // An empty name is refused with a message and the screen stays open.
        login.findViewById(R.id.btn_login).performClick(); // no name
        shadowOf(android.os.Looper.getMainLooper()).idle();
        withText(login, "Informe o seu nome para entrar");
        ((EditText) login.findViewById(R.id.login_name)).setText("Maria");
        login.findViewById(R.id.btn_login).performClick(); // no e-mail
        shadowOf(android.os.Looper.getMainLooper()).idle();
        withText(login, "Informe o seu e-mail para entrar");
        // After the two refusals the screen is still open.
        assertTrue(!login.isFinishing());
        ((EditText) login.findViewById(R.id.login_email)).setText("maria@mail.example");
        login.findViewById(R.id.btn_login).performClick();
        // A full login goes through the API, so the test waits until the screen finishes.
        TestUtil.waitFor(login::isFinishing);
        SessionApplication session = (SessionApplication) app;
        assertTrue(session.getUserId() != 0);
        // The header is refreshed only when home comes back through restart and resume.
        home.stop().restart().start().resume();
        assertEquals("Maria / maria@mail.example", header.getText().toString());

        Login logout = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals("Sair", ((TextView) logout.findViewById(R.id.btn_login)).getText().toString());
        logout.findViewById(R.id.btn_login).performClick();
        // Logging out finishes the screen at once, without an API call, and resets the user id to
        // 0.
        assertTrue(logout.isFinishing());
        assertEquals(0, session.getUserId());
        home.stop().restart().start().resume();
        assertEquals("Fazer Login/ Cadastrar-se", header.getText().toString());
    }
}
