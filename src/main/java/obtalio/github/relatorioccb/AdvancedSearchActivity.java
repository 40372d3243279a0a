/*
 * Lets the user search churches by neighborhood, by city, or by the name of a person in one of six
 * ministry roles, saving the city filters in the shared SessionApplication before searching. The
 * spinner index picks the mode. Indexes 0 and 1 get autocomplete suggestions from the neighborhood
 * and city lists loaded once in onCreate, and only index 1 shows the filter check boxes. On
 * search, a city goes to EstadoService. Every other mode starts AdvancedSearchResultController
 * with the text and flags as intent extras.
 */
package obtalio.github.relatorioccb;

import obtalio.github.relatorioccb.operation.CidadeOperations;
import obtalio.github.relatorioccb.operation.CongregacaoOperations;
import obtalio.github.relatorioccb.service.EstadoService;
import obtalio.github.relatorioccb.utils.GenericController;
import obtalio.github.relatorioccb.utils.IgnoreAccentsArrayAdapter;
import obtalio.github.relatorioccb.utils.Util;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.jaredrummler.materialspinner.MaterialSpinner;

import java.util.List;

public class AdvancedSearchActivity extends AppCompatActivity {

    // Search types: neighbor, city, then the ministry names (CongregacaoOperations.searchByMinistry)
    private static final String[] SEARCH_TYPES = new String[]{"Comum (Bairro)", "Cidade", "Ancião", "Cooperador",
            "Cooperador RJM", "Diácono", "Encarregado Local", "Encarregado Regional"};
    /**
     * The boxes are read and written by index. DAYS_IDS[i] must match element i of the session's
     * days-of-week array, and SHIFTS_IDS[i] must match element i of the day-shift array.
     */
    private static final int[] DAYS_IDS = new int[]{R.id.day0, R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6};
    private static final int[] SHIFTS_IDS = new int[]{R.id.shift0, R.id.shift1, R.id.shift2};

