/*
 * Shows a paged list of the notes saved for one church, fetched as JSON from words.json with the
 * church_id taken from the starting intent. buildWordsList loads page 1 on create and on every
 * restart and replaces the adapter; loadWordsNextPage appends the following page into the same
 * wordsList the adapter holds. page_words tracks the last page fetched, and the options menu keeps
 * the adapter's count on screen. A one-time introduction dialog is driven by the session's
 * tempFlag, which is cleared in memory and stored through SettingOperations once the dialog has
 * had its turn.
 */
package obtalio.github.relatorioccb;

import obtalio.github.relatorioccb.adapter.AdapterChurchWords;
import obtalio.github.relatorioccb.interfaces.AsyncResponseBoolean;
import obtalio.github.relatorioccb.interfaces.AsyncResponseListJsonObject;
import obtalio.github.relatorioccb.operation.SettingOperations;
import obtalio.github.relatorioccb.service.AdmobService;
import obtalio.github.relatorioccb.utils.GenericController;
import obtalio.github.relatorioccb.utils.Util;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.util.List;

import org.json.JSONObject;

public class ChurchWordsActivity extends AppCompatActivity {

    private ListView listView;
    private AdapterChurchWords adapterChurchWords;
    private Menu mMenu;
    private ExtendedFloatingActionButton fabNew;

