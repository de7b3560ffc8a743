/*
 * Drives the example host with the plug-in loaded, as a user would. The tests cover the plug-in's
 * menu item and its consent when the host closes, then dialog opening across several selected
 * paths. They also check that a broken sidecar is reported without stopping the other images, and
 * that a host version below 12 is refused. Every test opens its own host through the fixture,
 * whose after-each step disposes all windows.
 */
package net.milenix.areatagging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

import example.ExampleHost;

class AreaTaggingPluginTest extends HostFixture {

    @Test
    void hostLoadsPluginIntoItsContextMenuAndAsksItOnExit() throws Exception {
        // The host window is built on the event thread, as Swing requires.
        onEdt(() -> host = ExampleHost.open(image("a.png", 50, 40).getPath()));
        JMenuItem item = menuItem();
        assertEquals("Set area tags...", item.getText());
        assertNotNull(item.getIcon());
        assertNotNull(item.getAction().getValue(Action.SHORT_DESCRIPTION));

        // Closing is dispatched as a window event, so the host asks its plug-ins before it
        // disposes itself.
        edt(() -> {
            host.dispatchEvent(new WindowEvent(host, WindowEvent.WINDOW_CLOSING));
        });
        assertFalse(host.isDisplayable(), "the plug-in agreed, so the host closed");
    }

    @Test
    void opensOneDialogPerImageCascadedSkippingNonImagesAndTakingAFoldersImage() throws Exception {
        File first = image("a.png", 50, 40);
        File notes = dir.resolve("notes.txt").toFile();
        Files.writeString(notes.toPath(), "no image");
        image("folder/b.png", 60, 30);
        List<Point> places = List.of();
        // Without a window manager, Xvfb at times puts a new window back at 0, 0 where its peer was
        // made, before or after the plug-in's shift; the places are read once the windows settle,
        // and such a try is made again.
        for (int i = 0; i < 5 && (places.isEmpty() || places.stream().anyMatch(p -> p.y == 0)); i++) {
            // Disposing the previous try's windows first keeps the dialogs read below to this try
            // alone.
            closeWindows();
            onEdt(() -> host = ExampleHost.open(paths(first, notes, dir.resolve("folder").toFile())));
            edt(() -> menuItem().doClick());
            // The dialogs open after the click has been handled, so the test waits for them to
            // appear and settle before reading their places.
            Thread.sleep(500);
            places = onEdt(() -> dialogs().stream().map(Window::getLocation).collect(Collectors.toList()));
        }

        // Two dialogs are expected: one for a.png and one for b.png inside the folder; notes.txt
        // gives none.
        assertEquals(2, places.size());
        assertFalse(dialogs().get(0).isModal());
        // Each further dialog is expected 10 pixels to the right of the one before, at the same
        // height.
        assertEquals(new Point(places.get(0).x + 10, places.get(0).y), places.get(1));
    }

    @Test
    void failureOnOneImageIsShownAndTheOthersStillOpen() throws Exception {
        File broken = image("broken.png", 50, 40);
        // A sidecar that cannot be parsed as XMP makes loading fail for this image only.
        Files.writeString(new File(broken.getPath() + ".xmp").toPath(), "<not xmp");
        onEdt(() -> host = ExampleHost.open(paths(broken, image("good.png", 50, 40))));

        // The click runs later on the event thread, so the modal error it shows can be found and
        // closed from the test thread.
        String error = errorShownBy(() -> menuItem().doClick());
        assertTrue(error.contains("broken.png.xmp"), error);
        Thread.sleep(200);
        // The wait gives the good image's dialog time to open after the error.
        assertEquals(1, onEdt(() -> dialogs().size()));
    }

    @Test
    void hostOlderThan12GetsAnErrorAndNoDialog() throws Exception {
        onEdt(() -> host = ExampleHost.open(image("a.png", 50, 40).getPath()));
        // The property is set after the host is open and before the click, so the version check is
        // made when the menu item is chosen. The finally block clears it so no later test sees it.
        System.setProperty("milenix.internalVersion", "9.5");
        try {
            assertTrue(errorShownBy(() -> menuItem().doClick()).contains("requires mileNix 12"));
        } finally {
            System.clearProperty("milenix.internalVersion");
        }
        // After the refusal, no area tagging dialog is left open.
        assertEquals(0, onEdt(() -> dialogs().size()));
    }
}
