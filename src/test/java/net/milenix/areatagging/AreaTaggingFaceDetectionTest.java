/*
 * Tests face detection on a bundled portrait through a dialog opened by the fixture, and checks
 * that the detector refuses two kinds of input. The refused inputs are a cascade whose feature
 * type is not Haar and a colour image where a gray one is needed.
 */
package net.milenix.areatagging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import jjil.core.RgbImage;

class AreaTaggingFaceDetectionTest extends HostFixture {

    @Test
    void detectTagsHerFaceOnceAndSelectsIt() throws Exception {
        File image = dir.resolve("astronaut.jpg").toFile();
        try (InputStream in = getClass().getResourceAsStream("/astronaut.jpg")) {
            Files.copy(in, image.toPath());
        }
        JAreaTaggingDialog dialog = openDialog(image);
        // A second press runs detection again on the same image, so the tag count below shows
        // whether a matching face is added twice.
        press(dialog, "Detect faces");
        press(dialog, "Detect faces");

        List<AreaTag> tags = dialog.getAreaTags();
        assertEquals(1, tags.size(), "a second detection adds no copy");
        AreaTagRectangle face = (AreaTagRectangle) tags.get(0);
        // her face is about 88 to 134 across and 33 to 79 down in the 256 pixel portrait
        assertEquals(111 / 256.0, face.getX(), 0.03);
        // The expected values come from the ranges noted above: x is (88 + 134) / 2 = 111, y is
        // (33 + 79) / 2 = 56 and width is 134 - 88 = 46. X and Y are therefore checked as the
        // face's centre, not its corner. A tolerance of 0.03 allows about 8 of the 256 pixels.
        assertEquals(56 / 256.0, face.getY(), 0.03);
        assertEquals(46 / 256.0, face.getW(), 0.03);
        assertEquals("New tag", face.getName());
        assertEquals("Face", face.getType());
        // The detected face becomes the dialog's selected tag, as well as being added to its list.
        assertSame(face, dialog.getSelectedTag());
    }

    @Test
    void aPatternThatIsNoHaarCascadeIsRefused() {
        InputStream lbp = new ByteArrayInputStream("<opencv_storage><cascade><featureType>LBP</featureType></cascade></opencv_storage>"
                .getBytes(StandardCharsets.UTF_8));
        // Only the feature type differs from a usable cascade, so the refusal rests on that
        // element alone and is raised from the constructor.
        assertThrows(jjil.core.Error.class, () -> new AreaTaggingFaceDetection(lbp, 1, 60));
    }

    @Test
    void onlyGrayImagesAreSearched() throws Exception {
        AreaTaggingFaceDetection detection = new AreaTaggingFaceDetection(
                AreaTaggingFaceDetection.class.getResourceAsStream("patterns/HCSB.txt"), 1, 60);
        // A blank 40 by 40 colour image is pushed without first being converted to gray, and the
        // detector raises the image library's error instead of searching.
        assertThrows(jjil.core.Error.class, () -> detection.pushAndReturn(new RgbImage(40, 40)));
    }
}
