/*
 * Shows a date picker opened at today's date and sends the chosen date to the hosting activity,
 * which must implement DatePickerDialog.OnDateSetListener.
 */
package obtalio.github.relatorioccb.service;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR); // current year
        // Calendar months are zero-based, which is the form DatePickerDialog expects, so no
        // adjustment is needed.
        int month = calendar.get(Calendar.MONTH); // current month
        int day = calendar.get(Calendar.DAY_OF_MONTH); // current day
        return new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener) getActivity(), year, month, day);
    }
}
