package net.milenix.areatagging;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.options.PropertyOptions;

import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * <code>AreaTagRectangle</code> stores all the relevant data to work with
 * rectangular area tags
 */
public class AreaTagRectangle extends AreaTag {

	// normalized width and height relative to the width and height of the picture
	private float w;
	private float h;

	/**
	 * Creates a
	 * <code>AreaTagRectangle</code> object. The parameters x, y, w, h must be
	 * dimension independent, i.e. normalized between 0 and 1. The center of the
	 * rectangle x/y is the point where placed at e.g. 33%/33%, then the center
	 * point of the rectangle will upper left of the center of the whole main
	 * area.
	 * 
	 * @param name
	 *            The name of the tag
	 * @param description
	 *            The description. When a description is empty, it also means no
	 *            MWG description entry will be written to the image metadata
	 * @param type
	 *            The type of the tag
	 * @param x
	 *            Position of the center of the rectangle in X direction
	 * @param y
	 *            Position of the center of the rectangle in Y direction
	 * @param w
	 *            Width of the rectangle
	 * @param h
	 *            Height of the rectangle
	 */
	public AreaTagRectangle(String name, String description, String type,
			float x, float y, float w, float h) {
		setName(name);
		setDescription(description);
		setType(type);

		// The position is stored as given here, without the capping that setCappedX and setCappedY
		// apply.
		setX(x);
		setY(y);
		this.w = w;
		this.h = h;
	}

	/**
	 * Gets the width of a rectangular area tag
	 * 
	 * @return The width
	 */
	public float getW() {
		return w;
	}

	/**
	 * Gets the height of a rectangular area tag
	 * 
	 * @return The height
	 */
	public float getH() {
		return h;
	}

	/**
	 * Sets the width of a rectangular area tag
	 * 
	 * @param w
	 *            The normalized width
	 */
	public void setW(float w) {
		this.w = w;
	}

	/**
	 * Sets the height of a rectangular area tag
	 * 
	 * @param h
	 *            The normalized height
	 */
	public void setH(float h) {
		this.h = h;
	}

	/**
	 * Sets the x-position of an area tag but caps it so that the rectangle
	 * stays between 0 and 1
	 * 
	 * @param x
	 *            The normalized x-position
	 */
	public void setCappedX(float x) {
		// Keeps the whole rectangle inside 0..1, not just its centre. With w=0.2 the centre is
		// held between 0.1 and 0.9. If w is above 1, min exceeds max.
		float min = 0 + w / 2;
		float max = 1 - w / 2;
		setX(capValue(x, min, max));
	}

	/**
	 * Sets the y-position of an area tag but caps it so that the rectangle
	 * stays between 0 and 1
	 * 
	 * @param y
	 *            The normalized y-position
	 */
	public void setCappedY(float y) {
		// Same cap for the vertical axis. With h=0.4 the centre stays between 0.2 and 0.8.
		float min = 0 + h / 2;
		float max = 1 - h / 2;
		setY(capValue(y, min, max));
	}

