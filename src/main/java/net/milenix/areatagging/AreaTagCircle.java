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

/**
 * Class for Circle Area Tags; 
 * extends Area Tag Class
 */
public class AreaTagCircle extends AreaTag {
	
	/**
	 * diameter of the Tag
	 */
	private float d;
	 

	/**
	 * Circle-Tag Constructor
	 *
	 * @param name - a String that represents the name of the AreaTag
	 * @param description - a String that gives a short description of the AreaTag,
	 * 						like the written name of the tag.
	 * @param type - type of the area tag - String 
	 * @param x - x-dimension position tag - float
	 * @param y - y-dimension position tag - float
	 * @param d - diameter tag (normalized) - float
	 */
	public AreaTagCircle(String name, String description, String type, float x, float y, float d) {
		this.setName(name);
		this.setDescription(description);
		this.setType(type);
		this.setX(x);
		this.setY(y);
		// The diameter is stored as given, with no range check or clamping.
		this.d = d;	
	}

	/**
	 * returns the value d
	 * @return d - float
	 */
	public float getD() {
		return d;
	}
	
	
	/**
	 * sets the value d
	 * @param d - diameter of the AreaTag - float
	 */
	public void setD(float d) {
		this.d = d;
	}
	
	/**
	 * Sets the x-position, kept inside the image by the tag's radius
	 * 
	 * @param x
	 */

	public void setCappedX(float x) {
		// The radius is kept off both edges, so with d = 0.2 the x-position stays within 0.1..0.9.
		// If d is above 1, min exceeds max and capValue returns max, e.g. d = 1.2 gives x = -0.1.
		float min = 0 + this.d/2f;
		float max = 1 - this.d/2f;
		this.setX(capValue(x, min, max));
	}
	
	
	/**
	 * The circle's bounding square as a rectangle tag that draws a circle, so
	 * a circle is drawn, named, hit and resized by the rectangle's code. The
	 * diameter is normalised to the image width, the square's height to the
	 * image height.
	 *
	 * @param sDim - Dimension of the region to be drawn on
	 */
	private AreaTagRectangle square(Dimension sDim) {
		return new AreaTagRectangle(getName(), getDescription(), getType(), getX(), getY(), d, d * sDim.width / sDim.height) {
			@Override
			void drawOutline(Graphics2D big, int x, int y, int width, int height, int arcWidth, int arcHeight) {
				big.drawOval(x, y, width, height);
			}
		};
	}

	/**
	 * draws an inactive circle
	 *
	 * @param g - Graphics2D object
	 * @param sDim - Dimension of the region to be drawn on
	 */
	@Override
	void drawInactive(Graphics2D g, Dimension sDim) {
		square(sDim).drawInactive(g, sDim);
	}


	/**
	 * draws an active circle
	 *
	 * @param g - Graphics2D object
	 * @param sDim - Dimension of the region to be drawn on
	 * @param name - the name shown in the bubble, as the user currently types it
	 */
	@Override
	void drawActive(Graphics2D g, Dimension sDim, String name) {
		square(sDim).drawActive(g, sDim, name);
	}


	/**
	 * resizes or moves the AreaTagCircle
	 * 
	 * @param state - current MouseState over the AreaTagCircle
	 * @param sDim - Dimension of the region to be drawn on
	 * @param pClicked - the mouse movement since the last event
	 * @return the cursor needed after resizing/moving the tag
	 */
	@Override
	int resizeOrMove(MouseState state,Dimension sDim, Point pClicked) {
		// A corner moves along the diagonal by the larger part of the movement, so the square
		// stays square.
		int x = pClicked.x;
		int y = pClicked.y;
		boolean alongX = Math.abs(x) >= Math.abs(y);
		Point p = pClicked;
		if (state == MouseState.NW || state == MouseState.SE) {
			p = new Point(alongX ? x : y, alongX ? x : y);
		} else if (state == MouseState.NE || state == MouseState.SW) {
			p = new Point(alongX ? x : -y, alongX ? -x : y);
		}
		AreaTagRectangle square = square(sDim);
		int cursor = square.resizeOrMove(state, sDim, p);
		// The square keeps one side at an image edge that it would cross; the circle is then
		// left as it was.
		if (Math.round(square.getW() * sDim.width) == Math.round(square.getH() * sDim.height)) {
			d = square.getW();
			setCappedX(square.getX());
			setY(square.getY());
		}
		return cursor;
	}


