/*
 * Tells whether the year of a chosen date is a leap year. The date button opens either a calendar
 * picker or a typed day, month and year form, depending on MainActivity's setting. Both dialogs
 * store the result in the shared `date` field and call leapYearCalc. That method relabels the
 * button, sets a hint naming the year, and writes a yes or no label into the result field;
 * onResume repeats it for the stored date.
 */
package info.welnolio.calculadoradefechas.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.Button;
import com.rey.material.widget.EditText;

import info.welnolio.calculadoradefechas.MainActivity;
import info.welnolio.calculadoradefechas.R;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class LeapFragment extends Fragment {

    private EditText etLeapYear;
    private Button btDate;
    /**
     * The date whose year is tested, held at the start of its day. It starts as today and is
     * replaced only when a dialog accepts a value.
     */
    private DateTime date;
    /**
     * Used for the alerts raised when a dialog input is rejected.
     */
    private Context context;

    public static LeapFragment newInstance() {
        return new LeapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_leap, container, false);
        context = getActivity().getApplicationContext();

        etLeapYear = view.findViewById(R.id.leap_year);
        date = MainActivity.dateNow00();

        btDate = view.findViewById(R.id.btDate);
        btDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches end up storing `date` and calling leapYearCalc.
                if (MainActivity.isDatePicker()) {
                    showDatePicker();
                } else {
                    showDirectPicker();
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recomputing here fills the button label and the answer when the view first appears.
        leapYearCalc(date);
    }

    private void showDatePicker() {
        // The first three arguments are the earliest date and the next three the latest, each as
        // day, zero-based month and year, giving 1 January of year 1 to 31 December 9999. The last
        // three arguments preselect the stored date.
        DatePickerDialog.Builder jodaDateBuilder = new DatePickerDialog.Builder(1,
                0,
                1,
                31,
                (12 - 1),
                9999,
                date.getDayOfMonth(),
                (date.getMonthOfYear() - 1),
                date.getYear()
        ) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                try {
                    DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
                    int year = dialog.getYear();
                    // Joda months are one-based, while the picker's are zero-based.
                    int month = dialog.getMonth() + 1;
                    int day = dialog.getDay();
                    date = new LocalDate(year, month, day).toDateTimeAtStartOfDay();
                    leapYearCalc(date);

                    // This runs only after the date has been stored and shown. A failure above
                    // skips it and shows the alert.
                    super.onPositiveActionClicked(fragment);
                } catch (Exception e) {
                    MainActivity.showAlert(context, getString(R.string.error_invalid_date));
                }
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
        };
        jodaDateBuilder.positiveAction(getString(R.string.ok_dialog))
                .negativeAction(getString(R.string.cancel_dialog));

        DialogFragment fragment = DialogFragment.newInstance(jodaDateBuilder);
        fragment.show(getFragmentManager(), null);
    }

    private void showDirectPicker() {
        DialogFragment fragment;
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                EditText day = dialog.findViewById(R.id.edDay);
                EditText month = dialog.findViewById(R.id.edMonth);
                EditText year = dialog.findViewById(R.id.edYear);
                // Prefills the form from the stored date with a one-based month.
                day.setText(String.valueOf(date.getDayOfMonth()));
                month.setText(String.valueOf(date.getMonthOfYear()));
                year.setText(String.valueOf(date.getYear()));
                super.onBuildDone(dialog);
            }

            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                try {
                    EditText day = fragment.getDialog().findViewById(R.id.edDay);
                    EditText month = fragment.getDialog().findViewById(R.id.edMonth);
                    EditText year = fragment.getDialog().findViewById(R.id.edYear);
                    // Parse failures and impossible dates such as 31 April throw and are reported
                    // as an invalid date by the catch.
                    int y = Integer.parseInt(year.getText().toString());
                    int m = Integer.parseInt(month.getText().toString());
                    int d = Integer.parseInt(day.getText().toString());
                    // Year 0 is refused through the catch; negative years are passed on to
                    // LocalDate.
                    if (y != 0) {
                        date = new LocalDate(y, m, d).toDateTimeAtStartOfDay();
                        leapYearCalc(date);

                        super.onPositiveActionClicked(fragment);
                    } else {
                        throw new Exception("Do not allow year zero.");
                    }
                } catch (Exception e) {
                    MainActivity.showAlert(context, getString(R.string.error_invalid_date));
                }
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }

        };
        builder.title(getString(R.string.enter_date))
                .positiveAction(getString(R.string.ok_dialog))
                .negativeAction(getString(R.string.cancel_dialog))
                .contentView(R.layout.direct_input_dialog);
        fragment = DialogFragment.newInstance(builder);
        fragment.show(getFragmentManager(), null);
    }

    private void leapYearCalc(DateTime gDate) {
        // set the date in the text button
        btDate.setText(MainActivity.dateFormated(gDate));

        // The hint joins the year label with the year of the stored `date`, which is the same
        // value passed as gDate by every caller.
        etLeapYear.setHint(getString(R.string.label_year) + " " + date.year().getAsText());
        // Joda's ISO calendar applies the Gregorian rule: 2024 and 2000 are leap years, and 1900
        // and 2023 are not.
        if (gDate.year().isLeap()) {
            etLeapYear.setText(getString(R.string.label_leap_yes));
        } else {
            etLeapYear.setText(getString(R.string.label_leap_no));
        }
    }
}
