/*
 * Supplies the workout pages for a ViewPager: one ExerciseFragment per exercise in the chosen
 * plan, followed by a final EndFragment. The constructor picks the exercise names and count from
 * the workout type. Each exercise page's finish listener moves the pager to the next position, so
 * the workout advances on its own.
 */
package com.ralledex.exercisealarm;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * A {@link FragmentStatePagerAdapter} that returns a fragment
 * corresponding to one of the exercise pages.
 */
public class ExercisePagerAdapter extends FragmentStatePagerAdapter {
    private String[] exerciseNames;
    private int cycles, length;
    private ViewPager mPager;

    public ExercisePagerAdapter(FragmentManager fm, ViewPager parent, int type) {
        super(fm);
        mPager = parent;
        // Any type other than Scheduler.FOUR_MINUTE gets the seven-minute plan of 12 exercises,
        // while the four-minute plan has 8; each string array must hold at least that many names.
        if (type == Scheduler.FOUR_MINUTE) {
            exerciseNames = parent.getResources().getStringArray(R.array.four_minute);
            cycles = 8;
            length = 20;
        } else {
            exerciseNames = parent.getResources().getStringArray(R.array.seven_minute);
            cycles = 12;
            length = 30;
        }
    }

    @Override
    public Fragment getItem(final int position) {
        // getItem is called to instantiate the fragment for the given page.
        Fragment target = null;
        if (position < cycles) {
            // Frame numbers are 1-based, so page 0 is frame 1 of cycles.
            ExerciseFragment frag = ExerciseFragment.newInstance(exerciseNames[position], position + 1, cycles);
            frag.setOnFinishListener(new ExerciseFragment.OnFinishListener() {
                @Override
                public void onFinish() {
                    //Go to the next fragment
                    mPager.setCurrentItem(position + 1);
                }
            });
            target = frag;
        } else if (position == cycles) {
            target = EndFragment.newInstance();
        }
        return target;
    }

    @Override
    public int getCount() {
        // One extra page for the end screen: 13 pages for the seven-minute plan, with index 12 the
        // EndFragment.
        return cycles + 1;
    }
}
