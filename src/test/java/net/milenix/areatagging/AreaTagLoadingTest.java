/*
 * Checks how region tags stored in an image's XMP sidecar are read into tags with a centre and a
 * size or diameter, as fractions of the shown image. The constants each hold one MWG region and
 * msRegions wraps Microsoft rectangles; tests combine them in a sidecar and read them back through
 * the dialog, or through AreaTagHandler alone via tagsOf. Apple roll angles, Microsoft corners,
 * duplicates, the image's orientation and regions that give no tag are covered.
 */
package net.milenix.areatagging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.io.File;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import se.datadosen.milenix.AlbumObject;

class AreaTagLoadingTest extends HostFixture {
    /**
     * MWG regions store the centre: this rectangle spans 0.2 to 0.4 across and 0.35 to 0.45 down.
     */
    static final String RECTANGLE = region("stArea:x='0.3' stArea:y='0.4' stArea:w='0.2' stArea:h='0.1'",
            "<mwg-rs:Name>Ann</mwg-rs:Name><mwg-rs:Type>Face</mwg-rs:Type>");
    static final String CIRCLE = region("stArea:x='0.7' stArea:y='0.5' stArea:d='0.1'", "<mwg-rs:Name>Cy</mwg-rs:Name>");
    static final String POINT = region("stArea:x='0.9' stArea:y='0.8'", "");
    /**
     * The Apple extension adds a roll of 90 degrees, by which the area is turned when read.
     */
    static final String APPLE = region("stArea:x='0.5' stArea:y='0.25' stArea:w='0.1' stArea:h='0.2'",
            "<mwg-rs:Extensions rdf:parseType='Resource'><apple-fi:AngleInfoRoll>90</apple-fi:AngleInfoRoll></mwg-rs:Extensions>");

    /**
     * Each rectangle string holds left, top, width and height; every region is named Bob.
     */
    static String msRegions(String... rectangles) {
        StringBuilder items = new StringBuilder();
        for (String r : rectangles) {
            items.append("<rdf:li MPReg:Rectangle='").append(r).append("' MPReg:PersonDisplayName='Bob'/>");
        }
        return "<MP:RegionInfo rdf:parseType='Resource'><MPRI:Regions><rdf:Bag>" + items + "</rdf:Bag></MPRI:Regions></MP:RegionInfo>";
    }

    static void assertTag(AreaTag tag, Class<?> type, double x, double y) {
        assertEquals(type, tag.getClass());
        assertEquals(x, tag.getX(), 1e-4, "x");
        assertEquals(y, tag.getY(), 1e-4, "y");
    }

    static void assertSize(AreaTag tag, double w, double h) {
        assertEquals(w, ((AreaTagRectangle) tag).getW(), 1e-4, "w");
        assertEquals(h, ((AreaTagRectangle) tag).getH(), 1e-4, "h");
    }

    List<AreaTag> tagsOf(File image) throws Exception {
        AlbumObject ao = new AlbumObject(image);
        return new AreaTagHandler().getAreaTags(ao, ao.getImageInfo().getSize());
    }

    @Test
    void dialogShowsTheStoredTagsOfEveryFormatWithoutDuplicates() throws Exception {
        File image = image("a.png", 200, 100);
        sidecar(image, "<mwg-rs:Regions rdf:parseType='Resource'><mwg-rs:AppliedToDimensions stDim:w='200' stDim:h='100' stDim:unit='pixel'/>"
                + "<mwg-rs:RegionList><rdf:Bag>" + RECTANGLE + APPLE + CIRCLE + POINT + "</rdf:Bag></mwg-rs:RegionList></mwg-rs:Regions>"
                // the first Microsoft region is the MWG rectangle again, with decimal commas
                + msRegions("0,2, 0,35, 0,2, 0,1", "0,1, 0,6, 0,2, 0,3"));

        List<AreaTag> tags = openDialog(image).getAreaTags();

        // Five tags from six regions: the first Microsoft region, corner 0.2, 0.35 with size 0.2
        // by 0.1, has RECTANGLE's centre 0.3, 0.4 and is dropped.
        assertEquals(5, tags.size());
        assertTag(tags.get(0), AreaTagRectangle.class, 0.3, 0.4);
        assertEquals("Ann", tags.get(0).getName());
        // turned by its roll angle about the image centre, its sides swapped
        assertTag(tags.get(1), AreaTagRectangle.class, 0.375, 0.5);
        assertSize(tags.get(1), 0.2, 0.1);
        assertTag(tags.get(2), AreaTagCircle.class, 0.7, 0.5);
        assertEquals(0.1, ((AreaTagCircle) tags.get(2)).getD(), 1e-6);
        assertTag(tags.get(3), AreaTagPoint.class, 0.9, 0.8);
        // a Microsoft corner is turned into the centre
        assertTag(tags.get(4), AreaTagRectangle.class, 0.2, 0.75);
        assertSize(tags.get(4), 0.2, 0.3);
        assertEquals("Bob", tags.get(4).getName());
        assertEquals("Face", tags.get(4).getType());
        // a tag equal to a shown one, though named otherwise, is found by its hash too
        assertTrue(new HashSet<>(tags).contains(new AreaTagRectangle("Bob", null, "Face", 0.302f, 0.4f, 0.2f, 0.1f)));
    }

