/*
 * Home screen of the exercise alarm: it shows and edits the workout hour, the active week days and
 * the workout length, all held by the process-wide Scheduler, and shows workout totals and
 * streaks. Each edit goes through the Scheduler and then scheduleNextAndShow, which sets the next
 * system alarm and toasts its time. HourPickerDialog reports a chosen hour back through onTimeSet.
 * When started with the ALARM extra the activity also rings: it shows over the lock screen,
 * vibrates, plays an alarm sound and shows AlarmFragment until that is dismissed. A nonzero
 * NEXT_ALARM extra, in milliseconds, is shown as a toast on creation.
 */
package com.ralledex.exercisealarm;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ralledex.exercisealarm.Objects.LengthRadioOnClickListener;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HomeActivity extends ActionBarActivity implements HourPickerDialog.OnTimeSetListener {

    /**
     * Intent extra holding the next alarm time in epoch milliseconds; onCreate shows it only when
     * nonzero, as 0 is also the default it reads.
     */
    public static final String NEXT_ALARM = "nextalarm";
    private TextView hourText, amPmText, totalText, currentStreakText, longestStreakText;
    private Scheduler scheduler;
    /**
     * Last result of scheduleNextAndShow; null when no day is active.
     */
    private Calendar nextAlarm;

    private ToggleButton fourMinButton, sevenMinButton;

    private RelativeLayout timeWrapper, workoutButton;
    private LinearLayout daysWrapper;

    /**
     * Created by playSound for each ring and stopped and released in the alarm dismiss listener.
     */
    private MediaPlayer mMediaPlayer;

    private List<ToggleButton> daysList;

    private static final String PRE = "";
    private static final String AM = "AM";
    private static final String PM = "PM";
    /**
     * Calendar.DAY_OF_WEEK counts from 1 (Sunday), while the day buttons are indexed from 0.
     */
    private static final int DAY_SHIFT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // The ringing path starts before any view is looked up; the home screen is still built
        // behind the alarm dialog.
        if (getIntent().getBooleanExtra(Scheduler.ALARM, false)) {
            startAlarm();
        }

        if (getIntent().getLongExtra(NEXT_ALARM, 0) != 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(getIntent().getLongExtra(NEXT_ALARM, 0));
            displayToast(calendar);
        }

        // Shared instance from TheScheduler, so settings and the next alarm time are the same ones
        // any other caller of getScheduler sees.
        scheduler = TheScheduler.getScheduler(this);

        timeWrapper = (RelativeLayout) findViewById(R.id.time_wrapper);

        hourText = (TextView) findViewById(R.id.hour_text);
        amPmText = (TextView) findViewById(R.id.ampm_text);

        fourMinButton = (ToggleButton) findViewById(R.id.fourMinButton);
        sevenMinButton = (ToggleButton) findViewById(R.id.sevenMinButton);

        totalText = (TextView) findViewById(R.id.total_workouts);
        currentStreakText = (TextView) findViewById(R.id.current_streak);
        longestStreakText = (TextView) findViewById(R.id.longest_streak);

        workoutButton = (RelativeLayout) findViewById(R.id.work_out_button);
        workoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExerciseActivity.start(HomeActivity.this);
            }
        });

        setHourText(scheduler.getHour());
        // isFirstTime stores false on this very call, so the tooltip appears on the first launch
        // only.
        if (scheduler.isFirstTime()) {
            displayTooltip();
        }

        timeWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is the picker's listener, as it is for a picker the system recreated.
                HourPickerDialog hourPickerDialog = HourPickerDialog.newInstance(scheduler.getHour(), HomeActivity.this);
                hourPickerDialog.show(getSupportFragmentManager(), "HOURPICKER");
            }
        });

        daysWrapper = (LinearLayout) findViewById(R.id.days_wrapper);
        daysList = new ArrayList<>();
        // Child i of the days row stands for Calendar day i + 1, so the first child is day 1,
        // Sunday in Calendar numbering. Each button starts checked if its day is active, and a
        // toggle adds or removes the day and then reschedules.
        for (int i = 0; i < daysWrapper.getChildCount(); i++) {
            final ToggleButton button = (ToggleButton)daysWrapper.getChildAt(i);
            final int day = i + DAY_SHIFT; // Needs to be final in order to be accessed by the view.
            if (scheduler.getDays().contains(day)) {
                button.setChecked(true);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (button.isChecked()) {
                        scheduler.addDay(day);
                    } else {
                        scheduler.removeDay(day);
                    }
                    scheduleNextAndShow();
                }
            });
            daysList.add(button);
        }
        // Both need the views found above.
        initButtons();
        updateStreaks();
    }

    /**
     * Shows a tooltip pointing at the alarm settings container; a tap anywhere on the tooltip
     * layer removes it.
     */
    private void displayTooltip() {
        final ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);
        ToolTip toolTip = new ToolTip()
                .withText("You can set your schedule here. We'll remind you to work out at a random time during the hours you choose.")
                .withColor(Color.WHITE)
                .withShadow()
                .withAnimationType(ToolTip.AnimationType.FROM_TOP);
        final ToolTipView myToolTipView = toolTipRelativeLayout.showToolTipForView(toolTip, findViewById(R.id.alarm_set_container));
        findViewById(R.id.activity_main_tooltipRelativeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myToolTipView.remove();
                // The layer lies over the whole screen: let touches reach the views below again.
                view.setClickable(false);
            }
        });
    }

    private void displayToast(Calendar alarmTime) {
        String text = "Your next exercise is scheduled for ";
        String ampm = AM;
        // Converts to 12-hour form: HOUR_OF_DAY 0 gives 12 AM, 12 gives 12 PM and 14 gives 2 PM.
        int hour = alarmTime.get(Calendar.HOUR_OF_DAY) % 12;

        if (hour == 0) {
            hour = 12;
        }
        if (alarmTime.get(Calendar.HOUR_OF_DAY) > 11) {
            ampm = PM;
        }
        String mins = "";
        int minute = alarmTime.get(Calendar.MINUTE);
        // Pads the minute to two digits, so 5 becomes "05"; a Monday alarm at 14:05 reads "Monday
        // at 2:05 PM".
        if (minute < 10) {
            mins = "0";
        }
        mins += minute;
        text += Scheduler.DAY_STRINGS[alarmTime.get(Calendar.DAY_OF_WEEK)] + PRE + " at " + hour + ":" + mins + " " + ampm;
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private void startAlarm() {
        // Hack to pop on top of the screen
        Window wind = getWindow();
        // These flags let the ringing screen show over the lock screen, dismiss it and turn the
        // display on.
        wind.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        wind.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        wind.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        final Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        // Pattern in milliseconds: no delay, vibrate 500, pause 750.
        long[] dur = {
                0, 500, 750
        };


        // Repeat index 0 loops the whole pattern until v.cancel() in the dismiss listener.
        v.vibrate(dur, 0);
        // The listener owns the cleanup: it stops and releases the player and stops vibration.
        // Only a dismissal without snooze schedules the next regular alarm.
        DialogFragment frag = AlarmFragment.newInstance(new AlarmDismissListener() {
            // The plain dismiss callback does nothing; cleanup happens in the two-argument form.
            @Override
            public void onDismiss(DialogInterface dialog) {

            }

            @Override
            public void onDismiss(DialogInterface dialog, boolean snoozed) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                v.cancel();
                if (!snoozed) {
                    scheduleNextAndShow();
                }
            }
        });
        frag.show(getSupportFragmentManager(), "dialog");
        // playSound assigns mMediaPlayer, which the dismiss listener above later stops and
        // releases.
        playSound(this, getAlarmUri());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Scheduler reads dates from a Calendar taken when it was built or last refreshed;
        // refreshing here lets checkStreak and the next-day choice use the current date.
        scheduler.updateCalendar();
        // checkStreak returns true whenever the last workout day and today are both active and
        // differ, whether or not it reset the streak, and the counters are redrawn then.
        if (scheduler.checkStreak()) {
            updateStreaks();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initButtons() {
        Log.d("ACTIVE WORKOUT", "" + scheduler.getActiveWorkout());

        // Each button's tag is its workout id; the button whose tag equals the active workout
        // starts checked and the other unchecked.
        final ToggleButton[] buttons = {
                fourMinButton,
                sevenMinButton,
        };

        View.OnClickListener onClickListener = new LengthRadioOnClickListener(buttons, scheduler);

        fourMinButton.setTag(Scheduler.FOUR_MINUTE);
        sevenMinButton.setTag(Scheduler.SEVEN_MINUTE);

        for (ToggleButton button: buttons) {
            // The Integer tag is unboxed, so the comparison is by value.
            if ((Integer)button.getTag() == scheduler.getActiveWorkout()) {
                button.setChecked(true);
            } else {
                button.setChecked(false);
            }
            button.setOnClickListener(onClickListener);
        }

        // Replaces the shared listener on the four-minute button: a tap keeps the seven-minute
        // length selected, stores it and shows a notice. Only the seven-minute button keeps the
        // LengthRadioOnClickListener.
        fourMinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fourMinButton.setChecked(false);
                sevenMinButton.setChecked(true);
                scheduler.setActiveWorkout(Scheduler.SEVEN_MINUTE);
                Toast.makeText(HomeActivity.this, "Coming soon!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateStreaks() {
        // Counts come straight from preferences; concatenating with "" turns each int into text.
        totalText.setText("" + scheduler.getTotalWorkouts());
        currentStreakText.setText("" + scheduler.getCurrentStreak());
        longestStreakText.setText("" + scheduler.getLongestStreak());
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay) {
        // Saved first so that scheduleNext below uses the new hour.
        scheduler.setHour(hourOfDay);
        setHourText(hourOfDay);
        scheduleNextAndShow();
    }

    private void scheduleNextAndShow() {
        nextAlarm = scheduler.scheduleNext();
        // With no active day there is no next alarm to tell of.
        if (nextAlarm != null) {
            displayToast(nextAlarm);
        }
    }

    /**
     * Same 12-hour mapping as displayToast: 0 shows 12 AM, 15 shows 3 PM.
     */
    private void setHourText(int hour) {
        int tempHour = hour % 12;
        if (tempHour == 0) {
            tempHour = 12;
        }
        if (hour > 11) {
            hourText.setText("" + tempHour);
            amPmText.setText(PM);
        } else {
            hourText.setText("" + tempHour);
            amPmText.setText(AM);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void playSound(Context context, Uri alert) {
        // A new player per ring; an IOException from setDataSource or prepare is only printed, and
        // the alarm then rings by vibration alone.
        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(context, alert);
            final AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

            // Plays on the alarm stream, so the alarm volume governs it; at alarm volume 0 the
            // player is left unprepared and nothing plays.
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            }
        } catch (IOException e) {
            System.out.println("OOPS");
        }
    }

    //Get an alarm sound. Try for an alarm. If none set, try notification,
    //Otherwise, ringtone.
    private Uri getAlarmUri() {
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (alert == null) {
            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (alert == null) {
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }
        return alert;
    }

    /**
     * Dismiss callback with a snoozed flag, so the caller can tell a snooze from a final
     * dismissal.
     */
    public interface AlarmDismissListener extends DialogInterface.OnDismissListener {
        public void onDismiss(DialogInterface dialog, boolean snoozed);
    }
}
