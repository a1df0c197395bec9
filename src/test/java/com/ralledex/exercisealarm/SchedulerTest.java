/*
 * Checks Scheduler directly against the real "Scheduler" preferences. It covers finding the next
 * active day, scheduling when today's hour has passed, keeping a streak and counting workouts per
 * day. Days are Calendar.DAY_OF_WEEK numbers from 1 to 7, picked relative to today so the tests
 * hold on any weekday.
 */
package com.ralledex.exercisealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TreeSet;

public class SchedulerTest extends AppTest {

    private static final int TODAY = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

    /** The day of the week this many days from today, 1 to 7. */
    private static int dayFromToday(int days) {
        // Adding 7 keeps the sum non-negative for offsets down to -7: with Sunday (1) as today, -1
        // gives (0 - 1 + 7) % 7 + 1 = 7, Saturday.
        return (TODAY - 1 + days + 7) % 7 + 1;
    }

    private Scheduler schedulerWithDays(Integer... days) {
        Scheduler scheduler = new Scheduler(context);
        scheduler.setDays(new TreeSet<>(Arrays.asList(days)));
        return scheduler;
    }

    @Test
    public void nextDayWrapsRoundTheWeek() {
        Calendar anyHour = Calendar.getInstance();
        // With only yesterday active, the next active day wraps round to 6 days ahead.
        assertEquals(6, schedulerWithDays(dayFromToday(-1)).getNextDayDiff(anyHour));
        // Tomorrow and three days on are both active; the nearer one gives 1.
        assertEquals(1, schedulerWithDays(dayFromToday(1), dayFromToday(3)).getNextDayDiff(anyHour));
    }

    @Test
    public void onlyDayTodayPastItsHourIsScheduledAWeekOn() {
        Scheduler scheduler = schedulerWithDays(TODAY);
        // Hour 0 has always passed today, so today's only slot moves a full week on.
        scheduler.setHour(0);
        Calendar alarm = scheduler.scheduleNext();
        assertTrue(alarm.getTimeInMillis() > System.currentTimeMillis() + 6 * 24 * 3600 * 1000L);
        assertEquals(TODAY, alarm.get(Calendar.DAY_OF_WEEK));
    }

    @Test
    public void streakIsKeptWhenTodayFollowsTheLastWorkoutDay() {
        // The last workout was yesterday with every day active, so the streak of 3 is kept as it
        // is.
        prefs().edit().putInt("last", dayFromToday(-1)).putInt("current", 3).commit();
        Scheduler scheduler = schedulerWithDays(1, 2, 3, 4, 5, 6, 7);
        assertTrue(scheduler.checkStreak());
        assertEquals(3, scheduler.getCurrentStreak());
    }

    @Test
    public void addWorkoutGrowsTheStreakOnceADay() {
        prefs().edit().putInt("total", 9).putInt("current", 4).putInt("longest", 5).commit();
        Scheduler scheduler = new Scheduler(context);
        scheduler.addWorkout();
        assertEquals(10, scheduler.getTotalWorkouts());
        assertEquals(5, scheduler.getCurrentStreak());
        // One workout takes total 9 to 10 and current 4 to 5, and longest follows current to 5.
        assertEquals(5, scheduler.getLongestStreak());
        scheduler.addWorkout();
        scheduler.addWorkout();
        assertEquals(12, scheduler.getTotalWorkouts());
        // Two more workouts on the same day add to the total only: 12, with both streaks still 5.
        assertEquals(5, scheduler.getCurrentStreak());
        assertEquals(5, scheduler.getLongestStreak());
    }
}
