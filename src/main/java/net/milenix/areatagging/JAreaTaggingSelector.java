/*
 * Lets the user draw, select, move and resize rectangular tags over a centered background image.
 * Mouse events are converted to image coordinates and into a shared MouseState: moving updates
 * state, cursor and tooltip; pressing selects or clears the selection; dragging creates a tag,
 * switches selection, or passes the pointer delta to the selected tag. Tags, selection and text
 * fields come from the dialog, which is read on every paint and event.
 */
package net.milenix.areatagging;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import se.datadosen.component.JBackgroundPanel;

public class JAreaTaggingSelector extends JBackgroundPanel {
    private final JAreaTaggingDialog dialog;
    private MouseState mouseState = MouseState.OUTSIDE;
    /**
     * Last pointer position in component coordinates; set on press and advanced by each drag step,
     * so each step is measured from the previous one.
     */
    private Point plantPoint;
    /**
     * True from creating a tag until the next drag step, which picks the corner to resize from the
     * drag direction.
     */
    private boolean newTag = false;

    public JAreaTaggingSelector(JAreaTaggingDialog dialog) {
        this.dialog = dialog;
        init();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics;

        super.paintComponent(g);

        if (bg != null) {
            Rectangle bounds = getImageBounds();
            Dimension sDim = bounds.getSize();

            g.translate(bounds.x, bounds.y);

            for (AreaTag tag : dialog.getAreaTags()) {
                if (tag != dialog.getSelectedTag()) {
                    tag.drawInactive(g, sDim);
                } else {
                    // The selected tag shows the live name field text, so its label follows the
                    // field as it is edited.
                    tag.drawActive(g, sDim, dialog.getNameFieldText());
                }
            }
        }
    }

    private void init() {
        MouseAdapter ma = new MouseAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                // only react on left mouse button
                if ((e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) == 0) {
                    return;
                }

                Rectangle bounds = getImageBounds();
                Dimension sDim = bounds.getSize();
                Point p = convertComponentToImagePosition(bounds, e.getPoint());

                if (mouseState.equals(MouseState.OVER_INACTIVE)) {
                    switchToTag(e.getPoint());
                    return;
                } else if (mouseState.equals(MouseState.OUTSIDE) && !newTag) {
                    // The copy is needed because convertComponentToImagePosition shifts its point
                    // in place; the new tag starts at the press position.
                    dialog.addAreaTag(convertComponentToImagePosition(bounds, new Point(plantPoint)), new Dimension(bounds.width, bounds.height));
                    newTag = true;
                    return;
                } else {
                    // Turns the event into the delta from the previous pointer position; the image
                    // offset cancels out, so it equals the delta in image coordinates. E.g.
                    // plantPoint (100,50) and pointer (90,60) give p (-10,10).
                    e.translatePoint(-plantPoint.x, -plantPoint.y);
                    p = e.getPoint();
                }

                if (newTag) {
                    newTag = false;

                    // With p (-10,10), x<=0 and y>=0 hold, so a new tag is resized from its SW
                    // corner.
                    if (p.x <= 0 && p.y <= 0) {
                        mouseState = MouseState.NW;
                    } else if (p.x >= 0 && p.y <= 0) {
                        mouseState = MouseState.NE;
                    } else if (p.x <= 0 && p.y >= 0) {
                        mouseState = MouseState.SW;
                    } else if (p.x >= 0 && p.y >= 0) {
                        mouseState = MouseState.SE;
                    }
                }

                AreaTag manipulatedTag = dialog.getSelectedTag();
                // The returned resize cursor can name a different corner than mouseState, so
                // mouseState is re-synced from it and the next step resizes that corner.
                int cursor = manipulatedTag.resizeOrMove(mouseState, sDim, p);
                setCursor(Cursor.getPredefinedCursor(cursor));

                if (cursor == Cursor.NW_RESIZE_CURSOR) {
                    mouseState = MouseState.NW;
                } else if (cursor == Cursor.NE_RESIZE_CURSOR) {
                    mouseState = MouseState.NE;
                } else if (cursor == Cursor.SW_RESIZE_CURSOR) {
                    mouseState = MouseState.SW;
                } else if (cursor == Cursor.SE_RESIZE_CURSOR) {
                    mouseState = MouseState.SE;
                }

                // Moves the reference point by the applied delta, to (90,60) in the example above.
                plantPoint.translate(p.x, p.y);
                repaint();
            }

