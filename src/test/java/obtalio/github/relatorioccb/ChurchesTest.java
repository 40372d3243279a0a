/*
 * Exercises the city church list (ChurchesController), its map tab and the advanced search screens
 * against the database opened by QueriesTest.openDatabase, with no server. Screens are reached the
 * way the app reaches them: a GenericController call or a click records a started intent, and the
 * next activity is built from that intent. churchPage then builds EnderecoController from the last
 * started intent and reads its private congregacao field by reflection. Rows are compared by their
 * toString text. Repeated neighbourhood names get the cooperator after " ; " or the street after "
 * | ".
 */
package obtalio.github.relatorioccb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import obtalio.github.relatorioccb.operation.Congregacao;
import obtalio.github.relatorioccb.operation.QueriesTest;
import obtalio.github.relatorioccb.utils.GenericController;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;
import com.jaredrummler.materialspinner.MaterialSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChurchesTest {

    /**
     * JUnit creates a new instance for each test, so every test opens the database again through
     * this initialiser.
     */
    private SessionApplication s = QueriesTest.openDatabase();

    /** The list of a city's churches, opened with the extras the home screen's navigateToChurches puts. */
    private ChurchesController openCity(String cityName, int cityId) {
        // The home activity is only constructed, not set up. It serves solely as the context that
        // records the started intent, with state id "1".
        Activity home = Robolectric.buildActivity(EstadoController.class).get();
        new GenericController(s, home).navigateToChurches("1", cityName, cityId);
        return Robolectric.buildActivity(ChurchesController.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /**
     * Collects getItemAtPosition(i).toString() for each position from 0 to getCount().
     */
    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) items.add(list.getItemAtPosition(i).toString());
        return items;
    }

    /**
     * Looks up the row position by its text, then idles the looper so work the click posts has run
     * before the caller checks started activities.
     */
    private static void click(ListView list, String item) {
        list.performItemClick(null, items(list).indexOf(item), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The church page opened by the intent, as EnderecoController loads it. */
    private Congregacao churchPage(Activity from) {
        Intent it = shadowOf(from).getNextStartedActivity();
        assertEquals(EnderecoController.class.getName(), it.getComponent().getClassName());
        EnderecoController page = Robolectric.buildActivity(EnderecoController.class, it).create().get();
        return ReflectionHelpers.getField(page, "congregacao");
    }

    /**
     * Depth-first search for a TextView whose text is exactly the given string.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void cityListFiltersDuplicatesAndMapOpenTheChurch() {
        // Setting both the filter and its label makes the list show only central churches and
        // display the label line.
        s.setOnlyCentral(true);
        s.setSearchCriteriaLabel("Central");
        ChurchesController filtered = openCity("São Paulo", 1);
        assertEquals(Arrays.asList("Brás"), items(filtered.findViewById(R.id.listView)));
        TextView label = filtered.findViewById(R.id.criterias);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals("* Filtros: Central", label.getText().toString());

        s.setOnlyCentral(false);
        s.setSearchCriteriaLabel("");
        ChurchesController saoPaulo = openCity("São Paulo", 1);
        ListView list = saoPaulo.findViewById(R.id.listView);
        // With no filter, all five São Paulo churches appear; the label line is hidden.
        assertEquals(Arrays.asList("Brás", "Pinheiros", "Santana", "Vila Maria", "Vila Maria ; Pedro Augusto Moreira"), items(list));
        assertEquals(View.GONE, saoPaulo.findViewById(R.id.criterias).getVisibility());
        // the second "Vila Maria" is told by its cooperator
        click(list, "Vila Maria ; Pedro Augusto Moreira");
        assertEquals(3, churchPage(saoPaulo).getId());
        // a church still opens when a filter set meanwhile excludes it (the filtered query retries without it)
        s.setOnlyCentral(true);
        click(list, "Pinheiros");
        assertEquals("Pinheiros", churchPage(saoPaulo).getBairro());
        s.setOnlyCentral(false);

        // Campinas: the "Centro" without cooperator is told by its street and asks first
        ChurchesController campinas = openCity("Campinas", 2);
        ListView campinasList = campinas.findViewById(R.id.listView);
        assertEquals(Arrays.asList("Centro", "Centro | Rua Dr. Quirino", "Taquaral"), items(campinasList));
        click(campinasList, "Centro | Rua Dr. Quirino");
        // No page opens yet, because this row first shows a confirmation dialog.
        assertNull(shadowOf(campinas).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, churchPage(campinas).getId());

        // map tab: one marker per neighbourhood with coordinates, the central one green; its info window opens it
        s.getDatabase().execSQL("UPDATE congregacoes SET latitude = 0, longitude = 0 WHERE _id = 5"); // Santana: none
        // Location permissions are granted before the map tab is selected.
        shadowOf(s).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TabLayout tabs = saoPaulo.findViewById(R.id.tabs);
        tabs.selectTab(tabs.getTabAt(1));
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) saoPaulo.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        Marker pinheiros = null;
        // Brás, the central church, gets the green hue; every other marker must not.
        for (Marker marker : map[0].getMarkers()) {
            titles.add(marker.getTitle());
            if (marker.getTitle().equals("Brás")) assertEquals(BitmapDescriptorFactory.HUE_GREEN, marker.getHue(), 0);
            else assertTrue(marker.getHue() != BitmapDescriptorFactory.HUE_GREEN);
            if (marker.getTitle().equals("Pinheiros")) pinheiros = marker;
        }
        // Three markers: Santana's zeroed coordinates leave it off the map.
        assertEquals(3, titles.size());
        assertTrue(titles.containsAll(Arrays.asList("Brás", "Pinheiros", "Vila Maria")));
        // Clicking Pinheiros' marker starts its church page.
        map[0].clickMarker(pinheiros);
        assertEquals("Pinheiros", churchPage(saoPaulo).getBairro());

        // an empty city name read from a field lists the churches of the state
        assertTrue(new GenericController(s, saoPaulo).searchAndlistChurchesDialog("1", new String(), saoPaulo, s));
    }

    @Test
    public void advancedSearchByNeighbourAndMinistryOpensTheChurch() throws Exception {
        AdvancedSearchActivity search = Robolectric.buildActivity(AdvancedSearchActivity.class).setup().get();
        AutoCompleteTextView text = search.findViewById(R.id.search_text);
        ((Filterable) text.getAdapter()).getFilter().filter("galvao"); // unaccented start of a later word
        // The adapter filters on a background thread, so the test polls until exactly one
        // suggestion remains.
        TestUtil.waitFor(() -> text.getAdapter().getCount() == 1 && text.getAdapter().getItem(0).equals("Vila Galvão"));
        View button = search.findViewById(R.id.btn_search);
        // With the field still empty, a click only shows the prompt and starts nothing.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(showsText(search.getWindow().getDecorView(), "Digite o que deseja pesquisar"));
        assertNull(shadowOf(search).getNextStartedActivity());

        ((TextView) search.findViewById(R.id.search_text)).setText("vila");
        button.performClick();
        AdvancedSearchResultController result = Robolectric.buildActivity(AdvancedSearchResultController.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        ListView list = result.findViewById(R.id.listView);
        assertEquals(Arrays.asList("Foz do Iguaçu | Vila Portes", "Guarulhos | Vila Galvão", "São Paulo | Vila Maria"), items(list));
        click(list, "Guarulhos | Vila Galvão");
        assertEquals(10, churchPage(result).getId());

        ((MaterialSpinner) search.findViewById(R.id.spinner_type)).setSelectedIndex(2); // Ancião
        ((CheckBox) search.findViewById(R.id.whole_word)).setChecked(true);
        ((TextView) search.findViewById(R.id.search_text)).setText("Yamamoto");
        button.performClick();
        result = Robolectric.buildActivity(AdvancedSearchResultController.class, shadowOf(search).getNextStartedActivity()).setup().get();
        list = result.findViewById(R.id.listView);
        assertEquals(Arrays.asList("Asunción | San Vicente | Valter Yamamoto", "Ciudad del Este | Centro | Valter Yamamoto",
                "Foz do Iguaçu | Vila Portes | Valter Yamamoto", "Londrina | Centro | Valter Yamamoto"), items(list));
        click(list, "Londrina | Centro | Valter Yamamoto");
        assertEquals(14, churchPage(result).getId());

        ((TextView) search.findViewById(R.id.search_text)).setText("Gerson Kowalski");
        button.performClick();
        result = Robolectric.buildActivity(AdvancedSearchResultController.class, shadowOf(search).getNextStartedActivity()).setup().get();
        assertEquals(3, ((ListView) result.findViewById(R.id.listView)).getCount()); // each of his Curitiba churches
    }
}
