/*
 * Holds app-wide configuration in static fields and persists part of it in the default
 * SharedPreferences of a context. An instance only supplies the preferences handle: loadSettings
 * copies stored values into the statics, saveSettings writes them back, and Init reloads just the
 * login, server and license values. Because the fields are static, every instance and every reader
 * share the same values. A change is visible everywhere at once but survives a restart only after
 * saveSettings.
 */
package com.lormedor.pricechecker;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Settings {
    /*
    login settings
     */
    public static String registerDevice = "api/rest/TLormedorApi/RegisterInventoryDevice/";
    public static String unRegisterDevice = "api/rest/TLormedorApi/UnRegisterInventoryDevice/";
    public static String closeSessionUrl = "api/rest/TLormedorApi/logout/";
    public static String connectionUrl = "api/rest/TLormedorApi/initialize/";
    public static String MaterialURL= "api/rest/TLormedorApi/ItemPrice/";
    public static String MaterialImageUrl = "api/rest/TLormedorApi/Itemimage/";
    public static String itemsUrl = "api/rest/TPhenixApi/ItemsGetAllList/0/";


    public static String user_name = "datacollector";
    public static String password = "YOUR_API_PASSWORD";
    public static String port = "8282";
    /**
     * The only final path; its segment includes literal double quotes around Report.
     */
    public static final String BalanceItemsUrl = "api/rest/TLormedorApi/\"Report\"/13/";
    public static String clientURL = "api/rest/TPhenixApi/find/9/";
    public static String storageUrl = "api/rest/TPhenixApi/find/8/";
    public static String newItemsUrl = "api/rest/TLormedorApi/ItemsGetNewList/";
    public static String modifiedItemsUrl = "api/rest/TLormedorApi/ItemsGetModifiedList/";
    public static String deletedItemsUrl = "api/rest/TLormedorApi/ItemsGetDeletedList/";
    public static String companiesUrl = "api/rest/TLormedorApi/CompanyGetlist";
    public static String branchesUrl = "api/rest/TLormedorApi/BranchesGetBranchList/";

    public static String newClassessUrl = "api/rest/TLormedorApi/ClassGetNewList/";
    public static String modifiedlassessUrl = "api/rest/TLormedorApi/ClassGetModifiedList/";
    public static String deletedClassessUrl = "api/rest/TLormedorApi/ClassGetDeletedlist/";
    public static String classessUrl = "api/rest/TLormedorApi/ClassGetalllist/";

    public static boolean isRegistred = false;
    public static String server_name;

    public static int defaultCompId = 1;
    public static int defaultBranchId = 0;
    public static String defaultUsr_name = "1";
    public static String defaultpwd = "1";

    /**
     * Starts at -1, which loadSettings keeps when no compId has been stored, whereas Init falls
     * back to 0.
     */
    public static int compId = -1;
    public static int branchId = 0;
    public static String usr_name;
    public static String pwd;

    public static String old_server_name;
    public static int old_compId;
    public static int old_branchId;
    public static String old_usr_name;
    public static String old_pwd;

    //setting
    public static boolean collect_quantities = true;
    public static boolean useExpireDate = false;
    public static boolean useGroups = true;
    public static long lastExportDate = 0;

    //for settings
    public static int settingOption = 0;

    public static boolean delete_exported_data = true;
    public static int InverntoryId = 1;
    public static int RecieveId = 2;
    public static int DeliverId = 3;

    public static int multipleBarCode = 1;
    public static String session_id = null;
    public static String channel = "LormedorDataCollector";

    /*
       end login
     */
    Context context;
    SharedPreferences preferences;

    /**
     * Opens the context's default preference file once; every method of the instance reads or
     * writes that same file.
     */
    public Settings(Context context) {
        this.context = context;
        this.preferences =  PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /**
     * Each read falls back to the field's current static value, so a key that was never saved
     * leaves the built-in default in place; the License flag instead falls back to false, whatever
     * isRegistred held.
     */
    public void loadSettings() {
        useExpireDate = preferences.getBoolean("useExpireDate", useExpireDate);
        useGroups = preferences.getBoolean("useGroups", useGroups);
        lastExportDate = preferences.getLong("lastExportDate", lastExportDate);
        delete_exported_data = preferences.getBoolean("delete_exported_data", delete_exported_data);

        collect_quantities = preferences.getBoolean("collect_quantities", collect_quantities);


        usr_name = preferences.getString("user_name1", Settings.usr_name);
        pwd = preferences.getString("password1", Settings.pwd);
        branchId = preferences.getInt("branchId", Settings.branchId);
        compId = preferences.getInt("compId", Settings.compId);
        server_name = preferences.getString("serverIp", Settings.server_name);
        isRegistred = preferences.getBoolean("License", false);
        settingOption = preferences.getInt("settingOption", settingOption);

    }

    /**
     * Uses the same keys as loadSettings, so a key renamed in one must change in the other; commit
     * writes synchronously, and the method returns true whenever no exception was thrown.
     */
    public boolean saveSettings() {
        try {
            SharedPreferences.Editor editor = preferences.edit();


            editor.putBoolean("useExpireDate", useExpireDate);
            editor.putBoolean("useGroups", useGroups);
            editor.putLong("lastExportDate", lastExportDate);
            editor.putBoolean("delete_exported_data", delete_exported_data);


            editor.putBoolean("collect_quantities", collect_quantities);


            editor.putString("user_name1", Settings.usr_name);
            editor.putString("password1", Settings.pwd);
            editor.putInt("branchId", branchId);
            editor.putInt("compId", compId);
            editor.putInt("settingOption", settingOption);

            editor.putString("serverIp", Settings.server_name);
            editor.putBoolean("License", isRegistred);
            editor.commit();



            return true;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Reloads only the login, server and license values; unlike loadSettings, branchId and compId
     * default to 0, so on a fresh install compId becomes 0 here rather than -1.
     */
    public void Init() {
        usr_name = preferences.getString("user_name1", Settings.usr_name);
        pwd = preferences.getString("password1", Settings.pwd);
        branchId = preferences.getInt("branchId", 0);
        compId = preferences.getInt("compId", 0);
        server_name = preferences.getString("serverIp", Settings.server_name);
        isRegistred = preferences.getBoolean("License", false);
    }
}
