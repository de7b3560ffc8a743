// Stand-in for the JJIL image library's bridge to Java images (JJIL is not served by Maven Central).
package jjil.j2se;

import java.awt.image.BufferedImage;

import jjil.core.RgbImage;

public class RgbImageJ2se {
    public static RgbImage toRgbImage(BufferedImage bi) {
        RgbImage image = new RgbImage(bi.getWidth(), bi.getHeight());
        bi.getRGB(0, 0, bi.getWidth(), bi.getHeight(), image.getData(), 0, bi.getWidth());
        return image;
    }
}
