/*
 * Lets the user view, draw, detect, edit and delete rectangular area tags on one album image, then
 * writes them back to its XMP metadata. The constructor reads the image size from the object's
 * vars. init then builds the UI, loads a preview on a SwingWorker and fills areaTags from
 * AreaTagHandler. The display is a JAreaTaggingSelector built with this dialog. It works alongside
 * the public methods that add, select and remove tags. The text fields edit only the selected tag,
 * and their text is copied into it when the selection changes or OK is pressed. OK saves in MWG
 * and/or MS form; Cancel closes without saving.
 */
package net.milenix.areatagging;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;
import javax.script.ScriptException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

import jjil.algorithm.RgbAvgGray;
import jjil.core.RgbImage;
import jjil.j2se.RgbImageJ2se;

import se.datadosen.component.Autocompleter;
import se.datadosen.component.CenterLayout;
import se.datadosen.component.ControlPanel;
import se.datadosen.component.JProgressSpinner;
import se.datadosen.component.JSmartDialog;
import se.datadosen.component.RiverLayout;
import se.datadosen.component.WordList;
import se.datadosen.milenix.AlbumBean;
import se.datadosen.milenix.AlbumObject;
import se.datadosen.milenix.MileNixColor;
import se.datadosen.milenix.Msg;
import se.datadosen.milenix.OperationAbortedException;
import se.datadosen.milenix.PluginContext;
import se.datadosen.milenix.XmpManager;
import se.datadosen.util.Debug;
import se.datadosen.util.IO;
import se.datadosen.util.Platform;

public class JAreaTaggingDialog extends JSmartDialog {
    /**
     * Uses the platform's menu shortcut mask, so it is Command+Backspace on macOS and
     * Control+Backspace elsewhere.
     */
    private static final KeyStroke cmdBackspaceStroke = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
    private static final KeyStroke deleteStroke = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
    /**
     * The preview is loaded bounded to 800 by 800 pixels. Tag coordinates are fractions of the
     * image size, so they do not depend on this size.
     */
    private static final int IMAGE_SIZE = 800;
    private static final Dimension imageBounds = new Dimension(IMAGE_SIZE, IMAGE_SIZE);

    Action deleteAction = new AbstractAction(Msg.getString(this, "ui.menuItemDelete")) {
        { 
           if (Platform.isMac())
                putValue(Action.ACCELERATOR_KEY, Platform.isMac() ? cmdBackspaceStroke : deleteStroke);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            removeAreaTag();
        }
    };

    private final PluginContext context;
    private final AlbumObject ao;
    private final Dimension dim;
    private final int originalImageWidth;
    private final int originalImageHeight;
    private final JAreaTaggingSelector display = new JAreaTaggingSelector(this);
    private final JProgressSpinner spinner = new JProgressSpinner(32);
    private final JLabel messages = new JLabel(" ");

    private final JTextField nameField = new JTextField();
    private final JTextField descriptionField = new JTextField();
    private final JTextField typeField = new JTextField();
    private final JPopupMenu popup = new JPopupMenu();
    private final JMenuItem delete = new JMenuItem(deleteAction);
    private final JButton detect = new JButton(Msg.getString(this, "ui.detect"));
    /**
     * Holds every tag currently shown, in memory only. Nothing reaches the file until okAction
     * saves it.
     */
    private final List<AreaTag> areaTags = new ArrayList<>();
    private final AreaTagHandler tagHandler = new AreaTagHandler();
    private AreaTag selectedTag;

    private AlbumBean engine;
    private XmpManager manager;
    private XMPMeta meta;

