/*
 * Onboarding page for locking: sets the page-four texts and background, a tap image on the second
 * overlay and the lock frame animation on the first. Because the second overlay has an image,
 * startAnimation runs the frame animation and starts the pulse loop. The loop re-enters this
 * override every 4000 ms through the callback the base class posts.
 */
package com.lorriza.blelocks.onboarding.pages;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lorriza.blelocks.R;
import com.lorriza.blelocks.onboarding.OnboardingPageFragment;

public class LockPageFragment extends OnboardingPageFragment {

    public static LockPageFragment newInstance() {
        return new LockPageFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        title.setText(getContext().getString(R.string.onboarding_title_page4));
        subtitle.setText(getContext().getString(R.string.onboarding_description_page4));
        background.setImageDrawable(getContext().getDrawable(R.drawable.page4));
        overlayBackground2.setImageDrawable(getContext().getDrawable(R.drawable.tap4));
        overlayBackground1.setAdjustViewBounds(true);
        overlayBackground1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        overlayBackground1.setImageDrawable(getContext().getDrawable(R.drawable.animation_lock));
    }

    /**
     * Unlike the base version, this casts without a type check, so it relies on the first overlay
     * holding an AnimationDrawable.
     */
    @Override
    public void startAnimation() {
        ((AnimationDrawable) overlayBackground1.getDrawable()).start();
        if (overlayBackground2.getDrawable() != null) {
            handler.removeCallbacksAndMessages(null);
            animateOverlay();
        }
    }

}
