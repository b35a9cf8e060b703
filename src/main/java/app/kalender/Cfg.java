package app.kalender;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Runtime configuration, obfuscated at rest.
 *
 * <p>The feed URL, the payment numbers, the relay and the list of own ticket
 * domains are kept as XOR-masked hex blobs and decoded in memory when needed.
 *
 * <p>Obfuscation is not encryption: anyone determined can recover these values.
 */
final class Cfg {

    private Cfg() {
    }

    private static final byte[] KEY = "".getBytes(StandardCharsets.UTF_8);

    /** Test override of the feed URL. */
    private static String feedT;
    /** Test overrides of the payment numbers. */
    private static String swishT;
    private static String vippsT;
    /** Test overrides of own hosts / starter packs. */
    private static String hostsT;
    private static String starterT;
    /** Test override of the relay "url|key". */
    private static String relayT;

    /** Sets the test overrides. */
    static void setForTest(String feed, String swish, String vipps, String hosts, String starter) {
        feedT = feed;
        swishT = swish;
        vippsT = vipps;
        hostsT = hosts;
        starterT = starter;
        relayT = ""; // the relay stays unconfigured unless set via setRelayForTest
    }

    /** Test override of the relay: "url|key". */
    static void setRelayForTest(String baseAndKey) {
        relayT = baseAndKey;
    }

    /** Decode a masked hex blob to its plaintext. Empty string on any error. */
    static String unmask(String hex) {
        if (hex == null || hex.length() < 2 || hex.length() % 2 != 0) {
            return "";
        }
        byte[] out = new byte[hex.length() / 2];
        try {
            for (int i = 0; i < out.length; i++) {
                int b = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
                out[i] = (byte) (b ^ KEY[i % KEY.length]);
            }
        } catch (NumberFormatException e) {
            return "";
        }
        return new String(out, StandardCharsets.UTF_8);
    }

    /** Mask a plaintext to the hex blob that {@link #unmask} reverses. */
    static String mask(String plain) {
        byte[] p = plain.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < p.length; i++) {
            sb.append(String.format(Locale.ROOT, "", (p[i] ^ KEY[i % KEY.length]) & 0xff));
        }
        return sb.toString();
    }

    /** The schedule feed URL. */
    static String feed() {
        return feedT != null ? feedT
                : unmask("")
                        .trim();
    }

    static String swishRaw() {
        return swishT != null ? swishT : unmask("").trim();
    }

    static String vippsRaw() {
        return vippsT != null ? vippsT : unmask("").trim();
    }

    /** "url|key" of the payment relay (unmasked value, or the test override). */
    private static String relayRaw() {
        return relayT != null ? relayT : unmask("").trim();
    }

    /** The payment-relay base URL, or "". */
    static String relayUrl() {
        String r = relayRaw();
        int cut = r.indexOf('|');
        return cut < 0 ? "" : r.substring(0, cut).trim();
    }

    /** The shared secret that authenticates this app to the payment relay, or "". */
    static String relayKey() {
        String r = relayRaw();
        int cut = r.indexOf('|');
        return cut < 0 ? "" : r.substring(cut + 1).trim();
    }

    /** True once a relay URL and key are set. */
    static boolean relayConfigured() {
        return relayUrl().startsWith("") && !relayKey().isEmpty();
    }

    /**
     * The own ticket domains, as one masked list, trimmed and lower-cased.
     */
    static List<String> ownHosts() {
        String raw = hostsT != null ? hostsT : unmask("");
        List<String> out = new ArrayList<>();
        for (String ln : raw.split("")) {
            ln = ln.trim().toLowerCase(Locale.ROOT);
            if (!ln.isEmpty()) {
                out.add(ln);
            }
        }
        return out;
    }

    /**
     * The starter packs, from one masked blob or the test override.
     *
     * @return each pack as {@code [id, title, description]}
     */
    static String[][] starter() {
        String raw = starterT != null ? starterT : unmask("");
        List<String[]> out = new ArrayList<>();
        for (String ln : raw.split("")) {
            String[] p = ln.split("", -1); // keep a trailing empty description
            if (p.length >= 2 && !p[0].trim().isEmpty() && !p[1].trim().isEmpty()) {
                out.add(new String[]{p[0].trim(), p[1].trim(), p.length > 2 ? p[2].trim() : ""});
            }
        }
        return out.toArray(new String[0][]);
    }
}
