/*
 * Lets the user write down a new preached Word or edit a stored one: a Bible book, chapter and
 * verse range, plus message, preacher, date, public or private type and an optional visited
 * church. onCreate reads the whole word list stored by Paper under "words", picks the word to edit
 * from the intent extras or builds a new one, and then fills cascading spinners. Every listener
 * writes straight into the shared word field and sets formChanged. When a save goes ahead, it
 * tries the remote API if the device is online and the user is logged in, then rewrites the local
 * "words" list whatever the server answers. Leaving with unsaved changes asks for confirmation
 * first.
 */
package obtalio.github.relatorioccb;

import obtalio.github.relatorioccb.adapter.SpinnerCustomAdapter;
import obtalio.github.relatorioccb.api.CcbAppsApiVisited;
import obtalio.github.relatorioccb.api.CcbAppsWordApi;
import obtalio.github.relatorioccb.interfaces.AsyncResponseJsonArray;
import obtalio.github.relatorioccb.interfaces.AsyncResponseJsonObject;
import obtalio.github.relatorioccb.model.Book;
import obtalio.github.relatorioccb.model.VisitedChurch;
import obtalio.github.relatorioccb.model.Word;
import obtalio.github.relatorioccb.operation.BookOperation;
import obtalio.github.relatorioccb.operation.CongregacaoOperations;
import obtalio.github.relatorioccb.service.DatePickerFragment;
import obtalio.github.relatorioccb.service.NoteWordService;
import obtalio.github.relatorioccb.service.VisitedService;
import obtalio.github.relatorioccb.utils.GenericController;
import obtalio.github.relatorioccb.utils.Util;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import io.paperdb.Paper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteWordActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    private SessionApplication sessionApp;
    private Util util;
    private NoteWordService noteWordService;
    private BookOperation bookOperations;
    /**
     * The record being edited; configureIntents sets it and every listener and save step then
     * changes this one object in place.
     */
    private Word word;
    private Book book;
    /**
     * Full stored list read from Paper; finishSaveLocal replaces or appends the edited word here
     * and writes the whole list back under the same key.
     */
    private List<Word> words;
    /**
     * Visited churches that have an online id; the church spinner shows their neighbor names and
     * maps a chosen name back to a churchId through this list.
     */
    private List<VisitedChurch> churches;
    /**
     * Last verse number of the current chapter, which bounds both verse spinners; 0 tells
     * updateSpinnerChapters to look it up.
     */
    private int lastVersicle = 0;

    /**
     * brandNewWord is set by setupLastLocalId so finishSaveLocal appends instead of replacing;
     * formChanged marks unsaved edits for the exit prompt; loading makes the church spinner ignore
     * its first callback; finishAfterSave closes the screen after a successful online save.
     */
    private boolean brandNewWord = false, formChanged = false, loading = true, finishAfterSave = false;
    private int idCcbapps = 0;
    /**
     * Comes from the "tempMessage" intent extra and is cleared after the hint dialog has been
     * shown once.
     */
    private boolean tempMessage = false;

    private TextInputEditText date, editMessage, editPreacher;
    private Spinner spinnerBooks, spinnerChapters, spinnerVersicleFrom, spinnerVersicleTo, spinnerVisitedChurches;
    private RadioButton radioPrivate, radioPublic;
    private GenericController generic;
    private LinearLayout nativeAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_word);

        sessionApp = (SessionApplication) getApplicationContext();
        util = new Util(this);
        generic = new GenericController(sessionApp, this);
        bookOperations = new BookOperation(this);

        spinnerBooks = findViewById(R.id.books);
        spinnerChapters = findViewById(R.id.chapters);
        spinnerVersicleFrom = findViewById(R.id.versiclesFrom);
        spinnerVersicleTo = findViewById(R.id.versiclesTo);
        radioPrivate = findViewById(R.id.radio_type_private);
        radioPublic = findViewById(R.id.radio_type_public);
        date = findViewById(R.id.date);
        spinnerVisitedChurches = findViewById(R.id.visited_churches);
        editMessage = findViewById(R.id.edit_message);
        editPreacher = findViewById(R.id.edit_preacher);

        noteWordService = new NoteWordService(this, util);
        // Paper must be initialised before configureIntents reads the "words" book.
        Paper.init(getApplicationContext());

        // configureIntents leaves word null when an edited word can't be found and finish() has
        // already been called, so the rest of the setup is skipped.
        configureIntents();
        if (word == null) {
            return;
        }
        // Relies on the book and lastVersicle that configureIntents has just set.
        configureReferenceSpinners();

        CongregacaoOperations congregacaoOperations = new CongregacaoOperations(sessionApp);
        churches = congregacaoOperations.getVisitedsWithOnlineId();
        // Runs before updateSpinnerChurches, so a churchId cleared here leaves the church spinner
        // on "Selecione" and not on a church the user never visited.
        checkUserHasChurchVisited();
        updateSpinnerChurches();

        listenerEditFields();

        if (sessionApp.isFullScreen()) {
            util.setFullScreen();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        postActionsExecuteOnce();
    }

    /**
     * If the word points at a church that isn't in the visited list, its churchId is reset to 0
     * and a notice that can't be cancelled explains why; an exception while building the dialog is
     * swallowed.
     */
    private void checkUserHasChurchVisited() {
        if (word.getChurchId() > 0) {
            boolean hasChurchVisited = false;
            for (VisitedChurch church : churches) {
                if (church.getChurchId() == word.getChurchId()) {
                    hasChurchVisited = true;
                    break;
                }
            }

            if (!hasChurchVisited) {
                word.setChurchId(0);
                try {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                    builder.setIcon(R.drawable.ic_action_volunteer_activism);
                    builder.setTitle("Igreja não visitada");
                    builder.setCancelable(false);
                    builder.setMessage("Você não visitou esta igreja!" +
                            "\n\nPalavras adicionadas sem a igreja marcada como 'visitada' irão ser salvas sem a comum congregação;" +
                            "\n\nElas serão incluídas somente na sua lista pessoal.");
                    builder.setPositiveButton("Ok, continuar", null);
                    builder.show();
                } catch (Exception e){
                }
            }
        }
    }

    /**
     * Waits 1000 ms on the main thread before showing the one-time hint; the flag is cleared
     * before the dialog is built, so the hint can't show twice.
     */
    private void postActionsExecuteOnce() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (tempMessage) {
                    tempMessage = false;
                    try {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(NoteWordActivity.this);
                        builder.setIcon(R.drawable.ic_action_volunteer_activism);
                        builder.setTitle("Atenção!");
                        builder.setMessage("* Quando for anotar uma nova Palavra, você pode adicionar o local em que foi pregada;" +
                                "\n\n* Aparecerá no campo 'Localidade/Igreja' somente aquelas que você marcou como 'Visitada'" +
                                "\n\n");
                        builder.setPositiveButton("Continuar", null);
                        builder.show();
                    } catch (Exception e){
                    }
                }
            }
        }, 1000);
    }

    /**
     * Rebuilds the church spinner from churches and selects the entry whose churchId matches the
     * word, if there is one.
     */
    private void updateSpinnerChurches() {
        List<String> visitedChurchList = new ArrayList<>();

        String title = "";
        for (VisitedChurch church : churches) {
            visitedChurchList.add(church.getNeighbor());

            if (church.getChurchId() == word.getChurchId()) {
                title = church.getNeighbor();
            }
        }
        util.sortList(visitedChurchList);
        // Added after sorting so the placeholder always stays at index 0.
        visitedChurchList.add(0, "Selecione");

        spinnerVisitedChurches.setAdapter(new SpinnerCustomAdapter(NoteWordActivity.this, visitedChurchList));
        // title stays empty when no church matches, for example when churchId is 0, and the
        // spinner then keeps the placeholder.
        if (!title.isEmpty()) {
            spinnerVisitedChurches.setSelection(noteWordService.getIndex(spinnerVisitedChurches, title), false);
        }

        spinnerVisitedChurches.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // The first selection callback comes from the spinner setting itself up, not from
                // the user; skipping it once keeps opening the form from counting as a change.
                // loading is reset only once, so later rebuilds after a sync are not skipped.
                if (loading && !formChanged) {
                    loading = false;
                    return;
                }

                String title = spinnerVisitedChurches.getSelectedItem().toString();
                // The name is mapped back to an id by the first church with the same neighbor
                // name, so duplicate names resolve to the earliest one; the placeholder clears the
                // church.
                if (!title.equals("Selecione")) {
                    for (VisitedChurch church : churches) {
                        if (title.equals(church.getNeighbor())) {
                            word.setChurchId(church.getChurchId());
                            break;
                        }
                    }
                } else {
                    word.setChurchId(0);
                }
                formChanged = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Fetches the user's visited churches from the server when logged in and connected. A null
     * result means the request failed and an empty array means nothing was found. Otherwise
     * VisitedService stores them and the spinner is rebuilt from a fresh local read.
     */
    public void syncVisitedChurches(View v) {
        if (generic.isLoggedAndConnected(spinnerBooks)) {
            CcbAppsApiVisited ccbAppsApiVisited = new CcbAppsApiVisited(NoteWordActivity.this, sessionApp);

            ccbAppsApiVisited.syncGetChurches(new AsyncResponseJsonArray() {
                @Override
                public void processFinish(JSONArray output) {

                    if (output == null) {
                        util.snackBar(spinnerVisitedChurches, "Erro ao sincronizar, tente novamente em instantes :(");
                    } else {
                        if (output.length() == 0) {
                            util.alertbox(
                                    "Nenhuma igreja encontrada",
                                    "* Verifique se você marcou igrejas como visitadas<br>" +
                                            "* Verifique se você está logado com o mesmo usuário que salvou as igrejas<br>"
                            );
                        } else {
                            VisitedService visitedService = new VisitedService(NoteWordActivity.this, sessionApp);
                            visitedService.finishSyncChurch(output, spinnerBooks);

                            CongregacaoOperations congregacaoOperations = new CongregacaoOperations(sessionApp);
                            churches = congregacaoOperations.getVisitedsWithOnlineId();
                            updateSpinnerChurches();

                            // The count is taken from the reloaded local list, not from the server
                            // array.
                            util.snackBar(spinnerVisitedChurches, churches.size() + " igrejas sincronizadas com sucesso :)");
                        }
                    }
                }
            });
        }
    }

    public void alertHelp(View v) {
        noteWordService.alertHelp();
    }

    /**
     * Picks the word to edit: "id" (a synced word) wins over "localId" (a word saved only on the
     * device); with neither extra a new word is built. It also sets the radios and the hint flag.
     */
    private void configureIntents() {

        Intent intent = getIntent();

        words = Paper.book().read("words", new ArrayList<Word>());
        if (intent.hasExtra("id")) {

            // Editar Palavra (sincronizada)
            int id = intent.getIntExtra("id", 0);
            // The third argument is true when searching by server id and false when searching by
            // local id.
            Word existing = noteWordService.findExistingWord(words, id, true);
            setupFieldsWithExistingWord(existing);

        } else if (intent.hasExtra("localId")) {

            // Editar Palavra (local)
            int localId = intent.getIntExtra("localId", 0);
            Word existing = noteWordService.findExistingWord(words, localId, false);
            setupFieldsWithExistingWord(existing);

        } else {

            // Palavra nova
            word = new Word(0, 1, 1, 1);
            // For a new word the book comes from the ordination the constructor gave it, and the
            // verse count is fixed directly instead of being looked up.
            book = bookOperations.getBookByOrdination(word.getBookOrdination());
            lastVersicle = 31;
            date.setText(word.getSentDate());

            if (intent.hasExtra("idCcbapps")) {
                // A church passed by the caller is preset here and later checked against the
                // visited list by checkUserHasChurchVisited.
                word.setChurchId(intent.getIntExtra("idCcbapps", 0));
            }

        }

        if (word == null) {
            return;
        }

        // Only publicType 1 counts as public; any other value shows as private.
        if (word.getPublicType() == 1) {
            radioPublic.setChecked(true);
        } else {
            radioPrivate.setChecked(true);
        }

        tempMessage = intent.getBooleanExtra("tempMessage", false);
    }

    /**
     * On a null lookup the screen shows a toast and finishes, and word stays null so onCreate
     * stops early. Otherwise the text fields and the verse bound are filled from the stored word.
     */
    private void setupFieldsWithExistingWord(Word existing) {
        if (existing == null) {
            util.messageCenter("Não foi possível abrir esta Palavra", Toast.LENGTH_SHORT);
            finish();
        } else {
            word = existing;

            book = bookOperations.getBookByOrdination(word.getBookOrdination());
            // Edited words need the real verse count of their chapter, unlike new ones.
            lastVersicle = bookOperations.getLastVersicleFromChapter(book, word.getChapter());

            editMessage.setText(word.getMessage());
            editPreacher.setText(word.getPreacher());
            date.setText(word.getSentDate());
        }
    }

    /**
     * Keeps the two radio buttons exclusive by setting the other one from the clicked one, then
     * stores 1 for public or 2 for private.
     */
    public void toggleRadioType(View v) {
        if (v.getId() == radioPrivate.getId()) {
            radioPublic.setChecked(!radioPrivate.isChecked());
        } else {
            radioPrivate.setChecked(!radioPublic.isChecked());
        }
        word.setPublicType(radioPublic.isChecked() ? 1 : 2);
        formChanged = true;
    }

    /**
     * Fills the book spinner, then chains the listeners: a new book resets the chapter, a new
     * chapter resets the verses, and the first verse limits the last.
     */
    private void configureReferenceSpinners() {

        List<String> books = bookOperations.selectNames();
        spinnerBooks.setAdapter(new SpinnerCustomAdapter(NoteWordActivity.this, books));
        spinnerBooks.setSelection(noteWordService.getIndex(spinnerBooks, book.getName()), false);

        updateSpinnerChapters();

        spinnerBooks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String selectedBook = spinnerBooks.getSelectedItem().toString();

                book = bookOperations.getBookByName(selectedBook);
                // Switching book resets the reference to chapter 1, verses 1 to 1, so an old
                // chapter or verse can't exceed the new book's range.
                word.updateReferences(book.getOrdination(), 1, 1, 1);
                lastVersicle = bookOperations.getLastVersicleFromChapter(book, word.getChapter());
                updateSpinnerChapters();
                formChanged = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        spinnerChapters.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Spinner items are the numbers as text, so the chapter is parsed back from the
                // selected string. Both verses are reset to 1 because the new chapter may be
                // shorter.
                word.setChapter(Integer.parseInt(spinnerChapters.getSelectedItem().toString()));
                word.setVersicleTo(1);
                word.setVersicleFrom(1);
                lastVersicle = bookOperations.getLastVersicleFromChapter(book, word.getChapter());

                // Both verse lists run from 1 to lastVersicle; for a chapter of 20 verses they
                // hold "1" to "20".
                List<String> allVersicles = new ArrayList<>();
                for (int i1 = 1; i1 <= lastVersicle; i1++) {
                    allVersicles.add(String.valueOf(i1));
                }

                spinnerVersicleFrom.setAdapter(new SpinnerCustomAdapter(NoteWordActivity.this, allVersicles));
                spinnerVersicleTo.setAdapter(new SpinnerCustomAdapter(NoteWordActivity.this, allVersicles));
                spinnerVersicleFrom.setSelection(0, false);
                spinnerVersicleTo.setSelection(0, false);
                formChanged = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        spinnerVersicleFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                word.setVersicleFrom(Integer.parseInt(spinnerVersicleFrom.getSelectedItem().toString()));
                List<String> allVersicles = new ArrayList<>();
                // The end-verse list starts at the chosen first verse, so an end before the start
                // can't be picked.
                for (int i1 = word.getVersicleFrom(); i1 <= lastVersicle; i1++) {
                    allVersicles.add(String.valueOf(i1));
                }

                // If the first verse moves past the end verse, the end is raised to match. For
                // example, from 5 with to 3 makes to 5, and the new list "5".."lastVersicle" puts
                // "5" at index 0.
                if (word.getVersicleFrom() > word.getVersicleTo()) {
                    word.setVersicleTo(word.getVersicleFrom());
                }

                spinnerVersicleTo.setAdapter(new SpinnerCustomAdapter(NoteWordActivity.this, allVersicles));
                spinnerVersicleTo.setSelection(noteWordService.getIndex(spinnerVersicleTo, String.valueOf(word.getVersicleTo())), false);
                formChanged = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        spinnerVersicleTo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                word.setVersicleTo(Integer.parseInt(spinnerVersicleTo.getSelectedItem().toString()));
                formChanged = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

    }

    /**
     * Rebuilds the chapter and both verse adapters from book, lastVersicle and the word's current
     * reference, then selects the word's values.
     */
    private void updateSpinnerChapters() {
        List<String> allChapters = new ArrayList<>();
        List<String> allVersiclesFrom = new ArrayList<>();
        List<String> allVersiclesTo = new ArrayList<>();

        for (int i = 1; i <= book.getLastChapter(); i++) {
            allChapters.add(String.valueOf(i));
        }

        // 0 means the bound isn't known yet, so it is looked up for the word's current chapter.
        if (lastVersicle == 0) {
            lastVersicle = bookOperations.getLastVersicleFromChapter(book, word.getChapter());
        }

        for (int i = 1; i <= lastVersicle; i++) {
            allVersiclesFrom.add(String.valueOf(i));
        }

        for (int i = word.getVersicleFrom(); i <= lastVersicle; i++) {
            allVersiclesTo.add(String.valueOf(i));
        }

        spinnerChapters.setAdapter(new SpinnerCustomAdapter(NoteWordActivity.this, allChapters));
        spinnerVersicleFrom.setAdapter(new SpinnerCustomAdapter(NoteWordActivity.this, allVersiclesFrom));
        spinnerVersicleTo.setAdapter(new SpinnerCustomAdapter(NoteWordActivity.this, allVersiclesTo));

        spinnerBooks.setSelection(noteWordService.getIndex(spinnerBooks, book.getName()), false);
        // The chapter and first-verse lists start at 1, so value minus one is the index. The end
        // list starts at versicleFrom, so its index is found by text: with from 3, to 7 and 10
        // verses the list is "3".."10" and "7" sits at index 4.
        spinnerChapters.setSelection(word.getChapter() - 1, false);
        spinnerVersicleFrom.setSelection(word.getVersicleFrom() - 1, false);
        spinnerVersicleTo.setSelection(noteWordService.getIndex(spinnerVersicleTo, String.valueOf(word.getVersicleTo())), false);

    }

    /**
     * Validates the message, copies the text fields into word, then saves online or locally.
     * finishSaveLocal receives 1 for a server save, 2 when offline, and 3 when the server call
     * failed or gave no usable id.
     */
    private void setupSave() {
        String editedMessage = editMessage.getText().toString();
        String editedPreacher = editPreacher.getText().toString();

        if (editedMessage.isEmpty()) {
            // Mensagem sem preenchimento
            util.snackBar(editMessage, "A mensagem é um campo obrigatório, não pode estar vazio...");
            // Cleared so a "Salvar e sair" that fails validation doesn't close the screen on a
            // later save.
            finishAfterSave = false;

        } else {

            word.setMessage(editedMessage);
            word.setPreacher(editedPreacher);

            if (util.connectedToInternet()) {

                // Connected but not logged in: only a login message is shown and nothing is
                // stored.
                if (sessionApp.getUserId() == 0) {
                    generic.messageLogin();
                } else {
                    CcbAppsWordApi ccbAppsWordApi = new CcbAppsWordApi(this);
                    ccbAppsWordApi.createOrUpdateWord(new AsyncResponseJsonObject() {
                        @Override
                        public void processFinish(JSONObject output) {
                            if (output == null) {
                                word.setSynced(false);
                                // A failed server call still keeps the word on the device, giving
                                // it a local id first if it has neither id.
                                setupLastLocalId();
                                finishSaveLocal(3);
                            } else {
                                try {
                                    int id = (int) output.get("id");
                                    // Once the server gives an id, the local id is dropped and the
                                    // word is identified by its server id.
                                    word.setLocalId(0);
                                    word.setId(id);
                                    word.setSynced(true);
                                    finishSaveLocal(1);
                                } catch (JSONException e) {
                                    word.setSynced(false);
                                    setupLastLocalId();
                                    finishSaveLocal(3);
                                }
                            }
                        }
                    }, sessionApp, word);
                }
            } else {
                word.setSynced(false);
                setupLastLocalId();
                finishSaveLocal(2);
            }
        }
    }

    /**
     * Only a word with neither a local nor a server id gets a new local id: the highest one in
     * words plus one. Local ids 2 and 5 give 6, and an empty list gives 1. It also marks the word
     * to be appended.
     */
    private void setupLastLocalId() {
        if (word.getLocalId() == 0 && word.getId() == 0) {
            brandNewWord = true;
            int newLocalId = 0;
            for (Word allWord : words) {
                if (allWord.getLocalId() > newLocalId) {
                    newLocalId = allWord.getLocalId();
                }
            }
            word.setLocalId(newLocalId + 1);
        }
    }

    /**
     * Merges word into words, writes the list under "words" and reports the outcome by finishType.
     */
    private void finishSaveLocal(int finishType) {

        if (brandNewWord) {
            // Nova palavra
            brandNewWord = false;
            // The flag is cleared here so that a later save of the same word replaces it instead
            // of adding it again.
            words.add(word);
        } else {
            List<Word> updatedWords = new ArrayList<>();
            if (words.size() == 0) {
                updatedWords.add(word);
            } else if (word.getLocalId() > 0) {
                // Adicionada offline
                for (Word wordCurrent : words) {
                    if (wordCurrent.getLocalId() == word.getLocalId()) {

                        if (word.getId() > 0) {
                            word.setLocalId(0);
                        }

                        updatedWords.add(word);
                    } else {
                        updatedWords.add(wordCurrent);
                    }
                }
            } else if (word.getId() > 0) {
                // Editada online
                boolean wordAdded = false;
                for (Word wordCurrent : words) {
                    if (wordCurrent.getId() == word.getId()) {
                        updatedWords.add(word);
                        wordAdded = true;
                    } else {
                        updatedWords.add(wordCurrent);
                    }
                }
                if (!wordAdded) {
                    updatedWords.add(word);
                }
            } else {
                // This branch adds to the same list object that words already refers to.
                updatedWords = words;
                updatedWords.add(word);
            }

            words = updatedWords;
        }

        Paper.book().write("words", words);
        formChanged = false;

        if (finishType == 1) {
            util.snackBar(spinnerVisitedChurches, "Palavra salva com sucesso! :)");
            // Only a successful server save closes the screen for "Salvar e sair"; it waits 750 ms
            // so the snackbar can be seen. The offline and error alerts leave the screen open.
            if (finishAfterSave) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 750);
            }
        } else if (finishType == 2) {
            util.alertbox("Palavra Salva com sucesso!",
                    "Atenção! Essa Palavra foi salva apenas no seu celular. Conecte-se a internet para sincronizá-la na nuvem!");
        } else {
            util.alertbox("Palavra Salva com sucesso!",
                    "Atenção! Essa Palavra foi salva apenas no seu celular. " +
                            "Ocorreu um erro ao salvar na nuvem, tente salvar novamente em instantes...");
        }

        util.hideKeyboard();
        // Reset on every path so the close request applies only to the save that the exit dialog
        // started.
        finishAfterSave = false;
    }

    public void selectDate(View v) {
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "Selecionar Data");
    }

    /**
     * The watchers are added after configureIntents has filled the fields, so loading existing
     * text doesn't set formChanged; any later edit does.
     */
    private void listenerEditFields() {

        editMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                formChanged = true;
            }
        });

        editPreacher.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                formChanged = true;
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Any menu item other than save, including the up arrow enabled in onCreate, is treated as
        // leaving the screen.
        if (item.getItemId() == R.id.save) {
            setupSave();
        } else {

            if (formChanged) {
                MaterialAlertDialogBuilder alertQuestion = new MaterialAlertDialogBuilder(this);
                alertQuestion.setTitle("Você fez alterações");
                alertQuestion.setMessage("Deseja salvar antes de sair?");

                alertQuestion.setPositiveButton("Salvar e sair", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Marks the save so that finishSaveLocal closes the screen after a
                        // successful server save.
                        finishAfterSave = true;
                        setupSave();
                    }
                });
                alertQuestion.setNegativeButton("Fechar e cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                alertQuestion.show();
            } else {
                finish();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.note_word, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
        date.setText(sdf.format(calendar.getTime()));

        // The word stores the same dd/MM/yy text that the field shows, not a date object.
        word.setSentDate(date.getText().toString());
        formChanged = true;
    }

}
