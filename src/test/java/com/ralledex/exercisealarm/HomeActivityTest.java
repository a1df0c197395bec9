/*
 * Checks the home screen against the "Scheduler" preferences. It covers defaults on first start,
 * saved settings shown on launch, the first-start tooltip, the hour picker (also across
 * recreation), the day toggles, the fixed workout length, and the streak reset after a missed
 * active day. Helpers launch a screen and settle its looper, read text, fetch a day toggle by
 * index (0 is Sunday) and tap through the window. Scheduling is checked through the next alarm in
 * the shadow alarm manager and the latest toast.
 */
package com.ralledex.exercisealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sleepbot.datetimepicker.time.RadialPickerLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class HomeActivityTest extends AppTest {

    private HomeActivity launch() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Lets posted work such as the tooltip and toasts run before the test looks.
        idle(1);
        return home;
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static ToggleButton day(HomeActivity home, int index) {
        return (ToggleButton) ((LinearLayout) home.findViewById(R.id.days_wrapper)).getChildAt(index);
    }

    /** A tap as a finger gives it: through the window, at the middle of target. */
    private static void tap(HomeActivity home, View target) {
        int[] xy = new int[2];
        // getLocationInWindow gives the view's offset in window coordinates; adding half the width
        // and height hits its middle.
        target.getLocationInWindow(xy);
        float x = xy[0] + target.getWidth() / 2f;
        float y = xy[1] + target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View window = home.getWindow().getDecorView();
        // Sending the events to the decor view lets whatever lies over the target, such as the
        // tooltip layer, take the touch first, which performClick would skip.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(1);
    }

    @Test
    public void startShowsHomeWithDefaults() {
        // The package's launch intent must resolve to HomeActivity.
        Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(HomeActivity.class.getName(), start.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, start).setup().get();
        // With no saved hour, the screen shows 7 AM.
        assertEquals("7", text(home, R.id.hour_text));
        assertEquals("AM", text(home, R.id.ampm_text));
        for (int i = 0; i < 7; i++) {
            // Monday (child 1) to Friday (child 5) by default.
            assertEquals(i >= 1 && i <= 5, day(home, i).isChecked());
        }
        assertTrue(((ToggleButton) home.findViewById(R.id.sevenMinButton)).isChecked());
        assertEquals("0", text(home, R.id.total_workouts));
    }

    @Test
    public void homeShowsSavedSettings() {
        // Days are stored as numbers joined by colons. Stored day 1 is child 0 and day 3 is child
        // 2, and hour 15 shows as "3" with "PM".
        prefs().edit().putString("days", "1:3").putInt("hour", 15).putInt("workout", Scheduler.SEVEN_MINUTE)
                .putInt("total", 5).putInt("current", 2).putInt("longest", 4).commit();
        HomeActivity home = launch();
        assertEquals("3", text(home, R.id.hour_text));
        assertEquals("PM", text(home, R.id.ampm_text));
        for (int i = 0; i < 7; i++) {
            assertEquals(i == 0 || i == 2, day(home, i).isChecked());
        }
        assertEquals("5", text(home, R.id.total_workouts));
        assertEquals("2", text(home, R.id.current_streak));
        assertEquals("4", text(home, R.id.longest_streak));
    }

    @Test
    public void tooltipShowsOnFirstStartOnlyAndATapLetsTouchesThrough() {
        HomeActivity home = launch();
        ViewGroup tooltipLayer = (ViewGroup) home.findViewById(R.id.activity_main_tooltipRelativeLayout);
        // On first start the tooltip layer holds one child.
        assertEquals(1, tooltipLayer.getChildCount());

        View timeWrapper = home.findViewById(R.id.time_wrapper);
        // The first tap only removes the tooltip; it does not reach the time wrapper, so no picker
        // opens.
        tap(home, timeWrapper);
        assertEquals(0, tooltipLayer.getChildCount());
        assertNull(home.getSupportFragmentManager().findFragmentByTag("HOURPICKER"));

        // With the tooltip gone, the same tap reaches the time wrapper and opens "HOURPICKER".
        tap(home, timeWrapper);
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("HOURPICKER"));

        // A later launch in the same test shows no tooltip, because the first start has been
        // recorded.
        ViewGroup later = (ViewGroup) launch().findViewById(R.id.activity_main_tooltipRelativeLayout);
        assertEquals(0, later.getChildCount());
    }

    @Test
    public void pickedHourIsShownSavedAndScheduled() {
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = screen.get();
        home.findViewById(R.id.time_wrapper).performClick();
        idle(1);
        DialogFragment picker = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("HOURPICKER");
        RadialPickerLayout radial = (RadialPickerLayout) picker.getView().findViewById(R.id.time_picker);
        // The picker opens at the default hour 7.
        assertEquals(7, radial.getHours());
        // 17:00 should show as "5 PM", be saved as 17 and schedule the alarm at that hour.
        radial.setTime(17, 0);
        picker.getView().findViewById(R.id.done_button).performClick();
        idle(1);

        assertEquals("5", text(home, R.id.hour_text));
        assertEquals("PM", text(home, R.id.ampm_text));
        assertEquals(17, prefs().getInt("hour", -1));

        Calendar alarm = Calendar.getInstance();
        alarm.setTimeInMillis(alarms().peekNextScheduledAlarm().triggerAtTime);
        assertTrue(alarm.getTimeInMillis() > System.currentTimeMillis());
        assertEquals(17, alarm.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, alarm.get(Calendar.MINUTE) % 5);
        int weekday = alarm.get(Calendar.DAY_OF_WEEK);
        // With only the default days active, the alarm lands on a weekday from Monday to Friday.
        assertTrue(weekday >= Calendar.MONDAY && weekday <= Calendar.FRIDAY);
        // For example, a Monday alarm at 17:00 reads "Your next exercise is scheduled for Monday
        // at 5:00 PM".
        assertEquals("Your next exercise is scheduled for "
                        + new SimpleDateFormat("EEEE 'at' h:mm a", Locale.US).format(alarm.getTime()),
                ShadowToast.getTextOfLatestToast());

        // The screen turns while the picker is open: Done on the recreated picker still sets it.
        home.findViewById(R.id.time_wrapper).performClick();
        idle(1);
        // Recreated while the picker is open; the picker fetched below is the one restored into
        // the new screen.
        home = screen.recreate().get();
        idle(1);
        picker = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("HOURPICKER");
        ((RadialPickerLayout) picker.getView().findViewById(R.id.time_picker)).setTime(9, 0);
        picker.getView().findViewById(R.id.done_button).performClick();
        // Done on the restored picker updates the new screen, the saved hour and the alarm.
        assertEquals("9", text(home, R.id.hour_text));
        assertEquals(9, prefs().getInt("hour", -1));
        alarm.setTimeInMillis(alarms().peekNextScheduledAlarm().triggerAtTime);
        assertEquals(9, alarm.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void dayTogglesAreSavedAndReschedule() {
        HomeActivity home = launch();
        // Sunday is turned on, then Monday to Friday off, leaving only Sunday, saved as "1".
        day(home, 0).performClick();
        for (int i = 1; i <= 5; i++) {
            day(home, i).performClick();
        }
        assertEquals("1", prefs().getString("days", null));
        Calendar alarm = Calendar.getInstance();
        alarm.setTimeInMillis(alarms().peekNextScheduledAlarm().triggerAtTime);
        assertEquals(Calendar.SUNDAY, alarm.get(Calendar.DAY_OF_WEEK));
        assertEquals(7, alarm.get(Calendar.HOUR_OF_DAY));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your next exercise is scheduled for Sunday at 7:"));

        // The last day off is saved too, and the next start of the app shows no day.
        day(home, 0).performClick();
        // With no day left, an empty string is saved rather than the key being kept.
        assertEquals("", prefs().getString("days", null));
        // Dropping the cached scheduler makes the next launch read the saved days again.
        ReflectionHelpers.setStaticField(TheScheduler.class, "scheduler", null);
        HomeActivity next = launch();
        for (int i = 0; i < 7; i++) {
            assertFalse(day(next, i).isChecked());
        }
    }

    @Test
    public void workoutLengthStaysSevenMinutes() {
        HomeActivity home = launch();
        ToggleButton four = (ToggleButton) home.findViewById(R.id.fourMinButton);
        ToggleButton seven = (ToggleButton) home.findViewById(R.id.sevenMinButton);
        four.performClick();
        // The four-minute choice only shows a toast and never becomes checked.
        assertEquals("Coming soon!", ShadowToast.getTextOfLatestToast());
        assertFalse(four.isChecked());
        assertTrue(seven.isChecked());
        seven.performClick();
        // Tapping the checked seven-minute button keeps it checked and saves SEVEN_MINUTE.
        assertTrue(seven.isChecked());
        assertEquals(Scheduler.SEVEN_MINUTE, prefs().getInt("workout", -1));
    }

    @Test
    public void skippedActiveDayResetsCurrentStreakOnResume() {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Maps today to the weekday two days earlier: Wednesday (4) gives (4 + 4) % 7 + 1 = 2,
        // Monday, and Sunday (1) gives 6, Friday.
        int twoDaysAgo = (today + 4) % 7 + 1;
        prefs().edit().putString("days", "1:2:3:4:5:6:7").putInt("last", twoDaysAgo)
                .putInt("current", 3).putInt("longest", 3).commit();
        HomeActivity home = launch();
        // Every day is active and the last workout was two days ago, so yesterday was missed. On
        // resume the current streak drops to 0 while the longest stays 3.
        assertEquals("0", text(home, R.id.current_streak));
        assertEquals("3", text(home, R.id.longest_streak));
    }
}