	/**
	 * Returns a string representation of the object
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append(super.toString()).append("\n");
		// Reports the normalized width and height, not pixel sizes.
		buf.append("\tw-position of tag: \t ").append(w).append("\n");
		buf.append("\th-position of tag: \t ").append(h).append("\n");
		return buf.toString();
	}

	/**
	 * Draws a regular area tag
	 * 
	 * @param big
	 *            The Graphic context on which the object is drawn
	 * @param sDim
	 *            The image size
	 */
	@Override
	public void drawInactive(Graphics2D big, Dimension sDim) {
		// compute the rectangle in pixels around its center
		Rectangle inactiveRect = new Rectangle();
		inactiveRect.x = Math.round(sDim.width * getX() - sDim.width * w / 2f);
		inactiveRect.y = Math.round(sDim.height * getY() - sDim.height * h / 2f);
		inactiveRect.width = Math.round(sDim.width * w);
		inactiveRect.height = Math.round(sDim.height * h);

		// draw the rectangle itself (a wide border and then a dark one for
		// a softer effect)
		// use getBorderInactive() as "border in pixels"

		// make a wide outer border
		big.setColor(getDimmedG());
		big.setStroke(new BasicStroke(getBorderInactive()));
		// The outer border is pushed out by its own width so the stroke does not cover the tagged
		// area.
		drawOutline(big, inactiveRect.x - getBorderInactive(),
				inactiveRect.y - getBorderInactive(), inactiveRect.width
						+ getBorderInactive() * 2, inactiveRect.height
						+ getBorderInactive() * 2, getBorderInactive(),
				getBorderInactive());

		// make a softer inner border in dark
		big.setColor(getDimmedBsoft());
		big.setStroke(new BasicStroke(getShadow()));
		// The dark inner line is inset by the shadow width, so it sits inside the wide border.
		drawOutline(big, inactiveRect.x - getBorderInactive() + getShadow(),
				inactiveRect.y - getBorderInactive() + getShadow(),
				inactiveRect.width + getBorderInactive() * 2 - getShadow() * 2,
				inactiveRect.height + getBorderInactive() * 2 - getShadow() * 2,
				getBorderInactive(), getBorderInactive());

		// Place the bubble with the name in it if it is not blank
		if (getName() != null && !getName().isEmpty()) {
			big.setFont(getFont());
			FontMetrics fm = big.getFontMetrics();
			Rectangle nameBounds = fm.getStringBounds(getName(), big)
					.getBounds();
			// set the bubble at the bottom of the rectangle, horizontally
			// centered
			nameBounds.x = inactiveRect.x + inactiveRect.width / 2
					- nameBounds.width / 2;
			nameBounds.y = inactiveRect.y + inactiveRect.height + 3
					* getBorderActive();
			// If the bubble would fall below the image, it is placed above the rectangle instead.
			// It is then clamped horizontally so the text stays on screen.
			if (nameBounds.y > sDim.height)
				nameBounds.y = inactiveRect.y - 2 * getBorderActive();
			if (nameBounds.x < 0)
				nameBounds.x = 0;
			// When the name is wider than the image, this puts x below zero, and the text is cut
			// on the left.
			if (nameBounds.x + nameBounds.width > sDim.width)
				nameBounds.x = sDim.width - nameBounds.width;

			// draw the bubble at the bottom with the selected text in it
			big.setColor(getDimmedBsoft());
			// The bubble is drawn around the text baseline, since drawString's y is the baseline.
			// It spans from nameBounds.height above the baseline, padded by getSpace on every
			// side.
			big.fillRoundRect(nameBounds.x - getSpace(), nameBounds.y
					- nameBounds.height, nameBounds.width + getSpace() * 2,
					nameBounds.height + getSpace() * 2, getSpace() * 2,
					getSpace() * 2); // int arcw, int arch

			big.setColor(getDimmedG());
			big.drawString(getName(), nameBounds.x, nameBounds.y);
		}
	}

