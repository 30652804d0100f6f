/*
 * A price-checker screen that reads a code typed or scanned into an input field and shows the
 * matching item's name, price and, when available, its picture. Each scan is looked up either on a
 * remote server through Retrofit, using a login session kept in the static Settings.session_id, or
 * in a local database imported from a picked file. Settings.settingOption chooses the source and
 * is read again on every scan. A posted Handler timer returns the screen to the home card after
 * each result. The source-choice dialog, LoadSetting, opens on first run, from the ongoing
 * notification, or when the launch intent carries "notset".
 */
package com.lormedor.pricechecker;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DigitalClock;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bumptech.glide.Glide;
import com.lormedor.pricechecker.Retrofit.CloseSessionClass;
import com.lormedor.pricechecker.Retrofit.ITemPrice;
import com.lormedor.pricechecker.Retrofit.ImageResult;
import com.lormedor.pricechecker.Retrofit.ItemResult;
import com.lormedor.pricechecker.Retrofit.RequestsInterface;
import com.lormedor.pricechecker.Retrofit.RetrofitClient;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lib.folderpicker.FolderPicker;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {
    /**
     * The notification builder is created with this channel id; on Android O and later
     * createNotification replaces it with NOTIFICATION_CHANNEL_ID.
     */
    private static final String default_notification_channel_id = "default";
    /**
     * Request code for the file picker started by showFileChooser; onActivityResult matches it to
     * start the database import.
     */
    private static final int FILE_PICKER_CODE = 6;
    private static final int FOLDER_PICKER_CODE = 5;
    /**
     * Request code for the storage permission asked in LoadSetting; onRequestPermissionsResult
     * opens the file picker when it is granted.
     */
    private static final int SDCARD_PERMISSION = 1;
    private static int TIME_OUT = 18000; //Delay before returning to the home screen
    private static int TIME_OUT1 = 8000; //Delay before returning to the home screen
    RadioGroup rg;
    TextView name, price;
    ProgressDialog progress;
    /**
     * Source picked in the settings dialog: 1 for the first radio button (server), 2 for the
     * second (local import), and 0 until one of them is chosen.
     */
    int selected = 0;
    public static final String NOTIFICATION_CHANNEL_ID = "10001";
    View llProgressBar;
    private static final int NOTIFY_ME_ID = 1337;
    String barcode;
    /**
     * Static, so all instances of this activity share it. Set while a scanned code is handed to a
     * lookup; the editor listener ignores input while it is true, and displayItem,
     * displayItemFromDataBase and displayhome(true) clear it.
     */
    public static boolean isclicked = false;
    SweetAlertDialog sweetAlertDialog;
    ImageView imageView;
    CardView item_image_card;
    String fileLocation;
    enum ActionAfterStoragePermission {actBuckup, actRestore}
    ActionAfterStoragePermission actionAfterStoragePermission;
    private NotificationManager notificationManager;
    NotificationCompat.Builder mBuilder;
    CardView cv_cardview;
    RelativeLayout activity_main;
    /**
     * Time the latest scan started. It is shared by every pending timer, so each timer measures
     * elapsed time from the most recent scan and not from its own.
     */
    Date systemDate;
    Date nowDate;
    private TextView statusTextView = null;
    private EditText dataView = null;
    int dataLength = 0;
    private int count = 0;
    /**
     * True once a timer has returned the screen home. It is reset when a new result is shown, so
     * the next timer can act again.
     */
    boolean ispaused = false;
    public boolean isnew = false;
    // Set once a scan has logged in again after a failed lookup, so that scan gives up on the next
    // failure instead of logging in and looking up forever.
    boolean relogged = false;
    // Each scan's beep player releases itself once it has played.
    private final MediaPlayer.OnCompletionListener releasePlayer = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            player.release();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        cv_cardview = findViewById(R.id.cv_cardview);
        activity_main = findViewById(R.id.activity_main);
        TextView barcodeTxt = findViewById(R.id.tv_description);
        dataView = findViewById(R.id.editText1);
        name = findViewById(R.id.name);
        price = findViewById(R.id.price);
        // On right-to-left layouts, the description text size becomes 2% of the screen width in
        // landscape or of the height in portrait. For example, a 1920-pixel side gives 38.4 sp.
        if (Build.VERSION.SDK_INT >= 17) {
            if (getResources().getBoolean(R.bool.is_right_to_left)) {
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;
                int currentRotation = getResources().getConfiguration().orientation;
                int screenSide = (currentRotation == Configuration.ORIENTATION_LANDSCAPE) ? width : height;
                barcodeTxt.setTextSize((screenSide) * 0.02f);
            }
        }
        applyFontTobarcode(barcodeTxt);
        displayhome(true);
        setStatusBackgroundColor();
        hideActionBar();
        // Runs when the keyboard or scanner sends its action key. It routes the entered code to
        // the server lookup (option 1), the local database (option 2) or a prompt to pick a
        // source. It returns true when the event is consumed.
        dataView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Settings settings = new Settings(MainActivity.this);
                settings.loadSettings();

                // Server lookups also need a company id; -1 means the connection settings were
                // never filled in, so the connection dialog opens instead.
                if (Settings.settingOption == 1) {
                    if (Settings.compId != -1) {
                        if (!isclicked && dataView.getText() != null) {
                            if (!(dataView.getText().length() == 0)) {
                                String str = dataView.getText().toString();
                                try {
                                    // Only codes that Long.parseLong accepts are converted.
                                    // Because that parser also accepts Arabic-Indic digits, those
                                    // codes reach arabicToDecimal. Anything it rejects, such as
                                    // text or more than 19 digits, is looked up exactly as typed.
                                    Long.parseLong(str);
                                    str = arabicToDecimal(str);
                                } catch (Exception ignore) {
                                }
                                ispaused = false;
                                isclicked = true;
                                closeKeyboard();
                                // The field is cleared before the lookup, so the next scan starts
                                // in an empty field.
                                dataView.setText("");
                                displayhome(false);
                                displayItem(str);
                            }
                            return true;
                        }
                    } else {
                        DialogSettings d = new DialogSettings(MainActivity.this);
                    }
                } else if (Settings.settingOption == 2) {
                    if (!isclicked && dataView.getText() != null) {
                        if (!(dataView.getText().length() == 0)) {
                            String str = dataView.getText().toString();
                            try {
                                Long.parseLong(str);
                                str = arabicToDecimal(str);
                            } catch (Exception ignore) {
                            }
                            ispaused = false;
                            isclicked = true;
                            closeKeyboard();
                            dataView.setText("");
                            displayhome(false);
                            displayItemFromDataBase(str);
                        }
                        return true;
                    }
                } else {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.enter_setting), Toast.LENGTH_LONG).show();
                }
                // Reached when no source is configured, when the company id is missing, or while a
                // previous scan is still being handed over; the event is left unconsumed.
                return false;
            }
        });

        createNotification();
        // Handles a launch from the settings notification the same way as a later tap, so the
        // settings dialog also opens when that notification starts the activity.
        onNewIntent(getIntent());
        Settings settings = new Settings(this);
        settings.loadSettings();
        // A source of 0 means none has been chosen yet, so the choice dialog opens on start.
        if (settings.settingOption == 0)
            LoadSetting();

    }

    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        // hideSoftInputFromWindow needs a window token, so a throwaway view stands in when nothing
        // has focus.
        if (view == null) view = new View(this);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Sizes a view to the full screen width and to 20% of the screen height in landscape or 10% in
     * portrait. For example, a 1080-pixel height in landscape gives 216 pixels.
     */
    private void calulate(View layout) {
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;

        double heightper = 0;
        if (getResources().getConfiguration().orientation == getResources().getConfiguration().ORIENTATION_LANDSCAPE) {
            heightper = (height * 0.20);
        } else {
            heightper = (height * 0.10);
        }

        layout.getLayoutParams().height = (int) heightper;
        layout.getLayoutParams().width = width;
    }


    /**
     * Same as calulate, but uses 15% of the height in landscape; portrait stays at 10%.
     */
    private void calulatelogo(View layout) {
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;

        double heightper = 0;
        if (getResources().getConfiguration().orientation == getResources().getConfiguration().ORIENTATION_LANDSCAPE) {
            heightper = (height * 0.15);
        } else {
            heightper = (height * 0.10);
        }

        layout.getLayoutParams().height = (int) heightper;
        layout.getLayoutParams().width = width;
    }

    /**
     * Sizes a view to the full screen width and 30% of the screen height in any orientation, for
     * example 576 pixels out of 1920.
     */
    private void calulateText(View layout) {
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        double heightper = (height * 0.30);
        layout.getLayoutParams().height = (int) heightper;
        layout.getLayoutParams().width = width;
    }

    /**
     * Maps both Arabic-Indic digit ranges (U+0660–0669 and U+06F0–06F9) to ASCII '0'–'9' one
     * character at a time. All other characters are copied unchanged, and the length stays the
     * same.
     */
    private static String arabicToDecimal(String arabic) {
        char[] chars = new char[arabic.length()];
        for (int i = 0; i < arabic.length(); i++) {
            char ch = arabic.charAt(i);
            if (ch >= 0x0660 && ch <= 0x0669) {
                // Subtracting the range start and adding '0' shifts the digit into ASCII; for
                // example U+0661 becomes 0x0661 − 0x0660 + 0x30 = 0x31, which is '1'.
                ch -= 0x0660 - '0';
            } else if (ch >= 0x06f0 && ch <= 0x06F9) {
                ch -= 0x06f0 - '0';
            }
            chars[i] = ch;
        }
        return new String(chars);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (bundle.containsKey("NotificationMessage")) {
                LoadSetting();
            }
        }
    }

    /**
     * Posts a notification that opens this activity with the "NotificationMessage" extra, giving a
     * way back to the source-choice dialog at any time.
     */
    public void createNotification() {
        Intent myIntent = new Intent(MainActivity.this, MainActivity.class);
        myIntent.putExtra("NotificationMessage", "I am from Notification");//Optional parameters
        myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        myIntent.setAction(Intent.ACTION_MAIN);
        // These flags reuse the existing activity instead of stacking a new one, so the tap
        // arrives in onNewIntent.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(MainActivity.this, 0, myIntent, 0);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(MainActivity.this, default_notification_channel_id)
                .setSmallIcon(R.drawable.ic_settings_white_24dp)
                .setContentTitle(getResources().getString(R.string.clicktochange))
                .setContentText(getResources().getString(R.string.change))
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // All earlier notifications from the app are removed first, so only the newest settings
        // notification remains after each start.
        notificationManager.cancelAll();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // On Android O and later a notification needs a channel. Channel "10001" is created
            // with high importance and assigned to the builder before posting.
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME", importance);
            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The id is the current time in milliseconds truncated to an int, so each call posts under
        // a new id; cancelAll above keeps them from building up.
        notificationManager.notify((int) System.currentTimeMillis(), builder.build());
    }

    private void setStatusBackgroundColor() {
        if (Build.VERSION.SDK_INT >= 21) {
            // Lets the layout draw under a semi-transparent status bar on API 21 and later.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.black_transparent));
        }
    }

    private void hideActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any half-typed code when the screen returns; a launch intent with "notset" set to
        // true opens the settings dialog.
        dataView.setText("");
        if (getIntent().getBooleanExtra("notset", false)) {
            LoadSetting();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // With the server source, the session is closed whenever the screen leaves the foreground,
        // so the next scan logs in again through openSession.
        super.onPause();
        Settings settings = new Settings(this);
        settings.loadSettings();
        if (settings.settingOption == 1)
            closeSession();
    }

    private NotificationManager mgr = null;

    public void clearNotification(View v) {
        mgr.cancel(NOTIFY_ME_ID);
    }


    /**
     * true shows the home card and clears the input, name and price; false hides the home card and
     * shows the result layout for a lookup.
     */
    public void displayhome(boolean b) {
        if (b) {
            price.setText("");
            name.setText("");
            isclicked = false;
            cv_cardview.setVisibility(View.VISIBLE);
            dataView.setText("");
            activity_main.setVisibility(View.GONE);
        } else {
            ispaused = false;
            cv_cardview.setVisibility(View.GONE);
            activity_main.setVisibility(View.VISIBLE);
        }
    }

    private void applyFontToPrice(TextView editText) {
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/ultra.ttf");
        editText.setTypeface(font);
    }

    private void applyFontTobarcode(TextView editText) {
        // Picks an Arabic font for right-to-left layouts and the other bundled font otherwise;
        // each call loads the font file from assets again.
        Typeface font = (getResources().getBoolean(R.bool.is_right_to_left)) ? Typeface.createFromAsset(getAssets(), "fonts/arabic_font.ttf") : Typeface.createFromAsset(getAssets(), "fonts/bison.ttf");
        editText.setTypeface(font);
    }

    private void applyFontToclock(DigitalClock editText) {
        Typeface font = (getResources().getBoolean(R.bool.is_right_to_left)) ? Typeface.createFromAsset(getAssets(), "fonts/arabic_font.ttf") : Typeface.createFromAsset(getAssets(), "fonts/bison.ttf");
        editText.setTypeface(font);
    }

    /**
     * Starts a server lookup for a scanned code. It plays the scan sound, shows the progress bar,
     * and then either reuses the session or logs in first through openSession. It also schedules a
     * return home 18 seconds later. The barcode, image card and image view fields it sets here are
     * read later by the asynchronous callbacks.
     */
    public void displayItem(String str) {
        isclicked = false;
        // A new scan may log in again once more after a failed lookup.
        relogged = false;
        item_image_card = findViewById(R.id.item_image_card);
        applyFontToPrice(price);
        applyFontTobarcode(name);
        item_image_card.setVisibility(View.GONE);
        // A new player is created for each scan; the shared listener releases it when playback
        // ends.
        MediaPlayer mp = MediaPlayer.create(MainActivity.this, R.raw.done);
        mp.setOnCompletionListener(releasePlayer);
        mp.start();
        getSupportActionBar().hide();
        imageView = findViewById(R.id.item_image);
        llProgressBar = findViewById(R.id.llProgressBar);
        barcode = str;
        llProgressBar.setVisibility(View.VISIBLE);
        Settings settings = new Settings(MainActivity.this);
        settings.loadSettings();
        // Works on the barcode field assigned above, so it must run after that assignment.
        openSession();
        systemDate = Calendar.getInstance().getTime();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    nowDate = Calendar.getInstance().getTime();
                    // Elapsed whole seconds, modulo 60, since the latest scan. The screen goes
                    // home only when this equals 18. For example, scan A at 0 s and scan B at 10
                    // s: A's timer fires at 18 s and sees 8, so it does nothing; B's timer fires
                    // at 28 s, sees 18, and returns home.
                    int differenceSec = (int) ((Math.abs(nowDate.getTime() - systemDate.getTime()) / 1000 % 60));
                    if (!ispaused && differenceSec == 18) {
                        ispaused = true;
                        displayhome(true);
                    }
                } catch (Exception e) {
                }
            }
        }, TIME_OUT);
        isclicked = false;
    }

    /**
     * Local-database counterpart of displayItem. The lookup runs synchronously, so the result is
     * already on screen when the 8-second return-home timer is posted.
     */
    public void displayItemFromDataBase(String str) {
        isclicked = false;
        item_image_card = findViewById(R.id.item_image_card);
        applyFontToPrice(price);
        applyFontTobarcode(name);
        item_image_card.setVisibility(View.GONE);
        MediaPlayer mp = MediaPlayer.create(MainActivity.this, R.raw.done);
        mp.setOnCompletionListener(releasePlayer);
        mp.start();
        getSupportActionBar().hide();
        imageView = findViewById(R.id.item_image);
        llProgressBar = findViewById(R.id.llProgressBar);
        barcode = str;
        llProgressBar.setVisibility(View.VISIBLE);
        Settings settings = new Settings(MainActivity.this);
        settings.loadSettings();
        findItemByBarCodeFromDataBase(str);
        systemDate = Calendar.getInstance().getTime();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    nowDate = Calendar.getInstance().getTime();
                    int differenceSec = (int) ((Math.abs(nowDate.getTime() - systemDate.getTime()) / 1000 % 60));
                    // Same elapsed-seconds check as the server path, but against the 8-second
                    // delay used for local lookups.
                    if (!ispaused && differenceSec == 8) {
                        ispaused = true;
                        displayhome(true);
                    }
                } catch (Exception e) {
                }
            }
        }, TIME_OUT1);
        isclicked = false;
    }

    /**
     * Reads the item for the code from the local database on the calling (main) thread. It fills
     * name and price, or shows the not-found message and returns home.
     */
    public void findItemByBarCodeFromDataBase(String barcode) {
        // The name "CachedDatabase" and version 2 must match the helper used for import in
        // AsyncImportTask, or lookups would read a different database.
        LocalDBHelper localDBHelper = new LocalDBHelper(this, LocalDBHelper.DB_NAME, null, LocalDBHelper.DB_VERSION);
        Items items = localDBHelper.selectItemByBarcode(barcode);
        // The progress bar is hidden whether or not the item was found.
        llProgressBar.setVisibility(View.GONE);
        if (items != null) {
            name.setText(items.getMaterial_aname());
            price.setText(items.getMaterial_price());
        } else {
            Toast.makeText(this, this.getResources().getString(R.string.not_found), Toast.LENGTH_LONG).show();
            displayhome(true);
        }
        dataView.setText("");
    }

    /**
     * Fetches the item picture by material id and shows it in the image card. It uses the card and
     * view fields set by displayItem, so it runs only after a scan has assigned them.
     */
    void ImportImages(int intimage) {
        RequestsInterface apiInterface = RetrofitClient.getRetrofitInstance().create(RequestsInterface.class);
        Call<ImageResult> call_image = null;
        try {
            call_image = apiInterface.getImageResult(ImageUrl(intimage));
            call_image.enqueue(new Callback<ImageResult>() {
                @Override
                public void onResponse(Call<ImageResult> call, Response<ImageResult> response) {
                    if (response.body() != null) {
                        // The server returns the picture as a Base64 string in the first list
                        // element; an empty string means the item has no picture, so the card
                        // stays hidden.
                        String image = response.body().getResult().get(0);
                        if (!image.equals("")) {
                            // Glide loads the decoded bytes directly as an image source.
                            byte[] decodedString = Base64.decode(image, Base64.DEFAULT);
                            if (decodedString != null) {
                                item_image_card.setVisibility(View.VISIBLE);
                                Glide.with(MainActivity.this).load(decodedString).into(imageView);
                            }
                        } else {
                            item_image_card.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onFailure(Call<ImageResult> call, Throwable t) {
                    call.cancel();
                }
            });
        } catch (Exception exp) {
            if (call_image != null)
                call_image.cancel();
        }
    }

    /**
     * Appends the numeric material id to the configured image address.
     */
    String ImageUrl(int intimage) {
        return Settings.MaterialImageUrl + intimage;
    }

    /**
     * Runs the lookup at once if a session id is stored. Otherwise it logs in with the saved
     * connection details, stores the new session, and then runs the lookup for the current
     * barcode.
     */
    public void openSession() {
        if (Settings.session_id != null && !Settings.session_id.equals("")) {
            findItemByBarcode(barcode);
        } else {
            RetrofitClient.changeTimeOut(true);
            Settings.session_id = "";
            // The stored session is blanked before the login request, so an unanswered login
            // leaves no old session in place.
            Call<com.lormedor.pricechecker.Retrofit.Result> call = RetrofitClient.getRetrofitInstance().create(RequestsInterface.class).getConnection(url(Settings.connectionUrl, Settings.compId, Settings.branchId, Settings.usr_name, Settings.pwd));
            call.enqueue(new Callback<com.lormedor.pricechecker.Retrofit.Result>() {
                @Override
                public void onResponse(Call<com.lormedor.pricechecker.Retrofit.Result> call, Response<com.lormedor.pricechecker.Retrofit.Result> response) {
                    if (response.body() != null) {
                        String session = response.body().getResult().get(0).getSession();
                        String result = response.body().getResult().get(0).getResult();
                        if (result.equals("success")) {
                            Settings.session_id = session;
                            // The session is stored with the "dssession=" prefix already attached,
                            // so later code uses it without adding the prefix.
                            Settings.session_id = "dssession=" + Settings.session_id;
                            findItemByBarcode(barcode);
                        } else if (result.equals("Error")) {
                            int errorcode = response.body().getResult().get(0).getErrorcode();
                            // The server's error code picks the message shown: 0 gives the
                            // user-name error, and any other code gives the retry message.
                            errorSetting(errorcode);
                        }
                    }
                }

                @Override
                public void onFailure(Call<com.lormedor.pricechecker.Retrofit.Result> call, Throwable t) {
                    // -1 marks a network failure, which shows the retry message and clears the
                    // session.
                    errorSetting(-1);
                }
            });
        }
    }

    /**
     * Joins the base address with company, branch, user name and password, each followed by a
     * slash. For example, base "X/" with 3, 7, "a" and "b" gives "X/3/7/a/b/". The base must end
     * with its own separator.
     */
    private String url(String connectionUrl, int compId, int branchId, String usr_name, String pwd) {
        StringBuilder builder = new StringBuilder();
        builder.append(connectionUrl);
        builder.append(String.valueOf(compId));
        builder.append("/");
        builder.append(String.valueOf(branchId));
        builder.append("/");
        builder.append(usr_name);
        builder.append("/");
        builder.append(pwd);
        builder.append("/");
        return builder.toString();
    }

    /**
     * show alert dialog with error setting
     */
    void errorSetting(int errorcode) {
        // Code 0 keeps the session, because it reports wrong credentials. Every other code also
        // clears the session, so the next scan logs in again.
        if (errorcode == 0) {
            new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("Oops...")
                    .setContentText(getResources().getString(R.string.msg_user_name_error)).show();

        } else {
            new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("Oops...")
                    .setContentText(getResources().getString(R.string.try_again_msg)).show();
            Settings.session_id = "";
        }
    }

    /**
     * Requests price and name for the barcode under the current session. On success it fills the
     * screen and starts the picture download; an unsuccessful result shows not-found and returns
     * home.
     */
    public void findItemByBarcode(String barcode) {
        RequestsInterface apiInterface = RetrofitClient.getRetrofitInstance().create(RequestsInterface.class);
        try {
            Call<ITemPrice> call_ITemResult = apiInterface.getItemResult(ITemUrl(barcode));
            llProgressBar.setVisibility(View.VISIBLE);
            call_ITemResult.enqueue(new Callback<ITemPrice>() {
                @Override
                public void onResponse(Call<ITemPrice> call, Response<ITemPrice> response) {
                    if (response.body() != null) {
                        llProgressBar.setVisibility(View.GONE);
                        List<ItemResult> list = response.body().getResult();
                        // Only the first entry of the result list is read.
                        if (list.get(0).getResult().equals("success")) {
                            name.setText(list.get(0).getValue());
                            price.setText(String.valueOf(list.get(0).getMatprice()));
                            int imageId = list.get(0).getMatid();
                            // The material id returned with the price also serves as the picture's
                            // id.
                            ImportImages(imageId);
                        } else {
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.not_found), Toast.LENGTH_LONG).show();
                            displayhome(true);
                        }
                    } else {
                        // A missing body is treated as a stale session: it is cleared and, once a
                        // scan, openSession logs in and repeats the lookup for the same barcode; a
                        // second missing body shows the try-again message.
                        Settings.session_id = "";
                        if (!openSessionAgain()) {
                            llProgressBar.setVisibility(View.GONE);
                            errorSetting(-1);
                        }
                    }
                }

                @Override
                public void onFailure(Call<ITemPrice> call, Throwable t) {
                    llProgressBar.setVisibility(View.GONE);
                    Toast.makeText(MainActivity.this, "failure ", Toast.LENGTH_LONG).show();
                    // A network failure also starts a fresh login and lookup, once a scan, while
                    // the screen returns home at once.
                    Settings.session_id = "";
                    openSessionAgain();
                    displayhome(true);
                }
            });
        } catch (Exception e) {
            llProgressBar.setVisibility(View.GONE);
            Toast.makeText(MainActivity.this, "failure", Toast.LENGTH_LONG).show();
            Settings.session_id = "";
            openSessionAgain();
        }
    }

    /**
     * Logs in again and repeats the lookup after a failed one, once a scan; false when this scan
     * has already done so.
     */
    private boolean openSessionAgain() {
        if (relogged)
            return false;
        // The flag is set before logging in, so a lookup that fails again inside that login sees
        // it already set and does not log in a third time.
        relogged = true;
        openSession();
        return true;
    }

    /**
     * close current session
     */
    void closeSession() {
        RetrofitClient.changeTimeOut(false);
        RequestsInterface apiInterface = RetrofitClient.getRetrofitInstance().create(RequestsInterface.class);
        Call<CloseSessionClass> call = apiInterface.closeConnection(Settings.closeSessionUrl);
        call.enqueue(new Callback<CloseSessionClass>() {
            @Override
            public void onResponse(Call<CloseSessionClass> call, Response<CloseSessionClass> response) {
                // The session id is cleared whether the close request succeeds or fails, so the
                // next server scan always logs in again.
                Settings.session_id = "";
            }

            @Override
            public void onFailure(Call<CloseSessionClass> call, Throwable t) {
                Settings.session_id = "";
            }
        });
    }

    /**
     * Appends the scanned code to the configured lookup address.
     */
    String ITemUrl(String mat_id) {
        return Settings.MaterialURL + mat_id;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, null);

        if (requestCode == FOLDER_PICKER_CODE) {
            // Only a cancelled folder pick reports that nothing was backed up.
            if ((resultCode != RESULT_OK || !data.hasExtra("data")) && resultCode == RESULT_CANCELED) {
                Toast.makeText(this, R.string.not_backed, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == FILE_PICKER_CODE) {
            // A picked file arrives in the "data" extra. Its path is stored in fileLocation before
            // the import task starts, because the task reads that field on its worker thread.
            if (resultCode == RESULT_OK && data.hasExtra("data")) {
                sweetAlertDialog.dismiss();
                fileLocation = data.getExtras().getString("data");
                AsyncImportTask task = new AsyncImportTask(new ImportListener() {
                    @Override
                    public void onImportDone(boolean isSuccess) {
                        if (isSuccess) {
                            Settings settings = new Settings(MainActivity.this);
                            settings.loadSettings();
                            // The local-database source is saved only after a successful import,
                            // so a failed import keeps the previous source.
                            Settings.settingOption = 2;
                            settings.saveSettings();
                            Toast.makeText(MainActivity.this, R.string.restored_successfully, Toast.LENGTH_LONG).show();
                            sweetAlertDialog.dismiss();
                            // The notification's tap target is the picker's result intent. Both
                            // outcomes post under id 1, so a newer import result replaces the
                            // older one.
                            PendingIntent pendingIntent = PendingIntent.getActivity(MainActivity.this, 1, data, 0);
                            NotificationCompat.Builder builder =
                                    new NotificationCompat.Builder(MainActivity.this)
                                            .setSmallIcon(R.drawable.success_circle)
                                            .setContentTitle(MainActivity.this.getString(R.string.done))
                                            .setContentText(MainActivity.this.getString(R.string.data_updated));
                            builder.setContentIntent(pendingIntent);
                            notificationManager =
                                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            notificationManager.notify(1, builder.build());
                        } else {
                            PendingIntent pendingIntent = PendingIntent.getActivity(MainActivity.this, 1, data, 0);
                            NotificationCompat.Builder builder =
                                    new NotificationCompat.Builder(MainActivity.this)
                                            .setSmallIcon(R.drawable.error_circle)
                                            .setContentTitle(MainActivity.this.getString(R.string.error))
                                            .setContentText(MainActivity.this.getString(R.string.error_excel));
                            builder.setContentIntent(pendingIntent);
                            notificationManager =
                                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            notificationManager.notify(1, builder.build());
                            Toast.makeText(MainActivity.this, R.string.not_restored, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                task.execute();
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, R.string.not_restored, Toast.LENGTH_LONG).show();
                sweetAlertDialog.dismiss();
            }
        }
    }

    /**
     * Imports the picked file into the local database on a worker thread. The second progress view
     * is visible for the whole import, and the result is passed back on the main thread.
     */
    private class AsyncImportTask extends AsyncTask<Void, Void, Boolean> {
        private View dialog;

        private ImportListener mListener;

        public AsyncImportTask(ImportListener listener) {
            mListener = listener;
            dialog = findViewById(R.id.llProgressBar2);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Uses the same database name and version as findItemByBarCodeFromDataBase, so the
            // lookups read the imported data.
            if (new LocalDBHelper(MainActivity.this, LocalDBHelper.DB_NAME, null, LocalDBHelper.DB_VERSION).importDB(MainActivity.this, fileLocation))
                return true;
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            dialog.setVisibility(View.GONE);
            if (mListener != null) {
                // The listener is called only after the progress view is hidden, so its dialogs
                // and notifications are not covered by it.
                mListener.onImportDone(isSuccess);
            }
        }

        @Override
        protected void onPreExecute() {
            dialog.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Callback given the import outcome on the main thread after AsyncImportTask finishes.
     */
    public interface ImportListener {
        void onImportDone(boolean isSuccess);
    }

    /**
     * show file picker
     */
    private void showFileChooser() {
        // Opens the folder picker in file mode, starting at the external storage root. The chosen
        // path returns to onActivityResult under FILE_PICKER_CODE.
        Intent intent = new Intent(MainActivity.this, FolderPicker.class);
        intent.putExtra("Inventory Manager", "Select file to upload");
        String extStore = Environment.getExternalStorageDirectory().getAbsolutePath();
        intent.putExtra("location", extStore);
        intent.putExtra("pickFiles", true);
        startActivityForResult(intent, FILE_PICKER_CODE);
    }

    /**
     * Shows the source-choice dialog built by LoadDataSourceForm. OK with the server source saves
     * it and opens the connection settings. OK with the local source opens the import settings,
     * then the file picker once storage access is available. OK with nothing selected just closes
     * the dialog.
     */
    public void LoadSetting() {
         sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE);

        sweetAlertDialog.setTitleText(getResources().getString(R.string.change_default_setting))
                .setCustomView(LoadDataSourceForm(sweetAlertDialog))
                .setConfirmButton(getResources().getString(R.string.ok),
                        new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                // The server source is saved at once, before its connection
                                // details are entered.
                                if (selected == 1) {
                                    Settings settings = new Settings(MainActivity.this);
                                    settings.loadSettings();
                                    settings.settingOption = selected;
                                    settings.saveSettings();
                                    DialogSettings d = new DialogSettings(MainActivity.this);
                                    sDialog.dismiss();
                                } else if (selected == 2) {
                                    DialogExcelSettings dialogExcelSettings = new DialogExcelSettings(MainActivity.this);
                                    dialogExcelSettings.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            actionAfterStoragePermission = ActionAfterStoragePermission.actRestore;
                                            // Without storage access, the request goes to the
                                            // system, and onRequestPermissionsResult opens the
                                            // picker if access is granted.
                                            if (check_WRITE_EXTERNAL_STORAGE_permission()) {
                                                showFileChooser();
                                            } else {
                                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, SDCARD_PERMISSION);
                                            }
                                        }
                                    });
                                } else
                                    sDialog.dismiss();
                            }
                        })
                .setCancelButton(getResources().getString(R.string.cancel),
                        new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                            }
                        })
                .show();
        sweetAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                sweetAlertDialog.dismissWithAnimation();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // If storage access is denied, nothing happens and the choice dialog stays open.
        switch (requestCode) {
            case SDCARD_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //permission granted, open the file picker
                    showFileChooser();
                }
            }
        }
    }

    private boolean check_WRITE_EXTERNAL_STORAGE_permission() {
        // Before API 23, permissions are granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT >= 23) {
            int result = this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (result == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Builds the two radio buttons for the dialog and pre-checks the one matching the saved
     * source, setting selected to match. If no source is saved, selected keeps its previous value.
     */
    LinearLayout LoadDataSourceForm(SweetAlertDialog dialog) {
        final Settings settings = new Settings(this);
        settings.loadSettings();
        LinearLayout ly = new LinearLayout(this);
        ly.setOrientation(LinearLayout.VERTICAL);
        ly.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // create radio buttons
        RadioButton[] rb = new RadioButton[2];
        rg = new RadioGroup(this);

        rg.setOrientation(RadioGroup.VERTICAL);
        rb[0] = new RadioButton(this);
        rb[0].setText(getResources().getString(R.string.import_from_lormedor));
        rb[0].setId(100);
        if (Settings.settingOption == 1) {
            rb[0].setChecked(true);
            selected = 1;
        }

        // Aligns the form to the right and lays it out right to left when the app is shown in a
        // right-to-left language.
        if (getResources().getBoolean(R.bool.is_right_to_left)) {
            ly.setGravity(View.TEXT_ALIGNMENT_GRAVITY | Gravity.RIGHT);
            ly.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        } else {
            ly.setGravity(View.TEXT_ALIGNMENT_GRAVITY | Gravity.LEFT);
            ly.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        rg.addView(rb[0]);
        rb[1] = new RadioButton(this);
        rb[1].setText(getResources().getString(R.string.import_from_excel));
        rb[1].setId(101);
        if (Settings.settingOption == 2) {
            rb[1].setChecked(true);
            selected = 2;
        }
        rg.addView(rb[1]);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params2.setMargins(1, 1, 1, 5);
        rg.setLayoutParams(params2);
        ly.addView(rg);

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Id 100 is the first button; any other checked id is treated as the second
                // source.
                if (rg.getCheckedRadioButtonId() == 100) {
                    selected = 1;
                } else selected = 2;
            }

        });
        return ly;
    }
}
