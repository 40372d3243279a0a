/*
 * Drives the app's screens under Robolectric against a local stub API server, checking both what
 * the screens show and what the server or the local Paper store holds afterwards. Each test starts
 * from setUp, which provides the server, the application as a SessionApplication and a resumed
 * home activity built from EstadoController. The helpers press buttons on the latest dialog, read
 * JSON replies from the stub server over plain HTTP, and read the stored word list. The tests
 * cover church creation and editing, the history list, saving words offline and then online, paged
 * church words, and book data and validation rules. Background sending is awaited with
 * TestUtil.waitFor before counts are read from the server.
 */
package obtalio.github.relatorioccb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import obtalio.github.relatorioccb.model.Book;
import obtalio.github.relatorioccb.model.HistoryChurch;
import obtalio.github.relatorioccb.model.Word;
import obtalio.github.relatorioccb.operation.BookOperation;
import obtalio.github.relatorioccb.operation.CidadeOperations;
import obtalio.github.relatorioccb.operation.Congregacao;
import obtalio.github.relatorioccb.operation.CongregacaoOperations;
import obtalio.github.relatorioccb.stubs.ApiServer;
import obtalio.github.relatorioccb.utils.GenericController;
import obtalio.github.relatorioccb.utils.GenericValidation;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jaredrummler.materialspinner.MaterialSpinner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import io.paperdb.Paper;

@RunWith(RobolectricTestRunner.class)
public class EditAndWordsTest {

    /**
     * Started in setUp and stopped in tearDown, so each test gets its own server instance.
     */
    private ApiServer server;
    private SessionApplication session;
    private Activity home;

