/*
 * Drives a workflow on the synthetic stack through its dialog's buttons and boxes, the way a user
 * would. The steps finish on worker threads, so each check first polls for a status bit, an
 * overlay or a control state. open builds the workflow and its window before each test. close
 * disposes every workflow dialog still displayable afterwards, including ones opened by loading,
 * so no window carries over. The expected counts come from the stack: six 8-slice tracks give 48
 * valid spots, and two 2-slice tracks bring the total to 52.
 */
package fntd.core.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static fntd.FNTDpluginTest.withMacroOptions;

import fntd.SyntheticStack;
import fntd.core.options.FNTDoptions;
import fntd.core.tracking.TrackspotResults;

import ij.WindowManager;

import java.awt.Frame;
import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The workflow window, driven through the controls as the factory joins them (needs a display)
public class WorkflowWindowTest {

    static final String OPTIONS = "src/main/resources/sample-options.properties";
    FNTDworkflow wf;
    WorkflowDialog wd;

    @Before
    public void open() throws Exception {
        wf = new FNTDworkflow("synthetic", new FNTDoptions(OPTIONS), SyntheticStack.create());
        wf.startWithGUI(0);
        wd = wf.mainDialog;
    }

    @After
    public void close() throws Exception {
        // The dialogs are Swing components, so they are closed on the event thread. invokeAndWait
        // holds the test until that has finished.
        SwingUtilities.invokeAndWait(() -> {
            for (WorkflowDialog d : dialogs()) {
                d.closeAll();
                d.dispose();
            }
        });
    }

    /**
     * Only dialogs not yet disposed are returned, so close never handles the same dialog twice.
     */
    static WorkflowDialog[] dialogs() {
        return Arrays.stream(Frame.getFrames()).filter(f -> f instanceof WorkflowDialog && f.isDisplayable())
                     .toArray(WorkflowDialog[]::new);
    }

    static void click(AbstractButton b) throws Exception {
        waitFor(b::isEnabled); // the status updater enables it
        // The click runs on the event thread and returns once its listeners have run. Work they
        // hand to a worker may still be running.
        SwingUtilities.invokeAndWait(b::doClick);
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls every 100 ms, for at most about 30 s.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        // The empty event-thread task lets GUI updates queued before the condition came true run
        // before the caller checks the controls.
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(condition.getAsBoolean());
    }

