/*
 * Adds or subtracts a number of days, months and years typed by the user to a base date and shows
 * the resulting date. It recomputes on every edit, every keyboard action, every add/subtract
 * toggle, every accepted date and every resume. Every path funnels into operationCalc, which reads
 * the shared date field and the three count fields, refreshes the base-date button label and
 * writes either the result or an out-of-range message. The base date starts from
 * MainActivity.dateNow00() and changes only through one of two dialogs chosen on each click by
 * MainActivity.isDatePicker(): a calendar picker or a form with three numeric fields.
 */
package info.welnolio.calculadoradefechas.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.Button;
import com.rey.material.widget.EditText;
import com.rey.material.widget.RadioButton;

import info.welnolio.calculadoradefechas.MainActivity;
import info.welnolio.calculadoradefechas.R;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class OperationFragment extends Fragment {

    /**
     * Base date for the operation; every operationCalc call in this class passes this field, and
     * only the two picker dialogs replace it after onCreateView.
     */
    private DateTime date;
    /**
     * Last computed result, written by operationCalc and shown through etFinalDate; it is not read
     * anywhere else in this class.
     */
    private DateTime finalDate;
    private EditText etDays;
    private EditText etMonths;
    private EditText etYears;
    private EditText etFinalDate;
    private Button btDate;
    /**
     * Context captured in onCreateView and passed to MainActivity.showAlert from the dialog
     * callbacks and from operationCalc.
     */
    private Context context;

    /**
     * Sign selector: operationCalc reads only rbSubtract, so add mode is simply the case where
     * rbSubtract is not checked.
     */
    private RadioButton rbAdd;
    private RadioButton rbSubtract;

    /**
     * Empty public constructor, which the framework needs to re-create the fragment; newInstance
     * only wraps it.
     */
    public OperationFragment() {
    }
    public static OperationFragment newInstance() {
        return new OperationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_operation, container, false);
        context = getActivity().getApplicationContext();
        // Each onCreateView call resets the base and the result to MainActivity.dateNow00(), so a
        // date picked before the view is re-created is not kept.
        date = MainActivity.dateNow00();
        finalDate = MainActivity.dateNow00();
        btDate = rootView.findViewById(R.id.btDate);
        btDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog style is decided on each click, so a change in
                // MainActivity.isDatePicker() applies from the next click without rebuilding the
                // view.
                if (MainActivity.isDatePicker()) showDatePicker();
                else showDirectPicker();
            }
        });
        etFinalDate = rootView.findViewById(R.id.final_date);
        etDays = rootView.findViewById(R.id.days);
        etMonths = rootView.findViewById(R.id.months);
        etYears = rootView.findViewById(R.id.years);
        // The keyboard action key recomputes and hides the keyboard; returning false leaves the
        // event unconsumed, so the default editor action still runs.
        etDays.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
                operationCalc(date);
                hideKeyboard();
                return false;
            }
        });
        etMonths.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
                operationCalc(date);
                hideKeyboard();
                return false;
            }
        });
        etYears.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
                operationCalc(date);
                hideKeyboard();
                return false;
            }
        });

        // The three watchers recompute after every change, so the result follows typing, and a
        // field cleared to empty counts as zero in operationCalc.
        etDays.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                operationCalc(date);
            }
        });
        etMonths.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                operationCalc(date);
            }
        });
        etYears.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                operationCalc(date);
            }
        });

        rbAdd = rootView.findViewById(R.id.rbAdd);
        rbSubtract = rootView.findViewById(R.id.rbSubtract);
        // The two buttons are kept mutually exclusive by hand: whichever becomes checked sets
        // itself on and the other off. The isChecked guard ignores the callback fired when the
        // other button is unchecked.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rbAdd.setChecked(rbAdd == buttonView);
                    rbSubtract.setChecked(rbSubtract == buttonView);
                    operationCalc(date);
                }
            }
        };
        rbAdd.setOnCheckedChangeListener(listener);
        rbSubtract.setOnCheckedChangeListener(listener);

        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Recomputing on resume fills in the button label and the result from the current fields
        // before the user edits anything.
        operationCalc(date);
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
                    // The picker's month is zero-based, like the builder arguments above, so
                    // adding 1 gives the 1-12 month that LocalDate expects.
                    int month = dialog.getMonth() + 1;
                    int day = dialog.getDay();
                    // An impossible day for the month makes the LocalDate constructor throw, so the
                    // alert is shown and super is not reached.
                    date = new LocalDate(year, month, day).toDateTimeAtStartOfDay();
                    operationCalc(date);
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
        // The builder is wrapped in a DialogFragment and shown with no tag; the overridden
        // callbacks above do the work when it is confirmed.
        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getFragmentManager(), null);
    }

    private void showDirectPicker(){
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialogLight) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                // Pre-fills the three fields with the current base date, with the month as 1-12,
                // so confirming without changes keeps the same date.
                EditText etDay = dialog.findViewById(R.id.edDay);
                EditText etMonth = dialog.findViewById(R.id.edMonth);
                EditText etYear = dialog.findViewById(R.id.edYear);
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
                    // Empty or non-numeric text makes parseInt throw, which lands in the catch and
                    // shows the invalid-date alert without reaching super.
                    int year = Integer.parseInt(edYear.getText().toString());
                    int month = Integer.parseInt(edMonth.getText().toString());
                    int day = Integer.parseInt(edDay.getText().toString());
                    // LocalDate's ISO chronology accepts year 0, so it would not throw on its own;
                    // this check sends it to the same invalid-date alert.
                    if (year == 0) throw new Exception("Do not allow year zero.");
                    else date = new LocalDate(year, month, day).toDateTimeAtStartOfDay();
                    operationCalc(date);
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
     * Besides computing the result, this refreshes the base-date button label from d, which is why
     * the pickers call it right after changing date.
     */
    private void operationCalc(DateTime d) {
        try {

            btDate.setText(MainActivity.dateFormated(d));

            int days = 0;
            int months = 0;
            int years = 0;

            // An empty field counts as zero, while non-numeric or too-large text throws
            // NumberFormatException and ends in the generic error alert, leaving the previous
            // result on screen.
            if (etDays.length() != 0) days = Integer.parseInt(etDays.getText().toString());
            if (etMonths.length() != 0) months = Integer.parseInt(etMonths.getText().toString());
            if (etYears.length() != 0) years = Integer.parseInt(etYears.getText().toString());

            // Subtraction negates every count, so the same plus calls below serve both modes.
            if (rbSubtract.isChecked()) {
                days *= -1;
                months *= -1;
                years *= -1;
            }

            // Units are applied days first, then months, then years, and the order matters because
            // plusMonths clamps to the last day of the month. Starting on the 30th of a 31-day
            // month followed by a 28-day month, 1 day then 1 month gives the 31st and then the
            // 28th, while months first would give the 28th and then the 1st.
            finalDate = d.plusDays(days);
            finalDate = finalDate.plusMonths(months);
            finalDate = finalDate.plusYears(years);

            // Results outside years 1 to 9999, the same span the calendar picker allows, show a
            // message in the result field instead of a date.
            if (finalDate.isBefore(new DateTime(1, 1, 1, 0, 0)) || finalDate.isAfter(new DateTime(9999, 12, 31, 0, 0))) {
                etFinalDate.setText(getString(R.string.error_out_of_range));
            } else {
                etFinalDate.setText(MainActivity.dateFormated(finalDate));
            }

        } catch (Exception e) {
            MainActivity.showAlert(context, getString(R.string.error_unknown));
        }
    }

    /**
     * Hides the soft keyboard for whichever view has focus; with no focused view there is no
     * window token to pass, so nothing is done.
     */
    private void hideKeyboard(){
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
