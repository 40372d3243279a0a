/*
 * Shows a confirmation dialog that opens an external Bible app at a given book ordination, chapter
 * and verse, and rebuilds a word list from a remote JSON array. confirmOpenBible only wires the
 * dialog's positive button to openBible, while the negative button just dismisses it. openBible
 * sends the user to Util.downloadApp whenever the Bible package is missing or has no launch
 * intent. syncLocalWords returns a list built from the remote array alone, with every parsed entry
 * marked as synced.
 */
package obtalio.github.relatorioccb.service;

import obtalio.github.relatorioccb.R;
import obtalio.github.relatorioccb.model.Word;
import obtalio.github.relatorioccb.utils.Util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WordService {

    private Activity activity;
    private Util util;

    public WordService(Activity activity, Util util){
        this.activity = activity;
        this.util = util;
    }

    /**
     * The title is only shown as the dialog message; the three numbers are passed unchanged to
     * openBible when "Abrir" is pressed.
     */
    public void confirmOpenBible(String titleInBible, int booksOrdination, int chapterNumber, int versicleNumber) {

        new MaterialAlertDialogBuilder(activity)
                .setTitle("Deseja abrir na Biblia CCB?")
                .setIcon(R.drawable.bible_ico)
                .setMessage(titleInBible)
                .setPositiveButton("Abrir", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openBible(booksOrdination, chapterNumber, versicleNumber);
                    }
                })
                .setNegativeButton("Agora não", null)
                .show();

    }

    public void openBible(int booksOrdination, int chapterNumber, int versicleNumber) {

        // The install check comes first, so getLaunchIntentForPackage is only queried for a
        // package the device reports as present.
        if (util.isPackageInstalled("com.github.acosme.bibliaccb")) {
            Intent LaunchIntent;
            try {
                LaunchIntent = activity.getPackageManager().getLaunchIntentForPackage("com.github.acosme.bibliaccb");

                if (LaunchIntent != null) {
                    LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Replaces the launcher component with the app's verse screen, so the app
                    // opens directly at the requested passage instead of its main screen.
                    LaunchIntent.setClassName("com.github.acosme.bibliaccb", "com.github.acosme.bibliaccb.VersicleActivity");

                    // Numbers are sent as string extras, e.g. chapter 3 arrives as "3", so the
                    // receiving screen has to read them as strings.
                    LaunchIntent.putExtra("ordination", String.valueOf(booksOrdination));
                    LaunchIntent.putExtra("chapter", String.valueOf(chapterNumber));
                    LaunchIntent.putExtra("versicle", String.valueOf(versicleNumber));

                    activity.startActivity(LaunchIntent);

                } else {
                    util.downloadApp("com.github.acosme.bibliaccb");
                }
            } catch (Exception e) {
                Log.e("erro", e.getMessage());
            }
        } else {
            util.downloadApp("com.github.acosme.bibliaccb");
        }

    }

    public List<Word> syncLocalWords(List<Word> localWords, JSONArray remoteJsonWords){


        List<Word> syncedWords = new ArrayList<>();

        // Entries that fail to parse are skipped after logging the stack trace, and the result
        // keeps the remote array's order for the rest.
        for(int i = 0; i<remoteJsonWords.length(); i++){

            try {
                JSONObject jsonObject = remoteJsonWords.getJSONObject(i);

                Word remoteWord = new Word(jsonObject);
                remoteWord.setSynced(true);

                syncedWords.add(remoteWord);

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

        return syncedWords;
    }



}
