/*
 * Shows the last page of a workout pager. Its button clears back to a home screen and finishes the
 * workout screen. The first time the page becomes visible, it adds one workout through
 * TheScheduler. The recorded flag keeps repeated visibility changes on this instance from counting
 * that workout twice.
 */
package com.ralledex.exercisealarm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The last page of a workout: records the workout once it is shown and leads back home.
 */
public class EndFragment extends Fragment {

    /**
     * Set on the first visible hint and never cleared, so this fragment instance adds at most one
     * workout even if the user swipes away and back.
     */
    private boolean recorded = false;

    public static EndFragment newInstance() {
        return new EndFragment();
    }

    public EndFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_end, container, false);
        root.findViewById(R.id.home_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing to the home screen recreates it, so it shows the new counts.
                Intent intent = new Intent(getActivity(), HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                getActivity().finish();
            }
        });
        return root;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager builds this page beside the last exercise; only reaching it counts.
        if (isVisibleToUser && !recorded) {
            recorded = true;
            TheScheduler.getScheduler(getActivity()).addWorkout();
        }
    }
}
