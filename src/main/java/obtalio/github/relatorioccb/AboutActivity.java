/*
 * Shows a list of five actions (share, rate, e-mail suggestions, doctrine page, other apps) and
 * runs the one tapped, matching the tap by its list position. The labels and icons are parallel
 * arrays given to AdapterListAbout, and the click switch depends on the same order. Navigation and
 * rating go through GenericController, while e-mail and full-screen handling go through Util. The
 * shared SessionApplication supplies the full-screen flag. A caller can set the boolean extra
 * "startShare" to open the share chooser as soon as the screen is created.
 */
package obtalio.github.relatorioccb;

import obtalio.github.relatorioccb.adapter.AdapterListAbout;
import obtalio.github.relatorioccb.utils.GenericController;
import obtalio.github.relatorioccb.utils.Util;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {

    private SessionApplication sessionApp;
    private GenericController genericController;
    private Util util;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        sessionApp = (SessionApplication) getApplicationContext();
        genericController = new GenericController(sessionApp, this);
        util = new Util(this);

        // names[i] and icons[i] describe the same row, and case i in the click switch below runs
        // that row's action. Reordering one array without the others breaks the mapping: swapping
        // the first two names would make the "Avaliar" row open the share chooser.
        String[] names = new String[]{"Compartilhar o aplicativo", "Avaliar o aplicativo", "Enviar sugestões por e-mail",
                "Pontos de Doutrina e Fé", "Outros aplicativos"};
        int[] icons = new int[]{R.drawable.ic_action_share_dark, android.R.drawable.btn_star_big_on,
                android.R.drawable.ic_dialog_email, R.drawable.icon_ccb, R.drawable.ic_action_mobile_screen_share};

        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(new AdapterListAbout(this, names, icons, sessionApp));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        shareApp();
                        break;
                    case 1:
                        genericController.rateRelatorio();
                        break;
                    case 2:
                        util.sendEmail();
                        break;
                    case 3:
                        genericController.navigateToController(DoctrineActivity.class);
                        break;
                    case 4:
                        genericController.navigateToController(AppsActivity.class);
                        break;
                }
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs after the list is built, so the screen is ready behind the chooser. Without the
        // extra, the default false skips it.
        if (getIntent().getBooleanExtra("startShare", false)) {
            shareApp();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Checked on every start, not only on create, so the setting is applied again when the
        // user comes back to this screen.
        if (sessionApp.isFullScreen()) {
            util.setFullScreen();
        }
    }

    private void shareApp() {
        // ACTION_SEND with text/plain lets any app that accepts shared text receive the subject
        // and message. createChooser makes the system ask which app to use every time.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Relatório CCB");
        intent.putExtra(Intent.EXTRA_TEXT, "Relatório CCB: endereços, cultos e ministério das igrejas. Baixe agora: " +
                "http://play.google.com/store/apps/details?id=obtalio.github.relatorioccb");
        startActivity(Intent.createChooser(intent, "Compartilhar o Relatório CCB"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish(); // close this activity
        return super.onOptionsItemSelected(item);
    }
}
