/*
 * Runs every Swing call through edt or onEdt, which block on invokeAndWait, so tests keep to the
 * event thread while reading results on their own. Each test gets a fresh temporary folder for its
 * images and ".xmp" sidecars, and a host field that tests set when they open the host. Components
 * are found by a depth-first walk of the window tree. The mouse is imitated by sending events
 * straight to the image display at points worked out from its image bounds. Work that finishes
 * asynchronously is waited for by polling with short sleeps and a bounded number of tries.
 */
package net.milenix.areatagging;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import example.ExampleHost;
import se.datadosen.milenix.MileNixFrame;

/**
 * Plays a user of the example host: images and sidecars made for the test, the host window with
 * the plug-in loaded, its menu item, the dialogs it opens and the mouse on their images.
 */
abstract class HostFixture {
    static final String MWG = "http://www.metadataworkinggroup.com/schemas/regions/";
    /**
     * The sidecar method splices these declarations into the Description start tag, so property
     * and region strings written by tests can use the prefixes without declaring them.
     */
    static final String NAMESPACES = "xmlns:mwg-rs='" + MWG + "' xmlns:stArea='http://ns.adobe.com/xmp/sType/Area#'"
            + " xmlns:stDim='http://ns.adobe.com/xap/1.0/sType/Dimensions#' xmlns:apple-fi='http://ns.apple.com/faceinfo/1.0/'"
            + " xmlns:tiff='http://ns.adobe.com/tiff/1.0/' xmlns:MP='http://ns.microsoft.com/photo/1.2/'"
            + " xmlns:MPRI='http://ns.microsoft.com/photo/1.2/t/RegionInfo#' xmlns:MPReg='http://ns.microsoft.com/photo/1.2/t/Region#'";

