/*
 * Links a running workflow step to its progress window and to what happens after it. Progress
 * events move the bar. When the worker reaches DONE, the window closes and get() is called. If the
 * step threw, get() throws, the error is logged and doneAction is skipped. Otherwise the
 * subclass's doneAction runs.
 */
package fntd.core.workflow;

import fntd.core.output.FNTDoutput;
import fntd.core.workflow.workers.FNTDswingWorker;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

// Follows a workflow step: its progress goes to pc; when it is done, pc closes and doneAction() runs
public abstract class WorkflowProperyChangeListener implements PropertyChangeListener {

    WorkflowDialog wd;
    FNTDworkflow wf;
    ProgressCommunicator pc;
    FNTDswingWorker sw;
    boolean doAll;

    public WorkflowProperyChangeListener(final WorkflowDialog wd, final FNTDworkflow wf, final ProgressCommunicator pc,
                                         final FNTDswingWorker sw, final boolean doAll) {
        this.wd = wd;
        this.wf = wf;
        this.pc = pc;
        this.sw = sw;
        this.doAll = doAll;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The progress property carries an Integer, normally from 0 to 100, set by the worker's
        // setProgress.
        if ("progress".equals(evt.getPropertyName()))
            pc.setProgress((Integer) evt.getNewValue());
        else if (evt.getNewValue() == SwingWorker.StateValue.DONE) {
            // The progress window closes before get(), so it closes even when the step failed.
            pc.close();
            try {
                // get() rethrows a failure of doInBackground as an ExecutionException; its cause,
                // the step's own exception, is what gets logged.
                sw.get();
            } catch (InterruptedException | ExecutionException ex) {
                FNTDoutput.error(ex.getCause() == null ? ex.toString() : ex.getCause().toString());
                return;
            }
            doneAction();
        }
    }

    public abstract void doneAction();
}
