package net.milenix.areatagging;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;

/**
 * Abstract class for Area Tags; Circle Tag and Rectangle Tag are subclasses of this class;
 */
public abstract class AreaTag implements Cloneable {
	
	/**
	 * name of the area tag
	 */
	private String name;
	/**
	 * description of the area tag
	 */
	private String description;
	/**
	 * type of the area tag
	 */
	private String type;
	/**
	 * unit of the area tag - always normalized
	 */
	private final String unit = "normalized";
	/**
	 * x-position of the area tag
	 */
	private float x;
	/**
	 * y-position of the area tag
	 */
	private float y;

		
	/**
	 * inactive border of the area tag (in screen space)
	 */
	private static final int borderInactive = 3;
	/**
	 * active border of the area tag (in screen space)
	 */
	private static final int borderActive = 8;
	/**
	 * space of text and border of the area tag (in screen space)
	 */
	private static final int space = 2;
	/**
	 * font of text inside the area tag
	 */
	private static final Font font = new Font("SansSerif", Font.PLAIN, 12);
	
	/**
	 * dimmed white
	 */
	private static final Color dimmedW = new Color(255, 255, 255, 180);
	/**
	 * dimmed grey
	 */
	private static final Color dimmedG = new Color(220, 220, 220, 180);
	/**
	 * dimmed soft black
	 */
	private static final Color dimmedBsoft = new Color(40, 40, 40, 120);
	/**
	 * dimmed hard black
	 */
	private static final Color dimmedBhard = new Color(40, 40, 40, 220);
	/**
	 * shadow-spread of font
	 */
	private static final int shadow = 1;
	
	/**
	 * draws the area tag when inactive 
	 * (refers to method drawInactive in the subclasses)
	 */
	abstract void drawInactive(Graphics2D g,Dimension sDim);
	/**
	 * draws the area tag when active 
	 * (refers to method drawActive in the subclasses)
	 */
	abstract void drawActive(Graphics2D g,Dimension sDim, String name);	
	/**
	 * moves or scales the area tag 
	 * (refers to method resizeOrMove in the subclasses)
	 */
	abstract int resizeOrMove(MouseState state,Dimension sDim,Point point);
	/**
	 * updates the state of this area tag according to the 
	 * current mouse position (refers to method updateMouseState in the subclasses) 
	 */
	abstract MouseState updateMouseState(Graphics2D g, Dimension sDim, Point pClicked);
	/**
	 * tests if point is inside the area of the tag
	 */
	abstract boolean isPointInsideTag(Graphics2D g, Dimension sDim, Point point);
	/**
	 * tests if point is inside the text of the tag
	 */
	abstract boolean isPointInsideName(Graphics2D g, Dimension sDim, Point point);
	/**
	 * stores the area tag in MWG standard
	 */
	abstract void storeMWGAreaTags(XMPMeta xmlMeta, int cntItem) throws XMPException;
	/**
	 * stores the area tag in MS standard
	 */
	abstract void storeMSAreaTags(XMPMeta xmlMeta, int cntItem, Dimension imgDim) throws XMPException;
	
	
	/**
	 * returns the value name
	 * @return name - String
	 */
	public String getName() {
		// The name, description and type fields are never checked, so any of them may be null when
		// read back.
		return name;
	}
	/**
	 * returns the value description
	 * @return description - String
	 */
	public String getDescription() {
		return description;
	}
	/**
	 * returns the value type
	 * @return type - String
	 */
	public String getType() {
		return type;
	}
	/**
	 * returns the value unit
	 * @return unit - String - default = normalized
	 */
	public String getUnit() {
		// The unit is fixed, so x and y are fractions of the image size; transform relies on this
		// when it mirrors a coordinate as 1 - value.
		return unit;
	}
	/**
	 * returns the value x
	 * @return x - float
	 */
	public float getX() {
		return x;
	}
	/**
	 * returns the value y
	 * @return y - float
	 */
	public float getY() {
		return y;
	}
	/**
	 * returns the value borderInactive
	 * @return borderInactive - int
	 */
	public int getBorderInactive() {
		return borderInactive;
	}
	/**
	 * returns the value borderActive
	 * @return borderActive - int
	 */
	public int getBorderActive() {
		return borderActive;
	}
	/**
	 * returns the value space
	 * @return space - int
	 */
	public int getSpace() {
		return space;
	}	
	/**
	 * returns the value font
	 * @return font
	 */
	public Font getFont() {
		return font;
	}
	/**
	 * returns a dimmed version of white
	 * @return dimmedW - Color
	 */
	public Color getDimmedW() {
		return dimmedW;
	}
	/**
	 * returns a dimmed version of grey
	 * @return dimmedG - Color
	 */
	public Color getDimmedG() {
		return dimmedG;
	}
	/**
	 * returns a dimmed version of black
	 * @return dimmedBsoft - Color
	 */
	public Color getDimmedBsoft() {
		return dimmedBsoft;
	}
	/**
	 * returns a dimmed version of black
	 * @return dimmedBhard - Color
	 */
	public Color getDimmedBhard() {
		return dimmedBhard;
	}
	/**
	 * returns the spread of the font's shadow
	 * @return shadow - int
	 */
	public int getShadow() {
		return shadow;
	}
	

