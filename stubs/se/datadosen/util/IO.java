// Stand-in for the host program's I/O helpers (not the real host).
package se.datadosen.util;

import java.io.Closeable;
import java.io.IOException;

public class IO {
    /** Closes, ignoring null and IOException. */
    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ex) {
            }
        }
    }
}