    private GenericController genericController;
    private Util util;
    private SessionApplication sessionApp;
    /**
     * Stays 0 when the intent carries no church_id extra, and that 0 is sent to the server as is.
     */
    private int church_id = 0;
    private String neighbor;
    /**
     * A copy of the session tempFlag taken in onCreate, so it still holds the first-visit value
     * after the delayed popup clears the session flag.
     */
    private boolean tempMessages;
    private List<JSONObject> wordsList;
    /**
     * One-based page number of the last page appended; the page size is fixed at 10 in both
     * requests.
     */
    private int page_words = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_church_words);
        sessionApp = (SessionApplication) getApplicationContext();
        this.genericController = new GenericController(sessionApp, ChurchWordsActivity.this);
        this.util = new Util(ChurchWordsActivity.this);
        fabNew = findViewById(R.id.fabNewWord);

        listView = findViewById(R.id.listView);

        Intent intent = getIntent();
        church_id = intent.getIntExtra("church_id", 0);
        neighbor = intent.getStringExtra("neighbor");
        tempMessages = sessionApp.isTempFlag();

        fabNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                util.simpleProgressDialog();
                // Only the first tap after a first visit passes true to openNewNote; the flag is
                // reset right after, so later taps pass false.
                genericController.openNewNote(church_id, tempMessages);
                tempMessages = false;
            }
        });

        // adding back arrow on actionbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title is the neighbor extra, which is null if the caller did not set it.
        getSupportActionBar().setTitle(neighbor);

        buildWordsList();

        // popup
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The check runs one second after onCreate, reading the live session flag rather
                // than tempMessages.
                if (sessionApp.isTempFlag()) {
                    try {
                        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(ChurchWordsActivity.this);
                        dialog.setIcon(R.drawable.ic_action_volunteer_activism)
                                .setTitle("Anotar Palavra")
                                .setCancelable(false)
                                .setMessage("* Um novo recurso para você se recordar e guardar a Palavra que foi enviada para você em um culto, reunião ou oração;\n" +
                                        "\n" +
                                        "* Com o tempo você irá guardar na nuvem, com sua conta, todas as mensagens, assim como em um carderno, bloco de anotações ou diário.\n" +
                                        "\n" +
                                        "* Clique no botão flutuante(mão segurando um coração) para anotar uma nova Palavra\n")
                                .setPositiveButton("Ok, continuar", null).show();
                    } catch (Exception ignored) {
                    }
                    // The flag is cleared even when showing the dialog threw, so the introduction
                    // is attempted only once per flag value.
                    sessionApp.setTempFlag(false);
                    SettingOperations operations = new SettingOperations();
                    // Stores the cleared flag under the key tempFlag, in step with the in-memory
                    // value set just above.
                    operations.genericUpdateBoolean(getApplicationContext(), "tempFlag", false);
                }
            }
        }, 1000);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (sessionApp.isFullScreen()) {
            util.setFullScreen();
        }
        AdmobService admobService = new AdmobService();
        // The callback decides layout: when ads are shown, the FAB and list get extra bottom
        // margin (15 for the list) so the ad layout does not cover them.
        admobService.admob(ChurchWordsActivity.this, R.id.ad_layout, sessionApp, new AsyncResponseBoolean() {
            @Override
            public void processFinish(boolean showAds) {
                if (showAds) {
                    genericController.setFabMarginBottom(fabNew);
                    genericController.setTableMarginBottom(listView, 15);
                }

            }
        });

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A restart reloads from page 1, which drops any pages appended earlier and resets
        // page_words.
        buildWordsList();
    }

    private void buildWordsList() {
        if (util.connectedToInternet()) {
            util.simpleProgressDialog();
            util.getVolleyList(new AsyncResponseListJsonObject() {

                @Override
                public void onSuccess(List<JSONObject> result) {
                    // A null result means the request failed; the old list and adapter are kept
                    // and only a message is shown.
                    if (result != null) {
                        ChurchWordsActivity.this.wordsList = result;
                        // The counter is reset here, inside the callback, so it matches the list
                        // just installed; the next call to loadWordsNextPage then asks for page 2.
                        page_words = 1;
                        // A new adapter is built around the fresh list, so the list shared with
                        // the adapter is the one later pages are appended to.
                        adapterChurchWords = new AdapterChurchWords(ChurchWordsActivity.this, wordsList, ChurchWordsActivity.this);
                        listView.setAdapter(adapterChurchWords);
                        adapterChurchWords.notifyDataSetChanged();
                        updateMenuTotal();
                    } else {
                        util.snackBar(listView, "Não foi possível carregar a lista no momento");
                    }
                }
            }, "words.json", "&church_id=" + church_id + "&page=1&per=10");

        } else {
            util.snackBar(listView, "Conecte-se a internet para visualizar");
        }
    }

    private void updateMenuTotal() {
        // The menu may not be inflated yet when the first page arrives, because the request can
        // finish before onCreateOptionsMenu runs.
        if (mMenu != null) {
            mMenu.findItem(R.id.total_results).setTitle(String.valueOf(adapterChurchWords.getCount()));
        } else {
            // When mMenu is still null, the count is written again after 2000 ms, reading mMenu at
            // that later time.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mMenu.findItem(R.id.total_results).setTitle(String.valueOf(adapterChurchWords.getCount()));
                }
            }, 2000);
        }

        // The empty-state label is visible only when the first page came back with zero items.
        if (wordsList.size() == 0) {
            findViewById(R.id.linear_label).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.linear_label).setVisibility(View.GONE);
        }
    }

    public void loadWordsNextPage() {
        if (util.connectedToInternet()) {
            // The page is incremented before the request so the query uses it: from page_words 2
            // the request asks for page=3.
            page_words++;
            util.getVolleyList(new AsyncResponseListJsonObject() {
                @Override
                public void onSuccess(List<JSONObject> result) {
                    if (result != null) {
                        // Appending mutates the list the adapter already wraps, so
                        // notifyDataSetChanged is enough and no new adapter is needed.
                        wordsList.addAll(result);
                        adapterChurchWords.notifyDataSetChanged();
                        adapterChurchWords.updateLastElement();
                        // Item 0 is read as the total counter here, matching the item found by
                        // R.id.total_results in updateMenuTotal.
                        mMenu.getItem(0).setTitle(String.valueOf(adapterChurchWords.getCount()));
                    } else {
                        // On failure the page number is rolled back, so a later call asks for the
                        // same page again: 3 goes back to 2 and the retry requests page=3.
                        page_words--;
                        util.snackBar(listView, "Não foi possível carregar a lista no momento");
                    }
                }
            }, "words.json", "&church_id=" + church_id + "&page=" + page_words + "&per=" + "10");
        } else {
            util.alertbox("Sem conexão com a internet", "Conecte-se para atualizar a lista");
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.total_results) {
            // The counter item only displays the count; tapping it is consumed here and does not
            // close the screen.
            return true;
        } else {
            // Every other item, including the up arrow, closes the screen.
            finish(); // close this activity
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.advanced_search_result, menu);
        // The menu is kept so the total can be updated after each load; updateMenuTotal and
        // loadWordsNextPage both read it.
        mMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

}