	/**
	 * updates the state of this circle tag according to the 
	 * current mouse position
	 * 
	 * @param g - Graphics2D object
	 * @param sDim - Dimension of the region to be drawn on
	 * @param pClicked - point that has been clicked on
	 */
	@Override
	MouseState updateMouseState(Graphics2D g, Dimension sDim, Point pClicked) {
		return square(sDim).updateMouseState(g, sDim, pClicked);
	}


	/**
	 * tests if point is inside the AreaTagCircle; as with rectangles, a small
	 * circle is hit within 10 pixels of its centre
	 * 
	 * @param g - Graphics2D object 
	 * @param sDim - Dimension of the region to be drawn on
	 * @param pClicked - point that has been clicked on
	 */
	@Override
	boolean isPointInsideTag(Graphics2D g, Dimension sDim, Point pClicked) {
		double radius = Math.max(d * sDim.width / 2, 10);
		return pClicked.distance(getX() * sDim.width, getY() * sDim.height) <= radius;
	}

	/**
	 * tests if point is inside the name of the AreaTagCircle
	 * 
	 * @param g - Graphics2D object 
	 * @param sDim - Dimension of the region to be drawn on
	 * @param pClicked - point that has been clicked on
	 */
	@Override
	boolean isPointInsideName(Graphics2D g, Dimension sDim, Point pClicked) {
		return square(sDim).isPointInsideName(g, sDim, pClicked);
	}


	/**
	 * stores AreaTagCircle in MWG standard 
	 * 
	 * @param xmlMeta - XMPMeta-object of the current image
	 * @param cntItem - index of the tag in the region list
	 * @throws XMPException 
	 */	
	@Override
	void storeMWGAreaTags(XMPMeta xmlMeta, int cntItem) throws XMPException {
		// make sure that values are stored with 6 digits after .
		DecimalFormat f = new DecimalFormat("#0.000000", DecimalFormatSymbols.getInstance( Locale.ENGLISH));

		// Formatting and parsing back rounds to six decimals, e.g. 0.1234567 becomes 0.123457. The
		// English symbols make the separator a '.', which Double.parseDouble needs; a locale that
		// writes a comma would make the parse fail.
		double xF = getX();										// x-position of area tag		
		xF = Double.parseDouble(f.format(xF));
		
		double yF = getY();										// y-position of area tag
		yF = Double.parseDouble(f.format(yF));
		
		double dF = this.d;										// diameter of area tag
		dF = Double.parseDouble(f.format(dF));
		
		String name = getName();								// name of area tag
		String description = getDescription();					// description area tag
		String type = getType();								// type of area tag

		// This appends a new empty struct to the region list and creates the list if needed. XMP
		// array paths count from 1, so cntItem must be the 1-based index of the appended item, or
		// the following properties land in a different region.
		xmlMeta.appendArrayItem(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList", new PropertyOptions().setArray(true), "", new PropertyOptions().setStruct(true));
		     
		xmlMeta.setProperty(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList["+cntItem+"]/mwg-rs:Area/stArea:unit", getUnit());
		xmlMeta.setPropertyDouble(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList["+cntItem+"]/mwg-rs:Area/stArea:x", xF);
        xmlMeta.setPropertyDouble(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList["+cntItem+"]/mwg-rs:Area/stArea:y", yF);
        // The diameter is written to the diameter field, where getMWGAreaTags reads a circle from.
        xmlMeta.setPropertyDouble(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList["+cntItem+"]/mwg-rs:Area/stArea:d", dF);
        
        // A null or empty name or description is left out of the region. A type is written
        // whenever it is non-null, even if empty.
        if (name != null && !name.isEmpty()) {
        	xmlMeta.setProperty(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList["+cntItem+"]/mwg-rs:Name", name);
		}
        if (description != null && !description.isEmpty()) {
			xmlMeta.setProperty(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList["+cntItem+"]/mwg-rs:Description", description);
		}
        if (type != null) {
			xmlMeta.setProperty(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList["+cntItem+"]/mwg-rs:Type", type);
		}
        
		cntItem++;		
	}


	/**
	 * stores AreaTagCircle in MS standard 
	 * 
	 * @param xmlMeta - XMPMeta-object of the current image
	 * @param cntItem - index of the tag in the region list
	 * @throws XMPException 
	 */
	@Override
	void storeMSAreaTags(XMPMeta xmlMeta, int cntItem, Dimension imgDim)
			throws XMPException {
	}

}
