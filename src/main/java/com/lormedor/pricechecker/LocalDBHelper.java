/*
 * Keeps a local SQLite table of items (name, price, barcode) that is filled from the first sheet
 * of an .xlsx workbook and queried by barcode. importDB reads rows through Apache POI into
 * itemsList and shows progress in a status-bar notification. storeDataToDatabase then empties the
 * table and inserts each item through addItem, and selectItemByBarcode reads rows back. The static
 * backupDb, restoreDb and ExportDB methods copy the raw database file between the app's data
 * directory and an external folder. initProgress must run before processProgress, because it
 * creates the notification builder and manager that processProgress reuses.
 */
package com.lormedor.pricechecker;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class LocalDBHelper extends SQLiteOpenHelper {
    public static final int DB_VERSION = 2;
    /**
     * File name of the database; backup, restore and export build their paths from this name, so
     * they only find the database when the constructor was given the same name.
     */
    public static final String DB_NAME = "CachedDatabase";
    /**
     * Name of the single backup file that backupDb writes and restoreDb reads inside the app
     * directory; each backup overwrites the previous one.
     */
    public static final String App_NAME = "InventoryManager";
    /**
     * Filled by importDB and consumed by storeDataToDatabase, which must not run before a list has
     * been assigned here.
     */
    public List<Items> itemsList;
    /**
     * Kept from the constructor for initProgress; importDB's error toasts use its own context
     * parameter instead.
     */
    Context context;

    public LocalDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Every column except the generated id is TEXT, so prices and barcodes keep the exact
        // strings produced by getCellAsString.
        String sql_create_items = "CREATE TABLE " + Items.Table + "("
                + Items.f_Material_id + " INTEGER PRIMARY KEY AUTOINCREMENT ,"
                + Items.f_Material_BarCode + " TEXT, "
                + Items.f_Material_price + " TEXT, "
                + Items.f_Material_aname + " TEXT "
                + ")";


        db.execSQL(sql_create_items);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards all cached items rather than migrating them; the table comes
        // back empty and is refilled on the next import.
        String drop_table = "DROP TABLE IF EXISTS " + Items.Table;
        db.execSQL(drop_table);
        onCreate(db);
    }

    public static boolean backupDb(Context context) {
        String source = Funcs.appDir();
        if (Funcs.checkAppDir(context)) {
            try {
                File sd = new File(source);
                File data = Environment.getDataDirectory();

                // Copying happens only when the external directory is writable and the database
                // file already exists; otherwise the method falls through to false.
                if (sd.canWrite()) {
                    // File(parent, child) joins this relative path onto
                    // Environment.getDataDirectory(), giving
                    // data/<package>/databases/CachedDatabase beneath it.
                    String currentDBPath = "//data/" + context.getPackageName() + "/databases/" + DB_NAME;
                    File currentDB = new File(data, currentDBPath);
                    File backupDB = new File(sd, App_NAME);
                    if (currentDB.exists()) {
                        // Both channels close through try-with-resources; transferFrom copies
                        // src.size() bytes from position 0, and any exception is turned into a
                        // false result by the outer catch.
                        try (FileChannel src = new FileInputStream(currentDB).getChannel();
                             FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                            dst.transferFrom(src, 0, src.size());
                        }
                        return true;
                    }
                }
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Copies the InventoryManager backup over the live database file, the reverse of backupDb,
     * returning true only after the copy and showing a toast for a missing file, an unwritable
     * directory or an exception.
     */
    public static boolean restoreDb(Context context) {
        String source = Funcs.appDir();
        if (Funcs.checkAppDir(context)) {
            try {
                File sd = new File(source);
                File data = Environment.getDataDirectory();

                if (sd.canWrite()) {
                    String currentDBPath = "//data/" + context.getPackageName() + "/databases/" + DB_NAME;
                    File currentDB = new File(data, currentDBPath);
                    File backupDB = new File(sd, App_NAME);
                    // The live file must already exist, so a restore cannot create the database
                    // from nothing.
                    if (backupDB.exists() && currentDB.exists()) {
                        try (FileChannel src = new FileInputStream(backupDB).getChannel();
                             FileChannel dst = new FileOutputStream(currentDB).getChannel()) {
                            dst.transferFrom(src, 0, src.size());
                        }
                        return true;
                    } else
                        Toast.makeText(context, "File Not Found", Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(context, "Cann't Restore", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        return false;
    }

    /**
     * Writes a new timestamped copy of the database to appDir and reports whether it did; it takes
     * the package name and directory as arguments and needs no Context.
     */
    public static Boolean ExportDB(String fileName, String PackageName, String appDir) {
        Boolean result = false;
        String currentDBPath = "/data/" + PackageName + "/databases/" + DB_NAME;
        File folder = new File(appDir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // With fileName "items" the copy is named items(yyyy-MM-dd_HH-mm-ss).db with the current
        // time filled in, so exports made in different seconds get different names.
        @SuppressLint("SimpleDateFormat") DateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        Date date = new Date();

        File data = Environment.getDataDirectory();
        File currentDB = new File(data, currentDBPath);
        File backupDB = new File(appDir, fileName + "(" + df.format(date) + ")" + ".db");

        try {
            // An existing file with the same name is never overwritten; the method then returns
            // false, as it does when the database file is absent.
            if (currentDB.exists() && !backupDB.exists()) {
                try (FileChannel src = new FileInputStream(currentDB).getChannel();
                     FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                    dst.transferFrom(src, 0, src.size());
                }
                result = true;
            }
        } catch (IOException e) {
            // Only IOException is caught; it is logged and leaves result false.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns whether dirPath exists, creating it first when asked; mkdir creates only the last
     * path component, so it returns false when the parent is missing.
     */
    public static boolean checkDir(Context context, String dirPath, boolean create_dir_if_not_exist) {
        File folder = new File(dirPath);

        boolean success = folder.exists();
        if (create_dir_if_not_exist && !success) {
            try {
                success = folder.mkdir();
            } catch (Exception e) {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        return success;
    }

    NotificationCompat.Builder mBuilder;
    String[] ids;
    private NotificationManager notificationManager;

    /**
     * Posts notification 1 with the downloading title and a PendingIntent wrapping an empty
     * Intent; it sets mBuilder and notificationManager, which processProgress needs.
     */
    void initProgress() {
        Intent intent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.logo_price_checker).setContentTitle(context.getString(R.string.downloading));
        mBuilder.setContentIntent(pendingIntent);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, mBuilder.build());

    }

    /**
     * Updates the same notification id 1 with a determinate bar; importDB passes the row count as
     * the maximum and the current row index as the progress.
     */
    void processProgress(int total_count, int received_count) {
        mBuilder.setProgress(total_count, received_count, false);
        notificationManager.notify(1, mBuilder.build());
    }

    Boolean result = false;

    /**
     * Imports the first sheet of the .xlsx file at path, replacing the stored items when at least
     * one row was read. It returns true on success and false after any error, which is shown as a
     * toast posted to the main looper so it appears even when this runs on a worker thread.
     */
    public Boolean importDB(Context context, String path) {

        try {
            if (Funcs.checkAppDir(context)) {

                FileInputStream excelFile = null;
                XSSFWorkbook workbook = null;
                try {
                    initProgress();
                    File file = new File(path);
                    excelFile = new FileInputStream(file);
                    workbook = new XSSFWorkbook(excelFile);
                    XSSFSheet datatypeSheet = workbook.getSheetAt(0);

                    // Physical row count, used both as the loop bound and as the progress maximum;
                    // rows are read by index from the start row up to row_count - 1.
                    int row_count = datatypeSheet.getPhysicalNumberOfRows();
                    XSSFFormulaEvaluator formulaEvaluator = workbook.getCreationHelper().createFormulaEvaluator();

                    StringBuilder sb = new StringBuilder();

                    itemsList = new ArrayList<>();

                    int row_number = 1;
                    if (row_count != 0) {
                        // a numeric price in the first row means there is no header row
                        Row currentRow = datatypeSheet.getRow(0);
                        int count_cells = currentRow.getPhysicalNumberOfCells();
                        Boolean is_header_row = true;
                        // Only cell index 1, the price column, decides; a first row with fewer
                        // than two physical cells counts as a header. Example: "Name | Price |
                        // Barcode" keeps row_number 1, while in "Milk | 2.5 | 123" cell 1 is
                        // numeric and reading starts at row 0.
                        for (int i = 0; i < count_cells; i++) {
                            if (i == 1 && isCellNumeric(currentRow, i, formulaEvaluator))
                                is_header_row = false;
                        }
                        if (!is_header_row)
                            row_number = 0;
                        else
                            row_number = 1;
                    }

                    while (row_number < row_count) {
                        processProgress(row_count, row_number);
                        Log.i("row", "MyClass.getView() — get item number " + row_number);

                        Row currentRow = datatypeSheet.getRow(row_number);

                        Items items = new Items();
                        int count_cells = currentRow.getPhysicalNumberOfCells();


                        // Columns map by position: 0 is the name, 1 the price, 2 the barcode;
                        // cells beyond index 2 are read but ignored, and every row is added even
                        // when some fields stay unset.
                        for (int i = 0; i < count_cells; i++) {
                            String value = getCellAsString(currentRow, i, formulaEvaluator);
                            if (i == 0)
                                items.setMaterial_aname(value);
                            else if (i == 1)
                                items.setMaterial_price(value);
                            else if (i == 2)
                                items.setMaterial_BarCode(value);
                        }
                        itemsList.add(items);
                        row_number++;
                    }

                    // An empty sheet leaves the existing table untouched yet still returns true
                    // below.
                    if (itemsList.size() != 0)
                        storeDataToDatabase();


                    return true;
                } catch (FileNotFoundException e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, context.getResources().getString(R.string.file_not_found), Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (IOException e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, context.getResources().getString(R.string.error_in_reading), Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (Exception e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, context.getResources().getString(R.string.error_excel), Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
                    // Released after a good import and after every error alike.
                    try {
                        if (workbook != null)
                            workbook.close();
                        if (excelFile != null)
                            excelFile.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        } catch (Exception e) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getResources().getString(R.string.error_excel), Toast.LENGTH_LONG).show();
                }
            });

        }

        return false;
    }

    /**
     * Looks up items by exact text match on the barcode column and returns null when nothing
     * matches; the cursor and database are closed before returning.
     */
    public Items selectItemByBarcode(String barcode) {
        String selectQuery = "Select * from " + Items.Table
                + " where " + Items.f_Material_BarCode + "=?";
        Items items = null;
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(barcode)});

        // the last matching row wins
        if (cursor.moveToFirst()) {

            do {
                int id = cursor.getInt(cursor.getColumnIndex(Items.f_Material_id));
                String name = cursor.getString(cursor.getColumnIndex(Items.f_Material_aname));
                String price = cursor.getString(cursor.getColumnIndex(Items.f_Material_price));
                String bar_code = cursor.getString(cursor.getColumnIndex(Items.f_Material_BarCode));
                items = new Items();
                items.setMaterial_BarCode(bar_code);
                items.setMaterial_price(price);
                items.setMaterial_aname(name);
                items.setMaterial_id(id);

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return items;
    }


    /**
     * Empties the table, then inserts each item of itemsList in order. Each addItem call opens and
     * closes its own connection with no shared transaction, so an exception partway through leaves
     * only the rows inserted so far.
     */
    public void storeDataToDatabase() {
        SQLiteDatabase db = this.getWritableDatabase();
        deleteItems();

        for (int i = 0; i < itemsList.size(); i++)
            addItem(itemsList.get(i));
    }


    public void deleteItems() {
        SQLiteDatabase db = this.getWritableDatabase();

        // delete records
        db.execSQL("delete from " + Items.Table);

        // close database instance
        db.close();
    }

    /**
     * The id is left out so AUTOINCREMENT assigns one; onCreate defines no other unique column, so
     * each call adds a new row and repeated barcodes pile up, which is why lookups take the last
     * match.
     */
    public void addItem(Items item) {
        ContentValues values = new ContentValues();
        values.put(Items.f_Material_aname, item.getMaterial_aname());
        values.put(Items.f_Material_BarCode, item.getMaterial_BarCode());
        values.put(Items.f_Material_price, item.getMaterial_price());
        SQLiteDatabase database = getWritableDatabase();
        database.insertWithOnConflict(Items.Table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        database.close();
    }

    /**
     * Turns a cell into text after evaluating formulas: booleans become "true" or "false", strings
     * come back as they are, and blank or other types give the empty string. A missing cell ends
     * in the NullPointerException handler and also gives the empty string.
     */
    private static String getCellAsString(Row row, int c, FormulaEvaluator formulaEvaluator) {
        String value = "";
        try {
            Cell cell = row.getCell(c);
            CellValue cellValue = formulaEvaluator.evaluate(cell);
            switch (cellValue.getCellType()) {
                case Cell.CELL_TYPE_BOOLEAN:
                    value = "" + cellValue.getBooleanValue();
                    break;
                case Cell.CELL_TYPE_NUMERIC:
                    double numericValue = cellValue.getNumberValue();
                    // Whole numbers drop the trailing .0 by printing the long part: 12.0 gives
                    // "12" and 1234567890123.0 gives "1234567890123" instead of scientific
                    // notation, while 2.5 stays "2.5".
                    long longPart = (long) numericValue;
                    try {
                        if (longPart == numericValue)
                            value = longPart + "";
                        else
                            value = numericValue + "";
                    } catch (Exception e) {
                        value = numericValue + "";
                    }
                    break;
                case Cell.CELL_TYPE_STRING:
                    value = "" + cellValue.getStringValue();
                    break;
                case Cell.CELL_TYPE_BLANK:
                    break;
            }
        } catch (NullPointerException e) {
        }
        return value;
    }

    // true when the cell evaluates to a number
    private static Boolean isCellNumeric(Row row, int c, FormulaEvaluator formulaEvaluator) {
        // Missing cells and every non-numeric type, including a formula that yields text, leave
        // the result false.
        Boolean value = false;
        try {
            Cell cell = row.getCell(c);
            CellValue cellValue = formulaEvaluator.evaluate(cell);
            switch (cellValue.getCellType()) {
                case Cell.CELL_TYPE_NUMERIC:
                    value = true;
                    break;
            }
        } catch (NullPointerException e) {
        }
        return value;
    }

}
