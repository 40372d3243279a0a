/*
 * Robolectric tests that drive the home activity, EstadoController, through each way of reaching a
 * city's churches: browsing country, state and city, typed and spoken search, location-based "my
 * city" and nearby search, and the offline fallback to saved coordinates. A further test checks
 * that a stored versionCode below the current one causes a recopy of the database that keeps
 * visited churches. Each test first clears the helper's static database handle, so building the
 * activity behaves like a first start in a new process. Small static helpers gather texts from
 * views, click rows and dialog buttons, and drain the main looper after each action. Started
 * intents are read from the activity's shadow and never actually launched.
 */
package obtalio.github.relatorioccb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import obtalio.github.relatorioccb.operation.Congregacao;
import obtalio.github.relatorioccb.operation.CongregacaoOperations;
import obtalio.github.relatorioccb.utils.DataBaseHelper;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The Robolectric application for the current test; session() casts it to SessionApplication,
     * so the manifest must declare that class as the application.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs before any activity is built, so every test starts without an open handle and its
        // first home() reopens or copies the database.
        freshProcess();
    }

    /** The helper keeps its database in a static field, as a process does; a new start of the app begins without it. */
    private void freshProcess() {
        // The field is read by name through reflection, so renaming it in DataBaseHelper breaks
        // this at run time rather than at compile time.
        SQLiteDatabase db = ReflectionHelpers.getStaticField(DataBaseHelper.class, "myDataBase");
        // The earlier connection is closed before the field is cleared, so it does not stay open
        // once nothing refers to it.
        if (db != null) db.close();
        ReflectionHelpers.setStaticField(DataBaseHelper.class, "myDataBase", null);
    }

    private EstadoController home() {
        // setup() runs create, start, postCreate, resume and makes the activity visible, so views,
        // adapters and the navigation menu are ready when it returns.
        return Robolectric.buildActivity(EstadoController.class).setup().get();
    }

    private SessionApplication session() {
        return (SessionApplication) app;
    }

    private static List<String> items(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // Relies on each item's toString(); a null item is recorded as "null" by String.valueOf.
        for (int i = 0; i < adapter.getCount(); i++) names.add(String.valueOf(adapter.getItem(i)));
        return names;
    }

    /**
     * Depth-first walk that appends each TextView's text in child order, recursing into every
     * ViewGroup; it returns the same list it was given so calls can be chained.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static boolean shows(Activity activity, String text) {
        // Messages posted by the last action are attached only after the main looper runs, so the
        // looper is drained before the window's texts are gathered; contains() then needs an exact
        // whole-text match.
        shadowOf(Looper.getMainLooper()).idle();
        return texts(activity.getWindow().getDecorView(), new ArrayList<String>()).contains(text);
    }

    private static void clickItem(ListView list, int position) {
        // A fresh row view is built with getView(position, null, list), and the row id is passed
        // as the position, so a listener reading the id gets the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView dialogList() {
        // Takes the most recent dialog shown in the process; the cast fails if that dialog is not
        // an androidx AlertDialog.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Work posted by the positive button's listener runs only when the looper is drained.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent next(Activity activity) {
        // Each call removes and returns the oldest started intent not yet read, or null if none is
        // left, so every expected start needs exactly one call.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertChurches(Intent intent, String city) {
        assertEquals(ChurchesController.class.getName(), intent.getComponent().getClassName());
        // The city is compared by the "cityName" string extra only; the other extras are checked
        // by each test.
        assertEquals(city, intent.getStringExtra("cityName"));
    }

    private void typeCity(EstadoController home, String city) {
        // The options item opens the search dialog, which then becomes the latest dialog that the
        // next line reads.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.search_city));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((AutoCompleteTextView) dialog.findViewById(R.id.autoCompleteTextView1)).setText(city);
        yes();
    }

    private void setLocation(double latitude, double longitude) {
        // Both location permissions are granted first so that the app's permission check passes
        // before it reads the location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The GPS provider is enabled and given a last known fix, so a last-known-location lookup
        // returns these coordinates.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    @Test
    public void firstStartCopiesTheDatabaseAndAChosenCityOpensItsChurches() {
        EstadoController home = home();
        // The first start must leave the database file in the app's database directory.
        assertTrue(app.getDatabasePath("relatorioCCB.db").exists());

        ListView list = home.findViewById(R.id.listView);
        List<String> home0 = texts(list.getAdapter().getView(0, null, list), new ArrayList<String>());
        assertTrue(home0.toString(), home0.contains("Brasil") && home0.contains("18"));
        NavigationView nav = home.findViewById(R.id.navView);
        // The drawer items carry counters as action views: 20 for the edit item and 0 visited,
        // because a freshly copied database has no visits.
        TextView edits = (TextView) nav.getMenu().findItem(R.id.nav_edit).getActionView();
        assertEquals("20", edits.getText().toString());
        assertEquals(Gravity.CENTER_VERTICAL, edits.getGravity() & Gravity.VERTICAL_GRAVITY_MASK); // beside its item
        assertEquals("0", ((TextView) nav.getMenu().findItem(R.id.nav_visited).getActionView()).getText().toString());

        // The same ListView is refilled at each level, so positions always refer to the level
        // currently shown.
        clickItem(list, 0);                      // Brasil -> its states
        assertEquals(Arrays.asList("Minas Gerais", "Paraná", "São Paulo"), statNames(list));
        clickItem(list, 2);                      // São Paulo -> its cities
        // Campinas is found by name, so the test does not depend on the order of the cities.
        int campinas = statNames(list).indexOf("Campinas");
        clickItem(list, campinas);
        Intent intent = next(home);
        assertChurches(intent, "Campinas");
        // On this path idEstado arrives as a String and cityId as an int; getIntExtra returns the
        // default 0 if the extra is missing or has another type.
        assertEquals("1", intent.getStringExtra("idEstado"));
        assertEquals(2, intent.getIntExtra("cityId", 0));
        // Cancel goes back to the country level, which is why position 1 then opens Paraguai.
        home.findViewById(R.id.button_cancel).performClick();
        clickItem(list, 1);                      // Paraguai -> its states
        assertEquals(Arrays.asList("Alto Paraná", "Distrito Capital"), statNames(list));

        // The captured intent is replayed into a new ChurchesController, as if the start had
        // really happened.
        ChurchesController churches = Robolectric.buildActivity(ChurchesController.class, intent).setup().get();
        List<String> names = items(churches.findViewById(R.id.listView));
        assertEquals(names.toString(), 3, names.size());
        // Order is asserted too: the two "Centro" rows come before "Taquaral".
        assertTrue(names.toString(), names.get(0).startsWith("Centro") && names.get(1).startsWith("Centro")
                && names.get(2).startsWith("Taquaral"));
    }

    private static List<String> statNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Takes the second text of each row; a row with fewer than two TextViews throws
            // IndexOutOfBoundsException.
            names.add(texts(list.getAdapter().getView(i, null, list), new ArrayList<String>()).get(1));
        }
        return names;
    }

    @Test
    public void typedAndSpokenSearchesOpenTheCityOrTheNeighbourhood() {
        EstadoController home = home();
        // A name that is not among the suggestions is refused with a message and starts nothing.
        typeCity(home, "Cidade Nenhuma");
        assertTrue(shows(home, "Não foi possível abrir: Ao digitar a cidade selecione nas opções exibidas na listagem"));
        typeCity(home, "Londrina");
        Intent intent = next(home);
        assertChurches(intent, "Londrina");
        // Londrina is in the state whose idEstado is "2".
        assertEquals("2", intent.getStringExtra("idEstado"));

        // The recognizer's answer is built by hand as a one-element EXTRA_RESULTS list.
        Intent spoken = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("Vila Maria")));
        home.onOptionsItemSelected(new RoboMenuItem(R.id.voice_search));
        Intent voice = next(home);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
        // receiveResult delivers the answer to the activity's onActivityResult as if the
        // recognizer had returned, and a choice dialog between neighbourhood and city then
        // appears.
        shadowOf(home).receiveResult(voice, Activity.RESULT_OK, spoken);
        clickItem(dialogList(), 0);              // "Bairro"
        intent = next(home);
        assertEquals(AdvancedSearchResultController.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("isSearchingByNeighbor", false));
        assertEquals("Vila Maria", intent.getStringExtra("value"));
        // A spoken neighbourhood is searched by whole word, passed in the "wholeWord" extra.
        assertTrue(intent.getBooleanExtra("wholeWord", false));

        // The same answer is delivered again to test the city branch of the choice.
        shadowOf(home).receiveResult(voice, Activity.RESULT_OK, spoken);
        clickItem(dialogList(), 1);              // "Cidade": no city is called Vila Maria
        assertTrue(shows(home, "Não foi possível encontrar a cidade pronunciada: Vila Maria"));
    }

    @Test
    public void myCityAndNearbyFollowTheLocationAndKeepIt() {
        // Network type names are set here because the location path reads them.
        TestUtil.nameNetworks(app);
        setLocation(-22.9040, -47.0590);         // Campinas
        EstadoController home = home();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.local_city));
        Intent intent = next(home);
        assertChurches(intent, "Campinas");
        assertEquals("1", intent.getStringExtra("idEstado"));
        // The last coordinates are kept as text in preferences: -22.9040 is stored as "-22.904".
        assertEquals("-22.904", app.getSharedPreferences(app.getString(R.string.preferencesFileName), 0)
                .getString("lastLatitude", null));

        home.onOptionsItemSelected(new RoboMenuItem(R.id.proximities));
        // Position 6 is the 50km choice, and the "radius" extra later carries that position, 6,
        // not the distance.
        clickItem(dialogList(), 6);              // 50km
        ListView cities = dialogList();
        int campinas = items(cities).indexOf("Campinas");
        clickItem(cities, campinas);
        intent = next(home);
        assertChurches(intent, "Campinas");
        // On the nearby path cityId is a String extra ("2"), unlike the int read on the browse
        // path.
        assertEquals("2", intent.getStringExtra("cityId"));
        assertEquals(6, intent.getIntExtra("radius", -1));
        assertEquals(-22.904, intent.getDoubleExtra("mapRouteLatitude", 0), 1e-9);
        assertEquals(-47.059, intent.getDoubleExtra("mapRouteLongitude", 0), 1e-9);
        ChurchesController nearby = Robolectric.buildActivity(ChurchesController.class, intent).setup().get();
        ListView churches = nearby.findViewById(R.id.listView);
        // The item whose text is exactly "Centro;" is the church with id 7, as the next assertion
        // checks.
        clickItem(churches, items(churches).indexOf("Centro;")); // the second "Centro", without cooperator
        // create() alone is enough to load the private congregacao field that the assertion reads
        // through reflection.
        EnderecoController page = Robolectric.buildActivity(EnderecoController.class, next(nearby)).create().get();
        assertEquals(7, ((Congregacao) ReflectionHelpers.getField(page, "congregacao")).getId());
    }

    @Test
    public void offlineSearchesUseTheLastSavedCoordinates() {
        app.getSharedPreferences(app.getString(R.string.preferencesFileName), 0).edit()
                .putString("lastLatitude", "-25.43").putString("lastLongitude", "-49.27").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TestUtil.network(app, false);
        EstadoController home = home();

        home.onOptionsItemSelected(new RoboMenuItem(R.id.local_city));
        // With the network off, a dialog asks first, and its positive button makes the app use the
        // saved coordinates, which fall in Curitiba.
        yes();
        Intent intent = next(home);
        assertChurches(intent, "Curitiba");
        assertEquals("2", intent.getStringExtra("idEstado"));

        home.onOptionsItemSelected(new RoboMenuItem(R.id.proximities));
        yes();
        // Position 3 is 10km, so the "radius" extra is 3.
        clickItem(dialogList(), 3);              // 10km
        ListView cities = dialogList();
        clickItem(cities, items(cities).indexOf("Curitiba"));
        intent = next(home);
        assertChurches(intent, "Curitiba");
        assertEquals(3, intent.getIntExtra("radius", -1));
        assertEquals(-25.43, intent.getDoubleExtra("mapRouteLatitude", 0), 1e-9);
    }

    @Test
    public void anOldVersionRecopiesTheDatabaseKeepingTheVisitedChurches() {
        home();
        SessionApplication session = session();
        // Church 4 is marked visited before the recopy so the test can check that the visit
        // survives.
        new CongregacaoOperations(session).updateVisitedChurch(4, true);
        // Deleting row 20 leaves 19 rows, so a total back at 20 proves the database was copied
        // again.
        session.getDatabase().execSQL("DELETE FROM congregacoes WHERE _id = 20");
        // A stored versionCode of 100, below the current 112, is what triggers the recopy.
        app.getSharedPreferences(app.getString(R.string.preferencesFileName), 0).edit().putInt("versionCode", 100).commit();

        // The static handle is cleared again so the next start reopens the database like a new
        // process.
        freshProcess();
        home();
        CongregacaoOperations operations = new CongregacaoOperations(session);
        assertEquals(20, operations.getTotalCongregacoes());        // recopied
        // Exactly one visit survives, and its church's neighbourhood is Pinheiros.
        assertEquals(1, operations.getCountVisiteds());
        assertEquals("Pinheiros", operations.allVisitedChurches().get(0).getBairro());
        assertTrue(session.isVersionUpdated());
        // After the upgrade the stored versionCode is raised to the current 112.
        assertEquals(112, app.getSharedPreferences(app.getString(R.string.preferencesFileName), 0).getInt("versionCode", 0));
    }
}
