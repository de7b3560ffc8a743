// Example host (a stand-in for the host program, not the real host): opens the host window with one
// album object per path, all selected, and loads the area tagging plug-in into it.
package example;

import java.io.File;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import net.milenix.areatagging.AreaTaggingPlugin;
import se.datadosen.milenix.AlbumObject;
import se.datadosen.milenix.MileNixContext;
import se.datadosen.milenix.MileNixFrame;
import se.datadosen.milenix.PluginContext;

public class ExampleHost {
    public static void main(String... paths) {
        SwingUtilities.invokeLater(() -> open(paths).setVisible(true));
    }

    /** The host window with the plug-in loaded; its context is the one the plug-in gets. */
    public static MileNixFrame open(String... paths) {
        MileNixFrame frame = new MileNixFrame(Arrays.stream(paths).map(p -> new AlbumObject(new File(p))).toArray(AlbumObject[]::new));
        frame.addPlugin(new AreaTaggingPlugin(), new PluginContext(new MileNixContext(frame)));
        return frame;
    }
}
