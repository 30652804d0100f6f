/*
 * Runs one launch of the whole app under Robolectric against PriceServer on the loopback address,
 * then dumps the visible text of the activity, the showing dialog and the latest toast. The
 * optional lookup drives the real dialogs and fields through clicks and editor actions. Between
 * steps it waits by sleeping and draining the main looper, so that network callbacks land.
 */
package com.lormedor.pricechecker;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import cn.pedant.SweetAlert.SweetAlertDialog;
import priceserver.PriceServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host (README: mvn -B test -Dtest=AppLauncher) with the price server
 * stand-in on 127.0.0.1: Robolectric creates App and launches MainActivity from the launcher
 * intent, and this prints what the screen shows. With -Dbarcode=... it then does what a user
 * does: server in the chooser, 127.0.0.1 in the connection dialog, Load and Save, the barcode
 * and Enter, and prints the screen again.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // Started before the activity so its first requests find the server; the finally block
        // stops it even when a step throws.
        PriceServer server = PriceServer.start();
        try {
            // The host's part: media info for MediaPlayer.create(R.raw.done).
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
            Context app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // setup() runs create, start and resume, so the start-up dialog is already showing
            // when the screen is printed.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            printScreen(activity);
            String barcode = System.getProperty("barcode");
            if (barcode != null) {
                lookUp(activity, barcode);
                printScreen(activity);
            }
        } finally {
            server.stop();
        }
    }

    private static void lookUp(MainActivity activity, String barcode) throws InterruptedException {
        SweetAlertDialog chooser = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        // Choosing id 100 and then Confirm opens DialogSettings, as the cast below requires.
        chooser.findViewById(100).performClick();
        chooser.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        DialogSettings settings = (DialogSettings) ShadowDialog.getLatestDialog();
        ((EditText) settings.findViewById(R.id.et_server_name)).setText("127.0.0.1");
        settings.findViewById(R.id.btn_connect).performClick();
        // Connect fills the companies, then the first company's branches; waiting for the branches
        // keeps Save from running before the lists exist.
        idleUntil(() -> ((Spinner) settings.findViewById(R.id.sp_branch)).getCount() > 0);
        settings.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        EditText field = activity.findViewById(R.id.editText1);
        field.setText(barcode);
        // The Done action starts the lookup, as Enter would.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TextView name = activity.findViewById(R.id.name);
        // The wait ends once the item name appears or a toast such as not found is shown.
        idleUntil(() -> name.length() > 0 || ShadowToast.shownToastCount() > 0);
    }

    /**
     * Runs at most 50 rounds of 20 ms, about one second. The sleep lets network threads answer,
     * and idle runs the callbacks they post. It gives up silently if the condition never holds.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void printScreen(MainActivity activity) {
        System.out.println("== screen");
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest one, so only a showing one is printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getLatestToast() != null)
            System.out.println("== toast\n" + ShadowToast.getTextOfLatestToast());
    }

    /**
     * Walks the views depth first. An invisible view hides its whole subtree, and an empty field
     * prints its hint in brackets.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().toString();
            if (shown.isEmpty() && text.getHint() != null)
                shown = "[" + text.getHint() + "]";
            if (!shown.isEmpty())
                System.out.println(shown);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
