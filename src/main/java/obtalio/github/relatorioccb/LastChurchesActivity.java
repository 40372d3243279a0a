/*
 * Shows a paged list of recently updated churches fetched from the churches/last_updates.json
 * service. onCreate requests page 1 when online and builds a LastChurchesAdapter over the returned
 * list. loadNextPage then appends later pages into that same list, so the first load must have set
 * churchesList and the adapter before paging. The first menu item's title shows a "+" total, taken
 * from the session cache or from a statistics fetch. openAddress maps a tapped row to a locally
 * stored Address and opens it.
 */
package obtalio.github.relatorioccb;

import obtalio.github.relatorioccb.adapter.LastChurchesAdapter;
import obtalio.github.relatorioccb.interfaces.AsyncResponseBoolean;
import obtalio.github.relatorioccb.interfaces.AsyncResponseJsonObject;
import obtalio.github.relatorioccb.interfaces.AsyncResponseListJsonObject;
import obtalio.github.relatorioccb.model.Address;
import obtalio.github.relatorioccb.operation.AddressOperation;
import obtalio.github.relatorioccb.service.AdmobService;
import obtalio.github.relatorioccb.utils.GenericController;
import obtalio.github.relatorioccb.utils.Util;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LastChurchesActivity extends AppCompatActivity {

    private SessionApplication sessionApp;

    private Context mContext;

    private ListView listView;

    private LastChurchesAdapter lastChurchesAdapter;

    private List<JSONObject> churchesList;

    /**
     * Last page requested; loadNextPage raises it before each request and lowers it again when
     * that request fails.
     */
    private int page = 1;

    private Util util;

    private Menu mMenu;

    private GenericController genericController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_last_churches);

        sessionApp = (SessionApplication) getApplicationContext();

        mContext = this;

        listView = findViewById(R.id.listView);

        genericController = new GenericController(sessionApp, this);

        util = new Util(this);

        // The first page is only requested when online; otherwise an alert is shown and
        // churchesList and the adapter stay unset.
        if (util.connectedToInternet()) {
            buildLastChurchesList("&page=1");
        } else {
            util.alertbox("Sem conexão com a internet","Conecte-se para visualizar as últimas igrejas enviadas");
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (sessionApp.isFullScreen()) {
            util.setFullScreen();
        }

        // The list's bottom margin is set to 15 through genericController only when the ad
        // callback reports isLoaded as true.
        new AdmobService().admob(this, R.id.ad_layout, sessionApp, new AsyncResponseBoolean() {

            @Override
            public void processFinish(boolean isLoaded) {
                if (isLoaded) {
                    genericController.setTableMarginBottom(listView, 15);
                }
            }
        });
    }

    /**
     * Replaces the whole list with the response for serviceParam (such as "&page=1") and creates a
     * fresh adapter over it. A null response counts as a failed load, and only a snackbar is
     * shown.
     */
    private void buildLastChurchesList(String serviceParam) {
        util.getVolleyList(new AsyncResponseListJsonObject() {

            @Override
            public void onSuccess(List<JSONObject> churches) {
                if (churches != null) {
                    churchesList = churches;
                    lastChurchesAdapter = new LastChurchesAdapter(mContext, churchesList, LastChurchesActivity.this, sessionApp, true);
                    listView.setAdapter(lastChurchesAdapter);
                    lastChurchesAdapter.notifyDataSetChanged();
                    // Uses the session's cached total when statistics are current; otherwise
                    // fetches statistics and reads updated_created. Both paths write to mMenu,
                    // which onCreateOptionsMenu sets.
                    if (sessionApp.isStatisticsUpdated()) {
                        mMenu.getItem(0).setTitle("+" + sessionApp.getTotalLastChurches());
                    } else {
                        genericController.getStatistics(new AsyncResponseJsonObject() {
                            @Override
                            public void processFinish(JSONObject statistics) {
                                try {
                                    mMenu.getItem(0).setTitle("+" + statistics.getString("updated_created"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } else {
                    util.snackBar(listView, "Não foi possível carregar a lista. Verifique sua conexão ou tente novamente em instantes");
                }
            }
        },"churches/last_updates.json", serviceParam);
    }

    /**
     * Appends the next page to churchesList so the existing adapter only needs a refresh. An empty
     * list leaves page advanced and changes nothing. Null rolls page back, so the next call asks
     * for the same page again. For example, with page at 2 the request is "&page=3", and on null
     * page returns to 2.
     */
    public void loadNextPage() {
        if (util.connectedToInternet()) {
            page++;
            util.getVolleyList(new AsyncResponseListJsonObject() {

                @Override
                public void onSuccess(List<JSONObject> churches) {
                    if (churches != null && churches.size() > 0) {
                        churchesList.addAll(churches);
                        lastChurchesAdapter.notifyDataSetChanged();
                        lastChurchesAdapter.updateLastElement();
                    } else if (churches == null) {
                        page--;
                        util.snackBar(listView, "Não foi possível carregar a lista. Verifique sua conexão ou tente novamente em instantes");
                    }
                }
            },"churches/last_updates.json", "&page=" + page);
        } else {
            util.alertbox("Sem conexão com a internet","Conecte-se para visualizar as últimas igrejas enviadas");
        }
    }

    /**
     * Reads the church id from text_view_church_id, a sibling of v inside its parent LinearLayout,
     * and looks up the Address by that id through AddressOperation. A found address is opened
     * behind a progress dialog. v's parent must be a LinearLayout or the cast throws.
     */
    public void openAddress(View v) {
        LinearLayout parentLayout = (LinearLayout) v.getParent();
        TextView textView = parentLayout.findViewById(R.id.text_view_church_id);
        AddressOperation addressOperation = new AddressOperation(sessionApp);
        Address address = addressOperation.getByIdCcbApps(textView.getText().toString());
        if (address != null) {
            util.simpleProgressDialog();
            genericController.openAddress(address, true);
        } else {
            util.snackBar(listView, "Não foi possível encontrar esta igreja nesta versão do aplicativo");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // app icon in action bar clicked; go home
        switch (item.getItemId()) {
            // The total item only displays a count, so selecting it does nothing.
            case R.id.total:
                break;
            default:
                // Every other item, including the Up arrow, closes the activity.
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.last_churches, menu);
        // Kept so the list callbacks can retitle item 0 with the total.
        this.mMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }
}