    public JAreaTaggingDialog(PluginContext context, AlbumObject ao) throws IOException {
        super(context.getMileNixContext().getFrame(), Msg.getString(new Dummy(), "ui.setAreaTags"), false);
        this.context = context;
        this.ao = ao;
        // The width and height are read as strings and parsed with Integer.parseInt, so a
        // non-numeric value throws NumberFormatException out of the constructor.
        this.originalImageWidth = Integer.parseInt(ao.getVars().get("imageWidth").toString());
        this.originalImageHeight = Integer.parseInt(ao.getVars().get("imageHeight").toString());
        dim = new Dimension(originalImageWidth, originalImageHeight);
        init();
    }

    private void init() throws IOException {
        manager = ao.getXmpManager();
        meta = ao.getXmpManager().getXMPMeta();

        engine = context.getMileNixContext().getEngine();
        try {
            // A failure to initialise the engine is rethrown unchecked, so the dialog is never
            // built.
            engine.init();
        } catch (IOException | OperationAbortedException | ScriptException ex) {
            throw new RuntimeException(ex);
        }

        // okAction and cancelAction are declared further down. They are still set here because all
        // instance field initializers run before the constructor body calls init.
        registerActions(okAction, cancelAction);

        initActionListener();

        popup.add(delete);
        // WHEN_IN_FOCUSED_WINDOW lets the delete keys reach deleteAction while focus is anywhere
        // in this dialog, not only on the display.
        InputMap im = display.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        im.put(deleteStroke, "delete");
        if (Platform.isMac())
            im.put(cmdBackspaceStroke, "delete");
        display.getActionMap().put("delete", deleteAction);

        display.setLayout(new CenterLayout());
        display.add(spinner);
        display.setBackground(MileNixColor.text);
        display.setImageBorder(BorderFactory.createLineBorder(MileNixColor.border));
        display.setPreferredSize(new Dimension(400, 400));
        display.createToolTip();
        spinner.workStarted();

        // Loads the image off the event thread while the spinner runs. done() runs on the event
        // thread; it stops the spinner and installs the image. A load failure arrives as
        // ExecutionException and is shown in an error dialog.
        new SwingWorker<Image, Object>() {
            protected Image doInBackground() throws Exception {
                return ao.loadImage(true, imageBounds);
            }
            protected void done() {
                try {
                    spinner.workDone();
                    display.validate();
                    display.setBackgroundImage(get());
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                } catch (ExecutionException e) {
                    Debug.showErrorDialog(JAreaTaggingDialog.this, e);
                }
            }
        }.execute();

        Autocompleter ac = new Autocompleter(nameField, context.getMileNixContext().getExplorer().knownKeywords);
        ac.setPostfix("");
        
        Container content = getContentPane();
        content.setLayout(new BorderLayout());
        content.add(display, BorderLayout.CENTER);
        
        ControlPanel controls = new ControlPanel();
        controls.setLayout(new RiverLayout());
        controls.add("p center", detect);
        controls.add("left br", new JLabel(Msg.getString(this, "ui.name")));
        controls.add("tab hfill vfill", nameField);
        controls.add("br", new JLabel(Msg.getString(this, "ui.description")));
        controls.add("tab hfill vfill", descriptionField);
        controls.add("br", new JLabel(Msg.getString(this, "ui.type")));
        controls.add("tab hfill vfill", typeField);
        controls.add("br right vfill", messages);

        content.add(controls, BorderLayout.SOUTH);
        
        // Existing tags are read using the original pixel size from the vars, not the bounded
        // preview size.
        areaTags.addAll(tagHandler.getAreaTags(ao, dim));

        updateGUI();

        pack();
    }
    
    public List<AreaTag> getAreaTags() {
        return areaTags;
    }
    
    public AreaTag getSelectedTag() {
        return selectedTag;
    }

    public String getNameFieldText() {
        return nameField.getText();
    }

    public String getDescriptionFieldText() {
        return descriptionField.getText();
    }

