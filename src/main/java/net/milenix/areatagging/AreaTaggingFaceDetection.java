package net.milenix.areatagging;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import jjil.core.Gray8Image;
import jjil.core.Image;

/**
 * Finds faces in a gray image with a Haar cascade (Viola-Jones) read from a pattern in the
 * cascade XML format of the OpenCV data files: the cascade's window slides over the image at
 * growing scales, each window passing the cascade's stages is a hit, and overlapping hits are
 * merged into one rectangle per face.
 */
public class AreaTaggingFaceDetection {
    /** Each scale is this much larger than the one before. */
    private static final double SCALE_STEP = 1.1;
    /** Hits whose edges lie this close, as a part of their size, belong to the same face. */
    private static final double GROUP_EPS = 0.2;
    /** A face needs this many hits; fewer are taken as noise. */
    private static final int MIN_NEIGHBOURS = 3;

    private final int minScale;
    private final int maxScale;
    private final int windowWidth;
    private final int windowHeight;
    /** Per feature its rectangles as x, y, w, h, weight in the cascade's window. */
    private final List<float[][]> features = new ArrayList<>();
    /**
     * Kept in the pattern's order; a window must pass each stage in turn.
     */
    private final List<Stage> stages = new ArrayList<>();

    /**
     * Per weak classifier, nodes holds four numbers per node (left child, right child, feature
     * index, threshold) and leaves holds its outputs. A child above 0 is a node; one of 0 or below
     * is the leaf at its negated index.
     */
    private static class Stage {
        float threshold;
        final List<float[]> nodes = new ArrayList<>();
        final List<float[]> leaves = new ArrayList<>();
    }

