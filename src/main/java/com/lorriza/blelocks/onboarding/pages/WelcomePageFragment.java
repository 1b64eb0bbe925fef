/*
 * First onboarding page: sets only the page-one title, subtitle and background and leaves both
 * overlays as the shared layout defines them, so any animation here depends on that layout.
 */
package com.lorriza.blelocks.onboarding.pages;

import android.os.Bundle;
import android.view.View;

import com.lorriza.blelocks.R;
import com.lorriza.blelocks.onboarding.OnboardingPageFragment;

public class WelcomePageFragment extends OnboardingPageFragment {

    public static WelcomePageFragment newInstance() {
        return new WelcomePageFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        title.setText(getContext().getString(R.string.onboarding_title_page1));
        subtitle.setText(getContext().getString(R.string.onboarding_description_page1));
        background.setImageDrawable(getContext().getDrawable(R.drawable.page1));
    }

}
