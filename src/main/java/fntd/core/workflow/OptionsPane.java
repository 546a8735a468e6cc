/*
 * A pane whose label shows the options' short description, or "No options" when none are set; the
 * load button's action is joined by WorkflowDialogFactory.
 */
package fntd.core.workflow;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class OptionsPane extends JPanel {

    JLabel descriptionLabel = new JLabel();
    JButton loadButton = new JButton("Load options");

    // show the options' description
    public void updateStatus(FNTDworkflow wf) {
        descriptionLabel.setText(wf.getOptions() == null ? "No options" : wf.getOptions().sampleOptions.shortDescription);
    }
}
