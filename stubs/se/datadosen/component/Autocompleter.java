// Stand-in for the host program's autocompleter (not the real host): as the user types, completes
// the text with the first known word that starts with it, the added part selected; Enter accepts.
package se.datadosen.component;

import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.JTextField;

public class Autocompleter {
    private final JTextField field;
    private final WordList words;
    private String postfix = "";

    public Autocompleter(JTextField field, WordList words) {
        this.field = field;
        this.words = words;
        field.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                if (!Character.isISOControl(e.getKeyChar())) {
                    SwingUtilities.invokeLater(Autocompleter.this::complete);
                }
            }
        });
        field.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "acceptCompletion");
        field.getActionMap().put("acceptCompletion", new AbstractAction() {
            @Override
            public boolean isEnabled() {
                // without a completion on show, Enter goes on to the dialog
                return field.getSelectedText() != null && field.getSelectionEnd() == field.getText().length();
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                field.setText(field.getText() + postfix);
            }
        });
    }

    public void setPostfix(String postfix) {
        this.postfix = postfix;
    }

    private void complete() {
        String typed = field.getText();
        if (typed.isEmpty() || field.getCaretPosition() != typed.length()) {
            return;
        }
        for (String word : words) {
            if (word.length() > typed.length() && word.toLowerCase(Locale.ROOT).startsWith(typed.toLowerCase(Locale.ROOT))) {
                field.setText(word);
                field.select(typed.length(), word.length());
                return;
            }
        }
    }
}
