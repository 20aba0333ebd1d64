/*
 * Static holder for the server properties, loaded once from "server.properties" under
 * MultiServerForm.PATH when the class is first used. If the file cannot be read, the error is
 * logged and the properties stay empty. Typed getters read values; the int, long and boolean forms
 * taking a typed default fall back to it on missing or malformed values. setAppProperty changes
 * only the in-memory copy.
 */
package meltanex;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Props {

    private static final Logger logger = Logger.getLogger("misc");
    /**
     * Initialised with the class, so getProps returns a Properties object even when loading
     * failed.
     */
    private static Properties appProperties = initAppProperties();

    private static Properties initAppProperties() {
        Properties appProp = new Properties();
        try {
            FileInputStream fr;
            fr = new FileInputStream(MultiServerForm.PATH + "server.properties");

            appProp.load(fr);
            fr.close();
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);

        }
        return appProp;
    }

    public static Properties getProps() {
        return appProperties;
    }

    public static String getString(String param) {
        // The key must exist, or toString on the missing value throws NullPointerException.
        return appProperties.get(param).toString();
    }

    public static String getString(String key, String def) {
        String value = appProperties.getProperty(key, def);
        return value;
    }

    public static int getInt(String param) {
        String str = appProperties.get(param).toString();

        // A non-numeric value throws NumberFormatException.
        int port = Integer.valueOf(str);

        return port;
    }

    public static int getInt(String key, String def) {

        // The default is used only when the key is absent; a malformed value still throws
        // NumberFormatException.
        int value = Integer.valueOf(getString(key, def));
        return value;
    }

    public static int getInt(String key, int def) {
        int value = 0;
        try {
            // Falls back to def for any parse failure; for example "abc" returns def.
            value = Integer.valueOf(getString(key, String.valueOf(def)));
        } catch (Exception ex) {
            value = def;
        }

        return value;
    }

    public static boolean getBoolean(String param, boolean def) {
        boolean value = false;
        try {
            String val = getString(param, String.valueOf(def));
            // Only "1" or "true", in any case, count as true; "yes" gives false. An absent key
            // uses def.
            if (val.equalsIgnoreCase("1") || val.equalsIgnoreCase("true")) {
                value = true;
            } else {
                value = false;
            }
        } catch (Exception ex) {
            value = def;
        }

        return value;
    }

    public static long getLong(String key, long def) {

        long value = 0;
        try {
            // Same fallback rule as getInt: a malformed value returns def.
            value = Long.valueOf(getString(key, String.valueOf(def)));
        } catch (Exception ex) {
            value = def;
        }
        return value;
    }

    static void setAppProperty(String propKey, String proValue) {
        // Changes only the in-memory properties; nothing here writes them back to the file.
        appProperties.setProperty(propKey, proValue);
    }

}
