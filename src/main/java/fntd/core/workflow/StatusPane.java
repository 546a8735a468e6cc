package fntd.core.workflow;

import javax.swing.JPanel;

/**
 * Shows one indicator per workflow status bit. It is refreshed only through updateStatus, which
 * WorkflowDialog.updateStatus calls.
 */
public class StatusPane extends JPanel {

    //============
    // Attributes
    //============

    // processing snake components
    IndicatorPane imgIndicator = new IndicatorPaneFactory().indicatorPane("Original image");
    IndicatorPane bimgIndicator = new IndicatorPaneFactory().indicatorPane("Background image");
    IndicatorPane nimgIndicator = new IndicatorPaneFactory().indicatorPane("Processed image");
    /**
     * This follows OPTIONS_PRESENT, a bit that none of the action buttons test.
     */
    IndicatorPane optionsIndicator = new IndicatorPaneFactory().indicatorPane("Options");
    IndicatorPane trackedIndicator = new IndicatorPaneFactory().indicatorPane("Tracks identified");
    IndicatorPane evaluatedIndicator = new IndicatorPaneFactory().indicatorPane("Tracks evaluated");

    //========================
    // Methods: graphical glue
    //========================

    // readjust status
    public void updateStatus(FNTDworkflow wf) {
        // update original image status line
        imgIndicator.setIndicator((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT) != 0);
        // update background image status line
        bimgIndicator.setIndicator((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_BACKGROUND_IMAGE_PRESENT) != 0);

        // update processed image status line
        nimgIndicator.setIndicator((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) != 0);
        // update options status line
        optionsIndicator.setIndicator((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_OPTIONS_PRESENT) != 0);
        // update track identification status line
        trackedIndicator.setIndicator((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);
        // update track evaluation status line
        evaluatedIndicator.setIndicator((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0);
    }

}
