/*
 * Covers the cloud feeds (last churches, most visited, last images), the contribution counts, the
 * premium plans with BillingClient test purchases, and the settings screen with its WorkManager
 * jobs. Each test seeds the ApiServer through send(), posting to the same routes the app uses. It
 * then builds screens with Robolectric and waits for their lists or texts. Ads are expected on the
 * feeds for an unpaid user and hidden once a subscription is restored. setUp clears the test
 * purchases so none carries over from an earlier test.
 */
package obtalio.github.relatorioccb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import obtalio.github.relatorioccb.operation.SettingOperations;
import obtalio.github.relatorioccb.service.InAppService;
import obtalio.github.relatorioccb.stubs.ApiServer;
import obtalio.github.relatorioccb.utils.DataBaseHelper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CloudAndPremiumTest {

    private ApiServer api;
    private SessionApplication session;

    @Before
    public void setUp() {
        api = TestUtil.startApi();
        session = (SessionApplication) RuntimeEnvironment.getApplication();
        TestUtil.nameNetworks(session);
        BillingClient.clearTestPurchases();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    // --- helpers

    private void send(String route, String params, byte[] image) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(api.getUrl() + route + "?" + params).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        byte[] body = params.getBytes(StandardCharsets.UTF_8);
        if (image != null) {
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XX");
            String head = "--XX\r\nContent-Disposition: form-data; name=\"image_data\"; filename=\"a.jpg\"\r\n\r\n";
            byte[] start = head.getBytes(StandardCharsets.UTF_8), end = "\r\n--XX--\r\n".getBytes(StandardCharsets.UTF_8);
            body = new byte[start.length + image.length + end.length];
            System.arraycopy(start, 0, body, 0, start.length);
            System.arraycopy(image, 0, body, start.length, image.length);
            System.arraycopy(end, 0, body, start.length + image.length, end.length);
        } else {
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        assertEquals(200, c.getResponseCode());
    }

    /**
     * request_type=1 registers the church for the user. For example, church(201, 7) posts
     * neighbor=N201 with the fixed city and state.
     */
    private void church(int id, int userId) throws Exception {
        send("churches/validation.json", "request_type=1&church_id=" + id + "&user_id=" + userId
                + "&neighbor=N" + id + "&city=Cidade&state=Estado", null);
    }

    /**
     * Advances the main looper's clock by ms, running whatever falls due in that span.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Depth-first concatenation of every TextView's text, each followed by "|". A TextView,
     * including a Button, ends the descent.
     */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    /**
     * Returns "" when no dialog has been shown, so contains() checks simply fail instead of
     * throwing.
     */
    private static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null ? "" : texts(d.getWindow().getDecorView());
    }

    /**
     * Only leaf views are tested for click listeners; the first leaf found in child order is
     * returned, or null if there is none.
     */
    private static View clickable(View v) {
        if (!(v instanceof ViewGroup)) return v.hasOnClickListeners() ? v : null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = clickable(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Copies and opens the database through DataBaseHelper and hands the writable handle to the
     * session; the helper needs an activity.
     */
    private void openDatabase(Activity any) throws Exception {
        DataBaseHelper helper = new DataBaseHelper(session);
        helper.createDataBase(helper, session, any);
        helper.openDataBase();
        session.setDatabase(helper.getWritableDatabase());
    }

    /** Opens the feed, waits for its list, scrolls to the end and checks that the paging stops; returns the screen. */
    private ActivityController<? extends Activity> feed(Class<? extends Activity> screen, int size) throws Exception {
        // The database is opened before setup(), so it is in place when the screen's lifecycle
        // runs.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen);
        openDatabase(controller.get());
        final Activity activity = controller.setup().get();
        idle(300);
        final ListView list = activity.findViewById(R.id.listView);
        TestUtil.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        scrollToEnd(list);
        int page = ReflectionHelpers.getField(activity, "page");
        // Paging must stop soon after the last row. For 12 items the bound is (12 + 9) / 10 + 1 =
        // 3 pages.
        assertTrue(screen.getSimpleName() + " asked page " + page, page <= (size + 9) / 10 + 1);
        assertEquals(size, list.getAdapter().getCount());
        // unpaid user: the banner is shown
        ViewGroup ad = activity.findViewById(R.id.ad_layout);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // An unpaid user sees exactly one view inside the ad layout.
        assertEquals(1, ad.getChildCount());
        // the first row (church 101) opens the church page
        View row = list.getAdapter().getView(0, null, list);
        clickable(row).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EnderecoController.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("cidade"));
        assertTrue(next.getBooleanExtra("noFilter", false));
        return controller;
    }

    private void scrollToEnd(ListView list) throws InterruptedException {
        // Forty rounds: whenever the row count grows, the last row is selected to trigger the next
        // page. Each round idles 50 ms of looper time and sleeps 30 ms of real time, so background
        // loads can finish.
        for (int i = 0, shown = 0; i < 40; i++) {
            if (shown != list.getAdapter().getCount()) list.setSelection((shown = list.getAdapter().getCount()) - 1);
            idle(50);
            Thread.sleep(30);
        }
    }

    // --- cloud feeds, banner

    @Test
    public void feedsListThePagesToTheEndAndOpenTheChurch() throws Exception {
        // Churches 201–211 are registered and each is marked visited by user 7. Church 101 then
        // adds a twelfth entry to both church feeds, plus two images and three visitors.
        for (int id = 201; id <= 211; id++) {
            church(id, 7);
            send("visited_churches/sync_church.json", "user_id=7&church_id=" + id + "&save=1", null);
        }
        church(101, 7);
        send("church_images/create_aws.json", "user_id=7&church_id=101&image_name=a", new byte[]{1, 2, 3});
        send("church_images/create_aws.json", "user_id=8&church_id=101&image_name=b", new byte[]{4});
        for (int user = 7; user <= 9; user++) send("visited_churches/sync_church.json", "user_id=" + user + "&church_id=101&save=1", null);

        feed(LastChurchesActivity.class, 12);
        ActivityController<? extends Activity> visited = feed(VisitedMoreActivity.class, 12);
        final ListView list = visited.get().findViewById(R.id.listView);
        // Kept to compare by identity, so the wait below ends only once the reload has set a new
        // adapter.
        final Object shown = list.getAdapter();
        visited.pause().stop().restart().start().resume(); // back from the church page: the list reloads from page 1
        idle(300);
        TestUtil.waitFor(() -> list.getAdapter() != shown);
        scrollToEnd(list);
        assertEquals(12, list.getAdapter().getCount());
        feed(LastImagesActivity.class, 2);
        // Opening the image feed also stores its size, 2, in the session.
        assertEquals(2, session.getTotalLastImages());
    }

    // --- contributions

    @Test
    public void contributionsShowTheGlobalAndTheUsersCounts() throws Exception {
        // User 5 registers 101 and visits 102, and user 6 registers 102. That gives user 5 one
        // church plus one visit, Total Geral 2. Across all users it is two churches plus one
        // visit, Total Geral 3.
        church(101, 5);
        church(102, 6);
        send("visited_churches/sync_church.json", "user_id=5&church_id=102&save=1", null);
        session.setUserId(5);
        Activity activity = Robolectric.buildActivity(ContributionActivity.class).setup().get();
        TextView own = activity.findViewById(R.id.qty_description), all = activity.findViewById(R.id.qty_description_all);
        TestUtil.waitFor(() -> own.getText().toString().contains("Total Geral: 2"));
        assertTrue(own.getText().toString().contains("Igrejas Atualizadas e Criadas: 1\n"));
        assertTrue(all.getText().toString().contains("Igrejas Atualizadas e Criadas: 2\n"));
        assertTrue(all.getText().toString().contains("Total Geral: 3"));
        // The user's total is kept in the session and in preferences.
        assertEquals(2, session.getTotalContribution());
        assertEquals(2, prefs().getInt("totalContribution", 0));
    }

    // --- premium, no banner once paid

    private SharedPreferences prefs() {
        // The same preferences file the app writes, named by the preferencesFileName string
        // resource.
        return session.getSharedPreferences(session.getString(R.string.preferencesFileName), Context.MODE_PRIVATE);
    }

    @Test
    public void premiumPlansCancelledPurchaseRestoreAndAds() throws Exception {
        session.setUserId(5);
        InAppController activity = Robolectric.buildActivity(InAppController.class).setup().get();
        idle(100);
        Button month = activity.findViewById(R.id.btn_signature);
        assertEquals("Mês/R$ 9,90", month.getText().toString());
        assertEquals("Ano/R$ 9,90", ((Button) activity.findViewById(R.id.btn_signature_year)).getText().toString());
        // the plan's description and title
        assertTrue(((TextView) activity.findViewById(R.id.text_view_signature_description)).getText().toString().startsWith("Assine e ajude"));
        assertTrue(((TextView) activity.findViewById(R.id.text_view_signature_title)).getText().toString().contains("Remoção de propagandas"));

        // No test purchase exists yet, so the monthly plan ends as a cancelled purchase: the "Não
        // vá embora" dialog appears and the user stays unsubscribed.
        month.performClick();
        idle(100);
        assertTrue(dialog().contains("Não vá embora"));
        assertFalse(session.isSubscribed());

        ViewGroup restore = activity.findViewById(R.id.linear_layout_restore);
        // In the restore row, child 1 is expected to fail outright. Child 0 reports no active
        // subscription until a yearly test purchase exists, and then restores it.
        restore.getChildAt(1).performClick();
        assertTrue(dialog().contains("Não foi possível restaurar"));
        restore.getChildAt(0).performClick();
        assertTrue(dialog().contains("Sem assinatura ativa"));

        BillingClient.addTestPurchase(BillingClient.SkuType.SUBS, "subscription_year");
        restore.getChildAt(0).performClick();
        idle(100);
        assertTrue(session.isSubscribed());
        assertEquals("Anual", session.getSubscribeType());
        assertTrue(prefs().getBoolean("subscribed", false));
        assertTrue(session.isNoAds());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_view_active).getVisibility());

        // A feed screen built after the restore hides its ad layout.
        Activity screen = Robolectric.buildActivity(LastChurchesActivity.class).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.ad_layout).getVisibility());
    }

    @Test
    public void startCheckKeepsUnpaidUnpaidAndKnowsThisAppsPurchases() throws Exception {
        Activity activity = Robolectric.buildActivity(InAppController.class).setup().get();
        // A subscribed flag with no purchase behind it, and no version update, must be revoked by
        // the check below.
        session.setSubscribed(true);
        session.configureAdsAndFeatures();
        session.setVersionUpdated(false);
        new InAppService(session, activity, activity).checkIsSubscribed();
        idle(100);
        assertFalse(session.isSubscribed());
        assertFalse(session.isNoAds()); // the lapsed subscription takes the ads' removal away
        assertFalse(prefs().getBoolean("subscribed", true));
        assertTrue(session.isPausedCanceled());

        // an acknowledged one-time purchase of this app is recognised after an update
        Purchase bought = BillingClient.addTestPurchase(BillingClient.SkuType.INAPP, "obtalio.github.relatorioccb.ads_bar_1");
        // The activity doubles as the acknowledgement listener. The one-time ads purchase is
        // acknowledged before the check, which runs with versionUpdated set.
        BillingClient.newBuilder(activity).setListener(null).build().acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(bought.getPurchaseToken()).build(),
                (AcknowledgePurchaseResponseListener) activity);
        session.setVersionUpdated(true);
        new InAppService(session, activity, activity).checkIsSubscribed();
        idle(100);
        assertTrue(session.isInappAdsBar());
        assertTrue(prefs().getBoolean("inAppAdBar", false));
        assertTrue(session.isNoAds());
    }

    // --- settings

    @Test
    public void settingsSaveEachSwitchAndScheduleTheWorkers() throws Exception {
        // Saved through SettingOperations before the screen opens, so the checkbox must come up
        // checked.
        new SettingOperations().genericUpdateBoolean(session, "runWhenOpen", true);
        shadowOf(session).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        session.setVerseDay(false);
        session.setNotificationHour(6);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // what SettingOperations saved is what the screen shows
        TextView localize = activity.findViewById(R.id.localize_when_open);
        assertTrue(((android.widget.Checkable) localize).isChecked());
        session.setRunWhenOpenning(true);
        localize.performClick();
        assertFalse(prefs().getBoolean("runWhenOpen", true));

        assertFalse(session.isFullScreen());
        activity.findViewById(R.id.full_screen).performClick();
        assertTrue(session.isFullScreen());
        assertTrue(prefs().getBoolean("fullScreen", false));
        SeekBar speed = activity.findViewById(R.id.seekBarSpeed);
        assertEquals(10, speed.getProgress());
        speed.setProgress(15);
        // setProgress does not call onStopTrackingTouch, so the listener is invoked by hand; that
        // call is what saves 15 under the speecherSpeed key.
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        assertEquals(15, prefs().getInt(session.getString(R.string.speecherSpeed), 0));
        activity.findViewById(R.id.weekly_statistics).performClick();
        // After the click, the stored flag must match the session's value; the default is its
        // opposite, so a missing key fails.
        assertEquals(session.isWeeklyStatistic(), prefs().getBoolean("weeklyStatistic", !session.isWeeklyStatistic()));
        // Turning the verse of the day on saves the flag and enqueues the unique
        // "notification_worker" job.
        activity.findViewById(R.id.versicle_day).performClick();
        assertTrue(prefs().getBoolean("verseDay", false));
        List<WorkInfo> works = WorkManager.getInstance(session).getWorkInfosForUniqueWork("notification_worker").get();
        assertEquals(WorkInfo.State.ENQUEUED, works.get(0).getState());

        Spinner hour = activity.findViewById(R.id.notification_hour);
        assertTrue(hour.isEnabled());
        // Position 3 is expected to map to 9 o'clock. The short idle lets the selection listener
        // run, which saves the hour and reschedules the worker.
        hour.setSelection(3);
        idle(10);
        assertEquals(9, session.getNotificationHour());
        assertEquals(9, prefs().getInt("notificationHour", 0));
        assertDelay(activity, 9);

        // A new screen must read back the saved values; a speed of 15 is labelled 1.5.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((android.widget.Checkable) again.findViewById(R.id.full_screen)).isChecked());
        assertEquals(15, ((SeekBar) again.findViewById(R.id.seekBarSpeed)).getProgress());
        assertEquals("Velocidade(1.5)", ((TextView) again.findViewById(R.id.textSeekerSpeed)).getText().toString());
    }

    /**
     * Reads the scheduled worker's initialDelay from WorkManager's Room database on a separate
     * thread, because Room refuses queries on the main thread. The result is compared with the
     * activity's private calculateDelay for the same hour. A one-minute tolerance covers the time
     * between scheduling and this check.
     */
    private void assertDelay(SettingsActivity activity, int hour) throws Exception {
        List<WorkInfo> works = WorkManager.getInstance(session).getWorkInfosForUniqueWork("notification_worker").get();
        final String id = works.get(0).getId().toString();
        java.util.concurrent.FutureTask<Long> read = new java.util.concurrent.FutureTask<>(() ->
                WorkManagerImpl.getInstance(session).getWorkDatabase().workSpecDao().getWorkSpec(id).initialDelay);
        new Thread(read).start();
        long delay = read.get();
        long expected = ReflectionHelpers.callInstanceMethod(activity, "calculateDelay",
                ReflectionHelpers.ClassParameter.from(int.class, hour));
        assertTrue(delay + " vs " + expected, Math.abs(delay - expected) < 60000);
    }

    @Test
    public void startSchedulesTheDailyWorkerAtTheChosenHour() throws Exception {
        SharedPreferences.Editor e = prefs().edit();
        // Sets the hour to 15 and removes verseDay, so the startup setup must treat the verse of
        // the day as on.
        e.putInt("notificationHour", 15).remove("verseDay").commit();
        new SettingOperations().secondarySetupSettings(session, session);
        assertEquals(15, session.getNotificationHour());
        assertTrue(session.isVerseDay());
        // A plain, unstarted SettingsActivity is enough here, since only calculateDelay is called
        // on it.
        assertDelay(new SettingsActivity(), 15);
        // Startup also enqueues the weekly statistic worker, once.
        assertEquals(1, WorkManager.getInstance(session).getWorkInfosForUniqueWork("notification_worker_weekly_statistic").get().size());
    }
}
