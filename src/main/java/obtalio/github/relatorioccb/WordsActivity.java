/*
 * Shows the user's annotated Bible passages ("words") stored locally under the Paper key "words",
 * and lets the user add, open, delete and cloud-sync them. onCreate loads the stored list and
 * attaches the first adapter through displayListView. After that, every change writes the Paper
 * key and then calls refreshList, which rereads the key and rebuilds the adapter and menu
 * counters; returning to the screen also calls refreshList. Server operations go through
 * CcbAppsWordApi callbacks, and local storage is only changed when the API reports success. Row
 * buttons find their Word by index, so the words field must stay in the order the adapter was
 * built with.
 */
package obtalio.github.relatorioccb;

import obtalio.github.relatorioccb.adapter.AdapterListWord;
import obtalio.github.relatorioccb.api.CcbAppsWordApi;
import obtalio.github.relatorioccb.interfaces.AsyncResponseBoolean;
import obtalio.github.relatorioccb.interfaces.AsyncResponseJsonArray;
import obtalio.github.relatorioccb.model.Word;
import obtalio.github.relatorioccb.operation.BookOperation;
import obtalio.github.relatorioccb.service.AdmobService;
import obtalio.github.relatorioccb.service.WordService;
import obtalio.github.relatorioccb.utils.GenericController;
import obtalio.github.relatorioccb.utils.Util;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class WordsActivity extends AppCompatActivity {

    private ExtendedFloatingActionButton fabNew;
    private LinearLayout nativeAd;
    /**
     * In-memory copy of the stored list. Rows carry their index into it, so it must be the same
     * list the current adapter was built from.
     */
    private List<Word> words;
    /**
     * Book names from BookOperation, loaded once in displayListView and reused by each
     * refreshList.
     */
    private List<String> books;
    private AdapterListWord adapterListCard;
    /**
     * Captured in onCreateOptionsMenu. refreshList and onRestart read it, so they rely on the menu
     * having been created first.
     */
    private Menu mMenu;
    private ListView listView;
    private BookOperation bookOperations;
    private SessionApplication sessionApp;
    private Util util;
    private CcbAppsWordApi ccbAppsWordApi;
    private WordService wordService;
    private GenericController genericController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_words);

        sessionApp = (SessionApplication) getApplicationContext();
        genericController = new GenericController(sessionApp, this);

        util = new Util(WordsActivity.this);

        Paper.init(getApplicationContext());
        // Falls back to an empty list when nothing has been stored yet.
        words = Paper.book().read("words", new ArrayList<Word>());
        bookOperations = new BookOperation(WordsActivity.this);
        fabNew = findViewById(R.id.fabNewWord);
        ccbAppsWordApi = new CcbAppsWordApi(WordsActivity.this);
        wordService = new WordService(WordsActivity.this, util);

        displayListView();

        //Configura o botão para abrir a tela de nova palavra...
        fabNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                util.simpleProgressDialog();
                Intent i = new Intent(WordsActivity.this, NoteWordActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Opens the note screen at Gênesis chapter 1, verse 1, the book with ordination 0.
                // The keys give 31 as that chapter's last verse and 50 as the book's last chapter.
                i.putExtra("bookName", "Gênesis");
                i.putExtra("bookOrdination", 0);
                i.putExtra("chapter", 1);
                i.putExtra("versicleFrom", 1);
                i.putExtra("versicleTo", 1);
                i.putExtra("lastVersicle", 31);
                i.putExtra("bookLastChapter", 50);
                startActivity(i);
            }
        });

        //Permitir que faça o botão voltar também...
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    protected void onStart() {
        super.onStart();

        //Revisar acesso FullScreen conforme preferencia do usuário...
        if (sessionApp.isFullScreen()) {
            util.setFullScreen();
        }

        // Once the ad in ad_layout reports it has loaded, the bottom margins of the FAB and the
        // list (15) are adjusted. If the ad does not load, the layout is left unchanged.
        new AdmobService().admob(this, R.id.ad_layout, sessionApp, isLoaded -> {
            if (isLoaded) {
                genericController.setFabMarginBottom(fabNew);
                genericController.setTableMarginBottom(listView, 15);
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        //Realiza o refresh no list view...
        refreshList();

        //Atualiza menu para relatar o status de sincronização com a nuvem...
        if (sessionApp.getUserId() == 0) {
            // A user id of 0 is read as no signed-in account, so the sync item shows the problem
            // icon; any other id restores the normal sync icon.
            mMenu.findItem(R.id.sync_all).setIcon(R.drawable.ic_action_sync_problem);
        } else {
            mMenu.findItem(R.id.sync_all).setIcon(R.drawable.ic_action_sync);
        }

    }

    /**
     * Rereads the Paper key and replaces the adapter with a fresh one over the new list, which
     * keeps row positions aligned with words. It then shows the count in the total item, enables
     * Remove all only for a non-empty list, and shows or hides the empty-state label. It needs
     * displayListView to have run (for listView and books) and mMenu to be set.
     */
    private void refreshList() {
        //Le os dados do PaperDb...
        words = Paper.book().read("words", new ArrayList<Word>());

        adapterListCard = new AdapterListWord(this, words, books, sessionApp, this);
        listView.setAdapter(adapterListCard);
        adapterListCard.notifyDataSetChanged();

        //Atualiza o total de itens...
        mMenu.findItem(R.id.total).setTitle(String.valueOf(adapterListCard.getCount()));
        mMenu.findItem(R.id.remove_all).setEnabled((adapterListCard.getCount() > 0));

        if(words.size() == 0) {
            findViewById(R.id.linear_label).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.linear_label).setVisibility(View.GONE);
        }

    }

    /**
     * Runs once from onCreate. It binds listView, loads the book names and attaches the first
     * adapter. It can only show the empty label; hiding it is left to refreshList.
     */
    private void displayListView() {

        listView = findViewById(R.id.listView);

        books = bookOperations.selectNames();
        adapterListCard = new AdapterListWord(this, words, books, sessionApp, this);
        listView.setAdapter(adapterListCard);

        if(words.size() == 0) {
            findViewById(R.id.linear_label).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Chamado quando o usuário clicar para editar a anotação de palavras
     * @param view
     */
    public void btnEditWord(View view) {
        util.simpleProgressDialog();
        // The clicked button sits two levels below the row's LinearLayout, whose position TextView
        // holds the row's index into words.
        LinearLayout vwParentRow = (LinearLayout) view.getParent().getParent();
        TextView tvPosition = vwParentRow.findViewById(R.id.position);

        // Example: a position text of "2" selects words.get(2). The text must parse as an int
        // inside the list's range.
        Word word = words.get(Integer.parseInt(tvPosition.getText().toString()));

        Intent i = new Intent(WordsActivity.this, NoteWordActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A positive id means the word exists on the server and is opened by id; otherwise it was
        // only saved locally and is opened by localId.
        if(word.getId() > 0) {
            i.putExtra("id", word.getId());
        } else {
            i.putExtra("localId", word.getLocalId());
        }
        startActivity(i);
    }

    /**
     * Chamado quando o usuário clica no botão para excluir uma palavra
     * @param view
     */
    public void btnRemoveClick(View view) {
        // Row views are captured before the login check. The title and content fill the
        // confirmation message, and the position is read only when Apagar is pressed.
        final LinearLayout vwParentRow = (LinearLayout) view.getParent().getParent();
        final TextView textViewTitle = vwParentRow.findViewById(R.id.text_view_title);
        final TextView textViewContent = vwParentRow.findViewById(R.id.text_view_content);
        final TextView tvPosition = vwParentRow.findViewById(R.id.position);
        // A logged-in, connected user is required even for words that exist only locally.
        if(!genericController.isLoggedAndConnected(listView)) return;

        new MaterialAlertDialogBuilder(this).setTitle("Deseja remover esta Palavra?")
            .setMessage(Html.fromHtml(textViewTitle.getText() + "<br>" + textViewContent.getText()))
            .setPositiveButton("Apagar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A server-backed word (id > 0) is deleted remotely first and removed locally
                    // only when the API returns true. A local-only word is removed at once without
                    // any API call.
                    final Word clickedWord = words.get(Integer.parseInt(tvPosition.getText().toString()));
                    if(clickedWord.getId() > 0) {
                        //Efetua a chamada da API para atualizar na nuvem...
                        ccbAppsWordApi.delete(clickedWord.getId(), new AsyncResponseBoolean() {
                            @Override
                            public void processFinish(boolean result) {
                                //Conclui a remoção local em caso de sucesso...
                                if (result) {
                                    finishRemoveWord(clickedWord);
                                } else {
                                    util.snackBar(textViewTitle, "Não foi possível remover esta Palavra no momento... Tente novamente em instantes");
                                }
                            }
                        });
                    } else {
                        finishRemoveWord(clickedWord);
                    }
                }
            })
            .setNegativeButton("Cancelar", null)
            .show();
    }

    /**
     * Builds a new list without the deleted word, matching on id for server words and on localId
     * for local-only ones, so every entry sharing that key is dropped. It then flags the home and
     * address screens for reload, persists the list and refreshes the view.
     */
    private void finishRemoveWord(Word clickedWord) {
        List<Word> tempList = new ArrayList<>();
        if(clickedWord.getId() > 0) {
            for(Word w: words) {
                if(w.getId() == clickedWord.getId()) continue;
                tempList.add(w);
            }
        } else {
            for(Word w: words) {
                if(w.getLocalId() == clickedWord.getLocalId()) continue;
                tempList.add(w);
            }
        }
        util.snackBar(listView, "Palavra removida com sucesso!");
        //Alerta para recarregar o status da tela Principal e Menu Lateral...
        sessionApp.setUpdateSettingsHome(true);
        sessionApp.setUpdateSettingsAddress(true);
        Paper.book().write("words", tempList);
        refreshList();
    }

    /**
     * Efetua a chamada para tentar sincronizar os dados que ainda estão no banco de dados local do app...
     */
    private void syncAll() {
        // Uses the same login-and-connection gate as the other cloud actions, then shows a
        // progress dialog while the request runs.
        if(!genericController.isLoggedAndConnected(listView)) return;
        util.showProgressDialog("", 400);

        // Only words whose isSynced is false are sent. Example: with three words where one is
        // already synced, the other two go to syncWords.
        List<Word> localWords = new ArrayList<>();
        for(Word word: words) {
            if(word.isSynced()) continue;
            localWords.add(word);
        }

        ccbAppsWordApi.syncWords(new AsyncResponseJsonArray() {
            @Override
            public void processFinish(JSONArray result) {
                // A null result means the request failed, and local storage is left untouched.
                if(result != null) {
                    //Atualizar listview de palavras anotadas localmente...
                    List<Word> localWords = wordService.syncLocalWords(words, result);
                    util.snackBar(listView, "Dados atualizados com sucesso!");
                    Paper.book().write("words", localWords);
                    refreshList();
                } else {
                    util.snackBar(listView, "Falha ao sincronizar a listagem, tente novamente em instantes...");
                }
            }
        }, localWords, sessionApp);

    }

    private void setupDeleteAllWords() {
        if(!genericController.isLoggedAndConnected(listView)) return;

        deleteAllWords();
    }

    private void deleteAllWords() {
        // Counts the rows in the ListView, so an empty list shows a message instead of the dialog.
        if(listView.getCount() > 0) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle("Deseja remover todas as palavras anotadas?")
                    .setMessage("Essa operação é irreversível")
                    .setPositiveButton("Remover todos", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            util.showProgressDialog("", 400);
                            // Deletes every word of the current user id on the server. Only on
                            // success is the Paper key deleted; refreshList then reads the empty
                            // default list.
                            ccbAppsWordApi.delete_all(sessionApp.getUserId(), new AsyncResponseBoolean() {
                                @Override
                                public void processFinish(boolean result) {
                                    if(result) {
                                        Paper.book().delete("words");
                                        refreshList();
                                        util.snackBar(listView, "Remoção concluída com sucesso :)");
                                    } else {
                                        util.snackBar(listView, "Falha ao executar a remoção completa :( Tente novamente em instantes...");
                                    }
                                }
                            });
                        }
                    }).setNeutralButton("Cancelar", null).show();
        } else {
            util.snackBar(listView, "Não há palavras para remover");
        }
    }

    /**
     * Executado quando o usuário seleciona um menu
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The total item only displays the count, so selecting it does nothing.
        if (item.getItemId() == R.id.total) {
            return true;
        }

        //Sincroniza os dados anotados localmente com a nuvem...
        if (item.getItemId() == R.id.sync_all) {
            syncAll();
            return true;
        }

        //Botão para remover todas as palavras do app...
        if (item.getItemId() == R.id.remove_all) {
            setupDeleteAllWords();
            return true;
        }

        // Defaults para os demais componentes do app...
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.visited, menu);
        mMenu = menu;

        MenuItem itemRemove = menu.findItem(R.id.remove_all);
        // setIconTintList needs API 26. With this tint the Remove all icon is gray while disabled
        // and white while enabled, following the setEnabled calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_enabled},
                    new int[]{android.R.attr.state_enabled}
            };
            final ColorStateList colorStateList = new ColorStateList(states, new int[]{
                    Color.GRAY,
                    Color.WHITE
            });
            itemRemove.setIconTintList(colorStateList);
        }

        // The adapter already exists because onCreate runs before the menu is created. This fills
        // the counter and the Remove all state for the first menu.
        if(adapterListCard != null) {
            menu.findItem(R.id.total).setTitle(String.valueOf(adapterListCard.getCount()));
            menu.findItem(R.id.remove_all).setEnabled((adapterListCard.getCount() > 0));
        }

        //Atualiza menu para relatar o status de sincronização com a nuvem...
        if (sessionApp.getUserId() == 0) {
            // Only the problem icon is set here; for a signed-in user the icon is left as
            // inflated.
            menu.findItem(R.id.sync_all).setIcon(R.drawable.ic_action_sync_problem);
        }

        return super.onCreateOptionsMenu(menu);
    }
}