    // the workflow's steps by their buttons, each once the one before is done: 1 process ... 4 evaluate
    void run(int steps) throws Exception {
        ActionsPane ap = wd.actionsPane;
        click(ap.processButton);
        // A status bit is tested with a mask because the status holds several flags at once.
        waitFor(() -> (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_NET_IMAGE_PRESENT) != 0);
        if (steps > 1) {
            click(ap.trackButton);
            // Tracking is counted as done once the overlays exist, since linking needs them.
            waitFor(() -> wf.overlays != null);
        }
        if (steps > 2) {
            click(ap.linkButton);
            // Linking is complete once the invalid-tracks overlay has content. The two short
            // tracks always put something in it.
            waitFor(() -> wf.overlays.get("TracksInvalid").size() > 0);
        }
        if (steps > 3) {
            click(ap.evaluateButton);
            waitFor(() -> (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0);
        }
    }

    /**
     * Coefficient of variation, the population standard deviation divided by the mean. For {1, 3}:
     * the mean is 2, the deviation is 1 and the spread is 0.5.
     */
    static double spread(double[] values) {
        double mean = Arrays.stream(values).average().getAsDouble();
        return Math.sqrt(Arrays.stream(values).map(v -> (v - mean) * (v - mean)).average().getAsDouble()) / mean;
    }

    @Test
    public void processImageMakesNetImageAndShowsIt() throws Exception {
        run(1);
        assertEquals(32, wf.getProcessedImage().getBitDepth());
        // (48, 48) is the centre of the still track {48, 48, 0, 1, 8}, so slice 3 has a spot
        // there.
        float p = wf.getProcessedImage().getStack().getProcessor(3).getf(48, 48);
        float b = wf.getBackgroundImage().getStack().getProcessor(3).getf(48, 48);
        assertEquals(p - b, wf.getNetImage().getStack().getProcessor(3).getf(48, 48), 1e-3);
        assertTrue(wd.displayPane.netImageCheckBox.isSelected());
        assertNotNull(wf.getNetImage().getWindow());
    }

    @Test
    public void identifyFindsEverySpotAndShowsRestoredImages() throws Exception {
        run(2);
        // Every spot is found, and before linking all 52 are in the valid overlay.
        assertEquals(52, wf.getTrackspots().spots.size());
        assertTrue(wd.displayPane.restoredImageCheckBox.isSelected() && wd.displayPane.maxIntImgCheckBox.isSelected());
        assertEquals(52, wf.overlays.get("TrackspotsValid").size());
        assertNotNull(wd.nimgDisplay.img.getOverlay());
    }

    @Test
    public void linkJoinsTheTracksPutIn() throws Exception {
        run(3);
        double[][] tracks = wf.getTrackResults().getProperties();
        assertEquals(6, tracks[0].length);
        // Each of the six tracks keeps all 8 of its spots, and their 48 spots are what the
        // valid-tracks overlay holds.
        for (double spots : tracks[1])
            assertEquals(8, spots, 0);
        assertEquals(48, wf.overlays.get("TracksValid").size());
    }

    @Test
    public void evaluateCorrectsIntensitiesAndShowsTrackResults() throws Exception {
        run(4);
        // The valid-only copy leaves out the short tracks' spots.
        double[][] spots = new TrackspotResults(wf.getTrackspotResults(), true).getProperties();
        // The stack dims spots away from the centre and with depth. Correcting has to cut the
        // spread of intensities to less than half of the net spread.
        assertTrue(spread(spots[TrackspotResults.CORRECTED]) < spread(spots[TrackspotResults.NET]) / 2);
        assertEquals(6, wf.getTrackResults().getProperties()[0].length);
        assertTrue(wd.displayPane.trackResultsCheckBox.isSelected());
        assertNotNull(WindowManager.getWindow(WorkflowDialog.TRACK_RESULTS_TITLE));
        // Ticking the box shows the adapted image in its own window.
        click(wd.displayPane.adaptImageCheckBox);
        assertNotNull(wf.adpImg.getWindow());
    }

    @Test
    public void completeRunEvaluatesAndShowsTrackResults() throws Exception {
        click(wd.actionsPane.completeRunButton);
        waitFor(() -> (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0);
        Thread.sleep(1000); // a second evaluation would untick the box again
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(wd.displayPane.trackResultsCheckBox.isSelected());
        assertEquals(6, wf.getTrackResults().getProperties()[0].length);
    }

    @Test
    public void displayControlsShowHideAndChooseOverlays() throws Exception {
        run(3);
        DisplayPane dp = wd.displayPane;
        click(dp.showTrackspotsCheckBox);  // off: tracks
        click(dp.showInvalidTracksCheckBox); // off: valid only
        click(dp.labelTracksCheckBox);
        // With trackspots and invalid tracks both off, only the 48 valid-track items remain, now
        // labelled and named.
        assertEquals(48, wd.nimgDisplay.img.getOverlay().size());
        assertTrue(wd.nimgDisplay.img.getOverlay().getDrawLabels() && wd.nimgDisplay.img.getOverlay().getDrawNames());
        assertEquals(48, wd.maxIntImgDisplay.img.getOverlay().size());
        // Position 0 makes an ImageJ overlay item show on every slice of the projection.
        assertEquals(0, wd.maxIntImgDisplay.img.getOverlay().get(0).getPosition());
        click(dp.showOverlayCheckBox);
        // Unticking the overlay box removes the overlay entirely rather than leaving an empty one.
        assertNull(wd.nimgDisplay.img.getOverlay());
        click(dp.netImageCheckBox);
        assertNull(wf.getNetImage().getWindow());
        click(dp.netImageCheckBox);
        assertNotNull(wf.getNetImage().getWindow());
        // Closing the window from outside must untick the box as well. That happens later, so the
        // test waits for it.
        wf.getNetImage().getWindow().close();
        waitFor(() -> !dp.netImageCheckBox.isSelected());
        click(dp.trackspotsResultsCheckBox);
        assertNotNull(WindowManager.getWindow(WorkflowDialog.TRACKSPOT_RESULTS_ALL_TITLE));
        click(dp.trackspotsResultsCheckBox);
        assertNull(WindowManager.getWindow(WorkflowDialog.TRACKSPOT_RESULTS_ALL_TITLE));
        click(dp.zoomInButton);
        // After one zoom step the magnification is checked against 2 with a tolerance of 0.5.
        assertEquals(2.0, WindowManager.getCurrentImage().getCanvas().getMagnification(), 0.5);
    }

    @Test
    public void editTracksTogglesValidityAndRefreshes() throws Exception {
        run(3);
        click(wd.displayPane.trackEditCheckBox);
        assertTrue(wf.ted.isVisible());
        // The first invalid spot belongs to one of the two 2-spot tracks.
        int shortTrack = wf.getTrackspots().spots.stream().filter(s -> !s.valid).findFirst().get().track;
        SwingUtilities.invokeAndWait(() -> {
            wf.ted.trackField.setText(String.valueOf(shortTrack));
            wf.ted.toggleButton.doClick();
        });
        // Toggling that track valid gives 7 tracks. Its 2 spots raise the valid overlay from 48 to
        // 50.
        assertEquals(7, wf.getTrackResults().getProperties()[0].length);
        waitFor(() -> wf.overlays.get("TracksValid").size() == 50);
        click(wd.displayPane.trackEditCheckBox);
        // Unticking the edit box disposes the editor, not only hides it.
        assertFalse(wf.ted.isDisplayable());
    }

    @Test
    public void exitClosesWhatTheWindowOpened() throws Exception {
        run(4);
        // Exit has to close the dialog and also the image and table windows the run opened.
        click(wd.buttonPane.exitButton);
        assertFalse(wd.isDisplayable());
        assertNull(wf.getNetImage().getWindow());
        assertNull(WindowManager.getWindow(WorkflowDialog.TRACK_RESULTS_TITLE));
    }

    @Test
    public void loadOptionsReplacesTheOptions() throws Exception {
        File file = File.createTempFile("options", ".properties");
        // Only two keys are set, so every other option comes from the defaults.
        java.nio.file.Files.write(file.toPath(), "shortDescription=Other\nlinkDistance=5\n".getBytes());
        // The load button's file dialog takes its answer from the macro options.
        withMacroOptions("options=" + file.getPath(), wd.optionsPane.loadButton::doClick);
        assertEquals(5, wf.getOptions().linkDistance, 0);
        // The description label is updated later than the options themselves.
        waitFor(() -> wd.optionsPane.descriptionLabel.getText().equals("Other"));
    }

    // saved results come back the same: loaded from the .fntd file, and opened from its CSV tables
    @Test
    public void savedResultsLoadAndOpenAgain() throws Exception {
        run(4);
        File dir = java.nio.file.Files.createTempDirectory("fntd").toFile();
        String path = new File(dir, "saved.fntd").getPath();
        // Saving with the flag set closes the workflow's window, which the next line waits for.
        withMacroOptions("save=" + path, () -> wf.runSaveResults(true));
        waitFor(() -> !wd.isDisplayable());

        FNTDworkflow loaded = new FNTDworkflow(path, true, false);
        waitFor(() -> loaded.mainDialog != null && loaded.overlays != null);
        assertEquals("synthetic", loaded.getSampleID());
        assertEquals(0xe3, loaded.getStatus()); // options, original image, tracked, linked, evaluated
        assertFalse(loaded.mainDialog.displayPane.showTrackspotsCheckBox.isSelected()); // the overlay shows the tracks
        // Loading from .fntd restores results exactly, so deepEquals and a zero pixel tolerance
        // apply.
        assertTrue(Arrays.deepEquals(wf.getTrackResults().getProperties(), loaded.getTrackResults().getProperties()));
        assertTrue(Arrays.deepEquals(wf.getParametersFOVcorr(), loaded.getParametersFOVcorr()));
        assertEquals(wf.getOriginalImage().getStack().getProcessor(4).getf(30, 40),
                     loaded.getOriginalImage().getStack().getProcessor(4).getf(30, 40), 0);
        assertTrue(loaded.mainDialog.displayPane.showOverlayCheckBox.isSelected());
        assertNotNull(loaded.mainDialog.imgDisplay.img.getOverlay());

        String image = new File(dir, "net.tif").getPath();
        new ij.io.FileSaver(wf.getNetImage()).saveAsTiffStack(image);
        // The last path is the saved file's path without ".fntd", from which the CSV tables are
        // opened.
        FNTDworkflow opened = new FNTDworkflow("sample", image, OPTIONS, path.replace(".fntd", ""), true, false);
        assertEquals(0x91, opened.getStatus()); // options, net image, evaluated
        // Values opened from the CSV tables are compared with a tolerance, not exactly as after
        // the .fntd load.
        assertEquals(wf.getTrackResults().getProperties()[6][2], opened.getTrackResults().getProperties()[6][2], 1e-3);
        assertEquals(wf.getTrackspotResults().getProperties()[9][5], opened.getTrackspotResults().getProperties()[9][5], 1e-3);
        assertTrue(opened.mainDialog.displayPane.trackResultsCheckBox.isSelected());
        assertNotNull(opened.getNetImage().getWindow());
        String fromFiles = new File(dir, "fromFiles.fntd").getPath();
        withMacroOptions("save=" + fromFiles, () -> opened.runSaveResults(true));
        waitFor(() -> !opened.mainDialog.isDisplayable());
        FNTDworkflow reloaded = new FNTDworkflow(fromFiles, true, false);
        // This load is counted as finished once its dialog is visible. Nothing is checked about
        // overlays here.
        waitFor(() -> reloaded.mainDialog != null && reloaded.mainDialog.isVisible());
        assertEquals(0x91, reloaded.getStatus()); // as opened: no trackspots, so neither tracked nor linked

        // A results path with no tables behind it still opens the window, but the workflow stays
        // unevaluated.
        FNTDworkflow wrong = new FNTDworkflow("sample", image, OPTIONS, path + "-missing", true, false);
        assertEquals(0x11, wrong.getStatus()); // not evaluated
        assertTrue(wrong.mainDialog.isVisible());
    }
}
