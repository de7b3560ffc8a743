// Stand-in for the JJIL image library's colour image (JJIL is not served by Maven Central): packed
// ARGB, row by row.
package jjil.core;

public class RgbImage extends Image {
    private final int[] data;

    public RgbImage(int width, int height) {
        super(width, height);
        data = new int[width * height];
    }

    public int[] getData() {
        return data;
    }
}
