/*
 * Drives MainActivity from the start-up chooser, through the sheet help and the file picker, into
 * the Excel import. It then checks notifications, toasts, the stored option and the local
 * database. Storage permission is granted or refused through Robolectric, and the picker's result
 * is handed back by hand. The import's background work is held in a paused executor until the test
 * releases it, so the states before and after onPostExecute can be seen in turn.
 */
package com.lormedor.pricechecker;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import cn.pedant.SweetAlert.SweetAlertDialog;
import lib.folderpicker.FolderPicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chooser's Excel path, the Excel import and the local price check, through MainActivity and
 * the FolderPicker stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ExcelTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * AsyncTask work waits here until runAll, which lets a test see the downloading notification
     * before the import finishes.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // Settings fields are static and outlive a test, so each launch starts from option 0.
        Settings.settingOption = 0;
        // Must be set before launch so the import's task goes to the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
    }

    /**
     * Runs what has been posted to the main looper, such as onPostExecute or a dismissal's
     * follow-up.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooser (opened again by a tap on the settings notification) -> Excel -> OK, then OK on the sheet help. */
    private void chooseExcel() {
        // After an earlier import the chooser is dismissed. Delivering the content intent of the
        // clicktochange notification as a new intent shows it again.
        if (!ShadowDialog.getLatestDialog().isShowing()) {
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification posted : shadowOf(manager).getAllNotifications())
                if (app.getString(R.string.clicktochange).equals(posted.extras.getString(Notification.EXTRA_TITLE)))
                    controller.newIntent(shadowOf(posted.contentIntent).getSavedIntent());
        }
        SweetAlertDialog chooser = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        // Choosing id 101 and then Confirm must show the sheet help, which is checked by its text.
        chooser.findViewById(101).performClick();
        chooser.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        SweetAlertDialog help = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.excel_settings), help.getContentText());
        help.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        // After this, MainActivity has either requested storage or started the picker, depending
        // on the grant.
        idle();
    }

    /**
     * Picks the file named in the picker that MainActivity started and hands the result back, as
     * Android does; rows null writes a file that is no workbook. The import runs up to
     * onPostExecute.
     */
    private void importSheet(String name, Object[]... rows) throws IOException {
        // Granted first so the help's OK starts the picker directly instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        chooseExcel();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The file is written into the folder the picker was told to list, so it appears among its
        // entries.
        File dir = new File(started.intent.getStringExtra("location"));
        dir.mkdirs();
        File file = new File(dir, name);
        if (rows == null) {
            Files.write(file.toPath(), "not a workbook".getBytes());
        } else {
            try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
                org.apache.poi.ss.usermodel.Sheet sheet = book.createSheet();
                for (int r = 0; r < rows.length; r++) {
                    Row row = sheet.createRow(r);
                    for (int c = 0; c < rows[r].length; c++) {
                        // Numbers become numeric cells, so 3 and 222 are stored as doubles;
                        // anything else is cast to a String.
                        if (rows[r][c] instanceof Number)
                            row.createCell(c).setCellValue(((Number) rows[r][c]).doubleValue());
                        else
                            row.createCell(c).setCellValue((String) rows[r][c]);
                    }
                }
                book.write(out);
            }
        }
        // Built from the same intent so it lists the same folder; the first child of its content
        // view is the entry list.
        ActivityController<FolderPicker> picker = Robolectric.buildActivity(FolderPicker.class, started.intent).setup();
        ListView files = (ListView) ((ViewGroup) picker.get().findViewById(android.R.id.content)).getChildAt(0);
        // Clicking the entry equal to name is what makes the picker set its result.
        for (int i = 0; i < files.getCount(); i++)
            if (files.getItemAtPosition(i).equals(name))
                shadowOf(files).performItemClick(i);
        // Delivers the picker's result code and intent to MainActivity, which starts the import.
        shadowOf(activity).receiveResult(started.intent, shadowOf(picker.get()).getResultCode(),
                shadowOf(picker.get()).getResultIntent());
        // Runs the background half of the import; its onPostExecute is only posted, so callers
        // idle next.
        background.runAll();
    }

    private Notification notification(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    /**
     * Reads the database directly, bypassing the screen; null means no row has that barcode.
     */
    private static Items lookUp(String barcode) {
        return new LocalDBHelper(RuntimeEnvironment.getApplication(), "CachedDatabase", null, 2).selectItemByBarcode(barcode);
    }

    /**
     * The Done editor action starts the lookup, and idle then lets the local result reach the
     * views.
     */
    private void enter(String text) {
        EditText field = activity.findViewById(R.id.editText1);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    private String shown(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void excelChoiceAsksForStorageThenOpensPicker() {
        chooseExcel();
        // Without a grant, choosing Excel requests storage first.
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Drains anything already started, so the next read sees only what the grant starts.
        shadowOf(activity).getNextStartedActivityForResult();

        activity.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FolderPicker.class.getName(), picker.getComponent().getClassName());
        assertTrue(picker.getBooleanExtra("pickFiles", false));

        FolderPicker back = Robolectric.buildActivity(FolderPicker.class, picker).setup().get();
        // Going back leaves without a picked file, which MainActivity reports as not restored.
        back.onBackPressed();
        shadowOf(activity).receiveResult(picker, shadowOf(back).getResultCode(), shadowOf(back).getResultIntent());
        assertEquals(app.getString(R.string.not_restored), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importReplacesTableSkippingOnlyAHeaderRow() throws IOException {
        // The header text in the first row is dropped, so looking up Barcode finds nothing. A
        // numeric cell 222 still matches the barcode text 222, and 2.5 reads back as 2.5.
        importSheet("items.xlsx", new Object[]{"Name", "Price", "Barcode"},
                new Object[]{"Milk", 2.5, "111"}, new Object[]{"Bread", 3, 222});
        assertEquals(app.getString(R.string.downloading), notification(1).extras.getString(Notification.EXTRA_TITLE));
        // Only after onPostExecute runs does the notification show done, with option 2 stored and
        // the success toast shown.
        idle();
        assertEquals(2, Settings.settingOption);
        assertEquals(app.getString(R.string.done), notification(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.restored_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals("2.5", lookUp("111").getMaterial_price());
        assertEquals("Bread", lookUp("222").getMaterial_aname());
        assertNull(lookUp("Barcode"));

        // A first row of data is kept, and the rows of the earlier file are gone, so each import
        // replaces the table.
        importSheet("more.xlsx", new Object[]{"Tea", 4, "333"}, new Object[]{"Rice", 1.25, "444"});
        idle();
        assertEquals("Tea", lookUp("333").getMaterial_aname());
        assertEquals("1.25", lookUp("444").getMaterial_price());
        assertNull(lookUp("111"));
    }

    @Test
    public void badFileReportsErrorAndKeepsTable() throws IOException {
        importSheet("items.xlsx", new Object[]{"Milk", 2.5, "111"});
        idle();
        // A file that is no workbook sets the error notification and toast but leaves the earlier
        // rows in place.
        importSheet("bad.xlsx", (Object[][]) null);
        idle();
        assertEquals(app.getString(R.string.error), notification(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.not_restored), ShadowToast.getTextOfLatestToast());
        assertEquals("Milk", lookUp("111").getMaterial_aname());
    }

    @Test
    public void localLookupShowsItemThenReturnsHome() throws Exception {
        importSheet("items.xlsx", new Object[]{"Milk", 2.5, "123"});
        idle();

        enter("999");
        // An unknown barcode toasts not found and leaves the home card visible.
        assertEquals(app.getString(R.string.not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cv_cardview).getVisibility());

        // Arabic-Indic digits are matched as the barcode 123.
        enter("\u0661\u0662\u0663");
        assertEquals("Milk", shown(R.id.name));
        assertEquals("2.5", shown(R.id.price));
        // A found item hides the home card.
        assertEquals(View.GONE, activity.findViewById(R.id.cv_cardview).getVisibility());

        int toasts = ShadowToast.shownToastCount();
        // Empty input is ignored: no toast appears and the shown item stays.
        enter("");
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals("Milk", shown(R.id.name));

        enter("123");
        // A real sleep plus eight seconds of looper time cover the delayed return home, whichever
        // clock it uses. Afterwards the card shows and the name is cleared.
        Thread.sleep(8100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cv_cardview).getVisibility());
        assertEquals("", shown(R.id.name));
    }
}
