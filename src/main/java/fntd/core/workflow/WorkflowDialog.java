/*
 * Main frame of the FNTD workflow: it holds the workflow object, the image display windows and the
 * ImageJ results tables, and wires the status panes to them. A background thread calls
 * updateStatus every 500 ms, which pushes the workflow's status bit mask into every pane so
 * controls follow progress. The display methods check the matching status bit, create an
 * FNTDdisplay lazily or on refresh, and show it; the setup methods copy workflow result arrays
 * into ResultsTable rows, and the display wrappers show those tables under fixed titles. closeAll
 * hides displays and closes the result windows found by title.
 */
package fntd.core.workflow;

import fntd.core.display.FNTDdisplay;
import fntd.core.output.FNTDoutput;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;

import ij.WindowManager;
import ij.measure.ResultsTable;
import ij.text.TextWindow;

import java.awt.Window;

import javax.swing.JFrame;

public class WorkflowDialog extends JFrame {

    //============
    // Attributes
    //============

    // project members
    FNTDworkflow wf;
    // ij variables
    boolean fromImageJ;
    // counter data
    int runNo = 0;
    // display windows
    FNTDdisplay imgDisplay = null;
    /**
     * Like imgDisplay above, each display stays null until its display method first runs with its
     * status bit set; later calls reuse it unless refresh is requested.
     */
    FNTDdisplay pimgDisplay = null;
    FNTDdisplay bimgDisplay = null;
    FNTDdisplay nimgDisplay = null;
    FNTDdisplay rimgDisplay = null;
    FNTDdisplay maxIntImgDisplay = null;
    FNTDdisplay adpImgDisplay = null;

    // status update thread
    PeriodicStatusUpdater periodicStatusUpdater = new PeriodicStatusUpdater(this);

    // GUI elements
    StatusPane statusPane;
    OptionsPane optionsPane;
    ActionsPane actionsPane;
    DisplayPane displayPane;
    ButtonPane buttonPane;


    // tabular results
    public ResultsTable trackspotsAllResults = new ResultsTable();
    /**
     * The tables are kept as fields and cleared with reset before each refill, so a refresh
     * replaces rows rather than appending to them.
     */
    public ResultsTable trackspotsRawResults = new ResultsTable();
    public ResultsTable trackspotsResults = new ResultsTable();
    public ResultsTable tracksResults = new ResultsTable();

    /**
     * Start options are single-bit flags meant to be combined with bitwise OR into one int;
     * processStartOptions tests them with AND, and START_NO_OPTIONS, being zero, sets no bit.
     */
    public static int START_NO_OPTIONS = 0;
    public static int START_FROM_IMAGEJ = 1;
    public static int START_SHOW_ORIGINAL_IMAGE = 2;
    public static int START_SHOW_PROCESSED_IMAGE = 4;
    public static int START_SHOW_NET_IMAGE = 8;
    public static int START_SHOW_TRACKS = 16;
    public static int START_SHOW_TRACK_RESULTS = 32;

    // titles of the results windows
    static final String TRACK_RESULTS_TITLE = "Track evaluation results";
    /**
     * These titles serve both to open each results window and to find it again through
     * WindowManager in closeResults, so they must stay in step.
     */
    static final String TRACKSPOT_RESULTS_TITLE = "Trackspot evaluation results";
    static final String TRACKSPOT_RESULTS_ALL_TITLE = "Trackspots (all found)";
    //==============
    // Constructors
    //==============

    public WorkflowDialog() {
        super("FNTD Main Workflow");
    }

    //======================================
    // Sub-classes: periodic updater thread
    //======================================

    // thread for status update of components
    public class PeriodicStatusUpdater extends Thread {

        WorkflowDialog wd;

        public PeriodicStatusUpdater(WorkflowDialog wd) {
            this.wd = wd;
        }

        /**
         * Loops without end, refreshing every pane and then sleeping 500 ms; an interrupt only
         * prints a message and the loop carries on. It calls the enclosing dialog's updateStatus
         * rather than going through the wd field.
         */
        public void run() {
            while (true) {
                WorkflowDialog.this.updateStatus();
                try {
                    this.sleep(500); // status refresh interval in ms
                } catch (InterruptedException ex) {
                    FNTDoutput.message("Main thread interruped", 0);
                }
            }
        }
    }
    //================================
    // Methods: update status & paint
    //================================

