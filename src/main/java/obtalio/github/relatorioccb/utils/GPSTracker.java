/*
 * Shows a Material dialog offering to open the system location settings, using the activity given
 * at construction both to build the dialog and to launch the settings screen.
 */
package obtalio.github.relatorioccb.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class GPSTracker {

    private Activity activity;

    public GPSTracker(Activity activity) {
        this.activity = activity;
    }

    /**
     * Offers to open the location settings when the GPS is off
     */
    public void showSettingsAlert() {
        // Must run on the UI thread while the activity is still alive, because the dialog is
        // attached to that activity's window.
        new MaterialAlertDialogBuilder(activity)
                .setTitle("GPS desativado")
                .setMessage("A localização do aparelho está desativada. Deseja abrir as configurações para ativá-la?")
                .setPositiveButton("Configurações", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Starts the settings screen without waiting for a result, so this code
                        // never learns whether location was turned on.
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }
}
