/*
 * Shows one exercise page of a timed workout: a rest countdown of 10 seconds, then an active
 * countdown of 30, with a tick sound each second and a ding when either reaches zero. The fragment
 * is its own Runnable, and a self-reposting handler chain drives the countdown. setUserVisibleHint
 * starts the chain when the page becomes current, setPaused stops and restarts it, and run() ends
 * it when the page is paused, hidden or finished. The image comes from sevenImages by frame
 * number, and two-frame entries alternate on each tick. When the active countdown ends, the
 * OnFinishListener is told so the pager can advance.
 */
package com.ralledex.exercisealarm;

import android.app.Activity;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caverock.androidsvg.SVGImageView;
import com.ralledex.exercisealarm.Objects.TheMediaPlayer;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ExerciseFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ExerciseFragment extends Fragment implements Runnable {
    /**
     * Length in ms of the background transition that starts just before rest turns into activity.
     */
    private static final int QUICK_TRANSITION_TIME = 300;
    private static final int COUNTDOWN_BASE_RESTING = 10;
    private static final int COUNTDOWN_BASE_ACTIVE = 30;
    private static final int MILLIS_PER_SECOND = 1000;
    /**
     * Prefix for the resting timer, so it reads like "in 9".
     */
    private static final String PRE_RESTING = "in ";
    private static final String PRE = "";
    private static final String SVG = ".svg";

    private static final String TITLE = "title";
    private static final String FRAME_NUMBER = "frame";
    private static final String TOTAL_FRAMES = "total";
    private static final String STATE_PARAM = "state";

    private static final int STATE_RESTING = 0;
    private static final int STATE_ACTIVE = 1;

    /**
     * How many ms before the switching tick the background transition starts.
     */
    private static final int PLAY_BEFORE_BY = 100;

    /**
     * Indexed by frameNumber - 1: a String is a still image and a String[] holds two frames that
     * alternate. The twelve entries cover frame numbers 1 to 12, and asset names get ".svg"
     * appended.
     */
    private static final Object[] sevenImages = {new String[]{"jacks_1", "jacks_2"}, "wallsit_1",
    new String[]{"pushups_1", "pushups_2"}, new String[]{"crunches_1", "crunches_2"}, new String[]{"chair_1","chair_2"},
    new String[]{"squats_1", "squats_2"}, new String[]{"tricep_1", "tricep_2"}, "plank_1", new String[]{"run_1", "run_2"},
    "lunges_1", new String[]{"pushups_1", "pushups_2"}, "plank_1"};
    private String exerciseTitle;
    /**
     * countdownTime holds the seconds left in the current state; exerciseState is STATE_RESTING or
     * STATE_ACTIVE.
     */
    private int frameNumber, totalFrames, countdownTime, exerciseState;
    private OnFragmentInteractionListener mListener;
    private OnFinishListener mFinishListener;

    private Handler handler;
    private ToolTipView toolTipView;
    private RelativeLayout backgroundLayout, imageContainer;
    private ToolTipRelativeLayout tooltipLayout;
    private SVGImageView exerciseImage;
    private ImageView infoImage;
    private TextView timerText, pauseText, stepNumber, titleText;
    private boolean paused = false;
    private boolean tooltipShown = false;
    private String imageName;

    /**
     * Arguments go in a Bundle, and onCreate reads them back; the finish listener is not among
     * them and must be set with setOnFinishListener.
     */
    public static ExerciseFragment newInstance(String exerciseTitle, int frameNumber,
                                               int totalFrames, int state) {
        ExerciseFragment fragment = new ExerciseFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, exerciseTitle);
        args.putInt(FRAME_NUMBER, frameNumber);
        args.putInt(TOTAL_FRAMES, totalFrames);
        args.putInt(STATE_PARAM, state);
        fragment.setArguments(args);
        Log.d("Arguments", args.toString());
        return fragment;
    }

    /**
     * Pages created through this overload start resting.
     */
    public static ExerciseFragment newInstance(String title, int frameNumber, int totalFrames) {
        return newInstance(title, frameNumber, totalFrames, STATE_RESTING);
    }

    public ExerciseFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            exerciseTitle = getArguments().getString(TITLE);
            frameNumber = getArguments().getInt(FRAME_NUMBER);
            totalFrames = getArguments().getInt(TOTAL_FRAMES);
            exerciseState = getArguments().getInt(STATE_PARAM);

            // frameNumber is 1-based, so it must run from 1 to the array length; frame 3 picks the
            // pushups pair.
            Object image = sevenImages[frameNumber - 1];
            if (image instanceof String) {
                imageName = (String) image;
            } else {
                // animated marks a two-frame entry, which run() toggles, starting from the first
                // frame.
                animated = true;
                animatedImages = (String[]) image;
                imageName = animatedImages[0];
            }
        }
        // Without arguments exerciseState stays 0, which is STATE_RESTING, so the countdown starts
        // at 10.
        countdownTime = exerciseState == STATE_RESTING ? COUNTDOWN_BASE_RESTING : COUNTDOWN_BASE_ACTIVE;
    }

    private boolean animated = false;
    private String[] animatedImages;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_exercise, container, false);
        backgroundLayout = (RelativeLayout) root.findViewById(R.id.background);
        imageContainer = (RelativeLayout) root.findViewById(R.id.imageContainer);
        titleText = (TextView) root.findViewById(R.id.exerciseTitle);
        timerText = (TextView) root.findViewById(R.id.timerText);
        pauseText = (TextView) root.findViewById(R.id.pauseText);
        stepNumber = (TextView) root.findViewById(R.id.stepNumber);
        // The view is built in code, loads imageName + ".svg" from the app's assets, and fills the
        // container's width.
        exerciseImage = new SVGImageView(getActivity());
        exerciseImage.setImageAsset(imageName + SVG);
        exerciseImage.setAdjustViewBounds(true);
        imageContainer.addView(exerciseImage, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        handler = new Handler();
        titleText.setText(exerciseTitle);
        // Resets countdownTime and the timer text for the current state, so a newly created view
        // starts its countdown from the base value.
        setState(exerciseState);
        Log.d("ExerciseFragment", "OnCreateView");

        // A tap anywhere on the page closes the tooltip if one is showing and toggles pause.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tooltipShown) {
                    toolTipView.remove();
                    tooltipShown = false;
                }
                setPaused(!paused);
            }
        });
        // Shows progress such as "3/12".
        stepNumber.setText(frameNumber + "/" + totalFrames);
        return root;
    }

    /**
     * Pausing stops the tick chain because run() doesn't repost while paused. Resuming restarts it
     * after 500 ms, dropping any tick still pending from before the pause, so one chain runs. The
     * paused != pause guard keeps repeated calls from starting a second chain.
     */
    private void setPaused(boolean pause) {
        if (paused != pause) {
            if (pause) {
                paused = true;
                pauseText.setText(getString(R.string.toUnpauseText));
            } else {
                paused = false;
                pauseText.setText(getString(R.string.toPauseText));
                handler.removeCallbacks(this);
                handler.postDelayed(this, 500);
            }
        }
    }

    public void setOnFinishListener(OnFinishListener listener) {
        mFinishListener = listener;
    }

    /**
     * Switching state restarts the countdown at its base: 30, shown as "30", for active, or 10,
     * shown as "in 10", for resting.
     */
    public void setState(int state) {
        Log.d("STate Active", "" + state);
        exerciseState = state;
        if (state == STATE_ACTIVE) {
            countdownTime = COUNTDOWN_BASE_ACTIVE;
            timerText.setText("" + countdownTime);
        } else {
            countdownTime = COUNTDOWN_BASE_RESTING;
            timerText.setText(PRE_RESTING + countdownTime);
        }
    }

    /**
     * Forwards the uri only when a listener is set; onDetach clears it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The handler may not exist yet if the pager marks the page visible before onCreateView.
        // The first tick is one second after the page becomes current, and a tick still pending
        // from an earlier visit is dropped, so one chain runs.
        if (isVisibleToUser) {
            if (handler == null) {
                handler = new Handler();
            }
            handler.removeCallbacks(this);
            handler.postDelayed(this, MILLIS_PER_SECOND);
        }
    }

    @Override
    public void run() {
        // A paused or hidden page, or one the pager has moved off, does not repost, which ends the
        // chain.
        if (!paused && isVisible() && getUserVisibleHint()) {
            // One decrement per tick, so resting counts from 10 to 0 in ten ticks.
            countdownTime--;
            // At zero a ding plays. An active page reports finish and stops, while a resting page
            // switches to active at 30 and keeps ticking.
            if (countdownTime == 0) {
                TheMediaPlayer.playDingSound();
                if (exerciseState != STATE_RESTING) {
                    //Notify of finish
                    mFinishListener.onFinish();
                    // Returning skips the repost and the image step, which ends the chain for this
                    // page.
                    return;
                } else {
                    setState(STATE_ACTIVE);
                }
            } else {
                TheMediaPlayer.playTickSound();
                if (exerciseState == STATE_RESTING) {
                    // With one second of rest left, the background transition is queued 900 ms
                    // ahead, 100 ms before the tick that switches to active; the cast requires the
                    // background to be a TransitionDrawable.
                    if (countdownTime == 1) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((TransitionDrawable) backgroundLayout.getBackground())
                                        .startTransition(QUICK_TRANSITION_TIME);
                            }
                        }, MILLIS_PER_SECOND - PLAY_BEFORE_BY);
                    }
                    timerText.setText(PRE_RESTING + countdownTime);
                } else {
                    timerText.setText("" + countdownTime);
                }
            }
            // Two-frame images flip 250 ms after each tick, so the image changes once per second.
            if (animated) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (imageName.equals(animatedImages[0])) {
                            imageName = animatedImages[1];
                        } else {
                            imageName = animatedImages[0];
                        }
                        exerciseImage.setImageAsset(imageName + SVG);
                    }
                }, 250);
            }
            // Reposting here keeps one tick per second for as long as the guard above holds.
            handler.postDelayed(this, MILLIS_PER_SECOND);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public interface OnFinishListener {
        void onFinish();
    }

}
