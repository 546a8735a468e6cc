/*
 * Makes the progress window for a workflow step from its title and dialog. A null dialog gives a
 * communicator with no window.
 */
package fntd.core.workflow;

import fntd.core.workflow.workers.FNTDswingWorker;

public class ProgressCommunicatorFactory {

    public ProgressCommunicator progressCommunicator(String title, WorkflowDialog wd, FNTDswingWorker sw) {
        return new ProgressCommunicator(title, wd);
    }
}
