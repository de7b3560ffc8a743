// Stand-in for the host program's plug-in context (not the real host): what the host hands a plug-in.
package se.datadosen.milenix;

import javax.swing.JMenuItem;

public class PluginContext {
    private final MileNixContext context;

    public PluginContext(MileNixContext context) {
        this.context = context;
    }

    public void addContextMenuItem(JMenuItem item) {
        context.getFrame().addContextMenuItem(item);
    }

    public AlbumObject[] getSelectedAlbumObjects() {
        return context.getFrame().getSelectedAlbumObjects();
    }

    public MileNixContext getMileNixContext() {
        return context;
    }
}
