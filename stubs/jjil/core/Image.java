// Stand-in for the JJIL image library's image (JJIL is not served by Maven Central).
package jjil.core;

public abstract class Image {
    private final int width;
    private final int height;

    protected Image(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
