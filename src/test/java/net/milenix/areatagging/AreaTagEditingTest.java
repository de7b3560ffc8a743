/*
 * Drives the tagging dialog with synthetic mouse and key events to check how tags are drawn, made,
 * resized, moved, selected, named and deleted, and how the cursor and tool tip follow the pointer.
 * Positions are given to the fixture's at as fractions of the image, so they hold whatever size
 * the display has. Swing work is wrapped in edt or onEdt so that it runs on the event thread.
 */
package net.milenix.areatagging;

import static net.milenix.areatagging.AreaTagLoadingTest.RECTANGLE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.MenuSelectionManager;

import org.junit.jupiter.api.Test;

class AreaTagEditingTest extends HostFixture {
    /**
     * Centred at 0.7, 0.3 with sides of 0.2, this tag covers 0.6 to 0.8 across and 0.2 to 0.4
     * down, clear of RECTANGLE, and unlike it has a description for the tool tip.
     */
    static final String SECOND = region("stArea:x='0.7' stArea:y='0.3' stArea:w='0.2' stArea:h='0.2'",
            "<mwg-rs:Name>Bo</mwg-rs:Name><mwg-rs:Description>Engineer</mwg-rs:Description><mwg-rs:Type>Face</mwg-rs:Type>");

    JAreaTaggingDialog openTwoTags() throws Exception {
        File image = image("a.png", 200, 100);
        sidecar(image, "", RECTANGLE, SECOND);
        return openDialog(image);
    }

    static BufferedImage painted(JAreaTaggingDialog dialog) throws Exception {
        // Renders the display into an off-screen RGB image of its current size, so that two
        // renderings can be compared pixel by pixel.
        return onEdt(() -> {
            JAreaTaggingSelector display = display(dialog);
            BufferedImage image = new BufferedImage(display.getWidth(), display.getHeight(), BufferedImage.TYPE_INT_RGB);
            display.paint(image.getGraphics());
            return image;
        });
    }

