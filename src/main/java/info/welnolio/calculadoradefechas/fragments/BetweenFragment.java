/*
 * Measures the span between two freely chosen dates in years, months and days, and as a total
 * number of days. Each of the two buttons opens either a calendar picker or a typed day, month and
 * year form, as MainActivity's setting decides; each dialog pair writes only its own date field.
 * After any accepted change, and on every resume, intervalCalc relabels both buttons and fills the
 * four result fields. It always measures from the earlier date to the later one, so the order in
 * which the dates are chosen does not matter.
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

public class BetweenFragment extends Fragment {

    /**
     * Each button shows one of the two dates and opens the dialogs that edit that date only.
     */
    private Button btDate1, btDate2;
    private EditText etYears, etMonths, etDays, etTotalDays;
    /**
     * The two ends of the interval, each held at the start of its day. Both begin as today, so the
     * first result is all zeros.
     */
    private DateTime date1, date2;
    private Context context;

    public static BetweenFragment newInstance() {
        return new BetweenFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_between, container, false);
        // The application context is kept for the alerts shown from dialog callbacks.
        context = getActivity().getApplicationContext();

        etYears = view.findViewById(R.id.years);
        etMonths = view.findViewById(R.id.months);
        etDays = view.findViewById(R.id.days);
        etTotalDays = view.findViewById(R.id.total_days);
        date1 = MainActivity.dateNow00();
        date2 = MainActivity.dateNow00();

        btDate1 = view.findViewById(R.id.btDate1);
        btDate1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog type is decided on each tap. Both choices end by writing date1 and
                // calling intervalCalc.
                if (MainActivity.isDatePicker()) {
                    showDatePicker1();
                } else {
                    showDirectPicker1();
                }
            }
        });

        btDate2 = view.findViewById(R.id.btDate2);
        btDate2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This mirrors the first button but edits date2.
                if (MainActivity.isDatePicker()) {
                    showDatePicker2();
                } else {
                    showDirectPicker2();
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recalculates from the stored dates, which also sets the button labels when the view has
        // just been created.
        intervalCalc(date1, date2);
    }

    private void showDatePicker1() {
        // The first three arguments give the earliest selectable date and the next three the
        // latest, each as day, zero-based month and year, so the range runs from 1 January of year
        // 1 to 31 December 9999. The last three arguments preselect date1.
        DatePickerDialog.Builder jodaDateBuilder = new DatePickerDialog.Builder(1,
                0,
                1,
                31,
                (12 - 1),
                9999,
                date1.getDayOfMonth(),
                (date1.getMonthOfYear() - 1),
                date1.getYear()
        ) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                try {
                    DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
                    int year1 = dialog.getYear();
                    // The picker's month is zero-based, so one is added to get Joda's one-based
                    // month.
                    int month1 = dialog.getMonth() + 1;
                    int day1 = dialog.getDay();
                    date1 = new LocalDate(year1, month1, day1).toDateTimeAtStartOfDay();
                    // The other date is passed unchanged, so only the edited end moves.
                    intervalCalc(date1, date2);

                    // The base handler runs only once the new date1 has been stored and shown. Any
                    // exception skips it and shows the alert instead.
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

    private void showDirectPicker1() {
        DialogFragment fragment;
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                EditText day = dialog.findViewById(R.id.edDay);
                EditText month = dialog.findViewById(R.id.edMonth);
                EditText year = dialog.findViewById(R.id.edYear);
                // The typed form starts from the current date1, with a one-based month, so
                // pressing OK without editing keeps it.
                day.setText(String.valueOf(date1.getDayOfMonth()));
                month.setText(String.valueOf(date1.getMonthOfYear()));
                year.setText(String.valueOf(date1.getYear()));
                super.onBuildDone(dialog);
            }

            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                try {
                    EditText day = fragment.getDialog().findViewById(R.id.edDay);
                    EditText month = fragment.getDialog().findViewById(R.id.edMonth);
                    EditText year = fragment.getDialog().findViewById(R.id.edYear);
                    // Empty or non-numeric text makes parseInt throw, and an impossible day such
                    // as 30 February makes LocalDate throw. Both cases end in the catch below.
                    int y = Integer.parseInt(year.getText().toString());
                    int m = Integer.parseInt(month.getText().toString());
                    int d = Integer.parseInt(day.getText().toString());
                    // Year 0 is rejected explicitly through the same catch. This form, unlike the
                    // picker, sets no upper or lower year bound.
                    if (y != 0) {
                        date1 = new LocalDate(y, m, d).toDateTimeAtStartOfDay();
                        // No future check applies here, because either end of the interval may
                        // come after today.
                        intervalCalc(date1, date2);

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

    private void showDatePicker2() {
        // Same range as the first picker, preselecting date2 instead.
        DatePickerDialog.Builder jodaDateBuilder = new DatePickerDialog.Builder(1,
                0,
                1,
                31,
                (12 - 1),
                9999,
                date2.getDayOfMonth(),
                (date2.getMonthOfYear() - 1),
                date2.getYear()
        ) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                try {
                    DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
                    int year2 = dialog.getYear();
                    // The zero-based picker month is converted to Joda's one-based month.
                    int month2 = dialog.getMonth() + 1;
                    int day2 = dialog.getDay();
                    date2 = new LocalDate(year2, month2, day2).toDateTimeAtStartOfDay();
                    // date1 is kept, and only date2 changes.
                    intervalCalc(date1, date2);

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

    private void showDirectPicker2() {
        DialogFragment fragment;
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                EditText day = dialog.findViewById(R.id.edDay);
                EditText month = dialog.findViewById(R.id.edMonth);
                EditText year = dialog.findViewById(R.id.edYear);
                // The fields are prefilled from date2: 9 November 2020 gives 9, 11 and 2020.
                day.setText(String.valueOf(date2.getDayOfMonth()));
                month.setText(String.valueOf(date2.getMonthOfYear()));
                year.setText(String.valueOf(date2.getYear()));
                super.onBuildDone(dialog);
            }

            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                try {
                    EditText day = fragment.getDialog().findViewById(R.id.edDay);
                    EditText month = fragment.getDialog().findViewById(R.id.edMonth);
                    EditText year = fragment.getDialog().findViewById(R.id.edYear);
                    // Parsing or LocalDate failures are caught below and shown as an invalid date.
                    int y = Integer.parseInt(year.getText().toString());
                    int m = Integer.parseInt(month.getText().toString());
                    int d = Integer.parseInt(day.getText().toString());
                    // Year 0 is refused by throwing into the catch, just as for the first date.
                    if (y != 0) {
                        date2 = new LocalDate(y, m, d).toDateTimeAtStartOfDay();
                        // Both dates are passed again, so the result is refreshed with the new
                        // second end.
                        intervalCalc(date1, date2);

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

    /**
     * It takes the two dates as parameters but is always called with the fields, so the labels and
     * results stay in step with what is stored.
     */
    private void intervalCalc(DateTime gDate1, DateTime gDate2) {
        // set the dates in the buttons as string
        btDate1.setText(MainActivity.dateFormated(gDate1));
        // Labels are updated before the ordering step, so each button keeps its own date even when
        // the two are swapped for measuring.
        btDate2.setText(MainActivity.dateFormated(gDate2));

        Period period, daysPeriod;
        // always measure from the earlier date to the later one
        if (gDate1.isBefore(gDate2)) {
            period = new Period(gDate1.toLocalDate(), gDate2.toLocalDate(), PeriodType.yearMonthDay());
            daysPeriod = new Period(gDate1.toLocalDate(), gDate2.toLocalDate(), PeriodType.days());
        } else {
            // For that example the result is 0 years, 2 months and 5 days.
            period = new Period(gDate2.toLocalDate(), gDate1.toLocalDate(), PeriodType.yearMonthDay());
            // The days-only period counts the whole span: 21 + 28 + 15 = 64 days for the same
            // dates.
            daysPeriod = new Period(gDate2.toLocalDate(), gDate1.toLocalDate(), PeriodType.days());
        }

        // set the between dates into the edittexts
        int years = period.getYears();
        int months = period.getMonths();
        int days = period.getDays();
        int totalDays = daysPeriod.getDays();
        etYears.setText(String.valueOf(years));
        etMonths.setText(String.valueOf(months));
        etDays.setText(String.valueOf(days));
        etTotalDays.setText(String.valueOf(totalDays));
    }
}
