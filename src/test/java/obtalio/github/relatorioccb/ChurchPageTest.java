/*
 * Drives the church page activity (EnderecoController) and the visited list (VisitedController)
 * through Robolectric against a local ApiServer started for each test, with user 7 logged in. Each
 * test opens a page through open(), which builds the activity from a congregacaoId extra and
 * advances the main looper three seconds so the delayed work has run. Assertions then read views,
 * the latest dialog, started intents, Paper's history book, the local database through
 * CongregacaoOperations, and the server's JSON through api(). setUp's order matters: the server
 * starts first, the static database handle is cleared, and EstadoController is built before any
 * page is opened.
 */
package obtalio.github.relatorioccb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import obtalio.github.relatorioccb.adapter.AdapterListVisited;
import obtalio.github.relatorioccb.model.HistoryChurch;
import obtalio.github.relatorioccb.operation.CongregacaoOperations;
import obtalio.github.relatorioccb.stubs.ApiServer;
import obtalio.github.relatorioccb.utils.DataBaseHelper;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import io.paperdb.Paper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The church page (data, legend, listen, share, route, history, visited, home church, gallery, sync)
 *  and the visited list, against the API stand-in, logged in and online. */
@RunWith(RobolectricTestRunner.class)
public class ChurchPageTest {

    /**
     * Replaced when a test stops and restarts the server, so tearDown always stops the instance
     * that is running at that point.
     */
    private ApiServer server;
    private Application app;
    private SessionApplication session;

