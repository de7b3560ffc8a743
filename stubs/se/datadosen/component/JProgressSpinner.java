// Stand-in for the host program's progress spinner (not the real host): a turning arc shown from
// workStarted() to workDone().
package se.datadosen.component;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.Timer;

public class JProgressSpinner extends JComponent {
    private final Timer timer = new Timer(50, e -> repaint());
    private final int size;

    public JProgressSpinner(int size) {
        this.size = size;
        setPreferredSize(new Dimension(size, size));
        setVisible(false);
    }

    public void workStarted() {
        setVisible(true);
        timer.start();
    }

    public void workDone() {
        timer.stop();
        setVisible(false);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setColor(getForeground());
        g2.setStroke(new BasicStroke(3));
        int start = (int) (System.currentTimeMillis() / 5 % 360);
        g2.drawArc(2, 2, size - 4, size - 4, -start, 270);
    }
}
