package fntd.core.workflow;

import javax.swing.JDialog;
import javax.swing.JProgressBar;

// Progress of a workflow step: a small window beside the workflow dialog, none without it (batch)
public class ProgressCommunicator {

    JDialog dialog;
    JProgressBar bar = new JProgressBar(0, 100);

    public ProgressCommunicator(String title, WorkflowDialog wd) {
        if (wd != null) {
            dialog = new JDialog(wd, title);
            bar.setStringPainted(true);
            dialog.add(bar);
            dialog.setSize(300, 70);
            dialog.setLocationRelativeTo(wd);
            dialog.setVisible(true);
        }
    }

    public void setProgress(int progress) {
        bar.setValue(progress);
    }

    public void close() {
        if (dialog != null)
            dialog.dispose();
    }
}
