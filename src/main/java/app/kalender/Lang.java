package app.kalender;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * App language, independent of the phone's: "auto" follows the system,
 * otherwise an override wraps the context the UI is built with.
 */
final class Lang {

    static final String[] CODES = {"auto", "sv", "en", "ru"};

    private Lang() {}

    /** The language code actually in effect, resolving "auto". */
    static String code(Context c) {
        String pref = Store.lang(c);
        if (!pref.equals("auto")) return pref;
        String lang = Locale.getDefault().getLanguage();
        // Without an override, anything other than Swedish or Russian falls back to English.
        return (lang.equals("sv") || lang.equals("ru")) ? lang : "en";
    }

    /** Wraps the context in the app's language; unchanged for "auto". */
    static Context wrap(Context base) {
        String pref = Store.lang(base);
        if (pref.equals("auto")) return base;
        Configuration cfg = new Configuration(base.getResources().getConfiguration());
        // The stored code, one of CODES other than "auto", becomes the locale for resources.
        cfg.setLocale(new Locale(pref));
        return base.createConfigurationContext(cfg);
    }
}
