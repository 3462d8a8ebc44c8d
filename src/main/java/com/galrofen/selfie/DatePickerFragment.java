/*
 * Lets the user change a photo's date by renaming its file. newInstance stores the file in a
 * static field and reads the picker's starting date from the file name. onDateSet builds a new
 * name from the chosen date and the current time of day, renames the file and tells TabPhotos.
 * Because the field is static, the most recent newInstance call decides which file any open picker
 * renames.
 */
package com.galrofen.selfie;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    private static File working_file = null;

    /**
     * Create a new picker for the given photo, starting at the date in its file name
     *
     * @param file
     */
    public static DatePickerFragment newInstance(File file) {
        DatePickerFragment frag = new DatePickerFragment();
        working_file = file;

        String[] tokens = file.getName().split("_");
        System.out.println(tokens[1]);

        Bundle args = new Bundle();
        // tokens[1] must start with yyyyMMdd. Example: IMG_20200315_081500.jpg gives tokens[1] =
        // 20200315, so year 2020, month 3 and day 15. The month is stored as 2 because Calendar
        // counts months from 0.
        int year = Integer.valueOf(tokens[1].substring(0, 4));
        int month = Integer.valueOf(tokens[1].substring(4, 6));
        int day = Integer.valueOf(tokens[1].substring(6, 8));
        args.putInt("year", year);
        args.putInt("month", month - 1);
        args.putInt("day", day);
        frag.setArguments(args);

        return frag;
    }

    @NotNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        // The values from newInstance are used; the current date is only a fallback for an absent
        // key.
        int year = requireArguments().getInt("year", c.get(Calendar.YEAR));
        int month = requireArguments().getInt("month", c.get(Calendar.MONTH) -1);
        int day = requireArguments().getInt("day", c.get(Calendar.DAY_OF_MONTH));

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(requireActivity(), this, year, month, day);
    }

    private DatePicker.OnDateChangedListener dateWasChangedListener = (picker, newYear, newMonth, newDay) ->
            Log.d("Date", "Year=" + newYear + " Month=" + (newMonth + 1) + " day=" + newDay);

    public void onDateSet(DatePicker view, int year, int month, int day) {
        try {
            Calendar cal = Calendar.getInstance();

            System.out.println(year + "/" + (month+1) + "/" + day);

            if (working_file != null) {

                working_file.getName().split("_");


                // Only the date comes from the picker; hour, minute and second are those of the
                // moment the date is set, not those of the photo.
                cal.set(year, month, day, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));

                Date newdate = cal.getTime();

                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CANADA);

                String newfilename = "IMG_" + sdf.format(newdate) + ".jpg";

                // The file stays in its directory; only the name part of the path is swapped.
                String newpath =  working_file.getAbsolutePath().replace(working_file.getName(), newfilename);

                working_file.renameTo(new File(newpath));
                TabPhotos.getInstance().fileDatechange(new File(newpath));
            }
        }catch (Exception ignored) {

        }
    }
}
