package net.milenix.areatagging;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;
import com.adobe.internal.xmp.XMPSchemaRegistry;

import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.datadosen.milenix.AlbumObject;
import se.datadosen.milenix.Msg;
import se.datadosen.milenix.XmpManager;

/**
 *
 * This class encapsulates parsing and saving of area tags from/to image files
 * using XMP metadata.
 */
public class AreaTagHandler {

    // Flags
    private boolean isSourceMWG = false;
    /**
     * Each handler knows only the formats of its own image, as found by getAreaTags.
     */
    private boolean isSourceMS = false;

    // Namespaces
    public static final String MWG_RS_NS = "http://www.metadataworkinggroup.com/schemas/regions/";
    public static final String STDIM_NS = "http://ns.adobe.com/xap/1.0/sType/Dimensions#";
    public static final String STAREA_NS = "http://ns.adobe.com/xmp/sType/Area#";
    public static final String MS_PHOTO_NS = "http://ns.microsoft.com/photo/1.2/";

    static {
        // The prefixes are registered so that path expressions starting with "mwg-rs:", "stDim:"
        // and "stArea:" resolve. A registration failure is only logged, so the class still loads.
        XMPSchemaRegistry registry = XMPMetaFactory.getSchemaRegistry();
        try {
            registry.registerNamespace(MWG_RS_NS, "mwg-rs");
            registry.registerNamespace(STDIM_NS, "stDim");
            registry.registerNamespace(STAREA_NS, "stArea");
        } catch (XMPException ex) {
            Logger.getLogger(AreaTagHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns a new list of transformed clones and leaves the caller's tags unchanged. A clone
     * failure is rethrown unchecked, so one bad tag aborts the whole list.
     */
    private static List<AreaTag> transform(List<AreaTag> list, int angle) {
        List<AreaTag> transformed = new ArrayList<AreaTag>();
        for (AreaTag at : list) {
            try {
                AreaTag transf = (AreaTag) at.clone();
                transf.transform(angle);
                transformed.add(transf);
            } catch (CloneNotSupportedException ex) {
                throw new RuntimeException(ex);
            }
        }
        return transformed;
    }

    /*
     * Reads both MWG Region Struct and MS Region Info area tags, removes duplicates
     * and rotates the result according to the image orientation, unless the tags
     * were stored in the old mileNix format.
     */
    /**
     *
     * @param ao the AlbumObject to examine for area tags
     * @param dim the dimension of the saved image in ie image editing application
     * @return a list of AreaTag objects, or zero length if no area tag metadata was found
     * @throws IOException
     */
    public List<AreaTag> getAreaTags(AlbumObject ao, Dimension dim) throws IOException {
        XMPMeta meta = ao.getXmpManager().getXMPMeta();
        // MWG tags are collected before MS tags. The duplicate pass below keeps the first equal
        // tag it meets, so an MWG tag wins over an equal MS tag.
        List<AreaTag> firstResultsMWG = getMWGAreaTags(ao, meta);
        List<AreaTag> firstResultsMS = getMSAreaTags(meta, dim);
        List<AreaTag> firstResults = new ArrayList<AreaTag>();
        if (!firstResultsMWG.isEmpty()) {
            firstResults.addAll(firstResultsMWG);
            isSourceMWG = true;
        }
        if (!firstResultsMS.isEmpty()) {
            firstResults.addAll(firstResultsMS);
            isSourceMS = true;
        }
        //remove duplicates
        List<AreaTag> finalResults = new ArrayList<AreaTag>();
        // Duplicates are found by equals() in a quadratic scan, which suits the small number of
        // regions a photo usually has.
        boolean isDuplicate = false;
        for (AreaTag res1 : firstResults) {
            for (AreaTag res2 : finalResults) {
                isDuplicate = res1.equals(res2);
                if (isDuplicate) {
                    break;
                }
            }
            if (!isDuplicate) {
                finalResults.add(res1);
            }
        }
        boolean oldMileNixFormat = false;
        try {
            // If the stored AppliedToDimensions and the raw image disagree on landscape versus
            // portrait, the tags are taken as already rotated. For example, stored 4000x3000
            // against a raw 3000x4000 image returns the tags untransformed.
            Double iw = meta.getPropertyDouble(MWG_RS_NS, "mwg-rs:Regions/mwg-rs:AppliedToDimensions/stDim:w");
            Double ih = meta.getPropertyDouble(MWG_RS_NS, "mwg-rs:Regions/mwg-rs:AppliedToDimensions/stDim:h");
            Dimension rawDim = ao.getImageInfo().getSize();
            // assume that the aspect ratio wasn't changed!
            if (iw != null && ih != null && ((iw > ih) != (rawDim.width > rawDim.height))) {
                oldMileNixFormat = true;
                System.out.println("Old mileNix format detected");
            }
        } catch (XMPException ex) {
        }
        if (oldMileNixFormat) {
            return finalResults;
        } else {
            // Tags are turned by the orientation angle to match the displayed image. The save
            // methods apply the negative angle to undo this.
            return transform(finalResults, ao.getOrientation().getAngle());
        }
    }

    /*
     * True once MWG area tags have been found by getAreaTags.
     */
    public boolean isSourceMWG() {
        return isSourceMWG;
    }

    /*
     * True once MS area tags have been found by getAreaTags.
     */
    public boolean isSourceMS() {
        return isSourceMS;
    }

    /*
     * Reads the MWG region list. Regions with an Apple roll angle extension are
     * converted separately; other regions become points, circles or rectangles
     * depending on which area properties are present.
     */
    private List<AreaTag> getMWGAreaTags(AlbumObject ao, XMPMeta meta) throws IOException {
        List<AreaTag> result = new ArrayList<AreaTag>();
        boolean appleCheck = false;
        int tagCount = 0;
        try {
            // XMP arrays are 1-based, so the loop below runs from 1 through tagCount inclusive. If
            // no region list exists, the catch at the end returns an empty list.
            tagCount = meta.countArrayItems(MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList");
            if (tagCount == 0) {
                return result;
            }
            Double x = null;
            Double y = null;
            Double d = null;
            Double w = null;
            Double h = null;
            String name = null;
            String description = null;
            String type = null; //Type is the strictly defined MWG Type

            for (int i = 1; i <= tagCount; i++) {
                /* Apple regions carry a roll angle extension
                 */
                appleCheck = false;
                try {
                    // The mere presence of the roll-angle extension sends the region through the
                    // Apple conversion.
                    if (meta.getPropertyInteger(MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Extensions/apple-fi:AngleInfoRoll") != null) {
                        appleCheck = true;
                    }
                } catch (XMPException ex) {
                }

                if (appleCheck) {
                    // A region that gives no tag is skipped.
                    AreaTag appleTag = convertAppleAreaTagToMWG(meta, MWG_RS_NS, i);
                    if (appleTag != null) {
                        result.add(appleTag);
                    }
                } else {

                    try {
                        x = meta.getPropertyDouble(MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Area/stArea:x");
                    } catch (XMPException ex) {
                    }
                    try {
                        y = meta.getPropertyDouble(MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Area/stArea:y");
                    } catch (XMPException ex) {
                    }
                    try {
                        d = meta.getPropertyDouble(MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Area/stArea:d");
                    } catch (XMPException ex) {
                    }
                    try {
                        w = meta.getPropertyDouble(MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Area/stArea:w");
                    } catch (XMPException ex) {
                    }
                    try {
                        h = meta.getPropertyDouble(MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Area/stArea:h");
                    } catch (XMPException ex) {
                    }

                    try {
                        name = meta.getPropertyString(MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Name");
                    } catch (XMPException ex) {
                    }
                    try {
                        description = meta.getPropertyString(MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Description");
                    } catch (XMPException ex) {
                    }
                    try {
                        type = meta.getPropertyString(MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Type");
                    } catch (XMPException ex) {
                    }

                    /*
                     * We have all relevent data. Now get to work packing the data up into the ArrayList
                     */
                    if ((x != null) && (y != null)) {
                        if ((d == null) && (w == null) && (h == null)) {  //Point
                            result.add(new AreaTagPoint(name, description, type, x.floatValue(), y.floatValue()));
                        } else if ((d != null) && (w == null) && (h == null)) { //Circle
                            result.add(new AreaTagCircle(name, description, type, x.floatValue(), y.floatValue(), d.floatValue()));
                        } else if ((d == null) && (w != null) && (h != null)) { //Rect
                            result.add(new AreaTagRectangle(name, description, type, x.floatValue(), y.floatValue(), w.floatValue(), h.floatValue()));
                        }
                    }
                }
            }
        } catch (XMPException ex) {
            // err... probably no regionInfo
        }
        return result; //List with typed AreaTags from a raw image
    }

    /*
     * Converts an Apple region, rotated by its roll angle, to an MWG rectangle
     */
    private AreaTag convertAppleAreaTagToMWG(XMPMeta meta, String ns, int i) throws IOException {
        Double iw;
        Double ih;
        Double angle;
        Double x;
        Double y;
        Double w;
        Double h;
        try {
            iw = meta.getPropertyDouble(ns, "mwg-rs:Regions/mwg-rs:AppliedToDimensions/stDim:w");
            ih = meta.getPropertyDouble(ns, "mwg-rs:Regions/mwg-rs:AppliedToDimensions/stDim:h");
            angle = meta.getPropertyDouble(ns, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Extensions/apple-fi:AngleInfoRoll");
            x = null;
            y = null;
            w = null;
            h = null;
        } catch (XMPException ex) {
            // If the dimensions or the angle cannot be read, no tag is produced for this region.
            return null;
        }
        try {
            x = meta.getPropertyDouble(ns, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Area/stArea:x");
        } catch (XMPException ex) {
        }
        try {
            y = meta.getPropertyDouble(ns, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Area/stArea:y");
        } catch (XMPException ex) {
        }
        try {
            w = meta.getPropertyDouble(ns, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Area/stArea:w");
        } catch (XMPException ex) {
        }
        try {
            h = meta.getPropertyDouble(ns, "mwg-rs:Regions/mwg-rs:RegionList[" + i + "]/mwg-rs:Area/stArea:h");
        } catch (XMPException ex) {
        }
        // Apple regions become rectangles only, so all four area values are required, and the
        // dimensions for the turn.
        if ((x == null) || (y == null) || (iw == null) || (ih == null)) {
            return null;
        }
        if ((w == null) || (h == null)) {
            return null;
        }

        /* We are dealing with Apple type area tags and the first thing to do is to
         * adjust the (x,y) point coordinates according to the angle that the image had
         * been rotated during the Apple tagging procedure. The AppliedToDimensions
         * correspond to the pixel dimensions in the source image WITHOUT any transformation
         * and hence can be used directly to calculate the pixel values.
         * Rotation is clockwise, with 0,0 at the centre of the image.
         * In Postscript coordinates, the angle would be therefore be -angle (i.e. anticlockwise)
         * Following y-axis change the rotation in clockwise direction takes the form:
         * rXclock = (X-X0).cos(-angle) + (Y-Y0).sin(-angle)
         * rYclock = (Y-Y0).cos(-angle) - (X-X0).sin(-angle)
         */
        Double xOrigin = iw / 2.0;
        Double yOrigin = ih / 2.0;
        Double xOld = x * iw;
        Double yOld = y * ih;
        Double angleRad = (angle / 180.0) * Math.PI;

        Double xNew = (xOld - xOrigin) * Math.cos(angleRad) + (yOld - yOrigin) * Math.sin(angleRad) + xOrigin;
        Double yNew = (yOld - yOrigin) * Math.cos(angleRad) - (xOld - xOrigin) * Math.sin(angleRad) + yOrigin;

        xNew = (1.0 / iw) * xNew;
        yNew = (1.0 / ih) * yNew;

        Double wNew;
        Double hNew;
        // Width and height swap only at exactly 90 or 270 degrees. Any other angle keeps the
        // original box size.
        if ((angle == 90.0) || (angle == 270.0)) {
            wNew = h;
            hNew = w;
        } else {
            wNew = w;
            hNew = h;
        }
        return new AreaTagRectangle(null, null, null, xNew.floatValue(), yNew.floatValue(), wNew.floatValue(), hNew.floatValue());
    }

    private List<AreaTag> getMSAreaTags(XMPMeta meta, Dimension dim) {
        List<AreaTag> result = new ArrayList<AreaTag>();
        int tagCount = 0;
        try {
            tagCount = meta.countArrayItems(MS_PHOTO_NS, "MP:RegionInfo/MPRI:Regions");
            // Regions that have no PersonDisplayName get the default name.
            String defaultName = Msg.getString(this, "ui.newTag");
            String name = null;
            String description = null;
            String type = "Face";
            String rect = null;
            /*
             * Microsoft rectangles consist of four floating point numbers separated by commas.
             * These specify the offset of the left and top edges, and then the width and height,
             * all expressed as normalized values of the image width and height. The order of the fields
             * is left, top, width, height; each is separated from the next by a comma.
             * Some writers include a space after the comma and use commas as decimal points.
             */
            for (int i = 1; i <= tagCount; i++) {
                try {
                    rect = meta.getPropertyString(MS_PHOTO_NS, "MP:RegionInfo/MPRI:Regions[" + i + "]/MPReg:Rectangle");
                    // Decimal commas are rewritten only when ", " separates the fields and no
                    // period appears. For example, "0,1, 0,2, 0,3, 0,4" becomes "0.1,0.2,0.3,0.4".
                    if (rect != null && rect.contains(", ") && !rect.contains(".")) {
                        rect = rect.replaceAll(", ", "@");       //@ is not allowed character, so no mistakes can be made!
                        rect = rect.replaceAll(",", ".");
                        rect = rect.replaceAll("@", ",");
                    }
                } catch (XMPException ex) {
                }
                try {
                    name = meta.getPropertyString(MS_PHOTO_NS, "MP:RegionInfo/MPRI:Regions[" + i + "]/MPReg:PersonDisplayName");
                    if (name == null) {
                        name = defaultName;
                    }
                } catch (XMPException ex) {
                }
                try {
                    description = meta.getPropertyString(MS_PHOTO_NS, "MP:RegionInfo/MPRI:Regions[" + i + "]/MPReg:PersonEmailDigest");
                } catch (XMPException ex) {
                }

                if (rect != null) {   //Rect
                    String replaced = rect.replace(" ", ""); // no spaces allowed here…
                    String[] rectCoords = replaced.split(",");
                    Double x, y, w, h;
                    // A region with fewer than four fields, or text that is not a number, is skipped.
                    try {
                        x = Double.parseDouble(rectCoords[0]);
                        y = Double.parseDouble(rectCoords[1]);
                        w = Double.parseDouble(rectCoords[2]);
                        h = Double.parseDouble(rectCoords[3]);
                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
                        continue;
                    }
                    /*
                     * The MS 'x' and 'y' values refer to the left and TOP edges of the area;
                     * convert them to the central point.
                     */
                    double pixX = dim.width * x + dim.width * w / 2.0;
                    x = (1.0 / dim.width) * pixX;
                    double pixY = dim.height * y + dim.height * h / 2.0;
                    y = (1.0 / dim.height) * pixY;

                    AreaTagRectangle newTag = new AreaTagRectangle(name, description, type, x.floatValue(), y.floatValue(), w.floatValue(), h.floatValue());
                    result.add(newTag);
                }
            }
        } catch (XMPException ex) {
            // err... probably no regionInfo
        }
        return result;
    }

    /*
     * Saves the tags as MWG Region structure. All existing region list items are
     * deleted first; an empty tag list removes the regions entirely.
     */
    void saveMWGAreaTags(AlbumObject ao, Dimension dim, List<AreaTag> tags) throws XMPException, IOException {
        XmpManager manager = ao.getXmpManager();
        XMPMeta meta = manager.getXMPMeta();

        // The display rotation is undone so the file holds coordinates for the unrotated image.
        tags = transform(tags, -ao.getOrientation().getAngle());

        if (tags.isEmpty()) {
            meta.deleteProperty(MWG_RS_NS, "mwg-rs:Regions");
        } else {
            int items = meta.countArrayItems(MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList");
            // Items are deleted from the highest index down so the remaining indices stay valid
            // while deleting.
            for (int i = items; i > 0; i--) {
                meta.deleteArrayItem(MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList", i);
            }

            // These dimensions are what getAreaTags later compares against the raw image size to
            // detect the old format.
            String widthS = "" + dim.width;
            String heightS = "" + dim.height;

            meta.setProperty(MWG_RS_NS, "mwg-rs:Regions/mwg-rs:AppliedToDimensions/stDim:unit", "pixel");
            meta.setProperty(MWG_RS_NS, "mwg-rs:Regions/mwg-rs:AppliedToDimensions/stDim:w", widthS);
            meta.setProperty(MWG_RS_NS, "mwg-rs:Regions/mwg-rs:AppliedToDimensions/stDim:h", heightS);

            // Indices start at 1 and follow append order, so each tag addresses the item it has
            // just appended.
            int item = 1;
            for (AreaTag tag : tags) {
                tag.storeMWGAreaTags(meta, item);
                item++;
            }
        }
        manager.save();
    }

    /*
     * Saves the tags as MS Region Info. All existing regions are deleted first;
     * an empty tag list removes the region info entirely.
     */
    void saveMSAreaTags(AlbumObject ao, Dimension dim, List<AreaTag> tags) throws XMPException, IOException {
        XmpManager manager = ao.getXmpManager();
        XMPMeta meta = manager.getXMPMeta();

        tags = transform(tags, -ao.getOrientation().getAngle());

        if (tags.isEmpty()) {
            meta.deleteProperty(MS_PHOTO_NS, "MP:RegionInfo");
        } else {
            // Existing regions are deleted from the last index down, for the same index-stability
            // reason as in the MWG save.
            int items = meta.countArrayItems(MS_PHOTO_NS, "MP:RegionInfo/MPRI:Regions");
            for (int i = items; i > 0; i--) {
                meta.deleteArrayItem(MS_PHOTO_NS, "MP:RegionInfo/MPRI:Regions", i);
            }

            int item = 1;
            for (AreaTag tag : tags) {
                tag.storeMSAreaTags(meta, item, dim);
                // Circles and points are not written here, so the next index follows the regions written.
                item = meta.countArrayItems(MS_PHOTO_NS, "MP:RegionInfo/MPRI:Regions") + 1;
            }
        }
        manager.save();
    }
}
