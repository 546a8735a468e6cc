/*
 * Builds the workflow window and wires every control to the workflow. The five panes are created
 * and stored on the dialog first, then laid out as titled grids stacked top to bottom. Buttons go
 * through join, which logs any exception a step throws. Image check boxes go through showOrHide,
 * and the four overlay boxes all re-apply the same overlay choice. Last, the status is updated
 * once, the periodic status updater starts as a daemon thread, and the window is packed to fit.
 */
package fntd.core.workflow;

import fntd.core.display.FNTDdisplay;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;

import ij.IJ;
import ij.io.OpenDialog;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

// Makes the workflow window: its five panes laid out, every control joined, the status updater started
public class WorkflowDialogFactory {

    /**
     * Unlike Runnable, an Action may throw checked exceptions, such as IOException from reading
     * options; join catches and logs them.
     */
    interface Action {
        void run() throws Exception;
    }

    public WorkflowDialog workflowDialog(final FNTDworkflow wf, boolean fromImageJ) {
        final WorkflowDialog wd = new WorkflowDialog();
        wd.wf = wf;
        wd.fromImageJ = fromImageJ;
        final StatusPane sp = wd.statusPane = new StatusPane();
        final OptionsPane op = wd.optionsPane = new OptionsPane();
        final ActionsPane ap = wd.actionsPane = new ActionsPane();
        final DisplayPane dp = wd.displayPane = new DisplayPane();
        final ButtonPane bp = wd.buttonPane = new ButtonPane();

        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        // The status pane uses one column, so its six indicators stack vertically.
        content.add(layOut(sp, "Status", 1, sp.imgIndicator, sp.bimgIndicator, sp.nimgIndicator, sp.optionsIndicator,
                           sp.trackedIndicator, sp.evaluatedIndicator));
        content.add(layOut(op, "Options", 1, op.descriptionLabel, op.loadButton));
        content.add(layOut(ap, "Actions", 1, ap.completeRunButton, ap.processButton, ap.trackButton, ap.linkButton,
                           ap.evaluateButton, ap.saveButton));
        // The display pane's 17 controls in two columns give nine rows, the last holding only the
        // contrast button.
        content.add(layOut(dp, "Display", 2, dp.originalImageCheckBox, dp.backgroundImageCheckBox, dp.processedImageCheckBox,
                           dp.netImageCheckBox, dp.restoredImageCheckBox, dp.maxIntImgCheckBox, dp.adaptImageCheckBox,
                           dp.showOverlayCheckBox, dp.showTrackspotsCheckBox, dp.showInvalidTracksCheckBox,
                           dp.labelTracksCheckBox, dp.trackEditCheckBox, dp.trackResultsCheckBox,
                           dp.trackspotsResultsCheckBox, dp.zoomInButton, dp.zoomOutButton, dp.contrastButton));
        content.add(layOut(bp, "", 2, bp.exitButton, bp.saveAndExitButton));
        wd.setContentPane(content);

        // A cancelled dialog leaves the current options in place; a bad options file ends in an
        // IOException that join logs.
        join(op.loadButton, () -> {
            String path = new OpenDialog("Options file").getPath();
            if (path != null)
                wf.setOptions(new FNTDoptions(path));
        });

        join(ap.completeRunButton, () -> wf.doAllWithGUI(0));
        join(ap.processButton, () -> wf.runProcessImage(false));
        join(ap.trackButton, () -> wf.runTracking(true, true, false));
        join(ap.linkButton, () -> wf.runLinking(true, true, false));
        join(ap.evaluateButton, () -> wf.runEvaluation(false));
        join(ap.saveButton, () -> wf.runSaveResults(false));

        // Ticking a box shows its image and unticking hides it; the box's state after the click
        // decides which of the two runs.
        showOrHide(dp.originalImageCheckBox, () -> wd.displayOriginalImage(false, true, true), wd::hideOriginalImage);
        showOrHide(dp.backgroundImageCheckBox, () -> wd.displayBackgroundImage(false, true, true), wd::hideBackgroundImage);
        showOrHide(dp.processedImageCheckBox, () -> wd.displayProcessedImage(false, true, true), wd::hideProcessedImage);
        showOrHide(dp.netImageCheckBox, () -> wd.displayNetImage(false, true, true), wd::hideNetImage);
        showOrHide(dp.restoredImageCheckBox, () -> wd.displayRestoredImage(false, true, true), wd::hideRestoredImage);
        showOrHide(dp.maxIntImgCheckBox, () -> wd.displayMaxIntImage(false, true, true), wd::hideMaxIntImage);
        showOrHide(dp.adaptImageCheckBox, () -> wd.displayAdpImage(false, true, true), wd::hideAdpImage);

        // The four overlay boxes share one handler, so any change re-applies the whole overlay
        // choice to every display.
        for (JCheckBox box : new JCheckBox[]{dp.showOverlayCheckBox, dp.showTrackspotsCheckBox,
                                             dp.showInvalidTracksCheckBox, dp.labelTracksCheckBox})
            join(box, () -> setOverlays(wd));

        join(dp.trackResultsCheckBox, () -> {
            if (dp.trackResultsCheckBox.isSelected())
                wd.displayTrackResults(true);
            else
                wd.closeResults(WorkflowDialog.TRACK_RESULTS_TITLE);
        });
        // Unticking closes both trackspot tables, since either may be open. Ticking shows the
        // evaluated table once evaluation is done and the table of all trackspots before that.
        join(dp.trackspotsResultsCheckBox, () -> {
            if (!dp.trackspotsResultsCheckBox.isSelected()) {
                wd.closeResults(WorkflowDialog.TRACKSPOT_RESULTS_TITLE);
                wd.closeResults(WorkflowDialog.TRACKSPOT_RESULTS_ALL_TITLE);
            } else if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0)
                wd.displayTrackspotResults(true);
            else
                wd.displayTrackspotResultsAll(true);
        });
        // Each tick makes a new edit dialog; unticking disposes the last one made.
        join(dp.trackEditCheckBox, () -> {
            if (dp.trackEditCheckBox.isSelected()) {
                wf.ted = new TracksEditDialog(wf);
                wf.ted.setVisible(true);
            } else if (wf.ted != null)
                wf.ted.dispose();
        });
        // These ImageJ commands act on ImageJ's current image, not on a particular workflow
        // display.
        join(dp.zoomInButton, () -> IJ.run("In [+]"));
        join(dp.zoomOutButton, () -> IJ.run("Out [-]"));
        join(dp.contrastButton, () -> IJ.run("Brightness/Contrast..."));

