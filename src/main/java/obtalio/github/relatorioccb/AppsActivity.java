/*
 * Builds a screen of buttons, each tied to one fixed Android package name, and passes that name to
 * Util.checkApp when the button is tapped. Before any taps, setupButtonIcon asks the
 * PackageManager about each package and swaps in a tinted check icon for packages found on the
 * device. The screen also has handlers for view clicks: two delegate to Util, and openApps opens a
 * developer page in the Play Store app or falls back to the web. The full-screen preference is
 * read from the shared SessionApplication each time the activity starts.
 */
package obtalio.github.relatorioccb;

import obtalio.github.relatorioccb.utils.Util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

public class AppsActivity extends AppCompatActivity {

    private SessionApplication sessionApp;
    private Util util;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps);
        // The cast works only because the manifest registers SessionApplication as the application
        // class, so the application context is that instance.
        sessionApp = (SessionApplication) getApplicationContext();
        util = new Util(this);
        // Each setup call does a package lookup, so icons reflect what is installed when the
        // screen is created, not later.
        setupBtnBibleCcus();
        setupBtnDailyVersicle();
        setupBtnBible();
        setupBtnHymnal();
        setupBtnPiano();
        setupBtnWallpaper();
        // getSupportActionBar returns null when the theme has no action bar, so this line depends
        // on the layout theme providing one.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start, including a return from another app, so the full-screen mode
        // is applied again each time the activity becomes visible.
        if (sessionApp.isFullScreen()) {
            util.setFullScreen();
        }
    }

    private void setupBtnDailyVersicle() {
        MaterialButton btnDownloadDailyVersicle = findViewById(R.id.btn_download_daily_versicle);
        // The same package string is used both for the icon check and the click action; both must
        // change together if the target app changes.
        setupButtonIcon("com.dailyversicle", btnDownloadDailyVersicle);
        btnDownloadDailyVersicle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                util.checkApp("com.dailyversicle");
            }
        });
    }

    private void setupBtnBibleCcus() {
        MaterialButton btnDownloadBibleCcus = findViewById(R.id.btn_download_bible_ccus);
        setupButtonIcon("com.bibleccus", btnDownloadBibleCcus);
        btnDownloadBibleCcus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                util.checkApp("com.bibleccus");
            }
        });
    }

    private void setupBtnHymnal() {
        MaterialButton btnDownloadHymnal = findViewById(R.id.btn_download_hymnal);
        setupButtonIcon("com.worldtechlinked.hinarioccb5", btnDownloadHymnal);
        btnDownloadHymnal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                util.checkApp("com.worldtechlinked.hinarioccb5");
            }
        });
    }

    private void setupBtnWallpaper() {
        MaterialButton btnDownloadWallpaper = findViewById(R.id.btn_download_wallpaper);
        setupButtonIcon("com.worldtechlinked.papeldeparedeccb", btnDownloadWallpaper);
        btnDownloadWallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                util.checkApp("com.worldtechlinked.papeldeparedeccb");
            }
        });
    }

    private void setupBtnPiano() {
        MaterialButton btnDownloadPiano = findViewById(R.id.btn_download_piano);
        setupButtonIcon("com.worldtechlinked.pianoccb", btnDownloadPiano);
        btnDownloadPiano.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                util.checkApp("com.worldtechlinked.pianoccb");
            }
        });
    }

    private void setupBtnBible() {
        MaterialButton btnDownloadBible = findViewById(R.id.btn_download_bible);
        setupButtonIcon("com.github.exampleuser.bibliaccb", btnDownloadBible);
        btnDownloadBible.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                util.checkApp("com.github.exampleuser.bibliaccb");
            }
        });
    }

    // Marks the button with a check icon when the given app is already installed
    private void setupButtonIcon(String appPackage, MaterialButton btn) {
        // getPackageGids throws PackageManager.NameNotFoundException for a package that is not
        // installed, so the three icon lines run only for installed apps. The catch leaves the
        // layout's own icon in place for the others.
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageGids(appPackage);
            // The colour string is ARGB: the FF prefix makes the tint fully opaque.
            int blue = Color.parseColor("#FF33B5E5");
            btn.setIconResource(R.drawable.ic_action_check_box_green);
            btn.setIconTint(ColorStateList.valueOf(blue));
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up arrow enabled in onCreate, closes the screen, since
        // this is the only action offered here.
        finish(); // close this activity
        return super.onOptionsItemSelected(item);
    }

    public void openInstagram(View view) {
        util.openInstagram();
    }

    public void openFacebook(View view) {
        util.openFacebook();
    }

    public void openApps(View view) {
        // The market scheme is handled by the Play Store app when it is present; without a
        // handler, startActivity throws ActivityNotFoundException and the catch opens the same
        // developer page over https instead.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=ExampleDev"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The fallback call is not wrapped, so if no browser can handle it either, that
            // exception propagates.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDev"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
}
