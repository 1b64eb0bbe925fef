/*
 * Drives the app's screens and its Bluetooth service under Robolectric along the path a user
 * takes. The path runs launcher to splash, splash to onboarding or the phone-number screen, phone
 * number to the lock list, and the list to about. Starts are checked through the intents each
 * activity records, after running the main looper wherever the code posts delayed or queued work.
 * The service test feeds GATT callbacks by hand and reads back the broadcasts they produce.
 * `LockRig.resetStatics` runs after every test, since preferences, the lock machine and other
 * singletons are shared across screens.
 */
package com.lorriza.blelocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.graphics.drawable.AnimationDrawable;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorriza.blelocks.activities.DeviceScanActivity;
import com.lorriza.blelocks.activities.OnboardingActivity;
import com.lorriza.blelocks.activities.PhoneNoActivity;
import com.lorriza.blelocks.activities.SplashActivity;
import com.lorriza.blelocks.app.App;
import com.lorriza.blelocks.components.AppComponents;
import com.lorriza.blelocks.onboarding.OnboardingPageFragment;
import com.lorriza.blelocks.view.PageIndicator;

import java.lang.reflect.Field;
import java.util.UUID;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartGoesFromTheLauncherToOnboarding() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // The splash screen is the first match for the launcher intent.
        assertEquals(SplashActivity.class.getName(), launchers.get(0).activityInfo.name);

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash moves on only after the looper has advanced, so without this idle no next
        // activity would be recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // On fresh preferences the first start goes to onboarding.
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
    }

    @After
    public void tearDown() throws Exception {
        LockRig.resetStatics();
    }

    private static String started(Activity activity) {
        // The short class name is relative to the package, hence values such as
        // ".activities.PhoneNoActivity". This throws if the activity started nothing.
        return shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName();
    }

    @Test
    public void laterStartsGoToThePhoneNumber() {
        // Fresh preferences report `first_time` as true, and setting it to false sends the splash
        // to the phone-number screen instead of onboarding.
        assertTrue(AppComponents.getInstance().getBoolean("first_time"));
        AppComponents.getInstance().putBoolean("first_time", false);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(".activities.PhoneNoActivity", started(splash));
        // Starting the splash must write at least one entry under the lifecycle log tag.
        assertFalse(ShadowLog.getLogsForTag("PS::LIFECYCLE").isEmpty());
        // The app must have set up its preferences and BLE manager by this point.
        assertTrue(App.preferences != null && App.getInstance().bleManager != null);
    }

    @Test
    public void onboardingShowsFivePagesAndEndsOnThePhoneNumber() throws Exception {
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        ViewPager pager = onboarding.findViewById(R.id.pager);
        int[] titles = {R.string.onboarding_title_page1, R.string.onboarding_title_page2, R.string.onboarding_title_page3,
                R.string.onboarding_title_page4, R.string.onboarding_title_page6};
        int[] pictures = {R.drawable.page1, R.drawable.page2, R.drawable.page3, R.drawable.page4, R.drawable.page6};
        // The indicator's current page is private, so it is read by reflection.
        Field current = PageIndicator.class.getDeclaredField("currentPage");
        current.setAccessible(true);
        ImageView next = onboarding.findViewById(R.id.next);
        // Five pages are checked. The fifth uses the page6 title and picture, and only that last
        // page shows the check icon instead of the forward arrow.
        for (int page = 0; page < 5; page++) {
            assertEquals(page, pager.getCurrentItem());
            assertEquals(page, current.get(onboarding.findViewById(R.id.indicator)));
            OnboardingPageFragment fragment = (OnboardingPageFragment) ((com.lorriza.blelocks.adapters.TabsPagerAdapter) pager.getAdapter()).getItem(page);
            assertEquals(onboarding.getString(titles[page]), ((TextView) fragment.getView().findViewById(R.id.title)).getText().toString());
            assertEquals(pictures[page], shadowOf(((ImageView) fragment.getView().findViewById(R.id.background)).getDrawable()).getCreatedFromResId());
            assertEquals(page == 4 ? R.drawable.ic_check : R.drawable.ic_arrow_forward, shadowOf(next.getDrawable()).getCreatedFromResId());
            if (page < 4) {
                next.performClick();
                // The click's page change is settled on the looper before the next page's pager
                // position and indicator are checked.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // The lock page's frames ran when it was reached; leaving stops them.
        OnboardingPageFragment lockPage = (OnboardingPageFragment) ((com.lorriza.blelocks.adapters.TabsPagerAdapter) pager.getAdapter()).getItem(3);
        // The animation is started by hand here, so the test can assert that `onPause` stops a
        // running frame animation.
        lockPage.startAnimation();
        AnimationDrawable frames = (AnimationDrawable) ((ImageView) lockPage.getView().findViewById(R.id.overlay_background1)).getDrawable();
        assertTrue(frames.isRunning());
        lockPage.onPause();
        assertFalse(frames.isRunning());

        // On the last page, "next" opens the phone-number screen and finishes onboarding. "Skip"
        // does the same from any page.
        next.performClick();
        assertEquals(".activities.PhoneNoActivity", started(onboarding));
        assertTrue(onboarding.isFinishing());
        OnboardingActivity skipped = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        skipped.findViewById(R.id.skip).performClick();
        assertEquals(".activities.PhoneNoActivity", started(skipped));
    }

    @Test
    public void thePhoneNumberIsSavedOnceAndOpensTheList() {
        PhoneNoActivity phone = Robolectric.buildActivity(PhoneNoActivity.class).setup().get();
        EditText input = phone.findViewById(R.id.name_or_number_edit);
        // An empty field registers nothing.
        phone.findViewById(R.id.phone_no_submit_button).performClick();
        assertNull(App.preferences.getString("phoneNumber", null));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        input.setText("+3460012345678");
        // The field keeps only its first 12 characters, so the 14 typed ones become
        // "+34600123456".
        assertEquals("+34600123456", input.getText().toString());
        phone.findViewById(R.id.phone_no_submit_button).performClick();
        // The number is stored when submitted, before the dialog is confirmed. Confirming then
        // opens the lock list and finishes this screen.
        assertEquals("+34600123456", App.preferences.getString("phoneNumber", null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(".activities.DeviceScanActivity", started(phone));
        assertTrue(phone.isFinishing());

        // Only `create()` is run. Once a number is saved, the screen finishes at once and goes
        // straight to the list.
        PhoneNoActivity again = Robolectric.buildActivity(PhoneNoActivity.class).create().get();
        assertTrue(again.isFinishing());
        assertEquals(".activities.DeviceScanActivity", started(again));
    }

    @Test
    public void aboutShowsItsPageAndLinksToTheTutorial() {
        LockRig.prepareMachine();
        DeviceScanActivity list = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        list.findViewById(R.id.toolbar_about_link).performClick();
        Intent about = shadowOf(list).getNextStartedActivity();
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The about page loads its content from the bundled about.html asset.
        assertEquals("file:///android_asset/about.html", shadowOf((WebView) screen.findViewById(R.id.about_content_web_view)).getLastLoadedUrl());
        screen.findViewById(R.id.toolbar_tutorial_link).performClick();
        assertEquals(".activities.OnboardingActivity", started(screen));
    }

    @Test
    public void theBleServiceBroadcastsWhatItsLockSends() {
        LockRig.prepareMachine();
        org.robolectric.android.controller.ServiceController<BluetoothLeService> controller =
                Robolectric.buildService(BluetoothLeService.class).create();
        BluetoothLeService service = controller.get();
        IBinder binder = service.onBind(new Intent(service, BluetoothLeService.class));
        assertEquals(service, ((LocalBinder) binder).service);

        assertTrue(service.connect("AA:BB:CC:DD:EE:01"));
        BluetoothGatt gatt = service.bluetoothGatt;
        // The shadow keeps the callback passed when connecting, so the test can drive GATT events
        // without a device.
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        callback.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED);
        // The service tracks its own connection state, which the connected callback moves to 2.
        assertEquals(2, service.connectionState);
        BluetoothGattCharacteristic value = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        // The data broadcast carries the value as text, then a newline, then each byte in hex
        // followed by a space: "12\n31 32 ".
        value.setValue(new byte[]{'1', '2'});
        callback.onCharacteristicChanged(gatt, value);
        callback.onCharacteristicWrite(gatt, value, BluetoothGatt.GATT_SUCCESS);
        // A failed service discovery sends nothing, which is why exactly four broadcasts are
        // expected below.
        callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
        callback.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
        java.util.List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.example.bluetooth.le.ACTION_GATT_CONNECTED", sent.get(0).getAction());
        assertEquals("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", sent.get(1).getAction());
        assertEquals("12\n31 32 ", sent.get(1).getStringExtra("com.example.bluetooth.le.EXTRA_DATA"));
        assertEquals("com.example.bluetooth.le.ACTION_DATA_WRITE", sent.get(2).getAction());
        assertEquals("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED", sent.get(3).getAction());
        assertEquals(4, sent.size());

        // A failed write shows a toast and is not counted among the broadcasts checked above.
        callback.onCharacteristicWrite(gatt, value, BluetoothGatt.GATT_FAILURE);
        assertEquals("Errror while writing to lock!", ShadowToast.getTextOfLatestToast());
        // Unbinding closes the GATT connection and clears the service's reference to it.
        controller.unbind();
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(service.bluetoothGatt);
    }
}
