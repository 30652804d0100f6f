/*
 * Robolectric tests of how the app starts. The first test launches through the package's launcher
 * intent with option 0. It expects the App instance and its statics to be set up, the card view
 * shown over a hidden main layout, a notification posted and the chooser dialog open. The second
 * test cancels the chooser, reopens it with LoadSetting and picks an option. It then expects
 * option 1 in the default preferences and a DialogSettings shown. Dialogs are read through
 * ShadowDialog.getLatestDialog, so each check depends on which dialog was shown last.
 */
package com.lormedor.pricechecker;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import cn.pedant.SweetAlert.SweetAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start and the data-source chooser's server and cancel paths.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsAppAndOpensChooserOnFirstRun() {
        // Sets the static option before the activity is built, so the outcome does not depend on a
        // value left by another test.
        Settings.settingOption = 0;
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() drives the activity through create, start, resume and visible, so anything shown
        // during startup exists before the asserts.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertTrue(app instanceof App);
        assertNotNull(App.language);
        assertNotNull(App.getPrivateAppContext());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cv_cardview).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.activity_main).getVisibility());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first posted notification is checked; if none was posted, get(0) throws instead
        // of failing an assert.
        assertEquals(app.getString(R.string.clicktochange),
                shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
        // The cast fails with ClassCastException if the latest dialog is of another type.
        SweetAlertDialog chooser = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        assertEquals(app.getString(R.string.change_default_setting), chooser.getTitleText());
    }

    @Test
    public void chooserCancelClosesItAndServerChoiceOpensConnectionDialog() {
        Settings.settingOption = 2;
        // This launch uses an explicit intent with the "notset" extra rather than the launcher
        // intent of the first test.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("notset", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        SweetAlertDialog chooser = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        chooser.getButton(SweetAlertDialog.BUTTON_CANCEL).performClick();
        // Advances the main looper by one second so posted and timed work runs before the dialog
        // is checked, in case closing is not immediate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(chooser.isShowing());

        // Calling LoadSetting again opens a new chooser, which the next line picks up as the
        // latest dialog.
        activity.LoadSetting();
        chooser = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the chooser's view with id 100, which the test then expects to store option 1.
        chooser.findViewById(100).performClick();
        chooser.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        // getInt defaults to 0, so a key that was never written also fails this check.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("settingOption", 0));
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogSettings);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
