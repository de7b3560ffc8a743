// Stand-in for the host program's text look-up (not the real host): plain resource bundles.
package se.datadosen.milenix;

import java.util.ResourceBundle;

public class Msg {
    /** A text from the bundle "texts" in the owner's package. */
    public static String getString(Object owner, String key) {
        return ResourceBundle.getBundle(owner.getClass().getPackageName() + ".texts").getString(key);
    }

    /** One of the host's own texts. */
    public static String get(String key) {
        return getString(new Msg(), key);
    }
}
