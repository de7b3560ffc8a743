// Stand-in for the host program's album object (not the real host): one file or folder of the
// album, read with ImageIO, its XMP kept by an XmpManager.
package se.datadosen.milenix;

import com.adobe.internal.xmp.XMPConst;
import com.adobe.internal.xmp.XMPException;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class AlbumObject {
    private final File file;
    private final XmpManager xmpManager;

    public AlbumObject(File file) {
        this.file = file;
        xmpManager = new XmpManager(file);
    }

    public File getFile() {
        return file;
    }

    @Override
    public String toString() {
        return file.getName();
    }

    public boolean isDisplayableImage() {
        try {
            return file.isFile() && readSize() != null;
        } catch (IOException ex) {
            return false;
        }
    }

    /** For a folder, the object of its first image file by name; else null. */
    public AlbumObject getRepresentingAlbumObject() {
        File[] files = file.listFiles();
        if (files == null) {
            return null;
        }
        Arrays.sort(files);
        for (File f : files) {
            AlbumObject ao = new AlbumObject(f);
            if (ao.isDisplayableImage()) {
                return ao;
            }
        }
        return null;
    }

    public Map<String, Object> getVars() throws IOException {
        Dimension size = getImageInfo().getSize();
        Map<String, Object> vars = new HashMap<>();
        vars.put("imageWidth", size.width);
        vars.put("imageHeight", size.height);
        return vars;
    }

    public ImageInfo getImageInfo() throws IOException {
        Dimension size = readSize();
        if (size == null) {
            throw new IOException(file + " is no image");
        }
        return new ImageInfo(size);
    }

    public Orientation getOrientation() throws IOException {
        Integer tiff = null;
        try {
            tiff = xmpManager.getXMPMeta().getPropertyInteger(XMPConst.NS_TIFF, "Orientation");
        } catch (XMPException ex) {
        }
        // The angle turns the stored image counter-clockwise into the shown one, the way the
        // plug-in turns its tags: 6 (turn right) is 270, 8 (turn left) is 90.
        int angle = tiff == null ? 0 : tiff == 6 ? 270 : tiff == 3 ? 180 : tiff == 8 ? 90 : 0;
        return new Orientation(angle);
    }

    public XmpManager getXmpManager() {
        return xmpManager;
    }

    /** Reads the image, turned by the orientation when asked, scaled down to fit inside bounds. */
    public Image loadImage(boolean oriented, Dimension bounds) throws IOException {
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            throw new IOException(file + " is no image");
        }
        int quarters = oriented ? getOrientation().getAngle() / 90 : 0;
        int w = quarters % 2 == 0 ? image.getWidth() : image.getHeight();
        int h = quarters % 2 == 0 ? image.getHeight() : image.getWidth();
        double scale = Math.min(1, Math.min((double) bounds.width / w, (double) bounds.height / h));
        int sw = Math.max(1, (int) Math.round(w * scale));
        int sh = Math.max(1, (int) Math.round(h * scale));
        BufferedImage result = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = result.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.scale(scale, scale);
        // counter-clockwise by the angle, about the turned image's corner
        g.rotate(-quarters * Math.PI / 2);
        g.translate(quarters == 1 || quarters == 2 ? -image.getWidth() : 0,
                quarters == 2 || quarters == 3 ? -image.getHeight() : 0);
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return result;
    }

    private Dimension readSize() throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                return new Dimension(reader.getWidth(0), reader.getHeight(0));
            } finally {
                reader.dispose();
            }
        }
    }

    public static class ImageInfo {
        private final Dimension size;

        ImageInfo(Dimension size) {
            this.size = size;
        }

        public Dimension getSize() {
            return size;
        }
    }

    public static class Orientation {
        private final int angle;

        Orientation(int angle) {
            this.angle = angle;
        }

        public int getAngle() {
            return angle;
        }
    }
}
