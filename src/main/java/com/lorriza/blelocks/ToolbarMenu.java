package com.lorriza.blelocks;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.lorriza.blelocks.activities.OnboardingActivity;
import com.lorriza.blelocks.group.LockGroup;

/**
 * This class controls the menu functions of the BLE Locks menu.
 */
public class ToolbarMenu {

    public ToolbarMenu() {

    }

    /**
     * Each id must be an ImageView in the activity's layout. findViewById returns null otherwise,
     * and setVisibility then throws. Every show method below sets all six toolbar icons, so
     * calling them in any order leaves only the named ones visible.
     */
    private void hideIcons(Activity activity, int... id) {
        for (int i : id) {
            ImageView img = (ImageView) activity.findViewById(i);
            img.setVisibility(View.GONE);
        }
    }

    /**
     * Hide all icons from view
     */
    public void hideAll(Activity activity) {
        hideIcons(activity, R.id.toolbar_settings_link, R.id.toolbar_about_link,
                R.id.toolbar_tutorial_link, R.id.toolbar_group_link, R.id.toolbar_edit_link,
                R.id.toolbar_delete_link);
    }

    /**
     * Show ONLY the about and group links in public view
     */
    public void showPublicMenu(final Activity ac) {
        // Hide settings, tutorial, edit and delete buttons.
        hideIcons(ac, R.id.toolbar_settings_link, R.id.toolbar_tutorial_link,
                R.id.toolbar_edit_link, R.id.toolbar_delete_link);
        // Inject custom functionality to about and groups links.
        final ImageView imgA = (ImageView) ac.findViewById(R.id.toolbar_about_link);
        imgA.setVisibility(View.VISIBLE);
        imgA.setOnClickListener(v -> {
            Intent i = new Intent(ac, AboutActivity.class);
            ac.startActivity(i);
        });

        final ImageView imgG = (ImageView) ac.findViewById(R.id.toolbar_group_link);
        imgG.setVisibility(View.VISIBLE);
        imgG.setOnClickListener(v -> {
            Intent i = new Intent(ac, GroupEditActivity.class);
            // Opened without a groupName extra, unlike the edit link. The result returns under
            // REQ_GROUP_EDIT, the same code showGroupEditMenu uses.
            ac.startActivityForResult(i, AppConstants.REQ_GROUP_EDIT);
        });
    }

    /**
     * Show ONLY the tutorial link in tutorial mode view
     */
    public void showTutorialMenu(final Activity ac) {
        hideIcons(ac, R.id.toolbar_settings_link, R.id.toolbar_about_link,
                R.id.toolbar_group_link, R.id.toolbar_edit_link, R.id.toolbar_delete_link);
        ImageView img = (ImageView) ac.findViewById(R.id.toolbar_tutorial_link);
        img.setVisibility(View.VISIBLE);
        img.setOnClickListener(v -> {
            Intent i = new Intent(ac, OnboardingActivity.class);
            ac.startActivity(i);
        });
    }

    /**
     * Show ONLY the settings link in lock-admin mode view
     */
    public void showAdminMenu(final Activity ac, final BleLockSession bl, final String addr) {
        hideIcons(ac, R.id.toolbar_about_link, R.id.toolbar_tutorial_link,
                R.id.toolbar_group_link, R.id.toolbar_edit_link, R.id.toolbar_delete_link);
        ImageView img = (ImageView) ac.findViewById(R.id.toolbar_settings_link);
        img.setVisibility(View.VISIBLE);
        img.setOnClickListener(v -> {
            Intent i = new Intent(ac, AdminVerificationActivity.class);
            // The admin screen receives the lock address under EXTRA_LOCK_ADDRESS, and its result
            // returns under REQ_VERIFY_ADMIN.
            i.putExtra(AppConstants.EXTRA_LOCK_ADDRESS, addr);
            ac.startActivityForResult(i, AppConstants.REQ_VERIFY_ADMIN);
        });
    }

    /**
     * Show ONLY the edit link in the group-edit view
     */
    public void showGroupEditMenu(final Activity ac, LockGroup group) {
        hideIcons(ac, R.id.toolbar_settings_link, R.id.toolbar_about_link,
                R.id.toolbar_tutorial_link, R.id.toolbar_group_link, R.id.toolbar_delete_link);
        final ImageView img;

        img = (ImageView) ac.findViewById(R.id.toolbar_edit_link);
        img.setVisibility(View.VISIBLE);
        img.setOnClickListener(v -> {
            Log.i("PS::ToolbarMenu", "Signal for group-edit activity received.");
            // The group name is read at click time, not when the menu is built, so a later change
            // to the group's value is picked up.
            String groupName = group.getKey();
            Intent i = new Intent(ac, GroupEditActivity.class);
            i.putExtra("groupName", groupName);
            ac.startActivityForResult(i, AppConstants.REQ_GROUP_EDIT);
        });
    }

    /**
     * Show the delete link in the group-edit view
     */
    public void showGroupDeleteMenu(final Activity ac, LockGroup group) {
        hideIcons(ac, R.id.toolbar_settings_link, R.id.toolbar_about_link,
                R.id.toolbar_tutorial_link, R.id.toolbar_group_link, R.id.toolbar_edit_link);
        final ImageView imgD;

        imgD = (ImageView) ac.findViewById(R.id.toolbar_delete_link);
        imgD.setVisibility(View.VISIBLE);
        imgD.setOnClickListener(v -> {
            Log.i("PS::ToolbarMenu", "Signal for group-delete activity received.");
            // Read at click time, as in showGroupEditMenu. The result returns under
            // REQ_GROUP_DELETE.
            String groupName = group.getKey();
            Intent i = new Intent(ac, GroupDeleteConfirmActivity.class);
            i.putExtra("groupName", groupName);
            ac.startActivityForResult(i, AppConstants.REQ_GROUP_DELETE);
        });
    }
}
