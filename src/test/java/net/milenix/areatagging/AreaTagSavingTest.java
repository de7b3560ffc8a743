/*
 * Checks that the dialog's OK writes its tags into the image's XMP sidecar, and that escape or a
 * failed write leaves the sidecar and dialog as they were. Most tests save and then open a new
 * dialog on the same image, so the tags are read back from disk. Field edits, circles and points,
 * which regions formats each image gets, the orientation, removing every tag, write errors and
 * moving a circle are covered.
 */
package net.milenix.areatagging;

import static net.milenix.areatagging.AreaTagLoadingTest.CIRCLE;
import static net.milenix.areatagging.AreaTagLoadingTest.POINT;
import static net.milenix.areatagging.AreaTagLoadingTest.RECTANGLE;
import static net.milenix.areatagging.AreaTagLoadingTest.assertTag;
import static net.milenix.areatagging.AreaTagLoadingTest.msRegions;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;

import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;

class AreaTagSavingTest extends HostFixture {

    /**
     * Closes every open window before opening a new dialog, so the tags come from the saved
     * sidecar.
     */
    List<AreaTag> reopened(File image) throws Exception {
        closeWindows();
        return openDialog(image).getAreaTags();
    }

    @Test
    void okKeepsTheFieldEditsAndSavesTheTagsAsMwgRegions() throws Exception {
        File image = image("a.png", 200, 100);
        sidecar(image, "", RECTANGLE);
        JAreaTaggingDialog dialog = openDialog(image);
        click(dialog, at(dialog, 0.3, 0.4), 1);
        // The edits go straight into the fields without changing the selection, so OK itself must
        // carry them into the tag.
        edt(() -> {
            field(dialog, 0).setText("Anna");
            field(dialog, 1).setText("Pilot");
        });
        press(dialog, "OK");

        assertFalse(dialog.isVisible());
        String xmp = saved(image);
        assertTrue(xmp.contains("Anna") && xmp.contains("Pilot"), xmp);
        assertFalse(xmp.contains("MPReg"), "no Microsoft regions where the image had none");
        List<AreaTag> tags = reopened(image);
        assertTag(tags.get(0), AreaTagRectangle.class, 0.3, 0.4);
        assertEquals("Pilot", tags.get(0).getDescription());
    }

    @Test
    void circlesAndPointsAreKeptThroughASaveBesideMicrosoftRegions() throws Exception {
        File image = image("a.png", 200, 100);
        sidecar(image, msRegions("0,1, 0,6, 0,2, 0,3"), RECTANGLE, CIRCLE, POINT);
        press(openDialog(image), "OK");

        String xmp = saved(image);
        assertTrue(xmp.contains("stArea:d=\"0.1\""), xmp);
        // RECTANGLE is written as a Microsoft rectangle too, its centre 0.3, 0.4 turned back into
        // the corner 0.2, 0.35, with decimal points.
        assertTrue(xmp.contains("MPReg:Rectangle=\"0.2, 0.35, 0.2, 0.1\""), xmp);
        List<AreaTag> tags = reopened(image);
        // Read back, that Microsoft rectangle duplicates RECTANGLE and is dropped, while the old
        // one at 0.2, 0.75 stays: four tags.
        assertEquals(4, tags.size());
        assertTag(tags.get(1), AreaTagCircle.class, 0.7, 0.5);
        assertTag(tags.get(2), AreaTagPoint.class, 0.9, 0.8);
    }

    @Test
    void eachDialogSavesOnlyTheFormatsOfItsOwnImage() throws Exception {
        File microsoft = image("ms.png", 200, 100);
        sidecar(microsoft, msRegions("0,1, 0,6, 0,2, 0,3"));
        File plain = image("plain.png", 200, 100);
        sidecar(plain, "", RECTANGLE);
        // Both dialogs are open at once and OK is pressed in the other order, so one dialog's
        // formats must not leak into the other's save.
        List<JAreaTaggingDialog> dialogs = openDialogs(microsoft, plain);
        press(dialogs.get(1), "OK");
        press(dialogs.get(0), "OK");

        assertFalse(saved(plain).contains("MPReg"), saved(plain));
        // an image with only Microsoft regions gets Microsoft regions alone
        assertTrue(saved(microsoft).contains("MPReg:Rectangle") && !saved(microsoft).contains("mwg-rs:RegionList"));
    }

    @Test
    void tagsAreSavedTurnedBackByTheOrientation() throws Exception {
        File image = image("a.png", 200, 100);
        sidecar(image, "<tiff:Orientation>3</tiff:Orientation>", RECTANGLE);
        JAreaTaggingDialog dialog = openDialog(image);
        // Shown after the half turn at 0.7, 0.6, the tag is saved back at the stored 0.3.
        assertTag(dialog.getAreaTags().get(0), AreaTagRectangle.class, 0.7, 0.6);
        press(dialog, "OK");
        assertTrue(saved(image).contains("stArea:x=\"0.3\""), saved(image));
    }

    @Test
    void withoutTagsTheRegionsAreRemoved() throws Exception {
        File image = image("a.png", 200, 100);
        sidecar(image, "", RECTANGLE);
        JAreaTaggingDialog dialog = openDialog(image);
        click(dialog, at(dialog, 0.3, 0.4), 1);
        edt(() -> {
            // With the only tag removed, the saved sidecar holds no regions at all.
            dialog.removeAreaTag();
        });
        press(dialog, "OK");
        assertFalse(saved(image).contains("mwg-rs:Regions"), saved(image));
    }

    @Test
    void aSaveErrorIsShownAndTheDialogStaysOpen() throws Exception {
        File image = image("a.png", 200, 100);
        JAreaTaggingDialog dialog = openDialog(image);
        // the sidecar cannot be written where a folder stands
        assertTrue(new File(image.getPath() + ".xmp").mkdir());
        // errorShownBy runs the click and yields the shown error's text, which must name the
        // sidecar path.
        String error = errorShownBy(() -> button(dialog, "OK").doClick());
        assertTrue(error.contains("a.png.xmp"), error);
        assertTrue(dialog.isVisible());
    }

    @Test
    void escapeClosesWithoutSaving() throws Exception {
        File image = image("a.png", 200, 100);
        sidecar(image, "", RECTANGLE);
        String before = saved(image);
        JAreaTaggingDialog dialog = openDialog(image);
        // The drag adds a tag, so an unchanged sidecar after escape shows nothing was written.
        drag(dialog, at(dialog, 0.7, 0.7), at(dialog, 0.9, 0.9));
        edt(() -> {
            dialog.getRootPane().getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0))
                    .actionPerformed(null);
        });
        assertFalse(dialog.isVisible());
        assertEquals(before, saved(image));
    }

    @Test
    void aCircleIsSelectedMovedAndKeptAtItsNewPlace() throws Exception {
        File image = image("a.png", 200, 100);
        sidecar(image, "", CIRCLE);
        JAreaTaggingDialog dialog = openDialog(image);
        click(dialog, at(dialog, 0.7, 0.5), 1);
        assertEquals("Cy", field(dialog, 0).getText());
        // Dragging from the circle's centre moves it; its diameter of 0.1 must come through the
        // save unchanged.
        drag(dialog, at(dialog, 0.7, 0.5), at(dialog, 0.5, 0.3));
        press(dialog, "OK");

        AreaTagCircle circle = (AreaTagCircle) reopened(image).get(0);
        assertEquals(0.5, circle.getX(), 0.01);
        assertEquals(0.3, circle.getY(), 0.01);
        assertEquals(0.1, circle.getD(), 1e-6);
    }
}
