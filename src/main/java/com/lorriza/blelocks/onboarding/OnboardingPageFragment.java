/*
 * Base onboarding page that inflates a shared layout with a title, subtitle, background and two
 * overlay images, which subclasses fill in after calling super.onViewCreated. startAnimation runs
 * the first overlay's frame animation. When the second overlay has an image, it also pulses that
 * overlay and re-posts itself on the handler after delay milliseconds, forming a loop.
 * stopAnimation, also run on pause, halts both. The view fields are set only in onViewCreated, so
 * the animation methods need a created view.
 */
package com.lorriza.blelocks.onboarding;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorriza.blelocks.R;

public class OnboardingPageFragment extends Fragment {

    /**
     * Loop period in milliseconds; subclasses may change it in onViewCreated.
     */
    protected long delay = 4000;
    Animation pulseAnimation;
    /**
     * Holds the pending loop restart for this page, so clearing all its callbacks ends the loop.
     */
    protected final Handler handler = new Handler();;
    protected ImageView background;
    protected ImageView overlayBackground1;
    protected ImageView overlayBackground2;
    protected TextView title;
    protected TextView subtitle;

    public OnboardingPageFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_onboard_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        title = view.findViewById(R.id.title);
        subtitle = view.findViewById(R.id.subtitle);
        background = view.findViewById(R.id.background);
        overlayBackground1 = view.findViewById(R.id.overlay_background1);
        overlayBackground2 = view.findViewById(R.id.overlay_background2);
        pulseAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.animation_pulse);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void startAnimation() {
        if (overlayBackground1.getDrawable() != null && overlayBackground1.getDrawable() instanceof AnimationDrawable) {
            ((AnimationDrawable) overlayBackground1.getDrawable()).start();
        }
        if (overlayBackground2.getDrawable() != null) {
            // Dropping any pending restart first keeps a repeated call from stacking two loops on
            // the handler.
            handler.removeCallbacksAndMessages(null);
            animateOverlay();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopAnimation();
    }

    public void stopAnimation() {
        if (overlayBackground1.getDrawable() != null && overlayBackground1.getDrawable() instanceof AnimationDrawable) {
            ((AnimationDrawable) overlayBackground1.getDrawable()).stop();
        }
        // Cleared unconditionally, so any pulse loop ends whatever the overlays hold.
        handler.removeCallbacksAndMessages(null);
    }

    protected void animateOverlay() {
        overlayBackground2.setVisibility(View.INVISIBLE);
        overlayBackground2.startAnimation(pulseAnimation);

        // Restart the page animation after the delay, looping the pulse
        handler.postDelayed(this::startAnimation, delay);
    }

}
