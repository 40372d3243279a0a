/*
 * Shows the churches stored under the Paper key "history_churches" as a multi-choice list and
 * opens a chosen entry. btnOpenChurch reads the row position from a TextView in the row, takes the
 * HistoryChurch at that index and picks a path. Entries with no state are resolved to a city by
 * country and neighbourhood and opened with navigateToAddress. Other entries are matched first by
 * their four ids, then by state, city and neighbourhood, and opened with openAddressById. On start
 * an ad is loaded, and when AdmobService reports true the list gets a bottom margin.
 */
package obtalio.github.relatorioccb;

import obtalio.github.relatorioccb.adapter.AdapterListChurchHistory;
import obtalio.github.relatorioccb.interfaces.AsyncResponseBoolean;
import obtalio.github.relatorioccb.model.HistoryChurch;
import obtalio.github.relatorioccb.operation.CidadeOperations;
import obtalio.github.relatorioccb.operation.Congregacao;
import obtalio.github.relatorioccb.operation.CongregacaoOperations;
import obtalio.github.relatorioccb.service.AdmobService;
import obtalio.github.relatorioccb.utils.GenericController;
import obtalio.github.relatorioccb.utils.Util;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.List;

public class HistoryChurchActivity extends AppCompatActivity
{
    private ListView listView;
    private SessionApplication sessionApp;
    private AdapterListChurchHistory adapterListChurchHistory;
    /**
     * Passed to the adapter; the positions read in btnOpenChurch index this list.
     */
    private List<HistoryChurch> churches;
    private CongregacaoOperations churchOperations;
    private Util util;
    private GenericController genericController;

    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.activity_visiteds);
        sessionApp = (SessionApplication) getApplicationContext();
        genericController = new GenericController(sessionApp, this);
        churchOperations = new CongregacaoOperations(sessionApp);
        util = new Util(this);

        // Paper must be initialised before book() is read; read returns the empty ArrayList
        // default when the key is absent.
        Paper.init(getApplicationContext());
        churches = Paper.book().read("history_churches", new ArrayList<HistoryChurch>());
        displayListView();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if(sessionApp.isFullScreen())
            util.setFullScreen();

        new AdmobService().admob(this, R.id.ad_layout, sessionApp, new AsyncResponseBoolean()
        {
            @Override
            public void processFinish(boolean result)
            {
                if(result)
                    genericController.setTableMarginBottom(listView, 15);
            }
        });
    }

    private void displayListView()
    {
        listView = findViewById(R.id.listView);
        // The cast requires the stored list to be an ArrayList, which the default in onCreate is.
        adapterListChurchHistory = new AdapterListChurchHistory(this, (ArrayList<HistoryChurch>) churches);
        listView.setAdapter(adapterListChurchHistory);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        listView.setTextFilterEnabled(true);
    }

    /**
     * The button's parent must be a LinearLayout holding text_view_position with a decimal index;
     * non-numeric text makes Integer.valueOf throw NumberFormatException.
     */
    public void btnOpenChurch(View target)
    {
        LinearLayout vwParentRow = (LinearLayout) target.getParent();
        TextView positionText = vwParentRow.findViewById(R.id.text_view_position);
        HistoryChurch church = churches.get(Integer.valueOf(positionText.getText().toString()));

        // A null or empty state sends the lookup through country and neighbourhood, and the first
        // city returned is used.
        if (church.getState() == null || church.getState().isEmpty())
        {
            List<String> cidade = new CidadeOperations(sessionApp).getCidadePorBairroEPais(church.getCountry(),
                church.getNeighbor());

            if (cidade.isEmpty())
            {
                util.snackBar(listView, "Não foi possível abrir esta igreja");
                return;
            }

            // The progress dialog is shown only once a destination is found, never on the snackbar
            // failure paths.
            util.simpleProgressDialog();
            genericController.navigateToAddress(cidade.get(0), church.getNeighbor(), "", true);
        }
        else
        {
            // Matching by the four stored ids is tried first; the state, city and neighbourhood
            // lookup below is only the fallback.
            Congregacao congregacao = churchOperations.getCongregacaoByAllids(church.getId_ccbapps(),
                church.getId_canticos(),
                church.getId_ondecongregar(),
                church.getId_ccbhinos());

            if (congregacao != null)
            {
                util.simpleProgressDialog();
                genericController.openAddressById(congregacao.getId(), church.getCity());
            }
            else
            {
                Congregacao churchByAddress = churchOperations.getChurchByStateCityNeighbor(church.getState(), church.getCity(), church.getNeighbor());
                if (churchByAddress != null)
                {
                    util.simpleProgressDialog();
                    genericController.openAddressById(churchByAddress.getId(), church.getCity());
                }
                else
                {
                    util.snackBar(listView, "Não foi possível abrir esta igreja");
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Tapping the count item does nothing; any other item, including the home arrow, closes
        // the activity.
        if (item.getItemId() != R.id.total)
            finish();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.last_churches, menu);
        // The title is the adapter's count at the time the menu is created and is not refreshed
        // afterwards.
        menu.getItem(0).setTitle(String.valueOf(adapterListChurchHistory.getCount()));
        return super.onCreateOptionsMenu(menu);
    }
}