    static int[] pixels(BufferedImage image) {
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    /** A point in the name bubble below a tag whose lower edge is at the given height. */
    static Point nameOf(JAreaTaggingDialog dialog, double x, double bottom) throws Exception {
        Point p = at(dialog, x, bottom);
        p.y += 20;
        return p;
    }

    static void type(JTextField field, String text) throws Exception {
        // Each character is sent as a typed key and then its release, each pair in its own
        // event-thread task, so listeners see the keys one at a time.
        for (char c : text.toCharArray()) {
            edt(() -> {
                field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
                field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_A, c));
            });
        }
        edt(() -> { }); // the completion runs after the key
    }

    @Test
    void tagsAreDrawnTheSelectedOneWithTheNameAsTypedAndTheCursorShowsWhatADragDoes() throws Exception {
        JAreaTaggingDialog dialog = openTwoTags();
        // Ann's tag spans 0.2 to 0.4 across and 0.35 to 0.45 down, so this is its upper left
        // corner.
        Point corner = at(dialog, 0.2, 0.35);
        BufferedImage inactive = painted(dialog);
        // the border just outside the black image's tag, and its name bubble, are drawn
        assertNotEquals(0, inactive.getRGB(corner.x - 2, corner.y + 5) & 0xffffff);
        Point name = nameOf(dialog, 0.3, 0.45);
        assertNotEquals(0, inactive.getRGB(name.x, name.y) & 0xffffff);

        // Comparing whole renderings before and after the click catches the selection's drawing
        // without depending on where it lands.
        click(dialog, at(dialog, 0.3, 0.4), 1);
        int[] active = pixels(painted(dialog));
        assertFalse(Arrays.equals(pixels(inactive), active), "the selected tag is drawn with handles");
        edt(() -> field(dialog, 0).setText("Annabel"));
        assertFalse(Arrays.equals(active, pixels(painted(dialog))), "the name is drawn as typed");

        moveTo(dialog, corner);
        assertEquals(Cursor.NW_RESIZE_CURSOR, display(dialog).getCursor().getType());
        moveTo(dialog, at(dialog, 0.3, 0.4));
        assertEquals(Cursor.MOVE_CURSOR, display(dialog).getCursor().getType());
        // 0.7, 0.3 is Bo's centre; back on Ann, whose description is empty, the tool tip must not
        // keep Bo's.
        moveTo(dialog, at(dialog, 0.7, 0.3));
        assertEquals("Engineer", display(dialog).getToolTipText());
        moveTo(dialog, at(dialog, 0.3, 0.4));
        assertNull(display(dialog).getToolTipText(), "a tag without a description has no tool tip");
    }

    @Test
    void draggingMakesATagThenResizesItPastItsCornerAndMovesItInsideTheImage() throws Exception {
        JAreaTaggingDialog dialog = openDialog(image("a.png", 200, 100));
        // Dragging over empty space from 0.6, 0.5 to 0.8, 0.9 makes a tag centred at 0.7, 0.7, 0.2
        // wide and 0.4 high.
        drag(dialog, at(dialog, 0.6, 0.5), at(dialog, 0.8, 0.9));
        AreaTagRectangle tag = (AreaTagRectangle) dialog.getSelectedTag();
        assertEquals("New tag", tag.getName());
        assertEquals("Face", tag.getType());
        assertEquals(0.7, tag.getX(), 0.02);
        assertEquals(0.7, tag.getY(), 0.03);
        assertEquals(0.2, tag.getW(), 0.02);

        // the lower right corner dragged past the left edge becomes the lower left one
        drag(dialog, at(dialog, 0.8, 0.9), at(dialog, 0.5, 0.9));
        // The left edge at 0.6 stays and the dragged edge at 0.5 becomes the left one: the tag
        // spans 0.5 to 0.6, so its centre is 0.55 and its width 0.1.
        assertEquals(0.55, tag.getX(), 0.02);
        assertEquals(0.1, tag.getW(), 0.02);
        // Grabbed at its centre 0.55, 0.7 and dropped at 0.25, 0.5, the tag moves by that offset
        // and keeps its size.
        drag(dialog, at(dialog, 0.55, 0.7), at(dialog, 0.25, 0.5));
        assertEquals(0.25, tag.getX(), 0.02);
        assertEquals(0.5, tag.getY(), 0.03);
        // Dropped far outside, the tag is pushed back until its left and bottom edges lie on the
        // image's edges, so its centre sits half its width from the left and half its height above
        // the bottom.
        drag(dialog, at(dialog, 0.25, 0.5), at(dialog, -0.5, 1.5));
        assertEquals(tag.getW() / 2, tag.getX(), 1e-4);
        assertEquals(1 - tag.getH() / 2, tag.getY(), 1e-4);
        assertEquals(1, dialog.getAreaTags().size());

        // a drag of one step only makes its tag; the next drag on empty space makes another
        moveTo(dialog, at(dialog, 0.5, 0.1));
        mouse(dialog, MouseEvent.MOUSE_PRESSED, at(dialog, 0.5, 0.1), MouseEvent.BUTTON1, 1);
        mouse(dialog, MouseEvent.MOUSE_DRAGGED, at(dialog, 0.55, 0.2), MouseEvent.BUTTON1, 0);
        mouse(dialog, MouseEvent.MOUSE_RELEASED, at(dialog, 0.55, 0.2), MouseEvent.BUTTON1, 1);
        drag(dialog, at(dialog, 0.7, 0.2), at(dialog, 0.9, 0.6));
        // The one-step drag and the last drag each added a tag; the last runs from 0.7 to 0.9, so
        // its centre is 0.8.
        assertEquals(3, dialog.getAreaTags().size());
        assertEquals(0.8, dialog.getSelectedTag().getX(), 0.02);
    }

    @Test
    void clickingSelectsKeepingTheEditsOfTheTagBeforeAndADoubleClickOnANameGoesToTheNameField() throws Exception {
        JAreaTaggingDialog dialog = openTwoTags();
        List<AreaTag> tags = dialog.getAreaTags();
        click(dialog, at(dialog, 0.3, 0.4), 1);
        edt(() -> field(dialog, 0).setText("Anna"));
        // Selecting Bo through his name bubble must carry the name typed into the field over into
        // Ann's tag.
        click(dialog, nameOf(dialog, 0.7, 0.4), 1);
        assertSame(tags.get(1), dialog.getSelectedTag());
        assertEquals("Bo", field(dialog, 0).getText());
        assertEquals("Engineer", field(dialog, 1).getText());
        assertEquals("Anna", tags.get(0).getName());

        // 0.5, 0.9 lies outside both tags, so the click clears the selection and disables the
        // fields.
        click(dialog, at(dialog, 0.5, 0.9), 1);
        assertNull(dialog.getSelectedTag());
        assertFalse(field(dialog, 0).isEnabled());

        click(dialog, nameOf(dialog, 0.7, 0.4), 2);
        assertEquals("Bo", field(dialog, 0).getSelectedText());
    }

    @Test
    void theNameCompletesFromSavedNamesAnOtherTypeWarnsAndTheFieldsHintWhenNothingIsSelected() throws Exception {
        // The first dialog's OK saves Ann into a.png's sidecar, which makes her name known to the
        // dialog on b.png.
        File first = image("a.png", 200, 100);
        sidecar(first, "", RECTANGLE);
        List<JAreaTaggingDialog> dialogs = openDialogs(first, image("b.png", 200, 100));
        press(dialogs.get(0), "OK");
        JAreaTaggingDialog dialog = dialogs.get(1);
        JLabel messages = find(dialog, JLabel.class, 3);

        edt(() -> field(dialog, 0).dispatchEvent(new MouseEvent(field(dialog, 0), MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
        assertEquals("Select a tag first. ", messages.getText());

        drag(dialog, at(dialog, 0.2, 0.2), at(dialog, 0.4, 0.6));
        edt(() -> field(dialog, 0).setText(""));
        // The typed "an" is completed to the saved "Ann" and only the added "n" is left selected,
        // so the next key replaces it.
        type(field(dialog, 0), "an");
        assertEquals("Ann", field(dialog, 0).getText());
        assertEquals("n", field(dialog, 0).getSelectedText());

        // Field 2 holds the type; a type other than Face brings a warning yet is still saved on
        // OK.
        edt(() -> field(dialog, 2).setText(""));
        type(field(dialog, 2), "Pet");
        assertTrue(messages.getText().startsWith("Only tags of type"), messages.getText());
        press(dialog, "OK");
        assertTrue(saved(dir.resolve("b.png").toFile()).contains("mwg-rs:Type=\"Pet\""));
    }

    @Test
    void deleteAndThePopupMenusDeleteRemoveTheSelectedTag() throws Exception {
        JAreaTaggingDialog dialog = openTwoTags();
        click(dialog, at(dialog, 0.3, 0.4), 1);
        edt(() -> {
            JAreaTaggingSelector display = display(dialog);
            // The Delete key is bound for the whole window, so its action is looked up and run
            // directly, without a key event.
            Object key = display.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
            display.getActionMap().get(key).actionPerformed(null);
        });
        assertEquals(1, dialog.getAreaTags().size());
        assertEquals("Bo", dialog.getAreaTags().get(0).getName());

        click(dialog, at(dialog, 0.7, 0.3), 1);
        // The right button press opens the popup, which then heads the menu selection path.
        mouse(dialog, MouseEvent.MOUSE_PRESSED, at(dialog, 0.7, 0.3), MouseEvent.BUTTON3, 1);
        edt(() -> {
            JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            ((JMenuItem) popup.getComponent(0)).doClick();
        });
        assertTrue(dialog.getAreaTags().isEmpty());
    }

    @Test
    void aCircleIsHitWithinItsEdgeOnly() {
        // a radius of 40 pixels about 100, 50
        AreaTagCircle circle = new AreaTagCircle("Cy", "", "Face", 0.5f, 0.5f, 0.4f);
        Dimension size = new Dimension(200, 100);
        // On the 200 by 100 image 139, 50 lies 39 pixels from the centre and 72, 22 about 39.6,
        // both inside; 71, 21 lies about 41 away, within the bounding square 60 to 140 by 10 to 90
        // yet outside the circle.
        assertTrue(circle.isPointInsideTag(null, size, new Point(139, 50)));
        assertTrue(circle.isPointInsideTag(null, size, new Point(72, 22)));
        assertFalse(circle.isPointInsideTag(null, size, new Point(71, 21)), "in its square, outside its edge");
    }
}
