/*
 * Each test starts PriceServer on the loopback address and resets the static Settings. It then
 * either drives DialogSettings by hand or stores server mode and launches MainActivity, and waits
 * for Retrofit callbacks by sleeping and draining the main looper. The lookups check login on
 * first use, session reuse, and logging in again after a stale session or a failed lookup. They
 * also check the messages for a refused login, a failed login and missing settings. The last test
 * calls RequestsInterface directly and reads the Gson result classes.
 */
package com.lormedor.pricechecker;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lormedor.pricechecker.Retrofit.Branches;
import com.lormedor.pricechecker.Retrofit.ConnectionResponse;
import com.lormedor.pricechecker.Retrofit.ItemResult;
import com.lormedor.pricechecker.Retrofit.RequestsInterface;
import com.lormedor.pricechecker.Retrofit.RetrofitClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import cn.pedant.SweetAlert.SweetAlertDialog;
import priceserver.PriceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Server connection settings, server price check, session close and the price server API, against
 * the price server stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private PriceServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void reset() throws Exception {
        // Settings fields are static and shared by all tests, so every one is reset before the
        // server starts.
        Settings.settingOption = 0;
        Settings.compId = -1;
        Settings.branchId = 0;
        Settings.server_name = Settings.usr_name = Settings.pwd = Settings.session_id = null;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        server = PriceServer.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Server mode as DialogSettings saves it, then the app started. */
    private void launch(String user, String password, int company, int branch) {
        // Stored through saveSettings so MainActivity reads server mode on start, with the base
        // URL set the same way DialogSettings.save sets it.
        Settings.settingOption = 1;
        Settings.server_name = "127.0.0.1";
        Settings.usr_name = user;
        Settings.pwd = password;
        Settings.compId = company;
        Settings.branchId = branch;
        new Settings(RuntimeEnvironment.getApplication()).saveSettings();
        RetrofitClient.changeApiBaseUrl(Settings.server_name);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs up to 500 rounds of 20 ms, about ten seconds, then fails the test if the condition
        // still does not hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void enter(String text) {
        EditText field = activity.findViewById(R.id.editText1);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private String shown(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String latestDialogText() {
        return ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText();
    }

    @Test
    public void connectionDialogListsCompaniesAndBranchesAndSaves() throws Exception {
        // With the server down, Connect fails and shows load_failed.
        server.stop();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SweetAlertDialog chooser = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        chooser.findViewById(100).performClick();
        chooser.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        DialogSettings dialog = (DialogSettings) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_server_name)).setText("127.0.0.1");
        dialog.findViewById(R.id.btn_connect).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(activity.getString(R.string.load_failed), ShadowToast.getTextOfLatestToast());

        // Restarted on the same port; the dialog stays open and Connect is tapped again.
        server = PriceServer.start();
        ((EditText) dialog.findViewById(R.id.et_user_name)).setText("cashier");
        ((EditText) dialog.findViewById(R.id.et_password)).setText("1234");
        dialog.findViewById(R.id.btn_connect).performClick();
        Spinner companies = dialog.findViewById(R.id.sp_company);
        Spinner branches = dialog.findViewById(R.id.sp_branch);
        waitFor(() -> companies.getCount() == 2);
        assertEquals("Main Market", companies.getItemAtPosition(0));
        // The first company's branches arrive without a selection. Selecting the second company
        // replaces them with its single branch.
        waitFor(() -> branches.getCount() == 2);
        companies.setSelection(1);
        waitFor(() -> branches.getCount() == 1 && branches.getItemAtPosition(0).equals("Corner"));
        dialog.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();

        SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("127.0.0.1", saved.getString("serverIp", null));
        assertEquals("cashier", saved.getString("user_name1", null));
        assertEquals("1234", saved.getString("password1", null));
        // Company index 1 was selected, so its id 2 is stored; branch index 0 gives id 1.
        assertEquals(2, saved.getInt("compId", 0));
        assertEquals(1, saved.getInt("branchId", 0));
        assertEquals(1, saved.getInt("settingOption", 0));
        // The bare server name became a full URL with port 8282.
        assertEquals("http://127.0.0.1:8282/", RetrofitClient.BASE_URL);
        assertEquals("", Settings.session_id);
    }

    @Test
    public void serverLookupShowsItemAndReusesSession() throws Exception {
        launch("cashier", "1234", 1, 2);
        // The first lookup logs in, and the session is stored with the dssession= prefix.
        enter("6001");
        waitFor(() -> shown(R.id.name).equals("Milk 1L"));
        assertEquals("2.5", shown(R.id.price));
        // This item has an image, so its card becomes visible.
        waitFor(() -> activity.findViewById(R.id.item_image_card).getVisibility() == View.VISIBLE);
        String session = Settings.session_id;
        assertTrue(session.startsWith("dssession="));

        enter("6002");
        waitFor(() -> shown(R.id.name).equals("Bread"));
        assertEquals("1.75", shown(R.id.price));
        // An item without an image hides the card, and the session is reused rather than replaced.
        waitFor(() -> activity.findViewById(R.id.item_image_card).getVisibility() == View.GONE);
        assertEquals(session, Settings.session_id);

        enter("999");
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(activity.getString(R.string.not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cv_cardview).getVisibility());
    }

    @Test
    public void refusedLoginStaleSessionAndMissingSettings() throws Exception {
        // A wrong password ends in the user name error dialog.
        launch("cashier", "wrong", 1, 1);
        enter("6001");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && activity.getString(R.string.msg_user_name_error).equals(latestDialogText()));

        // A login the server refuses for branch 9 shows try again and leaves the session cleared.
        launch("cashier", "1234", 1, 9);
        enter("6001");
        waitFor(() -> activity.getString(R.string.try_again_msg).equals(latestDialogText()));
        assertEquals("", Settings.session_id);

        launch("cashier", "1234", 1, 1);
        // A stale session is replaced by a new login, and the lookup still succeeds.
        Settings.session_id = "dssession=stale";
        enter("6003");
        waitFor(() -> shown(R.id.name).equals("Olive oil"));
        assertTrue(!Settings.session_id.equals("dssession=stale"));

        // With company -1 stored, entering a barcode opens DialogSettings instead of a lookup.
        launch("cashier", "1234", -1, 1);
        enter("6003");
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogSettings);

        // With option 0 no lookup runs, and the enter_setting toast appears.
        Settings.settingOption = 0;
        new Settings(activity).saveSettings();
        enter("6003");
        assertEquals(activity.getString(R.string.enter_setting), ShadowToast.getTextOfLatestToast());
    }

    /** A server that logs in but fails every lookup: with no body (500), then with a body that is no result. */
    @Test
    public void failingLookupLogsInAgainOnlyOnce() throws Exception {
        server.stop();
        AtomicInteger lookups = new AtomicInteger();
        String[] itemBody = {""};
        // Takes PriceServer's port. Every login succeeds with session s, and each ItemPrice
        // request is counted and answered with itemBody.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PriceServer.PORT), 0);
        failing.createContext("/", exchange -> {
            byte[] body = "{\"result\":[{\"result\":\"success\",\"session\":\"s\"}]}".getBytes();
            if (exchange.getRequestURI().getPath().contains("ItemPrice")) {
                lookups.incrementAndGet();
                body = itemBody[0].getBytes();
            }
            // An empty body is sent as status 500 with no content; anything else is sent as 200.
            exchange.sendResponseHeaders(body.length == 0 ? 500 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        try {
            launch("cashier", "1234", 1, 1);
            enter("6001");
            // The first lookup fails, the app logs in again and retries once, then shows try
            // again: two lookups in all.
            waitFor(() -> ShadowDialog.getLatestDialog() != null
                    && activity.getString(R.string.try_again_msg).equals(latestDialogText()));
            // Settling gives any further retry time to show up in the count.
            settle();
            assertEquals(2, lookups.get());

            lookups.set(0);
            // A 200 answer whose body is a JSON array rather than the expected object also fails,
            // again with exactly one retry and the home card left visible.
            itemBody[0] = "[]";
            enter("6002");
            waitFor(() -> lookups.get() == 2);
            settle();
            assertEquals(2, lookups.get());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.cv_cardview).getVisibility());
        } finally {
            failing.stop(0);
        }
    }

    /**
     * About half a second of sleeping and idling.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void pauseClosesTheSessionOnTheServer() throws Exception {
        launch("cashier", "1234", 1, 1);
        enter("6001");
        waitFor(() -> shown(R.id.name).equals("Milk 1L"));
        String session = Settings.session_id;
        // Pausing the activity closes the session, and Settings.session_id is emptied.
        controller.pause();
        waitFor(() -> "".equals(Settings.session_id));

        // Reusing the closed session gets no body, so the server has really ended it.
        Settings.session_id = session;
        RequestsInterface api = RetrofitClient.getRetrofitInstance().create(RequestsInterface.class);
        assertNull(api.getItemResult(Settings.MaterialURL + "6001").execute().body());
    }

    @Test
    public void apiCallsParseIntoResultClassesWithAuthHeaders() throws Exception {
        // A bare host name; changeApiBaseUrl builds the full URL with scheme and port.
        RetrofitClient.changeApiBaseUrl("127.0.0.1");
        RequestsInterface api = RetrofitClient.getRetrofitInstance().create(RequestsInterface.class);
        assertEquals("Corner Shop", api.getCompanies(Settings.companiesUrl).execute().body().getResult().get(1).getCompanyname());
        Branches branch = api.getBranches(Settings.branchesUrl + 1).execute().body().getResult().get(1);
        assertEquals(2, branch.getBranch_id());
        assertEquals("Airport", branch.getBranchname());

        // The first entry of the login answer holds the session, which the later calls carry in
        // the dssession= form.
        ConnectionResponse login = api.getConnection(Settings.connectionUrl + "1/2/1/1/").execute().body().getResult().get(0);
        assertEquals("success", login.getResult());
        Settings.session_id = "dssession=" + login.getSession();
        ItemResult item = api.getItemResult(Settings.MaterialURL + "6001").execute().body().getResult().get(0);
        assertEquals(Integer.valueOf(1), item.getMatid());
        assertEquals(2.5, item.getMatprice(), 0);
        assertEquals("Milk 1L", item.getValue());
        String image = api.getImageResult(Settings.MaterialImageUrl + item.getMatid()).execute().body().getResult().get(0);
        // The image is Base64 text; bytes 1 to 3 of the decoded data spell PNG, the start of a PNG
        // file's signature.
        assertEquals("PNG", new String(android.util.Base64.decode(image, 0), 1, 3));

        // Closing succeeds, after which the same session is refused.
        assertTrue(api.closeConnection(Settings.closeSessionUrl).execute().isSuccessful());
        assertNull(api.getItemResult(Settings.MaterialURL + "6001").execute().body());
    }
}
