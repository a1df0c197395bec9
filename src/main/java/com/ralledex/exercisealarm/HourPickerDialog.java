/*
 * Dialog that shows only the hour face of a radial time picker, starting at the hour passed to
 * newInstance, and reports the picker's hour to an OnTimeSetListener when Done is tapped. The
 * incoming hour is in 24-hour form; onCreateView splits it into a 12-hour face value and an AM/PM
 * setting.
 */
package com.ralledex.exercisealarm;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

public class HourPickerDialog extends DialogFragment implements RadialPickerLayout.OnValueSelectedListener, View.OnClickListener {

    private int hourSelected;
    private RadialPickerLayout mTimePicker;
    private Button doneButton;

    private OnTimeSetListener timeListener;

    public interface OnTimeSetListener {
        public void onTimeSet(RadialPickerLayout view, int hour);
    }

    public static HourPickerDialog newInstance(int selectedHour, OnTimeSetListener callback) {
        HourPickerDialog ret = new HourPickerDialog();
        ret.initialize(selectedHour, callback);
        return ret;
    }

    /**
     * The listener is kept only in a field, not in the fragment arguments.
     */
    private void initialize(int selectedHour, OnTimeSetListener callback) {
        hourSelected = selectedHour;
        timeListener = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A window feature must be requested before the dialog's content is added, so this comes
        // first.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View root = inflater.inflate(R.layout.hour_picker_dialog, null);

        mTimePicker = (RadialPickerLayout) root.findViewById(R.id.time_picker);
        // Returning false leaves every key event to default handling.
        mTimePicker.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });

        mTimePicker.setOnValueSelectedListener(this);
        // Example: 0 becomes 12 with AM, 13 becomes 1 with PM.
        int tempHour = hourSelected % 12;
        if (tempHour == 0) {
            tempHour = 12; // 12 is at the top, not 0
        }
        Log.d("Hour selected", "" + hourSelected);
        // The minute is fixed at 0.
        mTimePicker.initialize(getActivity(), tempHour, 0, false, false);
        if (hourSelected > 11) {
            mTimePicker.setAmOrPm(TimePickerDialog.PM);
        } else {
            mTimePicker.setAmOrPm(TimePickerDialog.AM);
        }
        // Only the hours view. Minutes are never shown.
        mTimePicker.setCurrentItemShowing(TimePickerDialog.HOUR_INDEX, true);

        doneButton = (Button) root.findViewById(R.id.done_button);
        doneButton.setOnClickListener(this);

        return root;
    }

    @Override
    public void onValueSelected(int pickerIndex, int newValue, boolean autoAdvance) {
        // Only hour changes are tracked; hourSelected is read only when the view is built.
        if (pickerIndex == TimePickerDialog.HOUR_INDEX) {
            hourSelected = newValue;
        }
    }

    @Override
    public void onClick(View v) {
        // Reports the picker's own hour, not hourSelected. A dialog the system recreated has lost
        // the listener given to newInstance, and reports to its activity.
        if (timeListener == null) {
            timeListener = (OnTimeSetListener) getActivity();
        }
        timeListener.onTimeSet(mTimePicker, mTimePicker.getHours());
        dismiss();
    }
}