    /**
     * With a tag selected, the fields show its values and are enabled. With none, they are cleared
     * and disabled, so typing cannot change a missing tag.
     */
    private void updateGUI() {
        if (selectedTag != null) {
            nameField.setText(selectedTag.getName());
            descriptionField.setText(selectedTag.getDescription());
            typeField.setText(selectedTag.getType());
            checkType(typeField.getText());

            nameField.setEnabled(true);
            descriptionField.setEnabled(true);
            typeField.setEnabled(true);
        } else {
            nameField.setText("");
            descriptionField.setText("");
            typeField.setText("");

            nameField.setEnabled(false);
            descriptionField.setEnabled(false);
            typeField.setEnabled(false);
        }
    }

    private void checkType(String type) {
        // The comparison is exact and case-sensitive, so "face" or an empty type also shows the
        // warning. A single space rather than empty text keeps the label's row height.
        if (!type.equals("Face")) {
            messages.setText(Msg.getString(this, "ui.typeWarning") + " ");
            messages.setToolTipText(Msg.getString(this, "ui.typeWarningToolTip"));
        } else {
            messages.setText(" ");
        }
    }

    public void setSelectedTag(AreaTag selected) {
        // The old tag must receive the field contents before selectedTag is reassigned. Otherwise
        // edits would be lost, or written into the newly selected tag.
        if (selectedTag != null) {
            updateTagChanges();
        }


        selectedTag = selected;

        display.repaint();
        updateGUI();
    }

    /**
     * Converts a display point into fractions of the given size. For example, p=(200,100) with a
     * 400x400 size gives x=0.5 and y=0.25, while w and h are each 1/400 = 0.0025, one pixel's
     * worth. The parameter dim hides the field of the same name.
     */
    public void addAreaTag(Point p, Dimension dim) {
        float x = (1f / dim.width) * p.x;
        float y = (1f / dim.height) * p.y;
        float w = (1f / dim.width);
        float h = (1f / dim.height);

        AreaTag newTag = new AreaTagRectangle(Msg.getString(this, "ui.newTag"), "", "Face", x, y, w, h);
        areaTags.add(newTag);

        setSelectedTag(newTag);
    }

    public void removeAreaTag() {
        // Does nothing when no tag is selected. Otherwise the tag is dropped from the list and the
        // selection is cleared, which also clears and disables the fields.
        if (selectedTag != null) {
            areaTags.remove(selectedTag);
            display.resetCursor();

            setSelectedTag(null);
        }
    }

    public void showPopup(Point p) {
        popup.show(display, p.x, p.y);
    }

    public void moveFocusToTextfield() {
        nameField.requestFocus();
        nameField.selectAll();
    }

    private void updateTagChanges() {
        if (selectedTag != null) {
            selectedTag.setName(nameField.getText());
            selectedTag.setDescription(descriptionField.getText());
            selectedTag.setType(typeField.getText());
        }
    }