    @Before
    public void setUp() {
        server = TestUtil.startApi();
        // Drops the database handle a previous test left in this static field, so it is not
        // reused; EstadoController below then opens the database again.
        ReflectionHelpers.setStaticField(DataBaseHelper.class, "myDataBase", null);
        app = RuntimeEnvironment.getApplication();
        session = (SessionApplication) app;
        TestUtil.nameNetworks(app);
        Robolectric.buildActivity(EstadoController.class).setup(); // copies the database, inits Paper
        // Id 7 is the user_id that api() passes in the visited_churches queries below.
        session.setUserId(7);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds the church page as the app would, from the congregacaoId and nomeCidade extras.
     * setup() runs create, start and resume before the looper is advanced.
     */
    private EnderecoController open(String id) {
        EnderecoController a = Robolectric.buildActivity(EnderecoController.class, new Intent(app, EnderecoController.class)
                .putExtra("congregacaoId", id).putExtra("nomeCidade", "São Paulo")).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // history and gallery run after 1 s + 1 s
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Casts the latest shown dialog to the androidx AlertDialog, so it is only valid right after a
     * screen has opened that kind of dialog.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads android.R.id.message, so it only works for dialogs that show a plain message rather
     * than a list.
     */
    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private CongregacaoOperations churches() {
        return new CongregacaoOperations(session);
    }

    /**
     * Calls the running server directly to seed data or inspect it. For POST it sets doOutput and
     * closes the empty output stream, which sends the request with no body. The "\A" delimiter
     * makes next() return the whole response at once. HttpURLConnection.getInputStream throws for
     * error statuses, so a failed call fails the test.
     */
    private String api(String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
        c.setRequestMethod(method);
        if ("POST".equals(method)) {
            c.setDoOutput(true);
            c.getOutputStream().close();
        }
        InputStream in = c.getInputStream();
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    /**
     * Reads the list stored under "history_churches". An empty list is the default, so this
     * returns 0 when nothing has been saved yet.
     */
    private int historySize() {
        return Paper.book().read("history_churches", new ArrayList<HistoryChurch>()).size();
    }

    @Test
    public void churchPageShowsDataLegendListensSharesRoutesAndKeepsHistory() throws Exception {
        EnderecoController a = open("2");
        assertTrue(text(a, R.id.textAddress).contains("Rua Araritaguaba, 820"));
        assertTrue(text(a, R.id.textCults).contains("19:30"));

        // The click handlers take the clicked View. null works here because these handlers are
        // called directly.
        a.modalLegends(null);
        assertTrue(dialogText().contains("Domingo"));

        // A RoboMenuItem carrying only the listen id is enough to drive onOptionsItemSelected.
        // Afterwards its icon is expected to switch to the stop drawable while speech is running.
        MenuItem listen = new RoboMenuItem(R.id.listen);
        a.onOptionsItemSelected(listen);
        assertEquals(R.drawable.ic_action_stop, shadowOf(listen.getIcon()).getCreatedFromResId());
        String spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
        assertTrue(spoken.startsWith("Vila Maria") && spoken.contains("Rua Araritaguaba, 820"));

        // The share dialog lists four choices. The first one starts a chooser, and the text is
        // carried in the intent wrapped under EXTRA_INTENT.
        a.chooseShareOptions(null);
        assertEquals(4, dialog().getListView().getAdapter().getCount());
        dialog().getListView().performItemClick(null, 0, 0);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("Araritaguaba"));

        // Both location permissions are granted before the route dialog is requested.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        a.prepareNavigation(null);
        assertEquals(3, dialog().getListView().getAdapter().getCount()); // Waze, Google Maps, Outros
        dialog().getListView().performItemClick(null, 0, 0);
        // The route intent is read from the application's shadow, not the activity's.
        Intent route = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertTrue(route.getDataString().startsWith("waze://?ll=-23.5134"));

        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(2).select(); // the map tab: one marker at the church
        // Idling after the tab switch lets the map fragment attach before getMapAsync is called on
        // it. The second idle runs the callback that fills map[0].
        shadowOf(Looper.getMainLooper()).idle();
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, map[0].getMarkers().size());
        assertEquals("Vila Maria", map[0].getMarkers().get(0).getTitle());
        assertEquals(-23.5134, map[0].getMarkers().get(0).getPosition().latitude, 0.001);
        assertTrue(map[0].isMyLocationEnabled());
        assertEquals(-23.5134, map[0].getCameraPosition().target.latitude, 0.001); // the camera on the church
        assertEquals(14f, map[0].getCameraPosition().zoom, 0f);

        // The first open("2") above already saved one history entry.
        assertEquals(1, historySize());
        open("2"); // the same church again: kept once
        assertEquals(1, historySize());
        open("4"); // another church, though sharing id_ccbhinos 0 with the last one: saved
        assertEquals(2, historySize());
        // With the network off, the next two opens cannot reach the cloud.
        TestUtil.network(app, false);
        open("13");
        open("17"); // Portão then Venda Nova, offline: neither is in the cloud, each is told by its own source id
        assertEquals(4, historySize());
    }

    /**
     * Reads the counter that the drawer shows as the action view of its visited menu item.
     */
    private static String drawerVisited(Activity a) {
        return ((TextView) ((NavigationView) a.findViewById(R.id.navView)).getMenu().findItem(R.id.nav_visited)
                .getActionView()).getText().toString();
    }

    @Test
    public void markAndUnmarkVisitedSyncsCloudLocalFlagAndDrawer() throws Exception {
        final EnderecoController a = open("2");
        // Waiting for the gallery's count text ensures the page's cloud data has loaded before the
        // button is pressed.
        TestUtil.waitFor(() -> text(a, R.id.textQtyVisited).contains("0 pessoas")); // the gallery's visitor count
        // The baseline that the drawer counter must rise from and later return to.
        int before = session.getTotalVisited();
        a.findViewById(R.id.btn_visited).performClick();
        // The click first updates the local flag. The drawer, the visitor count and the server's
        // list are checked only after this wait.
        TestUtil.waitFor(() -> churches().getCongregacaoById("2").isVisitada());
        assertEquals(String.valueOf(before + 1), drawerVisited(a));
        assertTrue(text(a, R.id.textQtyVisited).contains("1 pessoas"));
        // Local church 2 appears in the cloud as church_id 102.
        assertTrue(api("GET", "visited_churches.json?user_id=7").contains("\"church_id\":102"));

        // A second click on the same button unmarks the church and undoes all three effects; the
        // server then returns an empty JSON array.
        a.findViewById(R.id.btn_visited).performClick();
        TestUtil.waitFor(() -> !churches().getCongregacaoById("2").isVisitada());
        assertEquals(String.valueOf(before), drawerVisited(a));
        assertEquals("[]", api("GET", "visited_churches.json?user_id=7"));
    }

    @Test
    public void visitedListSyncsOpensRemovesAndRemovesAll() throws Exception {
        api("POST", "visited_churches/sync_church.json?user_id=7&church_id=103&save=1"); // Pinheiros, marked elsewhere
        final CongregacaoOperations db = churches();
        session.getDatabase().execSQL("UPDATE estados SET _nome = '' WHERE _id = 4"); // a nameless state, as older bases hold
        db.updateVisitedChurch(19, true); // Paraguai's Centro: a legacy row "country | neighbour | date"
        // Counts the single church marked by hand above.
        session.setTotalVisited(1);
        VisitedController v = Robolectric.buildActivity(VisitedController.class).setup().get();
        // sync_all pulls user 7's cloud visits, which marks local church 4 (cloud 103, the
        // Pinheiros seeded above).
        v.onOptionsItemSelected(new RoboMenuItem(R.id.sync_all));
        TestUtil.waitFor(() -> db.getCongregacaoById("4").isVisitada());
        ListView list = v.findViewById(R.id.listView);
        // Two rows: the legacy Centro and Pinheiros.
        assertEquals(2, list.getAdapter().getCount());

        ViewGroup legacy = (ViewGroup) list.getAdapter().getView(0, null, list); // '' sorts first
        assertEquals("Centro", ((TextView) legacy.findViewById(R.id.text_view_title)).getText().toString());
        // The adapter is also built directly with one four-part string. This checks that the
        // country is still taken from the first part.
        View piped = new AdapterListVisited(v, new ArrayList<>(Arrays.asList("Paraguai | Centro | Sul | 10/01/23")))
                .getView(0, null, list); // a legacy row whose neighbour holds a '|' still shows
        assertEquals("Paraguai", ((TextView) piped.findViewById(R.id.text_view_content)).getText().toString());
        // In the row layout, child 4 opens the church and child 5 wraps the remove control. The
        // open intent carries the city id "9" and the neighbourhood.
        legacy.getChildAt(4).performClick(); // open
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("9", opened.getStringExtra("cidade"));
        assertEquals("Centro", opened.getStringExtra("bairro"));
        ((ViewGroup) legacy.getChildAt(5)).getChildAt(0).performClick(); // remove
        // Removal asks for confirmation first. Confirming clears the local flag, lowers the total
        // from 1 to 0 and drops the row.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestUtil.waitFor(() -> !db.getCongregacaoById("19").isVisitada());
        assertEquals(0, session.getTotalVisited()); // down by one
        assertEquals(1, list.getAdapter().getCount());

        server.stop(); // remove all with the server down: a failure, not success
        v.onOptionsItemSelected(new RoboMenuItem(R.id.remove_all));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for any toast, then checks that it reports failure and that Pinheiros is still
        // marked.
        TestUtil.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Falha"));
        assertTrue(db.getCongregacaoById("4").isVisitada());

        // Reassigned so tearDown stops this new server.
        server = TestUtil.startApi();
        v.onOptionsItemSelected(new RoboMenuItem(R.id.remove_all));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestUtil.waitFor(() -> !db.getCongregacaoById("4").isVisitada());
        // After a successful remove-all, the list adapter is empty.
        assertEquals("Igrejas desmarcadas com sucesso!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void homeChurchMarksAndUnmarks() throws Exception {
        EnderecoController a = open("2");
        // The first press asks for confirmation. Accepting stores cloud id 102 in the session and
        // in the shared preferences file named by preferencesFileName.
        a.findViewById(R.id.btn_common).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestUtil.waitFor(() -> session.getUserCcbAppsId() == 102);
        assertEquals("Comum", text(a, R.id.btn_common));
        assertEquals(102, app.getSharedPreferences(app.getString(R.string.preferencesFileName), 0).getInt("userCcbAppsId", 0));

        // The second press shows no dialog, so no button is clicked before waiting for the id to
        // drop to 0.
        a.findViewById(R.id.btn_common).performClick(); // already the home church: unmarked without asking
        TestUtil.waitFor(() -> session.getUserCcbAppsId() == 0);
        assertEquals("Sua comum?", text(a, R.id.btn_common));
    }

    /** The gallery's image picker: one picked file. */
    public static class PickedImages extends ContentProvider {
        /**
         * The value returned in the single row's DATA column. Setting it to null leaves the page
         * without a file path.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, projection and selection, and always returns a one-row cursor with the
         * MediaStore DATA column set to path.
         */
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{path});
            return c;
        }
        /**
         * The write operations do nothing; the page only queries this provider.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Depth-first search that returns the first EditText in the view tree, or null if there is
     * none. It finds the report dialog's input, which has no known id.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void galleryRegistersLocalChurchUploadsPhotoAndReports() throws Exception {
        // Church 3 starts with no cloud id. Opening the page registers it in the cloud first,
        // after which getId_ccbapps is positive.
        final EnderecoController a = open("3"); // no _id_ccbapps: registered in the cloud first
        TestUtil.waitFor(() -> text(a, R.id.textQtyVisited).contains("0 pessoas"));
        final int cloudId = churches().getCongregacaoById("3").getId_ccbapps();
        assertTrue(cloudId > 0);

        // Writes a real 8x8 RGB JPEG with the JVM's ImageIO, so the upload sends a decodable file.
        File photo = new File(app.getCacheDir(), "foto.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Robolectric.buildContentProvider(PickedImages.class).create("media");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        session.setAcceptImagePolicy(true);
        // Baseline for the contribution counter, which a successful upload raises by one.
        int contributions = session.getTotalContribution();
        Uri picked = Uri.parse("content://media/external/images/media/1");
        PickedImages.path = null; // a pick the picker can't name a file for: a message, and the tabs still switch
        a.startSendPhoto(null);
        // Returns RESULT_OK with the picked URI to the pick request the page just started.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(2).select();
        PickedImages.path = photo.getPath();
        a.startSendPhoto(null);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // Lets the page process the picked image before the upload is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        a.sendImageToAmazon(null);
        TestUtil.waitFor(() -> session.getTotalContribution() == contributions + 1);
        // The server's gallery for the church's cloud id now lists one image.
        JSONObject gallery = new JSONObject(api("GET", "church_images/with_apps.json?church_id=" + cloudId));
        assertEquals(1, gallery.getJSONArray("list").length());

        a.dialogGalleryInfo(null);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "Solicitar Revisão"
        // Idling lets the second dialog, the one with the reason field, appear. dialog() then
        // refers to it.
        shadowOf(Looper.getMainLooper()).idle();
        editText(dialog().getWindow().getDecorView()).setText("Imagem de outra igreja");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "Enviar"
        // Polls the server until its situation=2 query lists the reported image.
        TestUtil.waitFor(() -> new JSONObject(api("GET", "church_images/with_apps.json?situation=2&church_id=" + cloudId))
                .getJSONArray("list").length() == 1);
    }

    @Test
    public void syncOneChurchFromCloudUpdatesLocalDb() throws Exception {
        // the session's first sync takes the cloud's data even when the dates say the church is up to date
        api("POST", "churches/validation.json?request_type=2&church_id=103&phone=%2811%29+3031-5555");
        // A local update date far in the future makes the church look current; the first sync must
        // still take the cloud data.
        session.getDatabase().execSQL("UPDATE congregacoes SET _atualizacao = '2099-01-01' WHERE _id = 4");
        open("4").onOptionsItemSelected(new RoboMenuItem(R.id.download_church));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestUtil.waitFor(() -> "(11) 3031-5555".equals(churches().getCongregacaoById("4").getTelefone()));

        // A second sync in the same session, this time for local church 1 (cloud 101). The open
        // page must also show the new phone.
        api("POST", "churches/validation.json?request_type=2&church_id=101&phone=%2811%29+2799-1234");
        EnderecoController a = open("1");
        a.onOptionsItemSelected(new RoboMenuItem(R.id.download_church));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "Sincronizar"
        TestUtil.waitFor(() -> "(11) 2799-1234".equals(churches().getCongregacaoById("1").getTelefone()));
        assertTrue(text(a, R.id.textPhone).contains("2799-1234"));
    }
}
