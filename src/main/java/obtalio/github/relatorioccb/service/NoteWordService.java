/*
 * Helpers for the note ("Word") screen. One looks up a Word in a sync list by server or local id,
 * one finds a spinner position by text, one turns a server JSON array of visited churches into
 * VisitedChurch objects, and one shows the church-selection help dialog. The methods do not call
 * each other, and only alertHelp uses the stored activity.
 */
package obtalio.github.relatorioccb.service;

import obtalio.github.relatorioccb.model.VisitedChurch;
import obtalio.github.relatorioccb.model.Word;
import obtalio.github.relatorioccb.utils.Util;

import android.app.Activity;
import android.widget.Spinner;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteWordService {

    private Activity activity;
    private Util util;

    public NoteWordService(Activity activity, Util util) {
        this.activity = activity;
        this.util = util;
    }

    /**
     * Returns the first match or null, and an id of zero or less returns null without scanning.
     * When usingOriginalId is true it compares getId(), otherwise getLocalId(). Example: wordId 7
     * with false returns the first Word whose local id is 7.
     */
    public Word findExistingWord(List<Word> wordsToSync, int wordId, boolean usingOriginalId) {
        Word itemWord = null;
        if (wordId > 0) {
            if (usingOriginalId)
                for (Word word : wordsToSync) {
                    if (word.getId() == wordId) {
                        itemWord = word;
                        break;
                    }
                }
            else
                for (Word word : wordsToSync) {
                    if (word.getLocalId() == wordId) {
                        itemWord = word;
                        break;
                    }
                }
        }
        return itemWord;
    }

    /**
     * Matches by substring rather than equality and returns 0 both when the first item matches and
     * when nothing matches, so a caller cannot tell these cases apart. Example: "Sul" in [Norte,
     * Zona Sul] gives 1.
     */
    public int getIndex(Spinner spinner, String myString) {
        int index = 0;
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().contains(myString)) {
                index = i;
                break;
            }
        return index;
    }

    /**
     * Each element needs church_id and neighbor at the top level plus church.city.name and
     * church.city.state.name nested inside it. An element missing any of these is logged and left
     * out, so the result can be shorter than the input.
     */
    public List<VisitedChurch> setupNewChurches(JSONArray jsonChurches) {
        List<VisitedChurch> churches = new ArrayList<>();
        for (int i = 0; i < jsonChurches.length(); i++) {
            VisitedChurch church = new VisitedChurch();
            try {
                JSONObject jsonObject = (JSONObject) jsonChurches.get(i);
                JSONObject churchObject = jsonObject.getJSONObject("church");
                JSONObject cityObject = churchObject.getJSONObject("city");
                JSONObject stateOject = cityObject.getJSONObject("state");
                church.setChurchId(jsonObject.getInt("church_id"));
                church.setNeighbor(jsonObject.getString("neighbor"));
                church.setCity(cityObject.getString("name"));
                church.setState(stateOject.getString("name"));
                churches.add(church);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return churches;
    }

    public void alertHelp() {
        // Informational dialog whose single button only dismisses it.
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(activity);
        String textMessage = "* Para escolher a Igreja dessa Palavra você deve selecionar entre suas opções 'Visitadas' salvas no Relatório CCB;\n\n" +
                "* Só aparecerão na lista as igrejas sincronizadas na nuvem;\n\n" +
                "* Clique no botão sincronizar 'SINC' para enviar e baixar as igrejas visitadas da nuvem\n\n" +
                "* Se essa Palavra salva for 'Pública', outras pessoas poderão ver a anotação e a igreja;";
        alertDialogBuilder.setTitle("Informar Localidade/ Igreja")
                .setMessage(textMessage)
                .setPositiveButton("Ok, continuar", null)
                .show();
    }
}
