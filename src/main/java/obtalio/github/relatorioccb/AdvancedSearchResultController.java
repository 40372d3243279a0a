/*
 * Runs the neighborhood or ministry search described by the launching intent and turns each match
 * into a pair of a label and a city id. It sorts the pairs and lists the labels. results and items
 * keep the same order after the sort, so a tapped position finds its city id and label parts in
 * results and opens that church's address through GenericController. The options menu shows the
 * number of matches, and an ad loaded in onStart adds space under the list when it appears.
 */
package obtalio.github.relatorioccb;

import obtalio.github.relatorioccb.adapter.AdapterListAdvancedSearchResult;
import obtalio.github.relatorioccb.interfaces.AsyncResponseBoolean;
import obtalio.github.relatorioccb.model.Address;
import obtalio.github.relatorioccb.operation.CongregacaoOperations;
import obtalio.github.relatorioccb.service.AdmobService;
import obtalio.github.relatorioccb.utils.GenericController;
import obtalio.github.relatorioccb.utils.Util;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class AdvancedSearchResultController extends AppCompatActivity {

    private ListView listView;
    private SessionApplication sessionApp;
    private GenericController genericController;
    private Util util;
    private List<String[]> results; // {"city | neighbor[ | ministry]", city id}
    private ArrayList<String> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_search_result);
        sessionApp = (SessionApplication) getApplicationContext();
        genericController = new GenericController(sessionApp, this);
        util = new Util(this);
        listView = findViewById(R.id.listView);

        Intent it = getIntent();
        String value = it.getStringExtra("value");
        boolean wholeWord = it.getBooleanExtra("wholeWord", false);
        CongregacaoOperations congregacaoOperations = new CongregacaoOperations(sessionApp);
        results = new ArrayList<>();

        // Both branches build the same pair shape: element 0 is the label shown and later split on
        // click, and element 1 is the city id as text, later parsed as an int. For a neighbor key
        // "12|Centro", the pair holds the map's "city | neighbor" value and "12".
        if (it.getBooleanExtra("isSearchingByNeighbor", false)) {
            // "cityId|neighbor" -> "city | neighbor"
            for (Map.Entry<String, String> entry : congregacaoOperations.searchByNeighbor(value, wholeWord).entrySet())
                results.add(new String[]{entry.getValue(), entry.getKey().split("\\|")[0]});
        } else {
            // "cityId|city|neighbor" -> "neighbor | ministry"
            for (Map.Entry<String, String> entry : congregacaoOperations.searchByMinistry(value, it.getStringExtra("ministry"), wholeWord).entrySet()) {
                // city[0] is the city id and city[1] the city name. The name is put in front of
                // the value, so the label becomes "city | neighbor | ministry".
                String[] city = entry.getKey().split("\\|");
                results.add(new String[]{city[1] + " | " + entry.getValue(), city[0]});
            }
        }

        // Collator compares by the default locale's rules, so accented names sort beside their
        // plain letters instead of after "z". The sort runs before items is filled, so both lists
        // share one order.
        Collections.sort(results, new Comparator<String[]>() {
            @Override
            public int compare(String[] first, String[] second) {
                return Collator.getInstance().compare(first[0], second[0]);
            }
        });
        for (String[] result : results)
            items.add(result[0]);

        listView.setAdapter(new AdapterListAdvancedSearchResult(this, items, value));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For both label shapes, names[0] is the city and names[1] the neighborhood. The
                // third part of a ministry label is ignored here.
                String[] names = results.get(position)[0].split(" \\| ");
                util.simpleProgressDialog();
                genericController.openAddress(new Address(names[1], Integer.parseInt(results.get(position)[1]), names[0]), true);
            }
        });

        // With no matches the screen still opens, showing an empty list and a message that names
        // the searched text.
        if (items.isEmpty())
            util.snackBar(listView, "Nenhuma igreja encontrada para: " + value);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(value);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (sessionApp.isFullScreen())
            util.setFullScreen();

        // The callback gets true when an ad was placed, and only then is a bottom margin of 15
        // added to the list.
        new AdmobService().admob(this, R.id.ad_layout, sessionApp, new AsyncResponseBoolean() {
            @Override
            public void processFinish(boolean result) {
                if (result)
                    genericController.setTableMarginBottom(listView, 15);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The count item only shows the total, so tapping it returns true without closing. Any
        // other item, including home, closes the screen.
        if (item.getItemId() == R.id.total_results)
            return true;

        finish(); // close this activity
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.advanced_search_result, menu);
        // Android creates the menu after onCreate has filled items, so the title shows the final
        // count, for example "0" when nothing matched.
        menu.findItem(R.id.total_results).setTitle(String.valueOf(items.size()));
        return super.onCreateOptionsMenu(menu);
    }
}
