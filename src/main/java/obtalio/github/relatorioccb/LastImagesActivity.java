/*
 * Shows a paged list of recently sent church images from church_images/last_updates.json, reusing
 * the churches list layout and menu. The list is not loaded in onCreate. Each onStart shows a
 * loading dialog, waits 250 ms, resets page to 1 and, when online, rebuilds the list, so coming
 * back to the activity reloads from the first page. loadNextPage appends later pages into
 * imagesList behind the existing AdapterLastImages. The first menu item's title shows a "+" image
 * total from the session cache or a statistics fetch, and openAddress opens the church behind a
 * tapped row.
 */
package obtalio.github.relatorioccb;

import obtalio.github.relatorioccb.adapter.AdapterLastImages;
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

public class LastImagesActivity extends AppCompatActivity {

    private SessionApplication sessionApp;

    private Context mContext;

    private ListView listView;

    private AdapterLastImages lastImagesAdapter;

    private List<JSONObject> imagesList;

    /**
     * Last page requested; reset to 1 on every onStart, raised before each next-page request, and
     * lowered again when that request fails.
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

        // Loading dialog shown before the delayed fetch; the 1000 is passed on to Util unchanged.
        util.showProgressDialog("Carregando...", 1000);

        // Handler() binds to the calling thread's looper, here the main thread, so the
        // connectivity check and fetch run on it 250 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (util.connectedToInternet()) {
                    // Reset so that after a reload, loadNextPage continues from page 2 instead of
                    // where the previous visit stopped.
                    page = 1;
                    buildLastImagesList("&page=1");
                } else {
                    util.alertbox("Sem conexão com a internet","Conecte-se para visualizar as últimas imagens enviadas");
                }
            }
        }, 250);
    }

    /**
     * Replaces the whole list with the response for serviceParam (such as "&page=1") and builds a
     * new adapter, so each onStart drops previously appended pages. A null response counts as a
     * failed load and only shows a snackbar.
     */
    private void buildLastImagesList(String serviceParam) {
        util.getVolleyList(new AsyncResponseListJsonObject() {

            @Override
            public void onSuccess(List<JSONObject> images) {
                if (images != null) {
                    imagesList = images;
                    lastImagesAdapter = new AdapterLastImages(mContext, imagesList, LastImagesActivity.this, sessionApp, true);
                    listView.setAdapter(lastImagesAdapter);
                    lastImagesAdapter.notifyDataSetChanged();
                    // Uses the session's cached image total when statistics are current; otherwise
                    // fetches statistics and reads qty_images. Both paths write to mMenu, which
                    // onCreateOptionsMenu sets.
                    if (sessionApp.isStatisticsUpdated()) {
                        mMenu.getItem(0).setTitle("+" + sessionApp.getTotalLastImages());
                    } else {
                        genericController.getStatistics(new AsyncResponseJsonObject() {
                            @Override
                            public void processFinish(JSONObject statistics) {
                                try {
                                    mMenu.getItem(0).setTitle("+" + statistics.getString("qty_images"));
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
        },"church_images/last_updates.json", serviceParam);
    }

    /**
     * Appends the next page to imagesList so the existing adapter only needs a refresh. An empty
     * list leaves page advanced and changes nothing. Null rolls page back, so a retry asks for the
     * same page. For example, with page at 1 the request is "&page=2", and on null page returns to
     * 1.
     */
    public void loadNextPage() {
        if (util.connectedToInternet()) {
            page++;
            util.getVolleyList(new AsyncResponseListJsonObject() {

                @Override
                public void onSuccess(List<JSONObject> images) {
                    if (images != null && images.size() > 0) {
                        imagesList.addAll(images);
                        lastImagesAdapter.notifyDataSetChanged();
                        lastImagesAdapter.updateLastElement();
                    } else if (images == null) {
                        page--;
                        util.snackBar(listView, "Não foi possível carregar a lista. Verifique sua conexão ou tente novamente em instantes");
                    }
                }
            },"church_images/last_updates.json", "&page=" + page);
        } else {
            util.alertbox("Sem conexão com a internet","Conecte-se para visualizar as últimas imagens enviadas");
        }
    }

    /**
     * Reads the church id from text_view_church_id, a sibling of v inside its parent LinearLayout,
     * and looks up the Address through AddressOperation. A found address is opened behind a
     * progress dialog; otherwise a snackbar reports it is not in this version. v's parent must be
     * a LinearLayout or the cast throws.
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
            // The total item only displays the image count, so selecting it does nothing.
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
        // Kept so the list callbacks can retitle item 0 with the image total.
        this.mMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }
}
