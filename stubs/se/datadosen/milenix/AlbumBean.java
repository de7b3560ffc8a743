// Stand-in for the host program's album engine (not the real host): its version and set-up.
package se.datadosen.milenix;

import java.io.IOException;
import javax.script.ScriptException;

public class AlbumBean {
    /** The host version this stand-in stands for; -Dmilenix.internalVersion plays an other host. */
    public static String getInternalVersion() {
        return System.getProperty("milenix.internalVersion", "12");
    }

    /** The stand-in has nothing to prepare. */
    public void init() throws IOException, OperationAbortedException, ScriptException {
    }
}
