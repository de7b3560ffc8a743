// Stand-in for the host program's background image panel (not the real host): draws its image
// scaled to fit inside the panel, keeping its aspect ratio, centred, with a border around it.
package se.datadosen.component;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.border.Border;

public class JBackgroundPanel extends JPanel {
    protected Image bg;
    private Border imageBorder;

    public void setBackgroundImage(Image bg) {
        this.bg = bg;
        repaint();
    }

    public void setImageBorder(Border border) {
        imageBorder = border;
        repaint();
    }

    /** Where the image is drawn: empty while there is none. */
    public Rectangle getImageBounds() {
        if (bg == null) {
            return new Rectangle();
        }
        Insets in = imageBorder == null ? new Insets(0, 0, 0, 0) : imageBorder.getBorderInsets(this);
        double scale = Math.min((double) (getWidth() - in.left - in.right) / bg.getWidth(null),
                (double) (getHeight() - in.top - in.bottom) / bg.getHeight(null));
        int w = Math.max(0, (int) (bg.getWidth(null) * scale));
        int h = Math.max(0, (int) (bg.getHeight(null) * scale));
        return new Rectangle((getWidth() - w) / 2, (getHeight() - h) / 2, w, h);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (bg != null) {
            Rectangle r = getImageBounds();
            g.drawImage(bg, r.x, r.y, r.width, r.height, null);
            if (imageBorder != null) {
                Insets in = imageBorder.getBorderInsets(this);
                imageBorder.paintBorder(this, g, r.x - in.left, r.y - in.top,
                        r.width + in.left + in.right, r.height + in.top + in.bottom);
            }
        }
    }
}
