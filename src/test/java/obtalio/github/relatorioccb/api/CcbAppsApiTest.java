package obtalio.github.relatorioccb.api;

import static obtalio.github.relatorioccb.TestUtil.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import obtalio.github.relatorioccb.SessionApplication;
import obtalio.github.relatorioccb.TestUtil;
import obtalio.github.relatorioccb.model.Word;
import obtalio.github.relatorioccb.operation.Congregacao;
import obtalio.github.relatorioccb.stubs.ApiServer;
import obtalio.github.relatorioccb.utils.Util;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each API client against the stub server started per test; every call answers through a
 * delegate, so each check waits on an Answer.
 */
@RunWith(RobolectricTestRunner.class)
public class CcbAppsApiTest {

    /**
     * Country, state and city, in that order, sent with every church validation below.
     */
    private static final List<String> DISTRICT = Arrays.asList("Brasil", "São Paulo", "Campinas");

    private ApiServer server;
    private Activity activity;
    private SessionApplication session;

    /** One answer of a delegate, waited for on the main looper. */
    private static final class Answer<T> {
        /**
         * Volatile because the delegate writes it and waitFor reads it; value is written first, so
         * seeing done as true also makes value visible.
         */
        private volatile boolean done;
        private T value;

        void set(T value) {
            this.value = value;
            // Must stay after the value assignment, or get() could return before value is set.
            this.done = true;
        }

