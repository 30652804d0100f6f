/*
 * Application subclass that, in onCreate, keeps the application context in a static field and sets
 * the static language from the default locale. It replaces that value with "ar_LB" when any locale
 * check or the is_right_to_left resource points to Arabic or right-to-left.
 */
package com.lormedor.pricechecker;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import androidx.multidex.MultiDex;

import java.util.Locale;

public class App extends Application {
    public static String language;
    private static Context context;

    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        language = Locale.getDefault().toString(); // language = en , ar_LB
        String language_Resources = Resources.getSystem().getConfiguration().locale.getLanguage();
        String language_default = Locale.getDefault().getLanguage();
        String language_DisplayLan = Locale.getDefault().getDisplayLanguage();
        boolean RightToLeft = getResources().getBoolean(R.bool.is_right_to_left);
        // One match is enough: a default locale of fr_FR, with a non-Arabic system locale, stays
        // fr_FR unless is_right_to_left is true, in which case it becomes ar_LB.
        if (language.equals("ar_LB") || language_Resources.contains("ar") || language_default.contains("ar") || language_default.contains("العربية") || language.contains("ar") || language.contains("Ar") || language_DisplayLan.equals(new Locale("ar").getDisplayLanguage()) || RightToLeft) {
            language = "ar_LB";
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed before onCreate runs so classes in secondary dex files can be loaded.
        MultiDex.install(base);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getPrivateAppContext() {
        return App.context;
    }

}