    private SessionApplication sessionApp;
    private GenericController genericController;
    private Util util;
    private CongregacaoOperations congregacaoOperations;
    private CidadeOperations cidadeOperations;
    private MaterialSpinner spinnerType;
    private AutoCompleteTextView searchText;
    private CheckBox withCultToday, onlyCentral, withPhoto, wholeWord;
    /**
     * Loaded once per screen creation and reused each time the spinner switches between
     * neighborhood and city suggestions.
     */
    private List<String> neighbors, cities;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_search);
        sessionApp = (SessionApplication) getApplicationContext();
        genericController = new GenericController(sessionApp, this);
        util = new Util(this);
        congregacaoOperations = new CongregacaoOperations(sessionApp);
        cidadeOperations = new CidadeOperations(sessionApp);

        searchText = findViewById(R.id.search_text);
        wholeWord = findViewById(R.id.whole_word);
        withCultToday = findViewById(R.id.with_cult_today);
        onlyCentral = findViewById(R.id.only_central);
        withPhoto = findViewById(R.id.with_photo);

        // Criterias kept in the session
        withCultToday.setChecked(sessionApp.isWithCultToday());
        onlyCentral.setChecked(sessionApp.isOnlyCentral());
        withPhoto.setChecked(sessionApp.isWithPhoto());
        // Restores the boxes from the session, so the filters picked last time are still checked
        // when the screen opens again.
        for (int i = 0; i < DAYS_IDS.length; i++)
            ((CheckBox) findViewById(DAYS_IDS[i])).setChecked(sessionApp.getDaysOfWeek()[i]);
        for (int i = 0; i < SHIFTS_IDS.length; i++)
            ((CheckBox) findViewById(SHIFTS_IDS[i])).setChecked(sessionApp.getDayShift()[i]);

        neighbors = congregacaoOperations.getAllDistinctNeighbor();
        cities = cidadeOperations.getAllCities();
        searchText.setAdapter(new IgnoreAccentsArrayAdapter<String>(this, android.R.layout.simple_list_item_1, neighbors));

        spinnerType = findViewById(R.id.spinner_type);
        spinnerType.setItems(SEARCH_TYPES);
        spinnerType.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
                // Suggestions only for neighbors and cities; the criterias only apply to the churches of a city
                if (position == 0) {
                    searchText.setAdapter(new IgnoreAccentsArrayAdapter<String>(AdvancedSearchActivity.this, android.R.layout.simple_list_item_1, neighbors));
                } else if (position == 1) {
                    searchText.setAdapter(new IgnoreAccentsArrayAdapter<String>(AdvancedSearchActivity.this, android.R.layout.simple_list_item_1, cities));
                } else {
                    // Ministry names have no suggestion list, so the adapter is removed rather
                    // than left showing neighborhoods.
                    searchText.setAdapter(null);
                }
                // Filters are shown only for the city mode (index 1), and the whole-word option
                // for every other mode, so the two are never visible together.
                findViewById(R.id.criterias_layout).setVisibility(position == 1 ? View.VISIBLE : View.GONE);
                wholeWord.setVisibility(position == 1 ? View.GONE : View.VISIBLE);
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (sessionApp.isFullScreen()) {
            util.setFullScreen();
        }
    }

    /**
     * Checks the text, saves the filters to the session, then dispatches by spinner mode. An empty
     * or blank text stops here with a message and leaves the session as it was.
     */
    public void onclickSearch(View view) {
        String text = searchText.getText().toString().trim();

        if (text.isEmpty()) {
            util.snackBar(view, "Digite o que deseja pesquisar");
            return;
        }

        // Criterias used by the list of churches (ChurchesController)
        sessionApp.setWithCultToday(withCultToday.isChecked());
        sessionApp.setOnlyCentral(onlyCentral.isChecked());
        sessionApp.setWithPhoto(withPhoto.isChecked());
        // These loops write into the arrays returned by the session getters, changing the stored
        // values in place rather than setting new arrays.
        for (int i = 0; i < DAYS_IDS.length; i++)
            sessionApp.getDaysOfWeek()[i] = ((CheckBox) findViewById(DAYS_IDS[i])).isChecked();
        for (int i = 0; i < SHIFTS_IDS.length; i++)
            sessionApp.getDayShift()[i] = ((CheckBox) findViewById(SHIFTS_IDS[i])).isChecked();
        sessionApp.setSkipCriterias(false);
        // The label is built only after every filter has been written to the session. A non-empty
        // message loses its first three characters before it is stored, and an empty one is stored
        // as "".
        String criterias = genericController.messageCriteriasInSearch();
        sessionApp.setSearchCriteriaLabel(criterias.isEmpty() ? "" : criterias.substring(3));

        util.hideKeyboard();
        int type = spinnerType.getSelectedIndex();

        if (type == 1) {
            // The text must equal a list entry exactly, character for character. A city typed
            // without its accent, or in a different case, does not match and the search stops, so
            // the user has to pick from the suggestions.
            if (!cities.contains(text)) {
                util.snackBar(view, "Selecione a cidade nas opções exibidas na listagem");
                return;
            }
            // EstadoService is built with its last two arguments null and runs the city search
            // itself, so this branch starts no result screen here.
            new EstadoService(sessionApp, this, congregacaoOperations, genericController, cidadeOperations, null, null)
                    .searchCityByUserInteraction(text, true);
        } else {
            Intent intent = new Intent(this, AdvancedSearchResultController.class);
            // Mode 0 sends true. Modes 2 to 7 send false plus the ministry label, so index 2 sends
            // "Ancião" as the "ministry" extra. The result screen reads these same extra keys.
            intent.putExtra("isSearchingByNeighbor", type == 0);
            intent.putExtra("value", text);
            intent.putExtra("wholeWord", wholeWord.isChecked());
            if (type > 1) intent.putExtra("ministry", SEARCH_TYPES[type]);
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish(); // close this activity
        return super.onOptionsItemSelected(item);
    }
}