    @Test
    void tagsAreTurnedByTheImagesOrientation() throws Exception {
        File halfTurned = image("half.png", 200, 100);
        sidecar(halfTurned, "<tiff:Orientation>3</tiff:Orientation>", RECTANGLE, CIRCLE, POINT);
        List<AreaTag> tags = tagsOf(halfTurned);
        // Orientation 3 is a half turn: each centre x, y becomes 1 - x, 1 - y, so 0.3, 0.4 gives
        // 0.7, 0.6, and sizes stay.
        assertTag(tags.get(0), AreaTagRectangle.class, 0.7, 0.6);
        assertSize(tags.get(0), 0.2, 0.1);
        assertTag(tags.get(1), AreaTagCircle.class, 0.3, 0.5);
        assertTag(tags.get(2), AreaTagPoint.class, 0.1, 0.2);

        // Orientation 6: the stored image is shown turned right, and so are its tags
        File turnedRight = image("right.png", 200, 100);
        sidecar(turnedRight, "<tiff:Orientation>6</tiff:Orientation>", RECTANGLE);
        AreaTag tag = tagsOf(turnedRight).get(0);
        // A right turn maps x, y to 1 - y, x, so 0.3, 0.4 goes to 0.6, 0.3, and width and height
        // swap.
        assertTag(tag, AreaTagRectangle.class, 0.6, 0.3);
        assertSize(tag, 0.1, 0.2);
        // Loaded to fit 800 by 800, the image itself is shown 100 wide and 200 high, matching the
        // turned tags.
        java.awt.Image shown = new AlbumObject(turnedRight).loadImage(true, new Dimension(800, 800));
        assertEquals(100, shown.getWidth(null));
        assertEquals(200, shown.getHeight(null));
    }

    @Test
    void tagsInTheOldFormatAreNotTurned() throws Exception {
        // stored for the turned image: portrait dimensions on a landscape file
        File image = image("old.png", 200, 100);
        sidecar(image, "<tiff:Orientation>6</tiff:Orientation><mwg-rs:Regions rdf:parseType='Resource'>"
                + "<mwg-rs:AppliedToDimensions stDim:w='100' stDim:h='200' stDim:unit='pixel'/>"
                + "<mwg-rs:RegionList><rdf:Bag>" + RECTANGLE + "</rdf:Bag></mwg-rs:RegionList></mwg-rs:Regions>");
        // The stored dimensions of 100 by 200 already match the turned image, so the tag is read
        // as it stands.
        assertTag(tagsOf(image).get(0), AreaTagRectangle.class, 0.3, 0.4);
    }

    @Test
    void microsoftRectanglesReadWithDecimalPointsTooAndRegionsThatGiveNoTagAreSkipped() throws Exception {
        File image = image("ms.png", 200, 100);
        // Microsoft regions with too few fields or with text, an Apple region without the image's dimensions
        sidecar(image, msRegions("0.1, 0.6", "0.1, 0.6, 0.2, 0.3", "a, 0.6, 0.2, 0.3"), APPLE);
        List<AreaTag> tags = tagsOf(image);
        // Only the Microsoft region with four numbers gives a tag.
        assertEquals(1, tags.size());
        assertTag(tags.get(0), AreaTagRectangle.class, 0.2, 0.75);
    }

    @Test
    void anImageWithoutSidecarHasNoTags() throws Exception {
        assertTrue(tagsOf(image("none.png", 20, 10)).isEmpty());
    }
}