	/**
	 * Draws a selected area tag
	 * 
	 * @param big
	 *            The Graphic context on which the object is drawn
	 * @param sDim
	 *            The image size
	 * @param name
	 *            The name may be given as parameter to a new name the user
	 *            currently types in
	 */
	@Override
	public void drawActive(Graphics2D big, Dimension sDim, String name) {
		// compute the rectangle in pixels around its center
		Rectangle activeRect = new Rectangle();
		activeRect.x = Math.round(sDim.width * getX() - sDim.width * w / 2f);
		activeRect.y = Math.round(sDim.height * getY() - sDim.height * h / 2f);
		activeRect.width = Math.round(sDim.width * w);
		activeRect.height = Math.round(sDim.height * h);
		// Squaring and taking the root gives the absolute value, so a tag whose w or h has gone
		// negative still draws with a positive pixel size.
		activeRect.width = (int) Math.sqrt(activeRect.width * activeRect.width);
		activeRect.height = (int) Math
				.sqrt(activeRect.height * activeRect.height);

		// Prevent negative width or height dimensions.
		if (activeRect.width < 0)
			activeRect.x -= activeRect.width;
		if (activeRect.height < 0)
			activeRect.y -= activeRect.height;

		// draw the rectangle itself (a wide border and then a thinner one for
		// a softer effect)
		// use getBorderActive() as "border in pixels"

		// make a wide outer border
		big.setColor(getDimmedW());
		big.setStroke(new BasicStroke(getBorderActive()));
		drawOutline(big, activeRect.x - getBorderActive() / 2,
				activeRect.y - getBorderActive() / 2, activeRect.width
						+ getBorderActive(), activeRect.height
						+ getBorderActive(), getBorderActive(),
				getBorderActive());

		// make a softer inner border in light
		big.setColor(getDimmedG());
		big.setStroke(new BasicStroke(getShadow()));
		drawOutline(big, activeRect.x, activeRect.y, activeRect.width,
				activeRect.height, getBorderActive() / 2,
				getBorderActive() / 2);

		// make a dark soft shadow with rounded corners at the corners
		big.setColor(getDimmedBsoft());
		// Upper left
		big.fillOval(activeRect.x - getBorderActive() / 2, activeRect.y
				- getBorderActive() / 2, getBorderActive()
				+ getBorderActive() / 4, getBorderActive()
				+ getBorderActive() / 4);
		// Upper right
		big.fillOval(activeRect.x + activeRect.width - getBorderActive() / 2,
				activeRect.y - getBorderActive() / 2, getBorderActive()
						+ getBorderActive() / 4, getBorderActive()
						+ getBorderActive() / 4);
		// Lower left
		big.fillOval(activeRect.x - getBorderActive() / 2, activeRect.y
				+ activeRect.height - getBorderActive() / 2, getBorderActive()
				+ getBorderActive() / 4, getBorderActive()
				+ getBorderActive() / 4);
		// Lower right
		big.fillOval(activeRect.x + activeRect.width - getBorderActive() / 2,
				activeRect.y + activeRect.height - getBorderActive() / 2,
				getBorderActive() + getBorderActive() / 4, getBorderActive()
						+ getBorderActive() / 4);

		// Place the bubble with the name in it if it is not blank
		if (name != null && !name.isEmpty()) {
			big.setFont(getFont());
			FontMetrics fm = big.getFontMetrics();
			// set the bubble at the bottom of the rectangle, horizontally
			// centered
			Rectangle nameBounds = fm.getStringBounds(name, big).getBounds();
			nameBounds.x = activeRect.x + activeRect.width / 2
					- nameBounds.width / 2;
			nameBounds.y = activeRect.y + activeRect.height + 3
					* getBorderActive();
			// Same placement rules as drawInactive, so the active and inactive bubbles sit in the
			// same place.
			if (nameBounds.y > sDim.height)
				nameBounds.y = activeRect.y - 2 * getBorderActive();
			if (nameBounds.x < 0)
				nameBounds.x = 0;
			if (nameBounds.x + nameBounds.width > sDim.width)
				nameBounds.x = sDim.width - nameBounds.width;

			// draw the bubble at the bottom with the selected text in it
			big.setColor(getDimmedW());
			big.fillRoundRect(nameBounds.x - getSpace(), nameBounds.y
					- nameBounds.height, nameBounds.width + getSpace() * 2,
					nameBounds.height + getSpace() * 2, getSpace() * 2,
					getSpace() * 2); // int arcw, int arch

			big.setColor(getDimmedBhard());
			big.drawString(name, nameBounds.x, nameBounds.y);
		}
	}

