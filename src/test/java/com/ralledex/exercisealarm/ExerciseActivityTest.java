/*
 * Opens the workout screen the way a user reaches it and watches it over looper time. startWorkout
 * taps the home screen's workout button and builds ExerciseActivity from the intent that tap
 * started. page picks the fragment whose visible hint is set. The tests follow the rest countdown,
 * the work timer, page changes, pausing by tap and moving the pager away. They also check that the
 * end page adds to the counts the home screen shows afterwards.
 */
package com.ralledex.exercisealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ralledex.exercisealarm.Objects.TheMediaPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ExerciseActivityTest extends AppTest {

    private ActivityController<ExerciseActivity> workout;
    private ViewPager pager;

    /** Opens the workout from the home screen's button, as a person would. */
    private void startWorkout() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.work_out_button).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        workout = Robolectric.buildActivity(ExerciseActivity.class, started).setup();
        pager = (ViewPager) workout.get().findViewById(R.id.pager);
    }

    /** The page the user sees. */
    private View page() {
        // The pager keeps neighbouring pages built, so only the user-visible hint picks the page
        // on screen; null entries are skipped.
        for (Fragment fragment : workout.get().getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.getUserVisibleHint()) {
                return fragment.getView();
            }
        }
        // No visible page gives null, and pageText would then throw.
        return null;
    }

    private String pageText(int id) {
        return ((TextView) page().findViewById(id)).getText().toString();
    }

    private void runTo(int item) {
        // At most 600 one-second steps, so a stalled pager fails the assert below instead of
        // looping forever.
        for (int i = 0; i < 600 && pager.getCurrentItem() < item; i++) {
            idle(1);
        }
        assertEquals(item, pager.getCurrentItem());
    }

    /** Runs the whole workout to the end page and taps its button back home. */
    private HomeActivity finishWorkout() {
        startWorkout();
        // The total is read first, so the check after runTo(11) is relative to the stored count.
        int total = prefs().getInt("total", 0);
        // Item 11 is the twelfth and last exercise, shown as "12/12"; item 12 is the end page.
        runTo(11);
        // The pager has built the end page beside the last exercise: that is no workout yet.
        assertEquals(total, prefs().getInt("total", 0));
        runTo(12);
        page().findViewById(R.id.home_button).performClick();
        Intent home = shadowOf(workout.get()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // A new home screen built from the button's intent reads the updated counts.
        return Robolectric.buildActivity(HomeActivity.class, home).setup().get();
    }

    // Robolectric's frames move its clock on a little at each tick, hence the half seconds.
    @Test
    public void pagesCountDownRestThenWorkThenMoveOn() {
        startWorkout();
        assertNotNull(TheMediaPlayer.getMediaPlayer());
        assertEquals("Jumping jacks", pageText(R.id.exerciseTitle));
        assertEquals("1/12", pageText(R.id.stepNumber));
        assertEquals("in 10", pageText(R.id.timerText));
        idle(3.5);
        // The rest count starts at "in 10" and has ticked three times by 3.5 s.
        assertEquals("in 7", pageText(R.id.timerText));
        idle(7);
        // At 10.5 s the rest is over and the work timer shows "30".
        assertEquals("30", pageText(R.id.timerText));
        idle(31);
        // 31 more seconds run out the work time, and the pager moves to item 1.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Wall sit", pageText(R.id.exerciseTitle));
        assertEquals("2/12", pageText(R.id.stepNumber));
        workout.pause().stop().destroy();
        // Destroying the screen releases the shared players, leaving none.
        assertNull(TheMediaPlayer.getMediaPlayer());
    }

    @Test
    public void tapPausesAndResumesTheCount() {
        startWorkout();
        idle(1.5);
        page().performClick();
        assertEquals(context.getString(R.string.toUnpauseText), pageText(R.id.pauseText));
        idle(3);
        // Paused at 1.5 s while showing "in 9", it still shows "in 9" after 3 s.
        assertEquals("in 9", pageText(R.id.timerText));
        page().performClick();
        assertEquals(context.getString(R.string.toPauseText), pageText(R.id.pauseText));
        idle(1);
        // One second after resuming, the count goes from "in 9" to "in 8".
        assertEquals("in 8", pageText(R.id.timerText));
        // Paused and resumed while a tick is pending: still one tick a second.
        page().performClick();
        page().performClick();
        idle(2);
        // Two seconds later it shows "in 6", two ticks, so the quick pause and resume added no
        // extra tick.
        assertEquals("in 6", pageText(R.id.timerText));
    }

    @Test
    public void onlyThePageInViewCounts() {
        startWorkout();
        idle(1.5);
        // Away and straight back: still one tick a second.
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        idle(2.5);
        // At 1.5 s the page showed "in 9"; 2.5 s after the quick switch it shows "in 7", two ticks
        // rather than a doubled count.
        assertEquals("in 7", pageText(R.id.timerText));
        // A page the pager has moved off stops counting.
        pager.setCurrentItem(1);
        idle(3);
        pager.setCurrentItem(0);
        // Off screen for 3 s, the page still shows the "in 7" it left with.
        assertEquals("in 7", pageText(R.id.timerText));
    }

    @Test
    public void endPageRecordsEachWorkoutAndHomeShowsTheCounts() {
        HomeActivity home = finishWorkout();
        // The first finished workout makes total, current streak and longest streak each 1.
        assertEquals("1", ((TextView) home.findViewById(R.id.total_workouts)).getText().toString());
        assertEquals("1", ((TextView) home.findViewById(R.id.current_streak)).getText().toString());
        assertEquals("1", ((TextView) home.findViewById(R.id.longest_streak)).getText().toString());

        home = finishWorkout();
        assertEquals("2", ((TextView) home.findViewById(R.id.total_workouts)).getText().toString());
        // A second workout on the same day raises the total to 2 but leaves both streaks at 1.
        assertEquals("1", ((TextView) home.findViewById(R.id.current_streak)).getText().toString());
        assertEquals("1", ((TextView) home.findViewById(R.id.longest_streak)).getText().toString());
    }
}
