/*
 * Holds the six buttons that drive the processing chain and switches each one on or off from the
 * workflow's status bit mask. updateStatus only reads the mask through bitwise AND tests, so it
 * can be called repeatedly and leaves enabled just the buttons whose prerequisite step is done.
 */
package fntd.core.workflow;

import javax.swing.JPanel;

public class ActionsPane extends JPanel {

    //============
    // Attributes
    //============

    // processing snake components
    public MyButton completeRunButton = new MyButton("Do complete run");
    public MyButton processButton = new MyButton("Process image");
    public MyButton trackButton = new MyButton("Identify trackspots");
    public MyButton linkButton = new MyButton("Link tracks");
    public MyButton evaluateButton = new MyButton("Evaluate tracks");
    public MyButton saveButton = new MyButton("Save results");

    //========================
    // Methods: graphical glue
    //========================

    // readjust availability state immediately
    public void updateStatus(FNTDworkflow wf) {
        // Running or processing is offered only while an original image exists and no processed
        // image does yet; e.g. once processing sets the processed bit, both buttons go grey.
        completeRunButton.setEnabled(((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT) != 0)
                && ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) == 0));
        processButton.setEnabled(((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT) != 0)
                && ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) == 0));
        trackButton.setEnabled(((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) != 0));
        linkButton.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);
        evaluateButton.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_LINKED) != 0);
        saveButton.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0);
    }

}
