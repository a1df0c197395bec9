/*
 * Makes a set of toggle buttons act as a radio group for picking a workout, and passes the clicked
 * button's Integer tag to the Scheduler as the active workout.
 */
package com.ralledex.exercisealarm.Objects;

import android.view.View;
import android.widget.ToggleButton;

import com.ralledex.exercisealarm.Scheduler;

public class LengthRadioOnClickListener implements View.OnClickListener {
    ToggleButton[] mButtons;
    Scheduler mScheduler;

    public LengthRadioOnClickListener(ToggleButton[] buttons, Scheduler scheduler) {
        mButtons = buttons;
        mScheduler = scheduler;
    }

    @Override
    public void onClick(View v) {
        for (ToggleButton b : mButtons) {
            if (b == v) {
                if (b.isChecked()) {
                    // Each button's tag must be an Integer, or this cast throws.
                    mScheduler.setActiveWorkout((Integer) v.getTag());
                } else {
                    // A click on the selected button unchecks it, so it is re-checked and one
                    // button stays selected.
                    b.setChecked(true);
                }
            } else {
                // Any button other than the clicked one is unchecked.
                b.setChecked(false);
            }
        }
    }
}
