/*
 * Runs the app's single activity: a ViewPager whose adapter builds one screen fragment per tab
 * title, plus static helpers the fragments call for today's date at midnight, the text form of a
 * date, a Toast alert and the current date-input mode. The mode is a static flag, so every screen
 * sees the same value; the options menu shows it as a checked item and flips it. The order of
 * TITLES must match the switch in getItem, since both are indexed by the same pager position.
 */
package info.welnolio.calculadoradefechas;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import info.welnolio.calculadoradefechas.fragments.AgeFragment;
import info.welnolio.calculadoradefechas.fragments.BetweenFragment;
import info.welnolio.calculadoradefechas.fragments.LeapFragment;
import info.welnolio.calculadoradefechas.fragments.OperationFragment;
import info.welnolio.calculadoradefechas.fragments.UntilFromFragment;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The app's start: shows the five screens in tabs and holds what they share, today's date, the
 * date format, the alerts and the app-wide date-input setting.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Day and month are zero-padded and the year takes four digits, so 5 March 2021 prints as
     * 05/03/2021; Joda formatters are immutable, so one instance serves all callers.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormat.forPattern("dd/MM/yyyy");
    /**
     * Its length sets both the tab count and the offscreen limit; entry i titles the fragment that
     * getItem builds for position i.
     */
    private static final int[] TITLES = {R.string.tab_age, R.string.tab_between,
            R.string.tab_until_from, R.string.tab_operation, R.string.tab_leap};

    // true: rey's calendar DatePickerDialog; false: the typed day/month/year dialog.
    private static boolean datePicker = true;

    public static DateTime dateNow00() {
        // Midnight in the default time zone, so day counts taken from it do not depend on the
        // current hour.
        return DateTime.now().withTimeAtStartOfDay();
    }

    public static String dateFormated(DateTime date) {
        return FORMAT.print(date);
    }

    public static boolean isDatePicker() {
        return datePicker;
    }

    /**
     * The fragments hand in the application context, which cannot host a dialog, so a Toast shows
     * the message.
     */
    public static void showAlert(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager pager = findViewById(R.id.pager);
        // All five screens stay built, so a picked date is kept while the user visits the others.
        pager.setOffscreenPageLimit(TITLES.length - 1);
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT holds the kept-alive neighbours at STARTED, so
        // only the visible tab is resumed.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return AgeFragment.newInstance();
                    case 1:
                        return BetweenFragment.newInstance();
                    case 2:
                        return UntilFromFragment.newInstance();
                    case 3:
                        return OperationFragment.newInstance();
                    // Position 4 lands here, and getCount keeps positions within 0 to 4.
                    default:
                        return LeapFragment.newInstance();
                }
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TITLES[position]);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The check mark is read from the static flag each time the menu is built, so it matches a
        // value flipped earlier.
        menu.findItem(R.id.action_date_picker).setChecked(datePicker);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_date_picker) {
            // The next date dialog opened uses the new mode; a dialog already showing is not
            // replaced.
            datePicker = !datePicker;
            item.setChecked(datePicker);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
