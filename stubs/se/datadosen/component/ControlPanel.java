// Stand-in for the host program's control panel (not the real host): a plain panel.
package se.datadosen.component;

import javax.swing.JPanel;

public class ControlPanel extends JPanel {
}