	/**
	 * Draws the outline of the tag; a circle tag, drawn through its bounding
	 * square, draws its circle here
	 */
	void drawOutline(Graphics2D big, int x, int y, int width, int height,
			int arcWidth, int arcHeight) {
		big.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	/**
	 * Calculates if the tag is resized or moved and what is cursor type is
	 * needed
	 * 
	 * @param mouseLoc
	 *            The mouse location status
	 * @param sDim
	 *            The image size
	 * @param p
	 *            The point pressed
	 * @return The cursor needed after resizing/moving the tag
	 */
	@Override
	int resizeOrMove(MouseState mouseLoc, Dimension sDim, Point p) {
		int cursor = Cursor.DEFAULT_CURSOR;
		float areaX = getX() * sDim.width;
		float areaY = getY() * sDim.height;
		float areaW = w * sDim.width;
		float areaH = h * sDim.height;

		switch (mouseLoc) {
		case NW:
			// Drag N.W. corner, the S.E. corner stays in place
			areaX += areaW / 2f;
			areaY += areaH / 2f;
			// p is the mouse movement since the last event, not an absolute position, so it is
			// applied as a delta to the size.
			areaW -= p.x;
			areaH -= p.y;
			// Update rectangle position so it doesn't move
			areaX -= areaW / 2f;
			areaY -= areaH / 2f;
			// A negative size means the corner was dragged past the opposite one. The size is
			// mirrored back to positive and the cursor switches to the corner now being held.
			if (areaW < 0 && areaH < 0) {
				areaW *= -1;
				areaH *= -1;
				cursor = Cursor.SE_RESIZE_CURSOR;
			} else if (areaW < 0) {
				areaW *= -1;
				cursor = Cursor.NE_RESIZE_CURSOR;
			} else if (areaH < 0) {
				areaH *= -1;
				cursor = Cursor.SW_RESIZE_CURSOR;
			} else
				cursor = Cursor.NW_RESIZE_CURSOR;
			// The new size and centre are committed only if the whole rectangle stays strictly
			// inside the image. Otherwise this axis keeps its old w and x for the event, while the
			// other axis may still change.
			if (areaX - areaW / 2 > 0 && areaX + areaW / 2 < sDim.width) {
				// Converts pixels back to the normalized form, for example 30 px on a 600 px wide
				// image gives 0.05. w is set before setCappedX because the cap there depends on
				// the new width.
				w = 1f / sDim.width * areaW;
				setCappedX(1f / sDim.width * areaX);
			}
			if (areaY - areaH / 2 > 0 && areaY + areaH / 2 < sDim.height) {
				h = 1f / sDim.height * areaH;
				setCappedY(1f / sDim.height * areaY);
			}
			break;
		case NE:
			// Drag N.E. corner, the S.W. corner stays in place
			areaX -= areaW / 2f;
			areaY += areaH / 2f;
			areaW += p.x;
			areaH -= p.y;
			// Update rectangle position so it doesn't move
			areaX += areaW / 2f;
			areaY -= areaH / 2f;
			if (areaW < 0 && areaH < 0) {
				areaW *= -1;
				areaH *= -1;
				cursor = Cursor.SW_RESIZE_CURSOR;
			} else if (areaW < 0) {
				areaW *= -1;
				cursor = Cursor.NW_RESIZE_CURSOR;
			} else if (areaH < 0) {
				areaH *= -1;
				cursor = Cursor.SE_RESIZE_CURSOR;
			} else
				cursor = Cursor.NE_RESIZE_CURSOR;
			// Only allow resizing if we are not going outside the image
			if (areaX - areaW / 2 > 0 && areaX + areaW / 2 < sDim.width) {
				w = 1f / sDim.width * areaW;
				setCappedX(1f / sDim.width * areaX);
			}
			// Only allow resizing if we are not going outside the image
			if (areaY - areaH / 2 > 0 && areaY + areaH / 2 < sDim.height) {
				h = 1f / sDim.height * areaH;
				setCappedY(1f / sDim.height * areaY);
			}
			break;
		case SW:
			// Drag S.W. corner, the N.E. corner stays in place
			areaX += areaW / 2f;
			areaY -= areaH / 2f;
			areaW -= p.x;
			areaH += p.y;
			// Update rectangle position so it doesn't move
			areaX -= areaW / 2f;
			areaY += areaH / 2f;
			if (areaW < 0 && areaH < 0) {
				areaW *= -1;
				areaH *= -1;
				cursor = Cursor.NE_RESIZE_CURSOR;
			} else if (areaW < 0) {
				areaW *= -1;
				cursor = Cursor.SE_RESIZE_CURSOR;
			} else if (areaH < 0) {
				areaH *= -1;
				cursor = Cursor.NW_RESIZE_CURSOR;
			} else
				cursor = Cursor.SW_RESIZE_CURSOR;
			// Only allow resizing if we are not going outside the image
			if (areaX - areaW / 2 > 0 && areaX + areaW / 2 < sDim.width) {
				w = 1f / sDim.width * areaW;
				setCappedX(1f / sDim.width * areaX);
			}
			// Only allow resizing if we are not going outside the image
			if (areaY - areaH / 2 > 0 && areaY + areaH / 2 < sDim.height) {
				h = 1f / sDim.height * areaH;
				setCappedY(1f / sDim.height * areaY);
			}
			break;
		case SE:
			// Drag S.E. corner, the N.W. corner stays in place
			areaX -= areaW / 2f;
			areaY -= areaH / 2f;
			areaW += p.x;
			areaH += p.y;
			// Update rectangle position so it doesn't move
			areaX += areaW / 2f;
			areaY += areaH / 2f;
			if (areaW < 0 && areaH < 0) {
				areaW *= -1;
				areaH *= -1;
				cursor = Cursor.NW_RESIZE_CURSOR;
			} else if (areaW < 0) {
				areaW *= -1;
				cursor = Cursor.SW_RESIZE_CURSOR;
			} else if (areaH < 0) {
				areaH *= -1;
				cursor = Cursor.NE_RESIZE_CURSOR;
			} else
				cursor = Cursor.SE_RESIZE_CURSOR;
			// Only allow resizing if we are not going outside the image
			if (areaX - areaW / 2 > 0 && areaX + areaW / 2 < sDim.width) {
				w = 1f / sDim.width * areaW;
				setCappedX(1f / sDim.width * areaX);
			}
			// Only allow resizing if we are not going outside the image
			if (areaY - areaH / 2 > 0 && areaY + areaH / 2 < sDim.height) {
				h = 1f / sDim.height * areaH;
				setCappedY(1f / sDim.height * areaY);
			}
			break;
		case OVER_ACTIVE:
			// Drag the whole area tag
			areaX = sDim.width * getX();
			areaY = sDim.height * getY();
			areaX = areaX + p.x;
			areaY = areaY + p.y;
			setCappedX(1f / sDim.width * areaX);
			setCappedY(1f / sDim.height * areaY);
			cursor = Cursor.HAND_CURSOR;
			break;
		default:
		}

		return cursor;
	}

	/**
	 * Is called when the mouse moves on the image. It determines what the state
	 * of the mouse will look like
	 * 
	 * <ul>
	 * <li>Are the corners active?
	 * <li>Are we inside the center of the tag's rectangle?
	 * <li>Are we outside of the whole rectangle?
	 * </ul>
	 * 
	 * @param g
	 *            The graphic context
	 * @param dim
	 *            The current size of the displayed image
	 * @param p
	 *            The mouse position
	 * @return a constant indicating what the mouse state is
	 */
	@Override
	MouseState updateMouseState(Graphics2D g, Dimension dim, Point p) {
		// first calculate whether we are inside the active bounds or not...
		Rectangle activeRect = new Rectangle();
		// Hit testing truncates with a cast while drawing rounds, so the hit box can sit up to one
		// pixel off the drawn outline.
		activeRect.x = (int) (dim.width * getX() - dim.width * getW() / 2f);
		activeRect.y = (int) (dim.height * getY() - dim.height * getH() / 2f);
		activeRect.width = (int) (dim.width * w);
		activeRect.height = (int) (dim.height * h);

		// Use the corner coordinates to avoid too much confusion
		int xStart = activeRect.x;
		int yStart = activeRect.y;
		int xEnd = activeRect.x + activeRect.width;
		int yEnd = activeRect.y + activeRect.height;

		// upper left corner click
		if (p.x > xStart - getBorderActive() / 2
				&& p.x < xStart + getBorderActive() / 2
				&& p.y > yStart - getBorderActive() / 2
				&& p.y < yStart + getBorderActive() / 2) {
			return MouseState.NW;
		}
		// upper right corner click
		if (p.x > xEnd - getBorderActive() / 2
				&& p.x < xEnd + getBorderActive()
				&& p.y > yStart - getBorderActive()
				&& p.y < yStart + getBorderActive() / 2) {
			return MouseState.NE;
		}
		// bottom left corner click
		if (p.x > xStart - getBorderActive() / 2
				&& p.x < xStart + getBorderActive() / 2
				&& p.y > yEnd - getBorderActive() / 2
				&& p.y < yEnd + getBorderActive() / 2) {
			return MouseState.SW;
		}
		// bottom right corner click
		if (p.x > xEnd - getBorderActive() / 2
				&& p.x < xEnd + getBorderActive() / 2
				&& p.y > yEnd - getBorderActive() / 2
				&& p.y < yEnd + getBorderActive() / 2) {
			return MouseState.SE;
		}
		// Mouse is over the activeRect's center
		if ((p.x > xStart && p.x < xEnd && p.y > yStart && p.y < yEnd)
				// Mouse is over the tag's name
				|| isPointInsideName(g, dim, p)) {
			return MouseState.OVER_ACTIVE;
		}

		// Mouse is outside of the tag
		return MouseState.OUTSIDE;
	}

	/**
	 * Returns if the point p is inside the area of this AreaTag object
	 * 
	 * @param g
	 *            The graphic context
	 * @param dim
	 *            The current size of the displayed image
	 * @param p
	 *            The point to be checked
	 * @return True, if p is inside the area of this object
	 */
	@Override
	boolean isPointInsideTag(Graphics2D g, Dimension dim, Point p) {
		Rectangle tagArea = new Rectangle();
		tagArea.x = (int) (dim.width * getX() - dim.width * w / 2f);
		tagArea.y = (int) (dim.height * getY() - dim.height * h / 2f);
		tagArea.width = (int) (dim.width * w);
		tagArea.height = (int) (dim.height * h);
		// Very small tags get a hit area of at least 20 px, grown evenly around the centre. A
		// width of 8 grows by 12 and x moves left by 6.
		int enlargerSize = 20;
		if (tagArea.width < enlargerSize) {
			int xEnlarger = enlargerSize - tagArea.width;
			tagArea.width += xEnlarger;
			tagArea.x -= xEnlarger / 2;
		}
		if (tagArea.height < enlargerSize) {
			int yEnlarger = enlargerSize - tagArea.height;
			tagArea.height += yEnlarger;
			tagArea.y -= yEnlarger / 2;
		}
		return tagArea.contains(p);
	}

	/**
	 * Returns if the point p is inside the name bubble of this AreaTag object
	 * 
	 * @param g
	 *            The graphic context
	 * @param dim
	 *            The current size of the displayed image
	 * @param p
	 *            The point to be checked
	 * @return True, if p is inside the name bubble of this object
	 */
	@Override
	boolean isPointInsideName(Graphics2D g, Dimension dim, Point p) {
		// Place the bubble with the name in it if it is not blank
		if (getName() != null && !getName().isEmpty()) {
			Rectangle tagArea = new Rectangle();
			tagArea.x = (int) (dim.width * getX() - dim.width * w / 2f);
			tagArea.y = (int) (dim.height * getY() - dim.height * h / 2f);
			tagArea.width = (int) (dim.width * w);
			tagArea.height = (int) (dim.height * h);

			g.setFont(getFont());
			FontMetrics fm = g.getFontMetrics();
			Rectangle nameBounds = fm.getStringBounds(getName(), g).getBounds();
			// set the bubble at the bottom of the rectangle, horizontally
			// centered
			nameBounds.x = tagArea.x + tagArea.width / 2 - nameBounds.width / 2;
			// This must stay in step with the placement in drawInactive and drawActive, or clicks
			// on the label will miss.
			nameBounds.y = tagArea.y + tagArea.height + 3 * getBorderActive();
			if (nameBounds.y > dim.height)
				nameBounds.y = tagArea.y - 2 * getBorderActive();
			if (nameBounds.x < 0)
				nameBounds.x = 0;
			if (nameBounds.x + nameBounds.width > dim.width)
				nameBounds.x = dim.width - nameBounds.width;
			Rectangle nameArea = new Rectangle(nameBounds.x - getSpace(),
					nameBounds.y - nameBounds.height, nameBounds.width + getSpace()
							* 2, nameBounds.height + getSpace() * 2);
			return nameArea.contains(p);
		} else {
			return false;
		}
	}

	/**
	 * Stores each object in the metadata with the best possible metadata
	 * representation
	 * 
	 * @param meta
	 *            The xmp-metadata structure
	 * @param item
	 *            The next index in the metadata database
	 * @throws XMPException
	 *             If a problem occurs while writing to the metadata database
	 */
	@Override
	void storeMWGAreaTags(XMPMeta meta, int item) throws XMPException {
		DecimalFormat f = new DecimalFormat("#0.000000", DecimalFormatSymbols
				.getInstance(Locale.ENGLISH));
		
		// Round the values to six decimals
		double xF = getX();
		xF = Double.parseDouble(f.format(xF));
		double yF = getY();
		yF = Double.parseDouble(f.format(yF));
		double wF = w;
		wF = Double.parseDouble(f.format(wF));
		double hF = h;
		hF = Double.parseDouble(f.format(hF));

		/*
		 * <rdf:Description rdf:about='' xmlns:mwg-rs='http://www.metadataworkinggroup.com/schemas/regions/'>
		 * <mwg-rs:Regions>
		 * <mwg-rs:AppliedToDimensions rdf:type='Struct'> 
		 * 	<stArea:unit>pixel</stArea:unit> ... 
		 * </mwg-rs:AppliedToDimensions>
		 * <mwg-rs:RegionList>
		 * <rdf:Bag> ... <rdf:li rdf:parseType='Resource'>
		 * <mwg-rs:Area> <stArea:x>0.48</stArea:x>
		 * <stArea:y>0.41</stArea:y> <stArea:w>0.22</stArea:w>
		 * <stArea:h>0.07</stArea:h> </mwg-rs:Area>
		 * <mwg-rs:Type>Tag</mwg-rs:Type>
		 * <mwg-rs:Name>Joe</mwg-rs:Name>
		 * <mwg-rs:Description>My description</mwg-rs:Description>
		 * </rdf:li>
		 * <rdf:li rdf:parseType='Resource'>
		 * ...
		 * </rdf:li>
		 * </rdf:Bag>
		 * </mwg-rs:RegionList>
		 * </mwg-rs:Regions>
		 * </rdf:Description>
		 */
		String name = this.getName();
		String description = this.getDescription();
		String type = this.getType();

		// This appends an empty struct to the region bag. item must be the index of that new
		// element, and XMP array indexes start at 1.
		meta.appendArrayItem(AreaTagHandler.MWG_RS_NS,
				"mwg-rs:Regions/mwg-rs:RegionList",
				new PropertyOptions().setArray(true), "",
				new PropertyOptions().setStruct(true));
		// Write the measurement system
		meta.setProperty(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + item
				+ "]/mwg-rs:Area/stArea:unit", getUnit());
		// Write the bounding box of a rectangular marker
		meta.setPropertyDouble(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + item
				+ "]/mwg-rs:Area/stArea:x", xF);
		meta.setPropertyDouble(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + item
				+ "]/mwg-rs:Area/stArea:y", yF);
		meta.setPropertyDouble(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + item
				+ "]/mwg-rs:Area/stArea:w", wF);
		meta.setPropertyDouble(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + item
				+ "]/mwg-rs:Area/stArea:h", hF);

		// Write the name
		if (name != null && !name.isEmpty()) {
			meta.setProperty(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + item
					+ "]/mwg-rs:Name", name);
		}
		// Write the description
		if (description != null && !description.isEmpty()) {
			meta.setProperty(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + item
					+ "]/mwg-rs:Description", description);
		}
		// Write the region type
		if (type != null) {
			meta.setProperty(AreaTagHandler.MWG_RS_NS, "mwg-rs:Regions/mwg-rs:RegionList[" + item
					+ "]/mwg-rs:Type", type);
		}

		item++;
	}

	/**
	 * Stores each object in the metadata with the best possible metadata
	 * representation
	 * 
	 * @param meta
	 *            The xmp-metadata structure
	 * @param item
	 *            The next index in the metadata database
	 * @param dim
	 *            The current image dimension
	 * @throws XMPException
	 *             If a problem occurs while writing to the metadata database
	 */
	@Override
	void storeMSAreaTags(XMPMeta meta, int item, Dimension dim)
			throws XMPException {
		DecimalFormat f = new DecimalFormat("#0.000000", DecimalFormatSymbols
				.getInstance(Locale.ENGLISH));
		// x and y are not rounded before the shift; only w and h are. The corner is rounded
		// afterwards.
		double xF = getX();
		double yF = getY();
		double wF = w;
		wF = Double.parseDouble(f.format(wF));
		double hF = h;
		hF = Double.parseDouble(f.format(hF));
		// The Microsoft rectangle starts at the upper left corner instead of the center
		double pixX = dim.width*xF - dim.width*wF/2.0;
		xF = (1.0/dim.width)*pixX;
		xF = Double.parseDouble(f.format(xF));
		double pixY = dim.height*yF - dim.height*hF/2.0;
		yF = (1.0/dim.height)*pixY;
		yF = Double.parseDouble(f.format(yF));
		// The rectangle is written as "x, y, w, h" using Double's own text form, for example "0.4,
		// 0.3, 0.2, 0.1".
		String coordinates = xF+", "+yF+", "+wF+", "+hF;
		String description = this.getDescription();
		String name = this.getName();
		meta.appendArrayItem(AreaTagHandler.MS_PHOTO_NS,
				"MP:RegionInfo/MPRI:Regions",
				new PropertyOptions().setArray(true), "",
				new PropertyOptions().setStruct(true));
		// The Microsoft region keeps only the rectangle, the name and the description. The type
		// and unit are not written here.
		meta.setProperty(AreaTagHandler.MS_PHOTO_NS, "MP:RegionInfo/MPRI:Regions["+item+"]/MPReg:Rectangle", coordinates);
		if (name != null && !name.isEmpty()) {
			meta.setProperty(AreaTagHandler.MS_PHOTO_NS, "MP:RegionInfo/MPRI:Regions["+item+"]/MPReg:PersonDisplayName", name);
		}
		if (description != null && !description.isEmpty()) {
			// The tag's description is written into the PersonEmailDigest field.
			meta.setProperty(AreaTagHandler.MS_PHOTO_NS, "MP:RegionInfo/MPRI:Regions["+item+"]/MPReg:PersonEmailDigest", description);
		}
		item++;
	}
	
	/**
	 * Transforms the area tag according to the given degrees
	 * @param degrees
	 * 			The degrees to rotate the image and the tag. It must be a multiple of 90.
	 */
	@Override
	void transform(int degrees) {
		// The superclass transform runs first, then this method adjusts the size, which the
		// superclass does not handle.
		super.transform(degrees);
		
		// The switch has no case for values outside 0, 90, 180 and 270, so other angles leave w
		// and h unchanged.
		degrees = normalizeDegrees(degrees);
		switch (degrees) {
			case 0 : return;
			// Width and height are normalized to the picture, so a quarter turn swaps the two
			// axes. A 0.3 x 0.1 tag becomes 0.1 x 0.3.
			case 90 : {float tmp = w; w = h; h = tmp; return;}
			// A half turn keeps the size; super.transform(180) has already turned the position.
			case 180 : return;
			// A 270 turn swaps the axes the same way a 90 turn does.
			case 270 : {float tmp = w; w = h; h = tmp; return;}
		}
	}
}
