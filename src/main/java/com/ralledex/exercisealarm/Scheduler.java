/*
 * Keeps the alarm settings (active week days, hour, workout length) and workout statistics in
 * private SharedPreferences, and sets the one system alarm that broadcasts to AlarmReceiver.
 * Setters update the in-memory field and commit the matching preference at once. scheduleNext
 * picks the next active day at the stored hour with a random minute, scheduleIn sets an alarm a
 * given number of minutes ahead, and both replace any pending alarm. Date checks use mCalendar,
 * which stays fixed until updateCalendar is called; HomeActivity calls it in onResume.
 */
package com.ralledex.exercisealarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralledex.exercisealarm.Objects.AlarmReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class Scheduler {

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private Context mContext;

    private final String TAG = "Scheduler";
    private Calendar mCalendar;
    /**
     * Held in memory only, so it is lost with the process; scheduleNext compares against it so
     * that the same slot keeps its minute.
     */
    private Calendar nextAlarmTime;
    private AlarmManager alarmManager;

    private int activeWorkout;
    private Set<Integer> activeDays;
    private int activeHour;

    /**
     * Indexed by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday), so slot 0 is
     * never used by a weekday.
     */
    public static final String[] DAY_STRINGS = {"", "Sunday", "Monday", "Tuesday",
            "Wednesday", "Thursday", "Friday", "Saturday"};

    /**
     * Intent extra that marks an activity start as a ringing alarm.
     */
    public static final String ALARM = "alarm_on";

    private static final String WORKOUT = "workout";
    private static final String DAYS = "days";
    private static final String HOUR = "hour";
    private static final String TOTAL_WORKOUTS = "total";
    private static final String CURRENT_STREAK = "current";
    private static final String LONGEST_STREAK = "longest";
    private static final String LAST_WORKOUT = "last";
    private static final String LAST_WORKOUT_DATE = "last_date";
    private static final String FIRST_TIME = "first";

    public static final int FOUR_MINUTE = 0;
    public static final int SEVEN_MINUTE = 1;

    public static final int DEFAULT_SNOOZE_MIN = 15;

    public Scheduler(Context context) {
        prefs = context.getSharedPreferences("Scheduler", Context.MODE_PRIVATE);
        editor = prefs.edit();
        mContext = context;
        mCalendar = Calendar.getInstance();
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // A missing key means defaults from resources, which the setters then store; -1 plays the
        // same role for hour and workout.
        String activeDayString = prefs.getString(DAYS, null);
        if (activeDayString == null) {
            setDays(stringToSet(context.getString(R.string.default_days)));
        } else {
            activeDays = stringToSet(activeDayString);
        }

        activeHour = prefs.getInt(HOUR, -1);
        if (activeHour == -1) {
            setHour(Integer.parseInt(context.getString(R.string.default_hour)));
        }

        activeWorkout = prefs.getInt(WORKOUT, -1);
        if (activeWorkout == -1) {
            setActiveWorkout(SEVEN_MINUTE);
        }
    }

    /**
     * One-shot: the first call stores false, so every later call returns false.
     */
    public boolean isFirstTime() {
        if (prefs.getBoolean(FIRST_TIME, true)) {
            editor.putBoolean(FIRST_TIME, false);
            editor.commit();
            return true;
        }
        return false;
    }

    public int getCurrentStreak() {
        return prefs.getInt(CURRENT_STREAK, 0);
    }

    public int getLongestStreak() {
        return prefs.getInt(LONGEST_STREAK, 0);
    }

    public int getTotalWorkouts() {
        return prefs.getInt(TOTAL_WORKOUTS, 0);
    }

    public int getLastWorkout() {
        return prefs.getInt(LAST_WORKOUT, -1);
    }

    public int getLastWorkoutDate() {
        return prefs.getInt(LAST_WORKOUT_DATE, -1);
    }

    public int getActiveWorkout() {
        return activeWorkout;
    }

    public Calendar getNextAlarmTime() {
        return nextAlarmTime;
    }

    public int getHour() {
        return activeHour;
    }

    public Set<Integer> getDays() {
        return activeDays;
    }

    public void addWorkout() {
        int total = getTotalWorkouts();
        total++;
        editor.putInt(TOTAL_WORKOUTS, total);

        // Only the first workout of a calendar day raises the streak; another one the same day
        // adds to the total alone.
        if (getLastWorkoutDate() != mCalendar.get(Calendar.DAY_OF_YEAR)) {
            int currentStreak = getCurrentStreak();
            currentStreak++;
            editor.putInt(CURRENT_STREAK, currentStreak);
            if (currentStreak > getLongestStreak()) {
                editor.putInt(LONGEST_STREAK, currentStreak);
            }
        }

        editor.putInt(LAST_WORKOUT_DATE, mCalendar.get(Calendar.DAY_OF_YEAR));
        // This weekday is what checkStreak looks up among the active days.
        editor.putInt(LAST_WORKOUT, mCalendar.get(Calendar.DAY_OF_WEEK));
        editor.commit();
    }

    public boolean checkStreak() {
        int lastWorkout = prefs.getInt(LAST_WORKOUT, -1);
        if (lastWorkout != -1) {
            // Sets built by stringToSet are TreeSets, so days comes out ascending. Example: active
            // {2,4,6}, last workout 2, today 6: the expected index is 1 (day 4) but today is index
            // 2, so the streak resets to 0. With last 6 and today 2 the index wraps to 0 and the
            // streak stands.
            List<Integer> days = new ArrayList<Integer>();
            days.addAll(activeDays);
            int lastIndex = days.indexOf(lastWorkout);
            int currentIndex = days.indexOf(mCalendar.get(Calendar.DAY_OF_WEEK));
            if (lastIndex != -1 && currentIndex != -1 && lastIndex != currentIndex) {
                lastIndex++;
                int indexShouldBe = (lastIndex == days.size())? 0 : lastIndex;
                if (currentIndex != indexShouldBe) {
                    editor.putInt(CURRENT_STREAK, 0);
                    editor.commit();
                }
                // True whenever both days are active and different, reset or not; false when
                // either day is inactive or they are the same day.
                return true;
            }
        }
        return false;
    }

    public int setActiveWorkout(int newWorkout) {
        int oldWorkout = activeWorkout;
        activeWorkout = newWorkout;
        editor.putInt(WORKOUT, activeWorkout);
        editor.commit();
        return oldWorkout;
    }

    public int setHour(int newHour) {
        int oldHour = activeHour;
        activeHour = newHour;
        editor.putInt(HOUR, activeHour);
        editor.commit();
        return oldHour;
    }

    public Set<Integer> setDays(Set<Integer> newDays) {
        Set<Integer> oldDays = activeDays;
        activeDays = newDays;
        saveDays();
        return oldDays;
    }

    public void addDay(Integer dayInt) {
        activeDays.add(dayInt);
        saveDays();
    }

    public void removeDay(Integer dayInt) {
        activeDays.remove(dayInt);
        saveDays();
    }

    public void saveDays() {
        String activeDayString = setToString(activeDays);
        editor.putString(DAYS, activeDayString);
        editor.commit();
    }

    /**
     * Joins days with colons, e.g. {2,4,6} becomes "2:4:6".
     */
    private static String setToString(Set<Integer> set) {
        String s = "";
        for (Integer i: set) {
            s += i + ":";
        }
        // No day at all is the empty string.
        return s.isEmpty() ? s : s.substring(0, s.length() - 1);
    }

    private static Set<Integer> stringToSet(String setString) {
        // A TreeSet keeps days ascending, which checkStreak and getNextDayDiff rely on.
        Set<Integer> set = new TreeSet<>();
        for (String day: setString.split(":")) {
            // "" (no active day) splits into one empty piece.
            if (!day.isEmpty()) {
                set.add(Integer.parseInt(day));
            }
        }
        return set;
    }

    public void updateCalendar() {
        mCalendar = Calendar.getInstance();
    }

    public Calendar scheduleNext() {
        // With no active day there is no next alarm.
        if (activeDays.isEmpty()) {
            return null;
        }
        Calendar ret = Calendar.getInstance();

        // Only the hour is set here; minute and second stay as now until a new slot is chosen
        // below.
        ret.set(Calendar.HOUR_OF_DAY, activeHour);
        ret.add(Calendar.DAY_OF_WEEK, getNextDayDiff(ret));
        // Same day and hour as the stored alarm: reuse it, keeping its minute and the alarm
        // already set.
        if (nextAlarmTime != null && nextAlarmTime.get(Calendar.DAY_OF_YEAR) == ret.get(Calendar.DAY_OF_YEAR)
                && nextAlarmTime.get(Calendar.HOUR_OF_DAY) == ret.get(Calendar.HOUR_OF_DAY)) {
            ret = nextAlarmTime;
        } else {
            // Random minute within the hour, in steps of 5
            int minute = (int)(Math.random() * 12) * 5;
            ret.set(Calendar.MINUTE, minute);
            ret.set(Calendar.SECOND, 0);
            // Same context, request code 0 and intent each time, so cancel removes the alarm set
            // by either scheduling method before the new one is set.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(mContext, AlarmReceiver.class), 0);
            alarmManager.cancel(alarmIntent);
            Log.d("ALARM TIME WILL BE", ret.getTime().toString());
            alarmManager.set(AlarmManager.RTC_WAKEUP, ret.getTimeInMillis(), alarmIntent);
            nextAlarmTime = ret;
        }
        return ret;
    }

    /**
     * Sets the alarm the given number of minutes from now, replacing the pending one, and stores
     * it as nextAlarmTime.
     */
    public Calendar scheduleIn(int minutes) {
        Calendar ret = Calendar.getInstance();

        ret.add(Calendar.MINUTE, minutes);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(mContext, AlarmReceiver.class), 0);
        alarmManager.cancel(alarmIntent);
        Log.d("ALARM TIME WILL BE", ret.getTime().toString());
        alarmManager.set(AlarmManager.RTC_WAKEUP, ret.getTimeInMillis(), alarmIntent);
        nextAlarmTime = ret;
        return ret;
    }

    /**
     * Returns the days from today (per mCalendar) to the next active day, 0 to 7; it needs at
     * least one active day, which scheduleNext checks. The loop stops at the first active day
     * after today, or at today while its alarm hour is still ahead, and wraps to the first active
     * day if it runs off the end. Example: today 4 at 10:00, hour 9, active {2,4,6}: 2 and 4 are
     * skipped and the result is 6 - 4 = 2.
     */
    public int getNextDayDiff(Calendar c) {
        int currentDay = mCalendar.get(Calendar.DAY_OF_WEEK);
        int ind = 0;
        Integer[] dayArray = activeDays.toArray(new Integer[activeDays.size()]);
        // Skip past days, and today if its alarm hour has already passed
        while (ind < dayArray.length && (dayArray[ind] != currentDay || mCalendar.get(Calendar.HOUR_OF_DAY) >= c.get(Calendar.HOUR_OF_DAY)) && dayArray[ind] <= currentDay) {
            ind++;
        }
        if (ind == dayArray.length) {
            ind = 0;
        }

        int nextDay = dayArray[ind];
        int diff = nextDay - currentDay;
        // Days ahead modulo 7. With today Friday (6) and active {2,4}, the result is 2 - 6 + 7 =
        // 3, which is Monday. Today, with its hour passed, is a week on.
        if (diff < 0 || diff == 0 && mCalendar.get(Calendar.HOUR_OF_DAY) >= c.get(Calendar.HOUR_OF_DAY)) {
            diff += 7;
        }
        return diff;
    }
}
