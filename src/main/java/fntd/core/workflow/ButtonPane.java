/*
 * Panel with the exit buttons; its updateStatus ties save-and-exit to the workflow's evaluated
 * bit.
 */
package fntd.core.workflow;

import javax.swing.JButton;
import javax.swing.JPanel;

public class ButtonPane extends JPanel {

    //============
    // Attributes
    //============

    // processing snake components
    JButton exitButton = new JButton("Exit");
    JButton saveAndExitButton = new JButton("Save and exit");

    //========================
    // Methods: graphical glue
    //========================

    // readjust status
    public void updateStatus(FNTDworkflow wf) {
        // exitButton is not touched here, so its enabled state stays as set elsewhere.
        saveAndExitButton.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0);
    }

}
