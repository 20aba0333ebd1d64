/*
 * Reads text by key from the "strings" resource bundle, fetched through ResourceBundle.getBundle
 * on each call, and can format it with String.format.
 */
package meltanex;

import java.util.Properties;
import java.util.ResourceBundle;

public final class Strings extends Properties {
    private static final String STRINGS = "strings";

    public static String getStr(String key) {
        return getStr(key, null);
    }

    public static String getStr(String key, String defaultValue) {
        String tmp = (defaultValue == null) ? "" : defaultValue;
        // A missing key returns defaultValue itself, which may be null, rather than the
        // empty-string fallback.
        if (!ResourceBundle.getBundle(STRINGS).containsKey(key))
            return defaultValue;
        String s = ResourceBundle.getBundle(STRINGS).getString(key);
        s = (s == null) ? tmp : s;

        return s;
    }

    /**
     * Делает подстановку строки
     * format
     */
    public static String getStrF(String key, Object... parameters) {
        String s = getStr(key, null);
        // Without parameters the raw text is returned unformatted, or null if the key is missing.
        if ((parameters != null) && (parameters.length > 0))
            s = String.format(s, parameters);
        return s;
    }
}
