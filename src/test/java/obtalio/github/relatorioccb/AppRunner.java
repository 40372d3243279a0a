package obtalio.github.relatorioccb;

import static org.robolectric.Shadows.shadowOf;

import obtalio.github.relatorioccb.api.CcbAppsApi;
import obtalio.github.relatorioccb.stubs.ApiServer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app the way its host does: the cloud API stand-in on the address the app is set to, then the
 * activity the manifest names as MAIN/LAUNCHER. Prints the texts on screen and saves target/app-start.png.
 * Not a test (its name matches none of Surefire's patterns): mvn -B test -Dtest=AppRunner
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRunner {

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        // The server listens on the port of the app's configured base URL, so the app's requests
        // reach it without any change.
        ApiServer server = ApiServer.start(URI.create(CcbAppsApi.getBaseUrl()).getPort());
        try {
            Context context = RuntimeEnvironment.getApplication();
            TestUtil.nameNetworks(context);
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The launch intent names the MAIN/LAUNCHER activity. The cast is unchecked, hence the
            // suppression.
            Class<? extends Activity> launcherClass =
                    (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
            System.out.println("API stand-in: " + server.getUrl());
            System.out.println("Launcher: " + launcherClass.getName());

            // setup() takes the activity through create, start and resume until it is visible.
            Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();
            settle();

            View screen = activity.getWindow().getDecorView();
            System.out.println("---- screen ----");
            printTexts(screen);
            // The shown list also keeps dialogs that were already dismissed. Only those still
            // showing are printed and drawn.
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (Dialog dialog : dialogs) {
                if (dialog.isShowing()) {
                    System.out.println("---- dialog ----");
                    printTexts(dialog.getWindow().getDecorView());
                }
            }
            File png = new File("target", "app-start.png");
            savePng(screen, dialogs, png);
            System.out.println("---- saved " + png.getPath() + " ----");
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper (its delayed start work included) while the API stand-in answers. */
    private static void settle() throws InterruptedException {
        // 30 rounds give 3 s of looper time. The 1.5 s of real sleep between rounds lets
        // background threads and the server answer.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    private static void printTexts(View view) {
        // A hidden view's whole subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    /** The screen, with the dialogs that are showing drawn at its centre, as the user sees it. */
    private static void savePng(View screen, List<Dialog> dialogs, File png) throws Exception {
        // The size comes from layout under the w360dp-h640dp-xhdpi qualifiers. Real pixels are
        // drawn only because the class uses native graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        for (Dialog dialog : dialogs) {
            if (dialog.isShowing()) {
                View view = dialog.getWindow().getDecorView();
                // This lays a half-opaque black layer under each dialog, so a second dialog
                // darkens the first one as well.
                canvas.drawARGB(0x80, 0, 0, 0);
                // save/restore stops each dialog's offset from adding to the next.
                canvas.save();
                // Centring example: a 720 px screen and a 600 px dialog give a 60 px left offset.
                canvas.translate((screen.getWidth() - view.getWidth()) / 2f, (screen.getHeight() - view.getHeight()) / 2f);
                view.draw(canvas);
                canvas.restore();
            }
        }
        // target is relative to the working directory and may not exist yet.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
