/*
 * Shows an alarm dialog with the current time and a button that the user taps to start the workout
 * or drags sideways to snooze or cancel the alarm. A touch listener on the button tracks the drag.
 * It shifts the button's content by mirrored padding and shows the snooze message on a rightward
 * drag or the cancel message on a leftward one. On release it chooses between tap, snap back,
 * snooze and cancel, and playSlideAnim animates the padding. Snooze and cancel both dismiss after
 * their slide ends, and onDismiss passes the snoozed flag to the listener given at creation.
 */
package com.ralledex.exercisealarm;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmFragment extends DialogFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private RelativeLayout startButton;
    private TextView startTopLayer;
    private TextView timeView;
    /**
     * One tracker is reused across gestures: it is obtained on the first ACTION_DOWN, cleared on
     * later ones, and released and nulled on ACTION_CANCEL.
     */
    private VelocityTracker mVelocityTracker;
    /**
     * Set only by the snooze path just before dismissing, so onDismiss reports false after a tap
     * or a cancel.
     */
    private boolean snoozed = false;

    public static AlarmFragment newInstance() {
        AlarmFragment fragment = new AlarmFragment();
        return fragment;
    }

    /**
     * Use this factory when the caller needs to know how the alarm ended; the plain factory leaves
     * the listener null, so onDismiss reports nothing.
     */
    public static AlarmFragment newInstance(DialogInterface.OnDismissListener listener) {
        AlarmFragment fragment = new AlarmFragment();
        fragment.setOnDismissListener(listener);
        return fragment;
    }

    public AlarmFragment() {
        // Required empty public constructor
    }

    // Sets the on dismiss listener
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    private DialogInterface.OnDismissListener mListener = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requested in onCreateView because a window feature must be requested before the dialog's
        // content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final View root = inflater.inflate(R.layout.fragment_alarm, container, false);
        startButton = (RelativeLayout) root.findViewById(R.id.start_button);
        startTopLayer = (TextView) root.findViewById(R.id.start_top_layer);
        timeView = (TextView) root.findViewById(R.id.current_time);
        // Gives text such as 7:05AM, with the hour not zero padded; the time is read once, so the
        // text does not change while the dialog stays open.
        SimpleDateFormat sdf = new SimpleDateFormat("h:mma");
        String time = sdf.format(new Date());
        timeView.setText(time);
        startButton.setOnTouchListener(new View.OnTouchListener() {
            // click stays true until the finger moves farther than slop from initialX; because
            // only padding changes during a drag, the button view itself stays put and event x
            // values stay in the same frame.
            boolean click = true;
            int initialX = 0;
            final float slop = ViewConfiguration.get(root.getContext()).getScaledTouchSlop();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int buttonWidth = startButton.getWidth();
                // Past half the button width a release counts as snooze or cancel; for a 400 px
                // wide button that is 200 px.
                int threshold = buttonWidth/2;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    initialX = (int) event.getX();
                    click = true;
                    // Clears any offset left from an earlier gesture before a new one starts.
                    startButton.setPadding(0, 0, 0, 0);
                    if (mVelocityTracker == null) {
                        mVelocityTracker = VelocityTracker.obtain();
                    } else {
                        mVelocityTracker.clear();
                    }
                    mVelocityTracker.addMovement(event);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    int currentX = (int) event.getX();
                    int dist = currentX - initialX;
                    //Velocity tracker
                    mVelocityTracker.addMovement(event);
                    if (Math.abs(dist) > slop) {
                        click = false;
                        // Left padding of dist and right padding of -dist move the content by dist
                        // without changing its width; dragging 80 px right gives paddings of 80
                        // and -80.
                        startButton.setPadding(dist, 0, -(dist), 0);
                        if (dist > 0) {
                            root.findViewById(R.id.snooze_message_container).setVisibility(View.VISIBLE);
                            root.findViewById(R.id.cancel_message_container).setVisibility(View.GONE);
                        } else if (dist < 0) {
                            root.findViewById(R.id.cancel_message_container).setVisibility(View.VISIBLE);
                            root.findViewById(R.id.snooze_message_container).setVisibility(View.GONE);
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // An interrupted gesture slides the button back to rest and releases the
                    // tracker.
                    playSlideAnim(startButton.getPaddingLeft(), 0, null);
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    int currentX = (int) event.getX();
                    int dist = currentX - initialX;
                    // Units of 1000 give the velocity in pixels per second, so the 3000 limits
                    // below mean 3000 px/s.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    // A gesture that never passed the slop is a tap: it opens the exercise screen
                    // and dismisses the alarm.
                    if (click) {
                        ExerciseActivity.start(getActivity());
                        dismiss();
                        return true;
                    } else if (!(dist < -threshold) && !(mVelocityTracker.getXVelocity() < -3000)) {
                        if (!(dist > threshold) && !(mVelocityTracker.getXVelocity() > 3000)) {
                            playSlideAnim(startButton.getPaddingLeft(), 0, null);
                        } else {
                            //Snoozing the alarm
                            playSlideAnim(startButton.getPaddingLeft(), startButton.getWidth(), new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The snooze is scheduled 300 ms after the slide ends, and
                                    // snoozed is set before dismiss() so that onDismiss reports
                                    // it.
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            TheScheduler.getScheduler(getActivity()).scheduleIn(Scheduler.DEFAULT_SNOOZE_MIN);
                                            Toast.makeText(getActivity(), "Snoozed by 15 minutes", Toast.LENGTH_SHORT).show();
                                            snoozed = true;
                                            dismiss();
                                        }
                                    }, 300);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });
                            // Removing the listener stops another drag from starting a second
                            // slide while the animation and the delayed dismissal are pending.
                            v.setOnTouchListener(null);
                        }
                    } else {
                        //Canceling the alarm
                        playSlideAnim(-startButton.getPaddingRight(), -startButton.getWidth(), new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Dismisses 300 ms after the slide ends with snoozed still false,
                                // so the listener sees a cancel.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), "Just hit the work out button later if you stop being lazy", Toast.LENGTH_SHORT).show();
                                        dismiss();
                                    }
                                }, 300);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        v.setOnTouchListener(null);
                    }
                }
                // Only a tap returns true; every other event returns false after being handled
                // here.
                return false;
            }
        });
        return root;
    }

    /**
     * Animates the horizontal padding offset from initialX to finalX over 150 ms, keeping left and
     * right padding mirrored.
     */
    private void playSlideAnim(int initialX, int finalX, Animator.AnimatorListener listener) {
        // Each animation frame writes the value to both paddings, so the offsets stay mirrored as
        // in the drag code, and the final value stays applied after the animation ends.
        ValueAnimator animator = ValueAnimator.ofInt(initialX, finalX);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                startButton.setPadding((Integer) valueAnimator.getAnimatedValue(), 0,
                        -((Integer) valueAnimator.getAnimatedValue()), 0);
            }
        });
        // The listener is optional: snap-back passes null, while snooze and cancel pass one that
        // acts when the slide ends.
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.setDuration(150);
        animator.start();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // snoozed is true only after the snooze path ran. A fragment made without a listener, or
        // recreated by the system, has none to tell.
        super.onDismiss(dialog);
        // The cast requires the listener to be a HomeActivity.AlarmDismissListener, whose
        // two-argument onDismiss also receives snoozed.
        if (mListener != null) {
            ((HomeActivity.AlarmDismissListener) mListener).onDismiss(dialog, snoozed);
        }
    }
}