            @Override
            public void mousePressed(MouseEvent e) {
                plantPoint = e.getPoint();
                // A drag that ended right after making its tag must not leave the next one waiting
                // for a corner.
                newTag = false;

                requestFocusInWindow();

                if (mouseState == MouseState.OVER_INACTIVE) {
                    switchToTag(e.getPoint());
                }

                // isPopupTrigger is true on press on some platforms and on release on others, so
                // both handlers check it.
                showPopupIfSelected(e);

                // Still OUTSIDE after the switch means no tag was hit, so the selection is
                // cleared.
                if (mouseState == MouseState.OUTSIDE) {
                    dialog.setSelectedTag(null);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showPopupIfSelected(e);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                switchToNameField(e);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                showToolTip(e.getPoint());
                updateMouseState(e.getPoint());
            }

            private void showPopupIfSelected(MouseEvent e) {
                if (dialog.getSelectedTag() != null) {
                    if (e.isPopupTrigger()) {
                        dialog.showPopup(e.getPoint());
                    }
                }
            }

            private void switchToNameField(MouseEvent e) {
                Rectangle bounds = getImageBounds();
                Dimension sDim = bounds.getSize();
                Graphics2D g = (Graphics2D) getGraphics();
                Point p = convertComponentToImagePosition(bounds, e.getPoint());

                for (AreaTag tag : dialog.getAreaTags()) {
                    // Only a double click on a tag's name moves focus to the name field.
                    if (tag.isPointInsideName(g, sDim, p) && e.getClickCount() == 2) {
                        dialog.moveFocusToTextfield();
                    }
                }
                g.dispose();
            }
        };

        addMouseListener(ma);
        addMouseMotionListener(ma);
    }

    /**
     * Selects the first tag in list order whose body or name contains the point and marks the
     * pointer as over it; with no hit, clears the selection. The Graphics is disposed on both exit
     * paths.
     */
    private void switchToTag(Point p) {
        Rectangle bounds = getImageBounds();
        Dimension sDim = bounds.getSize();
        Graphics2D g = (Graphics2D) getGraphics();

        p = convertComponentToImagePosition(bounds, p);

        for (AreaTag tag : dialog.getAreaTags()) {
            if (tag.isPointInsideTag(g, sDim, p) || tag.isPointInsideName(g, sDim, p)) {
                dialog.setSelectedTag(tag);
                setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                mouseState = MouseState.OVER_ACTIVE;
                g.dispose();
                return;
            }
        }

        g.dispose();
        dialog.setSelectedTag(null);
        mouseState = MouseState.OUTSIDE;
    }

    private void showToolTip(Point p) {
        Rectangle bounds = getImageBounds();
        Dimension sDim = bounds.getSize();
        Graphics2D g = (Graphics2D) getGraphics();
        String tipText;

        p = convertComponentToImagePosition(bounds, p);

        for (AreaTag tag : dialog.getAreaTags()) {
            if (tag.isPointInsideTag(g, sDim, p)) {
                if (tag == dialog.getSelectedTag()) {
                    // The selected tag shows the description field's current text instead of its
                    // stored description; empty or null text removes the tooltip.
                    tipText = dialog.getDescriptionFieldText();
                } else {
                    tipText = tag.getDescription();
                }

                setToolTipText(tipText == null || tipText.isEmpty() ? null : tipText);
                g.dispose();
                return;
            }
        }

        g.dispose();
        setToolTipText(null);
    }

    /**
     * The selected tag sets state and cursor first. Only while the cursor is still the default,
     * shared by OVER_INACTIVE and OUTSIDE, are the other tags hit-tested, yielding OVER_INACTIVE.
     */
    private void updateMouseState(Point p) {
        Rectangle bounds = getImageBounds();
        Dimension sDim = bounds.getSize();
        Graphics2D g = (Graphics2D) getGraphics();

        p = convertComponentToImagePosition(bounds, p);

        AreaTag selected = dialog.getSelectedTag();
        if (selected != null) {
            mouseState = selected.updateMouseState(g, sDim, p);
            setCursor(mouseState.getCursor());
        }

        if (getCursor() == Cursor.getDefaultCursor()) {
            for (AreaTag tag : dialog.getAreaTags()) {
                if (tag != dialog.getSelectedTag()) {
                    if (tag.isPointInsideTag(g, sDim, p) || tag.isPointInsideName(g, sDim, p)) {
                        mouseState = MouseState.OVER_INACTIVE;
                    }
                }
            }
        }
        g.dispose();
    }

    /**
     * Assumes the image is centered and shifts the given point in place, returning the same
     * object. E.g. panel width 500, image width 400: correction 50, so x 60 becomes 10.
     */
    private Point convertComponentToImagePosition(Rectangle bounds, Point p) {
        int xCorrection = (getWidth() - bounds.width) / 2;
        int yCorrection = (getHeight() - bounds.height) / 2;

        p.x -= xCorrection;
        p.y -= yCorrection;

        return p;
    }

    public void resetCursor() {
        mouseState = MouseState.OUTSIDE;
        setCursor(mouseState.getCursor());
    }
}