    /**
     * Runs on the caller's thread, since the detect button calls it directly. It reads the full
     * image file rather than the preview, converts it to grey and runs the Haar detector with
     * scales 1 to 60.
     */
    private void detectFaces() {
        ArrayList<Rectangle> results = new ArrayList<>();

        InputStream is = null;
        int minScale = 1;
        int maxScale = 60;
        BufferedImage bi;

        try {
            is = AreaTaggingFaceDetection.class.getResourceAsStream("patterns/HCSB.txt");
            AreaTaggingFaceDetection detectHaar = new AreaTaggingFaceDetection(is, minScale, maxScale);

            bi = ImageIO.read(ao.getFile());

            RgbImage im = RgbImageJ2se.toRgbImage(bi);
            RgbAvgGray toGray = new RgbAvgGray();
            toGray.push(im);
            results = detectHaar.pushAndReturn(toGray.getFront());
        } catch (jjil.core.Error | IOException e) {
            // Detector errors and read errors become an unchecked IllegalStateException. Because
            // of this, bi is always set when the loop below runs.
            throw new IllegalStateException(e);
        } finally {
            IO.close(is);
        }

        for (Rectangle rect : results) {
            // Stores the rectangle's centre as a fraction of the image, and its size too. For
            // example, on a 1000x800 image a rect at (100,200) sized 50x40 has centre (125,220).
            // That gives x=0.125, y=0.275, w=0.05 and h=0.05. Integer halving drops odd half
            // pixels.
            float x = (1f / bi.getWidth()) * (rect.x + rect.width/2);
            float y = (1f / bi.getHeight()) * (rect.y + rect.height/2);
            float w = (1f / bi.getWidth()) * rect.width;
            float h = (1f / bi.getHeight()) * rect.height;
            AreaTagRectangle newTag = new AreaTagRectangle(Msg.getString(this, "ui.newTag"), "", "Face", x, y, w, h);

            boolean isDuplicate = false;
            // A detected tag equal to any tag already in the list is skipped, so pressing detect
            // again does not stack copies.
            for (AreaTag tag : areaTags) {
                isDuplicate = tag.equals(newTag);
                if (isDuplicate) {
                    break;
                }
            }
            if (!isDuplicate) {
                areaTags.add(newTag);
            }
        }
        // Selects the last tag in the list. If nothing new was added, this is an older tag.
        if (!areaTags.isEmpty()) {
            setSelectedTag(areaTags.get(areaTags.size() - 1));
        }
    }

    private void initActionListener() {
        detect.addActionListener(e -> detectFaces());

        // Repaints the display on every typed key, so it keeps up with the name field, which the
        // dialog exposes through getNameFieldText.
        nameField.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                display.repaint();
            }
        });

        // Clicking a field while it is disabled (no tag selected) shows a hint to select a tag
        // first.
        MouseAdapter showHint = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (!nameField.isEnabled()) {
                    messages.setText(Msg.getString(this, "ui.selectHint") + " ");
                    messages.setToolTipText(Msg.getString(this, "ui.selectHintToolTip"));
                }
            }
        };

        nameField.addMouseListener(showHint);
        descriptionField.addMouseListener(showHint);
        typeField.addMouseListener(showHint);

        // Uses keyReleased rather than keyTyped so that checkType sees the text after the
        // keystroke has been applied.
        typeField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                checkType(typeField.getText());
            }
        });
    }

    private final Action okAction = new AbstractAction(Msg.get("ok")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Copies the field edits into the selected tag first, so the last edits are included
            // in the save.
            if (selectedTag != null) {
                updateTagChanges();
            }

            WordList wl = context.getMileNixContext().getExplorer().knownKeywords;
            // Adds every non-empty tag name to the shared known-keyword list used by the name
            // autocompleter.
            for (AreaTag tag : areaTags) {
                String name = tag.getName();
                if (name != null && name.length() > 0) {
                    wl.add(tag.getName());
                }
            }

            try {
                // Saving uses the raw size from the image info. MWG is written when the source is
                // MWG or is not MS, and MS is written when the source is MS. Neither flag gives
                // MWG only, both give both, and MS alone gives MS only.
                Dimension rawDim = ao.getImageInfo().getSize();

                //save other metadata types in sourcemetadata (file)
                if (tagHandler.isSourceMWG() || !tagHandler.isSourceMS()) {
                    tagHandler.saveMWGAreaTags(ao, rawDim, areaTags);
                }
                if (tagHandler.isSourceMS()) {
                    tagHandler.saveMSAreaTags(ao, rawDim, areaTags);
                }
                setVisible(false);
                dispose();
            } catch (XMPException | IOException ex) {
                // On a save error the dialog stays open with its tags intact, so OK can be tried
                // again.
                Debug.showErrorDialog(JAreaTaggingDialog.this, ex);
            }
        }
    };

    private final Action cancelAction = new AbstractAction(Msg.get("cancel")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Closes without saving. Changes made to areaTags exist only in this dialog and are
            // discarded with it.
            setVisible(false);
            dispose();
        }
    };
}