    // redirect update of available buttons and menu items immedeately
    public void updateStatus() {
        // All five panes must be assigned before this runs, including before the updater thread is
        // started, or the first call dereferences null.
        statusPane.updateStatus(wf);
        optionsPane.updateStatus(wf);
        actionsPane.updateStatus(wf);
        displayPane.updateStatus(wf, this);
        buttonPane.updateStatus(wf);
    }

    //==================================================
    // Methods: workflow actions (accessible via ImageJ)
    //==================================================

    // display the original image in ImageJ
    public void displayOriginalImage(boolean refresh, boolean show, boolean toFront) {
        // check if it's available
        if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT) != 0) {
            // refresh pointer if requested or non-existent
            if (refresh || imgDisplay == null) {
                // A display is built when none exists yet, or when refresh asks for one wrapped
                // around the workflow's current original image; if the original image bit is clear
                // the call does nothing, leaving any earlier display as it is.
                imgDisplay = new FNTDdisplay(wf.getOriginalImage(),false);
            }
            if (show) {
                imgDisplay.show(displayPane.originalImageCheckBox);
                if (toFront) {
                    imgDisplay.toFront();
                }
            }
        }
    }

    public void hideOriginalImage() {
        if (imgDisplay != null) {
            imgDisplay.hide();
        }
    }

    // display the net image in ImageJ
    public void displayNetImage(boolean refresh, boolean show, boolean toFront) {
        // check if it's available
        if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_NET_IMAGE_PRESENT) != 0) {
            // refresh pointer if requested
            if (refresh || nimgDisplay == null) {
                nimgDisplay = new FNTDdisplay(wf.getNetImage(),false);
            }
            if (show) {
                nimgDisplay.show(displayPane.netImageCheckBox);
                if (toFront) {
                    nimgDisplay.toFront();
                }
            }
        }
    }

    public void hideNetImage() {
        if (nimgDisplay != null) {
            nimgDisplay.hide();
        }
    }

    // display the background image in ImageJ
    public void displayBackgroundImage(boolean refresh, boolean show, boolean toFront) {
        // check if it's available
        if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_BACKGROUND_IMAGE_PRESENT) != 0) {
            // refresh pointer if requested or non-existent
            if (refresh || bimgDisplay == null) {
                bimgDisplay = new FNTDdisplay (wf.getBackgroundImage(),false);
            }
            if (show) {
                bimgDisplay.show(displayPane.backgroundImageCheckBox);
                if (toFront) {
                    bimgDisplay.toFront();
                }
            }
        }
    }

    public void hideBackgroundImage() {
        if (bimgDisplay != null) {
            bimgDisplay.hide();
        }
    }

    // display the processed image in ImageJ
    public void displayProcessedImage(boolean refresh, boolean show, boolean toFront) {
        // check if it's available
        if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) != 0) {
            // refresh pointer if requested
            if (refresh || pimgDisplay == null) {
                pimgDisplay = new FNTDdisplay(wf.getProcessedImage(),false);
            }
            if (show) {
                pimgDisplay.show(displayPane.processedImageCheckBox);
                if (toFront) {
                    pimgDisplay.toFront();
                }
            }
        }
    }

    public void hideProcessedImage() {
        if (pimgDisplay != null) {
            pimgDisplay.hide();
        }
    }

    // display the restored image in ImageJ
    public void displayRestoredImage(boolean refresh, boolean show, boolean toFront) {
        // check if it's available
        if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0) {
            // refresh pointer if requested
            if (refresh || rimgDisplay == null) {
                // Unlike the plain image displays, the restored image display also receives the
                // workflow overlays.
                rimgDisplay = new FNTDdisplay(wf.getRestoredImage(), wf.overlays,false);
            }
            if (show) {
                rimgDisplay.show(displayPane.restoredImageCheckBox);
                if (toFront) {
                    rimgDisplay.toFront();
                }
            }
        }
    }

    public void hideRestoredImage() {
        if (rimgDisplay != null) {
            rimgDisplay.hide();
        }
    }

    // display the maximum intensity image in ImageJ
    public void displayMaxIntImage(boolean refresh, boolean show, boolean toFront) {
        // check if it's available
        if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0) {
            // create maximum intensity image
            if (wf.maxIntImg == null) {
                // The maximum intensity image is generated only while wf.maxIntImg is null;
                // refresh rebuilds the display around the existing image and does not regenerate
                // it.
                wf.createMaximumIntensityImage();
            }
            // refresh pointer if requested
            if (refresh || maxIntImgDisplay == null) {
                maxIntImgDisplay = new FNTDdisplay(wf.maxIntImg, wf.overlays, true);
            }
            if (show) {
                maxIntImgDisplay.show(displayPane.maxIntImgCheckBox);
                if (toFront) {
                    maxIntImgDisplay.toFront();
                }
            }
        }
    }

    public void hideMaxIntImage() {
        if (maxIntImgDisplay != null) {
            maxIntImgDisplay.hide();
        }
    }

    // display the adapted image in ImageJ
    public void displayAdpImage(boolean refresh, boolean show, boolean toFront) {
        // check if it's available
        if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0) {
            // create adapted image
            if (wf.adpImg == null) {
                // Same lazy pattern: wf.adpImg is created once, and refresh only recreates its
                // display.
                wf.createAdaptedImage();
            }
            // refresh pointer if requested
            if (refresh || adpImgDisplay == null) {
                adpImgDisplay = new FNTDdisplay(wf.adpImg, true);
            }
            if (show) {
                adpImgDisplay.show(displayPane.adaptImageCheckBox);
                if (toFront) {
                    adpImgDisplay.toFront();
                }
            }
        }
    }

    public void hideAdpImage() {
        if (adpImgDisplay != null) {
            adpImgDisplay.hide();
        }
    }

    public boolean setupTrackResultsDisplay(boolean refresh) {
        if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0) {
            // retrieve property info and transfer to display table
            if (refresh) {
                // Properties are column-major: tr[j] holds column j and tr[j][i] its value for row
                // i, so the row count comes from tr[0].length and tr needs at least one column.
                // E.g. two columns of three values give three table rows, each with columns named
                // by TrackResults.getColumnName(0) and (1).
                double[][] tr = wf.getTrackResults().getProperties();
                tracksResults.reset();
                for (int i=0;i<tr[0].length;i++) {
                    tracksResults.incrementCounter();
                    for (int j=0;j<tr.length;j++) {
                        tracksResults.addValue(TrackResults.getColumnName(j),tr[j][i]);
                    }
                }
            }
            // The result reports only availability: true whenever the evaluated bit is set, even
            // with refresh false, in which case the table keeps whatever rows it held before,
            // possibly none.
            return true;
        }
        return false;
    }
    public boolean displayTrackResults(boolean refresh) {
        // Returns false without showing anything when the evaluated bit is clear; otherwise shows
        // the table under the title that closeAll later uses to close it.
        if (!setupTrackResultsDisplay(refresh)) return false;
        tracksResults.show(TRACK_RESULTS_TITLE);
        return true;
    }
    /**
     * The list of all trackspots is available as soon as tracking has run, unlike the raw and
     * corrected trackspot tables, which wait for evaluation.
     */
    public boolean setupTrackspotResultsAllDisplay(boolean refresh) {
        // check if it's available
        if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0) {
            // retrieve property info and transfer to display table
            if (refresh) {
                double[][] tr = wf.getTrackspotResultsAll().getProperties();
                trackspotsAllResults.reset();
                for (int i=0;i<tr[0].length;i++) {
                    trackspotsAllResults.incrementCounter();
                    for (int j=0;j<tr.length;j++) {
                        trackspotsAllResults.addValue(TrackspotResults.getColumnName(j),tr[j][i]);
                    }
                }
            }
            return true;
        }
        return false;
    }
    public boolean setupTrackspotResultsRawDisplay(boolean refresh) {
        // check if it's available
        if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0) {
            // retrieve property info and transfer to display table
            if (refresh) {
                double[][] tr = wf.getTrackspotResultsRaw().getProperties();
                trackspotsRawResults.reset();
                for (int i=0;i<tr[0].length;i++) {
                    trackspotsRawResults.incrementCounter();
                    for (int j=0;j<tr.length;j++) {
                        trackspotsRawResults.addValue(TrackspotResults.getColumnName(j),tr[j][i]);
                    }
                }
            }
            return true;
        }
        return false;
    }
    public boolean displayTrackspotResultsAll(boolean refresh) {
        if (!setupTrackspotResultsAllDisplay(refresh)) return false;
        trackspotsAllResults.show(TRACKSPOT_RESULTS_ALL_TITLE);
        return true;
    }
    public boolean displayTrackspotResultsRaw(boolean refresh) {
        if (!setupTrackspotResultsRawDisplay(refresh)) return false;
        trackspotsRawResults.show("Trackspot evaluation results (before corrections)");
        return true;
    }
    public boolean setupTrackspotResultsDisplay(boolean refresh) {
        // check if it's available
        if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0) {
            // retrieve property info and transfer to display table
            if (refresh) {
                double[][] tr = wf.getTrackspotResults().getProperties();
                trackspotsResults.reset();
                for (int i=0;i<tr[0].length;i++) {
                    trackspotsResults.incrementCounter();
                    for (int j=0;j<tr.length;j++) {
                        trackspotsResults.addValue(TrackspotResults.getColumnName(j),tr[j][i]);
                    }
                }
            }
            return true;
        }
        return false;
    }
    public boolean displayTrackspotResults(boolean refresh) {
        if (!setupTrackspotResultsDisplay(refresh)) return false;
        trackspotsResults.show(TRACKSPOT_RESULTS_TITLE);
        return true;
    }

    public void closeAll() {
        // Every non-null display is hidden except the original image display when the dialog was
        // started from ImageJ, so that image stays on screen.
        for (FNTDdisplay d : displays())
            if (d != null && !(fromImageJ && d == imgDisplay))
                d.hide();
        closeResults(TRACK_RESULTS_TITLE);
        closeResults(TRACKSPOT_RESULTS_TITLE);
        closeResults(TRACKSPOT_RESULTS_ALL_TITLE);
        // The track editor held by the workflow, if any, is disposed as well.
        if (wf.ted != null)
            wf.ted.dispose();
    }

    /**
     * Built fresh on each call from the current fields, so newly created displays are included and
     * nulls for never-shown ones must be skipped by the caller.
     */
    FNTDdisplay[] displays() {
        return new FNTDdisplay[]{imgDisplay, pimgDisplay, bimgDisplay, nimgDisplay, rimgDisplay, maxIntImgDisplay, adpImgDisplay};
    }

    void closeResults(String title) {
        // A missing window yields null and fails the instanceof test, so an unopened results table
        // is skipped; other window types with the same title are left alone.
        Window w = WindowManager.getWindow(title);
        if (w instanceof TextWindow)
            ((TextWindow) w).close(false);
    }

    public void processStartOptions(int wdStartOptions) {
        // doClick acts like a user click, firing the checkbox listeners and toggling its
        // selection, so these flags flip the box rather than force it on. E.g. options 2|16 = 18
        // click the original image box and, unless it is already selected, the overlay box.
        if ((wdStartOptions & START_SHOW_ORIGINAL_IMAGE) != 0) displayPane.originalImageCheckBox.doClick();
        if ((wdStartOptions & START_SHOW_NET_IMAGE) != 0) displayPane.netImageCheckBox.doClick();
        // Only the overlay flag checks the current selection first, so that box ends selected
        // whatever its prior state.
        if ((wdStartOptions & START_SHOW_TRACKS) != 0 && !displayPane.showOverlayCheckBox.isSelected()) displayPane.showOverlayCheckBox.doClick();
        if ((wdStartOptions & START_SHOW_TRACK_RESULTS) != 0) displayPane.trackResultsCheckBox.doClick();
    }

}
