/*
 * Shows the churches stored locally as visited and lets the user open one in maps, unmark one or
 * all of them, or pull the visited set from the server. onCreate fills the list once.
 * onCreateOptionsMenu keeps the menu in mMenu, which refreshList and onRestart later read to
 * update the count, the remove-all state and the sync icon. Row buttons go through textViewNames,
 * which turns the row's text into a two- or four-item list; its length picks lookup by
 * congregation id or by country and neighbourhood name. Unmarking asks the server first and
 * changes local data only when the server reports success.
 */
package obtalio.github.relatorioccb;

import obtalio.github.relatorioccb.adapter.AdapterListVisited;
import obtalio.github.relatorioccb.api.CcbAppsApiVisited;
import obtalio.github.relatorioccb.interfaces.AsyncResponseBoolean;
import obtalio.github.relatorioccb.interfaces.AsyncResponseJsonArray;
import obtalio.github.relatorioccb.interfaces.AsyncResponseJsonObject;
import obtalio.github.relatorioccb.operation.CidadeOperations;
import obtalio.github.relatorioccb.operation.Congregacao;
import obtalio.github.relatorioccb.operation.CongregacaoOperations;
import obtalio.github.relatorioccb.service.AdmobService;
import obtalio.github.relatorioccb.service.VisitedService;
import obtalio.github.relatorioccb.utils.GenericController;
import obtalio.github.relatorioccb.utils.Util;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitedController extends AppCompatActivity {

    private SessionApplication sessionApp;
    private GenericController genericController;
    private Util util;

    /**
     * Replaced by refreshList after each change; its count drives the menu total and whether
     * remove-all is enabled.
     */
    private AdapterListVisited adapterListVisited;
    private ListView listView;
    private VisitedService visitedService;
    private CongregacaoOperations churchOperations;
    /**
     * Set in onCreateOptionsMenu; refreshList and onRestart dereference it, so they depend on the
     * menu having been created.
     */
    private Menu mMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visiteds);

        sessionApp = (SessionApplication) getApplicationContext();
        genericController = new GenericController(sessionApp, this);
        util = new Util(this);

        churchOperations = new CongregacaoOperations(sessionApp);
        visitedService = new VisitedService(this, sessionApp);

        // Must run after churchOperations is created, since it reads the visited list from it. It
        // also assigns listView, which the banner callback, every snackbar and the remove and sync
        // handlers use.
        displayListViewOfVisiteds();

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
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Alterna o icone de desmarcar visitadas caso o usuario nao tenha logado
        if (sessionApp.getUserId() == 0) {
            // A user id of 0 counts as not logged in, so the sync item gets the problem icon; the
            // else branch restores the normal icon once an id is set.
            mMenu.findItem(R.id.sync_all).setIcon(R.drawable.ic_action_sync_problem);
        } else {
            mMenu.findItem(R.id.sync_all).setIcon(R.drawable.ic_action_sync);
        }
    }

    /**
     * Reloads the visited churches from local storage and installs a new adapter rather than
     * updating the old one. It then brings the menu and the empty-list label in line with the new
     * count. It needs mMenu, so it may only run after the options menu exists; it is called after
     * remove, remove-all and sync.
     */
    private void refreshList() {
        List<String> visiteds = churchOperations.getVisiteds();
        // The cast requires getVisiteds to return an ArrayList at runtime; any other List type
        // throws ClassCastException.
        adapterListVisited = new AdapterListVisited(this, (ArrayList<String>) visiteds);
        listView.setAdapter(adapterListVisited);
        adapterListVisited.notifyDataSetChanged();

        // Atualiza valores do menu
        mMenu.findItem(R.id.total).setTitle(String.valueOf(adapterListVisited.getCount()));
        // With zero rows remove-all is disabled; on API 26 and later the tint list from
        // onCreateOptionsMenu then shows its icon in gray.
        mMenu.findItem(R.id.remove_all).setEnabled(adapterListVisited.getCount() > 0);

        // Alerta igrejas removidas caso a lista esteja vazia.
        if (visiteds.size() == 0) {
            // Unlike displayListViewOfVisiteds, this also hides the label, so it disappears again
            // when a sync brings rows back.
            findViewById(R.id.linear_label).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.linear_label).setVisibility(View.GONE);
        }
    }

    /**
     * Unmarks every visited church. It checks login and connection, answers an empty list with a
     * snackbar, and otherwise asks for confirmation. The server-side destroy_all runs first, and
     * local rows are removed only when it returns true, so a failed request leaves the local list
     * untouched.
     */
    private void deleteAllVisiteds() {
        if (genericController.isLoggedAndConnected(listView)) {
            if (listView.getCount() > 0) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle("Deseja desmarcar todas as igrejas visitadas?")
                        .setMessage("Utilize este recurso quando você não conseguir enviar ou receber dados do servidor corretamente.")
                        .setPositiveButton("Desmarcar todas", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                new CcbAppsApiVisited(VisitedController.this, sessionApp).destroy_all(new AsyncResponseBoolean() {
                                    @Override
                                    public void processFinish(boolean result) {
                                        if (result) { // Excluiu na nuvem, entao exclui localmente
                                            churchOperations.removeAllVisitedChurches();
                                            util.messageCenter("Igrejas desmarcadas com sucesso!", Toast.LENGTH_LONG);
                                            // After the local delete the refresh finds no rows, so
                                            // the total becomes 0, remove-all is disabled and the
                                            // empty label shows.
                                            refreshList();
                                        } else {
                                            util.messageCenter("Falha ao desmarcar as igrejas na Nuvem. Tente em alguns instantes.", Toast.LENGTH_LONG);
                                        }
                                    }
                                });
                            }
                        })
                        .setNeutralButton("Cancelar", null)
                        .show();
            } else {
                // Snackbar
                util.snackBar(listView, "Não há igrejas para remover");
            }
        }
    }

    /**
     * First build of the list, run from onCreate. It only shows the empty-list label and never
     * hides it; later changes go through refreshList.
     */
    private void displayListViewOfVisiteds() {

        List<String> visiteds = churchOperations.getVisiteds();

        listView = findViewById(R.id.listView);
        adapterListVisited = new AdapterListVisited(this, (ArrayList<String>) visiteds);
        listView.setAdapter(adapterListVisited);

        if (visiteds.size() == 0) {
            findViewById(R.id.linear_label).setVisibility(View.VISIBLE);
        }
    }

    public void btnOpenChurch(View view) {
        openChurch(textViewNames(view, true));
    }

    public void btnRemoveClick(View view) {
        removeChurch(textViewNames(view, false));
    }

    /**
     * Reads a row's title, content and id text views and returns them in the form removeChurch and
     * openChurch expect. button_open sets how far to climb: the open button's parent is the row
     * layout, while the remove button's grandparent is. The cast to LinearLayout throws if that
     * ancestor is another view type.
     */
    private ArrayList<String> textViewNames(View view, boolean button_open) {

        ViewParent parent = view.getParent();
        if (!button_open) {
            parent = parent.getParent();
        }
        LinearLayout linearLayout = (LinearLayout) parent;

        TextView text_view_title = linearLayout.findViewById(R.id.text_view_title);
        TextView text_view_content = linearLayout.findViewById(R.id.text_view_content);
        TextView text_view_city_id = linearLayout.findViewById(R.id.text_view_city_id);

        String title = text_view_title.getText().toString().trim();
        String content = text_view_content.getText().toString();
        // Example: content "A - B" splits into "A " and " B", giving [A, B, title, id]. Content
        // with no dash yields one part and [content, title]. Parts after a second dash are
        // ignored.
        String[] contentArray = content.split("-");

        ArrayList<String> arrayList = new ArrayList<String>();

        if (contentArray.length > 1) {
            // Localiza nome da cidade e nome do Pais
            arrayList.add(contentArray[0].trim());
            arrayList.add(contentArray[1].trim());
            arrayList.add(title); // Bairro

            // Como a versao é recente, ja adiciona o id da congregacao tambem
            String church_id = text_view_city_id.getText().toString().trim();
            arrayList.add(church_id);
        } else {
            // Como é uma versao mais antiga, vamos localizar por nome do estado. Torcendo para que não exista duas cidades com o mesmo nome do estado
            arrayList.add(contentArray[0]);
            // Only two items here, so callers tell the formats apart by size: four items means id
            // lookup, two means name lookup.
            arrayList.add(title);
        }

        return  arrayList;
    }

    /**
     * Unmarks one church. The congregation is found before the dialog opens. With four items the
     * last one (the id) is used. Otherwise the city matching the first item and the neighbourhood
     * is found, and the method stops with a snackbar when there is none. Confirming sends a
     * "delete" for that church, and local data changes only when the server answers with result
     * "removed".
     */
    private void removeChurch(final ArrayList<String> values) {

        if (genericController.isLoggedAndConnected(listView)) {
            final Congregacao church;
            if (values.size() > 3) {
                // Atualizacao mais recente do aplicativo. Localiza pela congregacao ID
                String congregation_id = values.get(values.size()-1);
                // Localiza congregacao
                church = churchOperations.getCongregacaoById(congregation_id);
            } else {
                // Como é uma versao mais antiga, vamos localizar por nome do estado. Torcendo para que não exista duas cidades com o mesmo nome do estado
                String country = values.get(0);
                String bairro = values.get(1);
                // Localiza cidade
                CidadeOperations cidadeDB = new CidadeOperations(sessionApp);
                // When several cities match, only the first is used.
                List<String> cidade = cidadeDB.getCidadePorBairroEPais(country, bairro);
                if (cidade.isEmpty()) {
                    util.snackBar(listView, "Não foi possível localizar esta igreja");
                    return;
                }
                // Localiza congregacao
                church = churchOperations.getCongregacaoPorCidadeEBairro(this, cidade.get(0), bairro, true);
            }

            new MaterialAlertDialogBuilder(this)
                    .setTitle("Remover " + church.getBairro() + "?")
                    .setPositiveButton("Remover", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            new CcbAppsApiVisited(VisitedController.this, sessionApp).syncChurch(new AsyncResponseJsonObject() {
                                @Override
                                public void processFinish(JSONObject objList) {
                                    // Three outcomes: "removed" updates local data, any other
                                    // result string shows the not-found alert, and a missing or
                                    // null result shows the update-the-app alert. A JSONException
                                    // gets the retry message.
                                    if (objList.has("result") && !objList.isNull("result")) {
                                        try {
                                            if (objList.getString("result").equals("removed")) {
                                                // Remove igreja local
                                                churchOperations.updateVisitedChurch(church.getId(), false);
                                                util.snackBar(listView, "Igreja desmarcada como Visitada");

                                                // Atualiza count na MainActivity
                                                int count = church.isVisitada() ? -1 : 1;
                                                sessionApp.setTotalVisited(sessionApp.getTotalVisited() + count);
                                                sessionApp.setUpdateSettingsHome(true);

                                                // Atualiza lista
                                                refreshList();
                                            } else {
                                                util.alertbox("Atenção", "Esta igreja não foi localizada em nossa base de dados central. Atualize o aplicativo na PlayStore.");
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            // Falhou na Nuvem. Mensagem simples
                                            util.messageCenter("Falha ao desmarcar a igreja na Nuvem. Tente em alguns instantes.", Toast.LENGTH_LONG);
                                        }
                                    } else {
                                        util.alertbox("Atenção", "Não foi possível desmarcar a igreja na Nuvem. Verifique na Loja se você possui a última versão do aplicativo.");
                                    }
                                }
                            }, "delete", church);
                        }
                    }).setNegativeButton("Cancelar", null).show();

        }
    }

    /**
     * Opens a church location after showing a progress dialog. Three or more items means the newer
     * row format: the last item is parsed as the congregation id, and Integer.valueOf throws
     * NumberFormatException on non-numeric text. Item 1 is passed as the country. Otherwise the
     * city is found from country and neighbourhood, and the first match is navigated to.
     */
    private void openChurch(ArrayList<String> names) {
        util.simpleProgressDialog();
        if (names.size() >= 3) {
            // Atualizacao mais recente do aplicativo. Localiza pela congregacao ID
            String congregation_id = names.get(names.size()-1);
            String country = names.get(1).trim();

            // Abre google maps
            genericController.openAddressById(Integer.valueOf(congregation_id), country);
        } else {
            // Como é uma versao mais antiga, vamos localizar por nome do estado. Torcendo para que não exista duas cidades com o mesmo nome do estado
            String country = names.get(0).trim();
            String bairro = names.get(1).trim();

            CidadeOperations cdb = new CidadeOperations(sessionApp);
            List<String> cidade = cdb.getCidadePorBairroEPais(country, bairro);
            if (cidade.isEmpty()) {
                util.snackBar(listView, "Não foi possível abrir esta igreja");
                return;
            }

            genericController.navigateToAddress(cidade.get(0), bairro, "", true);
        }
    }

    /**
     * Any item other than total, remove-all and sync finishes the activity, including the up arrow
     * enabled in onCreate.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.total) {
            // não faz nada
        } else if (item.getItemId() == R.id.remove_all) {
            deleteAllVisiteds();
        } else if (item.getItemId() == R.id.sync_all) {
            // Sync needs login and a connection. A null array leaves the list untouched; otherwise
            // finishSyncChurch applies the array and the list is rebuilt.
            if (genericController.isLoggedAndConnected(listView)) {
                util.snackBar(listView, "Sincronizando...");
                new CcbAppsApiVisited(this, sessionApp).syncGetChurches(new AsyncResponseJsonArray() {
                    @Override
                    public void processFinish(JSONArray jsonArray) {
                        if (jsonArray != null) {
                            visitedService.finishSyncChurch(jsonArray, listView);
                            refreshList();
                        }
                    }
                });
            }
        } else {
            // Destroy activity
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.visited, menu);
        // Keeping the menu here lets refreshList and onRestart change its items after creation.
        mMenu = menu;

        MenuItem checkableItem = menu.findItem(R.id.remove_all);
        // Tinge o icone conforme o item esteja habilitado ou nao
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_enabled}, // disabled
                    new int[]{android.R.attr.state_enabled}, // enabled
            };

            int[] colors = new int[]{
                    Color.GRAY,
                    Color.WHITE
            };
            ColorStateList myList = new ColorStateList(states, colors);

            checkableItem.setIconTintList(myList);
        }

        // Atualiza valores do menu
        if (adapterListVisited != null) {
            // adapterListVisited is set in onCreate; the null check only matters for a menu built
            // before it exists.
            menu.findItem(R.id.total).setTitle(String.valueOf(adapterListVisited.getCount()));
            menu.findItem(R.id.remove_all).setEnabled(adapterListVisited.getCount() > 0);
        }
        // Alterna o icone de desmarcar visitadas caso o usuario nao tenha logado
        if (sessionApp.getUserId() == 0) {
            // Only the problem icon is set here; onRestart switches between both icons when the
            // activity comes back.
            menu.findItem(R.id.sync_all).setIcon(R.drawable.ic_action_sync_problem);
        }

        return super.onCreateOptionsMenu(menu);
    }

}
