/*
 * Wraps one workflow image for display in an ImageJ window and puts on it one of the overlays held
 * by an Overlays set. The overlay is chosen by a key built from two flags, and in flat mode a copy
 * is made with every ROI placed on all slices, so a projection shows them. show() ties the
 * window's closing to a check box, so the box is unticked when the user closes the window.
 */
package fntd.core.display;

import ij.ImagePlus;
import ij.gui.ImageWindow;
import ij.gui.Overlay;
import ij.gui.Roi;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JCheckBox;

// An image of the workflow in an ImageJ window; flat: a projection, its overlay shown on every slice
public class FNTDdisplay {

    public ImagePlus img;
    final boolean flat;
    ImageWindow watchedWindow;

    public FNTDdisplay(ImagePlus img, boolean flat) {
        this(img, null, flat);
    }

    /**
     * Given overlays, the display starts with the valid-tracks overlay ("TracksValid").
     */
    public FNTDdisplay(ImagePlus img, Overlays overlays, boolean flat) {
        this.img = img;
        this.flat = flat;
        if (overlays != null)
            setOverlays(overlays, false, false);
    }

    // shows the window; box is unticked when the window is closed
    public void show(final JCheckBox box) {
        img.show();
        // A listener is added only once per window; if the image gets a new window after hide()
        // and show(), the new window gets its own listener.
        if (img.getWindow() != null && img.getWindow() != watchedWindow) {
            watchedWindow = img.getWindow();
            watchedWindow.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    box.setSelected(false);
                }
            });
        }
    }

    public void hide() {
        img.hide();
    }

    public void toFront() {
        if (img.getWindow() != null)
            img.getWindow().toFront();
    }

    public void setOverlays(Overlays overlays, boolean trackspots, boolean invalid) {
        // The key is one of "TracksValid", "TracksInvalid", "TrackspotsValid" or
        // "TrackspotsInvalid"; a key with no overlay gives null, and setOverlay(null) then removes
        // any overlay.
        Overlay overlay = overlays.get((trackspots ? "Trackspots" : "Tracks") + (invalid ? "Invalid" : "Valid"));
        if (flat && overlay != null) {
            // The copy keeps the shared overlay's ROI positions unchanged for the other displays;
            // position 0 shows a ROI on every slice.
            overlay = overlay.duplicate();
            for (Roi roi : overlay.toArray())
                roi.setPosition(0);
        }
        img.setOverlay(overlay);
    }
}
