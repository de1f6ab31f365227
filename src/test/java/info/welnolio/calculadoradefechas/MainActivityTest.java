/*
 * Drives MainActivity end to end under Robolectric: each test moves the pager to a screen, presses
 * its date button, fills the dialog that opens (either the calendar picker or the typed day, month
 * and year form), presses OK and reads the screen's fields back as text. Helpers find the current
 * screen and the open dialog by scanning the support fragment manager. After every click they idle
 * the main looper, so queued fragment and dialog work finishes before any assertion. Because the
 * date-input mode is a static flag, restoreSetting puts it back after each test.
 */
package info.welnolio.calculadoradefechas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.widget.EditText;

import info.welnolio.calculadoradefechas.fragments.AgeFragment;
import info.welnolio.calculadoradefechas.fragments.BetweenFragment;
import info.welnolio.calculadoradefechas.fragments.LeapFragment;
import info.welnolio.calculadoradefechas.fragments.OperationFragment;
import info.welnolio.calculadoradefechas.fragments.UntilFromFragment;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app as a user does: MainActivity starts, a tab is chosen, its date button opens a
 * dialog, the dialog is filled and confirmed, and the screen's fields are read.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept in tab order, so an index here is the pager position that open() selects.
     */
    private static final Class<?>[] SCREENS = {AgeFragment.class, BetweenFragment.class,
            UntilFromFragment.class, OperationFragment.class, LeapFragment.class};

    private MainActivity activity;
    private ViewPager pager;
    /**
     * Set by open() and read by every field helper; it is null until a screen is opened.
     */
    private Fragment screen;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so the pager and its first
        // screen exist before a test body runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pager = activity.findViewById(R.id.pager);
    }

    @After
    public void restoreSetting() {
        // The flag is static and outlives this activity, so a test left in typed mode would hand
        // later tests the typed dialog and break the cast in pick().
        if (!MainActivity.isDatePicker()) {
            switchDateInput();
        }
    }

    @Test
    public void startShowsTheFiveScreensInTabsAndTheMenuFlipsTheDateInput() {
        int[] titles = {R.string.tab_age, R.string.tab_between, R.string.tab_until_from,
                R.string.tab_operation, R.string.tab_leap};
        assertEquals(5, pager.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(activity.getString(titles[i]), pager.getAdapter().getPageTitle(i));
            open(SCREENS[i]);
            assertTrue(SCREENS[i].isInstance(screen));
            // Each newly selected screen must be the resumed one, as the adapter's
            // resume-only-current behavior gives.
            assertTrue(screen.isResumed());
        }

        // A PopupMenu supplies a real Menu to inflate into, so the test can hold the MenuItem and
        // read its check state.
        Menu menu = new PopupMenu(activity, pager).getMenu();
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_date_picker);
        // Calendar mode is on at start, and the menu check mirrors it.
        assertTrue(item.isChecked() && MainActivity.isDatePicker());
        activity.onOptionsItemSelected(item);
        assertFalse(item.isChecked() || MainActivity.isDatePicker());
        click(R.id.btDate);
        assertFalse(dialog() instanceof DatePickerDialog);
    }

    @Test
    public void ageOfAPastDateAndWarningForAFutureOne() {
        open(AgeFragment.class);
        DateTime today = MainActivity.dateNow00();
        assertFields("0", "0", "0", "0");
        assertEquals(MainActivity.dateFormated(today), text(R.id.btDate));

        DateTime birth = new DateTime(1990, 6, 15, 0, 0);
        pick(R.id.btDate, birth);
        // The expected age changes with the day the test runs, so it is derived from today with
        // the same Joda period type instead of being fixed.
        Period age = new Period(birth, today, PeriodType.yearMonthDay());
        assertEquals("15/06/1990", text(R.id.btDate));
        assertFields(String.valueOf(age.getYears()), String.valueOf(age.getMonths()),
                String.valueOf(age.getDays()), String.valueOf(Days.daysBetween(birth, today).getDays()));

        // The calendar stops at today, so a future date can only be typed.
        switchDateInput();
        DateTime tomorrow = today.plusDays(1);
        // Tomorrow is typed as separate numbers; the screen must reject it with the age warning,
        // keep today on the button and leave the fields at zero.
        type(R.id.btDate, tomorrow.getDayOfMonth(), tomorrow.getMonthOfYear(), tomorrow.getYear());
        assertEquals(activity.getString(R.string.warning_age), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.dateFormated(today), text(R.id.btDate));
        assertFields("0", "0", "0", "0");
    }

    @Test
    public void betweenGivesTheSameSpanInEitherOrder() {
        open(BetweenFragment.class);
        pick(R.id.btDate1, new DateTime(2022, 1, 1, 0, 0));
        // The later date comes first here, and the span must still be positive: 1 year, and 365
        // days because 2021 is not a leap year.
        pick(R.id.btDate2, new DateTime(2021, 1, 1, 0, 0));
        assertFields("1", "0", "0", "365");

        pick(R.id.btDate1, new DateTime(2020, 1, 25, 0, 0));
        pick(R.id.btDate2, new DateTime(2021, 3, 10, 0, 0));
        assertEquals("25/01/2020", text(R.id.btDate1));
        assertEquals("10/03/2021", text(R.id.btDate2));
        // From 25/01/2020, 1 year reaches 25/01/2021 and 1 month reaches 25/02/2021; since
        // February 2021 has 28 days, 13 more days reach 10/03. The total is 366 days for the leap
        // year plus 44, which gives 410.
        assertFields("1", "1", "13", "410");
    }

    @Test
    public void daysUntilAndSinceToday() {
        open(UntilFromFragment.class);
        DateTime today = MainActivity.dateNow00();
        pick(R.id.btDate, today.plusDays(10));
        assertEquals("10", text(R.id.days));
        assertEquals(activity.getString(R.string.label_days_until), text(R.id.result));

        pick(R.id.btDate, today.minusDays(7));
        assertEquals("7", text(R.id.days));
        assertEquals(activity.getString(R.string.label_days_from), text(R.id.result));

        // The same day gives 0 with a third label, distinct from the until and since labels.
        pick(R.id.btDate, today);
        assertEquals("0", text(R.id.days));
        assertEquals(activity.getString(R.string.label_days_until_from), text(R.id.result));
    }

    @Test
    public void addAndSubtractDaysThenMonthsThenYears() {
        open(OperationFragment.class);
        pick(R.id.btDate, new DateTime(2023, 1, 30, 0, 0));
        setText(R.id.days, "1");
        setText(R.id.months, "1");
        // Days are applied before months: 30/01 plus 1 day is 31/01, then plus 1 month clamps to
        // 28/02 in 2023. Months first would give 28/02 and then 01/03.
        assertEquals("28/02/2023", text(R.id.final_date));

        screen.getView().findViewById(R.id.rbSubtract).performClick();
        assertFalse(((android.widget.CompoundButton) screen.getView().findViewById(R.id.rbAdd)).isChecked());
        // Same order when subtracting: 30/01 minus 1 day is 29/01, then minus 1 month is
        // 29/12/2022.
        assertEquals("29/12/2022", text(R.id.final_date));

        // Subtracting 2023 years passes below year 1, adding 8000 above 9999.
        setText(R.id.years, "2023");
        assertEquals(activity.getString(R.string.error_out_of_range), text(R.id.final_date));
        screen.getView().findViewById(R.id.rbAdd).performClick();
        setText(R.id.years, "8000");
        assertEquals(activity.getString(R.string.error_out_of_range), text(R.id.final_date));

        // Emptied fields count as zero, leaving only the 1 added day, so 30/01 becomes 31/01/2023.
        setText(R.id.years, "");
        setText(R.id.months, "");
        assertEquals("31/01/2023", text(R.id.final_date));

        // A lone minus sign does not parse as a number, and the screen answers with the generic
        // error Toast.
        setText(R.id.days, "-");
        assertEquals(activity.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leapYears() {
        open(LeapFragment.class);
        pick(R.id.btDate, new DateTime(2000, 3, 1, 0, 0));
        assertEquals(activity.getString(R.string.label_leap_yes), text(R.id.leap_year));
        EditText field = screen.getView().findViewById(R.id.leap_year);
        // The field's hint is the year label followed by the picked year.
        assertEquals(activity.getString(R.string.label_year) + " 2000", field.getHint().toString());

        // 1900 is divisible by 100 but not by 400, so it is not a leap year, unlike 2000.
        pick(R.id.btDate, new DateTime(1900, 3, 1, 0, 0));
        assertEquals(activity.getString(R.string.label_leap_no), text(R.id.leap_year));
    }

    @Test
    public void typedDateIsCheckedBeforeItIsTaken() {
        switchDateInput();
        open(LeapFragment.class);
        String before = text(R.id.btDate);
        String invalid = activity.getString(R.string.error_invalid_date);
        // 31 February does not exist, year 0 is rejected, and x is not a number. Each must raise
        // the invalid-date Toast, leave the dialog open and leave the button unchanged.
        Object[][] wrong = {{"31", "2", "2001"}, {"1", "1", "0"}, {"x", "1", "2001"}};
        for (Object[] date : wrong) {
            Dialog dialog = type(R.id.btDate, date[0], date[1], date[2]);
            assertEquals(invalid, ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
            assertEquals(before, text(R.id.btDate));
            // The rejected dialog stays open, so it is dismissed and the looper idled before the
            // next attempt opens a fresh one.
            dialog.dismiss();
            idle();
        }

        // 29 February is accepted in 2004, a leap year; OK closes the dialog and the screen takes
        // the date.
        Dialog dialog = type(R.id.btDate, 29, 2, 2004);
        assertFalse(dialog.isShowing());
        assertEquals("29/02/2004", text(R.id.btDate));
        assertEquals(activity.getString(R.string.label_leap_yes), text(R.id.leap_year));
    }

    private void switchDateInput() {
        shadowOf(activity).clickMenuItem(R.id.action_date_picker);
    }

    /**
     * The pager only adds or resumes the fragment once the looper runs, so idle() must come before
     * the fragment manager is scanned.
     */
    private void open(Class<?> type) {
        for (int i = 0; i < SCREENS.length; i++) {
            if (SCREENS[i] == type) {
                pager.setCurrentItem(i);
            }
        }
        idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                screen = f;
            }
        }
    }

    private void pick(int button, DateTime date) {
        click(button);
        DatePickerDialog dialog = (DatePickerDialog) dialog();
        // The picker counts months from 0, hence the minus one; Joda counts them from 1.
        dialog.date(date.getDayOfMonth(), date.getMonthOfYear() - 1, date.getYear());
        pressOk(dialog);
    }

    /**
     * The parameters are Object so tests can pass numbers or non-numeric text alike, each turned
     * into text by String.valueOf. The dialog is returned so callers can check whether OK closed
     * it.
     */
    private Dialog type(int button, Object day, Object month, Object year) {
        click(button);
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.edDay)).setText(String.valueOf(day));
        ((EditText) dialog.findViewById(R.id.edMonth)).setText(String.valueOf(month));
        ((EditText) dialog.findViewById(R.id.edYear)).setText(String.valueOf(year));
        pressOk(dialog);
        return dialog;
    }

    private void click(int button) {
        screen.getView().findViewById(button).performClick();
        idle();
    }

    /**
     * Returns the dialog of the last library DialogFragment attached to the manager, or null when
     * none is attached.
     */
    private Dialog dialog() {
        Dialog dialog = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                dialog = ((DialogFragment) f).getDialog();
            }
        }
        return dialog;
    }

    private void pressOk(Dialog dialog) {
        // The OK button is found by matching its label, searching from the dialog window's decor
        // view.
        findByText(dialog.getWindow().getDecorView(), activity.getString(R.string.ok_dialog)).performClick();
        idle();
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given string,
     * Buttons included as TextView subclasses; it returns null when nothing matches.
     */
    private static View findByText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void setText(int field, String value) {
        ((EditText) screen.getView().findViewById(field)).setText(value);
    }

    private String text(int id) {
        View view = screen.getView().findViewById(id);
        // The library's EditText is read through its own getText, so it is tested for before the
        // TextView cast.
        CharSequence text = view instanceof EditText ? ((EditText) view).getText() : ((TextView) view).getText();
        return text.toString();
    }

    /**
     * The four result fields shared by the span screens: the period's years, months and days, plus
     * the total day count.
     */
    private void assertFields(String years, String months, String days, String totalDays) {
        assertEquals(years, text(R.id.years));
        assertEquals(months, text(R.id.months));
        assertEquals(days, text(R.id.days));
        assertEquals(totalDays, text(R.id.total_days));
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, such as fragment transactions and dialog
        // shows, so the UI has settled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
