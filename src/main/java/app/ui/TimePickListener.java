/*
 * Applies a time chosen in a TimePickerDialog to the settings screen's time label.
 */
package app.ui;

import kotlin.Pair;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.belvovex.sender.SettingsActivity;

import java.util.Locale;

public final class TimePickListener implements TimePickerDialog.OnTimeSetListener {
    public final SettingsActivity activity;

    public TimePickListener(SettingsActivity activity) { this.activity = activity; }

    @Override
    public final void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        // %02d pads both fields, so hour 9 and minute 5 show as "09:05".
        String label = String.format(Locale.US, "Jam kirim: %02d:%02d", hourOfDay, minute);
        activity.binding.timeText.setText(label);
        // The tag stores the chosen hour and minute as a Pair, so the values can be read back from
        // the view without parsing the label.
        activity.binding.timeText.setTag(new Pair<>(hourOfDay, minute));
    }
}
