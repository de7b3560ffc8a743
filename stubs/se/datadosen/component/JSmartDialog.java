// Stand-in for the host program's dialog base class (not the real host): OK and Cancel buttons
// below the content pane that the caller fills, with Enter and Escape bound to them.
package se.datadosen.component;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class JSmartDialog extends JDialog {
    private JPanel content;

    public JSmartDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    public void registerActions(Action ok, Action cancel) {
        JButton okButton = new JButton(ok);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(new JButton(cancel));
        JPanel outer = new JPanel(new BorderLayout());
        content = new JPanel();
        outer.add(content, BorderLayout.CENTER);
        outer.add(buttons, BorderLayout.SOUTH);
        setContentPane(outer);
        getRootPane().setDefaultButton(okButton);
        getRootPane().registerKeyboardAction(cancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /** The part above the buttons, once they are registered. */
    @Override
    public Container getContentPane() {
        return content != null ? content : super.getContentPane();
    }
}