    @Before
    public void setUp() {
        server = TestUtil.startApi();
        session = (SessionApplication) RuntimeEnvironment.getApplication();
        // setup() runs the create, start and resume steps; the resulting activity also serves as
        // the Context for GenericController, BookOperation and GenericValidation.
        home = Robolectric.buildActivity(EstadoController.class).setup().get();
        // Flushes work the home screen posted while starting, so tests begin with no pending
        // main-thread tasks.
        idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Marks the network as available and sets a logged-in user; the tests that use this then query
     * audit counts for that same user id.
     */
    private void online(int userId) {
        TestUtil.network(session, true);
        session.setUserId(userId);
    }

    private static void idle() {
        // Runs only the tasks already due on the main looper; tasks delayed into the future need
        // idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        // The cast assumes the latest dialog is an AppCompat AlertDialog and fails with
        // ClassCastException otherwise.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        // The button argument is one of the DialogInterface.BUTTON_* constants; idling afterwards
        // lets the click's effects, such as the next dialog, appear before the caller's next step.
        dialog().getButton(button).performClick();
        idle();
    }

    private static String message(Dialog d) {
        // Reads the standard message view that alert dialogs use for their text.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private JSONObject get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
        // Only the word-creation endpoint is sent as POST, with its fields left in the query
        // string; every other path uses the default GET.
        if (path.startsWith("words/create_update")) c.setRequestMethod("POST");
        try (InputStream in = c.getInputStream()) {
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body makes next() throw NoSuchElementException.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /**
     * Depth-first search that returns the first EditText found, used for input dialogs whose text
     * field has no id known here; returns null if the tree has none.
     */
    private static EditText input(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = input(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private List<Word> words() {
        // Reads the "words" key of Paper's default book, falling back to an empty list when
        // nothing is stored.
        return Paper.book().read("words", new ArrayList<Word>());
    }

    // a row of a list screen, laid out by its adapter as the list shows it
    private static ViewGroup row(Activity a, int position) {
        ListView list = a.findViewById(R.id.listView);
        // Passing null as convertView makes the adapter inflate a new row on each call, so clicks
        // reach that row's own views even though the row is not attached to the list.
        return (ViewGroup) list.getAdapter().getView(position, null, list);
    }

    @Test
    public void createChurchWithNewCityRefusesEmptyNeighborThenSends() throws Exception {
        // User 7 is the user whose audit counts are checked at the end.
        online(7);
        // Passing a state id and a city name must start AddressCreation with both as the extras
        // checked below.
        new GenericController(session, home).navigateToAddressCreation("1", "São Paulo");
        Intent it = shadowOf(home).getNextStartedActivity();
        assertEquals("1", it.getStringExtra("stateId"));
        assertEquals("São Paulo", it.getStringExtra("cityName"));
        AddressCreation a = Robolectric.buildActivity(AddressCreation.class, it).setup().get();
        press(DialogInterface.BUTTON_POSITIVE); // terms

        MaterialSpinner state = a.findViewById(R.id.editState);
        assertEquals("São Paulo", state.getItems().get(state.getSelectedIndex())); // the city's state comes chosen
        // Reselecting the same state must keep the city list usable for adding a new city.
        state.setSelectedIndex(state.getItems().indexOf("São Paulo"));
        a.findViewById(R.id.btnNewCity).performClick();
        // The new-city dialog's text field has no id here, so it is found by walking the dialog's
        // view tree.
        input(dialog().getWindow().getDecorView()).setText("Santa Bárbara d'Oeste");
        press(DialogInterface.BUTTON_POSITIVE);
        MaterialSpinner city = a.findViewById(R.id.editCity);
        assertEquals("Santa Bárbara d'Oeste", city.getItems().get(city.getSelectedIndex()));

        // The first save has an empty neighbourhood, so a dialog whose message names the "Bairro"
        // field is expected and nothing is sent.
        a.findViewById(R.id.btnSaveCreation).performClick();
        idle();
        assertTrue(message(dialog()).contains("Bairro"));

        type(a, R.id.editNeighbor, "Jardim Esperança");
        type(a, R.id.editAddress, "Rua das Flores");
        type(a, R.id.editNumber, "100");
        type(a, R.id.editZipCode, "13000-000");
        // Uses the same cults format that the validation test accepts.
        type(a, R.id.editCults, "DN 18:30 3N 19:30");
        a.findViewById(R.id.btnSaveCreation).performClick();
        idle();
        assertEquals("Finalizar Envio", TestUtil.dialogTitle());
        press(DialogInterface.BUTTON_POSITIVE); // "Enviar"
        // The contribution counter reaching 1 marks that the send has finished.
        TestUtil.waitFor(() -> session.getTotalContribution() == 1);
        assertEquals(1, get("audits/qty.json?user_id=7").getInt("updated_created"));

        // from the drawer: a new country, then its new state, then its new city
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the home's news first
        // An intent without extras, as when the screen is opened from the drawer, so no state
        // comes preselected.
        a = Robolectric.buildActivity(AddressCreation.class, new Intent(session, AddressCreation.class)).setup().get();
        press(DialogInterface.BUTTON_POSITIVE); // terms
        a.findViewById(R.id.btnNewCountry).performClick();
        // The same loop body serves the country, state and city in turn, because each positive
        // press is expected to open the next level's dialog.
        for (String name : Arrays.asList("Uruguai", "Canelones", "Las Piedras")) {
            input(dialog().getWindow().getDecorView()).setText(name);
            press(DialogInterface.BUTTON_POSITIVE);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the city's dialog follows the state's
        }
        city = a.findViewById(R.id.editCity);
        assertEquals("Las Piedras", city.getItems().get(city.getSelectedIndex()));
    }

    @Test
    public void editChurchIsStoredThenRemovalRequested() throws Exception {
        online(7);
        // The church is picked by city id and neighbourhood; the stub server is expected to
        // resolve this pair to church 101, which is queried below.
        Intent it = new Intent(session, AddressEdit.class).putExtra("cidade", "1").putExtra("bairro", "Brás")
                .putExtra("nomeCidade", "São Paulo");
        AddressEdit a = Robolectric.buildActivity(AddressEdit.class, it).setup().get();
        // Runs delayed tasks due within 600 ms, after which the terms dialog is expected to be
        // showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        press(DialogInterface.BUTTON_POSITIVE); // terms
        // The address field is filled from the server's data for the church before it is edited.
        assertEquals("Rua Visconde de Parnaíba", ((EditText) a.findViewById(R.id.editAddress)).getText().toString());
        type(a, R.id.editAddress, "Avenida Rangel Pestana");
        a.findViewById(R.id.btnSaveEdition).performClick();
        idle();
        press(DialogInterface.BUTTON_POSITIVE); // "Finalizar e enviar"
        TestUtil.waitFor(() -> session.getTotalContribution() == 1);
        assertEquals("Avenida Rangel Pestana", get("churches/show_details.json?church_id=101").getString("address"));

        // Requesting removal counts as a second contribution and closes the screen.
        shadowOf(a).clickMenuItem(R.id.deleteForever);
        press(DialogInterface.BUTTON_POSITIVE); // "Enviar"
        TestUtil.waitFor(() -> session.getTotalContribution() == 2);
        assertTrue(a.isFinishing());
        assertEquals(1, get("audits/qty.json?user_id=7").getInt("removed"));
    }

    @Test
    public void historyListsViewedChurchesAndOpensOne() {
        List<HistoryChurch> history = new ArrayList<>();
        for (String id : Arrays.asList("4", "13")) { // 13 is not in the cloud yet: found by its source id
            // Each Congregacao is read from local data and its city id is turned into a list read
            // as country, state, city by index 0, 1, 2.
            Congregacao c = new CongregacaoOperations(session).getCongregacaoById(id);
            List<String> place = new CidadeOperations(session).getCountryStateCityByCityId(c.getCidade_id());
            HistoryChurch h = new HistoryChurch(c);
            h.setCountry(place.get(0));
            h.setState(place.get(1));
            h.setCity(place.get(2));
            history.add(h);
        }
        Congregacao gone = new Congregacao(); // an older entry, without state, of a church no longer listed
        gone.setBairro("Jardim Removido");
        HistoryChurch old = new HistoryChurch(gone);
        old.setCountry("Brasil");
        history.add(old);
        // Written before the activity is built, so the list is present when the screen is created.
        Paper.book().write("history_churches", history);

        HistoryChurchActivity a = Robolectric.buildActivity(HistoryChurchActivity.class).setup().get();
        // The entry without a state still gets a row, giving 3.
        assertEquals(3, ((ListView) a.findViewById(R.id.listView)).getAdapter().getCount());
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            ViewGroup row = row(a, i);
            // The last child of each row is the open button.
            row.getChildAt(row.getChildCount() - 1).performClick(); // btnOpenChurch
            Intent it = shadowOf(a).getNextStartedActivity();
            assertEquals(EnderecoController.class.getName(), it.getComponent().getClassName());
            opened.add(it.getStringExtra("congregacaoId"));
        }
        // containsAll leaves the order of the two rows unchecked.
        assertTrue(opened.toString(), opened.containsAll(Arrays.asList("4", "13")));
        ViewGroup row = row(a, 2);
        row.getChildAt(row.getChildCount() - 1).performClick();
        // Opening the entry of a church that is no longer listed starts no activity.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void wordSavedLocallyWithItsChurchThenInTheCloudWhenEdited() throws Exception {
        CongregacaoOperations ops = new CongregacaoOperations(session);
        // Churches 1 and 2 are marked visited so the word screen's spinner lists them.
        ops.updateVisitedChurch(1, true);
        ops.updateVisitedChurch(2, true);
        TestUtil.network(session, false);
        NoteWordActivity n = Robolectric.buildActivity(NoteWordActivity.class).setup().get();
        idle();
        Spinner churches = n.findViewById(R.id.visited_churches);
        for (int i = 0; i < churches.getCount(); i++) {
            // The church is picked by its label rather than its position in the spinner.
            if (churches.getItemAtPosition(i).equals("Vila Maria")) churches.setSelection(i);
        }
        idle();
        type(n, R.id.edit_message, "Fé e obras");
        shadowOf(n).clickMenuItem(R.id.save); // logged out and offline: kept on the phone
        idle();
        // A word saved offline gets local id 1 and keeps server id 0 until it is sent; "Vila
        // Maria" maps to church id 102.
        assertEquals(1, words().size());
        assertEquals(1, words().get(0).getLocalId());
        assertEquals(0, words().get(0).getId());
        assertEquals(102, words().get(0).getChurchId());

        online(7);
        WordsActivity w = Robolectric.buildActivity(WordsActivity.class).setup().get();
        ViewGroup row = row(w, 0);
        ((ViewGroup) row.getChildAt(row.getChildCount() - 1)).getChildAt(0).performClick(); // btnEditWord
        Intent edit = shadowOf(w).getNextStartedActivity();
        assertEquals(1, edit.getIntExtra("localId", 0));
        NoteWordActivity e = Robolectric.buildActivity(NoteWordActivity.class, edit).setup().get();
        idle();
        assertEquals("Fé e obras", ((EditText) e.findViewById(R.id.edit_message)).getText().toString());
        type(e, R.id.edit_message, "Fé, esperança e amor");
        shadowOf(e).clickMenuItem(R.id.save);
        // A server id above 0 shows that the edited word was sent.
        TestUtil.waitFor(() -> words().get(0).getId() > 0);
        assertEquals(1, words().size());
        // After syncing, the local id is reset to 0 and the single stored entry is replaced rather
        // than duplicated.
        assertEquals(0, words().get(0).getLocalId());
        assertTrue(words().get(0).isSynced());
        assertEquals("Fé, esperança e amor", words().get(0).getMessage());
        assertEquals(1, get("audits/qty.json?user_id=7").getInt("qty_words"));
        // a word no longer stored: a message, and the screen closes
        assertTrue(Robolectric.buildActivity(NoteWordActivity.class, edit.putExtra("localId", 9)).setup().get().isFinishing());
    }

    @Test
    public void wordsSyncReplacesTheListThenDeleteOneAndAll() throws Exception {
        List<Word> local = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            Word word = new Word(0, 1, 1, 1);
            // Local ids 1 and 2 with server id 0, so both count as unsent.
            word.setLocalId(i);
            word.setMessage("Palavra " + i);
            local.add(word);
        }
        Paper.book().write("words", local);
        online(7);
        WordsActivity w = Robolectric.buildActivity(WordsActivity.class).setup().get();
        shadowOf(w).clickMenuItem(R.id.sync_all);
        // Waits until both words hold server ids while the list still has two entries, so the sync
        // replaced the list and did not add to it.
        TestUtil.waitFor(() -> words().size() == 2 && words().get(0).getId() > 0 && words().get(1).getId() > 0);
        assertEquals(2, get("audits/qty.json?user_id=7").getInt("qty_words"));

        // In the row's last child group, the second child is the remove button.
        ViewGroup row = row(w, 0);
        ((ViewGroup) row.getChildAt(row.getChildCount() - 1)).getChildAt(1).performClick(); // btnRemoveClick
        press(DialogInterface.BUTTON_POSITIVE); // "Apagar"
        // Deleting one word removes it from local storage, and the server count drops from 2 to 1.
        TestUtil.waitFor(() -> words().size() == 1);
        assertEquals(1, get("audits/qty.json?user_id=7").getInt("qty_words"));

        // Removing all words must clear both local storage and the server count.
        shadowOf(w).clickMenuItem(R.id.remove_all);
        press(DialogInterface.BUTTON_POSITIVE); // "Remover todos"
        TestUtil.waitFor(() -> words().isEmpty());
        assertEquals(0, get("audits/qty.json?user_id=7").getInt("qty_words"));
    }

    @Test
    public void churchWordsArePagedAndTheCounterKeepsTheScreen() throws Exception {
        // Twelve public words for church 101 make one page of 10 plus a second page of 2.
        for (int i = 0; i < 12; i++) {
            get("words/create_update.json?user_id=3&church_id=101&public_type=1&book_ordination=0&chapter=1"
                    + "&versicle_from=1&versicle_to=2&sent_date=01/02/23&message=m" + i);
        }
        get("words/create_update.json?user_id=3&church_id=101&public_type=2&message=privada");
        online(7);
        // The church id extra is read as an int, and the neighbourhood is passed as a string.
        ActivityController<ChurchWordsActivity> c = Robolectric.buildActivity(ChurchWordsActivity.class,
                new Intent(session, ChurchWordsActivity.class).putExtra("church_id", 101).putExtra("neighbor", "Brás")).setup();
        ChurchWordsActivity a = c.get();
        ListView list = a.findViewById(R.id.listView);
        // The adapter is set only after the first reply, so it is checked for null before the
        // first page of 10 is counted.
        TestUtil.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        System.setProperty("relatorioccb.api.url", server.getUrl() + "down/"); // the next page fails once...
        row(a, 9); // the last row shown asks for the next page
        // The private page_words field is read by reflection; the wait holds until it reads 1
        // after the failed request.
        TestUtil.waitFor(() -> (int) ReflectionHelpers.getField(a, "page_words") == 1);
        System.setProperty("relatorioccb.api.url", server.getUrl()); // ...and is asked again
        row(a, 9);
        TestUtil.waitFor(() -> list.getAdapter().getCount() == 12);
        c.pause().stop().restart().resume(); // back on the screen: the first page again, then the second
        TestUtil.waitFor(() -> list.getAdapter().getCount() == 10);
        row(a, 9);
        TestUtil.waitFor(() -> list.getAdapter().getCount() == 12);
        // The total-results menu must leave the screen open.
        shadowOf(a).clickMenuItem(R.id.total_results);
        assertFalse(a.isFinishing());
    }

    @Test
    public void booksAndValidationRules() {
        BookOperation books = new BookOperation(home);
        assertEquals("Gênesis", books.selectNames().get(0));
        // Genesis has 50 chapters and Psalm 119 has 176 verses, matching the standard Bible text.
        assertEquals(50, books.getBookByName("Gênesis").getLastChapter());
        Book psalms = books.getBookByName("Salmos");
        assertEquals(176, books.getLastVersicleFromChapter(psalms, 119));
        assertEquals("Salmos", books.getBookByOrdination(psalms.getOrdination()).getName());

        GenericValidation v = new GenericValidation(home, session);
        // A Brazilian zip code needs the 5-3 digit form with a hyphen; Paraguay accepts a plain
        // four-digit code.
        assertFalse(v.isZipCodeValid("Brasil", "01234567"));
        assertTrue(v.isZipCodeValid("Brasil", "01234-567"));
        assertTrue(v.isZipCodeValid("Paraguai", "7000"));
        assertFalse(v.isAddressValid(""));
        // Addresses too short, containing a "fechada" marker or repeated dots are refused.
        assertFalse(v.isAddressValid("rua x"));
        assertFalse(v.isAddressValid("rua fechada"));
        assertFalse(v.isAddressValid("rua a.. b"));
        assertTrue(v.isAddressValid("rua das flores"));
        assertFalse(v.isNumberValid(""));
        assertFalse(v.isNumberValid("abc"));
        // "s/n" is accepted as a number, as are digits followed by a letter.
        assertTrue(v.isNumberValid("s/n"));
        assertTrue(v.isNumberValid("12a"));
        // An empty complement is refused only when the address is just the neighbourhood name.
        assertFalse(v.isComplementValid("", "brás", "brás"));
        assertTrue(v.isComplementValid("", "rua brás", "brás"));
        assertTrue(v.isComplementValid("perto da praça", "rua brás", "brás"));
        assertFalse(v.isComplementValid("abc", "rua x", "brás"));
        assertFalse(v.isCultsValid(""));
        // Cults text needs both a day code and a time, e.g. "dn 18:30".
        assertFalse(v.isCultsValid("qn 19:30"));
        assertFalse(v.isCultsValid("19:30"));
        assertFalse(v.isCultsValid("domingo dn"));
        assertFalse(v.isCultsValid("dn / 3n"));
        assertFalse(v.isCultsValid("dn rjm"));
        assertTrue(v.isCultsValid("dn 18:30 3n 19:30"));
        // The RJM field may be empty, but if given it needs a day code as well as a time.
        assertTrue(v.isCultsRjmValid(""));
        assertFalse(v.isCultsRjmValid("10:00"));
        assertTrue(v.isCultsRjmValid("dm 10:00"));
        // A minister's name alone is enough; "ordenado" alone or a two-letter name is refused.
        assertTrue(v.isMinistryValid("joão", "", "", "", ""));
        assertFalse(v.isMinistryValid("", "", "", "ordenado", ""));
        assertFalse(v.isMinistryValid("", "", "", "", "jo"));
        assertTrue(v.isMusicalEssayValid(""));
        // A musical rehearsal needs a number, a day code and a time together.
        assertFalse(v.isMusicalEssayValid("bimestral 16:00"));
        assertFalse(v.isMusicalEssayValid("4 dt"));
        assertTrue(v.isMusicalEssayValid("4 dt 16:00"));
        // finishSaving returns false both for a null first argument and for "500".
        assertFalse(v.finishSaving(null, "x", true));
        assertFalse(v.finishSaving("500", "x", true));
    }
}
