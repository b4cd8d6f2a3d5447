package app.timeline;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TextView;

import io.evravio.activity.Config;
import io.evravio.voice.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Lets the user pick the history start date (EVENT_HISTORY, "dd/MM/yyyy"). The date is written
 * to Config's history label, which Config.saveSettings reads back and stores.
 */
public class HistoryDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    final String dateFormat = "dd/MM/yyyy";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        try {
            // The label reads "Event History   :  <date>"; the date is its last double-space part.
            String label = ((TextView) getActivity().findViewById(R.id.history)).getText().toString();
            calendar.setTime(new SimpleDateFormat(dateFormat).parse(label.split("  ")[label.split("  ").length - 1]));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);
        String date = new SimpleDateFormat(dateFormat).format(calendar.getTime());
        TextView historyText = (TextView) getActivity().findViewById(R.id.history);
        historyText.setText("Event History" + "   :  " + date);
        //Saving the Settings
        ((Config) getActivity()).saveSettings();
        // The new start bounds the history at once, as loadConfig sets it at start.
        AppSettings.historyStartDate = new SimpleDateFormat(DateFormats.getDateFormat()).format(calendar.getTime());
    }
}