        T get() throws Exception {
            // Blocks until the delegate has run; a delegate that is never called makes this wait
            // forever.
            waitFor(() -> done);
            return value;
        }
    }

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, so nothing stored by one test is seen by the next.
        server = TestUtil.startApi();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        session = (SessionApplication) RuntimeEnvironment.getApplication();
        // Every test runs as a logged-in user; the returned id is the user's cloud id.
        session.setUserId(login("Ana Souza", "ana@example.com").getInt("id"));
    }

    @After
    public void tearDown() {
        // Checked after all the clients a test built; one that made its own queue would fail every
        // test here.
        assertEquals("the app keeps one request queue", 1, TestUtil.requestQueues());
        server.stop();
        // Cleared so the next test does not reach this stopped server.
        System.clearProperty("relatorioccb.api.url");
    }

    @Test
    public void loginCreatesTheUserOncePerEmailAndUpdatesItsHomeChurch() throws Exception {
        // Same email with a new name: same id and the first name kept, so the user is created only
        // once per email.
        JSONObject again = login("Outro Nome", "ana@example.com");
        assertEquals(session.getUserId(), again.getInt("id"));
        assertEquals("Ana Souza", again.getString("name"));
        assertEquals(1, again.getInt("situation"));
        assertNotEquals(session.getUserId(), login("Bia", "bia@example.com").getInt("id"));

        Answer<JSONObject> marked = new Answer<>();
        new CcbAppsApi(session, activity, 2).postUpdateColumn(marked::set, session.getUserId(), "church_id", "12");
        assertEquals(12, marked.get().getJSONObject("user").getInt("church_id"));
        Answer<JSONObject> unmarked = new Answer<>();
        // The string "null" clears the column; it comes back as JSON null, not as text.
        new CcbAppsApi(session, activity, 2).postUpdateColumn(unmarked::set, session.getUserId(), "church_id", "null");
        assertTrue(unmarked.get().getJSONObject("user").isNull("church_id"));
    }

    @Test
    public void wordsAreSavedSyncedAndDeleted() throws Exception {
        CcbAppsWordApi api = new CcbAppsWordApi(activity);
        Word word = word("Amor ao próximo");
        int id = saveWord(api, word);
        assertTrue(id > 0);
        word.setId(id);
        word.setMessage("Amor");
        // Saving a word that already has an id updates it and returns that id.
        assertEquals(id, saveWord(api, word));

        // Sync uploads the words without an id and returns the whole server list, oldest first:
        // the saved word, then "Fé".
        JSONArray all = syncWords(api, Collections.singletonList(word("Fé")));
        assertEquals(2, all.length());
        assertEquals("Amor", new Word(all.getJSONObject(0)).getMessage());
        assertEquals("Fé", new Word(all.getJSONObject(1)).getMessage());

        assertTrue(deleteWord(api, id));
        // Deleting an id that is already gone reports false.
        assertFalse(deleteWord(api, id));
        // Only "Fé" is left after the delete.
        assertEquals(1, syncWords(api, new ArrayList<Word>()).length());

        Answer<Boolean> deletedAll = new Answer<>();
        api.delete_all(session.getUserId(), deletedAll::set);
        assertTrue(deletedAll.get());
        assertEquals(0, syncWords(api, new ArrayList<Word>()).length());
    }

    @Test
    public void visitsAreMarkedListedAndRemoved() throws Exception {
        CcbAppsApiVisited api = new CcbAppsApiVisited(activity, session);
        assertEquals("created", syncChurch(api, "save", church(40, "Vila Nova")).getString("result"));
        JSONArray visited = visited(api);
        assertEquals(1, visited.length());
        assertEquals(40, visited.getJSONObject(0).getInt("church_id"));
        assertEquals("Vila Nova", visited.getJSONObject(0).getString("neighbor"));

        assertEquals("removed", syncChurch(api, "delete", church(40, "Vila Nova")).getString("result"));
        assertEquals(0, visited(api).length());

        // Saving again after a removal creates a new mark.
        syncChurch(api, "save", church(40, "Vila Nova"));
        syncChurch(api, "save", church(41, "Centro"));
        assertEquals(2, visited(api).length());
        Answer<Boolean> removedAll = new Answer<>();
        api.destroy_all(removedAll::set);
        assertTrue(removedAll.get());
        assertEquals(0, visited(api).length());
    }

    @Test
    public void aChurchEditIsReadBackAndListed() throws Exception {
        Congregacao edit = church(12, "Jardim das Flores");
        edit.setEndereco("Rua das Rosas");
        edit.setCultos("DN 19:00");
        edit.setAnciao("João Silva");
        edit.setPropriedades(2);
        edit.setTsda(true);
        // The validation answer is the HTTP status as a string.
        assertEquals("200", validate(2, edit));

        Congregacao local = church(12, "Jardim das Flores");
        // An edit date older than the server's gives "update" with the stored fields; today's date
        // gives "already_updated"; an unknown cloud id gives "not_found".
        local.setAtualizacao("2019-05-01");
        JSONObject details = details(12, local);
        assertEquals("update", details.getString("message"));
        assertEquals("Rua das Rosas", details.getString("address"));
        assertEquals("DN 19:00", details.getString("cults"));
        assertEquals("João Silva", details.getString("elder"));
        assertEquals(2, details.getInt("property"));
        assertTrue(details.getBoolean("tsda"));
        // Uses today's date because the edit above was stored today.
        local.setAtualizacao(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        assertEquals("already_updated", details(12, local).getString("message"));
        assertEquals("not_found", details(99, local).getString("message"));

        // One church on page 1, so page 2 is empty.
        List<JSONObject> page = list("churches/last_updates.json", "&page=1");
        assertEquals(1, page.size());
        assertEquals("Campinas", page.get(0).getJSONObject("city").getString("name"));
        assertEquals(0, list("churches/last_updates.json", "&page=2").size());

        // Cloud id 0: the church exists only locally.
        Congregacao localOnly = church(0, "Bairro Novo");
        localOnly.setId_canticos(777);
        int cloudId = registerInstantly(localOnly).getInt("id");
        assertTrue(cloudId > 12);
        // Registering the same church twice returns the first id instead of creating another.
        assertEquals(cloudId, registerInstantly(localOnly).getInt("id"));
    }

    @Test
    public void anUploadedImageIsListedServedAndReported() throws Exception {
        CcbAppsApiChurch api = new CcbAppsApiChurch(activity, session, 12);
        // The download must return exactly these bytes.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 13, 10, 45, 45, (byte) 0xFF, (byte) 0xD9};
        Answer<String> sent = new Answer<>();
        api.postChurchImage(sent::set, jpeg, "jpg");
        assertEquals("success", sent.get());

        JSONArray gallery = images(api, false).getJSONArray("list");
        assertEquals(1, gallery.length());
        int seq = gallery.getJSONObject(0).getInt("sequence_id");
        // Images are served at images/<sequence>_<cloud id>.jpg; sequence 1 for church 12 gives
        // images/1_12.jpg.
        assertArrayEquals(jpeg, download(CcbAppsApi.getBaseUrl() + "images/" + seq + "_12.jpg"));
        assertEquals(seq, list("church_images/last_updates.json", "&page=1").get(0).getInt("sequence_id"));

        Answer<Boolean> reported = new Answer<>();
        api.postReportChurchImageSituation(reported::set, "imagem imprópria");
        assertTrue(reported.get());
        // A reported image leaves the default list but still shows when all images are asked for.
        assertEquals(0, images(api, false).getJSONArray("list").length());
        assertEquals(1, images(api, true).getJSONArray("list").length());
    }

    @Test
    public void statisticsAndAuditCountWhatWasStored() throws Exception {
        // Stores one item of each counted kind: validation, removal, visit, word and image.
        assertEquals("200", validate(2, church(12, "Centro")));
        Answer<Boolean> removal = new Answer<>();
        new CcbAppsApi(session, activity, 3).postChurchValidationRemotion(removal::set, church(13, "Vila"), DISTRICT);
        assertTrue(removal.get());
        syncChurch(new CcbAppsApiVisited(activity, session), "save", church(12, "Centro"));
        saveWord(new CcbAppsWordApi(activity), word("Esperança"));
        Answer<String> image = new Answer<>();
        new CcbAppsApiChurch(activity, session, 12).postChurchImage(image::set, new byte[]{1, 2, 3}, "jpg");
        assertEquals("success", image.get());

        Answer<JSONObject> weekly = new Answer<>();
        // No session or activity: statistics need only the context passed in.
        new CcbAppsApi(null, null, 0).getStatistics(weekly::set, activity.getApplicationContext());
        JSONObject stats = weekly.get();
        for (String key : new String[]{"updated_created", "removed", "qty_images", "qty_visited", "qty_words"}) {
            assertEquals(key, 1, stats.getInt(key));
        }
        assertEquals(5, stats.getInt("total"));
        // The audit counts the same five items for the user who made them; another user has none.
        assertEquals(5, audit(session.getUserId()).getInt("total"));
        assertEquals(0, audit(login("Bia", "bia@example.com").getInt("id")).getInt("total"));
    }

    @Test
    public void withTheServerDownTheDelegatesGetNullOrFalse() throws Exception {
        // Stopped before any request: each delegate must still be called, with null, false or
        // "error", or its Answer would wait forever.
        server.stop();
        CcbAppsApi api = new CcbAppsApi(session, activity, 2);
        Answer<JSONObject> stats = new Answer<>();
        api.getStatistics(stats::set, activity);
        assertNull(stats.get());
        assertNull(audit(session.getUserId()));
        assertNull(login("Ana", "ana@example.com"));
        assertNull(validate(2, church(12, "Centro")));
        assertNull(registerInstantly(church(0, "Centro")));
        Answer<Boolean> removal = new Answer<>();
        api.postChurchValidationRemotion(removal::set, church(12, "Centro"), DISTRICT);
        assertFalse(removal.get());
        assertFalse(deleteWord(new CcbAppsWordApi(activity), 1));
        assertNull(syncWords(new CcbAppsWordApi(activity), new ArrayList<Word>()));
        assertNull(visited(new CcbAppsApiVisited(activity, session)));
        assertNull(details(12, church(12, "Centro")));
        assertNull(list("churches/last_updates.json", "&page=1"));
        Answer<String> image = new Answer<>();
        new CcbAppsApiChurch(activity, session, 12).postChurchImage(image::set, new byte[]{1}, "jpg");
        assertEquals("error", image.get());
    }

    // --- helpers

    private JSONObject login(String name, String email) throws Exception {
        Answer<JSONObject> answer = new Answer<>();
        new CcbAppsApi(session, activity, 0).login(answer::set, name, email);
        return answer.get();
    }

    private JSONObject audit(int userId) throws Exception {
        Answer<JSONObject> answer = new Answer<>();
        new CcbAppsApi(session, activity, 0).getAuditQty(answer::set, userId);
        return answer.get();
    }

    private String validate(int type, Congregacao church) throws Exception {
        Answer<String> status = new Answer<>();
        new CcbAppsApi(session, activity, type).postChurchValidation(status::set, church, DISTRICT);
        return status.get();
    }

    private JSONObject registerInstantly(Congregacao church) throws Exception {
        Answer<JSONObject> answer = new Answer<>();
        new CcbAppsApi(session, activity, 4).postChurchValidationInstantly(answer::set, church, DISTRICT);
        return answer.get();
    }

    private JSONObject details(int cloudId, Congregacao local) throws Exception {
        Answer<JSONObject> answer = new Answer<>();
        new CcbAppsApiChurch(activity, session, cloudId).getChurchDetails(answer::set, local);
        return answer.get();
    }

    private JSONObject images(CcbAppsApiChurch api, boolean all) throws Exception {
        Answer<JSONObject> answer = new Answer<>();
        api.getChurchImages(answer::set, all, church(12, "Centro"));
        return answer.get();
    }

    private List<JSONObject> list(String path, String param) throws Exception {
        Answer<List<JSONObject>> answer = new Answer<>();
        new Util(activity).getVolleyList(answer::set, path, param);
        return answer.get();
    }

    private JSONObject syncChurch(CcbAppsApiVisited api, String type, Congregacao church) throws Exception {
        Answer<JSONObject> answer = new Answer<>();
        api.syncChurch(answer::set, type, church);
        return answer.get();
    }

    private JSONArray visited(CcbAppsApiVisited api) throws Exception {
        Answer<JSONArray> answer = new Answer<>();
        api.syncGetChurches(answer::set);
        return answer.get();
    }

    private int saveWord(CcbAppsWordApi api, Word word) throws Exception {
        Answer<JSONObject> answer = new Answer<>();
        api.createOrUpdateWord(answer::set, session, word);
        // The cast unboxes an Integer; an id parsed as any other type throws ClassCastException.
        return (int) answer.get().get("id");
    }

    private JSONArray syncWords(CcbAppsWordApi api, List<Word> words) throws Exception {
        Answer<JSONArray> answer = new Answer<>();
        api.syncWords(answer::set, words, session);
        return answer.get();
    }

    private boolean deleteWord(CcbAppsWordApi api, int id) throws Exception {
        Answer<Boolean> answer = new Answer<>();
        api.delete(id, answer::set);
        return answer.get();
    }

    private static Word word(String message) {
        Word word = new Word(3, 2, 1, 4);
        word.setChurchId(12);
        word.setMessage(message);
        word.setPreacher("");
        return word;
    }

    private static Congregacao church(int cloudId, String neighbor) {
        Congregacao church = new Congregacao();
        church.setId_ccbapps(cloudId);
        church.setBairro(neighbor);
        church.setNumero("100");
        church.setCep("13000-000");
        return church;
    }

    private static byte[] download(String url) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new URL(url).openStream()) {
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream; with a 4096-byte buffer it never returns 0
            // before then.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
