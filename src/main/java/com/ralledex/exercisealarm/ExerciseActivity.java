/*
 * Hosts one workout as a pager. onCreate builds the shared media players first, then gives the
 * pager an adapter made from the scheduler's active workout. onDestroy releases those players, so
 * they live only as long as this screen, which ExerciseActivityTest checks.
 */
package com.ralledex.exercisealarm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;

import com.ralledex.exercisealarm.Objects.TheMediaPlayer;

/**
 * Workout screen: a pager with a page for each exercise of the active workout, then the end page.
 */
public class ExerciseActivity extends ActionBarActivity {

    /**
     * Static entry point, so callers need only a Context to open a workout.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, ExerciseActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exercise);
        // The pages tick and ding through these players, so they are made before the pager.
        TheMediaPlayer.initMediaPlayers(this);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ExercisePagerAdapter(getSupportFragmentManager(), pager,
                TheScheduler.getScheduler(this).getActiveWorkout()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TheMediaPlayer.releaseMediaPlayers();
    }
}
