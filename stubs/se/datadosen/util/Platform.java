// Stand-in for the host program's platform check (not the real host).
package se.datadosen.util;

public class Platform {
    public static boolean isMac() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    }
}
