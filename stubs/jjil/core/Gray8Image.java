// Stand-in for the JJIL image library's gray image (JJIL is not served by Maven Central): a byte a
// pixel, row by row, read as 0 to 255.
package jjil.core;

public class Gray8Image extends Image {
    private final byte[] data;

    public Gray8Image(int width, int height) {
        super(width, height);
        data = new byte[width * height];
    }

    public byte[] getData() {
        return data;
    }
}
