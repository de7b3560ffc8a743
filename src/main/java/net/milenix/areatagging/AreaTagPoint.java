/*
 * Represents an area tag made of a single point, with name, description, type and normalized x and
 * y. On saving it appends one MWG region struct with rounded coordinates. Its drawing and mouse
 * hooks draw nothing and report no hit, and its MS save writes nothing.
 * AreaTagHandler.saveMSAreaTags recounts the regions after each tag, so skipped points leave no
 * gap.
 */
package net.milenix.areatagging;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.options.PropertyOptions;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/*
 * An area tag consisting of a single point.
 */
public class AreaTagPoint extends AreaTag {

    public AreaTagPoint(String name, String description, String type, float x, float y) {
        setName(name);
        setDescription(description);
        setType(type);
        setX(x);
        setY(y);
    }

    @Override
    void drawInactive(Graphics2D big, Dimension sDim) {
    }

    @Override
    void drawActive(Graphics2D big, Dimension sDim, String name) {
    }

    @Override
    int resizeOrMove(MouseState state, Dimension sDim, Point p) {
        return 0;
    }

    @Override
    MouseState updateMouseState(Graphics2D g, Dimension sDim, Point p) {
        return MouseState.OUTSIDE;
    }

    @Override
    boolean isPointInsideTag(Graphics2D big, Dimension sDim, Point p) {
        return false;
    }

    @Override
    boolean isPointInsideName(Graphics2D big, Dimension sDim, Point p) {
        return false;
    }

    @Override
    void storeMWGAreaTags(XMPMeta meta, int item) throws XMPException {
        // Formatting and parsing back rounds to six decimals: 0.1234567 becomes "0.123457", then
        // 0.123457. English symbols keep the separator a period so that Double.parseDouble accepts
        // the text.
        DecimalFormat f = new DecimalFormat("#0.000000", DecimalFormatSymbols.getInstance(Locale.ENGLISH));//periods even for countries which use commas
        double xF = getX();
        xF = Double.parseDouble(f.format(xF));    // round to six decimals
        double yF = getY();
        yF = Double.parseDouble(f.format(yF));
        String name = getName();
        String description = getDescription();
        String type = getType();

        // Appends an empty struct at the end of RegionList. The item index must be that new last
        // position. saveMWGAreaTags ensures this by clearing the list and numbering tags from 1.
        meta.appendArrayItem(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList", new PropertyOptions().setArray(true), "", new PropertyOptions().setStruct(true));
        meta.setProperty(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + item + "]/mwg-rs:Area/stArea:unit", getUnit());
        meta.setPropertyDouble(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + item + "]/mwg-rs:Area/stArea:x", xF);
        meta.setPropertyDouble(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + item + "]/mwg-rs:Area/stArea:y", yF);
        // Name and Description are skipped when null or empty. Type is skipped only when null, so
        // an empty type is still written.
        if (name != null && !name.isEmpty()) {
            meta.setProperty(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + item + "]/mwg-rs:Name", name);
        }
        if (description != null && !description.isEmpty()) {
            meta.setProperty(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + item + "]/mwg-rs:Description", description);
        }
        if (type != null) {
            meta.setProperty(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + item + "]/mwg-rs:Type", type);
        }
        item++;
    }

    @Override
    void storeMSAreaTags(XMPMeta meta, int item, Dimension dim) throws XMPException {
    }
}
