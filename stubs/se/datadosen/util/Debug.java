// Stand-in for the host program's debugging helper (not the real host): shows errors to the user.
package se.datadosen.util;

import java.awt.Component;
import javax.swing.JOptionPane;

public class Debug {
    public static void showErrorDialog(Component parent, Throwable t) {
        JOptionPane.showMessageDialog(parent, String.valueOf(t.getMessage()), "Error", JOptionPane.ERROR_MESSAGE);
    }
}
