/*
 * Displays a paged list of visited churches fetched from the visited_churches/visited_more.json
 * endpoint, and opens a chosen church's address from local data. Each start shows a progress
 * dialog, waits 250 ms, resets page to 1 and loads the first page into a new adapter. loadNextPage
 * appends later pages to churchesList. page is the shared cursor: it moves forward before each
 * next-page request and steps back when a request fails. The first menu item shows a "+" count
 * taken from cached or freshly fetched statistics.
 */
package obtalio.github.relatorioccb;

import obtalio.github.relatorioccb.adapter.VisitedMoreAdapter;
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
import android.os.Handler;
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

public class VisitedMoreActivity extends AppCompatActivity {

    private SessionApplication sessionApp;

    private Context mContext;
    private GenericController genericController;
    private ListView listView;
    private Util util;
    /**
     * Last page requested; set back to 1 on each start.
     */
    private int page = 1;

    private VisitedMoreAdapter visitedMoreAdapter;
    /**
     * Rows handed to the adapter; loadNextPage adds to this list in place.
     */
    private List<JSONObject> churchesList;
    /**
     * Set in onCreateOptionsMenu; both list callbacks write to its first item.
     */
    private Menu mMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_last_churches);

        sessionApp = (SessionApplication) getApplicationContext();
        mContext = this;
        listView = findViewById(R.id.listView);

        genericController = new GenericController(sessionApp, VisitedMoreActivity.this);
        util = new Util(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Fullscreen
        if (sessionApp.isFullScreen()) {
            util.setFullScreen();
        }

        // Banner
        new AdmobService().admob(this, R.id.ad_layout, sessionApp, new AsyncResponseBoolean() {
            @Override
            public void processFinish(boolean result) {
                if (result) {
                    // Ajusta margin-bottom na tabela caso o banner seja visivel
                    genericController.setTableMarginBottom(listView, 15);
                }
            }
        });

        // Dialog
        util.showProgressDialog("Carregando...", 1000);

        // Handler
        new Handler().postDelayed(
                new Runnable() {
                    // Runs 250 ms after start. Resetting page here means a return to the activity
                    // starts again from the first page.
                    public void run() {
                        if (util.connectedToInternet()) {
                            page = 1;
                            buildVisitedMoreList("&page=1");
                        } else {
                            util.alertbox("Sem conexão com a internet", "Conecte-se para visualizar as últimas igrejas enviadas");
                        }
                    }
                },
                250);
    }

    /**
     * Loads one page and installs a new adapter over the result; a null list means the request
     * failed. The badge reads mMenu, so the menu must exist by the time the response arrives. If
     * statistics are already updated, the cached total is used. Otherwise they are fetched and
     * qty_visited is read from the reply, and a missing key only logs the JSONException.
     */
    private void buildVisitedMoreList(String params) {
        util.getVolleyList(new AsyncResponseListJsonObject() {
            @Override
            public void onSuccess(List<JSONObject> objList) {
                if (objList != null) {
                    churchesList = objList;
                    visitedMoreAdapter = new VisitedMoreAdapter(mContext, churchesList, VisitedMoreActivity.this, sessionApp, true);
                    listView.setAdapter(visitedMoreAdapter);
                    visitedMoreAdapter.notifyDataSetChanged();

                    // Active menu badge
                    if (sessionApp.isStatisticsUpdated()) {
                        mMenu.getItem(0).setTitle("+" + sessionApp.getTotalVisitedMore());
                    } else {
                        genericController.getStatistics(new AsyncResponseJsonObject() {
                            @Override
                            public void processFinish(JSONObject result) {
                                try {
                                    mMenu.getItem(0).setTitle("+" + result.getString("qty_visited"));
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
        }, "visited_churches/visited_more.json", params);
    }

    /**
     * Moves page forward before the request so the URL asks for the next page. Example: on page 2
     * a call requests &page=3. A null reply steps page back to 2, so the next call asks for 3
     * again, while an empty reply keeps page at 3 and shows nothing. It relies on
     * buildVisitedMoreList having set churchesList and the adapter.
     */
    public void loadNextPage() {
        if (util.connectedToInternet()) {
            // Atualiza pagina
            page = page + 1;

            util.getVolleyList(new AsyncResponseListJsonObject() {
                @Override
                public void onSuccess(List<JSONObject> objList) {
                    if (objList != null && objList.size() > 0) {
                        churchesList.addAll(objList);
                        visitedMoreAdapter.notifyDataSetChanged();
                        visitedMoreAdapter.updateLastElement();
                    } else if (objList == null) {
                        page--;
                        util.snackBar(listView, "Não foi possível carregar a lista. Verifique sua conexão ou tente novamente em instantes");
                    }
                }
            }, "visited_churches/visited_more.json", "&page="+page);
        } else {
            util.alertbox("Sem conexão com a internet", "Conecte-se para visualizar as últimas igrejas enviadas");
        }

    }

    /**
     * Reads the church id from a text view inside the clicked view's LinearLayout parent and looks
     * it up in local address data. A null result means this install has no such church, so a
     * snackbar is shown instead of navigation.
     */
    public void openAddress(View view) {
        LinearLayout parentView = (LinearLayout) view.getParent();

        TextView text_view_church = parentView.findViewById(R.id.text_view_church_id);
        String church_id = text_view_church.getText().toString();

        AddressOperation addressOperation = new AddressOperation(sessionApp);
        Address address = addressOperation.getByIdCcbApps(church_id);

        if (address != null) {
            util.simpleProgressDialog();
            genericController.openAddress(address, true);
        } else {
            util.snackBar(listView, "Não foi possível encontrar esta igreja nesta versão do aplicativo");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.total) {
            // não faz nada
        } else {
            // Every item except total closes the activity, including the up arrow.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.last_churches, menu);
        mMenu = menu;

        return super.onCreateOptionsMenu(menu);
    }

}
