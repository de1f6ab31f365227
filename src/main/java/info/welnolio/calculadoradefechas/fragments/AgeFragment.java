/*
 * Shows the age from a chosen start date up to today, both as years, months and days and as a
 * total count of days. A tap on the date button opens one of two dialogs, chosen by a setting in
 * MainActivity: a calendar picker or a form with typed day, month and year fields. Both dialogs
 * write the shared `date` field and then call ageCalc, which fills the button label and the four
 * number fields, or resets everything to today with a warning when the date lies in the future.
 * onResume runs the same calculation again, so the numbers always match the current day.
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
import org.joda.time.Period;
import org.joda.time.PeriodType;

/**
 * Shows the age between a chosen date and today in years, months and days, and as a total day
 * count. The chosen date is kept at the start of its day and is never left later than today.
 */
public class AgeFragment extends Fragment {
    /**
     * Its label shows the chosen date, and a tap on it opens the date dialog.
     */
    private Button btDate;
    private EditText etYears, etMonths, etDays, etTotalDays;
    private Context context;
    /**
     * The last accepted start date, held at the start of its day. It begins as today, both dialogs
     * read it to prefill their inputs, and it is replaced only when a date is accepted.
     */
    private DateTime date;

    public static AgeFragment newInstance() {
        return new AgeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_age, container, false);
        etYears = view.findViewById(R.id.years);
        etMonths = view.findViewById(R.id.months);
        etDays = view.findViewById(R.id.days);
        etTotalDays = view.findViewById(R.id.total_days);
        // The application context is kept once and used only for the alerts raised from dialog
        // callbacks.
        context = getActivity().getApplicationContext();
        date = MainActivity.dateNow00();

        btDate = view.findViewById(R.id.btDate);
        btDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The setting is read on every tap, so changing it switches the dialog type the
                // next time without recreating the fragment.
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

        // The age is worked out again on each resume because it is measured against today, and
        // today may have changed while the fragment was hidden.
        ageCalc(date);
    }

    private void showDatePicker() {
        // Taken once, when the dialog is built, and used as the latest selectable date.
        final DateTime nowDate = MainActivity.dateNow00();

        // the latest selectable date is today
        DatePickerDialog.Builder jodaDateBuilder = new DatePickerDialog.Builder(1,
                0,
                1,
                nowDate.getDayOfMonth(),
                (nowDate.getMonthOfYear() - 1),
                nowDate.getYear(),
                date.getDayOfMonth(),
                (date.getMonthOfYear() - 1),
                date.getYear()
        ) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                try {
                    DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
                    int year = dialog.getYear();
                    // The picker counts months from zero while Joda counts from one, so March
                    // comes back as 2 and becomes 3 here. For the same reason the builder
                    // arguments above subtract 1.
                    int month = dialog.getMonth() + 1;
                    int day = dialog.getDay();
                    // Converting through LocalDate to the start of the day keeps `date` at
                    // midnight, so comparisons with today never depend on the time of day.
                    date = new LocalDate(year, month, day).toDateTimeAtStartOfDay();
                    ageCalc(date);

                    // The base handler runs only after the date has been accepted. If anything
                    // above throws, it is skipped and only the alert appears.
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
                // The fields are prefilled with a one-based month: 5 March 2021 gives 5, 3 and
                // 2021.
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
                    // Non-numeric or empty fields throw NumberFormatException, and impossible
                    // dates such as 31 February make the LocalDate constructor throw; both reach
                    // the catch.
                    int y = Integer.parseInt(year.getText().toString());
                    int m = Integer.parseInt(month.getText().toString());
                    int d = Integer.parseInt(day.getText().toString());
                    // Year 0 is refused by throwing into the same catch as the parse errors. Every
                    // other year, negative ones included, goes on to LocalDate.
                    if(y != 0) {
                        // A typed date may lie in the future, because this form has no upper
                        // bound; ageCalc then resets it to today.
                        date = new LocalDate(y, m, d).toDateTimeAtStartOfDay();
                        ageCalc(date);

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

    private void ageCalc(DateTime startDate) {
        // Only a date strictly after today is refused. A date equal to today passes and gives
        // zeros in every field.
        if (startDate.isAfter(MainActivity.dateNow00())) {
            resetDate();
            MainActivity.showAlert(context, getString(R.string.warning_age));
        } else {
            // set the date in button as string
            btDate.setText(MainActivity.dateFormated(startDate));

            // set the age into the edittexts
            Period period = new Period(startDate.toLocalDate(), MainActivity.dateNow00().toLocalDate(),
                    PeriodType.yearMonthDay());
            int years = period.getYears();
            int months = period.getMonths();
            int days = period.getDays();
            // A days-only period puts the whole span into days: the same range gives 21 + 28 + 15
            // = 64.
            int totalDays = new Period(startDate.toLocalDate(), MainActivity.dateNow00().toLocalDate(),
                    PeriodType.days()).getDays();

            etYears.setText(String.valueOf(years));
            etMonths.setText(String.valueOf(months));
            etDays.setText(String.valueOf(days));
            etTotalDays.setText(String.valueOf(totalDays));
        }
    }

    /**
     * The stored date is returned to today so that later resumes and dialogs start from a valid
     * value, and all four fields are cleared to 0.
     */
    private void resetDate() {
        date = MainActivity.dateNow00();
        btDate.setText(MainActivity.dateFormated(date));
        etYears.setText(String.valueOf(0));
        etMonths.setText(String.valueOf(0));
        etDays.setText(String.valueOf(0));
        etTotalDays.setText(String.valueOf(0));
    }
}