    /**
     * JUnit injects a new folder for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;
    MileNixFrame host;

    /**
     * Runs after each test and also as the first step of each retry in the plug-in test. It
     * disposes every window in the process, including left-over error dialogs.
     */
    @AfterEach
    void closeWindows() throws Exception {
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
            // Returns null only because onEdt takes a Callable.
            return null;
        });
    }

    /** A black image of the given size. */
    File image(String name, int width, int height) throws IOException {
        File file = dir.resolve(name).toFile();
        // Creating the parent folders lets names such as "folder/b.png" make a subfolder.
        file.getParentFile().mkdirs();
        // A new TYPE_INT_RGB image holds all-zero pixels, which gives the black image.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** An MWG region list item. */
    static String region(String area, String rest) {
        // The area attributes go inside the self-closing Area element in normalised units, and the
        // rest follows it inside the list item.
        return "<rdf:li rdf:parseType='Resource'><mwg-rs:Area stArea:unit='normalized' " + area + "/>" + rest + "</rdf:li>";
    }

    /** A sidecar beside the image holding the given properties and MWG regions. */
    static void sidecar(File image, String properties, String... regions) throws IOException {
        // With no regions, the whole Regions element is left out rather than written as an empty
        // bag.
        String list = regions.length == 0 ? "" : "<mwg-rs:Regions rdf:parseType='Resource'><mwg-rs:RegionList><rdf:Bag>"
                + String.join("", regions) + "</rdf:Bag></mwg-rs:RegionList></mwg-rs:Regions>";
        // The sidecar is named by appending ".xmp" to the full image name, so a.png gets
        // a.png.xmp, not a.xmp.
        Files.writeString(Path.of(image.getPath() + ".xmp"), "<x:xmpmeta xmlns:x='adobe:ns:meta/'>"
                + "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'><rdf:Description rdf:about='' "
                + NAMESPACES + ">" + properties + list + "</rdf:Description></rdf:RDF></x:xmpmeta>");
    }

    static String saved(File image) throws IOException {
        return Files.readString(Path.of(image.getPath() + ".xmp"));
    }

    /** Opens the example host on the files and chooses "Set area tags..." as a user does. */
    List<JAreaTaggingDialog> openDialogs(File... files) throws Exception {
        // The host is opened on the event thread, and the click is waited for, before visible
        // dialogs are listed. Dialogs that become visible only after the click's event has been
        // handled are not in the list.
        onEdt(() -> host = ExampleHost.open(paths(files)));
        chooseMenuItem();
        return onEdt(this::dialogs);
    }

    static String[] paths(File... files) {
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getPath();
        }
        return paths;
    }

    JMenuItem menuItem() {
        // Assumes the plug-in's item is the first entry of the context menu; any other component
        // there makes the cast fail.
        return (JMenuItem) host.getContextMenu().getComponent(0);
    }

    void chooseMenuItem() throws Exception {
        edt(() -> {
            menuItem().doClick();
        });
    }

    List<JAreaTaggingDialog> dialogs() {
        List<JAreaTaggingDialog> dialogs = new ArrayList<>();
        for (Window w : Window.getWindows()) {
            // getWindows also returns windows that are hidden or disposed but still referenced, so
            // only visible area tagging dialogs are counted.
            if (w instanceof JAreaTaggingDialog && w.isVisible()) {
                dialogs.add((JAreaTaggingDialog) w);
            }
        }
        return dialogs;
    }

    /** The one dialog opened on the image, once its image is shown. */
    JAreaTaggingDialog openDialog(File image) throws Exception {
        List<JAreaTaggingDialog> dialogs = openDialogs(image);
        if (dialogs.size() != 1) {
            fail("expected one dialog, got " + dialogs.size());
        }
        JAreaTaggingSelector display = find(dialogs.get(0), JAreaTaggingSelector.class, 0);
        // Waits up to 200 times 20 ms, about 4 s, for the image to be laid out. It then returns
        // even if the bounds are still empty.
        for (int i = 0; i < 200 && onEdt(() -> display.getImageBounds().isEmpty()); i++) {
            Thread.sleep(20);
        }
        return dialogs.get(0);
    }

    /**
     * The index counts matches in depth-first, parent-first order over the whole tree; asking past
     * the last match throws IndexOutOfBoundsException.
     */
    static <T> T find(Container root, Class<T> type, int index) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found.get(index);
    }

    private static <T> void collect(Container c, Class<T> type, List<T> found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                // The search recurses into every container, including ones that also matched, so
                // nested matches are found too.
                collect((Container) child, type, found);
            }
        }
    }

    static JAreaTaggingSelector display(JAreaTaggingDialog dialog) {
        return find(dialog, JAreaTaggingSelector.class, 0);
    }

    /** The name (0), description (1) or type (2) field. */
    static JTextField field(JAreaTaggingDialog dialog, int index) {
        // The index relies on the name, description and type fields being the first three text
        // fields in tree order.
        return find(dialog, JTextField.class, index);
    }

    static AbstractButton button(JAreaTaggingDialog dialog, String text) {
        List<AbstractButton> buttons = new ArrayList<>();
        // Searching from the root pane also finds buttons outside the content pane. If no button
        // has exactly this text, orElseThrow throws NoSuchElementException.
        collect(dialog.getRootPane(), AbstractButton.class, buttons);
        return buttons.stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    static void press(JAreaTaggingDialog dialog, String text) throws Exception {
        edt(() -> {
            // doClick runs the button's action at once on the event thread, and edt waits until it
            // returns.
            button(dialog, text).doClick();
        });
    }

    /** Where the normalised image position is on the display. */
    static Point at(JAreaTaggingDialog dialog, double x, double y) throws Exception {
        return onEdt(() -> {
            Rectangle b = display(dialog).getImageBounds();
            // Maps a fraction to pixels inside the drawn image. With bounds x 10 and width 200, x
            // 0.5 gives 10 + round(100) = 110.
            return new Point(b.x + (int) Math.round(x * b.width), b.y + (int) Math.round(y * b.height));
        });
    }

    static void mouse(JAreaTaggingDialog dialog, int id, Point p, int button, int clicks) throws Exception {
        edt(() -> {
            JAreaTaggingSelector display = display(dialog);
            // Only the right button gets its own mask; every other button, NOBUTTON included, is
            // given the left-button mask.
            int mask = button == MouseEvent.BUTTON3 ? MouseEvent.BUTTON3_DOWN_MASK : MouseEvent.BUTTON1_DOWN_MASK;
            // A button is held only while pressing or dragging, so releases, clicks and moves
            // carry no modifiers.
            boolean down = id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_DRAGGED;
            // A right-button press is marked as the popup trigger. The event goes straight to the
            // display, so no other component sees it.
            display.dispatchEvent(new MouseEvent(display, id, System.currentTimeMillis(), down ? mask : 0, p.x, p.y,
                    clicks, button == MouseEvent.BUTTON3 && id == MouseEvent.MOUSE_PRESSED, button));
        });
    }

    static void moveTo(JAreaTaggingDialog dialog, Point p) throws Exception {
        mouse(dialog, MouseEvent.MOUSE_MOVED, p, MouseEvent.NOBUTTON, 0);
    }

    /** Moves there, then clicks as often as asked. */
    static void click(JAreaTaggingDialog dialog, Point p, int clicks) throws Exception {
        moveTo(dialog, p);
        for (int i = 1; i <= clicks; i++) {
            // The click count rises with each round, so the second press, release and click arrive
            // as a double click.
            mouse(dialog, MouseEvent.MOUSE_PRESSED, p, MouseEvent.BUTTON1, i);
            mouse(dialog, MouseEvent.MOUSE_RELEASED, p, MouseEvent.BUTTON1, i);
            mouse(dialog, MouseEvent.MOUSE_CLICKED, p, MouseEvent.BUTTON1, i);
        }
    }

    /** Moves to the start, presses, drags in five steps to the end and releases. */
    static void drag(JAreaTaggingDialog dialog, Point from, Point to) throws Exception {
        moveTo(dialog, from);
        mouse(dialog, MouseEvent.MOUSE_PRESSED, from, MouseEvent.BUTTON1, 1);
        for (int i = 1; i <= 5; i++) {
            // Steps are made in integer arithmetic, multiplying before dividing. From (0, 0) to
            // (50, 20), step 1 is (10, 4) and step 5 lands exactly on (50, 20).
            Point p = new Point(from.x + (to.x - from.x) * i / 5, from.y + (to.y - from.y) * i / 5);
            mouse(dialog, MouseEvent.MOUSE_DRAGGED, p, MouseEvent.BUTTON1, 0);
        }
        mouse(dialog, MouseEvent.MOUSE_RELEASED, to, MouseEvent.BUTTON1, 1);
    }

    /** Starts an action that shows an error dialog, and returns the error's message. */
    String errorShownBy(Runnable action) throws Exception {
        // invokeLater is used because a modal error dialog would keep invokeAndWait from returning
        // until the dialog closed.
        SwingUtilities.invokeLater(action);
        // Polls up to 250 times 20 ms, about 5 s. The onEdt calls still run while the modal dialog
        // is open, because a modal dialog keeps dispatching events.
        for (int i = 0; i < 250; i++) {
            String message = onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    // Any visible dialog other than an area tagging dialog is taken as the error,
                    // and the first one found is used.
                    if (w instanceof JDialog && w.isVisible() && !(w instanceof JAreaTaggingDialog)) {
                        JOptionPane pane = find((JDialog) w, JOptionPane.class, 0);
                        // Disposing the error dialog ends its modal wait, so the action that
                        // showed it can go on.
                        w.dispose();
                        // String.valueOf turns a message that is not a String into text and gives
                        // "null" for a null message.
                        return String.valueOf(pane.getMessage());
                    }
                }
                return null;
            });
            if (message != null) {
                return message;
            }
            Thread.sleep(20);
        }
        // fail always throws; the return only satisfies the String result type.
        return fail("no error was shown");
    }

    static void edt(Runnable task) throws Exception {
        // Must be called off the event thread, because invokeAndWait throws an Error there. An
        // exception thrown by the task reaches the caller wrapped in InvocationTargetException.
        SwingUtilities.invokeAndWait(task);
    }

    static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        // Checked and runtime exceptions from the task are kept and rethrown unwrapped on the
        // calling thread. Errors such as failed assertions are not caught here, so invokeAndWait
        // wraps them instead.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception ex) {
                error.set(ex);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }
}
