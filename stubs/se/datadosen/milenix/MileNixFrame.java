// Stand-in for the host program's main window (not the real host): lists the album objects; its
// right-click menu holds the plug-ins' items; closing it asks each plug-in's onExit() and closes
// when all agree.
package se.datadosen.milenix;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

public class MileNixFrame extends JFrame {
    private final JList<AlbumObject> list;
    private final JPopupMenu contextMenu = new JPopupMenu();
    private final List<MileNixPlugin> plugins = new ArrayList<>();

    public MileNixFrame(AlbumObject... objects) {
        super("mileNix");
        list = new JList<>(objects);
        list.setSelectionInterval(0, objects.length - 1);
        list.setComponentPopupMenu(contextMenu);
        add(new JScrollPane(list));
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (plugins.stream().allMatch(MileNixPlugin::onExit)) {
                    dispose();
                }
            }
        });
        setSize(400, 300);
    }

    /** Loads a plug-in: hands it the host's context. */
    public void addPlugin(MileNixPlugin plugin, PluginContext context) {
        plugins.add(plugin);
        plugin.init(context);
    }

    void addContextMenuItem(JMenuItem item) {
        contextMenu.add(item);
    }

    AlbumObject[] getSelectedAlbumObjects() {
        return list.getSelectedValuesList().toArray(new AlbumObject[0]);
    }

    public JPopupMenu getContextMenu() {
        return contextMenu;
    }
}
