/*
 * Counts the whole days between a chosen date and today and shows that count with a label saying
 * whether the date lies before or after today. The date starts from MainActivity.dateNow00() and
 * changes through the same two dialogs as the operation screen, chosen on each click by
 * MainActivity.isDatePicker(). Each accepted date goes straight to untilFromCalc. onResume also
 * runs untilFromCalc, so the count is measured against a freshly read today each time the screen
 * returns.
 */
package info.welnolio.calculadoradefechas.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

public class UntilFromFragment extends Fragment {

    /**
     * Chosen date; set in onCreateView and resetDate and replaced by either picker when a date is
     * accepted.
     */
    private DateTime date;
    /**
     * Used only to display the computed day count, which untilFromCalc and resetDate write into
     * it.
     */
    private EditText etDays;
    private TextView tvResult;
    private Button btDate;
    private Context context;

    public UntilFromFragment() {
    }
    public static UntilFromFragment newInstance() {
        return new UntilFromFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_until_from, container, false);
        context = getActivity().getApplicationContext();
        etDays = rootView.findViewById(R.id.days);
        tvResult = rootView.findViewById(R.id.result);
        date = MainActivity.dateNow00();
        btDate = rootView.findViewById(R.id.btDate);
        btDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.isDatePicker()) showDatePicker();
                else showDirectPicker();
            }
        });
        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Recomputing here reads today again through MainActivity.dateNow00(), so the count is
        // refreshed whenever the screen comes back.
        untilFromCalc(date);
    }

    private void showDatePicker(){
        // Range 1 Jan 0001 - 31 Dec 9999, months are zero-based in the picker
        Dialog.Builder builder = new DatePickerDialog.Builder(1, 0, 1, 31, 11, 9999, date.getDayOfMonth(),
                date.getMonthOfYear() - 1, date.getYear()) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {

                try {

                    DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();

                    int year = dialog.getYear();
                    int month = dialog.getMonth() + 1;
                    int day = dialog.getDay();
                    // Picker months are zero-based, hence the +1 above. An impossible day makes
                    // this constructor throw into the invalid-date alert, and then super is not
                    // reached.
                    date = new LocalDate(year, month, day).toDateTimeAtStartOfDay();
                    untilFromCalc(date);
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
        builder.positiveAction(getString(R.string.ok_dialog))
                .negativeAction(getString(R.string.cancel_dialog));
        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getFragmentManager(), null);

    }

    private void showDirectPicker(){
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                EditText etDay = dialog.findViewById(R.id.edDay);
                EditText etMonth = dialog.findViewById(R.id.edMonth);
                EditText etYear = dialog.findViewById(R.id.edYear);
                // The fields start at the current chosen date, with the month as 1-12, so
                // confirming without changes keeps it.
                etDay.setText(String.valueOf(date.getDayOfMonth()));
                etMonth.setText(String.valueOf(date.getMonthOfYear()));
                etYear.setText(String.valueOf(date.getYear()));
                super.onBuildDone(dialog);
            }

            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {

                try {

                    EditText edDay = fragment.getDialog().findViewById(R.id.edDay);
                    EditText edMonth = fragment.getDialog().findViewById(R.id.edMonth);
                    EditText edYear = fragment.getDialog().findViewById(R.id.edYear);
                    // Empty or non-numeric fields make parseInt throw, which shows the
                    // invalid-date alert instead of changing date.
                    int year = Integer.parseInt(edYear.getText().toString());
                    int month = Integer.parseInt(edMonth.getText().toString());
                    int day = Integer.parseInt(edDay.getText().toString());
                    // LocalDate accepts year 0, so it is refused here explicitly to reach the same
                    // alert.
                    if (year == 0) throw new Exception("Do not allow year zero.");
                    else date = new LocalDate(year, month, day).toDateTimeAtStartOfDay();
                    untilFromCalc(date);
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
        builder.title(getString(R.string.enter_date))
                .positiveAction(getString(R.string.ok_dialog))
                .negativeAction(getString(R.string.cancel_dialog))
                .contentView(R.layout.direct_input_dialog);
        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getFragmentManager(), null);

    }

    /**
     * Each comparison and count reads MainActivity.dateNow00() afresh. The Period always runs from
     * the earlier date to the later one, so the shown count is positive. For example, a date nine
     * days before today gives 9 with the days-from label.
     */
    private void untilFromCalc(DateTime d) {
        int days;

        btDate.setText(MainActivity.dateFormated(d));

        if (d.isBefore(MainActivity.dateNow00())) {
            // PeriodType.days() makes the whole span come out as days alone, instead of being
            // split into months or years.
            Period period = new Period(d.toLocalDate(), MainActivity.dateNow00().toLocalDate(),
                    PeriodType.days());
            days = period.getDays();
            etDays.setText(String.valueOf(days));
            tvResult.setText(getString(R.string.label_days_from));
        } else if (d.isAfter(MainActivity.dateNow00())) {
            Period period = new Period(MainActivity.dateNow00().toLocalDate(), d.toLocalDate(),
                    PeriodType.days());
            days = period.getDays();
            etDays.setText(String.valueOf(days));
            tvResult.setText(getString(R.string.label_days_until));
        } else {
            // A date neither before nor after today's value is treated as today, so resetDate
            // shows 0 with the neutral label.
            resetDate();
        }

    }

    /**
     * Puts the screen back to today: the date field, the button label, a count of 0 and the
     * combined until/from label.
     */
    private void resetDate(){
        date = MainActivity.dateNow00();
        btDate.setText(MainActivity.dateFormated(date));
        etDays.setText("0");
        tvResult.setText(getString(R.string.label_days_until_from));
    }
}