	/**
	 * sets the value name
	 * @param name - name of the area tag - String
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * sets the value description
	 * @param description - description of the area tag - String
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * sets the value type
	 * @param type - type of the area tag - String 
	 */
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * sets the value x
	 * @param x - x-position of area tag - float
	 */
	public void setX(float x) {
		this.x = x;
	}
	/**
	 * sets the value y
	 * @param y - y-position of area tag - float
	 */
	public void setY(float y) {
		this.y = y;
	}
	
	
	
	/**
	 * checks if tag (for taggin People) is equal to other tag
	 */
	@Override
    public boolean equals(Object obj) 
    {
        // A null argument is never equal to a tag.
        if (obj == null) 
        {
            return false;
        }
        // Tags of different subclasses are never equal, even at the same position.
        if (getClass() != obj.getClass()) 
        {
            return false;
        }
        final AreaTag other = (AreaTag) obj;
        // Only the position is compared, after scaling by 100 and rounding, so 0.123 and 0.118
        // both give 12 and count as equal while 0.126 gives 13. Name, description, type and
        // subclass fields such as the diameter are ignored here.
        int this_x = Math.round(this.x*100); 		// positions are compared
        int oth_x = Math.round(other.getX()*100);	// rounded at .xx digit
        int this_y = Math.round(this.y*100);
        int oth_y = Math.round(other.getY()*100);
        if (this_x != oth_x) {
        	return false;
        } else if (this_y != oth_y) {
        	return false;
        } else {
        	return true;
        }
    }

    /**
     * compute the hashcode (for taggin People)
     */
    @Override
    public int hashCode() 
    {
        int hash = 7;
        // Built from the rounded position that equals compares, so equal tags hash alike.
        hash = 29 * hash + Math.round(this.x*100);
        hash = 29 * hash + Math.round(this.y*100);
        return hash;
    }
    
    /**
     * clones AreaTag
     */
	@Override
    protected Object clone() throws CloneNotSupportedException {    	
		// Object.clone copies every field of the runtime object, so subclass fields such as the
		// diameter are copied too.
		return super.clone();
    }
    
    	
	/**
	 * writes AreaTag to String-Buffer
	 */	
	@Override
    public String toString() {
		   StringBuilder buf = new StringBuilder(); 		   
		   buf.append("\ttag name: \t\t ").append(name).append("\n");
		   buf.append("\ttag description: \t ").append(description).append("\n");
		   buf.append("\ttag type: \t\t ").append(type).append("\n");
		   buf.append("\ttag unit: \t\t ").append(unit).append("\n");
		   buf.append("\tx-position of tag: \t ").append(x).append("\n");
		   buf.append("\ty-position of tag: \t ").append(y).append("\n");
		   return buf.toString();
		   
		 }
	
	
	/**
     * Normalizes the incoming degrees so that it falls between 0 and 360
     * @param degrees degrees to be normalized
     * @return degrees, normalized. It will never be negative.
     */
    protected static int normalizeDegrees(int degrees) {
        // The % operator keeps the sign of the dividend, so -90 % 360 is -90 and the next step
        // turns it into 270; 450 becomes 90. The result always lies in 0..359.
        degrees = degrees % 360;
        if (degrees < 0) {
            degrees = 360 + degrees;
        }
        return degrees;
    }
    
    /**
	 * helper method that transform AreaTags during image transformation
	 */
    void transform(int degrees) {
    	// Normalizing first lets -90 and 270, or 450 and 90, take the same branch.
    	degrees = normalizeDegrees(degrees);
    	switch (degrees) {
        case 0:
            break;
        case 90:
        	// The position is mapped as (x, y) to (y, 1 - x), so (0.2, 0.3) becomes (0.3, 0.8).
        	float x1 = x;
        	x = y;
        	y = (1-x1);
            break;
        case 180:	
        	// Two 90 steps give (1 - x, 1 - y), so (0.2, 0.3) becomes (0.8, 0.7).
        	transform(90);
        	transform(90);
            break;
        case 270:
        	// This maps (x, y) to (1 - y, x) and undoes the 90 case: (0.3, 0.8) goes back to (0.2,
        	// 0.3).
        	float x2 = x;
        	x = (1-y);
        	y = x2;
           	break;
        default:
            // Any angle that is not a multiple of 90 after normalizing, such as 45, throws here
            // and leaves the position unchanged.
            throw new IllegalArgumentException("Not rotating even multiples of 90 degrees: " + degrees);
    	}
    }
    
    /**
	 * helper method that limits a value to the range [min, max]
	 */
	public float capValue(float xy, float min, float max) {
		// The upper bound is applied last, so if min exceeds max the result is always max;
		// capValue(1.2, 0, 1) returns 1.
		xy = Math.max(xy, min);
		xy = Math.min(xy, max);
		return xy;
	}
 

	
}
