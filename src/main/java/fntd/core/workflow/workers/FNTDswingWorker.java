package fntd.core.workflow.workers;

import javax.swing.SwingWorker;

// A step of the workflow: works in doInBackground and sets its progress (0-100) as it goes
public abstract class FNTDswingWorker extends SwingWorker<Void, Void> {
}