        // All workflow windows are closed before the workflow dialog itself is disposed.
        join(bp.exitButton, () -> {
            wd.closeAll();
            wd.dispose();
        });
        join(bp.saveAndExitButton, () -> wf.runSaveResults(true));

        wd.updateStatus();
        // As a daemon thread, the status updater does not keep the JVM running once the windows
        // are gone.
        wd.periodicStatusUpdater.setDaemon(true);
        wd.periodicStatusUpdater.start();
        wd.pack();
        return wd;
    }

    /**
     * GridLayout with 0 rows adds rows as needed to fit the components in the given number of
     * columns, in the order given.
     */
    static JPanel layOut(JPanel pane, String title, int columns, Component... components) {
        pane.setLayout(new GridLayout(0, columns));
        pane.setBorder(BorderFactory.createTitledBorder(title));
        for (Component c : components)
            pane.add(c);
        return pane;
    }

    /**
     * Every exception from the action is caught and logged here, so none reaches Swing's
     * event-dispatch thread.
     */
    static void join(AbstractButton control, final Action action) {
        control.addActionListener(e -> {
            try {
                action.run();
            } catch (Exception ex) {
                FNTDoutput.error(ex.toString());
            }
        });
    }

    static void showOrHide(final JCheckBox box, final Runnable show, final Runnable hide) {
        box.addActionListener(e -> (box.isSelected() ? show : hide).run());
    }

    // the overlay chosen by the display pane on each open display, none when the overlay is off
    static void setOverlays(WorkflowDialog wd) {
        DisplayPane dp = wd.displayPane;
        for (FNTDdisplay d : wd.displays()) {
            // Entries that are null are skipped, so only displays that exist get an overlay.
            if (d == null)
                continue;
            // With the overlay box unticked, or with no overlays made yet, each display's overlay
            // is removed.
            if (!dp.showOverlayCheckBox.isSelected() || wd.wf.overlays == null)
                d.img.setOverlay(null);
            else {
                d.setOverlays(wd.wf.overlays, dp.showTrackspotsCheckBox.isSelected(), dp.showInvalidTracksCheckBox.isSelected());
                // Track labels and ROI names both follow the label box; draw() repaints so the
                // change shows at once.
                d.img.getOverlay().drawLabels(dp.labelTracksCheckBox.isSelected());
                d.img.getOverlay().drawNames(dp.labelTracksCheckBox.isSelected());
                d.img.draw();
            }
        }
    }
}
