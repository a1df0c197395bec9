/*
 * Drives the alarm from scheduling to dismissal. ring sets days on a home screen, fires the
 * pending alarm, follows the started intent into a second HomeActivity and keeps its "dialog"
 * fragment. drag then swipes that dialog's start button. The tests check the shown time, vibration
 * and alarm-stream sound, and what each gesture does: a tap starts the workout, a right swipe
 * snoozes, a left swipe dismisses and a short drag springs back. They also check a recreated
 * screen. Every test must call ring before drag, since drag reads the dialog ring stores.
 */
package com.ralledex.exercisealarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmTest extends AppTest {

    private ActivityController<HomeActivity> alarmScreen;
    private HomeActivity home;
    private DialogFragment dialog;

    private ShadowVibrator vibrator() {
        return shadowOf((Vibrator) context.getSystemService(Vibrator.class));
    }

    private MediaPlayer sound() {
        // Reads the activity's private mMediaPlayer by reflection, so renaming that field breaks
        // this helper at run time rather than at compile time.
        return ReflectionHelpers.getField(home, "mMediaPlayer");
    }

    /**
     * Schedules from the home screen (Sunday on, then taps the day toggles given), fires the alarm
     * that is left and opens what the receiver started.
     */
    private void ring(int... dayTaps) {
        // The host's alarm volume: muted, the app only vibrates.
        ((AudioManager) context.getSystemService(AudioManager.class)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        HomeActivity first = Robolectric.buildActivity(HomeActivity.class).setup().get();
        LinearLayout days = (LinearLayout) first.findViewById(R.id.days_wrapper);
        days.getChildAt(0).performClick();
        // Each index taps that child again. ring(0, 1, 2, 3, 4, 5) turns Sunday back off and
        // Monday to Friday off, leaving no active day.
        for (int day : dayTaps) {
            days.getChildAt(day).performClick();
        }
        // Peek leaves the alarm in the shadow list; firing delivers its PendingIntent as the
        // system would.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        // Lets the fired broadcast run on the main looper before the started activity is read.
        idle(1);
        Intent started = shadowOf(first.getApplication()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        // Built from the exact intent the receiver started, so the new screen sees whatever the
        // receiver put in it.
        alarmScreen = Robolectric.buildActivity(HomeActivity.class, started).setup();
        home = alarmScreen.get();
        // Lets the posted dialog transaction run so the "dialog" fragment exists and is showing.
        idle(1);
        dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog.getDialog().isShowing());
        // Drops the toasts from scheduling, so later checks see only what the gesture caused;
        // dragRightPastHalfSnoozesFifteenMinutes counts on exactly one.
        ShadowToast.reset();
    }

    /** Drags the start button from fraction from to fraction to of its width, then lets go. */
    private void drag(float from, float to) {
        View button = dialog.getView().findViewById(R.id.start_button);
        // Fractions scale by the measured width: on a 300-pixel button, drag(0.1f, 0.7f) runs from
        // x = 30 to x = 210.
        float x0 = button.getWidth() * from;
        float x1 = button.getWidth() * to;
        long t = SystemClock.uptimeMillis();
        // All three events share the down time t, with the move and the release 200 and 400 ms
        // later; y = 10 stays inside the button.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x1, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x1, 10, 0));
        idle(1);
    }

    /**
     * Stopped means all three together: dialog removed, vibration off and sound not playing.
     */
    private void assertAlarmStopped() {
        assertFalse(dialog.isAdded());
        assertFalse(vibrator().isVibrating());
        assertFalse(sound().isPlaying());
    }

    @Test
    public void alarmShowsTimeVibratesAndSounds() {
        SimpleDateFormat clock = new SimpleDateFormat("h:mma");
        String before = clock.format(new Date());
        ring();
        String time = ((TextView) dialog.getView().findViewById(R.id.current_time)).getText().toString();
        // The minute can roll over during ring, so the clock text may match the time taken before
        // or after it.
        assertTrue(time.equals(before) || time.equals(clock.format(new Date())));
        assertTrue(vibrator().isVibrating());
        assertArrayEquals(new long[] {0, 500, 750}, vibrator().getPattern());
        // A repeat index of 0 makes the vibrator loop the whole pattern until it is cancelled.
        assertEquals(0, vibrator().getRepeat());
        assertTrue(sound().isPlaying());
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(sound()).getTheAudioStreamType());
    }

    @Test
    public void tapStartsWorkoutAndSchedulesNext() {
        ring();
        // Down and up at the same point with no movement acts as a tap.
        drag(0.5f, 0.5f);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ExerciseActivity.class.getName(), started.getComponent().getClassName());
        assertAlarmStopped();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your next exercise is scheduled for "));
    }

    @Test
    public void dragRightPastHalfSnoozesFifteenMinutes() {
        ring();
        // From 10% to 70% of the width is a 60% move to the right, past half.
        drag(0.1f, 0.7f);
        assertAlarmStopped();
        long inFifteen = System.currentTimeMillis() + Scheduler.DEFAULT_SNOOZE_MIN * 60 * 1000L;
        // The snooze target may differ from now plus the snooze length by up to a minute.
        assertTrue(Math.abs(alarms().peekNextScheduledAlarm().triggerAtTime - inFifteen) < 60 * 1000L);
        assertEquals("Snoozed by 15 minutes", ShadowToast.getTextOfLatestToast());
        // Only one toast, so a snooze does not also announce the next scheduled day.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void dragLeftPastHalfCancelsAndSchedulesNext() {
        ring();
        drag(0.9f, 0.3f);
        assertAlarmStopped();
        // showedToast is used because the next-schedule toast follows, so the dismiss message is
        // no longer the latest.
        assertTrue(ShadowToast.showedToast("Just hit the work out button later if you stop being lazy"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your next exercise is scheduled for "));
    }

    @Test
    public void alarmLeftWithNoActiveDayIsDismissedWithoutSchedule() {
        ring(0, 1, 2, 3, 4, 5);
        drag(0.9f, 0.3f);
        assertAlarmStopped();
        // With no active day, the dismiss message stays the latest toast because no schedule toast
        // follows it.
        assertEquals("Just hit the work out button later if you stop being lazy", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreatedAlarmScreenSoundsOnceAndBothDialogsClose() {
        ring();
        MediaPlayer before = sound();
        home = alarmScreen.recreate().get();
        idle(1);
        // The old screen's player must stop, so only the new screen sounds.
        assertFalse(before.isPlaying());
        assertTrue(sound().isPlaying());
        // The system restores the old dialog, and the new screen shows its own over it.
        List<Fragment> dialogs = new ArrayList<>(home.getSupportFragmentManager().getFragments());
        // The fragment list is copied first because dismissing a dialog changes the manager's own
        // list; the alarm stops only after both dialogs close.
        assertEquals(2, dialogs.size());
        dialog = (DialogFragment) dialogs.get(0);
        drag(0.9f, 0.3f);
        assertFalse(dialog.isAdded());
        dialog = (DialogFragment) dialogs.get(1);
        drag(0.9f, 0.3f);
        assertAlarmStopped();
    }

    @Test
    public void shortDragSpringsBack() {
        ring();
        View button = dialog.getView().findViewById(R.id.start_button);
        float slop = ViewConfiguration.get(home).getScaledTouchSlop();
        // Moves just past the touch slop: with a slop of 24 on a 300-pixel button, from 0.4 to
        // about 0.51, far short of half.
        drag(0.4f, 0.4f + (slop + 10) / button.getWidth());
        assertTrue(dialog.getDialog().isShowing());
        // Left padding back at 0 shows the button returned to rest; the alarm keeps vibrating and
        // no workout starts.
        assertEquals(0, button.getPaddingLeft());
        assertTrue(vibrator().isVibrating());
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
