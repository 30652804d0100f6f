/*
 * Static helpers that convert between Calendar or Date and strings in the SQL-style yyyy-MM-dd and
 * yyyy-MM-dd HH:mm:ss formats, quote a value for SQL text, and check or create the app folder
 * under external storage. Each date helper builds a fresh SimpleDateFormat in the default locale
 * and time zone, and swallows errors instead of throwing.
 */
package com.lormedor.pricechecker;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Funcs {
    public final static String sqlDateFormat = "yyyy-MM-dd";
    public final static String sqlTimeFormat = "HH:mm:ss";
    public final static String sqlDatetimeFormat = sqlDateFormat + " " + sqlTimeFormat;
    public final static String AppFolder = "LormedorDatacollector";

    /**
     * Returns an empty string if formatting fails, for example when cl is null.
     */
    public static String sqlDateToStr(Calendar cl) {
        SimpleDateFormat formatter = new SimpleDateFormat(sqlDateFormat);
        try {
            return formatter.format(cl.getTime());
        } catch (Exception ex) {
            return "";
        }
    }

    public static String sqlDatetimeToStr(Calendar cl) {
        SimpleDateFormat formatter = new SimpleDateFormat(sqlDatetimeFormat);
        try {
            return formatter.format(cl.getTime());
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * On a parse failure, including null or a string not in yyyy-MM-dd form, the current moment is
     * returned, so bad input can't be told apart from now.
     */
    public static Date sqlStrToDate(String dateAsString) {
        SimpleDateFormat formatter = new SimpleDateFormat(sqlDateFormat);

        Date converted = new Date();
        try {
            converted = formatter.parse(dateAsString);
        } catch (Exception ex) {
        }
        return converted;
    }

    public static Date sqlStrToDatetime(String dateAsString) {
        SimpleDateFormat formatter = new SimpleDateFormat(sqlDatetimeFormat);
        Date converted = new Date();
        try {
            converted = formatter.parse(dateAsString);
        } catch (Exception ex) {
        }
        return converted;
    }

    public static String sqlCurDateAsString() {
        return sqlDateToStr(Calendar.getInstance());
    }

    public static String sqlCurDatetimeAsString() {
        return sqlDatetimeToStr(Calendar.getInstance());
    }

    /**
     * Wraps s in single quotes exactly as given; null gives 'null'.
     */
    public static String quoteStr(String s) {
        return ("'" + s + "'");
    }

    /**
     * Returns whether dir exists, or, when createDir is set, whether it was just created. mkdir
     * makes only the last path level, so a missing parent gives false. An exception is shown as a
     * toast and leaves the result false.
     */
    public static boolean checkDir(Context context, String dir, boolean createDir) {
        boolean result;

        File folder = new File(dir);
        result = folder.exists();
        if (createDir) {
            if (!result) { // If folder doesn't exist
                try {
                    result = folder.mkdir(); // create folder
                } catch (Exception ex) {
                    Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
        return result;
    }

    public static String appDir() {
        return (Environment.getExternalStorageDirectory() + "/" + AppFolder);
    }

    /**
     * Ensures the LormedorDatacollector folder exists, creating it if needed.
     */
    public static boolean checkAppDir(Context context) {
        return (checkDir(context, appDir(), true));
    }
}
