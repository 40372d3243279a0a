/*
 * Signs the user in with a name and an e-mail, or signs out if a user id is already stored. A
 * non-zero user id in SessionApplication means signed in. onCreate uses it to switch the screen to
 * a profile view with a logout button, and onclickLogin checks it again to choose between logout
 * and the login request. A successful response fills the session profile, sets up the profile
 * through SettingOperations, flags both drawers for refresh and closes the screen. Logout clears
 * the same fields.
 */
package obtalio.github.relatorioccb;

import obtalio.github.relatorioccb.api.CcbAppsApi;
import obtalio.github.relatorioccb.interfaces.AsyncResponseJsonObject;
import obtalio.github.relatorioccb.operation.SettingOperations;
import obtalio.github.relatorioccb.utils.Util;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class Login extends AppCompatActivity {

    private SessionApplication sessionApp;
    private Util util;
    private EditText editName;
    private EditText editEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        sessionApp = (SessionApplication) getApplicationContext();
        util = new Util(this);

        editName = findViewById(R.id.login_name);
        editEmail = findViewById(R.id.login_email);

        // Signed in: show the profile and offer the logout
        if (sessionApp.getUserId() != 0) {
            TextView loginText = findViewById(R.id.login_text);
            loginText.setText("Conectado como:\n" + sessionApp.getProfileName() + "\n" + sessionApp.getProfileEmail());
            editName.setVisibility(View.GONE);
            editEmail.setVisibility(View.GONE);
            ((Button) findViewById(R.id.btn_login)).setText("Sair");
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (sessionApp.isFullScreen()) {
            util.setFullScreen();
        }
    }

    /**
     * Checks the id again at click time instead of relying on the button label set in onCreate.
     */
    public void onclickLogin(View view) {
        if (sessionApp.getUserId() != 0) {
            logout();
            return;
        }

        String name = editName.getText().toString().trim();
        String email = editEmail.getText().toString().trim();

        // Both fields were trimmed first, so a name made only of spaces counts as empty.
        if (name.isEmpty()) {
            util.snackBar(view, "Informe o seu nome para entrar");
            return;
        }

        if (email.isEmpty()) {
            util.snackBar(view, "Informe o seu e-mail para entrar");
            return;
        }

        util.simpleProgressDialog();

        // The request type 0 has no effect here, because login sends only the name and e-mail and
        // never builds church parameters.
        new CcbAppsApi(sessionApp, this, 0).login(new AsyncResponseJsonObject() {
            @Override
            public void processFinish(JSONObject response) {
                // A failed request arrives here with a null response, so the first getInt throws
                // and the catch shows the error message. A response missing "id", "situation",
                // "name" or "email" fails the same way, while a missing "image" falls back to an
                // empty string.
                try {
                    sessionApp.setUserId(response.getInt("id"));
                    sessionApp.setUserSituation(response.getInt("situation"));
                    sessionApp.setProfileName(response.getString("name"));
                    sessionApp.setProfileEmail(response.getString("email"));
                    sessionApp.setProfileImage(response.optString("image"));
                    new SettingOperations().setupProfile(Login.this, sessionApp);

                    // Refresh the drawers
                    sessionApp.setUpdateSettingsHome(true);
                    sessionApp.setUpdateSettingsAddress(true);

                    util.messageCenter("Login realizado com sucesso!", Toast.LENGTH_LONG);
                    finish();
                } catch (Exception e) {
                    util.snackBar(editEmail, "Não foi possível fazer login no momento. Tente novamente mais tarde");
                }
            }
        }, name, email);
    }

    /**
     * Clears the stored profile and sets the user id back to 0, the value every signed-in check
     * compares against. The apps id is reset to 0 too.
     */
    private void logout() {
        new SettingOperations().cleanUpProfile(this);
        sessionApp.setUserId(0);
        sessionApp.setProfileName("");
        sessionApp.setProfileEmail("");
        sessionApp.setProfileImage("");
        sessionApp.setUserCcbAppsId(0);

        // Refresh the drawers
        sessionApp.setUpdateSettingsHome(true);
        sessionApp.setUpdateSettingsAddress(true);

        util.messageCenter("Você saiu da sua conta", Toast.LENGTH_LONG);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish(); // close this activity
        return super.onOptionsItemSelected(item);
    }
}
