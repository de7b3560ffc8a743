// Stand-in for the JJIL image library's gray conversion (JJIL is not served by Maven Central): the
// average of red, green and blue.
package jjil.algorithm;

import jjil.core.Error;
import jjil.core.Gray8Image;
import jjil.core.Image;
import jjil.core.RgbImage;

public class RgbAvgGray {
    private Gray8Image front;

    public void push(Image image) throws Error {
        if (!(image instanceof RgbImage)) {
            throw new Error("RgbAvgGray needs an RgbImage");
        }
        int[] rgb = ((RgbImage) image).getData();
        front = new Gray8Image(image.getWidth(), image.getHeight());
        byte[] gray = front.getData();
        for (int i = 0; i < rgb.length; i++) {
            gray[i] = (byte) (((rgb[i] >> 16 & 0xff) + (rgb[i] >> 8 & 0xff) + (rgb[i] & 0xff)) / 3);
        }
    }

    public Image getFront() {
        return front;
    }
}
