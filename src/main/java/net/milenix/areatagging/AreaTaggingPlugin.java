/*
 * Adds a context-menu entry that opens one area-tagging dialog for each selected image. init
 * stores the PluginContext and registers the menu item. The action reads that stored context, so
 * init must run before the item is clicked. On a click it checks the host's internal version. It
 * then walks the selection, swaps each object for its representing object when one exists, and
 * opens a JAreaTaggingDialog for each displayable image. onExit always returns true.
 */
package net.milenix.areatagging;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import se.datadosen.milenix.AlbumBean;
import se.datadosen.milenix.AlbumObject;
import se.datadosen.milenix.Icons;
import se.datadosen.milenix.MileNixFrame;
import se.datadosen.milenix.MileNixPlugin;
import se.datadosen.milenix.Msg;
import se.datadosen.milenix.PluginContext;
import se.datadosen.util.Debug;
import se.datadosen.util.VersionNumber;

public class AreaTaggingPlugin implements MileNixPlugin {
    private static final Icon smallIcon = Icons.small("facetagging");
    private PluginContext context;

    public AreaTaggingPlugin() {
    }

    @Override
    public void init(PluginContext context) {
        this.context = context;
        context.addContextMenuItem(new JMenuItem(openDialogAction));
    }

    @Override
    public boolean onExit() {
        return true;
    }

    private final Action openDialogAction = new AbstractAction(Msg.getString(this, "ui.setAreaTags") + "...", smallIcon) {
        {
            putValue(Action.SHORT_DESCRIPTION, Msg.getString(this, "ui.setAreaTagsToolTip"));
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            VersionNumber installedVersion = new VersionNumber(AlbumBean.getInternalVersion());
            // Any internal version that compares below 12 gets an error box, and no dialog opens.
            if (installedVersion.compareTo(new VersionNumber("12")) < 0) {
                MileNixFrame window = context.getMileNixContext().getFrame();
                JOptionPane.showMessageDialog(window, "We're sorry. This plugin requires mileNix 12", "Requires mileNix 12", JOptionPane.ERROR_MESSAGE);
                return;
            }

            AlbumObject[] all = context.getSelectedAlbumObjects();
            
            // Each dialog that is shown sits 10 pixels further right than the one before, so
            // stacked windows stay visible: the first at +0, the second at +10, the third at +20.
            // Objects that are not images do not advance the offset.
            int offset = 0;
            for (AlbumObject ao : all) {
                // Failures are caught per object, so one bad item shows an error dialog and the
                // loop still goes on to the rest of the selection.
                try {
                    if(ao.getRepresentingAlbumObject() != null) ao = ao.getRepresentingAlbumObject();
                    if (ao.isDisplayableImage()) {
                        JAreaTaggingDialog dialog = new JAreaTaggingDialog(context, ao);
                        dialog.setLocationRelativeTo(context.getMileNixContext().getFrame());
                        dialog.setLocation(dialog.getLocation().x + offset, dialog.getLocation().y);
                        dialog.setVisible(true);
                        offset += 10;
                    }
                } catch (Exception ex) {
                    Debug.showErrorDialog(context.getMileNixContext().getFrame(), ex);
                }
            }
        }
    };
}
