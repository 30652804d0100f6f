/*
 * Two static flags, false until set, shared across the whole process.
 */
package com.lormedor.pricechecker.Retrofit;

public class ActivityHelper {
    public static boolean isImport;
    public static boolean isUpdate;
}