    /**
     * Throws IOException when the pattern is null or is not XML, and jjil.core.Error when it is
     * not a Haar cascade or lacks a part or a number.
     */
    public AreaTaggingFaceDetection(InputStream pattern, int minScale, int maxScale) throws jjil.core.Error, IOException {
        if (pattern == null) {
            throw new IOException("The face pattern is missing");
        }
        this.minScale = minScale;
        this.maxScale = maxScale;
        Element cascade;
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pattern).getDocumentElement();
            cascade = child(root, "cascade");
        } catch (ParserConfigurationException | SAXException ex) {
            throw new IOException("The face pattern cannot be read", ex);
        }
        if (cascade == null || !"HAAR".equals(text(cascade, "featureType"))) {
            throw new jjil.core.Error("The face pattern is no Haar cascade");
        }
        // Only the first number of each size is read.
        windowWidth = (int) numbers(text(cascade, "width"))[0];
        windowHeight = (int) numbers(text(cascade, "height"))[0];
        for (Element s : items(child(cascade, "stages"))) {
            Stage stage = new Stage();
            stage.threshold = numbers(text(s, "stageThreshold"))[0];
            for (Element c : items(child(s, "weakClassifiers"))) {
                stage.nodes.add(numbers(text(c, "internalNodes")));
                stage.leaves.add(numbers(text(c, "leafValues")));
            }
            stages.add(stage);
        }
        // Kept in the pattern's order, since the nodes' feature indexes count in it.
        for (Element f : items(child(cascade, "features"))) {
            List<Element> rects = items(child(f, "rects"));
            float[][] feature = new float[rects.size()][];
            for (int i = 0; i < feature.length; i++) {
                feature[i] = numbers(rects.get(i).getTextContent());
            }
            features.add(feature);
        }
    }

    /**
     * Returns one rectangle per face found in the gray image, in its pixels.
     */
    public ArrayList<Rectangle> pushAndReturn(Image image) throws jjil.core.Error {
        if (!(image instanceof Gray8Image)) {
            throw new jjil.core.Error("Face detection needs a Gray8Image");
        }
        int w = image.getWidth();
        int h = image.getHeight();
        byte[] gray = ((Gray8Image) image).getData();
        // integral images of the values and of their squares, one row and column larger
        long[] sum = new long[(w + 1) * (h + 1)];
        long[] sqsum = new long[(w + 1) * (h + 1)];
        for (int y = 0; y < h; y++) {
            long row = 0;
            long sqrow = 0;
            for (int x = 0; x < w; x++) {
                // Java bytes are signed; the mask gives 0 to 255.
                int v = gray[y * w + x] & 0xff;
                row += v;
                sqrow += v * v;
                // Each entry is the one above plus this row's sum so far, so entry x+1, y+1 holds
                // all pixels from 0,0 to x,y. A row of 1, 2 gives 0, 1, 3.
                sum[(y + 1) * (w + 1) + x + 1] = sum[y * (w + 1) + x + 1] + row;
                sqsum[(y + 1) * (w + 1) + x + 1] = sqsum[y * (w + 1) + x + 1] + sqrow;
            }
        }
        List<Rectangle> hits = new ArrayList<>();
        // From 1 the scales run 1, 1.1, 1.21 and so on, up to maxScale.
        for (double scale = minScale; scale <= maxScale; scale *= SCALE_STEP) {
            int ww = (int) Math.round(windowWidth * scale);
            int wh = (int) Math.round(windowHeight * scale);
            // Scales only grow, so once the window outgrows the image no later scale fits.
            if (ww > w || wh > h) {
                break;
            }
            int[][][] scaled = scaleFeatures(scale, ww, wh);
            // small windows move two of their pixels at a time, larger ones one
            int step = (int) Math.round(scale <= 2 ? 2 * scale : scale);
            // Windows stay wholly inside the image, so every corner read from the integral images
            // exists. At scale 1.5 the step is 3 pixels, and at 3 it is 3 too.
            for (int y = 0; y + wh <= h; y += step) {
                for (int x = 0; x + ww <= w; x += step) {
                    if (passes(sum, sqsum, w + 1, x, y, scale, scaled)) {
                        hits.add(new Rectangle(x, y, ww, wh));
                    }
                }
            }
        }
        return group(hits);
    }

    /**
     * The features' rectangles at one scale as x, y, w, h.
     */
    private int[][][] scaleFeatures(double scale, int ww, int wh) {
        int[][][] scaled = new int[features.size()][][];
        for (int f = 0; f < scaled.length; f++) {
            float[][] rects = features.get(f);
            scaled[f] = new int[rects.length][];
            for (int r = 0; r < rects.length; r++) {
                int x = (int) Math.round(rects[r][0] * scale);
                int y = (int) Math.round(rects[r][1] * scale);
                // the ends are rounded too, and kept inside the window
                int right = Math.min(ww, (int) Math.round((rects[r][0] + rects[r][2]) * scale));
                int bottom = Math.min(wh, (int) Math.round((rects[r][1] + rects[r][3]) * scale));
                // Width and height come from the rounded ends, so rectangles that touch at the
                // trained size still touch. x 3, width 4 at scale 1.5 gives x 5, right 11, width
                // 6.
                scaled[f][r] = new int[]{x, y, right - x, bottom - y};
            }
        }
        return scaled;
    }

    /**
     * True only when every stage's sum reaches its threshold, and never for a cascade without
     * classifiers.
     */
    private boolean passes(long[] sum, long[] sqsum, int stride, int x, int y, double scale, int[][][] scaled) {
        // brightness and contrast are measured inside the window's outermost pixel of the
        // cascade, as the cascade was trained
        int edge = Math.max(1, (int) Math.round(scale));
        // A 24-wide window at scale 2 gives an edge of 2 and an inner width of 44.
        int nw = Math.round((windowWidth - 2) * (float) scale);
        int nh = Math.round((windowHeight - 2) * (float) scale);
        // Features and mean are divided by the same area, so comparing them with threshold times
        // deviation does not change with scale.
        double inverseArea = 1.0 / (nw * nh);
        double mean = area(sum, stride, x + edge, y + edge, nw, nh) * inverseArea;
        double variance = area(sqsum, stride, x + edge, y + edge, nw, nh) * inverseArea - mean * mean;
        // A flat window has no deviation, and rounding can make it slightly negative; 1 leaves the
        // thresholds as they are.
        double deviation = variance > 0 ? Math.sqrt(variance) : 1;
        int featureNumber = 0;
        for (Stage stage : stages) {
            double stageSum = 0;
            for (int c = 0; c < stage.nodes.size(); c++) {
                float[] nodes = stage.nodes.get(c);
                int node = 0;
                int next;
                do {
                    int f = (int) nodes[node * 4 + 2];
                    double value = feature(sum, stride, x, y, scaled[f], features.get(f)) * inverseArea;
                    // The threshold is scaled by the deviation so that the window's contrast does
                    // not decide. The smaller side goes left.
                    next = (int) (value < nodes[node * 4 + 3] * deviation ? nodes[node * 4] : nodes[node * 4 + 1]);
                    node = next;
                } while (next > 0);
                // -next is the leaf's index; child -1 picks leaf 1.
                stageSum += stage.leaves.get(c)[-next];
                featureNumber++;
            }
            // Most windows stop at the early stages, so later stages cost little.
            if (stageSum < stage.threshold) {
                return false;
            }
        }
        return featureNumber > 0;
    }

    /**
     * The weighted sum of a feature's rectangles; the first weight is set so that a flat window
     * gives 0, although rounding changed the areas.
     */
    private static double feature(long[] sum, int stride, int x, int y, int[][] rects, float[][] weights) {
        double value = 0;
        double others = 0;
        for (int r = 1; r < rects.length; r++) {
            int[] rect = rects[r];
            value += weights[r][4] * area(sum, stride, x + rect[0], y + rect[1], rect[2], rect[3]);
            others += weights[r][4] * rect[2] * rect[3];
        }
        int[] first = rects[0];
        // The first rectangle's stored weight is never read. A second rectangle of 12 pixels
        // weighted 2 gives others 24. A first rectangle rounded to 25 pixels then gets -0.96, and
        // a flat value v sums to 24v - 24v = 0.
        double firstWeight = -others / (first[2] * first[3]);
        return value + firstWeight * area(sum, stride, x + first[0], y + first[1], first[2], first[3]);
    }

    /**
     * Sum of the w by h pixels at x, y, from four corners of the integral image. x + w and y + h
     * must not exceed the image's width and height.
     */
    private static long area(long[] integral, int stride, int x, int y, int w, int h) {
        return integral[(y + h) * stride + x + w] - integral[y * stride + x + w]
                - integral[(y + h) * stride + x] + integral[y * stride + x];
    }

    /**
     * Merges hits whose edges lie close together into their average, dropping groups with too
     * few hits and groups that lie inside a larger one.
     */
    private static ArrayList<Rectangle> group(List<Rectangle> hits) {
        int[] label = new int[hits.size()];
        for (int i = 0; i < label.length; i++) {
            label[i] = i;
        }
        for (int i = 0; i < label.length; i++) {
            for (int j = i + 1; j < label.length; j++) {
                if (similar(hits.get(i), hits.get(j))) {
                    int a = root(label, i);
                    int b = root(label, j);
                    // Hanging the larger root under the smaller keeps each group's root at its
                    // smallest index, which the loops below rely on.
                    label[Math.max(a, b)] = Math.min(a, b);
                }
            }
        }
        List<Rectangle> faces = new ArrayList<>();
        for (int i = 0; i < label.length; i++) {
            // Only the root starts a group, and being its smallest index, all members are found
            // from i on.
            if (root(label, i) != i) {
                continue;
            }
            long x = 0, y = 0, w = 0, h = 0;
            int count = 0;
            for (int j = i; j < label.length; j++) {
                if (root(label, j) == i) {
                    Rectangle r = hits.get(j);
                    x += r.x;
                    y += r.y;
                    w += r.width;
                    h += r.height;
                    count++;
                }
            }
            if (count >= MIN_NEIGHBOURS) {
                // Averages are truncated; x of 10, 11 and 13 gives 11.
                faces.add(new Rectangle((int) (x / count), (int) (y / count), (int) (w / count), (int) (h / count)));
            }
        }
        ArrayList<Rectangle> result = new ArrayList<>();
        for (Rectangle face : faces) {
            boolean inside = false;
            for (Rectangle other : faces) {
                // Compared by identity so that a face does not hide itself. Two equal faces
                // contain each other, and both are dropped.
                inside |= other != face && other.contains(face);
            }
            if (!inside) {
                result.add(face);
            }
        }
        return result;
    }

    /**
     * Ends because every label points to a smaller or equal index.
     */
    private static int root(int[] label, int i) {
        while (label[i] != i) {
            i = label[i];
        }
        return i;
    }

    private static boolean similar(Rectangle a, Rectangle b) {
        // Edges may differ by a fifth of the mean of the smaller sides; hits of 24 by 24 and 30 by
        // 30 may differ by 4.8 pixels.
        double delta = GROUP_EPS * (Math.min(a.width, b.width) + Math.min(a.height, b.height)) / 2;
        return Math.abs(a.x - b.x) <= delta && Math.abs(a.y - b.y) <= delta
                && Math.abs(a.x + a.width - b.x - b.width) <= delta
                && Math.abs(a.y + a.height - b.y - b.height) <= delta;
    }

    /**
     * Only direct children are searched. A null parent gives null, which text reports as the
     * missing name.
     */
    private static Element child(Element parent, String name) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * Every child element counts, whatever its name, in document order.
     */
    private static List<Element> items(Element parent) throws jjil.core.Error {
        if (parent == null) {
            throw new jjil.core.Error("The face pattern is incomplete");
        }
        List<Element> items = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                items.add((Element) n);
            }
        }
        return items;
    }

    private static String text(Element parent, String name) throws jjil.core.Error {
        Element e = child(parent, name);
        if (e == null) {
            throw new jjil.core.Error("The face pattern has no " + name);
        }
        return e.getTextContent();
    }

    private static float[] numbers(String text) throws jjil.core.Error {
        // "0 1 -1 2.5" gives four numbers. Empty text gives one empty part, which fails to parse
        // and raises the error.
        String[] parts = text.trim().split("\\s+");
        float[] numbers = new float[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                numbers[i] = Float.parseFloat(parts[i]);
            }
        } catch (NumberFormatException ex) {
            throw new jjil.core.Error("The face pattern has a wrong number: " + text.trim());
        }
        return numbers;
    }
}
