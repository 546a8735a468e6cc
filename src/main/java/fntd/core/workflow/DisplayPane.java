/*
 * Groups the checkboxes that choose which images, overlays and result tables are shown, plus zoom
 * and contrast buttons. updateStatus enables each checkbox from one bit of the workflow status
 * mask, so a view becomes selectable only after the step producing its data has run. The two key
 * methods turn checkbox selections into text keys for other code to read.
 */
package fntd.core.workflow;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class DisplayPane extends JPanel {

    //============
    // Attributes
    //============

    // image display control components
    public JCheckBox originalImageCheckBox = new JCheckBox("Original image");
    public JCheckBox backgroundImageCheckBox = new JCheckBox("Background image");
    public JCheckBox processedImageCheckBox = new JCheckBox("Processed image");
    public JCheckBox netImageCheckBox = new JCheckBox("Net image");
    public JCheckBox maxIntImgCheckBox = new JCheckBox("Maximum intensity image");
    public JCheckBox adaptImageCheckBox = new JCheckBox("Adapted image");
    public JCheckBox restoredImageCheckBox = new JCheckBox("Restored image");
    public JCheckBox showOverlayCheckBox = new JCheckBox("Show tracking overlay");
    public JCheckBox showTrackspotsCheckBox = new JCheckBox("Show trackspots");
    public JCheckBox showInvalidTracksCheckBox = new JCheckBox("Show invalid tracks");
    public JCheckBox labelTracksCheckBox = new JCheckBox("Show labels");
    public JCheckBox trackEditCheckBox = new JCheckBox("Edit tracks (experimental)");
    public JCheckBox trackResultsCheckBox = new JCheckBox("Track results");
    public JCheckBox trackspotsResultsCheckBox = new JCheckBox("Trackspot results");
    JButton zoomInButton = new JButton("Zoom in");
    JButton zoomOutButton = new JButton("Zoom out");
    JButton contrastButton = new JButton("Brightness & Contrast");

    //========================
    // Methods: graphical glue
    //========================

    // readjust availability state immediately
    public void updateStatus(FNTDworkflow wf, WorkflowDialog wd) {
        // The original image checkbox is also disabled when the dialog was started from ImageJ,
        // even while the original image is present.
        originalImageCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT) != 0 && !wd.fromImageJ);
        backgroundImageCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_BACKGROUND_IMAGE_PRESENT) != 0);
        processedImageCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) != 0);
        netImageCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_NET_IMAGE_PRESENT) != 0);
        // These views rely on tracking output, so they share the tracked bit; the WorkflowDialog
        // display methods for restored and maximum intensity images test the same bit.
        restoredImageCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);
        maxIntImgCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);
        showOverlayCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);
        showTrackspotsCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);
        showInvalidTracksCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);
        labelTracksCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);
        trackEditCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);
        // Track results need the evaluated bit, while trackspot results below need only the
        // tracked bit.
        trackResultsCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0);
        trackspotsResultsCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);
        // Matches the evaluated check in WorkflowDialog.displayAdpImage.
        adaptImageCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0);
    }

    // handle checkbox parameters
    public String getKey2(){
        // Each key reflects the checkbox selection at the moment of the call, not a stored value,
        // and has exactly two possible strings.
        return showTrackspotsCheckBox.isSelected() ? "Trackspots" : "Tracks";
    }
    public String getKey3(){
        return showInvalidTracksCheckBox.isSelected() ? "Invalid" : "Valid";
    }


}
