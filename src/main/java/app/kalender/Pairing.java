package app.kalender;

import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pairing codes: a relay address that carries the key (and maybe the app's name) in its
 * query, e.g. "https://relay.example/?app=kalender&key=abcd1234", found inside free text.
 */
final class Pairing {
    private Pairing() {}

    /** What a code holds; app is "" when the code names none. */
    static final class Code {
        String app = "", url = "", key = "";
    }

    private static final Pattern ADDRESS = Pattern.compile("https?://[^\\s<>\"']+");

    /** The first address in the text that carries a key, or null. */
    static Code parse(String text) {
        Matcher m = ADDRESS.matcher(text);
        while (m.find()) {
            // Punctuation that ends the sentence around the code is not part of it.
            String url = m.group().replaceAll("[.,;:!?)\\]]+$", "");
            Uri u = Uri.parse(url);
            String key = u.getQueryParameter("key");
            if (key == null || key.trim().isEmpty()) continue;
            Code c = new Code();
            String app = u.getQueryParameter("app");
            c.app = app == null ? "" : app.trim();
            c.url = url;
            c.key = key.trim();
            return c;
        }
        return null;
    }

    /** The address to store: trimmed, without query, fragment and trailing slashes. */
    static String baseUrl(String url) {
        return url.trim().replaceFirst("[?#].*", "").replaceAll("/+$", "");
    }
}
