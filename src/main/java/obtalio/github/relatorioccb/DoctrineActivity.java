/*
 * Lists twelve fixed doctrine texts in numbered TextViews and reads any one of them aloud with
 * TextToSpeech. onCreate fills the doctrines list, starts the speech engine with the device locale
 * and copies each entry into its view by index. onclickListen maps each button id to the same
 * index and toggles between speaking and stopping. Display and speech share the list, so the order
 * of the add calls must match both doctrineIds and the switch cases. The engine is released in
 * onDestroy.
 */
package obtalio.github.relatorioccb;

import obtalio.github.relatorioccb.utils.DataBaseHelper;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DoctrineActivity extends AppCompatActivity
{
    /**
     * Opened through prepareDatabaseAndSession, which also receives the application session.
     */
    private SQLiteDatabase database;
    private SessionApplication sessionApp;
    /**
     * Created in onCreate and shut down in onDestroy; onclickListen uses it between the two.
     */
    private TextToSpeech tts;
    private List<String> doctrines = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctrine);
        sessionApp = (SessionApplication) getApplicationContext();
        database = DataBaseHelper.prepareDatabaseAndSession(this, sessionApp);

        // The constructor returns at once; onInit runs later with the engine status, and only a
        // successful start sets the language.
        tts = new TextToSpeech(DoctrineActivity.this, new TextToSpeech.OnInitListener()
        {
            @Override
            public void onInit(int status)
            {
                if (status == TextToSpeech.SUCCESS)
                {
                    // setLanguage returns a status code; missing data or an unsupported locale is
                    // only logged, with no fallback language chosen.
                    int result = tts.setLanguage(Locale.getDefault());

                    if (result == TextToSpeech.LANG_MISSING_DATA
                            || result == TextToSpeech.LANG_NOT_SUPPORTED)
                    {
                        Log.e("error", "This Language is not supported");
                    }
                }
                else
                {
                    Log.e("error", "Initilization Failed!");
                }
            }
        });

        // Index 0 holds doctrine 1, up to index 11 for doctrine 12; each text carries its own
        // number prefix, which is also spoken.
        doctrines.add("1. Nós cremos na  inteira  Bíblia  Sagrada  e  aceitamo-La  como  contendo  a  infalível " +
                "Palavra de Deus, inspirada pelo Espírito Santo. A Palavra de Deus é a única e perfeita guia " +
                "da nossa fé e conduta, e a Ela nada se pode acrescentar ou d'Ela diminuir. É, também, o poder " +
                "de Deus para salvação de todo aquele que crê. (II Pedro, 1:21; II  Timóteo, 3:16-17;  Romanos, 1:16)");
        doctrines.add("2. Nós cremos que há um só Deus vivente e verdadeiro, eterno e de infinito poder, Criador " +
                "de todas as coisas, em cuja unidade estão o Pai, o Filho e o Espírito Santo. (Efésios, 4:6; " +
                "Mateus, 28:19; I João, 5:7)");
        doctrines.add("3. Nós cremos que Jesus Cristo, o Filho de Deus, é a Palavra feita carne, havendo " +
                "assumido uma natureza humana no ventre de Maria virgem, possuindo Ele, por conseguinte, duas " +
                "naturezas, a divina e a humana; por isso é chamado verdadeiro Deus e verdadeiro homem e é o " +
                "único Salvador, pois sofreu a morte pela culpa de todos os homens. (Lucas, 1:27,35; João, 1:14; I Pedro, 3:18)");
        doctrines.add("4. Nós cremos na existência pessoal do diabo e de seus anjos, maus espíritos que, " +
                "junto a ele, serão punidos no fogo eterno. (Mateus, 25:41)");
        doctrines.add("5. Nós cremos que o novo nascimento e a regeneração só se recebem pela fé em Jesus Cristo, " +
                "que pelos nossos pecados foi entregue e ressuscitou para nossa justificação. Os que estão em " +
                "Cristo Jesus são novas criaturas. Jesus Cristo, para nós, foi feito por Deus sabedoria, justiça, " +
                "santificação e redenção. (Romanos, 3:24-25; I  Coríntios, 1:30; II  Coríntios, 5:17)");
        doctrines.add("6. Nós cremos no batismo na água, com uma só imersão, em Nome de Jesus Cristo " +
                "(Atos, 2:38) e em Nome do Pai e do Filho e do Espírito Santo. (Mateus, 28:18-19)");
        doctrines.add("7. Nós cremos no batismo do Espírito  Santo, com evidência de novas línguas, conforme " +
                "o Espírito Santo concede que se fale. (Atos, 2:4; 10:45-47; 19:6)");
        doctrines.add("8. Nós cremos na Santa Ceia. Jesus Cristo, na noite em que foi traído, tomando o pão " +
                "e havendo dado graças, partiu-o e deu-o aos discípulos, dizendo: \"Isto é o meu corpo, que " +
                "por vós é dado; fazei isto em memória de mim\". Semelhantemente tomou o cálice, depois da ceia, " +
                "dizendo: \"Este cálice é o Novo Testamento no meu sangue, que é derramado por vós\". (Lucas, " +
                "22:19-20; I Coríntios, 11:24-25)");
        doctrines.add("9. Nós cremos na necessidade de nos abster das coisas sacrifi cadas aos ídolos, " +
                "do sangue, da carne sufocada e da fornicação, conforme mostrou o Espírito Santo na Assembléia " +
                "de Jerusalém. (Atos, 15:28-29; 16:4; 21:25)");
        doctrines.add("10. Nós cremos que Jesus Cristo tomou sobre Si as nossas enfermidades. \"Está alguém " +
                "entre vós doente? Chame os presbíteros da igreja, e orem sobre ele, ungindo-o com azeite em " +
                "nome do Senhor. E a oração da fé salvará o doente, e o Senhor o levantará; e se houver " +
                "cometido pecados, ser-lhe-ão perdoados\". (Mateus, 8:17; Tiago, 5:14-15)");
        doctrines.add("11. Nós cremos que o mesmo Senhor (antes do milênio) descerá do céu com alarido, " +
                "com voz de arcanjo e com a trombeta de Deus; e os que morreram em Cristo ressuscitarão " +
                "primeiro. Depois nós, os que ficarmos vivos, seremos arrebatados juntamente com eles nas " +
                "nuvens, a encontrar o Senhor nos ares, e assim estaremos sempre com o Senhor. " +
                "(I Tessalonicenses, 4:16-17; Apocalipse, 20:6)");
        doctrines.add("12. Nós cremos que haverá a ressurreição corporal dos mortos, justos e injustos. " +
                "Estes irão para o tormento eterno, mas os justos para a vida eterna. (Atos, 24:15;  Mateus, 25:46)");

        // Ids are in list order, so doctrineIds[i] shows doctrines.get(i).
        int[] doctrineIds = {R.id.doctrine1, R.id.doctrine2, R.id.doctrine3, R.id.doctrine4, R.id.doctrine5,
                R.id.doctrine6, R.id.doctrine7, R.id.doctrine8, R.id.doctrine9, R.id.doctrine10,
                R.id.doctrine11, R.id.doctrine12};

        // The fixed bound of 12 must equal both the array length and the list size; adding a
        // doctrine means changing the list, this array, this bound and the switch.
        for (int id = 0; id < 12; id++)
        {
            TextView doctrine = findViewById(doctrineIds[id]);
            doctrine.setText(doctrines.get(id));
        }

        // getSupportActionBar returns null when the theme has no action bar; the catch absorbs the
        // resulting NullPointerException so the screen still opens.
        try
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        catch (Exception ignored) {}
    }

    @Override
    protected void onDestroy()
    {
        // Releases the engine before the activity goes away; no tts call may follow.
        tts.shutdown();
        super.onDestroy();
    }

    /**
     * Every menu item, including the home arrow, closes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * A press while anything is being spoken stops speech and sets only the pressed button's icon
     * back to headset. Otherwise the icon becomes stop and the doctrine matching that button is
     * spoken.
     */
    public void onclickListen(View view)
    {
        MaterialButton button = (MaterialButton) view;
        if (tts.isSpeaking())
        {
            button.setIconResource(R.drawable.ic_action_headset);
            tts.stop();
        }
        else
        {
            button.setIconResource(R.drawable.ic_action_stop);

            // Example: btn_doctrine3 speaks doctrines.get(2). An id not listed here gets the stop
            // icon but speaks nothing.
            switch (button.getId())
            {
                case R.id.btn_doctrine1:
                    // QUEUE_FLUSH drops any queued speech so only the chosen doctrine is read;
                    // this is the overload that takes a parameter map, passed as null.
                    tts.speak(doctrines.get(0), TextToSpeech.QUEUE_FLUSH, null);
                    break;
                case R.id.btn_doctrine2:
                    tts.speak(doctrines.get(1), TextToSpeech.QUEUE_FLUSH, null);
                    break;
                case R.id.btn_doctrine3:
                    tts.speak(doctrines.get(2), TextToSpeech.QUEUE_FLUSH, null);
                    break;
                case R.id.btn_doctrine4:
                    tts.speak(doctrines.get(3), TextToSpeech.QUEUE_FLUSH, null);
                    break;
                case R.id.btn_doctrine5:
                    tts.speak(doctrines.get(4), TextToSpeech.QUEUE_FLUSH, null);
                    break;
                case R.id.btn_doctrine6:
                    tts.speak(doctrines.get(5), TextToSpeech.QUEUE_FLUSH, null);
                    break;
                case R.id.btn_doctrine7:
                    tts.speak(doctrines.get(6), TextToSpeech.QUEUE_FLUSH, null);
                    break;
                case R.id.btn_doctrine8:
                    tts.speak(doctrines.get(7), TextToSpeech.QUEUE_FLUSH, null);
                    break;
                case R.id.btn_doctrine9:
                    tts.speak(doctrines.get(8), TextToSpeech.QUEUE_FLUSH, null);
                    break;
                case R.id.btn_doctrine10:
                    tts.speak(doctrines.get(9), TextToSpeech.QUEUE_FLUSH, null);
                    break;
                case R.id.btn_doctrine11:
                    tts.speak(doctrines.get(10), TextToSpeech.QUEUE_FLUSH, null);
                    break;
                case R.id.btn_doctrine12:
                    tts.speak(doctrines.get(11), TextToSpeech.QUEUE_FLUSH, null);
                    break;
            }
        }
    }
}
